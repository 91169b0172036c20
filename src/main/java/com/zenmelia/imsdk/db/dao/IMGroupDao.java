/*
 * Keeps each owner's roster groups in the rostergroup table, mapping rows to IMGroupModel and back
 * through loadFromCursor and getContentValues. Before insert and before update, a name written as
 * "[tag]rest" is split into a tag and a display name, so stored rows carry the raw name and both
 * parts. Lookups go by group jid or by name within one owner. The owner-wide list puts tagged
 * groups ahead of untagged ones.
 */
package com.zenmelia.imsdk.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zenmelia.imsdk.db.SQLiteColumn;
import com.zenmelia.imsdk.db.SQLiteTable;
import com.zenmelia.imsdk.db.model.IMGroupModel;
import com.zenmelia.imsdk.utils.IMStringUtil;

import java.util.ArrayList;
import java.util.List;

public class IMGroupDao implements IMBaseDao<IMGroupModel> {

	private static final String TABLE_NAME = "rostergroup";
	private static final String KEY_JID = "from_jid";
	private static final String KEY_OWNERJID = "ownerjid";
	private static final String KEY_ID = "_id";
	private static final String KEY_NAME = "name";
	private static final String KEY_TAGE = "tage";
	private static final String KEY_DISNAME = "disname";

	public static final SQLiteTable TABLE = new SQLiteTable(TABLE_NAME,
			new SQLiteColumn(KEY_ID, "INTEGER", "primary key autoincrement"),
			new SQLiteColumn(KEY_JID, "TEXT"),
			new SQLiteColumn(KEY_OWNERJID, "TEXT"),
			new SQLiteColumn(KEY_NAME, "TEXT"),
			new SQLiteColumn(KEY_TAGE, "TEXT"),
			new SQLiteColumn(KEY_DISNAME, "TEXT"));

	private static IMGroupDao instance;

	private IMGroupDao() {
	}

	/**
	 * Same lazily created singleton as the other DAOs: it is built once under the class lock.
	 */
	public static IMGroupDao getInstance() {
		if (instance != null) {
			return instance;
		}
		synchronized (IMGroupDao.class) {
			if (instance == null) {
				instance = new IMGroupDao();
			}
			return instance;
		}
	}

	@Override
	public IMGroupModel loadFromCursor(Cursor c) {
		IMGroupModel group = new IMGroupModel();
		group.setId(c.getInt(c.getColumnIndex(KEY_ID)));
		group.setJid(c.getString(c.getColumnIndex(KEY_JID)));
		group.setOwnerjid(c.getString(c.getColumnIndex(KEY_OWNERJID)));
		group.setName(c.getString(c.getColumnIndex(KEY_NAME)));
		group.setTage(c.getString(c.getColumnIndex(KEY_TAGE)));
		group.setDisname(c.getString(c.getColumnIndex(KEY_DISNAME)));
		return group;
	}

	@Override
	public ContentValues getContentValues(IMGroupModel t) {
		ContentValues cv = new ContentValues();
		// An id of 0 leaves _id out, so the insert gets a new autoincrement id.
		if (t.getId() != 0)
			cv.put(KEY_ID, t.getId());
		cv.put(KEY_JID, t.getJid());
		cv.put(KEY_OWNERJID, t.getOwnerjid());
		cv.put(KEY_NAME, t.getName());
		cv.put(KEY_TAGE, t.getTage());
		cv.put(KEY_DISNAME, t.getDisname());
		return cv;
	}

	public void insert(SQLiteDatabase mDataBase, IMGroupModel t) {
		if (t == null) {
			return;
		}
		// Only names starting with "[" are split. Any other name, or an empty one, becomes the
		// display name, and the tag stays as the model already had it.
		if (TextUtils.isEmpty(t.getName()) || !t.getName().startsWith("[")) {
			t.setDisname(t.getName());
		} else {
			int i = t.getName().indexOf("[");
			int j = t.getName().indexOf("]");
			// A split needs a "]" with at least one character between it and the "[". Names such
			// as "[]x" or "[x" keep the whole name as the display name.
			if (j == -1 || i >= j - 1) {
				t.setDisname(t.getName());
			} else {
				// Example: "[work]Team" gives i = 0 and j = 5, so the tag is "work" and the
				// display name is "Team". For "[work]", j is the last index, so the display name
				// is empty.
				t.setTage(t.getName().substring(i + 1, j));
				if (j < t.getName().length() - 1) {
					t.setDisname(t.getName().substring(j + 1));
				} else {
					t.setDisname("");
				}
			}
		}
		mDataBase.beginTransaction();
		mDataBase.insert(TABLE_NAME, null, getContentValues(t));
		mDataBase.setTransactionSuccessful();
		mDataBase.endTransaction();
	}

