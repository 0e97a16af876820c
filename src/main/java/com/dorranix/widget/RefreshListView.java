/*
 * Hides the header and footer with negative top padding equal to their measured heights.
 * onTouchEvent turns a downward drag at the top into header padding and steps through three
 * states: DOWN_PULL_REFRESH, then RELEASE_REFRESH once the header is fully out, then REFRESHING on
 * release, when onDownPullRefresh runs. onScrollStateChanged shows the footer and calls
 * onLoadingMore when scrolling idles or flings at the last row. REFRESHING and isLoadingMore block
 * repeats until hideHeaderView or hideFooterView resets them.
 */
package com.dorranix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorranix.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 下拉刷新、上拉加载更多的ListView. It has exactly one header view (the pull-to-refresh header,
 * list position 0) and one footer view (loading more). The listener's work ends with
 * hideHeaderView / hideFooterView.
 */
public class RefreshListView extends ListView implements OnScrollListener {

	public interface OnRefreshListener {
		/** 下拉刷新 */
		void onDownPullRefresh();

		/** 上拉加载更多 */
		void onLoadingMore();
	}

	private static final int DOWN_PULL_REFRESH = 0; // 下拉刷新
	private static final int RELEASE_REFRESH = 1; // 松开刷新
	private static final int REFRESHING = 2; // 正在刷新

	/** True once the finger has moved in the current touch, so a drag is not taken for a tap. */
	public boolean hasmove = false;

	private View headerView;
	private int headerViewHeight;
	private ImageView ivArrow;
	private ProgressBar mProgressBar;
	private TextView tvState;
	private TextView tvLastUpdateTime;

	private View footerView;
	private int footerViewHeight;

	/**
	 * -1 means no start is known, so ACTION_MOVE takes its first y as the start; UP and CANCEL
	 * reset it.
	 */
	private int downY = -1;
	private int currentState = DOWN_PULL_REFRESH;
	private boolean isScrollToBottom = false;
	private boolean isLoadingMore = false;
	private int mTouchSlop;

	private OnRefreshListener mOnRefershListener = null;

	public RefreshListView(Context context) {
		super(context);
		initView(context);
	}

	public RefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public RefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	private void initView(Context context) {
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Null root: nothing is attached here; addHeaderView below puts the header in the list.
		headerView = inflater.inflate(R.layout.listview_header, null);
		ivArrow = (ImageView) headerView.findViewById(R.id.iv_listview_header_arrow);
		mProgressBar = (ProgressBar) headerView.findViewById(R.id.pb_listview_header);
		tvState = (TextView) headerView.findViewById(R.id.tv_listview_header_state);
		tvLastUpdateTime = (TextView) headerView
				.findViewById(R.id.tv_listview_header_last_update_time);
		tvLastUpdateTime.setText("最后刷新时间: " + getLastUpdateTime());
		// Zero specs are UNSPECIFIED, giving the header its natural height for the hiding padding.
		headerView.measure(0, 0);
		headerViewHeight = headerView.getMeasuredHeight();
		// Padding of minus its own height pulls the header fully out of view.
		headerView.setPadding(0, -headerViewHeight, 0, 0);
		addHeaderView(headerView);

		footerView = inflater.inflate(R.layout.listview_footer, null);
		footerView.measure(0, 0);
		footerViewHeight = footerView.getMeasuredHeight();
		footerView.setPadding(0, -footerViewHeight, 0, 0);
		addFooterView(footerView);

		setOnScrollListener(this);
	}

