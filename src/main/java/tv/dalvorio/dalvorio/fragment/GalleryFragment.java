/*
 * Shows two gallery pages in a ViewPager with two tab views. Tapping a tab moves the pager, and
 * each page change updates tab selection and pauses video in the page left behind. Page fragments
 * come from a static cache keyed by class. setForcePosition jumps to a page at once when the view
 * exists; otherwise onCreateRootView applies the stored page after layout.
 */
package tv.dalvorio.dalvorio.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tv.dalvorio.dalvorio.R;
import tv.dalvorio.dalvorio.utils.FragmentCache;

public class GalleryFragment extends BaseFragment {

    private static final Class<? extends SubGalleryFragment>[] sFragArray = new Class[]{
            RecGalleryFragment.class,
            MyGalleryFragment.class
    };

    /**
     * Static, so it is shared by every GalleryFragment instance and outlives each of them.
     */
    private static final FragmentCache<SubGalleryFragment> mCache = new FragmentCache<>();

    private ViewPager mPager;
    private GalleryAdapter mAdapter;
    /**
     * -1 means no page is pending; any value from 0 up to the page count is applied by
     * onCreateRootView.
     */
    private int mForcePosition = -1;



    @Override
    public View onCreateRootView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_gallery, container, false);
        mPager = (ViewPager) v.findViewById(R.id.pager);
        mAdapter = new GalleryAdapter(getChildFragmentManager());
        mPager.setAdapter(mAdapter);
        v.findViewById(R.id.tab0).setOnClickListener(view -> mPager.setCurrentItem(0));
        // tab0 is selected by hand because the pager starts on page 0 and the page listener,
        // attached afterwards, is not called for that starting page.
        v.findViewById(R.id.tab0).setSelected(true);
        v.findViewById(R.id.tab1).setOnClickListener(view -> mPager.setCurrentItem(1));
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                findViewById(R.id.tab0).setSelected(position == 0);
                findViewById(R.id.tab1).setSelected(position == 1);

                // pause the fragment at the back
                SubGalleryFragment f = null;
                // Only two pages exist, so the page that is not selected is paused. The lookup by
                // tag never creates a fragment, so a page that was never built is skipped.
                switch (position) {
                    case 0:
                        // The tag follows FragmentPagerAdapter's own naming,
                        // android:switcher:<pager id>:<position>.
                        f = (SubGalleryFragment) getChildFragmentManager().findFragmentByTag("android:switcher:" + mPager.getId() + ":" + 1);
                        break;
                    case 1:
                        f = (SubGalleryFragment) getChildFragmentManager().findFragmentByTag("android:switcher:" + mPager.getId() + ":" + 0);
                        break;
                }

                if (f != null) {
                    f.pausePlayingVideo();
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Out-of-range values are dropped. pos is copied because mForcePosition is reset before
        // the posted runnable runs; a stored 1, for example, later jumps to page 1 without
        // animation.
        if (mForcePosition >= 0 && mForcePosition < mAdapter.getCount()) {
            int pos = mForcePosition;
            v.post(()-> { if (isViewCreated()) mPager.setCurrentItem(pos, false); });
            mForcePosition = -1;
        }
        return v;
    }


    public void setForcePosition(int forcePosition) {
        // With no view the page is stored for onCreateRootView to apply; otherwise the pager jumps
        // at once without animation.
        if (getView() == null) {
            mForcePosition = forcePosition;
        } else {
            mPager.setCurrentItem(forcePosition, false);
        }
    }



    private class GalleryAdapter extends FragmentPagerAdapter {

        public GalleryAdapter(FragmentManager fm) {
            super(fm);
        }


        @Override
        public SubGalleryFragment getItem(int position) {
            // FragmentPagerAdapter calls this only when no fragment under the page's tag exists.
            // getPageTitle also goes through it, so titles come from the cached instances.
            return mCache.getFragment(sFragArray[position]);
        }


        @Override
        public CharSequence getPageTitle(int position) {
            return getItem(position).getTitle();
        }


        @Override
        public int getCount() {
            // The page count follows sFragArray, so adding a class there adds a page, but only
            // tab0 and tab1 are wired to pages.
            return sFragArray.length;
        }
    }


}
