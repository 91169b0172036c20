/*
 * Logs in with a username and password on a background thread through IMUserOperate.login. The
 * optional dialog and the start event come first on the UI thread. Afterwards the dialog is
 * dismissed and the callback gets success or failure, then finish.
 */
package com.zenmelia.imsdk.protocol.task;

import android.app.Dialog;
import android.os.AsyncTask;

import com.zenmelia.imsdk.protocol.IMUserOperate;
import com.zenmelia.imsdk.protocol.async.IMProtocolCallBack;
import com.zenmelia.imsdk.result.IMResult;

public class IMLoginTask extends AsyncTask<Void, Void, IMResult> {

	private Dialog dialog;
	private String username;
	private String pswd;
	
	/** callback **/
	private String callbackid;
	private IMProtocolCallBack callback;
	

	/**
	 * The two-argument form passes a null dialog, so the login runs without a wait dialog.
	 */
	public IMLoginTask(String username, String pswd) {
		this(username, pswd, null);
	}
	
	public IMLoginTask(String username, String pswd, Dialog dialog) {
		super();

		this.dialog = dialog;
		this.username = username;
		this.pswd = pswd;

	}
	
	public void initSetCallBack(String callbackid, IMProtocolCallBack callback) {
		this.callbackid = callbackid;
		this.callback = callback;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		/** 开启对话框 **/
		if (dialog != null) {
			dialog.show();
		}
		
		if (callback != null) {
			callback.protocolStart(callbackid);
		}
		
	}

	@Override
	protected IMResult doInBackground(Void... arg0) {
		// This runs on the AsyncTask worker thread. The dialog and callback are only touched in
		// the pre and post steps, which run on the UI thread.
		return IMUserOperate.getInstance().login(username, pswd);
	}

	@Override
	protected void onPostExecute(IMResult result) {
		super.onPostExecute(result);

		/** 关闭对话框 **/
		if (dialog != null) {
			dialog.dismiss();
		}

		if (callback != null) {
			if (result.isState()) {
				callback.protocolSuccess(callbackid, result);
			} else {
				callback.protocolFail(callbackid, result);
			}

			callback.protocolFinish(callbackid);
		}
	}
}
