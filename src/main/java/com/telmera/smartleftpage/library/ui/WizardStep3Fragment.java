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
 * Onboarding page 3 of WizardPagerAdapter.
 */
public class WizardStep3Fragment extends Fragment {

    public static WizardStep3Fragment newInstance() {
        return new WizardStep3Fragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView text = new TextView(inflater.getContext());
        text.setGravity(Gravity.CENTER);
        text.setText(R.string.wizard_step3);
        return text;
    }
}
