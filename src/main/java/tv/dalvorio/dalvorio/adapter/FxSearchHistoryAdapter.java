/*
 * Lists saved search-history entries loaded from LevelDB, followed by one extra "clear" row
 * whenever the list is not empty. Entries are equal by content, so addItem ignores repeats, and
 * selecting an entry refreshes its timestamp, persists it and re-sorts the list newest first.
 * getCount and getItem add the trailing row as a null item at the last position, and doClear
 * deletes every stored entry and empties the list.
 */
package tv.dalvorio.dalvorio.adapter;

import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tv.dalvorio.dalvorio.R;
import tv.dalvorio.dalvorio.avos.BaseAVObject;
import tv.dalvorio.dalvorio.leveldb.LevelDBHelper;
import tv.dalvorio.dalvorio.utils.SetView;
import tv.dalvorio.dalvorio.utils.SimpleBaseAdapter;

public class FxSearchHistoryAdapter extends SimpleBaseAdapter<FxSearchHistoryAdapter.FxSearchHistoryItem> {
	
	@BaseAVObject.LevelDBClassname("SearchHistory")
	public static class FxSearchHistoryItem extends BaseAVObject<FxSearchHistoryItem> implements Comparable<FxSearchHistoryItem>{
		@Cacheable(direct = false)
		public String lastUpdated;
		@Cacheable(direct = false)
		@Indexed
		public String content;
		
		private FxSearchHistoryItem() {}
		
		public FxSearchHistoryItem(String content) {
			this.content = content;
			updateLastUpdated();
		}
		
		public void updateLastUpdated() {
			// Stored as the millisecond clock in decimal text.
			this.lastUpdated = String.valueOf(System.currentTimeMillis()); 
		}

        @Override
        protected void onPrepareCache() {
            // nothing to do here
        }

        @Override
        public int compareTo(FxSearchHistoryItem another) {
            return compare(another.lastUpdated, this.lastUpdated);
        }
        
        /**
         * hashCode and equals use content only, so two entries with the same text but different
         * timestamps count as the same entry.
         */
        @Override
        public int hashCode() {
            return this.content.hashCode();
        }
        
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof FxSearchHistoryItem) {
                return this.content.equals(((FxSearchHistoryItem)obj).content);
            }
            return super.equals(obj);
        }
	}
	
    @SetView(R.layout.list_fx_search_history_row)
	private static class ViewHolder extends tv.dalvorio.dalvorio.utils.ViewHolder {
		
		@Inject(android.R.id.title)
		private TextView tv;

		protected ViewHolder(View v) {
			super(v);
		}
		
	}
	
	
	private OnSearchHistorySelectedListener mListener;
	
	public static interface OnSearchHistorySelectedListener {
		public void onSelected(String content);
		public void onClear();
	}
	
	public void setOnSearchHistorySelectedListener(OnSearchHistorySelectedListener l) {
		this.mListener = l;
	}
	
	public FxSearchHistoryAdapter() {
        initData();
    }
	
	private void initData() {
        LevelDBHelper helper = LevelDBHelper.getInstance();
		// Loads every stored entry; the helper is recycled once the load is done.
		this.setList(helper.searchObject(FxSearchHistoryItem.class));
		helper.recycle();
	}
	
	private void updateItem(FxSearchHistoryItem item) {
		item.updateLastUpdated();
        LevelDBHelper helper = LevelDBHelper.getInstance();
		helper.updateOrInsertAVObj(item);
		helper.recycle();
		// Sorts the live list in place, then passes it back through setList so the adapter
		// refreshes.
		Collections.sort(this.getList());
        this.setList(this.getList());
	}
	
	public void addItem(String content) {
		FxSearchHistoryItem item = new FxSearchHistoryItem(content);
		List<FxSearchHistoryItem> l = this.getList();
		if (l == null) {
			l = new ArrayList<FxSearchHistoryItem>();
			this.setList(l);
		}
		// A repeated search is ignored here; the existing entry's timestamp is not updated.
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
	protected void setupView(int position, tv.dalvorio.dalvorio.utils.ViewHolder h, View v) {
		final ViewHolder holder = (ViewHolder)h;
		// the extra last row (null item) clears the history
		FxSearchHistoryItem item = this.getItem(position);
		holder.tv.setText(item == null ? "清除历史" : item.content);
		// The listener must be set before any row is clicked, since it is called without a null
		// check.
		holder.getRootView().setOnClickListener(v_ -> {
		    if (item == null) {
		        mListener.onClear();
		    } else {
		        mListener.onSelected(item.content);
		        updateItem(item);
		    }
		});
	}
	
	@Override
	public int getCount() {
		int superCount = super.getCount();
		// Three entries give four rows, the last being the clear row; an empty or null list gives
		// zero, so no clear row.
		return superCount == 0 ? 0 : superCount + 1;
	}

	@Override
	public FxSearchHistoryItem getItem(int position) {
		// With four rows, positions 0 to 2 return entries and position 3 returns null, the clear
		// row.
		return position < this.getCount() - 1 ? super.getItem(position) : null;
	}
	
	public void doClear() {
	    LevelDBHelper helper = LevelDBHelper.getInstance();
	    helper.deleteAllObjects(FxSearchHistoryItem.class);
		helper.recycle();
		// Setting null empties the adapter; a later addItem creates a fresh list.
		setList(null);
	}

}
