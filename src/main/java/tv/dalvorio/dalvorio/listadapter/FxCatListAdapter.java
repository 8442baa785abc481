/*
 * Lays out effect categories as list rows. Wide categories each get a row of their own, and the
 * others are paired into two-cell rows. Each row's array length picks its view type and holder.
 * onViewCreated sizes every row from the screen width. A tap logs an analytics event through a
 * weakly held activity and opens FxListActivity, passing the category title unless the category
 * contains everything.
 */
package tv.dalvorio.dalvorio.listadapter;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import tv.dalvorio.dalvorio.R;
import tv.dalvorio.dalvorio.activity.BaseActivity;
import tv.dalvorio.dalvorio.activity.FxListActivity;
import tv.dalvorio.dalvorio.application.BaseApplication;
import tv.dalvorio.dalvorio.avos.AVFXCategory;
import tv.dalvorio.dalvorio.avos.AVOSConfigUtils;
import tv.dalvorio.dalvorio.utils.ImageLoader;
import tv.dalvorio.dalvorio.utils.SetView;
import tv.dalvorio.dalvorio.utils.SimpleBaseAdapter;
import tv.dalvorio.dalvorio.utils.ViewType;

public class FxCatListAdapter extends SimpleBaseAdapter<AVFXCategory[]> {
    private ImageLoader mLoader = new ImageLoader(BaseApplication.getInstance(), android.R.color.black);
    /**
     * Held weakly so the adapter does not keep the activity alive. It stays null until
     * attachBaseFragment is called.
     */
    private Reference<BaseActivity> mAnalyticsActivityRef;

    public void attachBaseFragment(BaseActivity ba) {
        mAnalyticsActivityRef = new WeakReference<BaseActivity>(ba);
    }

    /**
     * Rows are built in one pass. For narrow A, wide B, narrow C, D and E the rows are [B], [A,C],
     * [D,E], so a narrow item can end up after a wide one that followed it. A null list clears the
     * adapter.
     */
    public void setRawList(List<AVFXCategory> l) {
        if(l == null) {
            setList(null);
        } else {
            List<AVFXCategory[]> sorted = new ArrayList<AVFXCategory[]>();
            List<AVFXCategory> twoCol = new ArrayList<AVFXCategory>(2); //two column view conainer

            for(AVFXCategory cat : l) {
                if (cat.isWide()) {
                    sorted.add(new AVFXCategory[]{cat});
                } else {
                    twoCol.add(cat);
                    if(twoCol.size() == 2) {
                        sorted.add(twoCol.toArray(new AVFXCategory[2]));
                        twoCol.clear();
                    }
                }
            }

            // A single leftover narrow item becomes a length-2 array whose second slot is null,
            // because toArray fills the supplied array. It therefore gets the two-cell view type,
            // and setupTwoCellRow blanks the empty cell.
            if(twoCol.size() > 0) sorted.add(twoCol.toArray(new AVFXCategory[2]));

            setList(sorted);
        }
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // A length of 1 gives 0, a wide row; a length of 2, including a padded null, gives 1.
        // These values match the @ViewType annotations on the holders.
        return getItem(position).length - 1;
    }

    @Override
    protected void onViewCreated(int position, View view, ViewGroup viewGroup) {
        super.onViewCreated(position, view, viewGroup);
        AbsListView.LayoutParams lp = (AbsListView.LayoutParams) view.getLayoutParams();

        // Width is the screen width minus the list padding. Height is based on half the row less a
        // gap equal to the right padding: with width 1032, padding 24 and ratio 2, (1032 - 24) / 2
        // / 2 = 252. Wide rows get the same height.
        lp.width = viewGroup.getResources().getDisplayMetrics().widthPixels
            - viewGroup.getPaddingLeft() - viewGroup.getPaddingRight();
        lp.height = (int) ((lp.width - viewGroup.getPaddingRight()) / 2 / AVOSConfigUtils.getCatBgRatio());
    }

    @Override
    protected void setupView(int position, tv.dalvorio.dalvorio.utils.ViewHolder holder, View view) {
        int viewType = getItemViewType(position);
        AVFXCategory[] cats = getItem(position);

        switch (viewType) {
            case 0:
                setupOneCellRow(cats[0], (ViewHolderWide) holder, view);
                break;
            case 1:
                setupTwoCellRow(cats[0], cats[1]
                    , (ViewHolder) holder, view);
                break;
        }
    }

    private void setupTwoCellRow(final AVFXCategory cat0, final AVFXCategory cat1,
                                 ViewHolder holder, View view) {
        mLoader.load(cat0.getPosterUrl(), holder.iv0);
        holder.tv0.setText(cat0.getDisplayTitle());
        holder.cell0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logEvent("tapCategory", cat0.getTitle());
                v.getContext().startActivity(new Intent(v.getContext(), FxListActivity.class) {{
                    if (!cat0.containsAll())
                        putExtra("catTitle", cat0.getTitle());
                }});
            }
        });
        // A null second cell clears its image, text and listener, so a recycled row neither shows
        // nor opens a previous category.
        if (cat1 == null) {
            holder.iv1.setImageDrawable(null);
            holder.tv1.setText(null);
            holder.cell1.setOnClickListener(null);
        } else {
            mLoader.load(cat1.getPosterUrl(), holder.iv1);
            holder.tv1.setText(cat1.getDisplayTitle());
            holder.cell1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logEvent("tapCategory", cat1.getTitle());
                    v.getContext().startActivity(new Intent(v.getContext(), FxListActivity.class) {{
                        if (!cat1.containsAll())
                            putExtra("catTitle", cat1.getTitle());
                    }});
                }
            });
        }
    }

    private void setupOneCellRow(final AVFXCategory cat, ViewHolderWide holder, View view) {
        mLoader.load(cat.getPosterUrl(), holder.iv);
        holder.tv.setText(cat.getDisplayTitle());
        holder.getRootView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logEvent("tapCategory", cat.getTitle());
                v.getContext().startActivity(new Intent(v.getContext(), FxListActivity.class) {{
                    if (!cat.containsAll())
                        putExtra("catTitle", cat.getTitle());
                }});
            }
        });
    }

    /**
     * Does nothing when no activity was attached or the activity has been collected, so taps still
     * navigate without analytics.
     */
    private void logEvent(String event, String tag) {
        BaseActivity ba = null;
        if (mAnalyticsActivityRef != null)
            ba = mAnalyticsActivityRef.get();
        if (ba != null) {
            ba.logEvent(event, tag);
        }
    }

    /**
     * Holder for type 0 rows, built from the wide layout.
     */
    @ViewType(0)
    @SetView(R.layout.list_fx_cat_wide)
    private class ViewHolderWide extends tv.dalvorio.dalvorio.utils.ViewHolder {
        @Inject(R.id.iv)
        private ImageView iv;
        @Inject(R.id.tv)
        private TextView tv;

        protected ViewHolderWide(View root) {
            super(root);
        }
    }


    /**
     * Holder for type 1 rows, with separate image, text and clickable container for each of the
     * two cells.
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

        protected ViewHolder(View root) {
            super(root);
        }
    }

}
