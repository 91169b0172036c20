/*
 * Adds a mobile-number check to the SDK's string utilities. matches tests the whole string, so
 * 13812345678 passes and +8613812345678 fails, and a null argument throws.
 */
package com.zenmelia.im.utils;

/**
 * 界面用的字符串工具，jid的处理沿用imsdk的IMStringUtil
 */
public class IMStringUtil extends com.zenmelia.imsdk.utils.IMStringUtil {

	/**
	 * 11位以1开头的大陆手机号
	 */
	public static boolean isMobileNum(String mobiles) {
		return mobiles.matches("1\\d{10}");
	}
}
