package com.bravimex.smartleftpage.proxy;

import android.app.Activity;
import android.view.View;

/**
 * Contract of the left page towards the launcher that hosts it. The host reaches these methods by
 * name through reflection (testing/LeftPageProxy), so names and parameter types must not change.
 */
public interface IProxy {

    View getMainView();

    View getSearchView(boolean requested);

    int getSearchMode();

    void onResume();

    void onStart();

    void onPause();

    void onStop();

    void onConfigurationChanged();

    void onDestroy(Activity activity);

    boolean onBackPress();

    void onShow(boolean fromResume);

    void onHide();

    void onScrollProgressChanged(float progress);

    void updateModelSlpCardView();

    boolean isScrollingAllowed();
}
