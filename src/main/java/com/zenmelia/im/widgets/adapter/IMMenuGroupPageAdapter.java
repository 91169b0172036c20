/*
 * Pager adapter for the chat menu. Each page is a GridView whose cells come from the matching rows
 * of menuicons and menunames: one page holding face, photo and picture. A page view is inflated
 * once per position and cached in viewMap, and destroyItem removes it from both the container and
 * the map. A tap on any cell reports to MenuSelectBack with the cell index.
 */
package com.zenmelia.im.widgets.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.zenmelia.im.IMBaseActivity;
import com.zenmelia.im.R;

import java.util.HashMap;

/**
 * menu group adapter
 * 
 */
public class IMMenuGroupPageAdapter extends PagerAdapter implements AdapterView.OnItemClickListener {
	public LayoutInflater mInflater = null;
	/**
	 * menuicons and menunames are parallel: row i feeds page i and column j feeds cell j. getCount
	 * reads only menuicons, so both arrays must have the same shape.
	 */
	private int[][] menuicons = { { R.drawable.im_imapp_bt_face, R.drawable.im_imapp_bt_photo, R.drawable.im_imapp_bt_pic } };
	private String[][] menunames = new String[1][3];
	private Activity context;
	@SuppressLint("UseSparseArrays")
	private HashMap<Integer, View> viewMap = new HashMap<Integer, View>();
	private MenuSelectBack selectMenu;

	public IMMenuGroupPageAdapter(Activity context, MenuSelectBack selectMenu) {
		this.context = context;
		this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.selectMenu = selectMenu;
		
		// The cast throws ClassCastException unless the Activity passed in is an IMBaseActivity.
		menunames[0][0] = ((IMBaseActivity) context).getStringFromName("im_chat_menu_face");
		menunames[0][1] = ((IMBaseActivity) context).getStringFromName("im_chat_menu_photo");
		menunames[0][2] = ((IMBaseActivity) context).getStringFromName("im_chat_menu_pic");

	}

	@Override
	public int getCount() {

		return menuicons.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {

		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {

		View rowView;
		// A cached page is returned without being added to the container again. It stays in the
		// map only while attached, because destroyItem drops both.
		if (viewMap.containsKey(position)) {
			rowView = viewMap.get(position);
		} else {
			rowView = mInflater.inflate(R.layout.im_frament_chat_menu, null);

			GridView grid_faces = (GridView) rowView.findViewById(R.id.grid_faces);
			grid_faces.setOnItemClickListener(this);
			IMMenusGridAdapter adapter = new IMMenusGridAdapter(context, menuicons[position], menunames[position]);
			grid_faces.setAdapter(adapter);

			container.addView(rowView);
			viewMap.put(position, rowView);
		}

		return rowView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {

		container.removeView(viewMap.get(position));
		viewMap.remove(position);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// The page argument is always 0, and the grid position becomes the index. On the single
		// page, indices 0, 1 and 2 stand for face, photo and picture.
		selectMenu.selectMenu(0, position);

	}

	public interface MenuSelectBack {
		public void selectMenu(int page, int index);
	}

}
