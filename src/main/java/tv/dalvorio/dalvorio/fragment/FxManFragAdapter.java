package tv.dalvorio.dalvorio.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * Pages of the effect manager, in the order of its tabs: recommended, hot, categories, mine.
 * Each page gets its index as the "position" argument that FxManFragment reads.
 */
public class FxManFragAdapter extends FragmentPagerAdapter {

    public FxManFragAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment f;
        switch (position) {
            case 0:
                f = new RecFxFragment();
                break;
            case 1:
                f = new HotFxFragment();
                break;
            case 2:
                f = new FxCatFragment();
                break;
            default:
                f = new MyFxFragment();
                break;
        }
        Bundle args = new Bundle();
        args.putInt(FxManFragment.ARG_POSITION, position);
        f.setArguments(args);
        return f;
    }

    @Override
    public int getCount() {
        return 4;
    }
}
