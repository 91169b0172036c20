package com.zenmelia.imsdk.protocol.async;

import android.app.Dialog;

import com.zenmelia.imsdk.protocol.IMUserOperate;
import com.zenmelia.imsdk.protocol.task.IMAcceptAndAddTask;
import com.zenmelia.imsdk.protocol.task.IMAcceptTask;
import com.zenmelia.imsdk.protocol.task.IMAddFriendTask;
import com.zenmelia.imsdk.protocol.task.IMDeleteFriendTask;
import com.zenmelia.imsdk.protocol.task.IMLoginTask;
import com.zenmelia.imsdk.protocol.task.IMLogoutTask;
import com.zenmelia.imsdk.protocol.task.IMRefreshRosterTask;
import com.zenmelia.imsdk.protocol.task.IMRegistTask;
import com.zenmelia.imsdk.protocol.task.IMRejectTask;
import com.zenmelia.imsdk.protocol.task.IMUpdataHeadTask;
import com.zenmelia.imsdk.protocol.task.IMUpdataNickNameTask;
import com.zenmelia.imsdk.service.ImPacketListenerService;

import java.io.File;
import java.util.Map;

/**
 * 异步协议管理类 用户相关
 */
public class IMUseroperateAsync {

	/**
	 * Created lazily and shared by all callers. It keeps no state of its own, so every method only
	 * builds and starts a task.
	 */
	private static IMUseroperateAsync instance;

	private IMUseroperateAsync() {
		super();
	}

	/**
	 * 获得单例
	 */
	public static IMUseroperateAsync getInstance() {
		// The fast path skips the lock once the instance exists. The second null check inside the
		// lock stops two threads from both creating one.
		if (instance != null) {
			return instance;
		} else {
			// The monitor is IMUserOperate.class, so this lock is shared with any other code that
			// synchronizes on that class.
			synchronized (IMUserOperate.class) {
				if (instance == null) {
					instance = new IMUseroperateAsync();
				}
			}
			return instance;
		}
	}
	
	/**
	 * 带消息回执的异步登录.
	 * @param username
	 * @param pswd
	 * @param callbackid
	 * @param callback
	 */
	public void login(String username, String pswd, String callbackid, IMProtocolCallBack callback) {
		// Each call creates a new task because an AsyncTask can run only once. Every method here
		// returns at once, and the outcome arrives only through the callback.
		IMLoginTask loginTask = new IMLoginTask(username, pswd);
		loginTask.initSetCallBack(callbackid, callback);
		// execute must be called on the main thread, because onPreExecute shows the dialog and
		// fires protocolStart there.
		loginTask.execute();
	}
	
	/**
	 * 带消息回执和等待框的异步登录.
	 * @param username
	 * @param pswd
	 * @param dialog
	 * @param callbackid
	 * @param callback
	 */
	public void login(String username, String pswd, Dialog dialog, String callbackid, IMProtocolCallBack callback) {
		// The dialog is shown before the login starts and dismissed when the result arrives,
		// whether the login succeeded or failed.
		IMLoginTask loginTask = new IMLoginTask(username, pswd, dialog);
		loginTask.initSetCallBack(callbackid, callback);
		loginTask.execute();
	}
	
	/**
	 * 带消息回执的异步登出.
	 * @param callbackid
	 * @param callback
	 */
	public void logoff(String callbackid, IMProtocolCallBack callback) {
		// A null dialog only means no wait dialog is shown.
		logoff(null, callbackid, callback);
	}

	/**
	 * 带消息回执和等待框的异步登出.
	 * @param dialog
	 * @param callbackid
	 * @param callback
	 */
	public void logoff(Dialog dialog, String callbackid, IMProtocolCallBack callback) {
		IMLogoutTask logoutTask = new IMLogoutTask(dialog);
		logoutTask.initSetCallBack(callbackid, callback);
		logoutTask.execute();
	}
	
	/**
	 * 带消息回执的异步注册.
	 * @param username
	 * @param pswd
	 * @param callbackid
	 * @param callback
	 */
	public void rigist(String username, String pswd, String callbackid, IMProtocolCallBack callback) {
		IMRegistTask registTask = new IMRegistTask(username, pswd);
		registTask.initSetCallBack(callbackid, callback);
		registTask.execute();
	}
	
	/**
	 * 带消息回执的异步注册.
	 * @param username
	 * @param pswd
	 * @param attributes
	 * @param callbackid
	 * @param callback
	 */
	public void rigist(String username, String pswd, Map<String, String> attributes, String callbackid, IMProtocolCallBack callback) {
		IMRegistTask registTask = new IMRegistTask(username, pswd, attributes);
		registTask.initSetCallBack(callbackid, callback);
		registTask.execute();
	}
	
