/*
 * Broadcasts intents with no extras that tell receivers the roster, a subscription request, a chat
 * message or a user's presence has changed. Each action string joins the package and IM domain
 * read from ImPacketListenerService with a fixed suffix, so receivers must register for the same
 * composed string.
 */
package com.zenmelia.imsdk.utils;

import android.app.Service;
import android.content.Intent;

import com.zenmelia.imsdk.service.ImPacketListenerService;

public class IMBoradcastUtil {
	private static IMBoradcastUtil instance;
	private static final String ROSTER = "roster";
	private static final String SUBSCRIBE = "subscribe";
	private static final String CHAT_MESSAGE = "chat_message";
	private static final String PRESENCE_SATE = "user_state";

	public static IMBoradcastUtil getInstance() {

		// The fast path skips the lock once the instance exists, and the second null check inside
		// the lock stops two threads from both creating one.
		if (instance != null)
			return instance;
		synchronized (IMBoradcastUtil.class) {
			if (instance == null)
				instance = new IMBoradcastUtil();
		}
		return instance;
	}

	public void sendRosterRefreshAction(Service context) {
		Intent intent = new Intent();
		// With pkg "com.app" and domain "im", this yields "com.app.im.roster".
		intent.setAction(ImPacketListenerService.getInstance().getPkg() + "."
				+ ImPacketListenerService.getInstance().getImDomain() + "."
				+ ROSTER);
		context.sendBroadcast(intent);
	}

	public void sendNewSubscribeAction(Service context) {
		Intent intent = new Intent();
		intent.setAction(ImPacketListenerService.getInstance().getPkg() + "."
				+ ImPacketListenerService.getInstance().getImDomain() + "."
				+ SUBSCRIBE);
		context.sendBroadcast(intent);
	}

	public void sendChatMessageAction(Service context) {
		Intent intent = new Intent();
		intent.setAction(ImPacketListenerService.getInstance().getPkg() + "."
				+ ImPacketListenerService.getInstance().getImDomain() + "."
				+ CHAT_MESSAGE);
		context.sendBroadcast(intent);
	}
	
	public void sendUserStateAction(Service context) {
		Intent intent = new Intent();
		intent.setAction(ImPacketListenerService.getInstance().getPkg() + "."
				+ ImPacketListenerService.getInstance().getImDomain() + "."
				+ PRESENCE_SATE);
		context.sendBroadcast(intent);
	}
}
