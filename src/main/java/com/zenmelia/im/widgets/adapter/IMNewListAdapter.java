/*
 * Shows one list row per subscription model: a default avatar, a name derived from the sender jid,
 * and a state button that reads "add" while the model's state is "wait" and "added" otherwise.
 * getView reuses recycled rows through a ViewHolder kept in the row's tag. It then starts an
 * asynchronous avatar load keyed by the jid, which is also stored on the name view so a late
 * result can be matched against the row. Taps on the avatar and on the state view reach
 * ItemTouchEvent with the row position that getView wrote into each view's tag.
 */
package com.zenmelia.im.widgets.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmelia.im.R;
import com.zenmelia.im.utils.IMAsyncImageLoader;
import com.zenmelia.im.utils.IMStringUtil;
import com.zenmelia.imsdk.db.model.IMSubscriptionModel;

import java.util.List;

public class IMNewListAdapter extends IMBaseListAdapter<IMSubscriptionModel> {

    /**
     * Created once in the constructor and shared by every row, so all avatar loads for this list
     * go through one loader.
     */
    private IMAsyncImageLoader imageload;

    public IMNewListAdapter(Context context, List<IMSubscriptionModel> listdata, ItemTouchEvent touch) {
        super(context, listdata);
        this.touch = touch;
        imageload = new IMAsyncImageLoader();
    }

    /**
     * May be null; both click listeners check it first, so a null callback turns taps into no-ops.
     */
    private ItemTouchEvent touch;

    /**
     * One listener serves every row's state view. The position comes from the view tag set in
     * getView, and the state is re-read from the list at tap time, so a row that has left "wait"
     * since binding no longer fires addButtonTouch.
     */
    View.OnClickListener addListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (touch != null && mList.get(Integer.valueOf(v.getTag().toString())).getState().equals("wait")) {
                touch.addButtonTouch(Integer.valueOf(v.getTag().toString()));
            }
        }
    };

    /**
     * Avatar taps are forwarded whatever the row's state is.
     */
    View.OnClickListener iconListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (touch != null) {
                touch.iconTouch(Integer.valueOf(v.getTag().toString()));
            }
        }
    };

    /**
     * Positions passed here index the adapter's list as it stands at the moment of the tap.
     */
    public interface ItemTouchEvent {
        public void addButtonTouch(int position);

        public void iconTouch(int position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        final ViewHolder holder;
        if (rowView == null) {
            holder = new ViewHolder();
            rowView = mInflater.inflate(R.layout.im_item_new_list, null);
            holder.im_user_head = (ImageView) rowView.findViewById(R.id.im_user_head);
            holder.tv_user_name = (TextView) rowView.findViewById(R.id.tv_user_name);
            holder.tv_state = (TextView) rowView.findViewById(R.id.tv_state);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }
        // Reset to the default icon on every bind so a recycled row does not keep showing the
        // previous user's avatar while the new one loads.
        holder.im_user_head.setImageResource(R.drawable.im_imapp_user_icon);
        final View itemview = rowView;
        // The jid tag is the key the callback checks. Example: a row bound to jid A is recycled
        // for jid B, and the tag becomes B; when A's bitmap arrives with imageUrl A, it no longer
        // matches and is dropped.
        holder.tv_user_name.setTag(mList.get(position).getFromjid());
        imageload.loadBitMap(mList.get(position).getFromjid(),
                new IMAsyncImageLoader.ImageCallback() {
                    @Override
                    public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
                        if (itemview != null) {
                            // The holder is read from the row view's tag when the callback runs,
                            // not captured when the load starts; a row recycled since shows
                            // another jid and keeps its own avatar.
                            ViewHolder temp = (ViewHolder) itemview.getTag();
                            // A null bitmap leaves the default icon in place.
                            if (temp != null && imageBitmap != null && temp.im_user_head != null && imageUrl.equals(temp.tv_user_name.getTag())) {
                                temp.im_user_head.setImageBitmap(imageBitmap);
                            }
                        }
                    }
                });

        holder.tv_user_name.setText(IMStringUtil.getName(mList.get(position).getFromjid()));
        // The exact string "wait" selects the accept-style button with white text; any other state
        // gets a transparent background, grey text and the "added" label.
        if (mList.get(position).getState().equals("wait")) {
            holder.tv_state.setBackgroundResource(R.drawable.im_imapp_new_accept_bt);
            holder.tv_state.setTextColor(Color.WHITE);
            holder.tv_state.setText(activity.getStringFromName("im_add"));
        } else {
            holder.tv_state.setBackgroundColor(Color.TRANSPARENT);
            holder.tv_state.setTextColor(activity.getResources().getColor(R.color.im_color_808080));
            holder.tv_state.setText(activity.getStringFromName("im_added"));
        }

        // Positions are rewritten on every bind because recycled views still carry the position of
        // the row they showed before.
        holder.im_user_head.setTag(position);
        holder.im_user_head.setOnClickListener(iconListener);
        holder.tv_state.setTag(position);
        holder.tv_state.setOnClickListener(addListener);
        return rowView;
    }

    /**
     * Caches the three child views so a recycled row skips findViewById; one instance lives in
     * each row's tag.
     */
    class ViewHolder {
        ImageView im_user_head;
        TextView tv_user_name;
        TextView tv_state;
    }

}
