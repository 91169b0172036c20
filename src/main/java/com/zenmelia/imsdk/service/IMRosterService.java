/*
 * Mirrors the server roster into local roster, group and user tables. init registers a listener
 * for RosterPacket IQs. A result IQ rebuilds the roster in initRosterData, and a set IQ applies
 * per-item changes in updataRosterData; other IQ types are ignored. Both paths keep only items
 * whose subscription is to, from or both, and store each group membership as its own group row.
 * Both send one roster-refresh broadcast when they finish, and the rows they write take their
 * owner JID from getTojid.
 */
package com.zenmelia.imsdk.service;

import android.app.Service;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zenmelia.imsdk.db.dao.IMGroupDao;
import com.zenmelia.imsdk.db.dao.IMRosterDao;
import com.zenmelia.imsdk.db.dao.IMUserDao;
import com.zenmelia.imsdk.db.model.IMGroupModel;
import com.zenmelia.imsdk.db.model.IMRosterModel;
import com.zenmelia.imsdk.db.model.IMUserModel;
import com.zenmelia.imsdk.protocol.IMXMPPConnection;
import com.zenmelia.imsdk.utils.IMBoradcastUtil;
import com.zenmelia.imsdk.utils.IMStringUtil;

import java.util.List;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.RosterPacket;

public class IMRosterService {

	private Service service;
	private SQLiteDatabase mDataBase;
	private IMRosterDao rosterDao = IMRosterDao.getInstance();
	private IMGroupDao groupDao = IMGroupDao.getInstance();

	public void init(final Service service, SQLiteDatabase mDataBase,
			IMXMPPConnection connection) {
		this.service = service;
		this.mDataBase = mDataBase;
		connection.addDefaultPacketListener(new PacketListener() {
			@Override
			public void processPacket(Packet packet) {
				// The cast relies on the PacketTypeFilter for RosterPacket that is passed with
				// this listener.
				RosterPacket roster = (RosterPacket) packet;
				if (roster.getType() == IQ.Type.RESULT) {
					initRosterData(roster);
				} else if (roster.getType() == IQ.Type.SET) {
					updataRosterData(roster);
				}
			}

		}, new PacketTypeFilter(RosterPacket.class));
	}

	/**
	 * 用来初始化好友数据的
	 * 
	 * @param roster
	 */
	public void initRosterData(RosterPacket roster) {
		// The snapshot of old rows must be queried before rosterDao.clear runs. Otherwise the
		// online state copied below would already be gone.
		groupDao.clear(mDataBase, roster.getTo());
		List<IMRosterModel> omodels = IMRosterDao.getInstance()
				.queryUsersByJidAll(mDataBase, roster.getTo());
		rosterDao.clear(mDataBase, roster.getTo());
		// Items of type none or remove are skipped, so the rebuilt table holds only contacts with
		// to, from or both.
		for (RosterPacket.Item item : roster.getRosterItems()) {
			if (item.getItemType() == RosterPacket.ItemType.to
					|| item.getItemType() == RosterPacket.ItemType.both
					|| item.getItemType() == RosterPacket.ItemType.from) {
				IMRosterModel mode = new IMRosterModel();
				mode.setJid(item.getUser());
				mode.setOwnerjid(getTojid(roster));
				mode.setSubscription(item.getItemType().name());
				// When the server sends no name, the nickname comes from IMStringUtil.getName of
				// the JID.
				if (TextUtils.isEmpty(item.getName())) {
					mode.setNickname(IMStringUtil.getName(mode.getJid()));
				} else {
					mode.setNickname(item.getName());
				}
				// 保留原有的在线状态。
				for (IMRosterModel t : omodels) {
					if (t.getJid().equals(mode.getJid())) {
						mode.setState(t.getState());
						mode.setOnline(t.isOnline());
						omodels.remove(t);
						break;
					}
				}
				// The roster rows for this owner were cleared above, so inserting does not leave
				// duplicates from the older list.
				rosterDao.insert(mDataBase, mode);
				if (!item.getGroupNames().isEmpty()) {
					// Each group name becomes one group row, so a contact in groups A and B gets
					// two rows.
					for (String name : item.getGroupNames()) {
						IMGroupModel g = new IMGroupModel();
						g.setJid(item.getUser());
						g.setOwnerjid(getTojid(roster));
						g.setName(name);
						groupDao.insert(mDataBase, g);
					}
				}
				// 更新用户昵称。
				IMUserModel user = IMUserDao.getInstance().getUser(
						ImPacketListenerService.getInstance().getmDataBase(),
						item.getUser());
				if (user == null) {
					user = new IMUserModel();
					user.setJid(item.getUser());
				}
				// The roster nickname, or its JID-derived fallback, overwrites the user table's
				// nickname on every rebuild.
				user.setNickName(mode.getNickname());
				IMUserDao.getInstance().updataUser(mDataBase, user);
			}
		}
		// 推送广播通知更新。
		IMBoradcastUtil.getInstance().sendRosterRefreshAction(service);
	}

