/*
 * A minimal activity that only displays the test layout.
 */
package com.telmera.smartleftpage.library.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.telmera.smartleftpage.library.R;

public class TestActivity extends Activity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test);
    }
}
