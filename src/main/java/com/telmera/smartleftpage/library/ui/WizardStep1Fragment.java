package com.telmera.smartleftpage.library.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telmera.smartleftpage.library.R;

/**
 * Onboarding page 1 of WizardPagerAdapter.
 */
public class WizardStep1Fragment extends Fragment {

    public static WizardStep1Fragment newInstance() {
        return new WizardStep1Fragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView text = new TextView(inflater.getContext());
        text.setGravity(Gravity.CENTER);
        text.setText(R.string.wizard_step1);
        return text;
    }
}
