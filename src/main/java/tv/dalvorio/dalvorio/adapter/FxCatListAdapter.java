/*
 * Shows category posters as list rows that hold either one wide cell or two side-by-side cells.
 * setRawList groups the flat category list into rows: each wide category gets its own row, and the
 * others are paired in order, with a final odd one padded with null. The row array's length picks
 * the view type and holder. setupView then loads the posters through Picasso and sets the titles.
 * A tap logs a "tapCategory" event through a weakly held activity and opens FxListActivity, which
 * is given the category title unless the category containsAll.
 */
package tv.dalvorio.dalvorio.adapter;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import tv.dalvorio.dalvorio.R;
import tv.dalvorio.dalvorio.activity.BaseActivity;
import tv.dalvorio.dalvorio.activity.FxListActivity;
import tv.dalvorio.dalvorio.avos.AVFXCategory;
import tv.dalvorio.dalvorio.avos.AVOSConfigUtils;
import tv.dalvorio.dalvorio.picasso.TransitionTarget;
import tv.dalvorio.dalvorio.utils.SetView;
import tv.dalvorio.dalvorio.utils.SimpleBaseAdapter;
import tv.dalvorio.dalvorio.utils.ViewType;

public class FxCatListAdapter extends SimpleBaseAdapter<AVFXCategory[]> {

    /**
     * Held weakly so the adapter does not keep the activity alive. When it is unset or has been
     * collected, logEvent does nothing.
     */
    private Reference<BaseActivity> mAnalyticsActivityRef;

    public void attachBaseFragment(BaseActivity ba) {
        mAnalyticsActivityRef = new WeakReference<>(ba);
    }

    /**
     * Narrow categories keep their order, but a wide one can come out before a half-filled pair.
     * For example, narrow A, wide W, narrow B gives the rows [W], [A, B].
     */
    public void setRawList(List<AVFXCategory> l) {
        // A null list clears the adapter's data through setList(null).
        if (l == null) {
            this.setList(null);
        } else {
            List<AVFXCategory[]> sorted = new ArrayList<>();
            List<AVFXCategory> twoCol = new ArrayList<>(2);
            for (AVFXCategory c : l) {
                if (c.isWide()) {
                    sorted.add(new AVFXCategory[]{c});
                } else {
                    twoCol.add(c);
                    if (twoCol.size() == 2) {
                        sorted.add(twoCol.toArray(new AVFXCategory[2]));
                        twoCol.clear();
                    }
                }
            }
            // A leftover odd narrow category becomes a two-slot array whose second slot is null;
            // setupTwoCellRow blanks that cell.
            if (twoCol.size() > 0) {
                sorted.add(twoCol.toArray(new AVFXCategory[2]));
            }
            this.setList(sorted);
        }
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // The padded leftover row also has length 2, so it gets type 1 like any full pair.
        return this.getItem(position).length - 1;// 0 for a wide row, 1 for a two-cell row
    }

    @Override
    protected void onViewCreated(int position, View v, ViewGroup parent) {
        super.onViewCreated(position, v, parent);

        AbsListView.LayoutParams lp = (AbsListView.LayoutParams) v.getLayoutParams();
        // Each row spans the screen width minus the list's horizontal padding. Its height is half
        // of that width, less the right padding again, divided by the poster ratio, and the
        // halving uses integer division. For example, a 1080 px screen with 24 px padding on each
        // side and a ratio of 2 gives width 1032 and height (1032-24)/2/2 = 252.
        lp.width = parent.getResources().getDisplayMetrics().widthPixels - parent.getPaddingLeft() - parent.getPaddingRight();
        lp.height = (int) (((lp.width - parent.getPaddingRight()) / 2) / AVOSConfigUtils.getCatBgRatio());
    }

    @Override
    protected void setupView(int position, tv.dalvorio.dalvorio.utils.ViewHolder holder, View v) {
        final int viewType = this.getItemViewType(position);
        AVFXCategory[] arr = this.getItem(position);
        switch (viewType) {
            case 0:
                // The holder cast is sound only because each holder's @ViewType value matches the
                // number that getItemViewType returns for that row shape.
                setupOneCellRow(arr[0], (ViewHolderWide) holder, v);
                break;
            case 1:
                setupTwoCellRow(arr[0], arr[1], (ViewHolder) holder, v);
                break;
        }
    }

