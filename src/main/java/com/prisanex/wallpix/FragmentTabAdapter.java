/*
 * Feeds a ViewPager with fragments and tab titles that addFragment adds in pairs at the same
 * index. The page count is fixed at 3 and not taken from the list size.
 */
package com.prisanex.wallpix;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class FragmentTabAdapter extends FragmentPagerAdapter {
    /**
     * getItem and getPageTitle read the lists by position, so exactly three fragments must be
     * added before the pager asks for them.
     */
    Integer pageCount = 3;
    private final List<Fragment> fragments;
    private final List<String> titles;

    public FragmentTabAdapter(androidx.fragment.app.FragmentManager fm) {
        super(fm);
        fragments = new ArrayList<>();
        titles = new ArrayList<>();
    }


    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    @Override
    public Fragment getItem(int position) {
        return this.fragments.get(position);
    }

    public void addFragment(Fragment fragment, String title) {
        this.fragments.add(fragment);
        this.titles.add(title);
    }
}