	/**
	 * Removes every group of this owner.
	 */
	public void clear(SQLiteDatabase mDataBase, String tojid) {
		mDataBase.delete(TABLE_NAME, KEY_OWNERJID + "=?",
				new String[] { IMStringUtil.fromtJid(tojid) });
	}

	public void deleteGroupForJid(SQLiteDatabase mDataBase, String jid,
			String ownerjid) {
		mDataBase.delete(
				TABLE_NAME,
				KEY_JID + "=? and " + KEY_OWNERJID + "=?",
				new String[] { IMStringUtil.fromtJid(jid),
						IMStringUtil.fromtJid(ownerjid) });
	}

	public void updataGroup(SQLiteDatabase mDataBase, IMGroupModel t) {
		// Applies the same name splitting as insert, so an edited name refreshes tag and display
		// name before the row is rewritten by _id.
		if (TextUtils.isEmpty(t.getName()) || !t.getName().startsWith("[")) {
			t.setDisname(t.getName());
		} else {
			int i = t.getName().indexOf("[");
			int j = t.getName().indexOf("]");
			if (j == -1 || i >= j - 1) {
				t.setDisname(t.getName());
			} else {
				t.setTage(t.getName().substring(i + 1, j));
				if (j < t.getName().length() - 1) {
					t.setDisname(t.getName().substring(j + 1));
				} else {
					t.setDisname("");
				}
			}
		}
		mDataBase.update(TABLE_NAME, getContentValues(t), KEY_ID + " = ?",
				new String[] { String.valueOf(t.getId()) });

	}

	public IMGroupModel queryGroupByJid(SQLiteDatabase mDataBase, String jid,
			String ownerjid) {
		IMGroupModel group = null;
		Cursor cursor = mDataBase.query(
				TABLE_NAME,
				null,
				KEY_JID + "=? and " + KEY_OWNERJID + "=?",
				new String[] { IMStringUtil.fromtJid(jid),
						IMStringUtil.fromtJid(ownerjid) }, null, null, null);
		// Returns the first row for this jid and owner, or null when none matches.
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					group = loadFromCursor(cursor);
				}
			}
		}
		cursor.close();
		return group;
	}

	public List<IMGroupModel> queryGroupsByJid(SQLiteDatabase mDataBase,
			String groupname, String ownerjid) {
		// groupname is bound as given while ownerjid goes through fromtJid. Rows come back in no
		// set order.
		Cursor cursor = mDataBase.query(
				TABLE_NAME,
				null,
				KEY_NAME + "=? and " + KEY_OWNERJID + "=?",
				new String[] { groupname, IMStringUtil.fromtJid(ownerjid) },
				null, null, null);
		List<IMGroupModel> resList = new ArrayList<IMGroupModel>();
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			resList.add(loadFromCursor(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		return resList;
	}

	public List<IMGroupModel> queryGroupsByJid(SQLiteDatabase mDataBase,
			String ownerjid) {
		List<IMGroupModel> resultlist = new ArrayList<IMGroupModel>();
		// Grouping by name leaves one row per distinct group name for this owner.
		Cursor cursor = mDataBase.query(TABLE_NAME, null, KEY_OWNERJID + "=?",
				new String[] { IMStringUtil.fromtJid(ownerjid) }, KEY_NAME,
				null, null);
		List<IMGroupModel> grouplist = new ArrayList<IMGroupModel>();
		List<IMGroupModel> untagged = new ArrayList<IMGroupModel>();
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			IMGroupModel model = loadFromCursor(cursor);
			// Null or empty tags count as untagged. Those rows are appended after all tagged ones
			// with their tag set to "", so no returned group has a null tag.
			if (TextUtils.isEmpty(model.getTage())) {
				untagged.add(model);
			} else {
				grouplist.add(model);
			}
			cursor.moveToNext();
		}
		cursor.close();
		for (IMGroupModel group : grouplist) {
			resultlist.add(group);
		}
		for (IMGroupModel group : untagged) {
			group.setTage("");
			resultlist.add(group);
		}
		return resultlist;
	}

}
