/*
 * Shows the main settings tab: the current user's avatar, display name and id, plus entries to
 * system settings and to the user's own profile. findIds builds the title bar, the menu bar with
 * MENU_3 shown, the field bindings and the image loader. initViews and languageChange use those
 * objects, so they depend on findIds running first. User data is read from IMUserOperate's current
 * user each time it is needed, not kept in fields here.
 */
package com.zenmelia.im.ui.setting;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenmelia.im.IMBaseActivity;
import com.zenmelia.im.R;
import com.zenmelia.im.utils.IMAsyncImageLoader;
import com.zenmelia.im.utils.IMStringUtil;
import com.zenmelia.im.widgets.IMMenuBar;
import com.zenmelia.imsdk.db.model.IMUserModel;
import com.zenmelia.imsdk.protocol.IMUserOperate;

/**
 * <p/>
 * 类型说明：设置页面
 */
public class IMSettingActivity extends IMBaseActivity implements View.OnClickListener {


    private IMMenuBar menubar;
    private RelativeLayout rl_system_set;
    private TextView tv_system_set_name;
    private TextView tv_user_name;
    private RelativeLayout rl_userinfo;
    private TextView tv_user_id;
    private ImageView im_imapp_user_icon;
    /**
     * Created once in findIds and reused for every avatar load made in languageChange.
     */
    private IMAsyncImageLoader imageload;
    private TextView tv_user_id_lable;


    public IMSettingActivity() {
        super(R.layout.im_activity_setting);
    }

    @Override
    public void findIds() {
        initTitleBar(getStringFromName("im_setting"));
        // This tab shows no left text, while the pages it opens set theirs to a back label.
        titlebar.hideLeftText();
        menubar = new IMMenuBar(this);
        menubar.showMenu(IMMenuBar.MENU_3);
        rl_system_set = (RelativeLayout) findViewById(R.id.rl_system_set);
        tv_system_set_name = (TextView) findViewById(R.id.tv_system_set_name);
        tv_system_set_name.setText(getStringFromName("im_system_set"));
        im_imapp_user_icon = (ImageView) findViewById(R.id.im_imapp_user_icon);
        tv_user_name = (TextView) findViewById(R.id.tv_user_name);
        tv_user_id_lable = (TextView) findViewById(R.id.tv_user_id_lable);
        tv_user_id = (TextView) findViewById(R.id.tv_user_id);
        tv_user_id_lable.setText(getStringFromName("im_user_id_lable"));
        rl_userinfo = (RelativeLayout) findViewById(R.id.rl_userinfo);
        imageload = new IMAsyncImageLoader();

    }

    @Override
    public void initViews() {
        rl_system_set.setOnClickListener(this);
        rl_userinfo.setOnClickListener(this);
        // This uses com.zenmelia.im.utils.IMStringUtil. languageChange uses the imsdk IMStringUtil
        // of the same name for the user name.
        tv_user_id.setText(IMStringUtil.getName(IMUserOperate.getInstance().getNowUser()));

    }

    @Override
    public void languageChange() {
        initTitleBar(getStringFromName("im_setting"));
        menubar.initText();
        tv_system_set_name.setText(getStringFromName("im_system_set"));
        tv_user_id_lable.setText(getStringFromName("im_user_id_lable"));
        // Display name rule: use the stored nickname when it has text, otherwise the name
        // IMStringUtil derives from the current user, and a null profile takes the same fallback.
        // For example, a nickname of "" counts as empty under TextUtils.isEmpty and also falls
        // back.
        IMUserModel my = IMUserOperate.getInstance().getUserInfo(IMUserOperate.getInstance().getNowUser());
        if (my != null) {
            if (TextUtils.isEmpty(my.getNickName())) {
                tv_user_name.setText(com.zenmelia.imsdk.utils.IMStringUtil.getName(IMUserOperate.getInstance().getNowUser()));
            } else {
                tv_user_name.setText(my.getNickName());
            }
        } else {
            tv_user_name.setText(com.zenmelia.imsdk.utils.IMStringUtil.getName(IMUserOperate.getInstance().getNowUser()));
        }

        // The avatar is requested by the jid form of the current user and arrives through the
        // callback, possibly after this method returns; a null bitmap leaves the current image
        // unchanged.
        imageload.loadBitMap(com.zenmelia.imsdk.utils.IMStringUtil.fromtJid(IMUserOperate.getInstance().getNowUser()), new IMAsyncImageLoader.ImageCallback() {

            @Override
            public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
                if (im_imapp_user_icon != null && imageBitmap != null) {
                    im_imapp_user_icon
                            .setImageBitmap(imageBitmap);
                }
            }
        });
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Opening system settings finishes this screen, which is why IMSystemSetActivity starts
        // this activity again on back. The profile page opens on top and leaves this screen in
        // place.
        if (id == R.id.rl_system_set) {
            JumpToActivity(IMSystemSetActivity.class);
            finish();
        } else if (id == R.id.rl_userinfo) {
            JumpToActivity(IMMyinfoSetActivity.class);
        }
    }

}
