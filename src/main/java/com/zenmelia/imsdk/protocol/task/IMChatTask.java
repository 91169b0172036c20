/*
 * Sends one text message over a given Smack Chat on a background thread, with the same dialog and
 * callback bracketing as the other protocol tasks. Each run builds a new IMSendChatMessageOperate
 * and loads it with the chat and peer jid. It returns that object's sendTextMsg result, and the
 * result's state picks success or failure for the callback.
 */
package com.zenmelia.imsdk.protocol.task;

import android.app.Dialog;
import android.os.AsyncTask;

import com.zenmelia.imsdk.protocol.IMSendChatMessageOperate;
import com.zenmelia.imsdk.protocol.async.IMProtocolCallBack;
import com.zenmelia.imsdk.result.IMResult;

import java.io.File;

import org.jivesoftware.smack.Chat;

public class IMChatTask extends AsyncTask<Void, Void, IMResult> {

	private Dialog dialog;
	private Chat chat;
	private String jid;
	private String message;
	
	/** callback **/
	private String callbackid;
	private IMProtocolCallBack callback;

	/**
	 * This chains to the dialog-less constructor first, since this(...) must be the first
	 * statement, and only then records the peer jid.
	 */
	public IMChatTask(String friendjid, Chat  chat, String message) {
		this(chat, message, null);
		this.jid = friendjid;
	}
	
	public IMChatTask(Chat  chat,  String message, Dialog dialog) {
		super();

		this.message = message;
		this.dialog = dialog;
		this.chat = chat;
	}
	
	public IMChatTask(String friendjid, File file, String type, int filelong) {
		this.jid = friendjid;
	}
	
	public IMChatTask(String friendjid, File file, Dialog dialog, String type, int filelong) {
		this.jid = friendjid;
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
		// A fresh operate object is built on every run, so no chat or jid state carries over
		// between tasks.
		IMSendChatMessageOperate chatoperate = new IMSendChatMessageOperate();
		chatoperate.setChat(chat);
		chatoperate.setJid(jid);
		return chatoperate.sendTextMsg(message);
	}
	
	
	@Override
	protected void onPostExecute(IMResult result) {
		super.onPostExecute(result);

		/** 关闭对话框 **/
		if (dialog != null) {
			dialog.dismiss();
		}

		// Nothing is reported when no callback was set; the dialog is still dismissed above.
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
