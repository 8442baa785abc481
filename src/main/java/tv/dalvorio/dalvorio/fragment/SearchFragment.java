/*
 * Runs a search screen for visual effects. Each text change strips whitespace from the query: an
 * empty query shows the search history, and a non-empty one starts a SearchTask that searches
 * LevelDB off the main thread. Results replace the history adapter on the same ListView only if
 * the field still holds that keyword. Enter, cancel, shoot and download record the current query
 * in history, and code that reacts to Enter checks which adapter the list holds. While resumed,
 * back clears the field first and posts SearchCancelledEvent only once it is empty.
 */
package tv.dalvorio.dalvorio.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;

import butterknife.Bind;
import butterknife.OnClick;

import java.util.List;

import javax.inject.Inject;

import tv.dalvorio.dalvorio.R;
import tv.dalvorio.dalvorio.activity.CameraActivity;
import tv.dalvorio.dalvorio.activity.FXDescActivity;
import tv.dalvorio.dalvorio.adapter.FxManAdapter;
import tv.dalvorio.dalvorio.adapter.FxSearchHistoryAdapter;
import tv.dalvorio.dalvorio.application.BaseApplication;
import tv.dalvorio.dalvorio.avos.AVVisualFX;
import tv.dalvorio.dalvorio.leveldb.LevelDBHelper;
import tv.dalvorio.dalvorio.utils.ColorUtils;
import tv.dalvorio.dalvorio.utils.FxManUtils;
import tv.dalvorio.dalvorio.utils.ImageUtils;
import tv.dalvorio.dalvorio.utils.RefTask;
import tv.dalvorio.dalvorio.utils.SetView;

@SetView(R.layout.fragment_search)
public class SearchFragment extends BaseFragment implements TextWatcher
{
	public static class SearchCancelledEvent
	{
	}

	/**
	 * Also the delay, in milliseconds, between flashing the first history row and putting its text
	 * in the field, so the text changes after the flash.
	 */
	private final int FLASH_DURATION = 250;
	private boolean mInterceptBack = false;
	@Bind(R.id.fx_search_et) EditText mEt;
	@Bind(R.id.search_list) ListView mLv;
	@Bind(R.id.iv_search) View mIvSearch;
	@Inject Handler mHandler;

	private final FxSearchHistoryAdapter mHistoryAdapter = new FxSearchHistoryAdapter();
	private final FxManAdapter mFxAdapter = new FxManAdapter();