    private void setupTwoCellRow(final AVFXCategory cat0, final AVFXCategory cat1, ViewHolder holder, View v) {
        // Loads are tagged "picassoList" and go into the target that TransitionTarget returns for
        // the image view, with black showing until the poster arrives.
        Picasso.with(v.getContext()).load(cat0.getPosterUrl()).tag("picassoList").placeholder(android.R.color.black).
                into(TransitionTarget.getInstanceFor(holder.iv0));
        holder.tv0.setText(cat0.getDisplayTitle());
        holder.cell0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logEvent("tapCategory", cat0.getTitle());
                // The anonymous Intent subclass adds the catTitle extra in its initializer; a
                // category that containsAll gets no extra.
                v.getContext().startActivity(new Intent(v.getContext(), FxListActivity.class) {{
                    if (!cat0.containsAll()) {
                        putExtra("catTitle", cat0.getTitle());
                    }
                }});
            }
        });
        if (cat1 == null) {
            // For a padded row, the pending load is cancelled and the second cell is cleared and
            // made unclickable. This way a recycled row keeps no poster, title or listener from
            // its previous use.
            Picasso.with(v.getContext()).cancelRequest(TransitionTarget.getInstanceFor(holder.iv1));
            holder.iv1.setImageDrawable(null);
            holder.tv1.setText(null);
            holder.cell1.setOnClickListener(null);
        } else {
            Picasso.with(v.getContext()).load(cat1.getPosterUrl()).tag("picassoList").placeholder(android.R.color.black).
                    into(TransitionTarget.getInstanceFor(holder.iv1));
            holder.tv1.setText(cat1.getDisplayTitle());
            holder.cell1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logEvent("tapCategory", cat1.getTitle());
                    v.getContext().startActivity(new Intent(v.getContext(), FxListActivity.class) {{
                        if (!cat1.containsAll()) {
                            putExtra("catTitle", cat1.getTitle());
                        }
                    }});
                }
            });
        }
    }

    private void setupOneCellRow(final AVFXCategory cat, ViewHolderWide holder, View v) {
        Picasso.with(v.getContext()).load(cat.getPosterUrl()).tag("picassoList").placeholder(android.R.color.black).
                into(TransitionTarget.getInstanceFor(holder.iv));
        holder.tv.setText(cat.getDisplayTitle());

        // In a wide row the whole root view takes the tap, not a single cell.
        holder.getRootView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logEvent("tapCategory", cat.getTitle());
                v.getContext().startActivity(new Intent(v.getContext(), FxListActivity.class) {{
                    if (!cat.containsAll()) {
                        putExtra("catTitle", cat.getTitle());
                    }
                }});
            }
        });
    }

    /**
     * Drops the event when no activity was attached or the attached one has been collected.
     */
    private void logEvent(String event, String tag) {
        BaseActivity activity = null;
        if (mAnalyticsActivityRef != null) {
            activity = mAnalyticsActivityRef.get();
        }
        if (activity != null) {
            activity.logEvent(event, tag);
        }
    }

    /**
     * The holder for two-cell rows; cell0 and cell1 are the tap targets for the left and right
     * halves.
     */
    @ViewType(1)
    @SetView(R.layout.list_fx_cat)
    private static class ViewHolder extends tv.dalvorio.dalvorio.utils.ViewHolder {
        @Inject(R.id.iv0)
        private ImageView iv0;

        @Inject(R.id.tv0)
        private TextView tv0;

        @Inject(R.id.iv1)
        private ImageView iv1;

        @Inject(R.id.tv1)
        private TextView tv1;

        @Inject(R.id.cell0)
        private View cell0;

        @Inject(R.id.cell1)
        private View cell1;

        protected ViewHolder(View v) {
            super(v);
        }
    }

    /**
     * The holder for single wide rows, selected by view type 0.
     */
    @ViewType(0)
    @SetView(R.layout.list_fx_cat_wide)
    private class ViewHolderWide extends tv.dalvorio.dalvorio.utils.ViewHolder {
        @Inject(R.id.iv)
        private ImageView iv;

        @Inject(R.id.tv)
        private TextView tv;

        protected ViewHolderWide(View v) {
            super(v);
        }
    }
}
