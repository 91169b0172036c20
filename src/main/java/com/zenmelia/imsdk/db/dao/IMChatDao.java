/*
 * Keeps one conversation row per pair of peer jid and owner jid. Each row holds the last message,
 * its time, the unread count and a display nickname. The singleton holds no database handle, so
 * every method works on the SQLiteDatabase its caller passes in. Jids pass through
 * IMStringUtil.fromtJid both when written in getContentValues and in every where clause, so
 * lookups compare the same form that was stored. updataMsg, updataNickName and updataNum first
 * find the existing row through getChat, then update it by its _id or insert a new one.
 */
package com.zenmelia.imsdk.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zenmelia.imsdk.db.SQLiteColumn;
import com.zenmelia.imsdk.db.SQLiteTable;
import com.zenmelia.imsdk.db.model.IMChatModel;
import com.zenmelia.imsdk.utils.IMStringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能描述：关于聊天用户本地的数据库表
 *
 */
public class IMChatDao implements IMBaseDao<IMChatModel> {


    private IMChatDao() {

    }

    private static IMChatDao instance;

    /**
     * Lazily created, with a second check under the class lock; the DAO itself has no per-instance
     * state.
     */
    public static IMChatDao getInstance() {
        if (instance != null) {
            return instance;
        } else {
            synchronized (IMChatDao.class) {
                if (instance == null) {
                    instance = new IMChatDao();
                }
            }
            return instance;
        }
    }

    private static final String TABLE_NAME = "chat";
    private static final String KEY_ID = "_id";
    private static final String KEY_JID = "from_jid";
    private static final String KEY_OWNER = "ownerid";
    private static final String KEY_TYPE = "type";
    private static final String KEY_NUM = "num";
    private static final String KEY_MSG = "msg";
    private static final String KEY_TIME = "time";
    private static final String KEY_NICKNAME = "nickname";


    /**
     * Schema passed to SQLiteTable to build the create statement; _id is the autoincrement key
     * that updates target.
     */
    public static final SQLiteTable TABLE = new SQLiteTable(
            TABLE_NAME,
            new SQLiteColumn(KEY_ID, "INTEGER", "primary key autoincrement"),
            new SQLiteColumn(KEY_JID, "TEXT"),
            new SQLiteColumn(KEY_OWNER, "TEXT"),
            new SQLiteColumn(KEY_TYPE, "TEXT"),
            new SQLiteColumn(KEY_NUM, "INTEGER"),
            new SQLiteColumn(KEY_MSG, "TEXT"),
            new SQLiteColumn(KEY_TIME, "TEXT"),
            new SQLiteColumn(KEY_NICKNAME, "TEXT"));

    /**
     * 转换
     */
    @Override
    public IMChatModel loadFromCursor(Cursor c) {
        IMChatModel t = new IMChatModel();

        // Columns are looked up by name, so the mapping does not depend on column order in "SELECT
        // *" results.
        t.setId(c.getInt(c.getColumnIndex(KEY_ID)));
        t.setFromjid(c.getString(c.getColumnIndex(KEY_JID)));
        t.setOwnerid(c.getString(c.getColumnIndex(KEY_OWNER)));
        t.setType(c.getString(c.getColumnIndex(KEY_TYPE)));
        t.setMsgnum(c.getInt(c.getColumnIndex(KEY_NUM)));
        t.setMsg(c.getString(c.getColumnIndex(KEY_MSG)));
        t.setTime(c.getLong(c.getColumnIndex(KEY_TIME)));
        t.setNickname(c.getString(c.getColumnIndex(KEY_NICKNAME)));
        return t;
    }

    /**
     * 添加修改时的转换
     */
    @Override
    public ContentValues getContentValues(IMChatModel t) {
        ContentValues cv = new ContentValues();

        // An id of 0 means not yet stored, so the insert leaves _id out and SQLite assigns one.
        if (t.getId() != 0) {
            cv.put(KEY_ID, t.getId());
        }
        // Jids are normalised before storage so they match the normalised arguments used in
        // getChat, clear and the list queries.
        cv.put(KEY_JID, IMStringUtil.fromtJid(t.getFromjid()));
        cv.put(KEY_OWNER, IMStringUtil.fromtJid(t.getOwnerid()));
        cv.put(KEY_TYPE, t.getType());
        cv.put(KEY_NUM, t.getMsgnum());
        cv.put(KEY_MSG, t.getMsg());
        cv.put(KEY_TIME, t.getTime());
        cv.put(KEY_NICKNAME, t.getNickname());

        return cv;
    }

    /**
     * 初始化插入新的聊天条目
     *
     * @param mDataBase
     * @param t
     */
    public void insert(SQLiteDatabase mDataBase, IMChatModel t) {
        // A null model is ignored. An empty nickname is filled from the jid so the nickname LIKE
        // filters in the list queries can match the row.
        if (t != null) {
            if (TextUtils.isEmpty(t.getNickname())) {
                t.setNickname(IMStringUtil.getName(t.getFromjid()));
            }
            mDataBase.beginTransaction();
            mDataBase.insert(TABLE_NAME, null, getContentValues(t));
            mDataBase.setTransactionSuccessful();
            mDataBase.endTransaction();
        }
    }

