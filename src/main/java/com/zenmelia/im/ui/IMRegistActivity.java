/*
 * Registration screen: the user first requests a verification code for a phone number, which
 * GetCodeTask fetches off the UI thread, keeping the returned serial number in ordernumber. The
 * register button then validates all fields and sends phone, password, code and that serial
 * through IMUseroperateAsync.rigist. The outcome returns through the IMProtocolCallBack methods;
 * on success the account is saved in preferences and the screen finishes, so the login screen
 * resumes with the new account filled in.
 */
package com.zenmelia.im.ui;

import android.app.Dialog;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zenmelia.im.IMBaseActivity;
import com.zenmelia.im.IMConfig;
import com.zenmelia.im.R;
import com.zenmelia.im.utils.IMDialogUtil;
import com.zenmelia.im.utils.IMStringUtil;
import com.zenmelia.im.utils.SPUtil;
import com.zenmelia.imsdk.db.model.IMCodeModel;
import com.zenmelia.imsdk.protocol.IMUserOperate;
import com.zenmelia.imsdk.protocol.async.IMProtocolCallBack;
import com.zenmelia.imsdk.protocol.async.IMUseroperateAsync;
import com.zenmelia.imsdk.result.IMResult;

import java.util.HashMap;
import java.util.Map;

public class IMRegistActivity extends IMBaseActivity implements View.OnClickListener, IMProtocolCallBack {

	// 账号
	private EditText et_phone;
	// 验证码
	private EditText et_code;
	// 密码
	private EditText et_pswd;
	// 确认密码
	private EditText et_confirm_pswd;
	// 注册按钮
	private TextView tv_regist;
	// 获取验证码
	private TextView tv_getcode;

	private String username;
	private String password;
	/**
	 * Set only by a successful code request; it stays null until then.
	 */
	private String ordernumber;

	public IMRegistActivity() {
		super(R.layout.im_activity_regist);
	}

	@Override
	public void findIds() {
		initTitleBar(getStringFromName("im_regist"));
		titlebar.getLeftText().setText(getStringFromName("im_login"));
		et_phone = (EditText) findViewById(R.id.et_phone);
		et_code = (EditText) findViewById(R.id.et_code);
		et_pswd = (EditText) findViewById(R.id.et_pswd);
		et_confirm_pswd = (EditText) findViewById(R.id.et_confirm_pswd);
		tv_regist = (TextView) findViewById(R.id.tv_regist);

		tv_getcode = (TextView) findViewById(R.id.tv_getcode);
	}

	@Override
	public void initViews() {
		titlebar.getRightText().setOnClickListener(this);
		et_phone.setHint(getStringFromName("im_regist_phone_hint"));
		et_code.setHint(getStringFromName("im_regist_code_hint"));
		et_pswd.setHint(getStringFromName("im_login_password_hint"));
		et_confirm_pswd.setHint(getStringFromName("im_regist_confirm_pswd_hint"));
		tv_regist.setText(getStringFromName("im_regist_bt"));
		tv_regist.setOnClickListener(this);

		tv_getcode.setText(getStringFromName("im_regist_getcode_hint"));
		tv_getcode.setOnClickListener(this);
	}

	@Override
	public void languageChange() {
		initTitleBar(getStringFromName("im_regist"));
		titlebar.getLeftText().setText(getStringFromName("im_login"));
		et_phone.setHint(getStringFromName("im_regist_phone_hint"));
		et_code.setHint(getStringFromName("im_regist_code_hint"));
		et_pswd.setHint(getStringFromName("im_login_password_hint"));
		et_confirm_pswd.setHint(getStringFromName("im_regist_confirm_pswd_hint"));
		tv_regist.setText(getStringFromName("im_regist_bt"));
		tv_getcode.setText(getStringFromName("im_regist_getcode_hint"));
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.tv_regist) {
			if (checkInfo()) {
				Map<String, String> datas = new HashMap<String, String>();
				datas.put("code", et_code.getText().toString());
				// If no code request has succeeded yet, an empty string is sent so the
				// "ordernumber" key is always present.
				if (ordernumber != null) {
					datas.put("ordernumber", ordernumber);
				} else {
					datas.put("ordernumber", "");
				}
				IMUseroperateAsync.getInstance().rigist(username, password, datas, IMDialogUtil.getProgressDialog(v.getContext(), getStringFromName("im_net_regist")), "", this);
			}
		} else if (id == R.id.tv_getcode) {
			// The phone is read here for the code request and read again by checkInfo, so
			// registration uses whatever number is in the field when the register button is
			// pressed.
			username = et_phone.getText().toString();
			if (!TextUtils.isEmpty(username) && IMStringUtil.isMobileNum(username)) {
				// The progress dialog is handed to the task, which shows it before the request and
				// dismisses it afterwards.
				new GetCodeTask(username, IMDialogUtil.getProgressDialog(this, "获取中...")).execute();
			} else {
				showToast("请输入正确的手机号");
			}
		}
	}

	private boolean checkInfo() {
		username = et_phone.getText().toString();
		password = et_pswd.getText().toString();
		boolean isOk = false;
		// The checks run in the order phone, code, password, confirmation, and stop at the first
		// failure with its own toast; a valid phone with an empty code reports only the missing
		// code.
		if (!TextUtils.isEmpty(username) && IMStringUtil.isMobileNum(username)) {
			if (TextUtils.isEmpty(et_code.getText().toString())) {
				showToast("请输入验证码");
			} else if (TextUtils.isEmpty(password)) {
				showToast("用户密码不能为空");
			} else if (!et_confirm_pswd.getText().toString().equals(password)) {
				showToast("两次密码输入不一致");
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
		showToast("注册失败");
	}

	@Override
	public void protocolSuccess(String callbackid, IMResult result) {
		showToast(getStringFromName("im_regist_success"));
		// Saved under the same keys the login screen reads on resume and the loading screen uses
		// for automatic login.
		SPUtil.saveString(getApplicationContext(), IMConfig.KEY_USER_NAME, username);
		SPUtil.saveString(getApplicationContext(), IMConfig.KEY_USER_PSWD, password);
		finish();
	}

	/**
	 * An inner, non-static class, so it can set ordernumber and show toasts through the activity
	 * that started it.
	 */
	class GetCodeTask extends AsyncTask<Void, Void, IMCodeModel> {

		private Dialog dialog;
		private String phone;

		public GetCodeTask(String phone, Dialog dialog) {
			this.dialog = dialog;
			this.phone = phone;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (dialog != null) {
				dialog.show();
			}

		}

		@Override
		protected IMCodeModel doInBackground(Void... params) {
			// Runs off the UI thread; a null result is treated as a network failure in
			// onPostExecute.
			return IMUserOperate.getInstance().getCode(IMConfig.CODE_APPKEY, phone);
		}

		@Override
		protected void onPostExecute(IMCodeModel result) {
			super.onPostExecute(result);
			if (dialog != null) {
				dialog.dismiss();
				// Clearing the reference keeps a later call from dismissing the same dialog again.
				dialog = null;
			}
			// Only a code of 200 counts as sent and stores the serial; any other code, whatever
			// the HTTP code, shows the same server-error toast.
			if (result == null) {
				showToast("网络异常，请检查网络设置");
			} else if (result.getCode() == 200) {
				showToast("发送成功");
				ordernumber = result.getSerial_number();
			} else if (result.getHttpcode() == 200) {
				showToast("服务器异常，操作失败");
			} else {
				showToast("服务器异常，操作失败");
			}
		}
	}

}
