/*
 * Registers a user account on a worker thread through IMUserOperate, optionally with extra
 * attributes, and reports the outcome on the UI thread. Every constructor funnels into init and
 * leaves the attributes and dialog null when they are omitted. The dialog and callback follow a
 * fixed order: the dialog is shown and protocolStart fires before the work. Afterwards the dialog
 * is dismissed, success or failure is reported according to the result's state, and protocolFinish
 * fires last.
 */
package com.zenmelia.imsdk.protocol.task;

import android.app.Dialog;
import android.os.AsyncTask;

import com.zenmelia.imsdk.protocol.IMUserOperate;
import com.zenmelia.imsdk.protocol.async.IMProtocolCallBack;
import com.zenmelia.imsdk.result.IMResult;

import java.util.Map;

public class IMRegistTask extends AsyncTask<Void, Void, IMResult>{
	
	private Dialog dialog;
	private String username;
	private String pswd;
	/**
	 * Null selects the rigist overload without attributes in doInBackground.
	 */
	private Map<String, String> attributes;
	private String callbackid;
	private IMProtocolCallBack callback;

	public IMRegistTask(String username, String pswd) {
		super();
		init(username,pswd,null,null);
	}

	public IMRegistTask(String username, String pswd, Map<String, String> attributes) {
		super();
		init(username,pswd,attributes,null);
	}

	public IMRegistTask(String username, String pswd,
			Map<String, String> attributes, Dialog dialog) {
		super();
		init(username,pswd,attributes,dialog);
	}
	
	private void init(String username, String pswd,
			Map<String, String> attributes, Dialog dialog) {
		this.dialog = dialog;
		this.username = username;
		this.pswd = pswd;
		this.attributes = attributes;
	}
	
	/**
	 * Must be called before execute for protocolStart to reach the callback.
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
		IMResult result = null;
		// Only null picks the two-argument call, so an empty but non-null map still goes to the
		// three-argument rigist.
		if (this.attributes != null) {
			result = IMUserOperate.getInstance().rigist(this.username, this.pswd, this.attributes);
		}else {
			result = IMUserOperate.getInstance().rigist(this.username, this.pswd);
		}
		return result;
	}

	@Override
	protected void onPostExecute(IMResult result) {
		super.onPostExecute(result);
		if (dialog != null) {
			dialog.dismiss();
		}
		if (callback != null) {
			// The branch follows the result's state flag alone; the message and error are passed
			// along for the callback to read.
			if (result.isState()) {
				callback.protocolSuccess(this.callbackid, result);
			}else {
				callback.protocolFail(this.callbackid, result);
			}
			callback.protocolFinish(this.callbackid);
		}
	}

}
