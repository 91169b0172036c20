/*
 * Keeps each owner's contact list in the roster table and maps rows to IMRosterModel through
 * loadFromCursor and getContentValues. updataSub and updataState work as upserts: they look the
 * contact up by jid and owner with queryUserByJid, merge the new fields into the stored copy and
 * rewrite it by _id. When no row exists, they insert instead. Empty nicknames are filled from
 * IMStringUtil.getName of the jid on insert and on each update path. The list queries leave out
 * the owner's own jid and sort by nickname.
 */
package com.zenmelia.imsdk.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zenmelia.imsdk.db.SQLiteColumn;
import com.zenmelia.imsdk.db.SQLiteTable;
import com.zenmelia.imsdk.db.model.IMRosterModel;
import com.zenmelia.imsdk.utils.IMStringUtil;

import java.util.ArrayList;
import java.util.List;

public class IMRosterDao implements IMBaseDao<IMRosterModel> {

	private static final String TABLE_NAME = "roster";
	private static final String KEY_JID = "jid";
	private static final String KEY_OWNER = "ownerjid";
	private static final String KEY_SUB = "subscription";
	private static final String KEY_ID = "_id";
	private static final String KEY_NICKNAME = "nickname";
	private static final String KEY_ONLINE = "online";
	private static final String KEY_STATE = "state";

	public static final SQLiteTable TABLE = new SQLiteTable(TABLE_NAME,
			new SQLiteColumn(KEY_ID, "INTEGER", "primary key autoincrement"),
			new SQLiteColumn(KEY_JID, "TEXT"),
			new SQLiteColumn(KEY_OWNER, "TEXT"),
			new SQLiteColumn(KEY_SUB, "TEXT"),
			new SQLiteColumn(KEY_ONLINE, "INTEGER"),
			new SQLiteColumn(KEY_STATE, "TEXT"),
			new SQLiteColumn(KEY_NICKNAME, "TEXT"));

	private static IMRosterDao instance;

	private IMRosterDao() {
	}

	public static IMRosterDao getInstance() {
		if (instance != null) {
			return instance;
		}
		synchronized (IMRosterDao.class) {
			if (instance == null) {
				instance = new IMRosterDao();
			}
			return instance;
		}
	}

	@Override
	public IMRosterModel loadFromCursor(Cursor c) {
		IMRosterModel t = new IMRosterModel();
		t.setId(c.getInt(c.getColumnIndex(KEY_ID)));
		t.setJid(c.getString(c.getColumnIndex(KEY_JID)));
		t.setOwnerjid(c.getString(c.getColumnIndex(KEY_OWNER)));
		t.setSubscription(c.getString(c.getColumnIndex(KEY_SUB)));
		t.setNickname(c.getString(c.getColumnIndex(KEY_NICKNAME)));
		// Online is stored as 1 or 0, and any other stored value reads as offline.
		if (c.getInt(c.getColumnIndex(KEY_ONLINE)) == 1) {
			t.setOnline(true);
		} else {
			t.setOnline(false);
		}
		t.setState(c.getString(c.getColumnIndex(KEY_STATE)));
		return t;
	}

	@Override
	public ContentValues getContentValues(IMRosterModel t) {
		ContentValues cv = new ContentValues();
		// An id of 0 leaves _id out, so SQLite assigns one.
		if (t.getId() != 0)
			cv.put(KEY_ID, t.getId());
		cv.put(KEY_JID, t.getJid());
		cv.put(KEY_OWNER, t.getOwnerjid());
		cv.put(KEY_SUB, t.getSubscription());
		cv.put(KEY_NICKNAME, t.getNickname());
		if (t.isOnline()) {
			cv.put(KEY_ONLINE, 1);
		} else {
			cv.put(KEY_ONLINE, 0);
		}
		cv.put(KEY_STATE, t.getState());
		return cv;
	}

	public void insert(SQLiteDatabase mDataBase, IMRosterModel t) {
		if (t == null) {
			return;
		}
		// An empty nickname is replaced by IMStringUtil.getName of the jid before the row is
		// written, and this is set on the caller's model as well.
		if (TextUtils.isEmpty(t.getNickname())) {
			t.setNickname(IMStringUtil.getName(t.getJid()));
		}
		mDataBase.beginTransaction();
		mDataBase.insert(TABLE_NAME, null, getContentValues(t));
		mDataBase.setTransactionSuccessful();
		mDataBase.endTransaction();
	}

	public void clear(SQLiteDatabase mDataBase, String tojid) {
		mDataBase.delete(TABLE_NAME, KEY_OWNER + "=?",
				new String[] { IMStringUtil.fromtJid(tojid) });
	}

	public void deleteUserForJid(SQLiteDatabase mDataBase, String jid,
			String ownerjid) {
		mDataBase.delete(
				TABLE_NAME,
				KEY_JID + "=? and " + KEY_OWNER + "=?",
				new String[] { IMStringUtil.fromtJid(jid),
						IMStringUtil.fromtJid(ownerjid) });
	}

