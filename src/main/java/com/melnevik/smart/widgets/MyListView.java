package com.melnevik.smart.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.melnevik.jianshuzhineng.R;

/**
 * A ListView that asks for more data when scrolled to the bottom. It never adds header rows, so an item's click position is its adapter index; the
 * "load more" footer (while loading is enabled) is not clickable. In a ScrollView (unbounded
 * height) it measures all its rows.
 */
public class MyListView extends ListView implements AbsListView.OnScrollListener {

	/** Called when the user scrolls to the bottom while loading is enabled. */
	public interface OnLoadListener {
		void onLoad();
	}

	/** A pull-down refresh; the list offers none (nothing registers one). */
	public interface OnRefreshListener {
		void onRefresh();
	}

	private OnLoadListener onLoadListener;
	private boolean loadEnable = true;
	private boolean isLoading = false;
	private boolean loadFull = false;
	private int pageSize = 10;

	private TextView footer;

	public MyListView(Context context) {
		this(context, null);
	}

	public MyListView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.listViewStyle);
	}

	public MyListView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		float density = context.getResources().getDisplayMetrics().density;
		footer = new TextView(context);
		footer.setGravity(Gravity.CENTER);
		int pad = (int) (12 * density);
		footer.setPadding(pad, pad, pad, pad);
		footer.setText(R.string.widget_list_more);
		addFooterView(footer, null, false);
		setOnScrollListener(this);
	}

	public void setOnLoadListener(OnLoadListener listener) {
		this.onLoadListener = listener;
	}

	/** Turns the bottom "load more" footer and its load requests on or off. */
	public void setLoadEnable(boolean enable) {
		if (enable == loadEnable) {
			return;
		}
		loadEnable = enable;
		if (enable) {
			addFooterView(footer, null, false);
		} else {
			removeFooterView(footer);
		}
	}

	/** Callers switch the pull-down refresh off; the list offers none. */
	public void setRefreshEnable(boolean enable) {
	}

	/** The number of items a full page holds; a smaller result means everything is loaded. */
	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	/** Ends the current load; the next scroll to the bottom may load again. */
	public void onLoadComplete() {
		isLoading = false;
		if (!loadFull) {
			footer.setText(R.string.widget_list_more);
		}
	}

	/** Size of the last loaded page; fewer than the page size means no more data. */
	public void setResultSize(int resultSize) {
		loadFull = resultSize < pageSize;
		footer.setText(loadFull ? R.string.widget_list_all_loaded : R.string.widget_list_more);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_IDLE && loadEnable && !isLoading && !loadFull
				&& onLoadListener != null && getCount() > 0
				&& getLastVisiblePosition() == getCount() - 1) {
			isLoading = true;
			footer.setText(R.string.widget_list_loading);
			onLoadListener.onLoad();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			// Inside a ScrollView: take the height of all rows instead of a single one.
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
					MeasureSpec.AT_MOST);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
