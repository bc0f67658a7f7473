/*
 * Hosts four KaraokeListFragment pages in a ViewPager tied to a TabLayout. Each page is created
 * with its tab index as "FragmentPositionKey", so tab order equals pageMode. The fragment keeps
 * references to the recent and favourites pages. Selecting the favourites tab consumes the
 * "new_favorite" preference flag by reloading that page. showMySongs jumps to the songs tab and
 * defers the jump through pendingMySongs when it is called before onCreateView has built the
 * pager.
 */
package com.dranolio.karaokemode;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

public class MainPagerFragment extends Fragment {
    /**
     * Set by getItem or instantiateItem for position 1 and null until that page exists; the
     * page-change listener refreshes it.
     */
    public KaraokeListFragment favouritesPage;
    public View pageView;
    // set when "my songs" is requested before the pager exists
    private boolean pendingMySongs = false;
    /**
     * Set the same way as favouritesPage, for position 0.
     */
    public KaraokeListFragment recentPage;
    /**
     * Null until onCreateView; resetToFirstPage and showMySongs check it.
     */
    private ViewPager pager;

    public class TabsPagerAdapter extends FragmentPagerAdapter {
        @Override
        public int getCount() {
            // Fixed at four: recent, favourites, clips and songs, in that order.
            return 4;
        }

        TabsPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        /**
         * The tab position is passed as FragmentPositionKey, so the tab index equals the page's
         * pageMode. Pages 0 and 1 are also kept in fields (see instantiateItem).
         */
        @Override
        public Fragment getItem(int position) {
            Bundle bundle = new Bundle();
            bundle.putInt("FragmentPositionKey", position);
            if (position == 0) {
                MainPagerFragment.this.recentPage = KaraokeListFragment.newInstance(bundle);
                return MainPagerFragment.this.recentPage;
            } else if (position == 1) {
                MainPagerFragment.this.favouritesPage = KaraokeListFragment.newInstance(bundle);
                return MainPagerFragment.this.favouritesPage;
            } else {
                return KaraokeListFragment.newInstance(bundle);
            }
        }

        /**
         * A page restored by the fragment manager is not made through getItem, so the fields take
         * pages 0 and 1 here, whichever way they came.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object page = super.instantiateItem(container, position);
            if (position == 0) {
                MainPagerFragment.this.recentPage = (KaraokeListFragment) page;
            } else if (position == 1) {
                MainPagerFragment.this.favouritesPage = (KaraokeListFragment) page;
            }
            return page;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Any position outside 0 to 3 gets an empty title.
            switch (position) {
                case 0:
                    return MainPagerFragment.this.getString(R.string.page_recent);
                case 1:
                    return MainPagerFragment.this.getString(R.string.page_favourite);
                case 2:
                    return MainPagerFragment.this.getString(R.string.page_my_clips);
                case 3:
                    return MainPagerFragment.this.getString(R.string.page_my_songs);
                default:
                    return "";
            }
        }
    }

    /**
     * Unlike showMySongs, a call made before the pager exists is dropped, not deferred.
     */
    public void resetToFirstPage() {
        if (this.pager != null) {
            this.pager.setCurrentItem(0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.pageView = inflater.inflate(R.layout.fragment_parent_viewpager, container, false);
        if (getActivity() != null) {
            ((MainActivity) getActivity()).showAddVideosButton();
        }
        this.pager = this.pageView.findViewById(R.id.viewPager);
        // Pages are added through the child fragment manager, so they belong to this fragment.
        this.pager.setAdapter(new TabsPagerAdapter(getChildFragmentManager()));
        this.pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Only the favourites tab checks the flag; it reloads that page and then clears
                // the flag, so the next visit does not reload again.
                if (position == 1) {
                    SharedPreferences sharedPreferences = MainPagerFragment.this.requireActivity().getSharedPreferences("recPrefs", Context.MODE_PRIVATE);
                    if (sharedPreferences.getBoolean("new_favorite", false)) {
                        MainPagerFragment.this.favouritesPage.refreshFavourites();
                        SharedPreferences.Editor edit = sharedPreferences.edit();
                        edit.putBoolean("new_favorite", false);
                        edit.apply();
                    }
                }
            }
        });
        ((TabLayout) this.pageView.findViewById(R.id.tabs)).setupWithViewPager(this.pager);
        // Hides the shadow view; each KaraokeListFragment shows it again in its onCreateView.
        getActivity().findViewById(R.id.shadow_view).setVisibility(View.GONE);
        // A showMySongs call made before the pager existed is applied here once and then cleared.
        if (this.pendingMySongs) {
            this.pager.setCurrentItem(3);
            this.pendingMySongs = false;
        }
        return this.pageView;
    }

    /**
     * Switches to tab 3 at once if the pager exists, otherwise records the request for
     * onCreateView.
     */
    public void showMySongs() {
        if (this.pager != null) {
            this.pager.setCurrentItem(3);
        } else {
            this.pendingMySongs = true;
        }
    }
}
