/*
 * Scroll listener that pauses Picasso requests carrying one tag while the list flings, and resumes
 * them once the fling ends; only a change away from a fling triggers a resume.
 */
package tv.dalvorio.dalvorio.picasso;

import android.content.Context;
import android.widget.AbsListView;

import com.squareup.picasso.Picasso;

import tv.dalvorio.dalvorio.utils.SimpleOnListViewScrollListener;

/**
 * 使列表在滑动过程中，不同步加载图片，以节省资源，提高性能
 */
public class PicassoPauser extends SimpleOnListViewScrollListener {
    private final Picasso picasso;
    private final String tag;

    public PicassoPauser(final Context c, final String tag) {
        this.picasso = Picasso.with(c);
        this.tag = tag;
    }

    public PicassoPauser(final Context c) {
        this(c, PicassoGroups.GROUP_LIST);
    }

    /**
     * Remembers the previous state so that a resume happens only when leaving a fling; going from
     * IDLE to TOUCH_SCROLL changes nothing.
     */
    private int lastScrollState = SCROLL_STATE_IDLE;

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        super.onScrollStateChanged(view, scrollState);

        if (scrollState == SCROLL_STATE_FLING) {
            picasso.pauseTag(tag);
        } else if (lastScrollState == SCROLL_STATE_FLING) {
            picasso.resumeTag(tag);
        }

        lastScrollState = scrollState;
    }

}
