/*
 * Grid adapter for effect categories. onCreateView sizes each cell so that the grid's column count
 * fits the screen width at a fixed aspect ratio. setupView loads the poster and title and sets a
 * click handler that opens FxListActivity, adding the category title only when the category does
 * not contain everything.
 */
package tv.dalvorio.dalvorio.listadapter;

import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import tv.dalvorio.dalvorio.R;
import tv.dalvorio.dalvorio.activity.FxListActivity;
import tv.dalvorio.dalvorio.application.BaseApplication;
import tv.dalvorio.dalvorio.avos.AVFXCategory;
import tv.dalvorio.dalvorio.avos.AVOSConfigUtils;
import tv.dalvorio.dalvorio.utils.ImageLoader;
import tv.dalvorio.dalvorio.utils.SimpleBaseAdapter;

public class FxCatGridAdapter extends SimpleBaseAdapter<AVFXCategory> {
    private ImageLoader mLoader = new ImageLoader(BaseApplication.getInstance(), R.color.list_pref_avatar_default);

    @Override
    protected View onCreateView(int position, ViewGroup viewGroup) {
        GridView gv = (GridView) viewGroup;
        int numColumns = gv.getNumColumns();
        View childView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_fx_cat_cell, viewGroup, false);
        AbsListView.LayoutParams lp = (AbsListView.LayoutParams) childView.getLayoutParams();
        // The left padding doubles as the gap between columns. With a 1080px screen, 24px padding
        // on each side and 3 columns, (1080 - 24 - 24 - 2*24) / 3 = 328. The display width is
        // used, not the grid's measured width.
        lp.width = (gv.getResources().getDisplayMetrics().widthPixels
            - gv.getPaddingLeft() - gv.getPaddingRight()
            - (numColumns - 1) * gv.getPaddingLeft())
            / numColumns;
        // The height follows the category background ratio, so a ratio of 2.0 turns width 328 into
        // height 164.
        lp.height = (int) (lp.width / AVOSConfigUtils.getCatBgRatio());
        Log.e("catDimen", "width = " + lp.width + " height = " + lp.height);

        return childView;
    }

    @Override
    protected void setupView(final int position, tv.dalvorio.dalvorio.utils.ViewHolder holder, View view) {
        final AVFXCategory cat = getItem(position);
        ViewHolder h = (ViewHolder) holder;

        mLoader.load(cat.getPosterUrl(), h.iv);
        h.tv.setText(cat.getTitle());
        // The listener is replaced on every bind because views are recycled, and each handler
        // captures the category for this position.
        h.getRootView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The anonymous Intent subclass adds the extra in its initializer, so a category
                // that contains everything starts FxListActivity with no catTitle extra.
                v.getContext().startActivity(new Intent(v.getContext(), FxListActivity.class) {{
                    if (!cat.containsAll())
                        putExtra("catTitle", cat.getTitle());
                }});
            }
        });
    }

    private static class ViewHolder extends tv.dalvorio.dalvorio.utils.ViewHolder {
        @Inject(R.id.iv)
        private ImageView iv;
        @Inject(android.R.id.text1)
        private TextView tv;

        protected ViewHolder(View root) {
            super(root);
        }
    }

}
