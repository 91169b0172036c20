/*
 * Lists pending friend requests and lets the user accept one or clear them all. updata reloads
 * listdata from IMUserOperate and runs at start, on each subscription broadcast, after clearing,
 * and after a successful accept. Only the title bar's right text is given this click listener, so
 * onClick treats every click as "clear all".
 */
package com.zenmelia.im.ui.contacts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ListView;

import com.zenmelia.im.IMBaseActivity;
import com.zenmelia.im.IMBoradcastContent;
import com.zenmelia.im.R;
import com.zenmelia.im.utils.IMDialogUtil;
import com.zenmelia.im.widgets.adapter.IMNewListAdapter;
import com.zenmelia.imsdk.db.model.IMSubscriptionModel;
import com.zenmelia.imsdk.protocol.IMUserOperate;
import com.zenmelia.imsdk.protocol.async.IMProtocolCallBack;
import com.zenmelia.imsdk.protocol.async.IMUseroperateAsync;
import com.zenmelia.imsdk.result.IMResult;

import java.util.ArrayList;
import java.util.List;

public class IMContactsNewActivity extends IMBaseActivity implements View.OnClickListener,
		IMNewListAdapter.ItemTouchEvent, IMProtocolCallBack {

	private ListView listview;
	private List<IMSubscriptionModel> listdata;
	private IMNewListAdapter adapter;

	public IMContactsNewActivity() {
		super(R.layout.im_activity_contacts_new);
	}

	@Override
	public void findIds() {
		initTitleBar(getStringFromName("im_contacts_group_new"));
		listview = (ListView) findViewById(R.id.listview);

	}

	@Override
	public void initViews() {
		// This is the only view wired to onClick, which is why onClick never checks the view id.
		titlebar.getRightText().setOnClickListener(this);
		listdata = new ArrayList<>();
		adapter = new IMNewListAdapter(this, listdata, this);
		listview.setAdapter(adapter);
		// The list is filled before the receiver is registered, so it shows data before any
		// broadcast arrives.
		updata();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(IMBoradcastContent.ACTION_RESENCE_SUBSCRIBE);
		registerReceiver(contactsreceive, intentFilter);
	}

	@Override
	public void languageChange() {
		initTitleBar(getStringFromName("im_contacts_group_new"));
		titlebar.getLeftText().setText(getStringFromName("im_back"));
		titlebar.getRightText().setText(getStringFromName("im_clean"));
	}

	BroadcastReceiver contactsreceive = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The filter holds a single action, so onReceive does not need to check it.
			updata();
		}
	};

	private void updata() {
		listdata.clear();
		listdata.addAll(IMUserOperate.getInstance().getNewFriends());
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(contactsreceive);
	}

	@Override
	public void onClick(View v) {
		// A reject is sent for each listed request with no dialog or callback, so failures go
		// unreported. The local list is then cleared and reloaded.
		for (IMSubscriptionModel sub : listdata) {
			IMUseroperateAsync.getInstance().rejectSubscrib(sub.getFromjid(), null, null);
		}
		IMUserOperate.getInstance().getCleanNewFriends();
		updata();
	}

	@Override
	public void iconTouch(int postion) {
	}

	@Override
	public void addButtonTouch(int postion) {
		// postion indexes listdata directly because this list has no header. The result comes back
		// through this activity's protocol callbacks.
		IMUseroperateAsync.getInstance().acceptSubAndAdd(listdata.get(postion).getFromjid(),
				IMDialogUtil.getProgressDialog(IMContactsNewActivity.this, "操作中..."), "", IMContactsNewActivity.this);
	}

	@Override
	public void protocolStart(String callbackid) {
	}

	@Override
	public void protocolFinish(String callbackid) {
	}

	@Override
	public void protocolFail(String callbackid, IMResult result) {
		showToast("操作失败");

	}

	@Override
	public void protocolSuccess(String callbackid, IMResult result) {
		// Reloads from IMUserOperate after an accept; callbackid is not checked.
		updata();
	}

}
