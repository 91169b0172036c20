/*
 * Lets a vertical layout be dragged down above its list. Interception takes over the gesture once
 * the finger has moved down beyond the touch slop while the list shows its first row at the top.
 * onTouchEvent then scrolls by half the finger's travel, and on release it either holds at a 60 dp
 * header and calls the listener or springs back.
 */
package com.zenmelia.im.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.LinearLayout;

/**
 * 下拉刷新：第一个子View是要刷新的列表，列表在顶部时向下拉过一段距离松开即刷新
 */
public class IMPullToRefreshView extends LinearLayout {

	private float downY;
	private OnHeaderRefreshListener headerRefreshListener;

	public IMPullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downY = event.getY();
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// Only downward drags with the list at its top are taken, so ordinary list scrolling
			// still reaches the list.
			return event.getY() - downY > ViewConfiguration.get(getContext()).getScaledTouchSlop()
					&& isListAtTop();
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Half the finger's travel, never negative: a 200 px drag gives 100 px, and at density 2
		// the 120 px header needs a 240 px drag.
		int pull = (int) Math.max(0, event.getY() - downY) / 2;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			scrollTo(0, -pull);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			int headerHeight = (int) (60 * getResources().getDisplayMetrics().density);
			if (pull >= headerHeight && headerRefreshListener != null) {
				scrollTo(0, -headerHeight);
				headerRefreshListener.onHeaderRefresh(this);
			} else {
				scrollTo(0, 0);
			}
			break;
		}
		return true;
	}

	private boolean isListAtTop() {
		// The first child must be an AdapterView or this cast throws; an empty list counts as
		// being at the top.
		AdapterView<?> list = (AdapterView<?>) getChildAt(0);
		return list.getChildCount() == 0 || (list.getFirstVisiblePosition() == 0
				&& list.getChildAt(0).getTop() >= list.getPaddingTop());
	}

	/**
	 * 刷新结束，收起下拉
	 */
	public void onHeaderRefreshComplete() {
		scrollTo(0, 0);
	}

	/**
	 * 只有下拉刷新，没有上拉方向可以关闭
	 */
	public void disableScroolUp() {
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener headerRefreshListener) {
		this.headerRefreshListener = headerRefreshListener;
	}

	public interface OnHeaderRefreshListener {
		public void onHeaderRefresh(IMPullToRefreshView view);
	}
}
