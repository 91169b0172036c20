/*
 * Supplies one page of the face grid. Each cell is a bare ImageView that shows the drawable id at
 * its position and carries this adapter's page number as its tag. getItem returns the raw id, and
 * getItemId returns the position.
 */
package com.zenmelia.im.widgets.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

/**
 * 表情grid adapter
 * 
 */
public class IMFaceGridAdapter extends BaseAdapter {
	
	private int[] imageIds;
	private Context context;
	private int page;

	public IMFaceGridAdapter(Context context, int[] imageIds, int page) {
		this.context = context;
		this.imageIds = imageIds;
		this.page = page;
	}

	@Override
	public int getCount() {

		return imageIds.length;
	}

	@Override
	public Object getItem(int position) {

		return imageIds == null ? null : imageIds[position];
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ImageView rowView = (ImageView) convertView;
		if (rowView == null) {
			rowView = new ImageView(context);
		}
		rowView.setImageResource(imageIds[position]);
		// The tag is the boxed page number and is rewritten on every bind, so a reused view always
		// reports the current adapter's page.
		rowView.setTag(page);

		return rowView;
	}

}
