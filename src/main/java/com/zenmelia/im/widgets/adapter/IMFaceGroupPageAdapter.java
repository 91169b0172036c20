/*
 * Gives a ViewPager one grid page per row of IMConfig.faceContent and reports taps through
 * FaceSelectBack with the page and the tapped cell's position. Each page view is inflated when the
 * pager asks for it and removed from the container when the pager destroys it.
 */
package com.zenmelia.im.widgets.adapter;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.zenmelia.im.IMConfig;
import com.zenmelia.im.R;
import com.zenmelia.im.utils.IMExpressionUtil;

/**
 * 表情 group adapter：每页是IMConfig.faceContent的一页表情，最后一格是删除键
 */
public class IMFaceGroupPageAdapter extends PagerAdapter implements AdapterView.OnItemClickListener {

	private Activity context;
	private FaceSelectBack selectFace;

	public IMFaceGroupPageAdapter(Activity context, FaceSelectBack selectFace) {
		this.context = context;
		this.selectFace = selectFace;
	}

	@Override
	public int getCount() {
		return IMConfig.faceContent.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself as its key, so an identity comparison is
		// enough.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View rowView = context.getLayoutInflater().inflate(R.layout.im_frament_chat_menu, null);
		// One slot more than the page's faces for the delete key: a page of 17 faces gives 18
		// cells, with the delete key at position 17.
		int[] imageIds = new int[IMConfig.faceContent[position].length + 1];
		for (int i = 0; i < imageIds.length - 1; i++) {
			imageIds[i] = IMExpressionUtil.getFaceResId(context, position, i);
		}
		imageIds[imageIds.length - 1] = R.drawable.im_face_delete;
		GridView grid_faces = (GridView) rowView.findViewById(R.id.grid_faces);
		grid_faces.setOnItemClickListener(this);
		grid_faces.setAdapter(new IMFaceGridAdapter(context, imageIds, position));
		// PagerAdapter leaves adding the page to instantiateItem, so the view must be added here.
		container.addView(rowView);
		return rowView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	/**
	 * position is the cell index, so a value equal to the page's face count means the delete key
	 * was tapped.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// IMFaceGridAdapter tags each face view with its page.
		selectFace.selectFace((Integer) view.getTag(), position);
	}

	public interface FaceSelectBack {
		public void selectFace(int page, int index);
	}

}
