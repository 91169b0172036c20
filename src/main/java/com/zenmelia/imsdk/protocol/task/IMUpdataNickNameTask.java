/*
 * Changes the user's nickname through IMUserOperate.updataNickName on a worker thread and reports
 * the result on the UI thread. An optional dialog is shown before the call and dismissed after it.
 * An optional callback, set before execute, receives protocolStart, then protocolSuccess or
 * protocolFail by the result's state, then protocolFinish. Every notification carries the same
 * callback id, so one callback can tell several tasks apart.
 */
package com.zenmelia.imsdk.protocol.task;

import android.app.Dialog;
import android.os.AsyncTask;

import com.zenmelia.imsdk.protocol.IMUserOperate;
import com.zenmelia.imsdk.protocol.async.IMProtocolCallBack;
import com.zenmelia.imsdk.result.IMResult;

public class IMUpdataNickNameTask extends AsyncTask<Void, Void, IMResult>{
	
	private Dialog dialog;
	private String nickname;
	private String callbackid;
	private IMProtocolCallBack callback;

	public IMUpdataNickNameTask(String nickname) {
		super();
		init(nickname,null);
	}

	public IMUpdataNickNameTask(String nickname,Dialog dialog) {
		super();
		init(nickname,dialog);
	}
	
	private void init(String nickname,Dialog dialog) {
		this.dialog = dialog;
		this.nickname = nickname;
	}
	
	/**
	 * Set before execute, since onPreExecute is the first reader of these fields.
	 */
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
		// The nickname goes through unchanged, including null or empty values.
		IMResult result = IMUserOperate.getInstance().updataNickName(this.nickname);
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
