/*
 * Uploads the given file through IMUserOperate.updataHead on a worker thread and reports the
 * outcome on the UI thread. The call is bracketed by an optional dialog and by the callback's
 * notifications. protocolStart fires before the upload, and success or failure followed by
 * protocolFinish fires after it, all tagged with the id stored by initSetCallBack.
 */
package com.zenmelia.imsdk.protocol.task;

import android.app.Dialog;
import android.os.AsyncTask;

import com.zenmelia.imsdk.protocol.IMUserOperate;
import com.zenmelia.imsdk.protocol.async.IMProtocolCallBack;
import com.zenmelia.imsdk.result.IMResult;

import java.io.File;

public class IMUpdataHeadTask extends AsyncTask<Void, Void, IMResult>{
	
	private Dialog dialog;
	private File file;
	private String callbackid;
	private IMProtocolCallBack callback;

	public IMUpdataHeadTask(File file) {
		super();
		init(file,null);
	}

	public IMUpdataHeadTask(File file, Dialog dialog) {
		super();
		init(file,dialog);
	}
	
	private void init(File file, Dialog dialog) {
		this.dialog = dialog;
		this.file = file;
	}
	
	/**
	 * Store the callback before execute; set later, it would miss protocolStart.
	 */
	public void initSetCallBack(String callbackid,IMProtocolCallBack callback){
		this.callbackid = callbackid;
		this.callback = callback;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (dialog != null) {
			dialog.show();
		}
		if (callback != null) {
			callback.protocolStart(this.callbackid);
		}
	}

	@Override
	protected IMResult doInBackground(Void... params) {
		// The file is passed on as given, with no existence check here, so any validation is left
		// to updataHead.
		IMResult result = IMUserOperate.getInstance().updataHead(this.file);
		return result;
	}

	@Override
	protected void onPostExecute(IMResult result) {
		super.onPostExecute(result);
		if (dialog != null) {
			dialog.dismiss();
		}
		if (callback != null) {
			if (result.isState()) {
				callback.protocolSuccess(this.callbackid, result);
			}else {
				callback.protocolFail(this.callbackid, result);
			}
			callback.protocolFinish(this.callbackid);
		}
	}
}
