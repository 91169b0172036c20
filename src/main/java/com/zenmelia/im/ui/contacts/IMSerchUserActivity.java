/*
 * Looks up a user by the typed name and, when found, opens IMAddUserInfoActivity with that user's
 * data. onClick turns the name into a jid on IMConfig.SERVE_IMDOMAIN and runs SerchUserTask, which
 * does the lookup off the main thread, keeps the found IMUserModel in its own field and reports
 * success or an error as an IMResult. onPostExecute then shows a message or starts the info screen
 * with request code 1. When that screen returns RESULT_OK, onActivityResult closes this one with
 * RESULT_OK as well.
 */
package com.zenmelia.im.ui.contacts;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;

import com.zenmelia.im.IMBaseActivity;
import com.zenmelia.im.IMConfig;
import com.zenmelia.im.R;
import com.zenmelia.im.utils.IMDialogUtil;
import com.zenmelia.im.utils.IMStringUtil;
import com.zenmelia.imsdk.db.model.IMUserModel;
import com.zenmelia.imsdk.protocol.IMUserOperate;
import com.zenmelia.imsdk.result.IMResult;

import org.jivesoftware.smack.XMPPException;

public class IMSerchUserActivity extends IMBaseActivity implements View.OnClickListener {
	private EditText et_username;

	public IMSerchUserActivity() {
		super(R.layout.im_activity_serch_user);
	}

	@Override
	public void findIds() {
		initTitleBar(getStringFromName("im_serch"));
		titlebar.hideLeftText();
		et_username = (EditText) findViewById(R.id.et_username);
	}

	@Override
	public void initViews() {
		titlebar.getRightText().setOnClickListener(this);
	}

	@Override
	public void languageChange() {
		initTitleBar(getStringFromName("im_serch"));
		titlebar.getLeftText().setText(getStringFromName("im_back"));
		titlebar.getRightText().setText(getStringFromName("im_confirm"));
		et_username.setHint(getStringFromName("im_phone_or_name_hint"));
	}

	@Override
	public void onClick(View v) {
		// The null check keeps getName from running without a logged-in user; typing one's own
		// name is refused with a toast.
		if (IMUserOperate.getInstance().getNowUser() != null
				&& IMStringUtil.getName(IMUserOperate.getInstance().getNowUser()).equals(et_username.getText().toString())) {
			showToast("你不能添加自己到通讯录");
		} else {
			// The jid is the typed text followed by "@" and the configured domain.
			SerchUserTask serchTask = new SerchUserTask(et_username.getText().toString() + "@" + IMConfig.SERVE_IMDOMAIN,
					IMDialogUtil.getProgressDialog(this, "正在搜索..."));
			serchTask.execute();
		}
	}

	class SerchUserTask extends AsyncTask<Void, Void, IMResult> {

		private Dialog dialog;
		private String jid;
		/**
		 * Written in doInBackground and read in onPostExecute; null after a successful lookup
		 * means no such user.
		 */
		private IMUserModel user;

		public SerchUserTask(String jid, Dialog dialog) {
			this.dialog = dialog;
			this.jid = jid;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (dialog != null) {
				dialog.show();
			}
		}

		@Override
		protected IMResult doInBackground(Void... params) {

			try {
				user = IMUserOperate.getInstance().serchUserinfo(jid);
				// Success is returned even when user is null, and onPostExecute tells those two
				// cases apart.
				return IMResult.successResult();
			} catch (XMPPException e) {
				e.printStackTrace();
				// A vCard timeout is turned into a plain failure with a timeout message; other
				// XMPP errors carry their own message.
				if (e.getMessage().equals("Timeout getting VCard information")) {
					return new IMResult(false, "请求超时");
				}
				return IMResult.unknowError(e.getMessage());
			} catch (Exception e) {
				e.printStackTrace();
				// Any non-XMPP exception is reported as a lost connection asking the user to log
				// in again.
				return IMResult.unknowError("未连接，请重新登录");
			}

		}

		@Override
		protected void onPostExecute(IMResult result) {
			super.onPostExecute(result);
			if (dialog != null) {
				dialog.dismiss();
				// Nulling the dialog keeps it from being dismissed a second time.
				dialog = null;
			}
			if (result.isState()) {
				if (user == null) {
					showToast("该用户不存在");
				} else {
					JumpToActivityForResult(IMAddUserInfoActivity.class, user, 1);
				}
			} else {
				// Error text is matched against server wording: "no response from the server"
				// gives a server-busy message, and any text containing "service-unavailable" is
				// shown as the user not existing.
				if (result.getError() != null && result.getError().equals("no response from the server")) {
					showToast("服务器无响应，请稍后再试");
				} else if (result.getError() != null && result.getError().indexOf("service-unavailable") != -1) {
					showToast("该用户不存在");
				} else {
					if (result.getError() != null) {
						showToast(result.getError());
					} else {
						showToast("查找失败");
					}

				}
			}
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 matches the one used when opening IMAddUserInfoActivity in onPostExecute.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}

}
