/*
 * Sends one file over XMPP to a roster contact and keeps the local chat database and a caller's
 * listener in step with the transfer. sendFile stores the request in fields, starts the Smack
 * transfer, records it at once through startTransfer, then starts a FileTransferStateWatcher with
 * this object as its callback. startTransfer, failTransfer and successTransfter write the message
 * row and post a code to the Handler, which forwards start, fail or success to the caller's
 * listener; inPress forwards progress directly. Each instance holds the state of one transfer at a
 * time.
 */
package com.zenmelia.imsdk.protocol;

import android.os.Handler;
import android.os.Message;

import com.zenmelia.imsdk.db.dao.IMChatDao;
import com.zenmelia.imsdk.db.dao.IMChatMessageDao;
import com.zenmelia.imsdk.db.model.IMChatMessageModel;
import com.zenmelia.imsdk.db.model.IMChatModel;
import com.zenmelia.imsdk.result.IMResult;
import com.zenmelia.imsdk.service.ImPacketListenerService;
import com.zenmelia.imsdk.utils.IMStringUtil;

import java.io.File;

import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.FileTransferState;
import org.jivesoftware.smackx.filetransfer.FileTransferStateWatcher;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;

/**
 * 聊天里面的发送文件
 * 
 */
public class IMSendChatFileOperate implements FileTransferState {

	/**
	 * The caller's listener; it may be null, in which case events are only written to the
	 * database.
	 */
	private FileTransferState staFileTransferState;

	private String jid;
	private String filepath;
	private String type;
	private int filelong;
	/**
	 * Row built by startTransfer and updated in place by failTransfer and successTransfter, so
	 * those two need startTransfer to have run first.
	 */
	private IMChatMessageModel message;

	private String id;
	/**
	 * Built with the no-argument constructor, so it handles messages on the Looper of the thread
	 * that creates this object; codes 0, 1 and 2 mean start, fail and success, each reported with
	 * the current id.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				if (staFileTransferState != null) {
					staFileTransferState.startTransfer(id);
				}
			} else if (msg.what == 1) {
				if (staFileTransferState != null) {
					staFileTransferState.failTransfer(id);
				}
			} else if (msg.what == 2) {
				if (staFileTransferState != null) {
					staFileTransferState.successTransfter(id);
				}

			}
		};
	};

	public IMResult sendFile(String jid, String filemessageid, File file,
			String type, int filelong, FileTransferState staFileTransferState) {
		id = filemessageid;
		this.staFileTransferState = staFileTransferState;
		this.jid = jid;
		this.filepath = file.getPath();
		this.type = type;
		this.filelong = filelong;
		try {
			// Create the file transfer manager
			FileTransferManager manager = new FileTransferManager(
					ImPacketListenerService.getInstance().getMconnection());
			// Create the outgoing file transfer, to the full JID of the friend's available presence
			// (the server answers a bare JID itself); offline, that is the bare JID and it fails.
			OutgoingFileTransfer transfer = manager
					.createOutgoingFileTransfer(ImPacketListenerService.getInstance()
							.getMconnection().getRoster().getPresence(jid).getFrom());
			// Send the file

			transfer.sendFile(file, file.getName());
			// Runs before the watcher starts, so message is already set when any fail or success
			// callback needs it.
			startTransfer(filemessageid);
			new FileTransferStateWatcher(transfer, filemessageid, this).start();

		} catch (Exception e) {
			e.printStackTrace();
			return IMResult.unknowError(e.getMessage());
		}

		
		return IMResult.successResult();
		
	}

	@Override
	public void startTransfer(String filemessageid) {
		// 更新数据表，插入一条消息信息

		message = new IMChatMessageModel();
		message.setFromjid(IMStringUtil.fromtJid(ImPacketListenerService
				.getInstance().getMconnection().getUser()));
		message.setToid(jid);
		message.setBody("");
		message.setOwnerjid(IMStringUtil.fromtJid(ImPacketListenerService
				.getInstance().getMconnection().getUser()));
		message.setState("send");
		message.setFile(filepath);
		message.setLongtime(filelong);
		message.setType(type);
		message.setTime(System.currentTimeMillis());
		message.setMessageid(filemessageid);

		IMChatModel chatmode = new IMChatModel();
		chatmode.setFromjid(jid);
		chatmode.setOwnerid(IMStringUtil.fromtJid(ImPacketListenerService
				.getInstance().getMconnection().getUser()));
		// The chat list preview gets a fixed placeholder, one for image, one for voice and a third
		// for any other type; a null type throws here.
		if (type.equals("image")) {
			chatmode.setMsg("[图片]");
		} else if (type.equals("voice")) {
			chatmode.setMsg("[语音]");
		} else {
			chatmode.setMsg("[文件]");
		}

		chatmode.setType("chat");
		// Outgoing activity leaves the unread count at 0.
		chatmode.setMsgnum(0);

		IMChatDao.getInstance().updataMsg(
				ImPacketListenerService.getInstance().getmDataBase(), chatmode);
		IMChatMessageDao.getInstance().insert(
				ImPacketListenerService.getInstance().getmDataBase(), message);
		handler.sendEmptyMessage(0);

	}

	@Override
	public void inPress(String filemessageid, float progress) {
		if (staFileTransferState != null) {
			staFileTransferState.inPress(filemessageid, progress);
		}
	}

	@Override
	public void failTransfer(String filemessageid) {

		message.setState("fail");
		IMChatMessageDao.getInstance().updataMessageState(
				ImPacketListenerService.getInstance().getmDataBase(), message);
		handler.sendEmptyMessage(1);
	}

	@Override
	public void successTransfter(String filemessageid) {

		message.setState("success");
		IMChatMessageDao.getInstance().updataMessageState(
				ImPacketListenerService.getInstance().getmDataBase(), message);
		handler.sendEmptyMessage(2);
	}
}
