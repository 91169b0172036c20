/*
 * Exposes one shared instance whose deleteMessage removes a stored chat message, looked up by its
 * message id, through IMChatMessageDao and the service's database.
 */
package com.zenmelia.imsdk.protocol;

import com.zenmelia.imsdk.db.dao.IMChatMessageDao;
import com.zenmelia.imsdk.service.ImPacketListenerService;

public class IMMessageOperate {

	private static IMMessageOperate instance;

	private IMMessageOperate() {

	}

	/**
	 * Creates the instance on first call and rechecks for null under the lock.
	 */
	public static IMMessageOperate getInstance() {
		if (instance != null) {
			return instance;
		} else {
			synchronized (IMUserOperate.class) {
				if (instance == null) {
					instance = new IMMessageOperate();
				}
			}
			return instance;
		}
	}

	public void deleteMessage(String messageid) {
		IMChatMessageDao.getInstance().deleteMessageForId(
				ImPacketListenerService.getInstance().getmDataBase(), messageid);
	}
}
