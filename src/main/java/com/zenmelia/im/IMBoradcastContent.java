package com.zenmelia.im;

/**
 * 广播常量
 * 
 *
 */
public interface IMBoradcastContent {

	/**
	 * 收到聊天消息的广播标识
	 */
	public static final String ACTION_CHAT_MESSAGE = "com.zenmelia.im.sissi.pw.chat_message";

	/**
	 * 收到订阅消息的广播标识
	 */
	public static final String ACTION_RESENCE_SUBSCRIBE = "com.zenmelia.im.sissi.pw.subscribe";
	/**
	 * 收到好友信息变化的通知广播标识
	 */
	public static final String ACTION_ROSTER = "com.zenmelia.im.sissi.pw.roster";
	/**
	 * 收到好友在线变化的通知广播标识
	 */
	public static final String ACTION_USER_STATE = "com.zenmelia.im.sissi.pw.user_state";
	
	
}
