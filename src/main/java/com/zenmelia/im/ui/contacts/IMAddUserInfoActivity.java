/*
 * Shows a found user's details, read from the serialized IMUserModel in the "data" extra, and
 * offers either opening a chat or sending a friend request. Friendship is decided once in findIds
 * from the local roster entry, and languageChange turns that flag into the action button's label.
 * onClick then compares the label text with the localized send-message string to choose the
 * branch. A successful request, or a RESULT_OK returned for request code 1, sets RESULT_OK and
 * finishes, so screens further back can close in turn.
 */
package com.zenmelia.im.ui.contacts;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmelia.im.IMBaseActivity;
import com.zenmelia.im.R;
import com.zenmelia.im.ui.chat.IMChatActivity;
import com.zenmelia.im.utils.IMAsyncImageLoader;
import com.zenmelia.im.utils.IMDialogUtil;
import com.zenmelia.im.utils.IMStringUtil;
import com.zenmelia.imsdk.db.model.IMRosterModel;
import com.zenmelia.imsdk.db.model.IMUserModel;
import com.zenmelia.imsdk.protocol.IMUserOperate;
import com.zenmelia.imsdk.protocol.async.IMProtocolCallBack;
import com.zenmelia.imsdk.protocol.async.IMUseroperateAsync;
import com.zenmelia.imsdk.result.IMResult;

public class IMAddUserInfoActivity extends IMBaseActivity implements View.OnClickListener, IMProtocolCallBack {
    // Controls
    private LinearLayout ll_user_phone;
    private TextView tv_user_phone_lable;
    private TextView tv_user_phone;
    private TextView tv_user_add_lable;
    private TextView tv_system_add;
    private TextView tv_user_name;
    private TextView tv_user_des_lable;
    private TextView tv_user_des;
    private ImageView im_imapp_user_icon;
    private IMAsyncImageLoader imageload;
    private IMUserModel userinfo;
    /**
     * Set only in findIds. languageChange reads it to pick the action button's label.
     */
    private boolean isFriend=false;//是否是好友

    public IMAddUserInfoActivity() {
        super(R.layout.im_activity_adduserinfo);
    }

    @Override
    public void findIds() {
        initTitleBar(getStringFromName("detail_info"));
        ll_user_phone = (LinearLayout) findViewById(R.id.ll_user_phone);
        tv_user_phone_lable = (TextView) findViewById(R.id.tv_user_phone_lable);
        tv_user_phone = (TextView) findViewById(R.id.tv_user_phone);
        tv_user_add_lable = (TextView) findViewById(R.id.tv_user_add_lable);
        tv_system_add = (TextView) findViewById(R.id.tv_system_add);
        im_imapp_user_icon = (ImageView) findViewById(R.id.im_imapp_user_icon);
        tv_user_name = (TextView) findViewById(R.id.tv_user_name);
        tv_user_des_lable = (TextView) findViewById(R.id.tv_user_des_lable);
        tv_user_des = (TextView) findViewById(R.id.tv_user_des);

        // The extra must exist and hold an IMUserModel. Its jid drives the roster lookup, the
        // phone text and the avatar load.
        userinfo = (IMUserModel) getIntent().getExtras().getSerializable("data");
        IMRosterModel rosterModel = IMUserOperate.getInstance().getRosterForUser(userinfo.getJid());
        // Only the subscriptions "to" and "both" count as a friend. Any other value, or no roster
        // entry, leaves isFriend false, so the button offers adding.
        if (rosterModel != null && (rosterModel.getSubscription().equals("to") || rosterModel.getSubscription().equals("both")))
            isFriend = true;
        imageload = new IMAsyncImageLoader();
    }

    @Override
    public void initViews() {

        ll_user_phone.setOnClickListener(this);
        // The displayed phone is the name part of the jid, and the call action later dials exactly
        // this text.
        tv_user_phone.setText(IMStringUtil.getName(userinfo.getJid()));
        tv_system_add.setOnClickListener(this);
        tv_user_name.setText(userinfo.getNickName());
        // The callback skips a null bitmap, so a failed load keeps the layout's default icon.
        imageload.loadBitMap(IMStringUtil.fromtJid(userinfo.getJid()), new IMAsyncImageLoader.ImageCallback() {
            @Override
            public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
                if (im_imapp_user_icon != null && imageBitmap != null) {
                    im_imapp_user_icon.setImageBitmap(imageBitmap);
                }
            }
        });

    }

    @Override
    public void languageChange() {
        initTitleBar(getStringFromName("detail_info"));
        titlebar.getLeftText().setText(getStringFromName("im_back"));
        tv_user_phone_lable.setText(getStringFromName("im_user_phone"));
        tv_user_add_lable.setText(getStringFromName("im_user_add"));
        if(isFriend)
            tv_system_add.setText(getStringFromName("im_userinfo_send_message"));
        else
            tv_system_add.setText(getStringFromName("im_userinfo_add"));
        tv_user_des_lable.setText(getStringFromName("im_user_des") + ":");
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ll_user_phone) {
            try {
                // ACTION_CALL dials directly and needs the call permission. Any exception, such as
                // a refused permission or no handler, is caught and ends in a toast.
                Intent phoneIntent = new Intent(Intent.ACTION_CALL,
                        Uri.parse("tel:" + tv_user_phone.getText().toString()));
                // 启动
                startActivity(phoneIntent);
            } catch (Exception e) {
                e.printStackTrace();
                showToast("拨打电话失败");
            }
        } else if (id == R.id.tv_system_add) {
            // The branch depends on the button's current text, so languageChange must have set the
            // label in the current language. With isFriend true this opens the chat; otherwise it
            // sends a request.
            if(tv_system_add.getText().toString().equals(getStringFromName("im_userinfo_send_message"))){
                JumpToActivity(IMChatActivity.class, userinfo.getJid());
                // RESULT_OK lets a caller that checks for it finish as well, after the chat has
                // been opened.
                setResult(RESULT_OK);
                finish();
            }else {
                // The request runs asynchronously under a progress dialog, with this activity as
                // the callback. Only success and failure are acted on.
                IMUseroperateAsync.getInstance().addFriend(IMStringUtil.getName(userinfo.getJid()), null,
                        IMDialogUtil.getProgressDialog(v.getContext(), "正在添加"), "", IMAddUserInfoActivity.this);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 1 && resultCode == RESULT_OK){
            setResult(RESULT_OK);
            finish();
        }

    }

    @Override
    public void protocolStart(String callbackid) {

    }

    @Override
    public void protocolFinish(String callbackid) {

    }

    @Override
    public void protocolFail(String callbackid, IMResult result) {
        // Shows the failure message and keeps the screen open, so the user can try again.
        showToast(result.getMessage());
    }

    @Override
    public void protocolSuccess(String callbackid, IMResult result) {
        // Finishes with RESULT_OK only after success is reported.
        showToast("好友请求已发送");
        setResult(RESULT_OK);
        finish();
    }
}
