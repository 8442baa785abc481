/*
 * Shows search history saved in LevelDB, loading all stored entries when constructed. New queries
 * are added once, and an item that is added or tapped gets a new timestamp, is saved, and the list
 * is re-sorted newest first. When the list is not empty, one extra row at the end acts as a clear
 * button; getItem returns null for it, and its tap calls onClear on the listener. doClear deletes
 * the stored entries and empties the list.
 */
package tv.dalvorio.dalvorio.listadapter;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tv.dalvorio.dalvorio.R;
import tv.dalvorio.dalvorio.avos.BaseAVObject;
import tv.dalvorio.dalvorio.leveldb.LevelDBHelper;
import tv.dalvorio.dalvorio.utils.SimpleBaseAdapter;

public class FxSearchHistoryAdapter extends SimpleBaseAdapter<FxSearchHistoryAdapter.FxSearchHistoryItem> {

    public interface OnSearchHistorySelectedListener {
        public void onClear();

        public void onSelected(String title);
    }

    private OnSearchHistorySelectedListener mListener;

    public FxSearchHistoryAdapter() {
        initData();
    }

    public void setOnSearchHistorySelectedListener(OnSearchHistorySelectedListener l) {
        this.mListener = l;
    }

    private void initData() {
        LevelDBHelper helper = LevelDBHelper.getInstance();
        // Each helper obtained here is recycled right after use, as in updateItem and doClear.
        setList(helper.searchObject(FxSearchHistoryItem.class));
        helper.recycle();
    }

    private void updateItem(FxSearchHistoryItem item) {
        item.updateLastUpdated();
        LevelDBHelper helper = LevelDBHelper.getInstance();
        helper.updateOrInsertAVObj(item);
        helper.recycle();
        // Sorted after the timestamp changes, so the entry just used moves to the top.
        Collections.sort(getList());
        setList(getList());
    }
    
    public void addItem(String content) {
        FxSearchHistoryItem item = new FxSearchHistoryItem(content);
        List<FxSearchHistoryAdapter.FxSearchHistoryItem> l = getList();
        if (l == null) {
            l = new ArrayList<FxSearchHistoryItem>();
            setList(l);
        }
        // contains relies on equals comparing content, so a repeated query is neither added again
        // nor given a new timestamp here.
        if (!l.contains(item)) {
            l.add(item);
            updateItem(item);
        }
    }

    @Override
    public void setList(List<FxSearchHistoryItem> l) {
        super.setList(l);
    }

    @Override
    protected View onCreateView(int position, ViewGroup parent) {
        return LayoutInflater.from(parent.getContext()).inflate(
                R.layout.list_fx_search_history_row, parent, false);
    }

    @Override
    protected void setupView(int position, tv.dalvorio.dalvorio.utils.ViewHolder h, View v) {
        ViewHolder holder = (ViewHolder) h;
        final FxSearchHistoryItem item = getItem(position);
        // A null item marks the trailing clear row, which gets a fixed label instead of a query.
        holder.tv.setText(item == null ? "清除历史" : item.content);
        Log.e("setText", item == null ? "nullItem" : item.content);
        holder.getRootView().setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (item == null) {
                    mListener.onClear();
                } else {
                    mListener.onSelected(item.content);
                    // Bumps the tapped query's timestamp and saves it, moving it to the top of the
                    // list.
                    updateItem(item);
                }
            }
        });
    }
    
    
    /**
     * Adds one row for the clear entry only when there are items, e.g. 3 items give 4 rows and 0
     * items give 0 rows.
     */
    @Override
    public int getCount() {
        int superCount = super.getCount();
        return superCount == 0 ? 0 : (superCount + 1);
    }
    
    @Override
    public FxSearchHistoryItem getItem(int position) {
        // The last row maps to null, e.g. with a count of 4, positions 0 to 2 return items and
        // position 3 returns null.
        return position < getCount() - 1 ? super.getItem(position) : null;
    }

    public void doClear() {
        LevelDBHelper helper = LevelDBHelper.getInstance();
        helper.deleteAllObjects(FxSearchHistoryItem.class);
        helper.recycle();
        setList(null);
    }
    
    private static class ViewHolder extends tv.dalvorio.dalvorio.utils.ViewHolder {
        protected ViewHolder(View v) {
            super(v);
        }

        @Inject(android.R.id.text1)
        private TextView tv;

    }

    /**
     * Stored under the class name given in the annotation, with content indexed.
     */
    @BaseAVObject.LevelDBClassname("SearchHistory")
    public static class FxSearchHistoryItem extends BaseAVObject<FxSearchHistoryItem>
            implements Comparable<FxSearchHistoryItem> {
        private FxSearchHistoryItem() {
        }

        public FxSearchHistoryItem(String content) {
            this.content = content;
            updateLastUpdated();
        }

        public void updateLastUpdated() {
            // Stored as a string of epoch milliseconds.
            lastUpdated = String.valueOf(System.currentTimeMillis());
        }

        @Cacheable(direct = false)
        @Indexed
        public String content;
        @Cacheable(direct = false)
        public String lastUpdated;

        @Override
        protected void onPrepareCache() {

        }

        @Override
        public int compareTo(FxSearchHistoryItem another) {
            // Passing the other item first reverses the order compare gives for this-then-other,
            // so newer entries sort ahead.
            return compare(another.lastUpdated, lastUpdated);
        }

        @Override
        public int hashCode() {
            return content.hashCode();
        }
        /**
         * Equality and hashCode both depend only on content, which addItem's duplicate check
         * relies on.
         */
        @Override
        public boolean equals(Object obj) {
            return obj instanceof FxSearchHistoryItem ?
                    content.equals(((FxSearchHistoryItem) obj).content) :
                        super.equals(obj);
        }

    }

}
