/*
 * Holds app-wide constants: the storage directory the loading screen creates, the server host and
 * port passed to IMManager.initialize, the preference keys under which login credentials are
 * saved, and the emoticon token table.
 */
package com.zenmelia.im;

import android.os.Environment;

import java.io.File;

public class IMConfig {

	private static final boolean DEBUG = false;
	/**
	 * 存放所有临时文件目录
	 */
	public static final String APPPATH = Environment.getExternalStorageDirectory().getPath() + File.separator
			+ "IM";

	/**
	 * XMPP服务器地址
	 */
	public static final String IM_SERVER_IP = "sissi.pw";

	/**
	 * XMPP服务器端口
	 */
	public static final int IM_SERVER_PORT = 5222;

	public static final String SERVE_IMDOMAIN = "sissi.pw";

	/**
	 * 存放用户名Key
	 */
	public static final String KEY_USER_NAME = "username";
	/**
	 * 存放用户密码Key
	 */
	public static final String KEY_USER_PSWD = "pswd";

	/**
	 * 获取验证码时使用的AppKey
	 */
	public static final String CODE_APPKEY = "YOUR_CODE_APPKEY";

	/**
	 * 表情开关设置，True为开启。
	 */
	public static final boolean NeedHild = true;

	/**
	 * Emoticon tokens grouped in rows of 17, with the last row holding one, 52 in all.
	 */
	public static final String[][] faceContent = { { "[哎]", "[暗爽]", "[板脸]", "[鼻涕]", "[鼻血]", "[不理会]", "[不屑]", "[吃饭]", "[大爱]",
			"[大笑]", "[得意]", "[斗眼]", "[恶魔]", "[发怒]", "[翻眼]", "[尴尬]", "[感冒]" }, { "[哈哈]", "[寒]", "[汗]", "[花痴]", "[惊讶]",
			"[口水]", "[苦笑]", "[困]", "[来了]", "[楞笑]", "[脸红]", "[流血]", "[难办]", "[难过]", "[怒]", "[拍砖]", "[期待]" }, {
			"[祈求]", "[强]", "[糗大了]", "[色]", "[傻笑]", "[伤心]", "[生气]", "[受伤]", "[输了]", "[天冷]", "[偷笑]", "[投降]", "[微笑]",
			"[无辜]", "[羞涩]", "[眼泪]", "[蜘蛛]" }, { "[中标]" } };
}
