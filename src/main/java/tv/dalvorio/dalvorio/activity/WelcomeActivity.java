/*
 * Shows a five-page full-screen introduction. onCreate fills a ViewPager with WelcomeAdapter pages
 * and ties a circle indicator to it. Each page is a WelcomeFragment that learns its index through
 * a "position" argument. That index picks the background drawable and the title image, and sets
 * which side the backdrop leans to. Tapping the background on the last page opens MainActivity and
 * closes this screen, and the system UI flags hide the status and navigation bars.
 */
package tv.dalvorio.dalvorio.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import butterknife.Bind;
import butterknife.OnClick;

import com.f2prateek.dart.InjectExtra;
import com.viewpagerindicator.CirclePageIndicator;

import tv.dalvorio.dalvorio.R;
import tv.dalvorio.dalvorio.fragment.BaseFragment;
import tv.dalvorio.dalvorio.utils.SetView;
import tv.dalvorio.dalvorio.widgets.DrawableView;
import tv.dalvorio.dalvorio.widgets.WelcomeBG;

@BaseActivity.NoTitle
public class WelcomeActivity extends BaseActivity {

    @Bind(R.id.pager)
    ViewPager mPager;

    @Bind(R.id.indicator)
    CirclePageIndicator mIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().setBackgroundDrawable(null);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        mPager.setAdapter(new WelcomeAdapter(getSupportFragmentManager()));
        // The indicator is both the pager's page-change listener and linked back to the pager, so
        // it follows swipes and knows the page count.
        mPager.setOnPageChangeListener(mIndicator);
        mIndicator.setViewPager(mPager);
    }

    static class WelcomeAdapter extends FragmentPagerAdapter {
        /**
         * One background per page. The length sets both the page count and the last page's index,
         * so titleResId has to stay the same length.
         */
        private final static int[] resId = {
                R.drawable.welcome1, R.drawable.welcome2, R.drawable.welcome3, R.drawable.welcome4, R.drawable.welcome5
        };

        private final static int[] titleResId = {
                R.drawable.welcome_title_1, R.drawable.welcome_title_2, R.drawable.welcome_title_3, R.drawable.welcome_title_4, R.drawable.welcome_title_5
        };

        public WelcomeAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // The index is passed as the "position" argument, the key that the fragment's injected
            // position field is filled from.
            Bundle args = new Bundle();
            args.putInt("position", position);
            Fragment f = new WelcomeFragment();
            f.setArguments(args);
            return f;
        }

        @Override
        public int getCount() {
            return resId.length;
        }

        @SetView(R.layout.fragment_welcome)
        public static class WelcomeFragment extends BaseFragment {

            private static final String ARG_POSITION = "position";

            @Bind(R.id.dv_welcome)
            DrawableView dvBg;

            @Bind(R.id.iv_welcome_title)
            ImageView ivTitle;

            @InjectExtra(ARG_POSITION)
            int position;

            @Bind(R.id.welcome_bg)
            WelcomeBG welcomeBG;

            @Override
            public void onViewCreated(View view, Bundle savedInstanceState) {
                super.onViewCreated(view, savedInstanceState);
                // position indexes both arrays directly, so it must lie in 0..4.
                dvBg.setDrawable(getResources().getDrawable(resId[position]));
                ivTitle.setImageResource(titleResId[position]);
                // Even pages lean left and odd pages lean right: page 2 gives LEFT and page 3
                // gives RIGHT. The 0.55f is passed through unchanged.
                welcomeBG.setData(0.55f, position % 2 == 0 ? WelcomeBG.LeanTo.LEFT : WelcomeBG.LeanTo.RIGHT);
            }

            @OnClick(R.id.dv_welcome)
            public void onClick() {
                // Only index 4, the last of five pages, reacts to a tap; the other pages ignore
                // it.
                if (position == resId.length - 1) {
                    // Finishing right after the start means Back from MainActivity does not return
                    // here, and the fade pair replaces the default transition.
                    getActivity().startActivity(new Intent(getActivity(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    getActivity().finish();
                    getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
            }
        }
    }

    @Override
    protected int getImmersiveStatusBarBg() {
        return Color.WHITE;
    }

    @Override
    protected int getImmersiveStatusBarFlag() {
        // Lays the content out under the status and navigation bars and hides both. From KitKat
        // on, the immersive flag keeps the bars hidden while the user interacts, until they swipe
        // them in.
        int ret = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ret |= View.SYSTEM_UI_FLAG_IMMERSIVE;
        }
        return ret;
    }
}
