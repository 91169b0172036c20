/*
 * Base for the app's screens: a subclass passes its layout id to the constructor, and onCreate
 * sets that layout, then calls findIds to bind views and initViews to set them up, while
 * languageChange runs on every resume to refresh text. It also gives every screen shared helpers:
 * starting another screen with an optional serializable "data" extra, one reused toast, a lazily
 * built title bar, string lookup by a language suffix kept in preferences, and a double-back exit
 * on the root screens.
 */
package com.zenmelia.im;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Toast;

import com.zenmelia.im.ui.IMLoginActivity;
import com.zenmelia.im.ui.chat.IMChatListActivity;
import com.zenmelia.im.ui.contacts.IMContactsListActivity;
import com.zenmelia.im.ui.setting.IMSettingActivity;
import com.zenmelia.im.utils.SPUtil;
import com.zenmelia.im.widgets.IMTitleBar;
import com.zenmelia.imsdk.IMManager;

import java.io.Serializable;

public abstract class IMBaseActivity extends Activity {

	protected int resId = -1;

	public IMTitleBar titlebar;

	public IMBaseActivity() {
	}

	public IMBaseActivity(int resId) {
		this.resId = resId;
	}

	/**
	 * Static, so all screens share one toast; later calls only swap its text, so quick messages
	 * replace each other instead of queuing.
	 */
	private static Toast toast = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (resId != -1) {
			// The layout is set before findIds, since subclasses call findViewById there.
			setContentView(resId);
		}
		findIds();
		initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		languageChange();
	}

	/**
	 * 在这里初始化所有View
	 */
	public abstract void initViews();

	/**
	 * 文字的国际化语言
	 */
	public abstract void languageChange();

	/**
	 * 在这里给所有View 进行绑定。
	 */
	public abstract void findIds();

	/**
	 * 跳转Activity,默认不携带参数
	 */
	public void JumpToActivity(Class<?> ac) {
		JumpToActivity(ac, null);
	}

	/**
	 * 跳转Activity,默认以 data 携带参数
	 */
	public void JumpToActivity(Class<?> ac, Object data) {
		Intent intent = new Intent(this, ac);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (data != null) {
			// The data object must implement Serializable or this cast throws ClassCastException.
			intent.putExtra("data", (Serializable) data);
		}
		startActivity(intent);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_in);
	}

	/**
	 * 跳转Activity,默认以 data 携带参数 requestCode 为跳转请求码
	 */
	public void JumpToActivityForResult(Class<?> ac, Object data, int requestCode) {
		Intent intent = new Intent(this, ac);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (data != null) {
			intent.putExtra("data", (Serializable) data);
		}
		startActivityForResult(intent, requestCode);
	}

	/**
	 * 提示消息
	 * 
	 * @param hintMessage
	 */
	public void showToast(String hintMessage) {
		showToast(hintMessage, Toast.LENGTH_SHORT);
	}

	/**
	 * 提示消息
	 * 
	 * @param hintMessage
	 * @param time
	 */
	public void showToast(String hintMessage, int time) {
		if (toast == null) {
			toast = Toast.makeText(getApplication(), hintMessage, time);
		} else {
			toast.setText(hintMessage);
		}
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	private static int TIME_TO_WAIT = 3000;

	private long lastEventTime;

	@Override
	public void onBackPressed() {
		// On these root screens two presses within TIME_TO_WAIT exit the app: a press at 10000 ms
		// shows the toast and records 10000; one at 11500 ms (1500 ≤ 3000) closes the IM
		// connection, finishes and kills the process. lastEventTime starts at 0, so the first
		// press always only shows the toast.
		if (this instanceof IMLoginActivity || this instanceof IMChatListActivity || this instanceof IMContactsListActivity || this instanceof IMSettingActivity) {
			long eventTime = System.currentTimeMillis();
			if ((eventTime - lastEventTime) > TIME_TO_WAIT) {
				showToast("请再一次Back键退出!", TIME_TO_WAIT);
				lastEventTime = eventTime;
			} else {
				IMManager.getInstance().closeIM();
				finish();
				android.os.Process.killProcess(android.os.Process.myPid()); // 结束当前进程
				Runtime.getRuntime().gc();
			}
		} else {
			super.onBackPressed();
			finish();
		}

	}

	public void initTitleBar() {
		initTitleBar("");
	}

	public void initTitleBar(String titleStr) {
		// Built once per activity; later calls, such as those from languageChange, only change the
		// title text.
		if (titlebar == null) {
			titlebar = new IMTitleBar(this);
		}
		titlebar.getmTitleText().setText(titleStr);
	}

	public void initTitleBar(int titleResId) {
		if (titlebar == null) {
			titlebar = new IMTitleBar(this);
		}
		titlebar.getmTitleText().setText(titleResId);
	}

	public String getCurrentLanguage() {
		return SPUtil.getString(this, "Language");
	}

	public void saveCurrentLanguage(String Language) {
		SPUtil.saveString(this, "Language", Language);
	}

	/**
	 * 获取当前应用的语言设置返回相应的 语言+Key值
	 */
	public String getStringFromName(String Key) {
		Resources resources = this.getResources();
		// The resource name is Key with the saved language appended; if no such string exists,
		// getIdentifier returns 0 and getString throws Resources.NotFoundException.
		int stringID = resources.getIdentifier(Key + getCurrentLanguage(), "string", "com.zenmelia.im");
		return getString(stringID);
	}

}
