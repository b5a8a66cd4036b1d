package com.obvifen.ui.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages of a ViewPager, one per fragment of the list, in list order. Each page's fragment is told
 * when it becomes the shown page (setUserVisibleHint), which BaseFragment's lazy load listens to.
 */
public class ViewPagerAdapter extends FragmentPagerAdapter {
    /**
     * The given list is used as is. Page positions follow its order.
     */
    private final List<Fragment> fragments;

    public ViewPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        // Keeps the setUserVisibleHint calls. With the resume-only behaviour the fragments would
        // not get them, and BaseFragment's lazy load would not run.
        super(fm, BEHAVIOR_SET_USER_VISIBLE_HINT);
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
