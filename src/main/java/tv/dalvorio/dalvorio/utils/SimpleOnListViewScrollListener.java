package tv.dalvorio.dalvorio.utils;

import android.widget.AbsListView;

/**
 * Does nothing; subclasses override what they need.
 */
public class SimpleOnListViewScrollListener implements AbsListView.OnScrollListener {
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