	private String getLastUpdateTime() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(new Date());
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = (int) ev.getY();
			hasmove = false;
			break;
		case MotionEvent.ACTION_MOVE:
			int moveY = (int) ev.getY();
			if (downY == -1) {
				downY = moveY;
			}
			if (Math.abs(moveY - downY) > mTouchSlop) {
				hasmove = true;
			}
			if (currentState == REFRESHING) {
				break;
			}
			// 拉动距离的一半作为header的显示高度
			int paddingTop = -headerViewHeight + (moveY - downY) / 2;
			// Applies only while row 0, the header, is the first visible row and some of it would
			// show. Returning true stops ListView from also scrolling rows with this drag.
			if (getFirstVisiblePosition() == 0 && paddingTop > -headerViewHeight) {
				if (paddingTop > 0 && currentState == DOWN_PULL_REFRESH) {
					currentState = RELEASE_REFRESH;
					refreshHeaderView();
				} else if (paddingTop < 0 && currentState == RELEASE_REFRESH) {
					currentState = DOWN_PULL_REFRESH;
					refreshHeaderView();
				}
				headerView.setPadding(0, paddingTop, 0, 0);
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
			downY = -1;
			// Released past the threshold: the header stays fully shown and the listener runs
			// once. Later drags are ignored until hideHeaderView.
			if (currentState == RELEASE_REFRESH) {
				headerView.setPadding(0, 0, 0, 0);
				currentState = REFRESHING;
				refreshHeaderView();
				if (mOnRefershListener != null) {
					mOnRefershListener.onDownPullRefresh();
				}
			} else if (currentState == DOWN_PULL_REFRESH) {
				headerView.setPadding(0, -headerViewHeight, 0, 0);
			}
			break;
		// A cancelled gesture never starts a refresh; it hides the header and resets its text and
		// arrow.
		case MotionEvent.ACTION_CANCEL:
			downY = -1;
			if (currentState != REFRESHING) {
				headerView.setPadding(0, -headerViewHeight, 0, 0);
				currentState = DOWN_PULL_REFRESH;
				refreshHeaderView();
			}
			break;
		default:
			break;
		}
		return super.onTouchEvent(ev);
	}

	private void refreshHeaderView() {
		switch (currentState) {
		case DOWN_PULL_REFRESH:
			tvState.setText(R.string.pull_to_refresh_pull_label);
			ivArrow.setRotation(0);
			break;
		case RELEASE_REFRESH:
			tvState.setText(R.string.pull_to_refresh_release_label);
			ivArrow.setRotation(180);
			break;
		case REFRESHING:
			// Only hideHeaderView makes the arrow visible again.
			ivArrow.setVisibility(View.GONE);
			mProgressBar.setVisibility(View.VISIBLE);
			tvState.setText(R.string.pull_to_refresh_refreshing_label);
			break;
		default:
			break;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// isLoadingMore is set before the call, so later stops at the bottom don't call
		// onLoadingMore again until hideFooterView.
		if (scrollState == SCROLL_STATE_IDLE || scrollState == SCROLL_STATE_FLING) {
			if (isScrollToBottom && !isLoadingMore) {
				isLoadingMore = true;
				footerView.setPadding(0, 0, 0, 0);
				setSelection(getCount());
				if (mOnRefershListener != null) {
					mOnRefershListener.onLoadingMore();
				}
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// totalItemCount includes header and footer, so this holds when the footer is the last
		// visible row.
		isScrollToBottom = getLastVisiblePosition() == (totalItemCount - 1);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mOnRefershListener = listener;
	}

	/** 下拉刷新完成：隐藏header，记下刷新时间。 */
	public void hideHeaderView() {
		// Puts header and state back to their start so the next pull works; the time label is
		// refreshed here too.
		headerView.setPadding(0, -headerViewHeight, 0, 0);
		ivArrow.setRotation(0);
		ivArrow.setVisibility(View.VISIBLE);
		mProgressBar.setVisibility(View.GONE);
		tvState.setText(R.string.pull_to_refresh_pull_label);
		tvLastUpdateTime.setText("最后刷新时间: " + getLastUpdateTime());
		currentState = DOWN_PULL_REFRESH;
	}

	/** 加载更多完成：隐藏footer。 */
	public void hideFooterView() {
		// Clearing the flag lets the next stop at the bottom load more again.
		footerView.setPadding(0, -footerViewHeight, 0, 0);
		isLoadingMore = false;
	}
}