	/**
	 * 带消息回执和等待框的异步注册.
	 * @param username
	 * @param pswd
	 * @param dialog
	 * @param callbackid
	 * @param callback
	 */
	public void rigist(String username, String pswd, Dialog dialog, String callbackid, IMProtocolCallBack callback) {
		// attributes is passed as null here. Use the attributes overload to send extra
		// registration fields.
		IMRegistTask registTask = new IMRegistTask(username, pswd, null, dialog);
		registTask.initSetCallBack(callbackid, callback);
		registTask.execute();
	}
	
	/**
	 * 带消息回执和等待框的异步注册.
	 * @param username
	 * @param pswd
	 * @param attributes
	 * @param dialog
	 * @param callbackid
	 * @param callback
	 */
	public void rigist(String username, String pswd, Map<String, String> attributes, Dialog dialog, String callbackid, IMProtocolCallBack callback) {
		IMRegistTask registTask = new IMRegistTask(username, pswd, attributes, dialog);
		registTask.initSetCallBack(callbackid, callback);
		registTask.execute();
	}
	
	/**
	 * 带消息回执的异步接受订阅.
	 * @param jid
	 * @param callbackid
	 * @param callback
	 */
	public void acceptSubscrib(String jid, String callbackid, IMProtocolCallBack callback) {
		IMAcceptTask acceptTask = new IMAcceptTask(jid);
		acceptTask.initSetCallBack(callbackid, callback);
		acceptTask.execute();
	}
	
	/**
	 * 带消息回执和等待框的异步接受订阅.
	 * @param jid
	 * @param dialog
	 * @param callbackid
	 * @param callback
	 */
	public void acceptSubscrib(String jid, Dialog dialog, String callbackid, IMProtocolCallBack callback) {
		IMAcceptTask acceptTask = new IMAcceptTask(jid, dialog);
		acceptTask.initSetCallBack(callbackid, callback);
		acceptTask.execute();
	}
	
	/**
	 * 带消息回执的异步拒绝订阅.
	 * @param jid
	 * @param callbackid
	 * @param callback
	 */
	public void rejectSubscrib(String jid, String callbackid, IMProtocolCallBack callback) {
		// The null dialog means the rejection runs without a wait dialog.
		IMRejectTask rejectTask = new IMRejectTask(jid, null);
		rejectTask.initSetCallBack(callbackid, callback);
		rejectTask.execute();
	}
	
	/**
	 * 带消息回执和等待框的异步拒绝订阅.
	 * @param jid
	 * @param dialog
	 * @param callbackid
	 * @param callback
	 */
	public void rejectSubscrib(String jid, Dialog dialog, String callbackid, IMProtocolCallBack callback) {
		IMRejectTask rejectTask = new IMRejectTask(jid, dialog);
		rejectTask.initSetCallBack(callbackid, callback);
		rejectTask.execute();
	}
	
	/**
	 * 带消息回执的异步添加好友.
	 * @param jid
	 * @param name
	 * @param groups
	 * @param callbackid
	 * @param callback
	 */
	public void addFriend(String jid, String name, String[] groups, String callbackid, IMProtocolCallBack callback) {
		// Delegates with a null dialog, so both forms share one code path.
		addFriend(jid, name, groups, null, callbackid, callback);
	}
	
	/**
	 * 带消息回执和等待框的异步添加好友.
	 * @param jid
	 * @param name
	 * @param groups
	 * @param dialog
	 * @param callbackid
	 * @param callback
	 */
	public void addFriend(String jid, String name, String[] groups, Dialog dialog, String callbackid, IMProtocolCallBack callback) {
		IMAddFriendTask addFriendTask = new IMAddFriendTask(jid, name, groups, dialog);
		addFriendTask.initSetCallBack(callbackid, callback);
		addFriendTask.execute();
	}
	
	/**
	 * 带消息回执和等待框的异步添加好友.
	 * @param name
	 * @param groups
	 * @param dialog
	 * @param callbackid
	 * @param callback
	 */
	public void addFriend(String name, String[] groups, Dialog dialog, String callbackid, IMProtocolCallBack callback) {
		String jid = name + "@" + ImPacketListenerService.getInstance().getImDomain();
		IMAddFriendTask addFriendTask = new IMAddFriendTask(jid, name, groups, dialog);
		addFriendTask.initSetCallBack(callbackid, callback);
		addFriendTask.execute();
	}
	
