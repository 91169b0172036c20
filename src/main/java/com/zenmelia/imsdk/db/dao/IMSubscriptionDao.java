/*
 * Keeps pending and answered subscription requests in the "presencesub" SQLite table, one row per
 * fromjid and ownerjid pair, and turns rows into IMSubscriptionModel objects and back.
 * loadFromCursor and getContentValues convert between a row and a model. The insert, update and
 * query methods build on those two. updataSubscription looks up the pair with queryByJid, then
 * updates that row or falls back to insert. Every method takes an open SQLiteDatabase from the
 * caller and never opens or closes the database itself.
 */
package com.zenmelia.imsdk.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenmelia.imsdk.db.SQLiteColumn;
import com.zenmelia.imsdk.db.SQLiteTable;
import com.zenmelia.imsdk.db.model.IMSubscriptionModel;

import java.util.ArrayList;
import java.util.List;

public class IMSubscriptionDao implements IMBaseDao<IMSubscriptionModel> {

	private static final String TABLE_NAME = "presencesub";
	// 带有type类型的标示
	public static final SQLiteTable TABLE = new SQLiteTable(TABLE_NAME,
			new SQLiteColumn(IMSubscriptionDao.KEY_ID, "INTEGER", "primary key autoincrement"),
			new SQLiteColumn(IMSubscriptionDao.KEY_TYPE, "TEXT"),
			new SQLiteColumn(IMSubscriptionDao.KEY_FROM, "TEXT"),
			new SQLiteColumn(IMSubscriptionDao.KEY_OWNER, "TEXT"),
			new SQLiteColumn(IMSubscriptionDao.KEY_STATE, "TEXT"));
	private static final String KEY_ID = "_id";
	private static final String KEY_TYPE = "type";
	private static final String KEY_FROM = "fromjid";
	private static final String KEY_OWNER = "ownerjid";
	private static final String KEY_STATE = "state";

	private static IMSubscriptionDao instance;

	private IMSubscriptionDao() {

	}

	/**
	 * The first check skips the lock once the instance exists. The second check, inside the lock,
	 * stops a thread that waited on the lock from building a second instance.
	 */
	public static IMSubscriptionDao getInstance() {
		if (null != instance) {
			return instance;
		} else {
			// 加锁
			synchronized (IMSubscriptionDao.class) {
				// 当有一个线程在等待 假如有一个线程已经创建了这个 则后面的线程在创建时直接返回
				if (null == instance) {
					instance = new IMSubscriptionDao();
				}
			}
		}
		return instance;
	}

	@Override
	public IMSubscriptionModel loadFromCursor(Cursor c) {
		IMSubscriptionModel t = new IMSubscriptionModel();
		t.setId(c.getInt(c.getColumnIndex(IMSubscriptionDao.KEY_ID)));
		t.setType(c.getString(c.getColumnIndex(IMSubscriptionDao.KEY_TYPE)));
		t.setFromjid(c.getString(c
				.getColumnIndex(IMSubscriptionDao.KEY_FROM)));
		t.setOwnerjid(c.getString(c
				.getColumnIndex(IMSubscriptionDao.KEY_OWNER)));
		t.setState(c.getString(c.getColumnIndex(IMSubscriptionDao.KEY_STATE)));
		return t;
	}

	@Override
	public ContentValues getContentValues(IMSubscriptionModel t) {
		ContentValues cv = new ContentValues();
		if (t.getId() != 0) {
			cv.put(IMSubscriptionDao.KEY_ID, t.getId());
		}
		cv.put(IMSubscriptionDao.KEY_TYPE, t.getType());
		cv.put(IMSubscriptionDao.KEY_FROM, t.getFromjid());
		cv.put(IMSubscriptionDao.KEY_OWNER, t.getOwnerjid());
		cv.put(IMSubscriptionDao.KEY_STATE, t.getState());
		return cv;
	}

