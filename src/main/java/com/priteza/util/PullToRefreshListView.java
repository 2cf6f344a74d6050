/*
 * A ListView with a pull-down header that starts a refresh. The header is measured once, added as
 * a non-selectable first row and hidden by a negative top padding equal to its height. Touch moves
 * made while the list is at its top pull the header into view at a third of the finger distance.
 * The state switches between pull and release by whether the whole header shows, and lifting the
 * finger in the release state enters refreshing and calls the listener. The header stays open
 * until onRefreshComplete, which stamps the update time and hides it again.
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
 * 下拉刷新的ListView（一个头部行，点击位置需减1）
 */
public class PullToRefreshListView extends ListView {
	public static final int RELEASE_TO_REFRESH = 0;	// 松开刷新
	public static final int PULL_TO_REFRESH = 1;	// 下拉刷新
	public static final int REFRESHING = 2;		// 正在刷新
	public static final int DONE = 3;			// 完成（隐藏头部）
	private static final int RATIO = 3;			// 手指移动距离与头部位移之比

	private LinearLayout headView;
	private ImageView arrowImageView;
	private ProgressBar progressBar;
	private TextView tipsTextView;
	private TextView lastUpdatedTextView;
	/**
	 * Measured once in the constructor; used both as the hiding offset and as the pull distance
	 * needed before release starts a refresh.
	 */
	private int headContentHeight;
	private int state = DONE;
	/**
	 * True once a start point for the current gesture has been recorded at the top of the list.
	 */
	private boolean isRecored;
	private int startY;
	private OnRefreshListener refreshListener;

	public PullToRefreshListView(Context context) {
		this(context, null);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		headView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.head, null);
		arrowImageView = (ImageView) headView.findViewById(R.id.head_arrowImageView);
		progressBar = (ProgressBar) headView.findViewById(R.id.head_progressBar);
		tipsTextView = (TextView) headView.findViewById(R.id.head_tipsTextView);
		lastUpdatedTextView = (TextView) headView.findViewById(R.id.head_lastUpdatedTextView);
		// UNSPECIFIED specs let the unattached header report its natural height before any layout
		// pass.
		headView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headContentHeight = headView.getMeasuredHeight();
		// Passing false makes the header row non-selectable; it still takes adapter position 0,
		// which is why item positions are off by one.
		addHeaderView(headView, null, false);
		setLastUpdated();
		changeHeaderViewByState(DONE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int y = (int) event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Each new gesture starts unrecorded; if the down event is away from the top, a later
			// move that reaches the top does the recording.
			isRecored = false;
			if (atTop()) {
				isRecored = true;
				startY = y;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (!isRecored && atTop()) {
				isRecored = true;
				startY = y;
			}
			if (isRecored && state != REFRESHING) {
				// Integer division by RATIO: with a 60px header, a 200px drag gives offset 66, so
				// the padding becomes 6 and the state switches to release.
				int offset = (y - startY) / RATIO;
				if (offset > 0) {
					// Negative padding hides the part of the header not yet pulled into view.
					headView.setPadding(0, offset - headContentHeight, 0, 0);
					int newState = offset >= headContentHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH;
					if (newState != state) {
						changeHeaderViewByState(newState);
					}
				} else if (state != DONE) {
					changeHeaderViewByState(DONE);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A pull released before the full height shows just collapses; a refresh already in
			// progress is left as it is.
			if (state == RELEASE_TO_REFRESH) {
				changeHeaderViewByState(REFRESHING);
				if (refreshListener != null) {
					refreshListener.onRefresh();
				}
			} else if (state == PULL_TO_REFRESH) {
				changeHeaderViewByState(DONE);
			}
			isRecored = false;
			break;
		}
		// The event still goes to ListView, so normal scrolling carries on alongside the pull.
		return super.onTouchEvent(event);
	}

	// 列表是否在最顶部
	private boolean atTop() {
		// At the top means the first adapter position is showing and its top edge is not scrolled
		// above the list.
		return getFirstVisiblePosition() == 0
				&& (getChildCount() == 0 || getChildAt(0).getTop() >= 0);
	}

	/**
	 * 按状态改变头部：0松开刷新，1下拉刷新，2正在刷新，3完成
	 */
	public void changeHeaderViewByState(int state) {
		// Any value other than 0 to 2 goes to the default branch and is stored as DONE.
		this.state = state;
		switch (state) {
		case RELEASE_TO_REFRESH:
			arrowImageView.setVisibility(View.VISIBLE);
			arrowImageView.setRotation(0);
			progressBar.setVisibility(View.GONE);
			tipsTextView.setText("松开刷新");
			break;
		case PULL_TO_REFRESH:
			arrowImageView.setVisibility(View.VISIBLE);
			arrowImageView.setRotation(180);
			progressBar.setVisibility(View.GONE);
			tipsTextView.setText("下拉刷新");
			break;
		case REFRESHING:
			// Zero padding keeps the whole header shown while refreshing.
			headView.setPadding(0, 0, 0, 0);
			arrowImageView.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			tipsTextView.setText("正在刷新...");
			break;
		default:
			this.state = DONE;
			headView.setPadding(0, -headContentHeight, 0, 0);
			arrowImageView.setVisibility(View.VISIBLE);
			arrowImageView.setRotation(180);
			progressBar.setVisibility(View.GONE);
			tipsTextView.setText("下拉刷新");
			break;
		}
	}

	public void setonRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	public interface OnRefreshListener {
		public void onRefresh();
	}

	// 刷新完成
	public void onRefreshComplete() {
		setLastUpdated();
		changeHeaderViewByState(DONE);
	}

	private void setLastUpdated() {
		lastUpdatedTextView.setText("最近更新:" + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
	}
}
