/*
 * Shows a contact list in which each row has a nickname, or a name derived from the jid when the
 * nickname is empty, plus an avatar. A section header shows the row's index character only where
 * that value differs from the row above. Rows are recycled through a ViewHolder in the row tag.
 * Avatars start as a default icon and are replaced asynchronously only while the name view's jid
 * tag still matches the loaded key. Avatar taps are forwarded to UserItemTouchEvent with the
 * position stored in the avatar's tag.
 */
package com.zenmelia.im.widgets.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmelia.im.R;
import com.zenmelia.im.model.IMContactsModel;
import com.zenmelia.im.utils.IMAsyncImageLoader;
import com.zenmelia.im.utils.IMStringUtil;

import java.util.List;

public class IMUserListAdapter extends IMBaseListAdapter<IMContactsModel> {
    /**
     * May be null; iconListener checks it, so taps then do nothing.
     */
    private UserItemTouchEvent touch;
    /**
     * Built in the constructor; one loader serves every row of this list.
     */
    private IMAsyncImageLoader imageload;

    public IMUserListAdapter(Context context, List<IMContactsModel> listdata, UserItemTouchEvent touch) {
        super(context, listdata);
        this.touch = touch;
        imageload = new IMAsyncImageLoader();
    }

    /**
     * Reads the position that getView stored on the avatar, so it always reports the row the view
     * is currently bound to.
     */
    View.OnClickListener iconListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (touch != null) {
                touch.iconTouch(Integer.valueOf(v.getTag().toString()));
            }
        }
    };

    public interface UserItemTouchEvent {
        public void iconTouch(int position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder holder;
        if (rowView == null) {
            holder = new ViewHolder();
            rowView = mInflater.inflate(R.layout.im_item_user_list, null);
            holder.im_user_head = (ImageView) rowView.findViewById(R.id.im_user_head);

            holder.tv_user_name = (TextView) rowView.findViewById(R.id.tv_user_name);
            holder.tv_user_tage = (TextView) rowView.findViewById(R.id.tv_user_tage);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }
        // TextUtils.isEmpty treats both null and "" as missing and falls back to the name derived
        // from the jid.
        if (!TextUtils.isEmpty(mList.get(position).getRoster().getNickname())) {
            holder.tv_user_name.setText(mList.get(position).getRoster().getNickname());
        } else {
            holder.tv_user_name.setText(IMStringUtil.getName(mList.get(position).getRoster().getJid()));
        }

        holder.im_user_head.setTag(position);
        holder.im_user_head.setOnClickListener(iconListener);

        // A header appears at row 0 and wherever the index character changes. Example: the values
        // A, A, B give headers on rows 0 and 2, while row 1 is hidden. Only adjacent rows are
        // compared, so rows sharing a value form one section only when they sit next to each
        // other.
        if (position == 0) {
            holder.tv_user_tage.setVisibility(View.VISIBLE);
            holder.tv_user_tage.setText(mList.get(position).getIndexch());
        } else if (mList.get(position).getIndexch().equals(mList.get(position - 1).getIndexch())) {
            // GONE rather than INVISIBLE removes the header's space, so rows inside a section pack
            // together.
            holder.tv_user_tage.setVisibility(View.GONE);
        } else {
            holder.tv_user_tage.setVisibility(View.VISIBLE);
            holder.tv_user_tage.setText(mList.get(position).getIndexch());
        }
        // Reset before the load so a recycled row drops the previous contact's avatar.
        holder.im_user_head.setImageResource(R.drawable.im_imapp_user_icon);
        final View itemview = rowView;
        // The callback compares its imageUrl with this tag; a row rebound to another jid fails
        // that check and keeps its own avatar.
        holder.tv_user_name.setTag(mList.get(position).getRoster().getJid());
        imageload.loadBitMap(mList.get(position).getRoster().getJid(),
                new IMAsyncImageLoader.ImageCallback() {
                    @Override
                    public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
                        if (itemview != null) {
                            // The holder is taken from the view's tag at callback time; a row
                            // recycled since shows another jid and keeps its own avatar.
                            ViewHolder temp = (ViewHolder) itemview.getTag();
                            if (temp != null && imageBitmap != null && temp.im_user_head != null && imageUrl.equals(temp.tv_user_name.getTag())) {
                                temp.im_user_head.setImageBitmap(imageBitmap);
                            }
                        }
                    }
                });
        return rowView;
    }

    /**
     * One instance is stored per row view and reused on every rebind of that row.
     */
    class ViewHolder {

        TextView tv_user_tage;
        ImageView im_user_head;
        TextView tv_user_name;
    }

}