	/**
	 * Listeners are attached here, before any view exists; they use the bound views only when the
	 * adapters invoke them.
	 */
	public SearchFragment()
	{
		mFxAdapter.setOnFXSelectedListener(new FxManAdapter.OnFXSelectedListener()
		{
			@Override
			public void onFxSelected(AVVisualFX item, FxManAdapter.SelectionType t)
			{
				switch (t)
				{
				case CLICK_TITLE:
					startActivity(new Intent(getActivity(), FXDescActivity.class).putExtra("fxTitle", item.getTitle()));
					break;
				// Shooting records the query, makes the chosen effect current by title and opens
				// the camera with FLAG_ACTIVITY_CLEAR_TOP.
				case CLICK_SHOOT:
					logHistory();
					BaseApplication.getInstance().setCurrentVFX(item.getTitle());
					startActivity(new Intent(getActivity(), CameraActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
					break;
				case CLICK_DOWNLOAD:
					logHistory();
					break;
				}
			}
		});

		mHistoryAdapter.setOnSearchHistorySelectedListener(new FxSearchHistoryAdapter.OnSearchHistorySelectedListener()
		{
			@Override
			public void onSelected(final String content)
			{
				mFxAdapter.post(new Runnable()
				{
					@Override
					public void run()
					{
						flashListView(false, null);
					}
				});
				// Setting the text fires afterTextChanged, which starts a search for the chosen
				// history entry.
				mEt.setText(content);
				mEt.setSelection(mEt.length());
				hideKeyboard();
			}

			@Override
			public void onClear()
			{
				// The flash is posted so it runs on the list after the cleared history has been
				// handed to it.
				mHistoryAdapter.doClear();
				mLv.post(new Runnable()
				{
					@Override
					public void run()
					{
						flashListView(false, null);
					}
				});
			}
		});
	}

	@Override
	public void onResume()
	{
		super.onResume();
		mInterceptBack = true;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		mInterceptBack = false;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		mIvSearch.setEnabled(false);
		mLv.setAdapter(mHistoryAdapter);
		mEt.addTextChangedListener(this);
		mEt.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(final View v, int keyCode, KeyEvent event)
			{
				// Every Enter event is consumed; other keys return false so normal key handling
				// continues.
				boolean ret = true;
				if (keyCode == KeyEvent.KEYCODE_ENTER)
				{
					// Only the key-down acts, so one press runs the logic once while the matching
					// key-up is still consumed.
					if (event.getAction() != KeyEvent.ACTION_DOWN)
						return true;
					logHistory();
					// Empty field with history shown: the first row flashes gray, then the first
					// history entry is typed in. Otherwise the list flashes red row by row, unless
					// it holds effect results with exactly one item.
					Adapter a = mLv.getAdapter();
					if (a instanceof FxSearchHistoryAdapter && mEt.length() == 0)
					{
						if (flashFirstItem())
							v.postDelayed(new Runnable()
							{
								@Override
								public void run()
								{
									// The adapter is checked again because a search result may
									// have replaced the history during the delay.
									Adapter a = mLv.getAdapter();
									if (a instanceof FxSearchHistoryAdapter)
										mEt.setText(((FxSearchHistoryAdapter) a).getItem(0).content);
								}
							}, FLASH_DURATION);
					}
					else if (!(a instanceof FxManAdapter) || a.getCount() != 1)
						flashListView(false, null);
				}
				else
					ret = false;
				return ret;
			}
		});
	}

	/**
	 * Returns false when not resumed so back proceeds normally; otherwise it cancels and consumes
	 * back while the fragment is still added.
	 */
	@Override
	public boolean interceptBack()
	{
		if (!isFragmentResumed())
			return false;
		onCancel();
		return isAdded();
	}

	@OnClick(R.id.search_cancel)
	protected void onCancel()
	{
		// Clearing the field fires afterTextChanged, which puts the history back on the list.
		if (mEt.length() > 0)
		{
			logHistory();
			mEt.setText(null);
		}
		else
			BaseApplication.postEventOnMainThread(new SearchCancelledEvent());
	}

	/**
	 * Without child rows the whole list flashes once. Otherwise visible rows flash one per post,
	 * 75 ms apart, top-down or, with reverse, bottom-up, and pendingRunnable is posted after the
	 * last. With 3 rows and reverse, ids 2, 1, 0 flash at 0, 75 and 150 ms. The one-element array
	 * lets the reposted Runnable advance its counter.
	 */
	private void flashListView(final boolean reverse, final Runnable pendingRunnable)
	{
		if (!isViewCreated())
			return;
		// The red color resource is passed through ColorUtils.applyAlpha with 0x40.
		final int flashColor = ColorUtils.applyAlpha(0x40, mLv.getResources().getColor(R.color.red));
		if (mLv.getChildCount() == 0)
			ImageUtils.flashView(mLv, new ColorDrawable(flashColor), FLASH_DURATION);
		else
		{
			final int[] index = new int[] { 0 };
			mLv.post(new Runnable()
			{
				@Override
				public void run()
				{
					// The field is null after unbinding, which ends a sequence still pending.
					if (mLv == null)
						return;
					int id = reverse ? (mLv.getChildCount() - index[0] - 1) : index[0];
					++index[0];
					// The row count can shrink between posts; an out-of-range id ends the sequence
					// without posting pendingRunnable.
					if (id >= mLv.getChildCount() || id < 0)
						return;
					synchronized (mLv)
					{
						View v = mLv.getChildAt(id);
						if (v != null)
							ImageUtils.flashView(v, new ColorDrawable(flashColor), FLASH_DURATION);
					}
					if (index[0] < mLv.getChildCount())
						mLv.postDelayed(this, 75);
					else if (pendingRunnable != null)
						mLv.post(pendingRunnable);
				}
			});
		}
	}

