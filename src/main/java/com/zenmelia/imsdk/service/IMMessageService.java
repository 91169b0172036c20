/*
 * Listens on the IMXMPPConnection for chat messages and message-time packets and writes both into
 * the local chat tables. Each incoming chat message with a body updates the conversation row
 * through IMChatDao, inserts a history row through IMChatMessageDao, and then broadcasts a
 * chat-message action. A time packet updates a stored message's time and broadcasts the same
 * action. Call init before packets arrive, because it sets the service and database that both
 * handlers use.
 */
package com.zenmelia.imsdk.service;

import android.app.Service;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zenmelia.imsdk.db.dao.IMChatDao;
import com.zenmelia.imsdk.db.dao.IMChatMessageDao;
import com.zenmelia.imsdk.db.model.IMChatMessageModel;
import com.zenmelia.imsdk.db.model.IMChatModel;
import com.zenmelia.imsdk.protocol.IMUserOperate;
import com.zenmelia.imsdk.protocol.IMXMPPConnection;
import com.zenmelia.imsdk.utils.IMBoradcastUtil;
import com.zenmelia.imsdk.utils.IMStringUtil;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.MessageTimePacket;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.packet.DelayInformation;

/** 
 *		
 *	聊天
 *
 */
public class IMMessageService {


	private IMChatDao chatDao = IMChatDao.getInstance();
	private IMChatMessageDao chatMessageDao = IMChatMessageDao.getInstance();
	private Service service;
	private SQLiteDatabase mDataBase;
	
	public void init(Service service, SQLiteDatabase mDataBase,
			IMXMPPConnection mconnection) {
		this.service = service;
		this.mDataBase = mDataBase;
		//处理聊天消息
		mconnection.addDefaultPacketListener(new PacketListener() {
			
			@Override
			public void processPacket(Packet arg0) {
				Message message = (Message)arg0;
				// A chat message without a body (a chat state, say) is no message to store or count.
				if (message.getType() == Message.Type.chat && message.getBody() != null) {
					receiveChatMessage(message);
				}
			}
		}, new PacketTypeFilter(Message.class));



		//更新时间
		mconnection.addDefaultPacketListener(new PacketListener() {

			@Override
			public void processPacket(Packet arg0) {
				// The filter admits only MessageTimePacket instances, which is what allows this
				// cast.
				MessageTimePacket timePacket = (MessageTimePacket)arg0;
				// Packets with a null or empty time are ignored.
				if(!TextUtils.isEmpty(timePacket.getTime())){
					updataMessageTime(timePacket.getMessageid(),timePacket.getFrom(),timePacket.getTo(),timePacket.getTime());
				}
			}
		}, new PacketTypeFilter(MessageTimePacket.class));
		
	}

	/**
	 * 更新时间 
	 * 
	 * */ 
	public void updataMessageTime(String messageid, String from, String to,
			String time) {
		// The current user is passed as owner, and to and from are reduced with fromtJid and
		// passed in that order.
		chatMessageDao.updataMessageTime(mDataBase, messageid,IMUserOperate.getInstance().getNowUser(), IMStringUtil.fromtJid(to), IMStringUtil.fromtJid(from), time);
		IMBoradcastUtil.getInstance().sendChatMessageAction(service);
	}

	/**
	 * 接受好友消息 
	 */
	public void receiveChatMessage(Message message) {
		// A delay extension carries the original send stamp. When it is present, the stamp becomes
		// the time on both models; without it, setTime is never called.
		DelayInformation delay = (DelayInformation)message.getExtension("delay", "urn:xmpp:delay") ;
		//存新数据
		IMChatModel chatmode = new IMChatModel();
		chatmode.setFromjid(message.getFrom());
		// Owner is the raw receiving address as it arrives, while the file receiver reduces its
		// owner with fromtJid.
		chatmode.setOwnerid(message.getTo());
		chatmode.setMsg(message.getBody());
		chatmode.setType(message.getType().name());
		// Counts this as one new message; how counts combine with the stored row is left to
		// updataMsg.
		chatmode.setMsgnum(1);
		if(delay != null){
			chatmode.setTime(delay.getStamp().getTime());
		}
		// The conversation row is written first, then the history row, and the broadcast comes
		// last so listeners see both.
		chatDao.updataMsg(mDataBase, chatmode);
		
		//存聊天记录
		IMChatMessageModel messagemode = new IMChatMessageModel();
		messagemode.setFromjid(message.getFrom());
		messagemode.setToid(message.getTo());
		messagemode.setBody(message.getBody());
		messagemode.setOwnerjid(message.getTo());
		if(delay != null){
			messagemode.setTime(delay.getStamp().getTime());
		}
		chatMessageDao.insert(mDataBase, messagemode);
		//发广播通知
		IMBoradcastUtil.getInstance().sendChatMessageAction(service);
		
	}
	
	public SQLiteDatabase getmDataBase() {
		return mDataBase;
	}

	public void setmDataBase(SQLiteDatabase mDataBase) {
		this.mDataBase = mDataBase;
	}

}
