/*
 * A ListView that refreshes when pulled down past its header and loads more when pulled up past
 * its footer. The header and the footer are each a Part holding views, measured height and state,
 * and both are hidden by negative padding at startup and after onRefreshComplete. On each touch
 * move, record notes a start point once the list reaches its top or bottom, and pull turns the
 * finger distance into padding and state for that part. On up or cancel, release starts refreshing
 * for any part pulled past its full height and calls its listener. While either part is
 * refreshing, neither can be pulled.
 */
package com.priteza.util;

import java.text.SimpleDateFormat;
import java.util.Date;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.priteza.decorationmanager.R;

/**
 * 下拉刷新、上拉加载的ListView（一个头部行，点击位置需减1）
 */
public class PullToRefreshListView_Both extends ListView {
	public static final int RELEASE_TO_REFRESH = 0;	// 松开刷新
	public static final int PULL_TO_REFRESH = 1;	// 拉动中
	public static final int REFRESHING = 2;		// 正在刷新
	public static final int DONE = 3;			// 完成（隐藏）
	private static final int RATIO = 3;			// 手指移动距离与位移之比

	private Part head;
	private Part foot;
	/**
	 * Touch y where the current gesture first reached the top or the bottom; each value only
	 * counts while its recorded flag is set.
	 */
	private int startHeadY;
	private int startFootY;
	private boolean headRecored;
	private boolean footRecored;
	private OnRefreshListener headListener;
	private OnRefreshListener footListener;

	// 头部或底部的控件
	private static class Part {
		LinearLayout view;
		ImageView arrowImageView;
		ProgressBar progressBar;
		TextView tipsTextView;
		TextView lastUpdatedTextView;
		int height;
		/**
		 * Starts as DONE and is kept up to date only by changeHeaderViewByState.
		 */
		int state = DONE;
	}

	public PullToRefreshListView_Both(Context context) {
		this(context, null);
	}

