/*
 * Logs the current user off on a background thread through IMUserOperate.logoff, taking nothing
 * beyond an optional wait dialog. If a callback was set via initSetCallBack before execute, it
 * gets protocolStart first. It then gets success or failure by result.isState(), then
 * protocolFinish.
 */
package com.zenmelia.imsdk.protocol.task;

import android.app.Dialog;
import android.os.AsyncTask;

import com.zenmelia.imsdk.protocol.IMUserOperate;
import com.zenmelia.imsdk.protocol.async.IMProtocolCallBack;
import com.zenmelia.imsdk.result.IMResult;

public class IMLogoutTask extends AsyncTask<Void, Void, IMResult> {

	private Dialog dialog;
	
	/** callback **/
	private String callbackid;
	private IMProtocolCallBack callback;

	public IMLogoutTask() {
		this(null);
	}
	
	public IMLogoutTask(Dialog dialog) {
		super();

		this.dialog = dialog;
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
		return IMUserOperate.getInstance().logoff();
	}

	@Override
	protected void onPostExecute(IMResult result) {
		super.onPostExecute(result);

		/** 关闭对话框 **/
		if (dialog != null) {
			dialog.dismiss();
		}

		// Without a callback, the outcome is dropped after the dialog is dismissed.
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