    /**
     * 更新聊天信息以及未读条数
     *
     * @param mDataBase
     * @param t
     */
    public void updataMsg(SQLiteDatabase mDataBase, IMChatModel t) {
        // The lookup uses the raw jids from t; getChat normalises them the same way
        // getContentValues will.
        IMChatModel temp = getChat(mDataBase, t.getFromjid(), t.getOwnerid());
        // A time of zero or less is replaced by the current epoch millis, so a row always sorts by
        // a real time.
        if (t.getTime() <= 0)
            t.setTime(System.currentTimeMillis());

        if (temp != null) {
            // Unread becomes the stored count plus the msgnum passed in (1 received, 0 sent). A new
            // row keeps the passed msgnum.
            t.setMsgnum(temp.getMsgnum() + t.getMsgnum());
            // An incoming nickname is kept; an empty one takes the stored nickname, or else the name
            // from the jid.
            if (TextUtils.isEmpty(t.getNickname()) && !TextUtils.isEmpty(temp.getNickname())) {
                t.setNickname(temp.getNickname());
            } else if (TextUtils.isEmpty(t.getNickname())) {
                t.setNickname(IMStringUtil.getName(t.getFromjid()));
            }
            // The update targets the stored row's _id returned by getChat, so only that
            // conversation row changes.
            mDataBase.update(TABLE_NAME, getContentValues(t), KEY_ID + " = ?",
                    new String[]{String.valueOf(temp.getId())});
        } else {
            if (TextUtils.isEmpty(t.getNickname())) {
                t.setNickname(IMStringUtil.getName(t.getFromjid()));
            }
            mDataBase.insert(TABLE_NAME, null, getContentValues(t));
        }

    }

    /**
     * 更新昵称
     *
     * @param mDataBase
     * @param t
     */
    public void updataNickName(SQLiteDatabase mDataBase, IMChatModel t) {
        // The nickname is defaulted before the lookup so both the update and the insert branches
        // get a non-empty value.
        if (TextUtils.isEmpty(t.getNickname())) {
            t.setNickname(IMStringUtil.getName(t.getFromjid()));
        }
        IMChatModel temp = getChat(mDataBase, t.getFromjid(), t.getOwnerid());
        if (temp != null) {
            // Only the nickname is copied onto the stored row, so a message stored meanwhile stays.
            temp.setNickname(t.getNickname());
            mDataBase.update(TABLE_NAME, getContentValues(temp), KEY_ID + " = ?",
                    new String[]{String.valueOf(temp.getId())});
        } else {
            mDataBase.insert(TABLE_NAME, null, getContentValues(t));
        }
    }

    /**
     * 更新未读信息
     *
     * @param mDataBase
     * @param t
     */
    public void updataNum(SQLiteDatabase mDataBase, IMChatModel t) {
        // Replaces the unread count instead of adding to it; passing 0, for example, clears it.
        // When no row exists, nothing is written.
        IMChatModel temp = getChat(mDataBase, t.getFromjid(), t.getOwnerid());
        if (temp != null) {
            temp.setMsgnum(t.getMsgnum());
            mDataBase.update(TABLE_NAME, getContentValues(temp), KEY_ID + " = ?",
                    new String[]{String.valueOf(temp.getId())});
        }

    }

    /**
     * 删除某组聊天记录
     *
     * @param mDataBase
     * @param jid
     * @param ownerjid  所属用户
     */
    public void clear(SQLiteDatabase mDataBase, String jid, String ownerjid) {
        // Deletes every row for this peer and owner pair after normalising both jids.
        mDataBase.delete(TABLE_NAME, KEY_JID + "=? and " + KEY_OWNER
                        + "=?",
                new String[]{IMStringUtil.fromtJid(jid),
                        IMStringUtil.fromtJid(ownerjid)});
    }


    /**
     * 获取一组聊天记录
     *
     * @param mDataBase
     * @param jid
     * @param ownerjid
     * @return
     */
    public IMChatModel getChat(SQLiteDatabase mDataBase, String jid,
                               String ownerjid) {
        // Returns the first matching row, or null when the pair has none.
        Cursor cursor = mDataBase
                .query(TABLE_NAME,
                        null,
                        KEY_JID + "=? and " + KEY_OWNER + "=?",
                        new String[]{IMStringUtil.fromtJid(jid),
                                IMStringUtil.fromtJid(ownerjid)},
                        null, null, null);
        IMChatModel t = null;
        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                t = loadFromCursor(cursor);
            }
        }
        cursor.close();
        return t;
    }


    /**
     * 获取聊天列表
     *
     * @param mDataBase
     * @param ownerid
     * @return
     */
    public List<IMChatModel> getChatsList(SQLiteDatabase mDataBase,
                                          String ownerid, String key) {
        // Filters by owner and by a nickname that contains key. Rows with a null nickname never
        // match LIKE, and % or _ inside key act as wildcards. Newest rows come first.
        Cursor cursor = mDataBase.rawQuery("SELECT * FROM " + TABLE_NAME
                + " WHERE " + KEY_OWNER + "=? and " + KEY_NICKNAME + " like ?  ORDER BY " + KEY_TIME + " desc",
                new String[]{IMStringUtil.fromtJid(ownerid), "%" + key + "%"});

        List<IMChatModel> resList = new ArrayList<IMChatModel>();
        // On an empty result moveToFirst leaves the cursor past the end, so the loop is skipped
        // and an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            resList.add(loadFromCursor(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return resList;
    }

    /**
     * 获取未读条数
     *
     * @param mDataBase
     * @param ownerid
     * @return
     */
    public int getUnReadChatCount(SQLiteDatabase mDataBase,
                                  String ownerid, String key) {
        // Counts conversations that have unread messages, not the messages themselves. Example:
        // two chats with 3 and 1 unread give 2. The same owner and nickname filter as getChatsList
        // applies.
        Cursor cursor = mDataBase.rawQuery("SELECT * FROM " + TABLE_NAME
                + " WHERE " + KEY_OWNER + "=? and " + KEY_NUM + ">'0' and " + KEY_NICKNAME + " like ?",
                new String[]{IMStringUtil.fromtJid(ownerid), "%" + key + "%"});

        int num = cursor.getCount();
        cursor.close();
        return num;
    }
}