	public PullToRefreshListView_Both(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		head = new Part();
		head.view = (LinearLayout) inflater.inflate(R.layout.head, null);
		head.arrowImageView = (ImageView) head.view.findViewById(R.id.head_arrowImageView);
		head.progressBar = (ProgressBar) head.view.findViewById(R.id.head_progressBar);
		head.tipsTextView = (TextView) head.view.findViewById(R.id.head_tipsTextView);
		head.lastUpdatedTextView = (TextView) head.view.findViewById(R.id.head_lastUpdatedTextView);
		foot = new Part();
		foot.view = (LinearLayout) inflater.inflate(R.layout.foot, null);
		foot.arrowImageView = (ImageView) foot.view.findViewById(R.id.foot_arrowImageView);
		foot.progressBar = (ProgressBar) foot.view.findViewById(R.id.foot_progressBar);
		foot.tipsTextView = (TextView) foot.view.findViewById(R.id.foot_tipsTextView);
		foot.lastUpdatedTextView = (TextView) foot.view.findViewById(R.id.foot_lastUpdatedTextView);
		int spec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		head.view.measure(spec, spec);
		head.height = head.view.getMeasuredHeight();
		foot.view.measure(spec, spec);
		foot.height = foot.view.getMeasuredHeight();
		addHeaderView(head.view, null, false);
		addFooterView(foot.view, null, false);
		setLastUpdated();
		changeHeaderViewByState(DONE, true);
		changeHeaderViewByState(DONE, false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int y = (int) event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			headRecored = false;
			footRecored = false;
			// Recording can already happen on the down event if the list starts at one of its
			// ends.
			record(y);
			break;
		case MotionEvent.ACTION_MOVE:
			record(y);
			// Both ends check both states, so a pull can't begin while the other end is
			// refreshing.
			if (headRecored && head.state != REFRESHING && foot.state != REFRESHING) {
				pull(head, (y - startHeadY) / RATIO, true);
			}
			if (footRecored && foot.state != REFRESHING && head.state != REFRESHING) {
				// Start minus current y makes an upward drag positive: with a 60px footer, moving
				// up 180px gives offset 60 and enters the release state.
				pull(foot, (startFootY - y) / RATIO, false);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// release only acts on a part that is in a pull state, so calling it for both ends
			// leaves an idle part untouched.
			release(head, headListener, true);
			release(foot, footListener, false);
			headRecored = false;
			footRecored = false;
			break;
		}
		return super.onTouchEvent(event);
	}

	// 到顶或到底时记下起点
	private void record(int y) {
		// count is the number of child views on screen; getCount includes the header and footer
		// rows, so subtracting the footer count makes the last data row the threshold.
		int count = getChildCount();
		if (!headRecored && getFirstVisiblePosition() == 0
				&& (count == 0 || getChildAt(0).getTop() >= 0)) {
			headRecored = true;
			startHeadY = y;
		}
		// 收起的底部高度为0，列表占满屏幕时要滚动后才排出来：最后一行数据露出即算到底
		if (!footRecored && count > 0 && getLastVisiblePosition() >= getCount() - 1 - getFooterViewsCount()
				&& getChildAt(count - 1).getBottom() <= getHeight()) {
			footRecored = true;
			startFootY = y;
		}
	}

	private void pull(Part part, int offset, boolean isHead) {
		if (offset > 0) {
			if (isHead) {
				// The header grows from the top and the footer from the bottom, each by offset
				// minus its height.
				part.view.setPadding(0, offset - part.height, 0, 0);
			} else {
				part.view.setPadding(0, 0, 0, offset - part.height);
				// Jumping to the last row keeps the growing footer in view as its padding
				// increases.
				setSelection(getCount() - 1);
			}
			// Reaching the full measured height switches to release; anything less stays in the
			// pull state.
			int newState = offset >= part.height ? RELEASE_TO_REFRESH : PULL_TO_REFRESH;
			if (newState != part.state) {
				changeHeaderViewByState(newState, isHead);
			}
		} else if (part.state != DONE) {
			changeHeaderViewByState(DONE, isHead);
		}
	}

	private void release(Part part, OnRefreshListener listener, boolean isHead) {
		if (part.state == RELEASE_TO_REFRESH) {
			changeHeaderViewByState(REFRESHING, isHead);
			if (listener != null) {
				listener.onRefresh();
			}
		} else if (part.state == PULL_TO_REFRESH) {
			changeHeaderViewByState(DONE, isHead);
		}
	}

	/**
	 * 按状态改变头部（isHead为true）或底部：0松开刷新，1拉动中，2正在刷新，3完成
	 */
	public void changeHeaderViewByState(int state, boolean isHead) {
		// Only the chosen part's views and state change; the other end is untouched.
		Part part = isHead ? head : foot;
		part.state = state;
		// 头部箭头朝下为下拉，底部箭头朝上为上拉
		float pullRotation = isHead ? 180 : 0;
		switch (state) {
		case RELEASE_TO_REFRESH:
			part.arrowImageView.setVisibility(View.VISIBLE);
			// Release points the arrow opposite to its pull direction: 0 for the header and 180
			// for the footer.
			part.arrowImageView.setRotation(180 - pullRotation);
			part.progressBar.setVisibility(View.GONE);
			part.tipsTextView.setText(isHead ? "松开刷新" : "松开加载更多");
			break;
		case PULL_TO_REFRESH:
			part.arrowImageView.setVisibility(View.VISIBLE);
			part.arrowImageView.setRotation(pullRotation);
			part.progressBar.setVisibility(View.GONE);
			part.tipsTextView.setText(isHead ? "下拉刷新" : "上拉加载更多");
			break;
		case REFRESHING:
			// Clearing all padding shows the whole part while it works.
			part.view.setPadding(0, 0, 0, 0);
			part.arrowImageView.setVisibility(View.GONE);
			part.progressBar.setVisibility(View.VISIBLE);
			part.tipsTextView.setText(isHead ? "正在刷新..." : "正在加载...");
			break;
		default:
			// Any unknown state is stored as DONE and hides the part.
			part.state = DONE;
			if (isHead) {
				part.view.setPadding(0, -part.height, 0, 0);
			} else {
				part.view.setPadding(0, 0, 0, -part.height);
			}
			part.arrowImageView.setVisibility(View.VISIBLE);
			part.arrowImageView.setRotation(pullRotation);
			part.progressBar.setVisibility(View.GONE);
			part.tipsTextView.setText(isHead ? "下拉刷新" : "上拉加载更多");
			break;
		}
	}

	/**
	 * @param headListener 下拉刷新
	 * @param footListener 上拉加载
	 */
	public void setOnRefreshListener(OnRefreshListener headListener, OnRefreshListener footListener) {
		// Either listener may be null; the part then still enters the refreshing state, but no
		// callback is made.
		this.headListener = headListener;
		this.footListener = footListener;
	}

	public interface OnRefreshListener {
		public void onRefresh();
	}

	// 刷新（加载）完成，头部和底部都收起
	public void onRefreshComplete() {
		// Collapses both ends even if only one was refreshing, and stamps both with the update
		// time.
		setLastUpdated();
		changeHeaderViewByState(DONE, true);
		changeHeaderViewByState(DONE, false);
	}

	private void setLastUpdated() {
		// One formatted time is shared by the header and the footer.
		String text = "最近更新:" + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
		head.lastUpdatedTextView.setText(text);
		foot.lastUpdatedTextView.setText(text);
	}
}
