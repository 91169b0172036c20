/*
 * Grid adapter for one page of chat menu cells. Each cell is inflated from
 * im_frament_chat_menu_item and shows imageIds[position] as its icon and names[position] as its
 * label, reusing views through a ViewHolder kept in the tag. The count comes from imageIds alone.
 */
package com.zenmelia.im.widgets.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmelia.im.R;

/**
 * 聊天菜单grid adapter
 * 
 */
public class IMMenusGridAdapter extends BaseAdapter {

	/**
	 * Parallel to names, so names must be at least as long as this array, or getView throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private int[] imageIds;
	private LayoutInflater mInflater;
	/*
	 * 菜单名称
	 */
	private String[] names;

	public IMMenusGridAdapter(Context context, int[] imageIds, String[] names) {
		this.names = names;
		this.imageIds = imageIds;
		// The inflater is taken once from the context and reused for every cell this adapter
		// creates.
		this.mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {

		return imageIds.length;
	}

	@Override
	public Object getItem(int position) {

		// Returns the boxed drawable id, not a view or model, and getItemId returns the position
		// itself.
		return imageIds == null ? null : imageIds[position];
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View rowView = convertView;
		final ViewHolder holder;

		if (rowView == null) {
			holder = new ViewHolder();
			rowView = mInflater.inflate(R.layout.im_frament_chat_menu_item, null);
			holder.im_menu_icon = (ImageView) rowView.findViewById(R.id.im_menu_icon);
			holder.tv_name = (TextView) rowView.findViewById(R.id.tv_name);
			holder.ll_menu = (LinearLayout) rowView.findViewById(R.id.ll_menu);
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}

		holder.im_menu_icon.setImageResource(imageIds[position]);
		holder.tv_name.setText(names[position]);

		return rowView;
	}

	/**
	 * Caches the icon, label and container looked up once per inflated cell, so later binds skip
	 * findViewById.
	 */
	class ViewHolder {
		// 菜单图标
		ImageView im_menu_icon;
		// 菜单名称
		TextView tv_name;

		LinearLayout ll_menu;

	}

}
