/*
 * Feeds a FragmentPagerAdapter from two parallel lists filled by addFragment, so the fragment and
 * the title at the same index belong together. getItem and getPageTitle both index these lists by
 * position.
 */
package com.prisanex.wallpix;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class SectionsPagerAdapter extends FragmentPagerAdapter {

    /**
     * getCount returns this fixed value, so the pager asks for positions 0 through 4.
     */
    Integer pageCount = 5;

    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    public SectionsPagerAdapter(FragmentManager fm) {

        super(fm);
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
        return fragments.get(position);
    }

    /**
     * Order of calls sets page order: the first fragment added becomes position 0.
     */
    public void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }
}
