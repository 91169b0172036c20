/*
 * Stores chat messages in the chat_message table and reads them back as IMChatMessageModel objects
 * through one shared instance. getContentValues and loadFromCursor translate between model and
 * row, and insert, updataMessageState and the two list methods rely on them. A conversation is
 * picked by the owner jid plus a partner jid that appears as either sender or recipient. Paging
 * works on the time column: getBeforeMessageList steps back from a given time, and
 * getAfterMessageList returns everything newer.
 */
package com.zenmelia.imsdk.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zenmelia.imsdk.db.SQLiteColumn;
import com.zenmelia.imsdk.db.SQLiteTable;
import com.zenmelia.imsdk.db.model.IMChatMessageModel;
import com.zenmelia.imsdk.utils.IMStringUtil;

import java.util.ArrayList;
import java.util.List;

public class IMChatMessageDao implements IMBaseDao<IMChatMessageModel> {

	private static final String TABLE_NAME = "chat_message";
	private static final String KEY_ID = "_id";
	private static final String KEY_FILE = "file";
	private static final String KEY_MESSAGE_ID = "messageid";
	private static final String KEY_OWNER = "ownerjid";
	private static final String KEY_JID = "from_jid";
	private static final String KEY_BODY = "body";
	private static final String KEY_STATE = "state";
	private static final String KEY_TOJID = "to_jid";
	private static final String KEY_TIME = "time";
	private static final String KEY_TYPE = "type";
	private static final String KEY_LONG = "file_long";

	/**
	 * time is declared TEXT and written as a decimal string, so sorting and the < and > filters
	 * compare text. That matches numeric order only while all timestamps have the same number of
	 * digits.
	 */
	public static final SQLiteTable TABLE = new SQLiteTable(TABLE_NAME,
			new SQLiteColumn(KEY_ID, "INTEGER", "primary key autoincrement"),
			new SQLiteColumn(KEY_JID, "TEXT"),
			new SQLiteColumn(KEY_TOJID, "TEXT"),
			new SQLiteColumn(KEY_BODY, "TEXT"),
			new SQLiteColumn(KEY_STATE, "TEXT"),
			new SQLiteColumn(KEY_TIME, "TEXT"),
			new SQLiteColumn(KEY_TYPE, "TEXT"),
			new SQLiteColumn(KEY_FILE, "TEXT"),
			new SQLiteColumn(KEY_OWNER, "TEXT"),
			new SQLiteColumn(KEY_LONG, "INTEGER"),
			new SQLiteColumn(KEY_MESSAGE_ID, "TEXT"));

	private static IMChatMessageDao instance;

	private IMChatMessageDao() {
	}

	/**
	 * The first caller creates the instance under the class lock, and the second null check stops
	 * two racing callers from each building one.
	 */
	public static IMChatMessageDao getInstance() {
		if (instance != null) {
			return instance;
		}
		synchronized (IMChatMessageDao.class) {
			if (instance == null) {
				instance = new IMChatMessageDao();
			}
			return instance;
		}
	}

	@Override
	public IMChatMessageModel loadFromCursor(Cursor c) {
		IMChatMessageModel t = new IMChatMessageModel();
		t.setId(c.getInt(c.getColumnIndex(KEY_ID)));
		t.setFromjid(c.getString(c.getColumnIndex(KEY_JID)));
		t.setToid(c.getString(c.getColumnIndex(KEY_TOJID)));
		t.setBody(c.getString(c.getColumnIndex(KEY_BODY)));
		t.setState(c.getString(c.getColumnIndex(KEY_STATE)));
		t.setTime(c.getLong(c.getColumnIndex(KEY_TIME)));
		t.setOwnerjid(c.getString(c.getColumnIndex(KEY_OWNER)));
		t.setType(c.getString(c.getColumnIndex(KEY_TYPE)));
		t.setFile(c.getString(c.getColumnIndex(KEY_FILE)));
		t.setLongtime(c.getInt(c.getColumnIndex(KEY_LONG)));
		t.setMessageid(c.getString(c.getColumnIndex(KEY_MESSAGE_ID)));
		return t;
	}

	@Override
	public ContentValues getContentValues(IMChatMessageModel t) {
		ContentValues cv = new ContentValues();
		// An id of 0 means the message is not yet stored, so _id is left out and SQLite assigns
		// the next autoincrement value.
		if (t.getId() != 0)
			cv.put(KEY_ID, t.getId());

		cv.put(KEY_JID, IMStringUtil.fromtJid(t.getFromjid()));
		cv.put(KEY_TOJID, IMStringUtil.fromtJid(t.getToid()));
		cv.put(KEY_BODY, t.getBody());
		cv.put(KEY_STATE, t.getState());
		cv.put(KEY_TIME, t.getTime() + "");
		cv.put(KEY_OWNER, IMStringUtil.fromtJid(t.getOwnerjid()));
		cv.put(KEY_FILE, t.getFile());
		cv.put(KEY_TYPE, t.getType());
		cv.put(KEY_LONG, t.getLongtime());
		cv.put(KEY_MESSAGE_ID, t.getMessageid());
		return cv;
	}

