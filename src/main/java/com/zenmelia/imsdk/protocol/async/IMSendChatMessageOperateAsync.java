/*
 * Keeps one Smack Chat with a peer and sends text messages over it on background tasks. initChat
 * must run first, because it builds the Chat from the service's connection and stores the peer
 * jid. Each sendmessgae call then hands those fields to a new IMChatTask along with the caller's
 * callback.
 */
package com.zenmelia.imsdk.protocol.async;

import android.app.Dialog;

import com.zenmelia.imsdk.protocol.task.IMChatTask;
import com.zenmelia.imsdk.result.IMResult;
import com.zenmelia.imsdk.service.ImPacketListenerService;

import org.jivesoftware.smack.Chat;

/**
 * 异步协议管理类 发送消息 
 */
public class IMSendChatMessageOperateAsync {

	private String friendjid;
	private Chat chat;

	public IMSendChatMessageOperateAsync() {
		super();
	}
	
	/**
	 * 初始化一个chat
	 */
	public IMResult initChat(String jid) {
		try {
			// The message listener argument is null, so no listener is attached here. Any
			// exception while getting the connection or creating the chat is caught below and
			// returned as an unknown-error result.
			chat = ImPacketListenerService.getInstance().getMconnection().getChatManager().createChat(jid, null);
			friendjid = jid;
			return IMResult.successResult();
		} catch (Exception e) {
			e.printStackTrace();
			return IMResult.unknowError(e.getMessage());
		}
	}
	
	/**
	 * 带消息回执的异步发送信息.
	 * @param message
	 * @param callbackid
	 * @param callback
	 */
	public void sendmessgae(String message, String callbackid, IMProtocolCallBack callback) {
		// A new task is created for each call, since an AsyncTask instance can be executed only
		// once.
		IMChatTask chatTask = new IMChatTask(friendjid, chat, message);
		chatTask.initSetCallBack(callbackid, callback);
		chatTask.execute();
	}
	
	/**
	 * 带消息回执和等待框的异步发送信息.
	 * @param message
	 * @param dialog
	 * @param callbackid
	 * @param callback
	 */
	public void sendmessgae(String message, Dialog dialog, String callbackid, IMProtocolCallBack callback) {
		IMChatTask chatTask = new IMChatTask(chat, message, dialog);
		chatTask.initSetCallBack(callbackid, callback);
		chatTask.execute();
	}
}
