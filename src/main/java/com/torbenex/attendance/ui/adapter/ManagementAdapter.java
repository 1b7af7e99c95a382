package com.torbenex.attendance.ui.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pager adapter over a fixed fragment list; the list position is the page index.
 */
public class ManagementAdapter extends FragmentPagerAdapter {
    private List<Fragment> fragments;

    public ManagementAdapter(FragmentManager fm, List<Fragment> fragments) {
        // The user-visible-hint behaviour drives MVPBaseLazyFragment's visibility callbacks.
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
