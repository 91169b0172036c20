/*
 * Start-up screen: it initializes IMManager with the configured server, creates the app directory,
 * and two seconds later tries an automatic login with credentials saved in preferences. The login
 * result arrives through the IMProtocolCallBack methods, which move on to the chat list or to the
 * login screen and always finish this screen.
 */
package com.zenmelia.im.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import com.zenmelia.im.IMBaseActivity;
import com.zenmelia.im.IMConfig;
import com.zenmelia.im.R;
import com.zenmelia.im.ui.chat.IMChatListActivity;
import com.zenmelia.im.utils.SPUtil;
import com.zenmelia.im.widgets.IMProgressView;
import com.zenmelia.imsdk.IMManager;
import com.zenmelia.imsdk.protocol.async.IMProtocolCallBack;
import com.zenmelia.imsdk.protocol.async.IMUseroperateAsync;
import com.zenmelia.imsdk.result.IMResult;

import java.io.File;

public class IMLodingActivity extends IMBaseActivity implements IMProtocolCallBack {

	private RelativeLayout llyLoading = null;
	private IMProgressView progressView = null;

	private String username, pswd;

	public IMLodingActivity() {
		super(R.layout.im_activity_loading);
	}

	@Override
	public void findIds() {
		llyLoading = (RelativeLayout) findViewById(R.id.lly_loading);
		progressView = (IMProgressView) findViewById(R.id.progressView);
	}

	@Override
	public void initViews() {
		
		IMManager.getInstance().initialize(this, IMConfig.IM_SERVER_IP, IMConfig.IM_SERVER_PORT);
		
		progressView.setVisibility(View.VISIBLE);
		File temp = new File(IMConfig.APPPATH);
		if (!temp.exists()) {
			// mkdir creates only the final directory level.
			temp.mkdir();
		}
		// Posting on the view runs the credential check on the UI thread after the delay, while
		// the progress view stays visible.
		llyLoading.postDelayed(action, 2000);
	}

	@Override
	public void languageChange() {
	}

	Runnable action = new Runnable() {
		@Override
		public void run() {
			username = SPUtil.getString(getApplicationContext(), IMConfig.KEY_USER_NAME);
			pswd = SPUtil.getString(getApplicationContext(), IMConfig.KEY_USER_PSWD);
			// Both values must be non-empty; otherwise the user goes straight to the login screen
			// with no network call.
			if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(pswd)) {
				IMUseroperateAsync.getInstance().login(username, pswd, null, null, IMLodingActivity.this);
			} else {
				JumpToActivity(IMLoginActivity.class);
				finish();
			}
		}
	};

	/**
	 * Left empty so back cannot leave the screen while loading or logging in.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	public void protocolStart(String callbackid) {
	}

	@Override
	public void protocolFinish(String callbackid) {

	}

	@Override
	public void protocolFail(String callbackid, IMResult result) {
		// Either the message or the error text marking wrong credentials sends the user back to
		// the login screen to enter them again.
		if (result.getMessage().equals("登录失败，用户名或密码错误") || result.getError().equals("SASL authentication failed using mechanism DIGEST-MD5")) {
			showToast("登录失败，用户名或密码错误");
			JumpToActivity(IMLoginActivity.class);
			finish();
		} else {
			// 非账号密码错误时仍进入聊天列表
			JumpToActivity(IMChatListActivity.class);
			finish();
		}
	}

	@Override
	public void protocolSuccess(String callbackid, IMResult result) {
		JumpToActivity(IMChatListActivity.class);
		finish();
	}

}
