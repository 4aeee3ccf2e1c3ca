/*
 * Fixed four-page wizard adapter: getCount always reports 4, and getItem builds a new fragment for
 * steps one to three at positions 0 to 2. Every other position gets the fourth step. As a
 * FragmentPagerAdapter, it calls getItem only when the FragmentManager holds no fragment for that
 * position.
 */
package com.telmera.smartleftpage.library.ui;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class WizardPagerAdapter   extends FragmentPagerAdapter {

    private Context mContext;
    private FragmentManager mFragmentManager;


    public WizardPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        this.mContext = context;
        mFragmentManager = fm;
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0){
            return WizardStep1Fragment.newInstance();
        } else if (position == 1){
            return WizardStep2Fragment.newInstance();
        } else if (position == 2){
            return WizardStep3Fragment.newInstance();
        }
        else {
            return WizardStep4Fragment.newInstance();
        }
    }

    @Override
    public int getCount() {
        return 4;
    }
}
