/*
 * Wraps the shared XMPP connection and local database held by ImPacketListenerService into one
 * entry point for account work: login and logout, registration, friend requests, roster edits,
 * vCard nickname and avatar, and a phone verification-code request. Almost every method fetches
 * the connection and database from that service on each call instead of caching them, so they
 * always act on whatever connection the service holds at that moment. Local queries are keyed by
 * the owner string that IMStringUtil.fromtJid derives from getUser(), and fall back to an empty
 * list, zero, null or "" when nobody is logged in. Failures are caught and turned into IMResult
 * values rather than thrown, except in serchUserinfo. login has to succeed before the roster and
 * vCard calls can reach the server as this user.
 */
package com.zenmelia.imsdk.protocol;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.zenmelia.imsdk.db.dao.IMChatMessageDao;
import com.zenmelia.imsdk.db.dao.IMGroupDao;
import com.zenmelia.imsdk.db.dao.IMRosterDao;
import com.zenmelia.imsdk.db.dao.IMSubscriptionDao;
import com.zenmelia.imsdk.db.dao.IMUserDao;
import com.zenmelia.imsdk.db.model.IMCodeModel;
import com.zenmelia.imsdk.db.model.IMGroupModel;
import com.zenmelia.imsdk.db.model.IMRosterModel;
import com.zenmelia.imsdk.db.model.IMSubscriptionModel;
import com.zenmelia.imsdk.db.model.IMUserModel;
import com.zenmelia.imsdk.result.IMResult;
import com.zenmelia.imsdk.service.ImPacketListenerService;
import com.zenmelia.imsdk.utils.IMStringUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Presence.Type;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.VCard;
import org.json.JSONException;
import org.json.JSONObject;

public class IMUserOperate {

	/**
	 * Lazily created single instance; it carries no other state, so methods share state only
	 * through ImPacketListenerService.
	 */
	private static IMUserOperate instance;

	private IMUserOperate() {

	}

	/**
	 * The unsynchronized check returns an existing instance cheaply, and the second check inside
	 * the lock stops two threads that both saw null from each creating one.
	 */
	public static IMUserOperate getInstance() {
		if (instance != null) {
			return instance;
		} else {
			synchronized (IMUserOperate.class) {
				if (instance == null) {
					instance = new IMUserOperate();
				}
			}
			return instance;
		}
	}

	/**
	 * 功能描述：登录服务器
	 * 
	 * @param _username
	 *            用户
	 * @param _password
	 *            密码
	 * @return IMResult 登录结果
	 * 
	 */

	public IMResult login(String _username, String _password) {
		IMXMPPConnection conncetion = ImPacketListenerService.getInstance()
				.getMconnection();
		try {
			// The service's per-user state is reset for the incoming user first, so the database
			// work and listeners that follow run for this user.
			if (ImPacketListenerService.getInstance() != null
					&& _username != null) {
				ImPacketListenerService.getInstance().resetService(_username);
			}
			// Before the new session starts, stored roster states are reset and every message
			// still marked as sending is set to "fail", so no message stays in the sending state
			// across sessions.
			IMRosterDao.getInstance().resetUserState(
					ImPacketListenerService.getInstance().getmDataBase());
			IMChatMessageDao.getInstance().updataSendingMessageState(
					ImPacketListenerService.getInstance().getmDataBase(),
					"fail");
			// setIslogout(false) runs only after login returns normally; on any failure the flag
			// is left as logoff set it.
			conncetion.login(_username, _password);
			conncetion.setIslogout(false);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			// The message is compared exactly: a login on an already logged-in connection maps to
			// the loged result and keeps the connection, while any other IllegalStateException is
			// treated as a dead link and the connection is dropped through logoff.
			if (e.getMessage().equals("Already logged in to server.")) {
				return IMResult.loged(e.getMessage());
				// 已经登录过
			} else {
				// 链接无效
				logoff();
				return IMResult.connetFail(e.getMessage());
			}
		} catch (XMPPException e) {
			e.printStackTrace();
			logoff();
			// logoff has already closed the connection for every XMPPException. A message starting
			// with "SASL authentication" maps to logingfail; any other one gives a generic failure
			// carrying the message.
			if (e.getMessage() != null
					&& e.getMessage().startsWith("SASL authentication")) {
				// 密码错误
				return IMResult.logingfail(e.getMessage());
			} else {
				return new IMResult(false, "登录失败", e.getMessage());
			}
		}
		// The user's own profile is pulled from the vCard and cached locally; refushUserinfo
		// swallows its own errors, so a profile failure never turns a successful login into a
		// failure.
		refushUserinfo(getNowUser());
		return IMResult.successResult();
	}

