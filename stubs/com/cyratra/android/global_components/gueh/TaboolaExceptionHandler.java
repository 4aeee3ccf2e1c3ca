// Stand-in for the core news SDK's pluggable uncaught-exception handler (com.cyratra.android.global_components.gueh),
// written from its callers; SdkCore chains registered handlers in front of the thread's default handler.
package com.cyratra.android.global_components.gueh;

public abstract class TaboolaExceptionHandler {
    /** True when this handler claims the throwable. */
    public abstract boolean isHandling(Throwable e);

    public abstract void handle(Throwable e);
}
