package tv.dalvorio.dalvorio.utils;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.ButterKnife;

public class RecViewHolder extends RecyclerView.ViewHolder {

    /**
     * Provide a reference to the views for each data item
     * Complex data items may need more than one view per item, and
     * you provide access to all the views for a data item in a view holder
     */
    public RecViewHolder(View itemView) {
        super(itemView);
        // Binds the annotated view fields from itemView, so subclasses can use them right after
        // super returns.
        ButterKnife.bind(this, itemView);
    }
}