	/**
	 * 断开服务
	 */

	public IMResult logoff() {
		IMXMPPConnection conncetion = ImPacketListenerService.getInstance()
				.getMconnection();
		try {
			// The logout flag is set before the connection check, so it is set even when the
			// connection was already closed.
			conncetion.setIslogout(true);
			if (conncetion.isConnected()) {
				conncetion.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception yields unknowError, with the logout flag already set.
			return IMResult.unknowError(e.getMessage());
		}
		return IMResult.successResult();
	}

	/**
	 * 注册新账户
	 * 
	 * 
	 * @param _username
	 *            用户
	 * @param _password
	 *            密码
	 */

	public IMResult rigist(String _username, String _password) {
		// Passing null attributes selects the two-argument createAccount path below.
		return rigist(_username, _password, null);
	}

	/**
	 * 注册新账户
	 * 
	 * 
	 * @param _username
	 *            用户
	 * @param _password
	 *            密码
	 */

	public IMResult rigist(String _username, String _password,
			Map<String, String> attributes) {
		XMPPConnection conncetion = ImPacketListenerService.getInstance()
				.getMconnection();
		// Registration only needs an open connection, not a logged-in one, so it connects on
		// demand; a connect failure returns connetFail before any account call is made.
		if (!conncetion.isConnected()) {
			try {
				conncetion.connect();
			} catch (XMPPException e) {
				e.printStackTrace();
				return IMResult.connetFail(e.getMessage());
			}
		}
		AccountManager accountmanger = conncetion.getAccountManager();
		// When attributes are given they are sent with the registration; both branches map an
		// XMPPException to registfaile.
		if (attributes != null) {
			try {
				accountmanger.createAccount(_username, _password, attributes);
			} catch (XMPPException e) {
				e.printStackTrace();
				return IMResult.registfaile(e.getMessage());
			}
		} else {
			try {
				accountmanger.createAccount(_username, _password);
			} catch (XMPPException e) {
				e.printStackTrace();
				return IMResult.registfaile(e.getMessage());
			}
		}
		return IMResult.successResult();
	}

	/**
	 * 同意添加好友
	 * 
	 * @param jid
	 *            jid
	 */

	public IMResult acceptSubscrib(String jid) {
		// 同意加为好友
		Presence response = new Presence(Type.subscribed);
		// The subscribed presence grants jid permission to see this user's presence.
		response.setTo(jid);
		try {
			ImPacketListenerService.getInstance().getMconnection()
					.sendPacket(response);
			// The local subscription record is updated only when logged in, keyed by the requester
			// and the owner, and marked "accept"; if sendPacket throws, the record is left
			// unchanged.
			String user = ImPacketListenerService.getInstance().getMconnection().getUser();
			if (user != null) {
				IMSubscriptionModel subModel = new IMSubscriptionModel();
				subModel.setFromjid(jid);
				subModel.setOwnerjid(IMStringUtil.fromtJid(user));
				subModel.setType(Type.subscribed.name());
				subModel.setState("accept");
				IMSubscriptionDao.getInstance().updataSubscription(
						ImPacketListenerService.getInstance().getmDataBase(), subModel);
			}
		} catch (IllegalStateException e) {
			// IllegalStateException from sending on a closed connection maps to connetFail; the
			// other two branches both give unknowError.
			e.printStackTrace();
			return IMResult.connetFail(e.getMessage());
		} catch (NullPointerException e) {
			e.printStackTrace();
			return IMResult.unknowError(e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			return IMResult.unknowError(e.getMessage());
		}
		return IMResult.successResult();
	}

	/**
	 * 拒绝添加好友
	 * 
	 * @param jid
	 *            jid
	 */

	public IMResult rejectSubscrib(String jid) {
		IMRosterModel friend = IMRosterDao.getInstance()
				.queryUserByJid(
						ImPacketListenerService.getInstance().getmDataBase(),
						jid, IMStringUtil.fromtJid(IMUserOperate.getInstance().getNowUser()));
		// The unsubscribed presence is sent only when no local roster row exists or its
		// subscription is neither "from" nor "both". For example, "to" sends the packet, while
		// "both" sends nothing and still returns success. No local subscription record is touched
		// here.
		if (friend == null || !(friend.getSubscription().equals("from")
				|| friend.getSubscription().equals("both"))) {
			// 拒绝加为好友
			Presence response = new Presence(Type.unsubscribed);
			response.setTo(jid);
			try {
				ImPacketListenerService.getInstance().getMconnection().sendPacket(response);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				return IMResult.connetFail(e.getMessage());
			} catch (NullPointerException e) {
				e.printStackTrace();
				return IMResult.unknowError(e.getMessage());
			} catch (Exception e) {
				e.printStackTrace();
				return IMResult.unknowError(e.getMessage());
			}
		}
		return IMResult.successResult();
	}

	/**
	 * 添加好友
	 * 
	 * @param jid
	 *            jid
	 */

	public IMResult addFriend(String jid) {
		// All three addFriend overloads share this guard: if the local roster already shows "to"
		// or "both", they return failure without contacting the server. When not logged in, the
		// guard is skipped and the request goes straight to the roster.
		String user = ImPacketListenerService.getInstance().getMconnection()
				.getUser();
		if (user != null) {
			IMRosterModel model = IMRosterDao.getInstance().queryUserByJid(
					ImPacketListenerService.getInstance().getmDataBase(), jid,
					IMStringUtil.fromtJid(user));
			if (model != null && model.getSubscription() != null) {
				if (model.getSubscription().equals("to")
						|| model.getSubscription().equals("both")) {
					return new IMResult(false, "已经是你的好友了");
				}
			}
		}

		Roster ros = ImPacketListenerService.getInstance().getMconnection()
				.getRoster();
		if (ros != null) {
			try {
				// createEntry adds the contact to the server roster and asks for a subscription;
				// null name and groups leave the entry unnamed and ungrouped.
				ros.createEntry(jid, null, null);
			} catch (Exception e) {
				e.printStackTrace();
				return IMResult.unknowError(e.getMessage());
			}
			return IMResult.successResult();
		} else {
			// A null roster is reported as a connection failure with an empty message.
			return IMResult.connetFail("");
		}

	}

	/**
	 * 删除好友
	 * 
	 * @param jid
	 *            jid
	 */
	public IMResult deleteFriend(String jid) {
		Roster ros = ImPacketListenerService.getInstance().getMconnection()
				.getRoster();
		if (ros != null) {
			try {
				// A jid with no roster entry is skipped and still reported as success.
				RosterEntry entry = ros.getEntry(jid);
				if (entry != null) {
					ros.removeEntry(entry);
				}
			} catch (Exception e) {
				e.printStackTrace();
				return IMResult.unknowError(e.getMessage());
			}
			return IMResult.successResult();
		} else {
			return IMResult.connetFail("");
		}
	}

	/**
	 * 添加好友
	 * 
	 * @param jid
	 *            jid
	 */

	public IMResult addFriend(String jid, String name) {
		// Same guard as the one-argument overload; name becomes the roster entry's display name.
		String user = ImPacketListenerService.getInstance().getMconnection()
				.getUser();
		if (user != null) {
			IMRosterModel model = IMRosterDao.getInstance().queryUserByJid(
					ImPacketListenerService.getInstance().getmDataBase(), jid,
					IMStringUtil.fromtJid(user));
			if (model != null && model.getSubscription() != null) {
				if (model.getSubscription().equals("to")
						|| model.getSubscription().equals("both")) {
					return new IMResult(false, "已经是你的好友了");
				}
			}
		}
		Roster ros = ImPacketListenerService.getInstance().getMconnection()
				.getRoster();
		if (ros != null) {
			try {
				ros.createEntry(jid, name, null);
			} catch (Exception e) {
				e.printStackTrace();
				return IMResult.unknowError(e.getMessage());
			}
			return IMResult.successResult();
		} else {
			return IMResult.connetFail("");
		}

	}

	/**
	 * 添加好友
	 * 
	 * @param jid
	 *            jid
	 */

	public IMResult addFriend(String jid, String name, String[] groups) {
		String user = ImPacketListenerService.getInstance().getMconnection()
				.getUser();
		if (user != null) {
			IMRosterModel model = IMRosterDao.getInstance().queryUserByJid(
					ImPacketListenerService.getInstance().getmDataBase(), jid,
					IMStringUtil.fromtJid(user));
			if (model != null && model.getSubscription() != null) {
				if (model.getSubscription().equals("to")
						|| model.getSubscription().equals("both")) {
					return new IMResult(false, "已经是你的好友了");
				}
			}
		}
		Roster ros = ImPacketListenerService.getInstance().getMconnection()
				.getRoster();
		if (ros != null) {
			try {
				// The groups array is passed as is; null places the entry in no group.
				ros.createEntry(jid, name, groups);
			} catch (Exception e) {
				e.printStackTrace();
				return IMResult.unknowError(e.getMessage());
			}
			return IMResult.successResult();
		} else {
			return IMResult.connetFail("");
		}

	}

	/**
	 * 刷新好友列表
	 * 
	 * @return success 查询成功 fail 查询失败
	 */
	public IMResult refreshRoster() {
		Roster ros = ImPacketListenerService.getInstance().getMconnection()
				.getRoster();
		if (ros != null) {
			try {
				// Success means only that the reload request raised no exception; no entries are
				// returned here.
				ros.reload();
			} catch (Exception e) {
				e.printStackTrace();
				return IMResult.unknowError(e.getMessage());
			}
			return IMResult.successResult();
		} else {
			return IMResult.connetFail("");
		}
	}

	/**
	 * 返回新朋友数量
	 */
	public int getNewFriendCount() {
		String user = ImPacketListenerService.getInstance().getMconnection()
				.getUser();
		if (user != null) {
			// The count comes from the subscription DAO for this owner; it is 0 when logged out.
			return IMSubscriptionDao.getInstance().getSubCount(
					ImPacketListenerService.getInstance().getmDataBase(),
					IMStringUtil.fromtJid(user));
		}
		return 0;
	}

	/**
	 * 返回新朋友
	 */
	public List<IMSubscriptionModel> getNewFriends() {
		String user = ImPacketListenerService.getInstance().getMconnection()
				.getUser();
		if (user != null) {
			// A new empty list is returned when logged out, so callers never receive null.
			return IMSubscriptionDao.getInstance().queryWaitByJid(
					ImPacketListenerService.getInstance().getmDataBase(),
					IMStringUtil.fromtJid(user));
		}
		return new ArrayList<IMSubscriptionModel>();
	}

	/**
	 * 清空新朋友
	 */
	public void getCleanNewFriends() {
		String user = ImPacketListenerService.getInstance().getMconnection()
				.getUser();
		if (user != null) {
			// Despite its name, this method returns nothing. It deletes every stored subscription
			// row for this owner locally and sends nothing to the server.
			IMSubscriptionDao.getInstance().deleteForJid(
					ImPacketListenerService.getInstance().getmDataBase(),
					IMStringUtil.fromtJid(user));
		}
	}

	/**
	 * 查询当前所有群
	 * 
	 * @return 群列表
	 */
	public List<IMGroupModel> getGroups() {
		String user = ImPacketListenerService.getInstance().getMconnection()
				.getUser();
		if (user != null) {
			// Groups are read only from the local database; nothing is fetched from the server.
			return IMGroupDao.getInstance().queryGroupsByJid(
					ImPacketListenerService.getInstance().getmDataBase(),
					IMStringUtil.fromtJid(user));
		}
		return new ArrayList<IMGroupModel>();
	}

	/**
	 * 查询好友
	 * 
	 * @return 好友列表
	 */

	public List<IMRosterModel> getFriends(String key) {
		String user = ImPacketListenerService.getInstance().getMconnection()
				.getUser();
		if (user != null) {
			// A null or empty key lists every friend of this owner; any other key goes to
			// serchUsersByJid as a filter.
			if (TextUtils.isEmpty(key)) {
				return IMRosterDao.getInstance().queryUsersByJid(
						ImPacketListenerService.getInstance().getmDataBase(),
						IMStringUtil.fromtJid(user));
			} else {
				return IMRosterDao.getInstance().serchUsersByJid(
						ImPacketListenerService.getInstance().getmDataBase(),
						key, IMStringUtil.fromtJid(user));
			}
		}
		return new ArrayList<IMRosterModel>();
	}

	/**
	 * 查询好友
	 * 
	 * @return 好友
	 */
	public IMRosterModel getFriend(String frindjid) {
		String user = ImPacketListenerService.getInstance().getMconnection()
				.getUser();
		if (user != null) {
			// null means either logged out or no matching row; callers cannot tell the two apart.
			return IMRosterDao.getInstance().queryUserByJid(
					ImPacketListenerService.getInstance().getmDataBase(),
					frindjid, IMStringUtil.fromtJid(user));
		}
		return null;
	}

	/**
	 * 当前登录用户
	 * 
	 * @return 当前登录用户
	 */
	public String getNowUser() {
		String user = ImPacketListenerService.getInstance().getMconnection()
				.getUser();
		// Returns "" when logged out. rejectSubscrib, updataHead and updataNickName use this value
		// as the owner or jid key.
		if (user != null) {
			return IMStringUtil.fromtJid(user);
		}
		return "";
	}

	/**
	 * 获取某一个好友的信息
	 * 
	 * @return 返回好友model
	 */
	public IMRosterModel getRosterForUser(String jid) {
		String user = ImPacketListenerService.getInstance().getMconnection()
				.getUser();
		if (user != null) {
			// Runs the same query as getFriend.
			return IMRosterDao.getInstance().queryUserByJid(
					ImPacketListenerService.getInstance().getmDataBase(), jid,
					IMStringUtil.fromtJid(user));
		}
		return null;
	}

	/**
	 * 功能描述：获取某一个用户头像
	 * 
	 * @param jid
	 * @return Bitmap
	 */
	public Bitmap getUserImage(String jid) {
		Bitmap ic = null;
		File file;
		IMUserModel user = IMUserDao.getInstance().getUser(
				ImPacketListenerService.getInstance().getmDataBase(), jid);
		String filepath;
		if (user != null && user.getPhoto() != null) {
			filepath = ImPacketListenerService.getInstance().getFilepath()
					+ File.separator + jid + user.getPhoto();
			file = new File(filepath);
			// If the canonical path lands outside the avatar folder, for example because jid
			// contains "..", the method returns null before any read, write or delete.
			if (!isInAvatarFolder(file)) {
				return null;
			}
		} else {
			if (user == null) {
				user = new IMUserModel();
				user.setJid(jid);
			}
			filepath = ImPacketListenerService.getInstance().getFilepath()
					+ File.separator + jid;
			file = new File(filepath);
			if (!isInAvatarFolder(file)) {
				return null;
			}
			// When no photo name is stored, any file at filepath/jid is deleted, so this branch
			// always goes on to the vCard fetch.
			if (file.exists()) {
				file.delete();
			}
		}
		if (file.exists()) {
			try {
				// decodeFile returns null for data it cannot decode; that null falls through to
				// the vCard fetch instead of being returned.
				ic = BitmapFactory.decodeFile(filepath);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (ic != null) {
				return ic;
			}
		}
		try {
			VCard vcard = new VCard();
			// load is a blocking server round trip for jid's vCard.
			vcard.load(ImPacketListenerService.getInstance().getMconnection(),
					jid);
			if (vcard != null && vcard.getAvatar() != null) {
				// The nickname is saved back only when it is non-empty and the vCard also has an
				// avatar.
				if (!TextUtils.isEmpty(vcard.getNickName())) {
					user.setNickName(vcard.getNickName());
					IMUserDao.getInstance().updataUser(
							ImPacketListenerService.getInstance()
									.getmDataBase(), user);
				}
				ByteArrayInputStream bais = new ByteArrayInputStream(
						vcard.getAvatar());
				ic = BitmapFactory.decodeStream(bais);
				// The avatar is re-encoded as PNG at quality 100 into the same path that is read
				// above, so the next call for a jid with a stored photo name can be served from
				// disk. Any exception here is caught below, and ic is returned even if it was
				// already decoded.
				file.createNewFile();
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(file);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				ic.compress(CompressFormat.PNG, 100, fos);
				try {
					fos.flush();
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				ic = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ic;
	}

	/**
	 * 功能描述：更新个人头像
	 * 
	 * @param file
	 *            头像文件
	 */
	public IMResult updataHead(File file) {
		// Own vCard is loaded first so that saving keeps its other fields, and only the photo is
		// replaced with the file's bytes.
		XMPPConnection conncetion = ImPacketListenerService.getInstance()
				.getMconnection();
		VCard vcard;
		if (file != null && file.exists()) {
			vcard = new VCard();
			try {
				vcard.load(conncetion);
			} catch (XMPPException e) {
				e.printStackTrace();
				return IMResult.unknowError(e.getMessage());
			}
			byte[] bytes;
			try {
				// The whole file is read into memory in one array.
				bytes = getFileBytes(file);
			} catch (IOException e) {
				e.printStackTrace();
				return IMResult.unknowError(e.getMessage());
			}
			// The same Base64 text is set as the avatar, the encoded image and a PHOTO field typed
			// image/jpg whatever the file's real format; the final true sends the embedded tags
			// unescaped.
			String encodedImage = StringUtils.encodeBase64(bytes);
			vcard.setAvatar(bytes, encodedImage);
			vcard.setEncodedImage(encodedImage);
			vcard.setField(
					"PHOTO",
					"<TYPE>image/jpg</TYPE><BINVAL>" + encodedImage
							+ "</BINVAL>", true);
			try {
				vcard.save(conncetion);
				// The local record changes only after the server save succeeds. Only the file name
				// is stored as photo, and getUserImage appends it to filepath + separator + jid.
				IMUserModel user = IMUserDao.getInstance().getUser(
						ImPacketListenerService.getInstance().getmDataBase(),
						getInstance().getNowUser());
				if (user == null) {
					user = new IMUserModel();
				}
				user.setNickName(vcard.getNickName());
				user.setJid(getInstance().getNowUser());
				user.setPhoto(file.getName());
				IMUserDao.getInstance().updataUser(
						ImPacketListenerService.getInstance().getmDataBase(), user);
			} catch (XMPPException e) {
				e.printStackTrace();
				return IMResult.unknowError(e.getMessage());
			}
		} else {
			// Covers both a null file and a path that does not exist.
			return IMResult.unknowError("文件不存在");
		}
		return IMResult.successResult();
	}

	/**
	 * Canonical paths resolve ".", ".." and symbolic links, so the test reflects where the file
	 * really lives. The trailing separator stops a sibling folder that shares a prefix from
	 * passing: base "/data/av/" rejects "/data/avx/a". Any IOException counts as outside.
	 */
	private boolean isInAvatarFolder(File file) {
		try {
			String basePath = new File(ImPacketListenerService.getInstance()
					.getFilepath() + File.separator).getCanonicalPath();
			if (!basePath.endsWith(File.separator)) {
				basePath = basePath + File.separator;
			}
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	private byte[] getFileBytes(File file) throws IOException {
		BufferedInputStream bis = null;
		try {
			bis = new BufferedInputStream(new FileInputStream(file));
			// The buffer is sized by file.length(), and one read must fill it or an IOException is
			// thrown. An empty file gives length 0; read returns 0, which matches, so an empty
			// array is returned.
			int length = (int) file.length();
			byte[] buffer = new byte[length];
			int readBytes = bis.read(buffer);
			if (readBytes != buffer.length) {
				throw new IOException("Entire file not read");
			}
			return buffer;
		} finally {
			if (bis != null) {
				// The stream is closed in finally on every path, including the short-read
				// exception.
				bis.close();
			}
		}
	}

	public IMUserModel getUserInfo(String jid) {
		// Reads only the local database, with no network call.
		return IMUserDao.getInstance().getUser(
				ImPacketListenerService.getInstance().getmDataBase(), jid);
	}

	public IMUserModel refushUserinfo(String jid) {
		// Always returns a model, created with just the jid when none is stored. The nickname
		// comes from the vCard when non-empty, otherwise from IMStringUtil.getName(jid), and is
		// saved either way. Network errors are swallowed, so the result may carry only local data.
		IMUserModel user = IMUserDao.getInstance().getUser(ImPacketListenerService.getInstance().getmDataBase(), jid);
		if (user == null){
			user = new IMUserModel();
			user.setJid(jid);
		}
		try {
			VCard vcard = new VCard();
			vcard.load(ImPacketListenerService.getInstance().getMconnection(),
					jid);
			if (vcard != null) {
				if (!TextUtils.isEmpty(vcard.getNickName())) {
					user.setNickName(vcard.getNickName());
					IMUserDao.getInstance().updataUser(
							ImPacketListenerService.getInstance()
									.getmDataBase(), user);
				} else {
					user.setNickName(IMStringUtil.getName(jid));
					IMUserDao.getInstance().updataUser(
							ImPacketListenerService.getInstance().getmDataBase(), user);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return user;
	}

	/**
	 * Unlike refushUserinfo, this starts from a fresh model, so the one passed to updataUser
	 * carries only jid and nickname. Errors are logged and rethrown to the caller.
	 */
	public IMUserModel serchUserinfo(String jid) throws XMPPException, Exception{
		try {
			VCard vcard = new VCard();
			vcard.load(ImPacketListenerService.getInstance().getMconnection(), jid);
			IMUserModel user = new IMUserModel();
			user.setJid(jid);
			if (!TextUtils.isEmpty(vcard.getNickName())) {
				user.setNickName(vcard.getNickName());
				IMUserDao.getInstance().updataUser(ImPacketListenerService.getInstance().getmDataBase(), user);
			} else {
				user.setNickName(IMStringUtil.getName(jid));
				IMUserDao.getInstance().updataUser(ImPacketListenerService.getInstance().getmDataBase(), user);
			}
			return user;
		} catch (XMPPException e) {
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	public IMResult updataNickName(String nickname) {
		XMPPConnection conncetion = ImPacketListenerService.getInstance()
				.getMconnection();
		VCard vcard = new VCard();
		try {
			// Own vCard is loaded first so that only the nickname changes when it is saved back.
			vcard.load(conncetion);
		} catch (XMPPException e) {
			e.printStackTrace();
			return IMResult.unknowError(e.getMessage());
		}
		vcard.setNickName(nickname);
		try {
			vcard.save(conncetion);
			// The local row is written only after the server save succeeds, and is created with
			// the current user's jid when none exists.
			IMUserModel user = IMUserOperate.getInstance().getUserInfo(IMUserOperate.getInstance().getNowUser());
			if (user==null){
				user = new IMUserModel();
				user.setJid(IMUserOperate.getInstance().getNowUser());
			}
			user.setNickName(nickname);
			IMUserDao.getInstance().updataUser(ImPacketListenerService.getInstance().getmDataBase(), user);
		} catch (XMPPException e) {
			e.printStackTrace();
			return IMResult.unknowError(e.getMessage());
		}
		return IMResult.successResult();
	}

	/**
	 * 获取验证码
	 * 
	 * @param appkey
	 * @param phone
	 */
	public IMCodeModel getCode(String appkey, String phone) {
		// Sends appKey and phone as query parameters of a GET request and parses code and
		// serial_number from a JSON reply.
		String httpUrl = "https://www.sms-gateway.example/ws/sendValidMessage?appKey="
				+ appkey + "&phone=" + phone;
		HttpGet httpRequest = new HttpGet(httpUrl);
		HttpClient httpclient = new DefaultHttpClient();
		HttpResponse httpResponse;
		try {
			httpResponse = httpclient.execute(httpRequest);
			String strResult = EntityUtils.toString(httpResponse.getEntity());
			IMCodeModel model = new IMCodeModel();
			// The HTTP status is always recorded. On a non-200 status or unparseable JSON, the
			// model carries only that status; for example, 500 gives httpcode 500 and no code.
			// null is returned only when execute or reading the body throws.
			model.setHttpcode(httpResponse.getStatusLine().getStatusCode());
			if (httpResponse.getStatusLine().getStatusCode() == 200
					&& strResult != null) {
				try {
					JSONObject jonobject = new JSONObject(strResult);
					model.setCode(jonobject.getInt("code"));
					model.setSerial_number(jonobject.getString("serial_number"));
					return model;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return model;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Shutdown runs in finally on every path, so each call creates and disposes its own
			// client.
			httpclient.getConnectionManager().shutdown();
		}

		return null;
	}
}
