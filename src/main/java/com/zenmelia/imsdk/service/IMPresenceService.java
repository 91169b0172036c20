/*
 * Turns incoming XMPP presence stanzas into local database rows and app broadcasts. init registers
 * one listener on the connection, filtered to Presence packets. The listener routes subscribe
 * requests to receiveSubscribe and available or unavailable presences to the two user-state
 * handlers, and does nothing for other types. A request from a roster contact with subscription
 * to, from or both is answered at once; any other request is stored as pending and announced. The
 * state handlers write through the database held by the ImPacketListenerService instance and end
 * with a user-state broadcast.
 */
package com.zenmelia.imsdk.service;

import android.app.Service;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zenmelia.imsdk.db.dao.IMRosterDao;
import com.zenmelia.imsdk.db.dao.IMSubscriptionDao;
import com.zenmelia.imsdk.db.dao.IMUserDao;
import com.zenmelia.imsdk.db.model.IMRosterModel;
import com.zenmelia.imsdk.db.model.IMSubscriptionModel;
import com.zenmelia.imsdk.db.model.IMUserModel;
import com.zenmelia.imsdk.protocol.IMUserOperate;
import com.zenmelia.imsdk.protocol.IMXMPPConnection;
import com.zenmelia.imsdk.utils.IMBoradcastUtil;
import com.zenmelia.imsdk.utils.IMStringUtil;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;

public class IMPresenceService {

	/**
	 * Singleton DAO for pending friend requests; it is written only in receiveSubscribe.
	 */
	private IMSubscriptionDao subDao = IMSubscriptionDao.getInstance();
	/**
	 * Used only to get the logged-in user's JID when a presence arrives without a to address.
	 */
	private Connection connection;
	private Service service;
	/**
	 * Database for pending requests; ImPacketListenerService.resetService replaces it with the
	 * per-user database.
	 */
	private SQLiteDatabase mDataBase;

	public void init(final Service service, SQLiteDatabase mDataBase,
			IMXMPPConnection connection) {
		this.service = service;
		this.mDataBase = mDataBase;
		this.connection = connection;
		// The filter passed with the listener selects Presence packets, and the cast below relies
		// on it.
		connection.addDefaultPacketListener(new PacketListener() {

			@Override
			public void processPacket(Packet packet) {
				Presence presence = (Presence) packet;
				if (presence.getType() == Presence.Type.subscribe) {
					receiveSubscribe(presence);
				} else if (presence.getType() == Presence.Type.available) {
					userAvailable(presence);
				} else if (presence.getType() == Presence.Type.unavailable) {
					userUnavailable(presence);
				}
			}
		}, new PacketTypeFilter(Presence.class));

	}

	/**
	 * 处理好友请求
	 * 
	 * @param presence
	 */
	public void receiveSubscribe(Presence presence) {
		// The sender is looked up on the roster by IMStringUtil.fromtJid of the from address.
		IMRosterModel friend = IMUserOperate.getInstance().getFriend(
				IMStringUtil.fromtJid(presence.getFrom()));
		// The null check comes first, so getSubscription is only called on an existing roster
		// entry.
		if (friend != null
				&& (friend.getSubscription().equals("to")
						|| friend.getSubscription().equals("from") || friend
						.getSubscription().equals("both"))) {
			// 已经有订阅关系，直接回复通过。
			if (friend.getSubscription().equals("to")) {
				// All three branches accept the request; only the from branch also calls
				// addFriend.
				IMUserOperate.getInstance().acceptSubscrib(friend.getJid());
			} else if (friend.getSubscription().equals("from")) {
				IMUserOperate.getInstance().acceptSubscrib(friend.getJid());
				IMUserOperate.getInstance().addFriend(friend.getJid());
			} else {
				IMUserOperate.getInstance().acceptSubscrib(friend.getJid());
			}
		} else {
			// 保存待处理的好友请求并通知。
			IMSubscriptionModel model = new IMSubscriptionModel();
			// The full from and to addresses are stored as received, not the fromtJid form used
			// for the lookup above.
			model.setFromjid(presence.getFrom());
			model.setOwnerjid(presence.getTo());
			model.setType(presence.getType().name());
			// wait marks the request as pending; when called from the listener the stored type is
			// always subscribe.
			model.setState("wait");
			subDao.updataSubscription(mDataBase, model);
			// The broadcast is sent after the row is saved, so receivers that query the table see
			// the new request.
			IMBoradcastUtil.getInstance().sendNewSubscribeAction(service);
		}
	}

	/**
	 * 处理用户状态改变在线
	 * 
	 * @param presence
	 */
	public void userAvailable(Presence presence) {
		IMRosterModel model = new IMRosterModel();
		model.setJid(presence.getFrom());
		if (!TextUtils.isEmpty(presence.getTo())) {
			model.setOwnerjid(presence.getTo());
		} else { // 有可能to的值为空，一旦为空，则使用当前登录用户的jid。
			model.setOwnerjid(connection.getUser());
		}
		model.setOnline(true);
		if (!TextUtils.isEmpty(presence.getStatus())) {
			model.setState(presence.getStatus());
		} else {
			model.setState("在线");
		}
		// This uses the service's database, not the mDataBase field; resetService gives both the
		// same database.
		IMRosterDao.getInstance().updataState(
				ImPacketListenerService.getInstance().getmDataBase(), model);
		// A null result means the presence has no vcard-temp:x:update extension, and the user
		// table is left alone. An extension with an empty photo value still writes the user row,
		// but keeps any stored photo.
		if (getPhoto(presence) != null) {
			// When the user is unknown, a new row is keyed by the full from address.
			IMUserModel user = IMUserOperate.getInstance().getUserInfo(
					IMStringUtil.fromtJid(presence.getFrom()));
			if (user == null) {
				user = new IMUserModel();
				user.setJid(presence.getFrom());
			}
			if (!TextUtils.isEmpty(getPhoto(presence))) {
				user.setPhoto(getPhoto(presence));
			}
			IMUserDao.getInstance().updataUser(
					ImPacketListenerService.getInstance().getmDataBase(), user);
		}
		IMBoradcastUtil.getInstance().sendUserStateAction(service);
	}

	/**
	 * 处理用户状态改变离线
	 * 
	 * @param presence
	 */
	public void userUnavailable(Presence presence) {
		// Only the online flag is cleared; the stored status text and photo are left as they were.
		IMRosterModel model = new IMRosterModel();
		model.setJid(presence.getFrom());
		if (!TextUtils.isEmpty(presence.getTo())) {
			model.setOwnerjid(presence.getTo());
		} else { // 有可能to的值为空，一旦为空，则使用当前登录用户的jid。
			model.setOwnerjid(connection.getUser());
		}
		model.setOnline(false);
		IMRosterDao.getInstance().updataState(
				ImPacketListenerService.getInstance().getmDataBase(), model);
		IMBoradcastUtil.getInstance().sendUserStateAction(service);
	}

	/**
	 * The photo hash of the presence's vcard-temp:x:update extension, or null without one.
	 */
	private static String getPhoto(Presence presence) {
		// getExtension returns null when the presence has no such element, which the null check
		// below handles.
		DefaultPacketExtension update = (DefaultPacketExtension) presence.getExtension("x",
				"vcard-temp:x:update");
		return update == null ? null : update.getValue("photo");
	}

	public SQLiteDatabase getmDataBase() {
		return mDataBase;
	}

	/**
	 * Called by ImPacketListenerService.resetService after it opens the per-user database.
	 */
	public void setmDataBase(SQLiteDatabase mDataBase) {
		this.mDataBase = mDataBase;
	}

}
