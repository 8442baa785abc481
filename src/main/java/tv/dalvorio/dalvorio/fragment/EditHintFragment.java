/*
 * Shows the edit hint image on a black background, choosing the view by how wide the image is
 * compared with the screen.
 */
package tv.dalvorio.dalvorio.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import tv.dalvorio.dalvorio.R;
import tv.dalvorio.dalvorio.utils.WindowUtils;
import tv.dalvorio.dalvorio.widgets.DrawableView;

public class EditHintFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Drawable d = getResources().getDrawable(R.drawable.edit_hint);
        final int width = getResources().getDisplayMetrics().widthPixels;
        final View v;
        // An image narrower than 80% of the screen is scaled up to 80% width, keeping its aspect
        // ratio, and centered in the screen height minus the status bar. For example, width 1080
        // and a 600x400 image give 864x576 at left 108. A wider image goes into an ImageView that
        // scales it down when needed to fit.
        if(d.getIntrinsicWidth() / 0.8 < width){
            final int height = getResources().getDisplayMetrics().heightPixels - WindowUtils.getStatusBarHeight(getActivity());
            final int dWidth = (int)(width * 0.8);
            final int dHeight = d.getIntrinsicHeight() * dWidth / d.getIntrinsicWidth();
            final int left = (width - dWidth) >> 1;
            final int top = (height - dHeight) >> 1;
            d.setBounds(left, top, left + dWidth, top + dHeight);
            final DrawableView drawableView = new DrawableView(getActivity(), null);
            drawableView.setDrawable(d);
            v = drawableView;
        }else{
            final ImageView imageView = new ImageView(getActivity());
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageView.setImageDrawable(d);
            v = imageView;
        }
        v.setBackgroundResource(android.R.color.black);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Replaces the size in the layout params the container assigned, so either view fills the
        // whole container.
        view.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        view.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
    }
}