	/**
	 * A null model is ignored; the single insert is committed through begin,
	 * setTransactionSuccessful and end, in that order.
	 */
	public void insert(SQLiteDatabase mDataBase, IMSubscriptionModel t) {
		if (t != null) {
			mDataBase.beginTransaction();
			mDataBase.insert(IMSubscriptionDao.TABLE_NAME, null,
					getContentValues(t));
			mDataBase.setTransactionSuccessful();
			mDataBase.endTransaction();
		}

	}

	/**
	 * Acts as an upsert keyed on the fromjid and ownerjid pair: the existing row is rewritten by
	 * its _id, and if there is no such row a new one is inserted. If t carries a nonzero id, that
	 * id is written into _id as well.
	 */
	public void updataSubscription(SQLiteDatabase mDataBase,
			IMSubscriptionModel t) {
		IMSubscriptionModel temp = queryByJid(mDataBase, t.getFromjid(),
				t.getOwnerjid());
		if (temp != null) {
			mDataBase.update(IMSubscriptionDao.TABLE_NAME, getContentValues(t),
					IMSubscriptionDao.KEY_ID + " = ?",
					new String[] { String.valueOf(temp.getId()) });
		} else {
			insert(mDataBase, t);
		}
	}

	/**
	 * Returns the first row that matches both jids, or null when none matches.
	 */
	public IMSubscriptionModel queryByJid(SQLiteDatabase mDataBase,
			String fromjid, String ownerjid) {
		Cursor cursor = mDataBase
				.query(IMSubscriptionDao.TABLE_NAME, null,
						IMSubscriptionDao.KEY_FROM + "=? and "
								+ IMSubscriptionDao.KEY_OWNER + "=?",
						new String[] { fromjid, ownerjid }, null, null, null);
		IMSubscriptionModel sub = null;
		if (cursor != null && cursor.getCount() > 0) {
			if (cursor.moveToFirst()) {
				sub = loadFromCursor(cursor);
			}
		}
		cursor.close();
		return sub;
	}

	/**
	 * Removes every subscription row owned by ownerjid, whatever its fromjid or state.
	 */
	public void deleteForJid(SQLiteDatabase mDataBase, String ownerjid) {
		mDataBase.delete(IMSubscriptionDao.TABLE_NAME,
				IMSubscriptionDao.KEY_OWNER + "=?", new String[] { ownerjid });
	}

	/**
	 * Counts the owner's rows whose state is STATE_WAIT by taking the row count of the matching
	 * cursor.
	 */
	public int getSubCount(SQLiteDatabase mDataBase, String ownerjid) {
		Cursor cursor = mDataBase.query(IMSubscriptionDao.TABLE_NAME, null,
				IMSubscriptionDao.KEY_OWNER + "=? and "
						+ IMSubscriptionDao.KEY_STATE + "=?", new String[] {
						ownerjid, IMSubscriptionModel.STATE_WAIT }, null,
				null, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	public List<IMSubscriptionModel> queryWaitByJid(SQLiteDatabase mDataBase,
			String tojid) {
		Cursor cursor = mDataBase.query(IMSubscriptionDao.TABLE_NAME, null,
				IMSubscriptionDao.KEY_OWNER + "=? and "
						+ IMSubscriptionDao.KEY_STATE + "=?", new String[] {
						tojid, IMSubscriptionModel.STATE_WAIT }, null, null,
				null);
		List<IMSubscriptionModel> resList = new ArrayList<IMSubscriptionModel>();
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			IMSubscriptionModel t = loadFromCursor(cursor);
			resList.add(t);
			cursor.moveToNext();
		}
		cursor.close();
		return resList;
	}

	public List<IMSubscriptionModel> queryByJid(SQLiteDatabase mDataBase,
			String tojid) {
		Cursor cursor = mDataBase.query(IMSubscriptionDao.TABLE_NAME, null,
				IMSubscriptionDao.KEY_OWNER + "=?", new String[] { tojid },
				null, null, null);
		List<IMSubscriptionModel> resList = new ArrayList<IMSubscriptionModel>();
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			IMSubscriptionModel t = loadFromCursor(cursor);
			resList.add(t);
			cursor.moveToNext();
		}
		cursor.close();
		return resList;
	}

}
