/*
 * Base for list adapters over a List the caller owns: count and items come straight from it, and
 * subclasses get the activity and an inflater.
 */
package com.zenmelia.im.widgets.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import com.zenmelia.im.IMBaseActivity;

import java.util.List;

/**
 * 列表adapter基类，context必须是IMBaseActivity
 */
public abstract class IMBaseListAdapter<T> extends BaseAdapter {

	protected IMBaseActivity activity;
	protected LayoutInflater mInflater;
	protected List<T> mList;

	public IMBaseListAdapter(Context context, List<T> list) {
		this.activity = (IMBaseActivity) context;
		this.mInflater = LayoutInflater.from(context);
		// Held, not copied, so the caller's edits show after notifyDataSetChanged.
		this.mList = list;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change when rows move.
		return position;
	}
}
