/*
 * Fetches a user's nickname through IMUserOperate's refushUserinfo on a new thread for each call,
 * then posts it with the requested jid to the callback on the main looper, so results from several
 * calls may arrive in any order.
 */
package com.zenmelia.im.utils;

import android.os.Handler;
import android.os.Looper;

import com.zenmelia.imsdk.protocol.IMUserOperate;

/**
 * 在后台线程从服务器读取昵称(并保存)，在主线程回调
 */
public class IMAsyncNickNameLoader {

	private Handler handler = new Handler(Looper.getMainLooper());

	public void loadNickName(final String jid, final NickNameCallback callback) {
		new Thread() {
			public void run() {
				final String nickname = IMUserOperate.getInstance().refushUserinfo(jid).getNickName();
				handler.post(new Runnable() {
					public void run() {
						callback.nickNameLoaded(nickname, jid);
					}
				});
			}
		}.start();
	}

	public interface NickNameCallback {
		public void nickNameLoaded(String nickname, String jid);
	}
}
