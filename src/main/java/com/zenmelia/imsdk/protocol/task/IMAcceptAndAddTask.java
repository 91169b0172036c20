/*
 * Accepts a peer's subscription request on a background thread and, unless the local roster
 * already shows a "to" or "both" subscription to that peer, sends a friend request back. The
 * optional dialog and the start event come first on the UI thread. Afterwards the dialog is
 * dismissed and the callback gets success or failure, then finish.
 */
package com.zenmelia.imsdk.protocol.task;

import android.app.Dialog;
import android.os.AsyncTask;

import com.zenmelia.imsdk.db.dao.IMRosterDao;
import com.zenmelia.imsdk.db.model.IMRosterModel;
import com.zenmelia.imsdk.protocol.IMUserOperate;
import com.zenmelia.imsdk.protocol.async.IMProtocolCallBack;
import com.zenmelia.imsdk.result.IMResult;
import com.zenmelia.imsdk.service.ImPacketListenerService;
import com.zenmelia.imsdk.utils.IMStringUtil;

public class IMAcceptAndAddTask extends AsyncTask<Void, Void, IMResult> {

	private Dialog dialog;
	private String jid;

	/** callback **/
	private String callbackid;
	private IMProtocolCallBack callback;

	public IMAcceptAndAddTask(String jid) {
		this(jid, null);
	}

	public IMAcceptAndAddTask(String jid, Dialog dialog) {
		super();

		this.dialog = dialog;
		this.jid = jid;

	}

	public void initSetCallBack(String callbackid, IMProtocolCallBack callback) {
		this.callbackid = callbackid;
		this.callback = callback;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		/** 开启对话框 **/
		if (dialog != null) {
			dialog.show();
		}
		if (callback != null) {
			callback.protocolStart(callbackid);
		}
	}

	@Override
	protected IMResult doInBackground(Void... arg0) {

		// If accepting fails, that failure is returned as it is and no add is attempted.
		IMResult result = IMUserOperate.getInstance().acceptSubscrib(jid);
		if (result.isState()) {
			// 判断是否已经加了对方为自己好友
			boolean isNeedAdd = true;

			// With no connected user the roster lookup is skipped and isNeedAdd stays true, so
			// addFriend is still tried.
			String user = ImPacketListenerService.getInstance().getMconnection().getUser();
			if (user != null) {
				IMRosterModel rmodle = IMRosterDao.getInstance().queryUserByJid(
						ImPacketListenerService.getInstance().getmDataBase(), jid, IMStringUtil.fromtJid(user));
				if (rmodle != null) {
					String subscription = rmodle.getSubscription();
					// Example: a stored subscription of "to" or "both" skips the add and returns
					// the accept result. "from", "none" or no row leads to addFriend, whose result
					// replaces the accept result.
					if (subscription != null && (subscription.equals("to") || subscription.equals("both"))) {
						isNeedAdd = false;
					}
				}
			}

			if (isNeedAdd) {
				result = IMUserOperate.getInstance().addFriend(jid);
			}
		}

		return result;
	}

	@Override
	protected void onPostExecute(IMResult result) {
		super.onPostExecute(result);

		/** 关闭对话框 **/
		if (dialog != null) {
			dialog.dismiss();
		}

		if (callback != null) {
			if (result.isState()) {
				callback.protocolSuccess(callbackid, result);
			} else {
				callback.protocolFail(callbackid, result);
			}

			callback.protocolFinish(callbackid);
		}
	}
}
