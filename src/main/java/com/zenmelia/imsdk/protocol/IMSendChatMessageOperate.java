/*
 * Holds one Smack Chat with a contact and sends through it, either as plain text that is also
 * recorded locally or as a ready-made packet that is not. initChat must run, or setChat be called,
 * before either send. setJid supplies the contact id written to the database, because initChat
 * does not set it. sendTextMsg records the message, updates the chat preview, sends, and then
 * marks the row fail or success.
 */
package com.zenmelia.imsdk.protocol;

import com.zenmelia.imsdk.db.dao.IMChatDao;
import com.zenmelia.imsdk.db.dao.IMChatMessageDao;
import com.zenmelia.imsdk.db.model.IMChatMessageModel;
import com.zenmelia.imsdk.db.model.IMChatModel;
import com.zenmelia.imsdk.result.IMResult;
import com.zenmelia.imsdk.service.ImPacketListenerService;
import com.zenmelia.imsdk.utils.IMStringUtil;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.XMPPException;

public class IMSendChatMessageOperate {
	private Chat chat;

	public Chat getChat() {
		return chat;
	}

	public void setChat(Chat chat) {
		this.chat = chat;
	}

	public String getJid() {
		return jid;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	/**
	 * Serves as the stored recipient and chat key, while the packet itself is addressed to
	 * chat.getParticipant().
	 */
	private String jid;

	/**
	 * 初始化聊天
	 */
	public IMResult initChat(String jid) {
		try {
			chat = ImPacketListenerService.getInstance().getMconnection()
					.getChatManager().createChat(jid, null);
		} catch (Exception e) {
			e.printStackTrace();
			return IMResult.unknowError(e.getMessage());
		}
		return IMResult.successResult();
	}

	/**
	 * 发送聊天消息
	 * 
	 * @param msg
	 */
	public IMResult sendTextMsg(String msg) {
		
		// Built first so its generated packet ID can become the stored messageid, which ties the
		// row to the packet that is sent.
		org.jivesoftware.smack.packet.Message sendmessage = new org.jivesoftware.smack.packet.Message(
				chat.getParticipant(), org.jivesoftware.smack.packet.Message.Type.chat);
		sendmessage.setBody(msg);
		// 更新数据表，插入一条消息信息
		IMChatMessageModel message = new IMChatMessageModel();
		message.setFromjid(IMStringUtil.fromtJid(ImPacketListenerService
				.getInstance().getMconnection().getUser()));
		message.setToid(jid);
		message.setBody(msg);
		message.setOwnerjid(IMStringUtil.fromtJid(ImPacketListenerService
				.getInstance().getMconnection().getUser()));
		message.setState("send");
		message.setTime(System.currentTimeMillis());
		message.setMessageid(sendmessage.getPacketID());
		// Inserted as "send" before sending, so the row exists even if the send throws and can
		// then be switched to fail.
		IMChatMessageDao.getInstance().insert(
				ImPacketListenerService.getInstance().getmDataBase(), message);
		// Any exception from the preview update or the send lands in one of the catches, which
		// store fail and return an error carrying the exception's message.
		try {
			IMChatModel chatmode = new IMChatModel();
			chatmode.setFromjid(jid);
			chatmode.setOwnerid(IMStringUtil.fromtJid(ImPacketListenerService
					.getInstance().getMconnection().getUser()));
			chatmode.setMsg(msg);
			chatmode.setType("chat");
			chatmode.setMsgnum(0);
			IMChatDao.getInstance().updataMsg(
					ImPacketListenerService.getInstance().getmDataBase(),
					chatmode);
			chat.sendMessage(sendmessage);

		} catch (XMPPException e) {
			e.printStackTrace();
			message.setState("fail");
			IMChatMessageDao.getInstance().updataMessageState(
					ImPacketListenerService.getInstance().getmDataBase(),
					message);
			return IMResult.unknowError(e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			message.setState("fail");
			IMChatMessageDao.getInstance().updataMessageState(
					ImPacketListenerService.getInstance().getmDataBase(),
					message);
			return IMResult.unknowError(e.getMessage());
		}
		message.setState("success");
		IMChatMessageDao.getInstance().updataMessageState(
				ImPacketListenerService.getInstance().getmDataBase(), message);
		return IMResult.successResult();
	}

	/**
	 * 发送聊天消息包
	 * 
	 * @param message
	 */
	public IMResult sendMessage(org.jivesoftware.smack.packet.Message message) {
		// Sends the packet as given, with no database writes.
		try {
			chat.sendMessage(message);

		} catch (XMPPException e) {
			e.printStackTrace();
			return IMResult.unknowError(e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			return IMResult.unknowError(e.getMessage());
		}
		return IMResult.successResult();
	}

}
