/*
 * Builds each row of the conversation list from an IMChatModel, showing the time, the unread
 * badge, the nickname, the last message and the sender's avatar. Rows are reused through a
 * ViewHolder kept in the row view's tag. The avatar and nickname come from async loaders keyed by
 * the sender's jid. The jid is also stored on the name label's tag, and the callbacks write to a
 * row only while that tag still matches. A nickname result is also written back to the model and
 * to the database through IMChatDao.
 */
package com.zenmelia.im.widgets.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmelia.im.R;
import com.zenmelia.im.utils.IMAsyncImageLoader;
import com.zenmelia.im.utils.IMAsyncNickNameLoader;
import com.zenmelia.imsdk.db.dao.IMChatDao;
import com.zenmelia.imsdk.db.model.IMChatModel;
import com.zenmelia.imsdk.service.ImPacketListenerService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 消息列表adapter
 *
 */
public class IMChatListAdapter extends IMBaseListAdapter<IMChatModel> {

	/**
	 * Each loader is created once per adapter, and every row's request goes through it.
	 */
	private IMAsyncImageLoader imageload = new IMAsyncImageLoader();
	private IMAsyncNickNameLoader nickNameLoad = new IMAsyncNickNameLoader();

	public IMChatListAdapter(Context context, List<IMChatModel> listdata) {
		super(context, listdata);
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		View rowView = convertView;
		final ViewHolder holder;

		if (rowView == null) {
			holder = new ViewHolder();
			rowView = mInflater.inflate(R.layout.im_item_chat_list, null);
			holder.tv_time = (TextView) rowView.findViewById(R.id.tv_time);
			holder.im_user_head = (ImageView) rowView.findViewById(R.id.im_user_head);
			holder.tv_number = (TextView) rowView.findViewById(R.id.tv_number);
			holder.tv_name = (TextView) rowView.findViewById(R.id.tv_name);
			holder.tv_msg = (TextView) rowView.findViewById(R.id.tv_msg);
			holder.ll_chat = (LinearLayout) rowView.findViewById(R.id.ll_chat);
			holder.tv_delete = (TextView) rowView.findViewById(R.id.tv_delete);
			// The delete label is hidden when the row is created, and getView never shows it
			// again.
			holder.tv_delete.setVisibility(View.GONE);
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}

		// Resets the avatar to the default icon before the async load, so a reused row does not
		// keep the previous conversation's picture until the new bitmap arrives.
		holder.im_user_head.setImageResource(R.drawable.im_imapp_user_icon);

		final View itemview = rowView;
		final IMChatModel chat = mList.get(position);
		// Set before either load starts, so even an immediate callback sees the jid of the row as
		// it is now.
		holder.tv_name.setTag(chat.getFromjid());

		// The callback reads the holder from the row's tag rather than capturing it, and writes
		// only when the tag, the bitmap and the image view are all non-null and the row still
		// shows that jid.
		imageload.loadBitMap(mList.get(position).getFromjid(), new IMAsyncImageLoader.ImageCallback() {

			@Override
			public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
				if (itemview != null) {
					ViewHolder temp = (ViewHolder) itemview.getTag();
					if (temp != null && imageBitmap != null && temp.im_user_head != null && imageUrl.equals(temp.tv_name.getTag())) {
						temp.im_user_head.setImageBitmap(imageBitmap);
					}
				}
			}
		});

		Date nowdate = new Date();
		Date date = new Date(mList.get(position).getTime());

		// Date's year, month and day fields are in local time, so "today" means the same calendar
		// day. A match shows the im_today string followed directly by "HH:mm"; any other day shows
		// month-day and time, with no year.
		if (nowdate.getYear() == date.getYear() && nowdate.getMonth() == date.getMonth() && nowdate.getDate() == date.getDate()) {
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			String str_date = sdf.format(date);
			holder.tv_time.setText(activity.getStringFromName("im_today") + str_date);
		} else {
			SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm");
			String str_date = sdf.format(date);
			holder.tv_time.setText(str_date);
		}

		// A zero count uses INVISIBLE rather than GONE, so the badge keeps its space. Any other
		// value, negative included, is shown as plain text.
		if (mList.get(position).getMsgnum() == 0) {
			holder.tv_number.setVisibility(View.INVISIBLE);
		} else {
			holder.tv_number.setVisibility(View.VISIBLE);
			holder.tv_number.setText(mList.get(position).getMsgnum() + "");
		}

		holder.tv_name.setText(mList.get(position).getNickname());

		// A non-empty nickname updates the model drawn here and its stored record through IMChatDao,
		// and the label while the row still shows that jid; by then the list may hold another
		// conversation at this position. A null or empty result leaves the cached name.
		nickNameLoad.loadNickName(mList.get(position).getFromjid(), new IMAsyncNickNameLoader.NickNameCallback() {

			@Override
			public void nickNameLoaded(String nickname, String jid) {
				if (!TextUtils.isEmpty(nickname)) {
					if (itemview != null) {
						ViewHolder temp = (ViewHolder) itemview.getTag();
						if (temp != null) {
							if (temp.tv_name != null && jid.equals(temp.tv_name.getTag())) {
								temp.tv_name.setText(nickname);
							}
							chat.setNickname(nickname);
							IMChatDao.getInstance().updataNickName(ImPacketListenerService.getInstance().getmDataBase(), chat);
						}
					}
				}
			}
		});
		
		holder.tv_msg.setText(mList.get(position).getMsg());

		return rowView;
	}

	/**
	 * Holds the child views that are looked up once per inflated row and reused on every later
	 * bind.
	 */
	class ViewHolder {
		// 聊天时间
		TextView tv_time;
		// 聊天头像
		ImageView im_user_head;
		// 未读消息数量
		TextView tv_number;
		// 聊天用户名称
		TextView tv_name;
		// 消息内容
		TextView tv_msg;
		// 消息
		LinearLayout ll_chat;
		// 删除
		TextView tv_delete;
	}

}
