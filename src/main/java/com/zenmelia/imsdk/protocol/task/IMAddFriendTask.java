/*
 * Sends a friend request for jid on a background thread, with an optional display name and group
 * list, and reports the outcome. The dialog is shown and the start event fired on the UI thread
 * before the request. Afterwards the dialog is dismissed before success or failure and then finish
 * are reported.
 */
package com.zenmelia.imsdk.protocol.task;

import android.app.Dialog;
import android.os.AsyncTask;

import com.zenmelia.imsdk.protocol.IMUserOperate;
import com.zenmelia.imsdk.protocol.async.IMProtocolCallBack;
import com.zenmelia.imsdk.result.IMResult;

public class IMAddFriendTask extends AsyncTask<Void, Void, IMResult> {

	private Dialog dialog;
	private String jid;
	private String name;
	private String[] groups;
	
	/** callback **/
	private String callbackid;
	private IMProtocolCallBack callback;
	
	/**
	 * The shorter constructors leave name, groups or dialog null and forward to the four-argument
	 * constructor.
	 */
	public IMAddFriendTask(String jid) {
		this(jid, null, null, null);
	}
	
	public IMAddFriendTask(String jid, Dialog dialog) {
		this(jid, null, null, dialog);
	}
	
	public IMAddFriendTask(String jid, String name) {
		this(jid, name, null, null);
	}
	
	public IMAddFriendTask(String jid, String name, String[] groups) {
		this(jid, name, groups, null);
	}

	public IMAddFriendTask(String jid, String name, String[] groups, Dialog dialog) {
		super();

		this.dialog = dialog;
		this.jid = jid;
		this.name = name;
		this.groups = groups;
	}
	
	/**
	 * This must run before execute, since execute calls onPreExecute directly and that method
	 * reads the callback.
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
		return IMUserOperate.getInstance().addFriend(jid, name, groups);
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
