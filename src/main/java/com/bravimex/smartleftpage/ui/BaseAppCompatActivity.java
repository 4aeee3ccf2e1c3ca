/*
 * Base AppCompatActivity whose one addition is removeNavigationBar, which subclasses call to
 * switch the window to sticky immersive full screen.
 */
package com.bravimex.smartleftpage.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

public class BaseAppCompatActivity extends AppCompatActivity {
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    protected void removeNavigationBar() {
    	// Hide both the navigation bar and the status bar.
    	View decorView = getWindow().getDecorView();

    	// The LAYOUT_ flags lay out content as if the bars were present. Without them the layout
    	// would jump when a swipe briefly reveals the bars under IMMERSIVE_STICKY.
    	int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    	    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
    	    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    	    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
    	    | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
    	    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    	decorView.setSystemUiVisibility(uiOptions);
    }
    

}
