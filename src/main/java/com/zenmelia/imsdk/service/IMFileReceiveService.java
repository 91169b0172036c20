/*
 * Accepts incoming file transfers on an XMPP connection, records each as a chat message, and
 * updates its state as the transfer proceeds. init registers a hook that attaches a fresh
 * FileTransferManager and RecFileTransferListener whenever the given connection is created. For
 * each request the listener keys a message and a conversation row by the message timestamp in two
 * shared maps and records them through startTransfer. It then receives the file on a new thread,
 * where a FileTransferStateWatcher gets this service as its FileTransferState with that same key.
 * Every state change broadcasts a chat-message action, and database writes go to
 * ImPacketListenerService's database rather than the one passed to init.
 */
package com.zenmelia.imsdk.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.net.Uri;

import com.zenmelia.imsdk.db.dao.IMChatDao;
import com.zenmelia.imsdk.db.dao.IMChatMessageDao;
import com.zenmelia.imsdk.db.model.IMChatMessageModel;
import com.zenmelia.imsdk.db.model.IMChatModel;
import com.zenmelia.imsdk.utils.IMBoradcastUtil;
import com.zenmelia.imsdk.utils.IMStringUtil;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smackx.filetransfer.FileTransferListener;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;
import org.jivesoftware.smackx.filetransfer.FileTransferState;
import org.jivesoftware.smackx.filetransfer.FileTransferStateWatcher;
import org.jivesoftware.smackx.filetransfer.IncomingFileTransfer;

/** 
 *		
 *	类的介绍：文件接受服务
 *
 */
public class IMFileReceiveService implements FileTransferState {


	private Service service;
	/**
	 * Null until the watched connection is first created, then replaced on each later creation.
	 */
	FileTransferManager transfer = null;
	private SQLiteDatabase mDataBase;
	private IMChatDao chatDao = IMChatDao.getInstance();
	private IMChatMessageDao chatMessageDao = IMChatMessageDao.getInstance();
	// Receive threads read these while the listener thread adds to them.
	private Map<String, IMChatMessageModel> messageMap = new ConcurrentHashMap<String, IMChatMessageModel>();
	private Map<String, IMChatModel> chatModeMap = new ConcurrentHashMap<String, IMChatModel>();
	
	/**
	 * Must be called before the connection is created, because the manager is built only inside
	 * the creation callback.
	 */
	public void init(Service service, SQLiteDatabase mDataBase,
			final Connection connection){
		this.service = service;
		this.mDataBase = mDataBase;
		// A disconnect drops the manager's listener, so each connect of this connection gets a new one.
		Connection.addConnectionCreationListener(new ConnectionCreationListener() {
			public void connectionCreated(Connection created) {
				// The creation listener is static and fires for every connection, so this identity
				// check limits the manager to the one passed to init.
				if (created == connection) {
					transfer = new FileTransferManager(connection);
					transfer.addFileTransferListener(new RecFileTransferListener());
				}
			}
		});
	}
	

	public SQLiteDatabase getmDataBase() {
		return mDataBase;
	}

	public void setmDataBase(SQLiteDatabase mDataBase) {
		this.mDataBase = mDataBase;
	}

	@Override
	public void startTransfer(String id) {
		// Both lookups use the timestamp key set by the listener, so the maps must already hold
		// it. The conversation row is updated and the message inserted before the broadcast.
		chatDao.updataMsg(ImPacketListenerService.getInstance().getmDataBase(), chatModeMap.get(id));
		chatMessageDao.insert(ImPacketListenerService.getInstance().getmDataBase(), messageMap.get(id));
		IMBoradcastUtil.getInstance().sendChatMessageAction(service);
	}

	@Override
	public void inPress(String id, float progress) {

	}

	@Override
	public void failTransfer(String id) {
		// Assumes fileTransferRequest has already put this key into messageMap.
		messageMap.get(id).setState("fail");
		chatMessageDao.updataMessageState(ImPacketListenerService.getInstance().getmDataBase(), messageMap.get(id));
		IMBoradcastUtil.getInstance().sendChatMessageAction(service);
	}

