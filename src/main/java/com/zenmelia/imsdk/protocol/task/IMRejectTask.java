/*
 * Rejects a subscription from the given jid on a worker thread through
 * IMUserOperate.rejectSubscrib and reports back on the UI thread. initSetCallBack must run before
 * execute for the callback to receive protocolStart. Afterwards the callback receives success or
 * failure according to the result's state, and then protocolFinish. A dialog passed to the
 * constructor stays visible for the whole call.
 */
package com.zenmelia.imsdk.protocol.task;

import android.app.Dialog;
import android.os.AsyncTask;

import com.zenmelia.imsdk.protocol.IMUserOperate;
import com.zenmelia.imsdk.protocol.async.IMProtocolCallBack;
import com.zenmelia.imsdk.result.IMResult;

public class IMRejectTask extends AsyncTask<Void, Void, IMResult>{
	
	private Dialog dialog;
	private String jid;
	private String callbackid;
	private IMProtocolCallBack callback;

	public IMRejectTask(String jid) {
		super();
		init(jid,null);
	}

	public IMRejectTask(String jid, Dialog dialog) {
		super();
		init(jid,dialog);
	}
	
	/**
	 * Both constructors end here, and the one-argument form leaves the dialog null so no progress
	 * UI is shown.
	 */
	private void init(String jid, Dialog dialog) {
		this.dialog = dialog;
		this.jid = jid;
	}
	
	public void initSetCallBack(String callbackid,IMProtocolCallBack callback){
		this.callbackid = callbackid;
		this.callback = callback;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (dialog != null) {
			dialog.show();
		}
		if (callback != null) {
			callback.protocolStart(this.callbackid);
		}
	}

	@Override
	protected IMResult doInBackground(Void... params) {
		// The jid is passed exactly as given to the constructor.
		IMResult result = IMUserOperate.getInstance().rejectSubscrib(this.jid);
		return result;
	}

	@Override
	protected void onPostExecute(IMResult result) {
		super.onPostExecute(result);
		if (dialog != null) {
			dialog.dismiss();
		}
		if (callback != null) {
			if (result.isState()) {
				callback.protocolSuccess(this.callbackid, result);
			}else {
				callback.protocolFail(this.callbackid, result);
			}
			callback.protocolFinish(this.callbackid);
		}
	}

}
