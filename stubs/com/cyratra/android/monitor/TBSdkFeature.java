// Stand-in for the core news SDK's monitor feature base type (com.cyratra.android.monitor), written from its callers.
package com.cyratra.android.monitor;

public class TBSdkFeature {
}
