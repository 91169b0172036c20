/*
 * Builds two kinds of dialog for a caller to show. One is a progress dialog that the back key
 * can't dismiss. The other is a two-button alert whose positive button goes to the given listener.
 */
package com.zenmelia.im.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 对话框工具，返回的对话框都还没有显示
 */
public class IMDialogUtil {

	public static ProgressDialog getProgressDialog(Context context, String message) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage(message);
		// Not cancelable, so the caller has to dismiss it when the work ends.
		dialog.setCancelable(false);
		return dialog;
	}

	/**
	 * 取消按钮只关闭对话框
	 */
	public static AlertDialog getAlertDialog(Context context, String title, String message,
			String positive, String negative, DialogInterface.OnClickListener listener) {
		return new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(positive, listener).setNegativeButton(negative, null).create();
	}
}
