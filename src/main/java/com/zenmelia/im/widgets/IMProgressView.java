/*
 * Builds a centered horizontal loading row: a small spinner followed by a caption that starts with
 * a default loading text and can be replaced by a string or a resource id.
 */
package com.zenmelia.im.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class IMProgressView extends LinearLayout {

	private ProgressBar progressBar;
	private TextView titleView;

	public IMProgressView(Context context){
		this(context, null);
	}
	
	public IMProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public void init(Context context) {
		// Minimum height in pixels.
		setMinimumHeight(50);
		setGravity(Gravity.CENTER);		
		setOrientation(LinearLayout.HORIZONTAL);
		progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		// Right padding separates the spinner from the caption.
		progressBar.setPadding(0, 0, 15, 0);
		addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
		titleView = new TextView(context);
		titleView.setText("加载中...");
		addView(titleView, new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
	}

	public void setText(String str){
		titleView.setText(str);
	}
	
	public void setText(int strResId){
		titleView.setText(strResId);
	}
	
}
