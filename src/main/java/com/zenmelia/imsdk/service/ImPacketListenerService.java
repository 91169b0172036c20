/*
 * Android service that owns the SDK's XMPP connection and SQLite database and wires the
 * packet-handling modules to them. onCreate stores the running service in a static field and
 * builds the connection from IMSDKConfig. It then creates the file directory, opens the default
 * database, and creates the roster, presence, message and file-receive modules, passing each of
 * them this service, the database and the connection. After login, resetService switches to a
 * per-user directory and database and hands the new database to all four modules. The modules read
 * the database and connection back through getInstance.
 */
package com.zenmelia.imsdk.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import com.zenmelia.imsdk.IMSDKConfig;
import com.zenmelia.imsdk.db.IMSDKDBHelper;
import com.zenmelia.imsdk.protocol.IMClientCon;
import com.zenmelia.imsdk.protocol.IMXMPPConnection;
import com.zenmelia.imsdk.utils.IMNetWorkUtils;

import java.io.File;


public class ImPacketListenerService extends Service {

	private IMXMPPConnection mconnection = null;
	private SQLiteDatabase mDataBase;
	/**
	 * Set in initService; getInstance returns null until onCreate has run.
	 */
	private static ImPacketListenerService instance;
	private String pkg;// 客户端的包名
	private String imDomain;// 服务器域名
	private String imRoomDomain;
	private String filepath;// 客户端文件存放地址。

	// 业务模块。
	private IMRosterService rosterService = null;
	/**
	 * These are created once in initPacketListener. resetService calls into all four, so it can
	 * only run after onCreate.
	 */
	private IMPresenceService presenceService = null;
	private IMMessageService messageService = null;
	private IMFileReceiveService filereceive = null;

	// 网络广播监听。
	BroadcastReceiver netWorkReceiver = new BroadcastReceiver() {

		// The receiver only logs the change and does not touch the connection.
		@Override
		public void onReceive(Context context, Intent intent) {
			if (IMNetWorkUtils.isNetworkConnected(context)) {
				Log.i("网络连接", "连接");
			} else {
				Log.i("网络连接", "断开");
			}

		}
	};

	public static ImPacketListenerService getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		initService();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients start this service and cannot bind to it.
		return null;
	}

	private void initService() {
		// The instance is set before the modules are created, because their handlers call
		// getInstance when packets arrive.
		instance = this;
		pkg = IMSDKConfig.pkg;
		imDomain = IMSDKConfig.imDomain;
		imRoomDomain = IMSDKConfig.imRoomDomain;
		IMClientCon.getInstance().init(IMSDKConfig.imIp, IMSDKConfig.imPort,
				IMSDKConfig.imDomain);
		mconnection = IMClientCon.getInstance().getMconnection();
		// The base directory is the external storage root plus IMSDKConfig.pkgname; per-user
		// folders go under it.
		filepath = Environment.getExternalStorageDirectory().getPath()
				+ File.separator + IMSDKConfig.pkgname;
		File file = new File(filepath);
		if (!file.exists()) {
			// mkdir creates only the last path level, whose parent is the external storage root.
			file.mkdir();
		}
		// This default database is used until login; resetService replaces it with a per-user one.
		IMSDKDBHelper dbhelper = new IMSDKDBHelper(getApplicationContext());
		mDataBase = dbhelper.getWritableDatabase();
		// The database must be open before this call, because each module stores the reference it
		// is given at init.
		initPacketListener();
		initNetWorkListener();
	}

	/**
	 * 登录成功后按用户重新配置文件目录和数据库。
	 * 
	 * @param username
	 *            不同用户的标示。
	 */
	public void resetService(String username) {
		// A null username leaves both the directory and the database unchanged.
		if (username != null) {
			File file = new File(filepath + File.separator + username);
			if (!file.exists()) {
				file.mkdir();
			}
		}
		if (username != null) {
			// The current database is closed before the per-user one is opened.
			if (mDataBase != null && mDataBase.isOpen()) {
				mDataBase.close();
			}
			IMSDKDBHelper dbhelper = new IMSDKDBHelper(username,
					getApplicationContext());
			mDataBase = dbhelper.getWritableDatabase();
			// 重新对数据库赋值。
			rosterService.setmDataBase(mDataBase);
			presenceService.setmDataBase(mDataBase);
			messageService.setmDataBase(mDataBase);
			filereceive.setmDataBase(mDataBase);
		}
	}

	private void initPacketListener() {
		rosterService = new IMRosterService();
		rosterService.init(this, mDataBase, mconnection);
		presenceService = new IMPresenceService();
		presenceService.init(this, mDataBase, mconnection);
		messageService = new IMMessageService();
		messageService.init(this, mDataBase, mconnection);
		filereceive = new IMFileReceiveService();
		filereceive.init(this, mDataBase, mconnection);
	}

	private void initNetWorkListener() {
		// Registered on the application context; onDestroy unregisters it on the same context.
		getApplicationContext().registerReceiver(netWorkReceiver,
				new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	public void onDestroy() {
		// The database is closed and the receiver unregistered before super.onDestroy.
		if (mDataBase.isOpen()) {
			mDataBase.close();
		}
		getApplicationContext().unregisterReceiver(netWorkReceiver);
		super.onDestroy();
	}

	public SQLiteDatabase getmDataBase() {
		return mDataBase;
	}

	public String getPkg() {
		return pkg;
	}

	public void setmDataBase(SQLiteDatabase mDataBase) {
		this.mDataBase = mDataBase;
	}

	public IMXMPPConnection getMconnection() {
		return mconnection;
	}

	/**
	 * Replaces the static reference that getInstance returns and that the modules read.
	 */
	public static void setInstance(ImPacketListenerService instance) {
		ImPacketListenerService.instance = instance;
	}

	public void setMconnection(IMXMPPConnection mconnection) {
		this.mconnection = mconnection;
	}

	public void setPkg(String pkg) {
		this.pkg = pkg;
	}

	public String getImDomain() {
		return imDomain;
	}

	public String getImRoomDomain() {
		return imRoomDomain;
	}

	public void setImDomain(String imDomain) {
		this.imDomain = imDomain;
	}

	public void setImRoomDomain(String imRoomDomain) {
		this.imRoomDomain = imRoomDomain;
	}

	public String getFilepath() {
		return filepath;
	}

	public void setFilepath(String filepath) {
		this.filepath = filepath;
	}

}
