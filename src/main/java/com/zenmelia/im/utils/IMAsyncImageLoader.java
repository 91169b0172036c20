/*
 * Reads a user's avatar bitmap through IMUserOperate on a new thread for each call, then posts it
 * with the requested jid to the callback on the main looper, so results from several calls may
 * arrive in any order.
 */
package com.zenmelia.im.utils;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.zenmelia.imsdk.protocol.IMUserOperate;

/**
 * 在后台线程读取用户头像，在主线程回调
 */
public class IMAsyncImageLoader {

	private Handler handler = new Handler(Looper.getMainLooper());

	public void loadBitMap(final String jid, final ImageCallback callback) {
		new Thread() {
			public void run() {
				final Bitmap bitmap = IMUserOperate.getInstance().getUserImage(jid);
				handler.post(new Runnable() {
					public void run() {
						callback.imageLoaded(bitmap, jid);
					}
				});
			}
		}.start();
	}

	public interface ImageCallback {
		public void imageLoaded(Bitmap imageBitmap, String imageUrl);
	}
}
