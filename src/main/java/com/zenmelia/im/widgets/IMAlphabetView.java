/*
 * Draws a vertical column of index letters, each in an equal slice of the view's height, and maps
 * a finger's y position to the slice under it. The listener is called only when the slice changes;
 * choose holds the last reported slice and is cleared when the finger lifts.
 */
package com.zenmelia.im.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 通讯录右侧的字母索引条，触摸或滑过时回调所在的字母
 */
public class IMAlphabetView extends View {

	private List<String> letters = new ArrayList<String>();
	/**
	 * -1 means no letter is chosen, so the first touch of each gesture always reports.
	 */
	private int choose = -1;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnTouchingLetterChangedListener listener;

	public IMAlphabetView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.DKGRAY);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
	}

	public void updataView(List<String> letters) {
		// Copied, so later edits to the caller's list don't change the bar until the next call.
		this.letters = new ArrayList<String>(letters);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (letters.isEmpty()) {
			return;
		}
		float itemHeight = (float) getHeight() / letters.size();
		for (int i = 0; i < letters.size(); i++) {
			// The baseline sits half a text size below the slice centre: 20 px slices with 12 px
			// text put the first letter's baseline at 16.
			canvas.drawText(letters.get(i), getWidth() / 2f, itemHeight * i + (itemHeight + paint.getTextSize()) / 2, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			choose = -1;
		} else if (!letters.isEmpty() && getHeight() > 0) {
			// slice = y / height * count, clamped to both ends: y 130 in a 400 px bar of 20
			// letters gives slice 6, and a y above or below the bar picks the first or last
			// letter.
			int index = Math.max(0, Math.min(letters.size() - 1, (int) (event.getY() / getHeight() * letters.size())));
			if (index != choose) {
				choose = index;
				if (listener != null) {
					listener.onTouchingLetterChanged(letters.get(index));
				}
			}
		}
		// Returning true for every event keeps the MOVE events coming after DOWN.
		return true;
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		this.listener = listener;
	}

	public interface OnTouchingLetterChangedListener {
		public void onTouchingLetterChanged(String s);
	}
}
