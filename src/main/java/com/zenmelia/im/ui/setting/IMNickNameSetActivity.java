/*
 * Lets the user change their nickname. Tapping the right title-bar text sends the field's text to
 * IMUseroperateAsync, which reports back through the IMProtocolCallBack methods. Success shows a
 * toast and closes the screen; failure shows the message from the result.
 */
package com.zenmelia.im.ui.setting;

import android.view.View;
import android.widget.EditText;

import com.zenmelia.im.IMBaseActivity;
import com.zenmelia.im.R;
import com.zenmelia.im.utils.IMDialogUtil;
import com.zenmelia.imsdk.protocol.async.IMProtocolCallBack;
import com.zenmelia.imsdk.protocol.async.IMUseroperateAsync;
import com.zenmelia.imsdk.result.IMResult;

/**
 * 昵称
 */
public class IMNickNameSetActivity extends IMBaseActivity implements View.OnClickListener,IMProtocolCallBack {
    private EditText et_username;

    public IMNickNameSetActivity() {
        super(R.layout.im_activity_nickname_set);
    }

    @Override
    public void findIds() {
        initTitleBar(getStringFromName("im_nickname_set"));
        // The left title text is hidden here, though languageChange still sets its text.
        titlebar.hideLeftText();
        et_username = (EditText) findViewById(R.id.et_username);
    }

    @Override
    public void initViews() {
        titlebar.getRightText().setOnClickListener(this);
    }

    @Override
    public void languageChange() {
        initTitleBar(getStringFromName("im_nickname_set"));
        titlebar.getLeftText().setText(getStringFromName("im_back"));
        titlebar.getRightText().setText(getStringFromName("im_confirm"));
        et_username.setHint(getStringFromName("im_input_nick_name"));
    }

    @Override
    public void onClick(View v) {
        // Only the right title text is wired to this listener, so every click submits. The text is
        // sent as typed, even when empty, with a progress dialog and an empty callback id.
        IMUseroperateAsync.getInstance().updataNickName(et_username.getText().toString(), IMDialogUtil.getProgressDialog(v.getContext(),"正在修改"),"",this);
    }


    @Override
    public void protocolStart(String callbackid) {

    }

    @Override
    public void protocolFinish(String callbackid) {

    }

    @Override
    public void protocolFail(String callbackid, IMResult result) {
        // The failure message comes from IMResult, and the screen stays open for another try.
        showToast(result.getMessage());

    }

    @Override
    public void protocolSuccess(String callbackid, IMResult result) {
        showToast("设置成功");
        finish();
    }
}