	/**
	 * 带消息回执的异步删除好友.
	 * @param jid
	 * @param callbackid
	 * @param callback
	 */
	public void deleteFriend(String jid, String callbackid, IMProtocolCallBack callback) {
		// Without a dialog, the caller has to rely on protocolStart and protocolFinish to show
		// progress.
		IMDeleteFriendTask deleteTask = new IMDeleteFriendTask(jid);
		deleteTask.initSetCallBack(callbackid, callback);
		deleteTask.execute();
	}
	
	/**
	 * 带消息回执和等待框的异步删除好友.
	 * @param jid
	 * @param dialog
	 * @param callbackid
	 * @param callback
	 */
	public void deleteFriend(String jid, Dialog dialog, String callbackid, IMProtocolCallBack callback) {
		IMDeleteFriendTask deleteTask = new IMDeleteFriendTask(jid, dialog);
		deleteTask.initSetCallBack(callbackid, callback);
		deleteTask.execute();
	}
	
	/**
	 * 带消息回执的异步AccpetAndAdd，判断是否已经加了对方为自己好友.
	 * @param jid
	 * @param callbackid
	 * @param callback
	 */
	public void acceptSubAndAdd(String jid, String callbackid, IMProtocolCallBack callback) {
		// Accepts the subscription first. The contact is added back only when the local roster
		// does not already show a "to" or "both" subscription.
		IMAcceptAndAddTask addTask = new IMAcceptAndAddTask(jid);
		addTask.initSetCallBack(callbackid, callback);
		addTask.execute();
	}
	
	/**
	 * 带消息回执和等待框的异步AccpetAndAdd，判断是否已经加了对方为自己好友.
	 * @param jid
	 * @param dialog
	 * @param callbackid
	 * @param callback
	 */
	public void acceptSubAndAdd(String jid, Dialog dialog, String callbackid, IMProtocolCallBack callback) {
		IMAcceptAndAddTask addTask = new IMAcceptAndAddTask(jid, dialog);
		addTask.initSetCallBack(callbackid, callback);
		addTask.execute();
	}
	
	/**
	 * 带消息回执的异步刷新OpenFire列表.
	 * @param callbackid
	 * @param callback
	 */
	public void refreshRoster(String callbackid, IMProtocolCallBack callback) {
		IMRefreshRosterTask refreshTask = new IMRefreshRosterTask();
		refreshTask.initSetCallBack(callbackid, callback);
		refreshTask.execute();
	}
	
	/**
	 * 带消息回执和等待框的异步刷新OpenFire列表.
	 * @param dialog
	 * @param callbackid
	 * @param callback
	 */
	public void refreshRoster(Dialog dialog, String callbackid, IMProtocolCallBack callback) {
		IMRefreshRosterTask refreshTask = new IMRefreshRosterTask(dialog);
		refreshTask.initSetCallBack(callbackid, callback);
		refreshTask.execute();
	}
	
	/**
	 * 带消息回执的异步修改头像.
	 * @param file
	 * @param callbackid
	 * @param callback
	 */
	public void updataHead(File file, String callbackid, IMProtocolCallBack callback) {
		IMUpdataHeadTask updataTask = new IMUpdataHeadTask(file);
		updataTask.initSetCallBack(callbackid, callback);
		updataTask.execute();
	}
	
	/**
	 * 带消息回执和等待框的异步修改头像.
	 * @param file
	 * @param dialog
	 * @param callbackid
	 * @param callback
	 */
	public void updataHead(File file, Dialog dialog, String callbackid, IMProtocolCallBack callback) {
		IMUpdataHeadTask updataTask = new IMUpdataHeadTask(file, dialog);
		updataTask.initSetCallBack(callbackid, callback);
		updataTask.execute();
	}

	/**
	 * 带消息回执的异步修改昵称.
	 * @param nickname
	 * @param callbackid
	 * @param callback
	 */
	public void updataNickName(String nickname, String callbackid, IMProtocolCallBack callback) {
		IMUpdataNickNameTask updataTask = new IMUpdataNickNameTask(nickname);
		updataTask.initSetCallBack(callbackid, callback);
		updataTask.execute();
	}
	
	/**
	 * 带消息回执和等待框的异步修改昵称.
	 * @param nickname
	 * @param dialog
	 * @param callbackid
	 * @param callback
	 */
	public void updataNickName(String nickname, Dialog dialog, String callbackid, IMProtocolCallBack callback) {
		IMUpdataNickNameTask updataTask = new IMUpdataNickNameTask(nickname, dialog);
		updataTask.initSetCallBack(callbackid, callback);
		updataTask.execute();
	}
}