	@Override
	public void successTransfter(String id) {
		// Only voice messages get a duration. MediaPlayer reports milliseconds, so 2500 ms divides
		// to 2 and the increment makes 3 seconds.
		if(messageMap.get(id).getType().equals("voice")){
			try {
				MediaPlayer mp = MediaPlayer.create(service.getApplicationContext(), Uri.parse(messageMap.get(id).getFile()));
				int time = mp.getDuration()/1000;
				time ++;
				messageMap.get(id).setLongtime(time);
				mp.reset();
				mp.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		messageMap.get(id).setState("success");
		chatMessageDao.updataMessageState(ImPacketListenerService.getInstance().getmDataBase(), messageMap.get(id));
		IMBoradcastUtil.getInstance().sendChatMessageAction(service);
	}
	
	public class RecFileTransferListener implements FileTransferListener {
	    @SuppressLint("DefaultLocale")
		public void fileTransferRequest(final FileTransferRequest request) {
	    	// The request is accepted before its name is examined, so every offered file is
	    	// received.
	    	final IncomingFileTransfer inTransfer = request.accept();
	    	String file_name = request.getFileName();
	    	final IMChatMessageModel message = new IMChatMessageModel();
	    	IMChatModel chatmode = new IMChatModel();
	    	message.setFromjid(request.getRequestor());
	    	message.setToid(IMStringUtil.fromtJid(ImPacketListenerService.getInstance().getMconnection().getUser()));
	    	message.setBody("");
	    	message.setOwnerjid(IMStringUtil.fromtJid(ImPacketListenerService.getInstance().getMconnection().getUser()));
	    	//判断类型
	    	if(file_name.trim().toLowerCase().endsWith(".amr")){
	    		file_name = System.currentTimeMillis()+".amr";
	    		message.setLongtime(0);
	    		message.setType("voice");
	    		chatmode.setMsg("[语音]");
	    	}else if(file_name.trim().toLowerCase().endsWith(".jpg") || 
	    			file_name.trim().toLowerCase().endsWith(".jpeg") ||
	    			file_name.trim().toLowerCase().endsWith(".png") ){
	    		// PNG files are saved under a .jpg name as well.
	    		file_name = System.currentTimeMillis()+".jpg";
	    		message.setLongtime(0);
	    		message.setType("image");
	    		chatmode.setMsg("[图片]");
	    		
	    	}else{
	    		// Other files get no extension and are stored with the text type and an empty
	    		// body.
	    		file_name = System.currentTimeMillis()+"";
	    		chatmode.setMsg("[文件]");
	    		message.setLongtime(0);
	    		message.setType("text");
	    	}
	    	final File file = new File(ImPacketListenerService.getInstance().getFilepath(),file_name);
	    	message.setFile(file.getPath());
	    	message.setTime(System.currentTimeMillis());
	    	// The timestamp string is the shared key for both maps and for every later callback.
	    	// It is read back from message.getTime(), so both maps and the watcher agree on the
	    	// key.
	    	messageMap.put(message.getTime()+"", message);
	    	chatmode.setFromjid(request.getRequestor());
	    	chatmode.setOwnerid(IMStringUtil.fromtJid(ImPacketListenerService.getInstance().getMconnection().getUser()));
	    	chatmode.setType("chat");
	    	chatmode.setMsgnum(1);
	    	chatmode.setTime(message.getTime());
	    	chatModeMap.put(message.getTime()+"", chatmode);
	    	// Runs before any bytes arrive, so the message row exists before its state is updated.
	    	startTransfer(message.getTime()+"");
	    	try {
				// Receiving runs off the listener thread. The watcher's run is called directly, so
				// it blocks this new thread until the transfer settles.
				new Thread(){
					public void run() {
						try {
							inTransfer.recieveFile(file);
							new FileTransferStateWatcher(inTransfer, message.getTime()+"", IMFileReceiveService.this).run();
						} catch (Exception e) {
							// An exception from recieveFile or the watcher marks the message as
							// failed.
							failTransfer(message.getTime()+"");
							e.printStackTrace();
						}
					}
				}.start();
			} catch (Exception e) {
				failTransfer(message.getTime()+"");
				e.printStackTrace();
			}
	    	
	    }
	}

}
