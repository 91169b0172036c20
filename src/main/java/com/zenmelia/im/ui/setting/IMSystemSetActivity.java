/*
 * Shows the system settings list and handles logout. findIds binds the title, five rows and the
 * logout text. initViews attaches listeners and then hides the new-message, privacy, common and
 * count rows, leaving only the about row and logout visible. languageChange relabels everything
 * through getStringFromName. onClick routes each row to its screen, while the left title text and
 * the back key both start IMSettingActivity again because that screen finishes itself when it
 * opens this one.
 */
package com.zenmelia.im.ui.setting;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmelia.im.IMBaseActivity;
import com.zenmelia.im.R;
import com.zenmelia.im.ui.IMLoginActivity;
import com.zenmelia.im.utils.IMDialogUtil;
import com.zenmelia.imsdk.protocol.IMUserOperate;

/**
 * <p/>
 * 类型说明：系统设置
 */
public class IMSystemSetActivity extends IMBaseActivity implements View.OnClickListener {

    private TextView tv_system_new;
    private TextView tv_system_self;
    private TextView tv_system_common;
    private TextView tv_system_count;
    private TextView tv_system_about;
    private TextView tv_system_logout;
    private LinearLayout ll_system_new;
    private LinearLayout ll_system_self;
    private LinearLayout ll_system_common;
    private LinearLayout ll_system_count;
    private LinearLayout ll_system_about;

    public IMSystemSetActivity() {
        super(R.layout.im_activity_system_set);
    }

    @Override
    public void findIds() {
        initTitleBar(getStringFromName("im_system_set"));
        ll_system_new = (LinearLayout) findViewById(R.id.ll_system_new);
        ll_system_self = (LinearLayout) findViewById(R.id.ll_system_self);
        ll_system_common = (LinearLayout) findViewById(R.id.ll_system_common);
        ll_system_count = (LinearLayout) findViewById(R.id.ll_system_count);
        ll_system_about = (LinearLayout) findViewById(R.id.ll_system_about);
        tv_system_new = (TextView) findViewById(R.id.tv_system_new);
        tv_system_self = (TextView) findViewById(R.id.tv_system_self);
        tv_system_common = (TextView) findViewById(R.id.tv_system_common);
        tv_system_count = (TextView) findViewById(R.id.tv_system_count);
        tv_system_about = (TextView) findViewById(R.id.tv_system_about);
        tv_system_logout = (TextView) findViewById(R.id.tv_system_logout);
    }

    @Override
    public void initViews() {
        // The left text of the title bar acts as the back button; onClick matches it by the id
        // tv_left.
        titlebar.getLeftText().setOnClickListener(this);
        ll_system_new.setOnClickListener(this);
        ll_system_self.setOnClickListener(this);
        ll_system_common.setOnClickListener(this);
        ll_system_count.setOnClickListener(this);
        ll_system_about.setOnClickListener(this);
        tv_system_logout.setOnClickListener(this);
        // 隐藏四个布局
        ll_system_new.setVisibility(View.GONE);
        ll_system_self.setVisibility(View.GONE);
        ll_system_common.setVisibility(View.GONE);
        ll_system_count.setVisibility(View.GONE);
    }

    @Override
    public void languageChange() {
        // 设置title
        initTitleBar(getStringFromName("im_system_set"));
        // 设置左上角字体
        titlebar.getLeftText().setText(getStringFromName("im_setting"));
        tv_system_new.setText(getStringFromName("im_system_new"));
        tv_system_self.setText(getStringFromName("im_system_self"));
        tv_system_common.setText(getStringFromName("im_system_common"));
        tv_system_count.setText(getStringFromName("im_system_count"));
        tv_system_about.setText(getStringFromName("im_system_about"));
        tv_system_logout.setText(getStringFromName("im_system_logout"));

    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Returning to settings launches it first and then finishes this screen, the same order
        // onBackPressed uses.
        if (id == R.id.tv_left) {
            JumpToActivity(IMSettingActivity.class);
            finish();
        } else if (id == R.id.ll_system_new) {
            JumpToActivity(IMNewsSetActivity.class);
        } else if (id == R.id.ll_system_self) {
            JumpToActivity(IMSecrecySetActivity.class);
        } else if (id == R.id.ll_system_common) {
            JumpToActivity(IMCommonSetActivity.class);
        } else if (id == R.id.ll_system_about) {
            JumpToActivity(IMAboutActivity.class);
        } else if (id == R.id.tv_system_logout) {
            // The dialog texts are fixed literals rather than getStringFromName lookups, so
            // languageChange leaves them unchanged.
            IMDialogUtil.getAlertDialog(IMSystemSetActivity.this, "提示", "确认注销？",
                    "确定", "取消", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Ends the session before the login screen opens, then finishes this
                            // screen so it is not left behind login.
                            IMUserOperate.getInstance().logoff();
                            JumpToActivity(IMLoginActivity.class);
                            finish();
                        }
                    }).show();
        }

    }

    @Override
    public void onBackPressed() {
        // Starts IMSettingActivity before the default back handling finishes this screen, because
        // that settings screen finished itself when it opened this one and is no longer there to
        // return to.
        JumpToActivity(IMSettingActivity.class);
        super.onBackPressed();
    }
}
