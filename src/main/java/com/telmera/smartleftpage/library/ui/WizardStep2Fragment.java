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
 * Onboarding page 2 of WizardPagerAdapter.
 */
public class WizardStep2Fragment extends Fragment {

    public static WizardStep2Fragment newInstance() {
        return new WizardStep2Fragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView text = new TextView(inflater.getContext());
        text.setGravity(Gravity.CENTER);
        text.setText(R.string.wizard_step2);
        return text;
    }
}
