/*
 * Accepts a subscription request from jid on a background thread, bracketed by an optional wait
 * dialog and callback events. The callback sees protocolStart before the work. It then gets
 * exactly one of protocolSuccess or protocolFail, chosen by result.isState(), followed by
 * protocolFinish. With no callback registered, only the dialog is handled.
 */
package com.zenmelia.imsdk.protocol.task;

import android.app.Dialog;
import android.os.AsyncTask;

import com.zenmelia.imsdk.protocol.IMUserOperate;
import com.zenmelia.imsdk.protocol.async.IMProtocolCallBack;
import com.zenmelia.imsdk.result.IMResult;

public class IMAcceptTask extends AsyncTask<Void, Void, IMResult> {

	private Dialog dialog;
	private String jid;
	
	/** callback **/
	private String callbackid;
	private IMProtocolCallBack callback;

	public IMAcceptTask(String jid) {
		this(jid, null);
	}
	
	public IMAcceptTask(String jid, Dialog dialog) {
		super();

		this.dialog = dialog;
		this.jid = jid;
	}
	
	/**
	 * Call this before execute, because onPreExecute already reads these fields to send the start
	 * event.
	 */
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
		return IMUserOperate.getInstance().acceptSubscrib(jid);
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
