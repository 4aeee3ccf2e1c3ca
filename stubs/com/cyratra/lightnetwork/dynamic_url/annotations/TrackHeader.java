// Stand-in for the network library's @TrackHeader annotation (com.cyratra.lightnetwork). This stand-in
// keeps no response headers, so the annotation is only declared.
package com.cyratra.lightnetwork.dynamic_url.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface TrackHeader {
    String group();

    String headerReadKey();
}
