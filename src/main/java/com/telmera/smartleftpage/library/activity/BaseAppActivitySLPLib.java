/*
 * Base activity for the library's screens that adds a helper to hide the system bars.
 */
package com.telmera.smartleftpage.library.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class BaseAppActivitySLPLib extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The immersive sticky flags hide the status and navigation bars and lay content out behind
     * them. A swipe shows the bars only briefly.
     */
    protected void removeNavigationBar() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

}