	public void insert(SQLiteDatabase mDataBase, IMChatMessageModel t) {
		if (t == null) {
			return;
		}
		// A time of 0 or less is replaced by the current epoch millis, and this is set on the
		// caller's own model.
		if (t.getTime() <= 0) {
			t.setTime(System.currentTimeMillis());
		}
		mDataBase.beginTransaction();
		mDataBase.insert(TABLE_NAME, null, getContentValues(t));
		mDataBase.setTransactionSuccessful();
		mDataBase.endTransaction();
	}

	/**
	 * Deletes the whole conversation between ownerjid and jid, whichever side sent each message.
	 */
	public void clear(SQLiteDatabase mDataBase, String jid, String ownerjid) {
		mDataBase.delete(
				TABLE_NAME,
				KEY_OWNER + "=? and ( " + KEY_JID + "=? or " + KEY_TOJID
						+ "=? )",
				new String[] { IMStringUtil.fromtJid(ownerjid),
						IMStringUtil.fromtJid(jid),
						IMStringUtil.fromtJid(jid) });
	}

	public void updataMessageState(SQLiteDatabase mDataBase,
			IMChatMessageModel t) {
		// Rewrites all columns of the rows that match owner and time, so the time string serves as
		// the message key here. The owner is bound as given.
		mDataBase.update(TABLE_NAME, getContentValues(t), KEY_OWNER
				+ "=? and " + KEY_TIME + "=?", new String[] {
				t.getOwnerjid(), t.getTime() + "" });
	}

	public void updataSendingMessageState(SQLiteDatabase mDataBase, String state) {
		ContentValues cv = new ContentValues();
		cv.put(KEY_STATE, state);
		// Moves every row still in state "send" to the given state, across all owners.
		mDataBase.update(TABLE_NAME, cv, KEY_STATE + "=?",
				new String[] { "send" });
	}

	public void updataMessageTime(SQLiteDatabase mDataBase, String id,
			String onwerid, String from, String to, String time) {
		ContentValues cv = new ContentValues();
		cv.put(KEY_TIME, time);
		// Matches the messageid column, not _id.
		mDataBase.update(TABLE_NAME, cv, KEY_MESSAGE_ID + "=?",
				new String[] { id });
	}

	public void deleteMessageForId(SQLiteDatabase mDataBase, String id) {
		// Deletes by the local _id primary key, not by messageid.
		mDataBase.delete(TABLE_NAME, KEY_ID + "=?", new String[] { id });
	}

	public List<IMChatMessageModel> getBeforeMessageList(
			SQLiteDatabase mDataBase, String friendjid, String ownerjid,
			String time, int number) {
		Cursor cursor = null;
		if (!TextUtils.isEmpty(time)) {
			// The query returns the newest rows first, up to the limit, and each row is inserted
			// at index 0, so the list ends up oldest first. For example, times 7, 6, 5 under a
			// limit of 3 become [5, 6, 7]. The jids are bound as given, so they must already match
			// the stored form.
			cursor = mDataBase.query(
					TABLE_NAME,
					null,
					KEY_OWNER + "=? and ( " + KEY_JID + "=? or " + KEY_TOJID
							+ "=? ) and " + KEY_TIME + "<?",
					new String[] { ownerjid, friendjid, friendjid, time + "" },
					null, null, KEY_TIME + " desc ", number + "");
		} else {
			// With no time, the page ends at the newest message.
			cursor = mDataBase.query(TABLE_NAME, null, KEY_OWNER + "=? and ( "
					+ KEY_JID + "=? or " + KEY_TOJID + "=? )", new String[] {
					ownerjid, friendjid, friendjid }, null, null, KEY_TIME
					+ " desc", number + "");
		}
		List<IMChatMessageModel> resList = new ArrayList<IMChatMessageModel>();
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			resList.add(0, loadFromCursor(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		return resList;
	}

	public List<IMChatMessageModel> getAfterMessageList(
			SQLiteDatabase mDataBase, String friendjid, String ownerjid,
			String lasttime) {
		// No limit applies here. Rows are appended in descending order, so this list is newest
		// first, the reverse of getBeforeMessageList.
		Cursor cursor = mDataBase.query(
				TABLE_NAME,
				null,
				KEY_OWNER + "=? and ( " + KEY_JID + "=? or " + KEY_TOJID
						+ "=? ) and " + KEY_TIME + ">?",
				new String[] { ownerjid, friendjid, friendjid, lasttime + "" },
				null, null, KEY_TIME + " desc ", null);

		List<IMChatMessageModel> resList = new ArrayList<IMChatMessageModel>();
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			resList.add(loadFromCursor(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		return resList;
	}

}
