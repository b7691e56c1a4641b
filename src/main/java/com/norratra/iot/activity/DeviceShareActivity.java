/*
 * Shows two pages of ShareUserManagerFragment, one built with "sharedManager" and one with
 * "acceptedManager", in a ViewPager whose tabs come from a TabLayout. The back button finishes the
 * activity, and the top-right button toggles edit mode on whichever page's tab is selected,
 * reaching that page through the fragments list the adapter also holds.
 */
package com.norratra.iot.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norratra.iot.R;
import com.norratra.iot.base.BaseActivity;
import com.norratra.iot.fragment.ShareUserManagerFragment;

import java.util.ArrayList;
import java.util.List;

public class DeviceShareActivity extends BaseActivity implements TabLayout.OnTabSelectedListener, View.OnClickListener {
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private ImageView backButton;
    private TextView topRightButton;
    /**
     * Shared with the adapter, which puts the shown instances back into it; its order has to match
     * titles.
     */
    private List<Fragment> fragments = new ArrayList<>(2);
    private List<String > titles = new ArrayList<>(2);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_device_share;
    }

    @Override
    protected void initView() {
        backButton = (ImageView) findViewById(R.id.back);
        topRightButton = (TextView) findViewById(R.id.rightTop);
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
    }

    @Override
    protected void initData() {
        // Titles go in the same order as fragments, because the adapter looks both up by the same
        // position.
        titles.add(getString(R.string.shared));
        titles.add(getString(R.string.accept));

        fragments.add(ShareUserManagerFragment.newInstance("sharedManager"));
        fragments.add(ShareUserManagerFragment.newInstance("acceptedManager"));
        SharePagerAdapter adapter = new SharePagerAdapter(getSupportFragmentManager(), fragments, titles);
        viewPager.setAdapter(adapter);

        // Builds the tabs from the adapter's page titles and keeps tab and page selection in step.
        tabLayout.setupWithViewPager(viewPager);

        initListeners();
    }

    @Override
    protected void initListeners() {
        backButton.setOnClickListener(this);
        topRightButton.setOnClickListener(this);
        tabLayout.addOnTabSelectedListener(this);
    }

    /**
     * Left empty; switching pages already comes from setupWithViewPager.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            finish();
        } else if (v == topRightButton) {
            // Relies on the tab position matching the index in fragments, which holds because the
            // same list backs the adapter and holds the pages it shows.
            int position = tabLayout.getSelectedTabPosition();
            ((ShareUserManagerFragment) fragments.get(position)).toggleEditMode();
        }
    }

    /**
     * Keeps the lists it is given, so getCount and the titles follow the activity's lists. Each
     * page it shows is put back into fragments, since a recreated screen shows the pages its
     * fragment manager restored, not the new instances.
     */
    class SharePagerAdapter extends FragmentPagerAdapter {
        private List<Fragment> fragments;
        private List<String> titles;

        SharePagerAdapter(FragmentManager fragmentManager, List<Fragment> fragments, List<String> titles) {
            super(fragmentManager);
            this.fragments = fragments;
            this.titles = titles;
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int i) {
            return fragments.get(i);
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.set(position, fragment);
            return fragment;
        }
    }
}
