/*
 * Shows a password reset screen with a text and a link label, and opens the device's SMS composer
 * when the link is tapped. findIds binds the views, initViews sets both texts and the click
 * listener, and languageChange reapplies the same two texts so a language switch updates them.
 */
package com.zenmelia.im.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.zenmelia.im.IMBaseActivity;
import com.zenmelia.im.R;

public class IMResetPswdActivity extends IMBaseActivity implements View.OnClickListener {

    // Controls
    private TextView tv_content;//重置内容
    private TextView tv_reset;//重置链接

    public IMResetPswdActivity() {
        super(R.layout.im_activity_resetpswd);
    }

    @Override
    public void findIds() {

        initTitleBar(getStringFromName("im_reset_pswd"));
        titlebar.getLeftText().setText(getStringFromName("im_login"));
        tv_content = (TextView) findViewById(R.id.tv_content);
        tv_reset = (TextView) findViewById(R.id.tv_reset);
    }

    @Override
    public void initViews() {
        tv_content.setText(getStringFromName("im_reset_content"));
        tv_reset.setText(getStringFromName("im_login_resect"));
        tv_reset.setOnClickListener(this);
    }

    @Override
    public void languageChange() {
        tv_content.setText(getStringFromName("im_reset_content"));
        tv_reset.setText(getStringFromName("im_login_resect"));
    }

    @Override
    public void onClick(View v) {
        // The smsto URI fixes the recipient, and the empty sms_body extra opens the composer with
        // no text filled in.
        Uri smsToUri = Uri.parse("smsto:10600000000000");
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO, smsToUri);
        sendIntent.putExtra("sms_body", "");
        try {
            // If no app handles ACTION_SENDTO for an smsto URI, startActivity throws
            // ActivityNotFoundException, and a toast is shown instead of the activity crashing.
            startActivity(sendIntent);
        } catch (ActivityNotFoundException e) {
            showToast("短信功能不可用");
        }
    }
}