	/**
	 * 处理好友列表的变更
	 * 
	 * @param roster
	 */
	public void updataRosterData(RosterPacket roster) {
		// One push may carry several items; each one is applied on its own.
		for (RosterPacket.Item item : roster.getRosterItems()) {
			// A removed contact loses both its roster row and all its group rows under this owner.
			if (RosterPacket.ItemType.remove.equals(item.getItemType())) {
				rosterDao.deleteUserForJid(mDataBase, item.getUser(),
						getTojid(roster));
				groupDao.deleteGroupForJid(mDataBase, item.getUser(),
						getTojid(roster));
			} else {
				// Items of type none are neither deleted nor updated here.
				if (item.getItemType() == RosterPacket.ItemType.to
						|| item.getItemType() == RosterPacket.ItemType.both
						|| item.getItemType() == RosterPacket.ItemType.from) {
					// State and online are left unset on this model, so updataSub receives only
					// the JID, owner, nickname and subscription.
					IMRosterModel mode = new IMRosterModel();
					mode.setJid(item.getUser());
					mode.setOwnerjid(getTojid(roster));
					if (TextUtils.isEmpty(item.getName())) {
						mode.setNickname(IMStringUtil.getName(mode.getJid()));
					} else {
						mode.setNickname(item.getName());
					}
					mode.setSubscription(item.getItemType().name());
					rosterDao.updataSub(mDataBase, mode);
					// Groups are replaced, not merged: all old rows are deleted first. An item
					// with no group names ends up with no group rows.
					groupDao.deleteGroupForJid(mDataBase, item.getUser(),
							getTojid(roster));
					if (!item.getGroupNames().isEmpty()) {
						for (String name : item.getGroupNames()) {
							IMGroupModel g = new IMGroupModel();
							g.setJid(item.getUser());
							g.setOwnerjid(getTojid(roster));
							g.setName(name);
							groupDao.insert(mDataBase, g);
						}
						
					}
				}
			}
		}
		// 推送广播通知更新。
		IMBoradcastUtil.getInstance().sendRosterRefreshAction(service);
	}

	/**
	 * The roster's owner is the IQ's to; pushes come without one, so then the logged-in user.
	 */
	private String getTojid(RosterPacket roster) {
		if (!TextUtils.isEmpty(roster.getTo())) {
			return roster.getTo();
		}
		// A push IQ usually has no to address, so this needs ImPacketListenerService and its
		// connection to exist already.
		return ImPacketListenerService.getInstance().getMconnection().getUser();
	}

	public SQLiteDatabase getmDataBase() {
		return mDataBase;
	}

	/**
	 * Called by ImPacketListenerService.resetService so the roster writes go to the per-user
	 * database.
	 */
	public void setmDataBase(SQLiteDatabase mDataBase) {
		this.mDataBase = mDataBase;
	}

}
