/*
 * Removes jid from the friend list on a background thread via IMUserOperate.deleteFriend. It shows
 * the optional dialog and fires protocolStart first. Afterwards, on the UI thread, it dismisses
 * the dialog and fires success or failure, followed by protocolFinish.
 */
package com.zenmelia.imsdk.protocol.task;

import android.app.Dialog;
import android.os.AsyncTask;

import com.zenmelia.imsdk.protocol.IMUserOperate;
import com.zenmelia.imsdk.protocol.async.IMProtocolCallBack;
import com.zenmelia.imsdk.result.IMResult;

public class IMDeleteFriendTask extends AsyncTask<Void, Void, IMResult> {

	private Dialog dialog;
	private String jid;
	
	/** callback **/
	private String callbackid;
	private IMProtocolCallBack callback;

	/**
	 * A null dialog only means no wait dialog is shown or dismissed.
	 */
	public IMDeleteFriendTask(String jid) {
		this(jid, null);
	}
	
	public IMDeleteFriendTask(String jid, Dialog dialog) {
		super();

		this.dialog = dialog;
		this.jid = jid;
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
		return IMUserOperate.getInstance().deleteFriend(jid);
	}

	@Override
	protected void onPostExecute(IMResult result) {
		super.onPostExecute(result);

		/** 关闭对话框 **/
		if (dialog != null) {
			dialog.dismiss();
		}

		// The branch follows result.isState(). protocolFinish follows either outcome, so it is the
		// one event sent after every run that has a callback.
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
