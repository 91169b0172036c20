/*
 * Renders the group list, where position 0 is a fixed "new" entry whose tage holds an unread count
 * as a numeric string. Positions from 1 onward are groups. A row with a non-empty tag gets the
 * system head icon and has its tag as the section header. A row with an empty tag gets the user
 * head icon and the im_contacts_group_system text as its header. The header is shown only where a
 * row's tag differs from the previous row's, so rows with equal tags must be adjacent to form one
 * section.
 */
package com.zenmelia.im.widgets.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmelia.im.R;
import com.zenmelia.imsdk.db.model.IMGroupModel;

import java.util.List;

/**
 * 群组信息adapter
 * 
 */
public class IMGroupListAdapter extends IMBaseListAdapter<IMGroupModel> {

	public IMGroupListAdapter(Context context, List<IMGroupModel> listdata) {
		super(context, listdata);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		final ViewHolder holder;

		if (rowView == null) {
			holder = new ViewHolder();
			rowView = mInflater.inflate(R.layout.im_item_group_list, null);
			holder.tv_group_tage = (TextView) rowView.findViewById(R.id.tv_group_tage);
			holder.im_group_head = (ImageView) rowView.findViewById(R.id.im_group_head);
			holder.tv_group_name = (TextView) rowView.findViewById(R.id.tv_group_name);
			holder.tv_new_number = (TextView) rowView.findViewById(R.id.tv_new_number);
			holder.im_group_item_more = (ImageView) rowView.findViewById(R.id.im_group_item_more);
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}

		if (position != 0) {

			holder.im_group_item_more.setVisibility(View.GONE);
			holder.tv_new_number.setVisibility(View.GONE);
			// Reset on every bind because a reused row may have had its header hidden by a later
			// branch.
			holder.tv_group_tage.setVisibility(View.VISIBLE);
			holder.tv_group_name.setText(mList.get(position).getDisname());

			// Row 1 has no group row before it, because row 0 is the "new" entry, so it always
			// shows a header.
			if (position == 1) {// 第一个

				if (TextUtils.isEmpty(mList.get(position).getTage())) {// 用户群组
					holder.tv_group_tage.setText(activity.getStringFromName("im_contacts_group_system"));
					holder.im_group_head.setImageResource(R.drawable.im_imapp_group_head_user);
				} else {// 系统群组
					holder.im_group_head.setImageResource(R.drawable.im_imapp_group_head_sys);
					holder.tv_group_tage.setText(mList.get(position).getTage());
				}

				
			} else {
				
				// Needs a non-null tage on this row, since equals and trim are called on it. For
				// example, tags "", "", "A" at rows 1 to 3 give headers on row 1
				// (im_contacts_group_system) and row 3 ("A"), and none on row 2.
				if (mList.get(position).getTage().equals(mList.get(position - 1).getTage())) {// 判断是否为同组

					holder.tv_group_tage.setVisibility(View.GONE);
					// Here the tag is trimmed first, so a blank-only tag is treated like an empty
					// one. Row 1 tests it untrimmed.
					if (!TextUtils.isEmpty(mList.get(position).getTage().trim())) {
						holder.im_group_head.setImageResource(R.drawable.im_imapp_group_head_sys);
					} else {
						holder.im_group_head.setImageResource(R.drawable.im_imapp_group_head_user);
					}

				} else {
					if (TextUtils.isEmpty(mList.get(position).getTage().trim())) {
						holder.tv_group_tage.setText(activity.getStringFromName("im_contacts_group_system"));
						holder.im_group_head.setImageResource(R.drawable.im_imapp_group_head_user);
					} else {
						holder.im_group_head.setImageResource(R.drawable.im_imapp_group_head_sys);
						holder.tv_group_tage.setText(mList.get(position).getTage());
					}
				}
				
				
			}

		} else {
			holder.im_group_item_more.setVisibility(View.VISIBLE);
			holder.tv_group_name.setText(mList.get(position).getName());
			holder.tv_group_tage.setVisibility(View.GONE);
			holder.im_group_head.setImageResource(R.drawable.im_imapp_group_head_new);
			// Row 0's tage must parse as an integer, or Integer.valueOf throws
			// NumberFormatException. A tage of "3" shows the badge "3", and "0" hides it.
			if (Integer.valueOf(mList.get(position).getTage()) > 0) {
				holder.tv_new_number.setVisibility(View.VISIBLE);
				holder.tv_new_number.setText(mList.get(position).getTage());
			} else {
				holder.tv_new_number.setVisibility(View.GONE);
			}
		}

		return rowView;
	}

	class ViewHolder {
		// 群组头像
		ImageView im_group_head;
		// 群组tag
		TextView tv_group_tage;
		// 群组名称
		TextView tv_group_name;
		// 新朋友未读消息数量
		TextView tv_new_number;
		ImageView im_group_item_more;
	}

}
