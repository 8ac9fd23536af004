/*
 * Supplies the pager's pages: positions 0, 1 and 2 each get a new timer, settings or more
 * fragment. The count given to the constructor sets how many positions the pager asks for, and any
 * position above 2 returns null.
 */
package com.quatevio.trading_timer;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class PagerAdapter extends FragmentStatePagerAdapter {
    int mNoOfTabs;

    public PagerAdapter (FragmentManager fm, int NumberOfTabs){
        super(fm);
        this.mNoOfTabs = NumberOfTabs;
    }
    @Override
    public Fragment getItem(int position) {
        switch (position){
            case 0: return new TimerFragment();
            case 1: return new SettingsFragment();
            case 2: return new MoreFragment();
            default: return null;
        }
    }

    @Override
    public int getCount() {
        return mNoOfTabs;
    }
}
