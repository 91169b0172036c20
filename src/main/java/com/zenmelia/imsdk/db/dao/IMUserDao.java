/*
 * Stores user profile rows (jid, photo, nickname, phone, description, local) in the "im_user"
 * SQLite table and converts them to and from IMUserModel. getUser finds a row by jid. updataUser
 * uses getUser to decide between an update by _id and insert. Both write paths fill in a missing
 * nickname from the jid with IMStringUtil.getName before they save, so stored rows get a nickname
 * wherever the jid yields one. The caller supplies the open database.
 */
package com.zenmelia.imsdk.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenmelia.imsdk.db.SQLiteColumn;
import com.zenmelia.imsdk.db.SQLiteTable;
import com.zenmelia.imsdk.db.model.IMUserModel;
import com.zenmelia.imsdk.utils.IMStringUtil;

public class IMUserDao implements IMBaseDao<IMUserModel> {

	private static final String TABLE_NAME = "im_user";
	/**
	 * The KEY_* names used here are compile-time constants, so they are inlined and are not null
	 * even though they are declared below.
	 */
	public static final SQLiteTable TABLE = new SQLiteTable(TABLE_NAME,
			new SQLiteColumn(IMUserDao.KEY_ID, "INTEGER", "primary key autoincrement"),
			new SQLiteColumn(IMUserDao.KEY_JID, "TEXT"),
			new SQLiteColumn(IMUserDao.KEY_PHOTO, "TEXT"),
			new SQLiteColumn(IMUserDao.KEY_NICKNNAME, "TEXT"),
			new SQLiteColumn(IMUserDao.KEY_TEL, "TEXT"),
			new SQLiteColumn(IMUserDao.KEY_DESC, "TEXT"),
			new SQLiteColumn(IMUserDao.KEY_LOCAL, "TEXT"));
	private static final String KEY_ID = "_id";
	private static final String KEY_JID = "jid";
	private static final String KEY_PHOTO = "photo";
	private static final String KEY_NICKNNAME = "nickname";
	private static final String KEY_TEL = "telphone";
	private static final String KEY_DESC = "desc";
	private static final String KEY_LOCAL = "local";

	private static IMUserDao instance;

	private IMUserDao() {

	}

	/**
	 * Checked once without the lock and again inside it, so concurrent first callers share one
	 * instance.
	 */
	public static IMUserDao getInstance() {
		if (null != instance) {
			return instance;
		} else {
			// 加锁
			synchronized (IMUserDao.class) {
				// 当有一个线程在等待 假如有一个线程已经创建了这个 则后面的线程在创建时直接返回
				if (null == instance) {
					instance = new IMUserDao();
				}
			}
		}
		return instance;
	}

	@Override
	public IMUserModel loadFromCursor(Cursor c) {
		IMUserModel t = new IMUserModel();
		t.setId(c.getInt(c.getColumnIndex(IMUserDao.KEY_ID)));
		t.setJid(c.getString(c.getColumnIndex(IMUserDao.KEY_JID)));
		t.setPhoto(c.getString(c.getColumnIndex(IMUserDao.KEY_PHOTO)));
		t.setNickName(c.getString(c.getColumnIndex(IMUserDao.KEY_NICKNNAME)));
		t.setTelPhone(c.getString(c.getColumnIndex(IMUserDao.KEY_TEL)));
		t.setDesc(c.getString(c.getColumnIndex(IMUserDao.KEY_DESC)));
		t.setLocal(c.getString(c.getColumnIndex(IMUserDao.KEY_LOCAL)));
		return t;
	}

	@Override
	public ContentValues getContentValues(IMUserModel t) {
		ContentValues cv = new ContentValues();
		if (t.getId() != 0) {
			cv.put(IMUserDao.KEY_ID, t.getId());
		}
		cv.put(IMUserDao.KEY_JID, t.getJid());
		cv.put(IMUserDao.KEY_PHOTO, t.getPhoto());
		cv.put(IMUserDao.KEY_NICKNNAME, t.getNickName());
		cv.put(IMUserDao.KEY_TEL, t.getTelPhone());
		cv.put(IMUserDao.KEY_DESC, t.getDesc());
		cv.put(IMUserDao.KEY_LOCAL, t.getLocal());
		return cv;
	}

	/**
	 * Null models are ignored. A missing nickname is filled in from the jid before the values are
	 * built, which also changes the caller's object.
	 */
	public void insert(SQLiteDatabase mDataBase, IMUserModel t) {
		if (t != null) {
			if (t.getNickName() == null) {
				t.setNickName(IMStringUtil.getName(t.getJid()));
			}
			mDataBase.beginTransaction();
			mDataBase.insert(IMUserDao.TABLE_NAME, null, getContentValues(t));
			mDataBase.setTransactionSuccessful();
			mDataBase.endTransaction();
		}
	}

	/**
	 * Overwrites the row found for t's jid by its _id, or inserts one (as insert does) when none
	 * exists. A t without a nickname keeps the stored one, or else gets the name from the jid.
	 */
	public void updataUser(SQLiteDatabase mDataBase, IMUserModel t) {
		IMUserModel temp = getUser(mDataBase, t.getJid());
		if (temp != null) {
			if (t.getNickName() == null) {
				t.setNickName(temp.getNickName() == null ? IMStringUtil.getName(t.getJid()) : temp.getNickName());
			}
			mDataBase.update(IMUserDao.TABLE_NAME, getContentValues(t),
					IMUserDao.KEY_ID + " = ?",
					new String[] { String.valueOf(temp.getId()) });
		} else {
			insert(mDataBase, t);
		}
	}

	/**
	 * The jid is passed through IMStringUtil.fromtJid before matching, so the lookup only finds
	 * rows whose stored jid is in that same form. It returns the first match or null.
	 */
	public IMUserModel getUser(SQLiteDatabase mDataBase, String jid) {
		Cursor cursor = mDataBase.query(IMUserDao.TABLE_NAME, null,
				IMUserDao.KEY_JID + "=?",
				new String[] { IMStringUtil.fromtJid(jid) }, null, null, null);
		IMUserModel t = null;
		if (cursor != null && cursor.getCount() > 0) {
			if (cursor.moveToFirst()) {
				t = loadFromCursor(cursor);
			}
		}
		cursor.close();
		return t;
	}

}
