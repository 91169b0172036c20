/*
 * Entry screen for adding contacts that sends the user into the add-user flow; the add-group row
 * is hidden, and onClick ignores it. The add-user screen is started for result with request code
 * 1. A RESULT_OK from it makes this screen finish too, so after a successful add the user goes
 * back past the whole add flow to the screen that opened it.
 */
package com.zenmelia.im.ui.contacts;

import android.content.Intent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenmelia.im.IMBaseActivity;
import com.zenmelia.im.R;

public class IMContactsAddActivity extends IMBaseActivity implements View.OnClickListener {
    //Controls
    private RelativeLayout rl_add_suer;
    private RelativeLayout rl_add_group;
    private TextView tv_add_user_name;
    private TextView tv_add_group_name;

    public IMContactsAddActivity() {
        super(R.layout.im_activity_contactsadd);
    }

    @Override
    public void findIds() {
        initTitleBar(getStringFromName("im_contacts_add"));
        rl_add_suer = (RelativeLayout) findViewById(R.id.rl_add_suer);
        rl_add_group = (RelativeLayout) findViewById(R.id.rl_add_group);
        tv_add_user_name = (TextView) findViewById(R.id.tv_add_user_name);
        tv_add_group_name = (TextView) findViewById(R.id.tv_add_group_name);
    }

    @Override
    public void initViews() {
        rl_add_suer.setOnClickListener(this);
        rl_add_group.setOnClickListener(this);
        // The row keeps its listener but is never visible, and onClick acts only on rl_add_suer.
        rl_add_group.setVisibility(View.GONE);
    }

    @Override
    public void languageChange() {
        initTitleBar(getStringFromName("im_contacts_add"));
        titlebar.getLeftText().setText(getStringFromName("im_contacts_list"));
        tv_add_user_name.setText(getStringFromName("im_add_user"));
        tv_add_group_name.setText(getStringFromName("im_add_group"));
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.rl_add_suer) {
            // Request code 1 pairs with the check in onActivityResult.
            JumpToActivityForResult(IMAddUserActivity.class, null ,1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 1 && resultCode == RESULT_OK){
            // Unlike the screens it opens, this one finishes without setting a result of its own.
            finish();
        }
    }
}
