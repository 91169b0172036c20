/*
 * Menu for adding a contact that offers a search-by-name entry. The QR scan and source rows get
 * the click listener but are hidden, and onClick reacts only to the search row. The search screen
 * is started for result with request code 1. A RESULT_OK from it is passed up to this activity's
 * caller before finishing, so a successful add can close the whole chain of screens.
 */
package com.zenmelia.im.ui.contacts;

import android.content.Intent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenmelia.im.IMBaseActivity;
import com.zenmelia.im.R;

public class IMAddUserActivity extends IMBaseActivity implements View.OnClickListener {
    //Controls
    private RelativeLayout rl_serch_no;//通过用户名搜索
    private TextView tv_serch_no;//搜索按钮
    private RelativeLayout rl_quick_mark;//二维码扫描
    private TextView tv_quick_mark_name;
    private RelativeLayout rl_from;//来源
    private TextView tv_from_name;


    public IMAddUserActivity() {
        super(R.layout.im_activity_adduser);
    }

    @Override
    public void findIds() {
        initTitleBar(getStringFromName("im_add_user"));
        rl_serch_no = (RelativeLayout) findViewById(R.id.rl_serch_no);
        rl_quick_mark = (RelativeLayout) findViewById(R.id.rl_quick_mark);
        rl_from = (RelativeLayout) findViewById(R.id.rl_from);
        tv_serch_no = (TextView) findViewById(R.id.tv_serch_no);
        tv_quick_mark_name = (TextView) findViewById(R.id.tv_quick_mark_name);
        tv_from_name = (TextView) findViewById(R.id.tv_from_name);
    }

    @Override
    public void initViews() {
        rl_serch_no.setOnClickListener(this);
        rl_quick_mark.setOnClickListener(this);
        rl_from.setOnClickListener(this);
        // The hidden rows still carry the listener, but onClick ignores their ids.
        rl_quick_mark.setVisibility(View.GONE);
        rl_from.setVisibility(View.GONE);
    }

    @Override
    public void languageChange() {
        // Resets the title and fills every label, including the back text, for the current
        // language.
        initTitleBar(getStringFromName("im_add_user"));
        titlebar.getLeftText().setText(getStringFromName("im_back"));
        tv_serch_no.setText(getStringFromName("im_add_user_serch"));
        tv_quick_mark_name.setText(getStringFromName("im_add_quick_mark"));
        tv_from_name.setText(getStringFromName("im_add_user_from"));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.rl_serch_no) {
            // Request code 1 must match the check in onActivityResult.
            JumpToActivityForResult(IMSerchUserActivity.class,null ,1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancel or any other result leaves this screen open on the menu.
        if(requestCode == 1 && resultCode == RESULT_OK){
            setResult(RESULT_OK);
            finish();
        }

    }
}
