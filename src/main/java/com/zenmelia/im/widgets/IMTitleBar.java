/*
 * Wraps the title bar views found in the host activity, which must be an IMBaseActivity since the
 * constructor casts it, and wires the left text to finish that activity. Callers set the title and
 * fetch the side TextViews to change their text or hide them.
 */
package com.zenmelia.im.widgets;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenmelia.im.IMBaseActivity;
import com.zenmelia.im.R;

public class IMTitleBar {

	private RelativeLayout mParentLayout;
	private TextView mLeftText;
	private TextView mTitleText;
	private TextView mRightText;

	private IMBaseActivity activity;

	public IMTitleBar(Activity activity) {
		super();
		this.activity = (IMBaseActivity) activity;
		initViews();
		initEvents();
	}

	private void initViews() {
		// All four views must exist in the activity's layout, as they are used without null
		// checks.
		mLeftText = (TextView) activity.findViewById(R.id.tv_left);
		mRightText = (TextView) activity.findViewById(R.id.tv_right);
		mTitleText = (TextView) activity.findViewById(R.id.tv_title);
		mParentLayout = (RelativeLayout) activity.findViewById(R.id.rl_title);
	}

	private void initEvents() {
		mLeftText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
		
	}

	/**
	 * 设置标题
	 * 
	 * @param resid
	 */
	public void setTitle(int resid) {
		mTitleText.setText(resid);
	}
	
	public void setTitle(String str) {
		mTitleText.setText(str);
	}

	/**
	 * 返回中间布局的文本
	 * 
	 * @return
	 */
	public TextView getCenterText() {
		return mTitleText;
	}

	/**
	 * 返回左边文本TextView
	 * 
	 * @return
	 */
	public TextView getLeftText() {
		// Fetching a side text also makes it visible.
		mLeftText.setVisibility(View.VISIBLE);
		return this.mLeftText;
	}

	/**
	 * 隐藏左边文本
	 */
	public void hideLeftText() {
		// INVISIBLE keeps the view's space in the layout.
		mLeftText.setVisibility(View.INVISIBLE);
	}

	/**
	 * 获取右边文本
	 * 
	 * @return
	 */
	public TextView getRightText() {
		mRightText.setVisibility(View.VISIBLE);
		return mRightText;
	}

	/**
	 * 隐藏右边文本
	 */
	public void hideRightText() {
		mRightText.setVisibility(View.INVISIBLE);
	}

	/**
	 * 显示/隐藏 控件
	 * 
	 * @param visibility
	 *            {@link View#VISIBLE}, {@link View#INVISIBLE}, {@link View#GONE} .
	 */
	public void setVisibility(int visibility) {
		// Acts on whatever layout setmParentLayout last stored.
		mParentLayout.setVisibility(visibility);
	}

	public RelativeLayout getmParentLayout() {
		return mParentLayout;
	}

	public void setmParentLayout(RelativeLayout mParentLayout) {
		this.mParentLayout = mParentLayout;
	}

	public TextView getmTitleText() {
		return mTitleText;
	}

}
