/*
 * Opens an SQLite file and, the first time that file is created, creates the SDK's six tables from
 * each DAO's table definition. The no-name constructor uses imsdk.db. The other gives each user
 * name its own file, so user u1 gets imsdk_u1.db with its own tables.
 */
package com.zenmelia.imsdk.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenmelia.imsdk.db.dao.IMChatDao;
import com.zenmelia.imsdk.db.dao.IMChatMessageDao;
import com.zenmelia.imsdk.db.dao.IMGroupDao;
import com.zenmelia.imsdk.db.dao.IMRosterDao;
import com.zenmelia.imsdk.db.dao.IMSubscriptionDao;
import com.zenmelia.imsdk.db.dao.IMUserDao;

/**
 * 功能描述：数据库，登录前用公共库，登录后每个用户一个库
 */
public class IMSDKDBHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "imsdk";
	private static final int DB_VERSION = 1;

	public IMSDKDBHelper(Context context) {
		super(context, DB_NAME + ".db", null, DB_VERSION);
	}

	public IMSDKDBHelper(String username, Context context) {
		super(context, DB_NAME + "_" + username + ".db", null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		SQLiteTable[] tables = { IMChatDao.TABLE, IMChatMessageDao.TABLE, IMGroupDao.TABLE,
				IMRosterDao.TABLE, IMSubscriptionDao.TABLE, IMUserDao.TABLE };
		// onCreate runs only when the file is new, so existing files keep the tables they were
		// made with.
		for (SQLiteTable table : tables) {
			db.execSQL(table.getSQLToCreateTable());
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
