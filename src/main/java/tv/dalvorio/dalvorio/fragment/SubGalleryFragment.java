/*
 * Base class for gallery tabs that show movies in a ListView under a SwipeRefreshLayout.
 * Subclasses supply getTitle and load(sinceWeight). A pull refresh or the optional first load
 * calls load(-1); scrolling until the last row is fully visible calls load with that movie's
 * weight. Subclasses answer with setList, which replaces the items, stops the spinner and posts
 * OnMovieListLoadedEvent, or with appendList, which adds items and stops the spinner. Scroll state
 * changes turn adapter analytics on and off.
 */
package tv.dalvorio.dalvorio.fragment;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import butterknife.Bind;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import tv.dalvorio.dalvorio.R;
import tv.dalvorio.dalvorio.adapter.MovieAdapter;
import tv.dalvorio.dalvorio.application.BaseApplication;
import tv.dalvorio.dalvorio.avos.AVFXMovie;
import tv.dalvorio.dalvorio.picasso.PicassoPauser;
import tv.dalvorio.dalvorio.utils.SetView;

@SetView(R.layout.fragment_sub_gallery)
public abstract class SubGalleryFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener,
	MovieAdapter.MovieActionListener
{
	protected static final int ITEMS_PER_QUERY = 10;

	public static class OnMovieListLoadedEvent
	{
		public final Object sender;
		public final List<AVFXMovie> list;

		public OnMovieListLoadedEvent(Object sender, List<AVFXMovie> list)
		{
			this.sender = sender;
			this.list = list;
		}
	}

	public static class OnClickShareEvent
	{
		public final int position;
		public final String path;

		public OnClickShareEvent(int position, String path)
		{
			this.position = position;
			this.path = path;
		}
	}

	@Bind(R.id.swipe_refresh) SwipeRefreshLayout mSwipeRefreshLayout;
	@Bind(android.R.id.list) ListView mLv;

	private final MovieAdapter mAdapter = new MovieAdapter();
	/**
	 * Object id of the bottom movie that last started a load, so resting at the end of the list
	 * does not load again for the same row.
	 */
	private String mLastRefreshedBottomMovie = null;
	/**
	 * Kept so that lockRefresh or releaseRefresh called before the view exists still takes effect
	 * in onViewCreated.
	 */
	private boolean mRefreshEnabled = true;

	public abstract String getTitle();

	public int getCount()
	{
		return mAdapter.getCount();
	}

	public void removeItemFromList(AVFXMovie title)
	{
		mAdapter.removeItem(title);
	}

	public void pausePlayingVideo()
	{
		mAdapter.doPause();
	}

	public AVFXMovie getItem(int position)
	{
		// Out-of-range positions give null; with 10 items, positions -1 and 10 both return null.
		return position < 0 || position >= getCount() ? null : (AVFXMovie) mAdapter.getItem(position);
	}

	protected abstract void load(int sinceWeight);

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		mAdapter.attachBaseFragment(this);
		mSwipeRefreshLayout.setOnRefreshListener(this);
		mSwipeRefreshLayout.setEnabled(mRefreshEnabled);
		mSwipeRefreshLayout.setVisibility(mRefreshEnabled ? View.VISIBLE : View.INVISIBLE);
		mSwipeRefreshLayout.setColorSchemeResources(R.color.red);
		mAdapter.setActionListener(this);
		mLv.setAdapter(mAdapter);
		mLv.setOnScrollListener(new PicassoPauser(getActivity())
		{
			private int lastScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				super.onScrollStateChanged(view, scrollState);
				// Analytics turn on when scrolling starts from idle, and turn off with a flush of
				// unlogged counts when scrolling returns to idle.
				if (isAnalyticsEnabled())
				{
					if (lastScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
							&& scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
						mAdapter.setAnalyticsEnabled(true);
					else if (lastScrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE
							&& scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
					{
						mAdapter.setAnalyticsEnabled(false);
						mAdapter.flushUnloggedCount();
					}
				}
				lastScrollState = scrollState;
			}

			@Override
			public void onScroll(@NotNull AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				mAdapter.checkPause();
				// With first 7, visible 3 and total 10, the list is at its end, and child 2 is
				// checked against the list's height.
				if (firstVisibleItem + visibleItemCount == totalItemCount)
				{
					View v = view.getChildAt(visibleItemCount - 1);
					if (v != null && v.getBottom() == view.getHeight()) // last
																		// item
																		// is
																		// fully
																		// visible
					{
						AVFXMovie movie = (AVFXMovie) view.getItemAtPosition(visibleItemCount + firstVisibleItem - 1);
						String id = movie.getObjectId();
						// Loading is skipped while a refresh is running or when this bottom movie
						// already started one.
						if (!TextUtils.equals(id, mLastRefreshedBottomMovie) && !mSwipeRefreshLayout.isRefreshing())
						{
							mLastRefreshedBottomMovie = id;
							mSwipeRefreshLayout.setRefreshing(true);
							load(movie.getWeight());
						}
					}
				}
				else
					mLastRefreshedBottomMovie = null;
			}
		});

		mSwipeRefreshLayout.post(new Runnable() // delayed call to
												// setRefreshing
		{
			@Override
			public void run()
			{
				SwipeRefreshLayout srl = mSwipeRefreshLayout;
				// The layout is null if the view was unbound before this ran; shouldInitData
				// returns false here, so only subclasses that override it load on creation.
				if (srl != null && shouldInitData())
				{
					srl.setRefreshing(true);
					load(-1);
				}
			}
		});
	}

	protected void startRefreshSync()
	{
		mSwipeRefreshLayout.setRefreshing(true);
	}

	@Override
	public void onRefresh()
	{
		load(-1);
	}

	/**
	 * A null list (a failed load) keeps the current items. The spinner still stops, and the loaded
	 * event is posted after the list processes the change.
	 */
	protected void setList(List<AVFXMovie> movieList)
	{
		if (movieList != null)
			mAdapter.setList(movieList);
		if (isViewCreated())
		{
			mSwipeRefreshLayout.setRefreshing(false);
			mLv.post(new Runnable()
			{
				@Override
				public void run()
				{
					BaseApplication.postEventOnMainThread(new OnMovieListLoadedEvent(SubGalleryFragment.this, mAdapter.getList()));
				}
			});
		}
	}

	protected void appendList(List<AVFXMovie> movieList)
	{
		if (movieList != null)
			mAdapter.appendList(movieList);
		if (isViewCreated())
			mSwipeRefreshLayout.setRefreshing(false);
	}

	protected boolean shouldInitData()
	{
		return false;
	}

	public void lockRefresh()
	{
		// Before the view exists only the flag changes, and onViewCreated applies it.
		if (isViewCreated())
		{
			mSwipeRefreshLayout.setEnabled(false);
			mSwipeRefreshLayout.setVisibility(View.INVISIBLE);
		}
		mRefreshEnabled = false;
	}

	public void releaseRefresh()
	{
		if (isViewCreated())
		{
			mSwipeRefreshLayout.setEnabled(true);
			mSwipeRefreshLayout.setVisibility(View.VISIBLE);
		}
		mRefreshEnabled = true;
	}

	public void clearData()
	{
		// Unlike setList, null is passed straight to the adapter here.
		mAdapter.setList(null);
	}

	protected void clearLogPosition()
	{
		mAdapter.clearLogPosition(0);
	}

	@Override
	public void share(AVFXMovie movie)
	{
		getLoginStatusController().share(movie);
	}

	/**
	 * Subclasses can return false to stop scrolling from changing adapter analytics.
	 */
	protected boolean isAnalyticsEnabled()
	{
		return true;
	}
}
