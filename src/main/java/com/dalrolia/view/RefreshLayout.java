package com.dalrolia.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.dalrolia.R;

/**
 * Pull-to-refresh layout around a ListView that also loads more: when a scroll gesture ends with
 * the last row in view, and the last page said there is more, OnLoadListener.onLoad() is called
 * and a loading footer is shown until setLoading(false).
 */
public class RefreshLayout extends SwipeRefreshLayout {

	/** True while a load-more is running. */
	public boolean isShowMore;

	private ListView mListView;
	private View mFooterView;
	private OnLoadListener mOnLoadListener;
	/**
	 * Keeps a second onLoad from starting while one runs.
	 */
	private boolean isLoading;
	/** Set from the loading threads, read on the UI thread. */
	private volatile boolean haveMoreData;

	public RefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mFooterView = LayoutInflater.from(context).inflate(R.layout.listview_footer, null, false);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Looked up on each layout; getListView stops searching once it has found the list.
		getListView();
	}

	/** Finds the ListView child on first use and listens to its scrolling. */
	private ListView getListView() {
		// Only direct children are searched; a ListView nested deeper is never found, and then no
		// load-more fires.
		if (mListView == null) {
			for (int i = 0; i < getChildCount(); i++) {
				if (getChildAt(i) instanceof ListView) {
					mListView = (ListView) getChildAt(i);
					mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
						@Override
						public void onScrollStateChanged(AbsListView view, int scrollState) {
							// Only once the scroll has come to rest with the last row in view; an
							// empty list never loads more.
							if (scrollState == SCROLL_STATE_IDLE && view.getCount() > 0
									&& view.getLastVisiblePosition() == view.getCount() - 1) {
								loadData();
							}
						}

						@Override
						public void onScroll(AbsListView view, int firstVisibleItem,
								int visibleItemCount, int totalItemCount) {
						}
					});
					break;
				}
			}
		}
		return mListView;
	}

	private void loadData() {
		// No load-more during a pull refresh, while one runs, or after a page said there is no
		// more.
		if (mOnLoadListener != null && !isLoading && haveMoreData && !isRefreshing()) {
			// Set before onLoad, so a listener that finishes at once and calls setLoading(false)
			// ends with the footer removed.
			setLoading(true);
			mOnLoadListener.onLoad();
		}
	}

	public void setOnLoadListener(OnLoadListener loadListener) {
		mOnLoadListener = loadListener;
	}

	/** Whether the last page loaded was full, so that a further page may exist. */
	public void setHaveMoreData(boolean haveMoreData) {
		this.haveMoreData = haveMoreData;
	}

	/** Shows or hides the loading footer; false also ends the load-more. */
	public void setLoading(boolean loading) {
		isLoading = loading;
		isShowMore = loading;
		ListView listView = getListView();
		// Before the first layout there is no list: the flags change, but no footer is added or
		// removed.
		if (listView == null) {
			return;
		}
		if (loading) {
			// Not selectable, so a tap on the footer is not a row click.
			listView.addFooterView(mFooterView, null, false);
		} else {
			listView.removeFooterView(mFooterView);
		}
	}

	public interface OnLoadListener {
		void onLoad();
	}
}
