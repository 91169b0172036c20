/*
 * Login screen: the fields are refilled from saved preferences on each resume, and the login
 * button validates input and starts an asynchronous login with a progress dialog whose result
 * returns here as an IMProtocolCallBack. On success the typed credentials are saved for the
 * loading screen's automatic login and the chat list opens. The other buttons open the
 * registration and password-reset screens.
 */
package com.zenmelia.im.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zenmelia.im.IMBaseActivity;
import com.zenmelia.im.IMConfig;
import com.zenmelia.im.R;
import com.zenmelia.im.ui.chat.IMChatListActivity;
import com.zenmelia.im.utils.IMDialogUtil;
import com.zenmelia.im.utils.IMStringUtil;
import com.zenmelia.im.utils.SPUtil;
import com.zenmelia.imsdk.protocol.async.IMProtocolCallBack;
import com.zenmelia.imsdk.protocol.async.IMUseroperateAsync;
import com.zenmelia.imsdk.result.IMResult;

public class IMLoginActivity extends IMBaseActivity implements View.OnClickListener, IMProtocolCallBack {

	// 账号
	private EditText et_username;
	// 密码
	private EditText et_pswd;

	// 登录按钮
	private TextView tv_login;
	// 注册用户
	private TextView tv_create_user;
	// 忘记密码
	private TextView tv_reset_pswd;

	/**
	 * Filled by checkInfo from the inputs and saved by protocolSuccess, so they hold exactly what
	 * was sent to login.
	 */
	private String username;
	private String pswd;

	public IMLoginActivity() {
		super(R.layout.im_activity_login);
	}

	@Override
	public void findIds() {
		// The title bar is built here because initViews attaches a listener to it; languageChange
		// later replaces this title with the login text.
		initTitleBar(getStringFromName("im_regist"));
		titlebar.hideLeftText();
		titlebar.getRightText().setText(getStringFromName("im_switching_account"));
		titlebar.hideRightText();
		et_username = (EditText) findViewById(R.id.et_username);
		et_pswd = (EditText) findViewById(R.id.et_pswd);
		tv_login = (TextView) findViewById(R.id.tv_login);

		tv_create_user = (TextView) findViewById(R.id.tv_create_user);
		tv_reset_pswd = (TextView) findViewById(R.id.tv_reset_pswd);
	}

	@Override
	public void initViews() {
		titlebar.getRightText().setOnClickListener(this);
		et_username.setHint(getStringFromName("im_login_username_hint"));
		et_pswd.setHint(getStringFromName("im_login_password_hint"));
		tv_login.setText(getStringFromName("im_login_bt"));
		tv_login.setOnClickListener(this);

		tv_create_user.setText(getStringFromName("im_create_user"));
		tv_create_user.setOnClickListener(this);
		tv_reset_pswd.setText(getStringFromName("im_reset_pswd"));
		tv_reset_pswd.setOnClickListener(this);
		// 隐藏找回密码
		tv_reset_pswd.setVisibility(View.INVISIBLE);
	}

	@Override
	public void languageChange() {
		initTitleBar(getStringFromName("im_login"));
		titlebar.getRightText().setText(getStringFromName("im_switching_account"));
		titlebar.hideRightText();
		et_username.setHint(getStringFromName("im_login_username_hint"));
		et_pswd.setHint(getStringFromName("im_login_password_hint"));
		tv_login.setText(getStringFromName("im_login_bt"));
		tv_create_user.setText(getStringFromName("im_create_user"));
		tv_reset_pswd.setText(getStringFromName("im_reset_pswd"));
	}

	@Override
	protected void onResume() {
		// super.onResume runs languageChange first, then the fields are refilled from preferences,
		// so text typed before leaving is replaced by the saved values, such as the account a
		// finished registration just stored.
		super.onResume();
		username = SPUtil.getString(getApplicationContext(), IMConfig.KEY_USER_NAME);
		pswd = SPUtil.getString(getApplicationContext(), IMConfig.KEY_USER_PSWD);
		et_username.setText(username);
		et_pswd.setText(pswd);

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.tv_login) {
			if (checkInfo()) {
				// Reached only after checkInfo passes, which also refreshes username and pswd from
				// the inputs.
				IMUseroperateAsync.getInstance().login(username, pswd, IMDialogUtil.getProgressDialog(v.getContext(), getStringFromName("im_net_login")), null, this);
			}
		} else if (id == R.id.tv_create_user) {
			JumpToActivity(IMRegistActivity.class);
		} else if (id == R.id.tv_reset_pswd) {
			JumpToActivity(IMResetPswdActivity.class);
		}
	}

	private boolean checkInfo() {
		username = et_username.getText().toString();
		pswd = et_pswd.getText().toString();
		boolean isOk = false;
		// The account must be a non-empty mobile number as IMStringUtil.isMobileNum judges it;
		// only then is the password checked, so a single toast reports the first problem found.
		if (!TextUtils.isEmpty(username) && IMStringUtil.isMobileNum(username)) {
			if (TextUtils.isEmpty(pswd)) {
				showToast("用户密码不能为空");
			} else {
				isOk = true;
			}
		} else {
			showToast("请输入正确的手机号");
		}
		return isOk;
	}

	@Override
	public void protocolStart(String callbackid) {

	}

	@Override
	public void protocolFinish(String callbackid) {
	}

	@Override
	public void protocolFail(String callbackid, IMResult result) {
		showToast(result.getMessage());
	}

	@Override
	public void protocolSuccess(String callbackid, IMResult result) {
		showToast("登录成功");
		SPUtil.saveString(this, IMConfig.KEY_USER_NAME, username);
		// These are the keys the loading screen reads at start-up for automatic login.
		SPUtil.saveString(this, IMConfig.KEY_USER_PSWD, pswd);
		JumpToActivity(IMChatListActivity.class);
		finish();
	}
}