	/**
	 * Returns whether a row existed to flash, so the caller schedules the history fill only in
	 * that case.
	 */
	private boolean flashFirstItem()
	{
		boolean ret = false;
		int count = mLv.getChildCount();
		if (count > 0)
		{
			ret = true;
			View v = mLv.getChildAt(0);
			ImageUtils.flashView(v, new ColorDrawable(Color.GRAY), FLASH_DURATION);
		}
		return ret;
	}

	public void setList(List<AVVisualFX> l)
	{
		mFxAdapter.setList(l);
		mLv.setAdapter(mFxAdapter);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
		// not used
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		// not used
	}

	/**
	 * Both adapters share one ListView, and the text decides which of them it shows.
	 */
	@Override
	public void afterTextChanged(Editable s)
	{
		if (!isViewCreated())
			return;
		// For example, "fx  mask" becomes "fxmask".
		String str = s.toString().replaceAll("\\s", "");
		if (str.length() == 0)
		{
			if (!mHistoryAdapter.equals(mLv.getAdapter()))
				mLv.setAdapter(mHistoryAdapter);
		}
		else
			mEt.requestFocusFromTouch();

		// Called even for an empty query, but search starts no task for an empty keyword.
		SearchTask.search(str, this);

		// Writing back the stripped text fires this method again; the nested call finds no
		// whitespace, stops there, and starts another search for the same keyword.
		if (str.length() != s.length())
		{
			mEt.setText(str);
			mEt.setSelection(mEt.length());
		}
	}

	/**
	 * Whitespace is stripped as in afterTextChanged; an empty query records nothing.
	 */
	private void logHistory()
	{
		String str = mEt.getText().toString().replaceAll("\\s", "");
		if (str.length() > 0)
			mHistoryAdapter.addItem(str);
	}

	/**
	 * Each search runs as its own task, and the result is delivered to the fragment through
	 * onResultWithValidInstance.
	 */
	private static class SearchTask extends RefTask<SearchFragment, Void, List<AVVisualFX>>
	{
		private final String keyword;

		public static void search(String keyword, SearchFragment fragment)
		{
			synchronized (SearchTask.class)
			{
				if (keyword.length() > 0)
				{
					SearchTask t = new SearchTask(fragment, keyword);
					t.go();
				}
			}
		}

		public SearchTask(SearchFragment searchFragment, String keyword)
		{
			super(searchFragment);
			this.keyword = keyword;
		}

		@Override
		protected List<AVVisualFX> doInBackground(Void... params)
		{
			LevelDBHelper helper = LevelDBHelper.getInstance();
			// The helper is recycled right after the single query.
			List<AVVisualFX> l = helper.searchObject(AVVisualFX.class, keyword);
			helper.recycle();
			return l;
		}

		@Override
		protected void onResultWithValidInstance(SearchFragment instance, List<AVVisualFX> result)
		{
			super.onResultWithValidInstance(instance, result);
			synchronized (SearchTask.class)
			{
				// Every finished search is logged with whether it found anything, even when its
				// result is then dropped.
				FxManUtils.logSearch(keyword, result != null && result.size() > 0);
				// Stale results are dropped: typing "a" then "ab" quickly applies only the "ab"
				// result, because the field no longer equals "a".
				if (instance.isViewCreated() && instance.mEt.getText().toString().equals(keyword))
					instance.setList(result);
			}
		}
	}
}