	public void updataSub(SQLiteDatabase mDataBase, IMRosterModel t) {
		// The stored row is the base, and only the subscription is replaced. A nickname is added
		// only when the stored one is empty, taking the incoming nickname first and the
		// jid-derived name otherwise. The online flag and state stay as stored.
		IMRosterModel temp = queryUserByJid(mDataBase, t.getJid(),
				t.getOwnerjid());
		if (temp != null) {
			temp.setSubscription(t.getSubscription());
			if (TextUtils.isEmpty(temp.getNickname())) {
				if (TextUtils.isEmpty(t.getNickname())) {
					temp.setNickname(IMStringUtil.getName(t.getJid()));
				} else {
					temp.setNickname(t.getNickname());
				}
			}
			mDataBase.update(TABLE_NAME, getContentValues(temp), KEY_ID
					+ " = ?", new String[] { String.valueOf(temp.getId()) });
		} else {
			// There is no stored contact yet, so the incoming model is inserted as it stands.
			insert(mDataBase, t);
		}
	}

	public void updataState(SQLiteDatabase mDataBase, IMRosterModel t) {
		IMRosterModel temp = queryUserByJid(mDataBase, t.getJid(),
				t.getOwnerjid());
		if (temp != null) {
			// Presence updates touch only online and state, and the stored subscription is kept.
			temp.setOnline(t.isOnline());
			temp.setState(t.getState());
			if (TextUtils.isEmpty(temp.getNickname())) {
				temp.setNickname(IMStringUtil.getName(t.getJid()));
			}
			mDataBase.update(TABLE_NAME, getContentValues(temp), KEY_ID
					+ " = ?", new String[] { String.valueOf(temp.getId()) });
		} else {
			// A contact first seen through presence is inserted with subscription "from" unless
			// one was given. That keeps it out of queryUsersByJid, which lists only "to" and
			// "both".
			if (t.getSubscription() == null) {
				t.setSubscription("from");
			}
			insert(mDataBase, t);
		}
	}

	public void resetUserState(SQLiteDatabase mDataBase) {
		ContentValues cv = new ContentValues();
		cv.put(KEY_ONLINE, 0);
		// Marks every online contact offline, for all owners at once.
		mDataBase.update(TABLE_NAME, cv, KEY_ONLINE + " = ?",
				new String[] { "1" });
	}

	public void updataNickName(SQLiteDatabase mDataBase, String ownerjid,
			String jid, String nickname) {
		IMRosterModel temp = queryUserByJid(mDataBase, jid, ownerjid);
		// Does nothing when the contact is not stored. An empty nickname falls back to the
		// jid-derived name.
		if (temp != null) {
			if (TextUtils.isEmpty(nickname)) {
				temp.setNickname(IMStringUtil.getName(jid));
			} else {
				temp.setNickname(nickname);
			}
			mDataBase.update(TABLE_NAME, getContentValues(temp), KEY_ID
					+ " = ?", new String[] { String.valueOf(temp.getId()) });
		}
	}

	public IMRosterModel queryUserByJid(SQLiteDatabase mDataBase, String jid,
			String ownerjid) {
		IMRosterModel roster = null;
		Cursor cursor = mDataBase
				.query(TABLE_NAME,
						null,
						KEY_JID + "=? and " + KEY_OWNER + "=?",
						new String[] { IMStringUtil.fromtJid(jid),
								IMStringUtil.fromtJid(ownerjid) }, null, null,
						null);
		// Returns the first row for this jid and owner, or null.
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					roster = loadFromCursor(cursor);
				}
			}
		}
		cursor.close();
		return roster;
	}

	public List<IMRosterModel> queryUsersByJidAll(SQLiteDatabase mDataBase,
			String ownerjid) {
		// Returns all of the owner's contacts except the owner's own entry, in nickname order.
		Cursor cursor = mDataBase.query(TABLE_NAME, null, KEY_OWNER + "=? and "
				+ KEY_JID + "!=?", new String[] { IMStringUtil.fromtJid(ownerjid),
						IMStringUtil.fromtJid(ownerjid) }, null, null, KEY_NICKNAME);
		List<IMRosterModel> resList = new ArrayList<IMRosterModel>();
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			resList.add(loadFromCursor(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		return resList;
	}
	
	public List<IMRosterModel> queryUsersByJid(SQLiteDatabase mDataBase,
			String ownerjid) {
		// Works like queryUsersByJidAll but keeps only the subscriptions "to" and "both".
		Cursor cursor = mDataBase.query(TABLE_NAME, null, KEY_OWNER + "=? and ("
				+ KEY_SUB + "=? or " + KEY_SUB + "=?) and " + KEY_JID + "!=?", new String[] { IMStringUtil.fromtJid(ownerjid),
						"to", "both", IMStringUtil.fromtJid(ownerjid)}, null, null, KEY_NICKNAME);
		List<IMRosterModel> resList = new ArrayList<IMRosterModel>();
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			resList.add(loadFromCursor(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		return resList;
	}
	
	public List<IMRosterModel> serchUsersByJid(SQLiteDatabase mDataBase, String key, String owerjid) {
		// Uses the same filter as queryUsersByJid plus a LIKE match for key anywhere in the
		// nickname. A "%" or "_" inside key acts as a wildcard, and SQLite LIKE ignores ASCII case
		// by default. owerjid is bound through String.valueOf rather than fromtJid, so it must
		// already be in the stored form.
		Cursor cursor = mDataBase.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE " + KEY_OWNER + "=?" + 
				" and (" + KEY_SUB + "='both' or " + KEY_SUB + "='to') and " + KEY_JID + "!=?" 
				+ " and " + KEY_NICKNAME + " like ?  ORDER BY " + KEY_NICKNAME,
				new String[] { String.valueOf(owerjid), String.valueOf(owerjid), "%" + key + "%" });
		List<IMRosterModel> resList = new ArrayList<IMRosterModel>();
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			resList.add(loadFromCursor(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		return resList;
	}

}
