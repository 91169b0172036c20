/*
 * Reads and writes string settings in the private preferences file im_config. saveString uses
 * commit, which writes synchronously, so the value is stored before the method returns.
 */
package com.zenmelia.im.utils;

import android.content.Context;

/**
 * 保存在SharedPreferences里的简单字符串设置
 */
public class SPUtil {

	private static final String NAME = "im_config";

	/**
	 * 没有保存过时返回空字符串
	 */
	public static String getString(Context context, String key) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(key, "");
	}

	public static void saveString(Context context, String key, String value) {
		context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}
}
