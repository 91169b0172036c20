/*
 * Gives one shared entry point to the stored conversations of the logged-in user. Each method
 * except getMessagesForOwner first reads the user from the connection held by
 * ImPacketListenerService. When that user is null it skips the database; otherwise it passes the
 * service's database and the owner id, converted by IMStringUtil.fromtJid, to the matching DAO
 * singleton.
 */
package com.zenmelia.imsdk.protocol;

import com.zenmelia.imsdk.db.dao.IMChatDao;
import com.zenmelia.imsdk.db.dao.IMChatMessageDao;
import com.zenmelia.imsdk.db.model.IMChatMessageModel;
import com.zenmelia.imsdk.db.model.IMChatModel;
import com.zenmelia.imsdk.service.ImPacketListenerService;
import com.zenmelia.imsdk.utils.IMStringUtil;

import java.util.ArrayList;
import java.util.List;

public class IMChatOperate {

	private static IMChatOperate instance;

	private IMChatOperate() {

	}

	/**
	 * Creates the instance on first use; the second null check inside the lock stops two threads
	 * that both saw null from each building one.
	 */
	public static IMChatOperate getInstance() {
		if (instance != null) {
			return instance;
		} else {
			synchronized (IMChatOperate.class) {
				if (instance == null) {
					instance = new IMChatOperate();
				}
			}
			return instance;
		}
	}

	/**
	 * 获得未读消息数目
	 */
	public int getUnReadChatCount(String fromjid) {
		String ownerid = ImPacketListenerService.getInstance().getMconnection()
				.getUser();
		// Stays 0 when no user is logged in, so callers cannot tell that case apart from a chat
		// with no unread messages.
		int count = 0;
		if (ownerid != null) {
			count = IMChatDao.getInstance().getUnReadChatCount(
					ImPacketListenerService.getInstance().getmDataBase(),
					IMStringUtil.fromtJid(ownerid), fromjid);
		}
		return count;
	}

	public void resetUnReadMessageCount(String fromjid) {
		String ownerid = ImPacketListenerService.getInstance().getMconnection()
				.getUser();
		if (ownerid != null) {
			// Only fromjid, owner and msgnum are set, and the count is forced to 0 before this
			// partial model goes to updataNum.
			IMChatModel chatModel = new IMChatModel();
			chatModel.setFromjid(fromjid);
			chatModel.setOwnerid(IMStringUtil.fromtJid(ownerid));
			chatModel.setMsgnum(0);
			IMChatDao.getInstance().updataNum(
					ImPacketListenerService.getInstance().getmDataBase(),
					chatModel);
		}
	}

	/**
	 * 获得聊天记录
	 */
	public List<IMChatModel> getChatList(String fromjid) {
		String ownerid = ImPacketListenerService.getInstance().getMconnection()
				.getUser();
		List<IMChatModel> chatmodels=new ArrayList<IMChatModel>();
		if (ownerid != null) {
			chatmodels= IMChatDao.getInstance().getChatsList(
					ImPacketListenerService.getInstance().getmDataBase(),
					IMStringUtil.fromtJid(ownerid), fromjid);			
		} 
		return chatmodels;
	}

	public List<IMChatMessageModel> getMessagesForOwner(String fromjid, String ownerid, String time,int offset) {
		// Unlike the other methods, this uses the owner id as given and never checks the
		// connection's user; time and offset go straight to getBeforeMessageList.
		List<IMChatMessageModel> messages = IMChatMessageDao.getInstance()
				.getBeforeMessageList(
						ImPacketListenerService.getInstance().getmDataBase(),
						fromjid, ownerid, time,offset);
		return messages;
	}

	/**
	 * 删除聊天记录
	 * 
	 * @param fromjid
	 */
	public void deleteChat(String fromjid) {
		String ownerid = ImPacketListenerService.getInstance().getMconnection()
				.getUser();
		if (ownerid != null) {
			// clear takes fromjid before the owner id, which is the reverse of the order used by
			// getUnReadChatCount and getChatsList.
			IMChatDao.getInstance().clear(
					ImPacketListenerService.getInstance().getmDataBase(),
					fromjid, IMStringUtil.fromtJid(ownerid));
		}
	}

}
