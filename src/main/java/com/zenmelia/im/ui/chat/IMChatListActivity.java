/*
 * Lists chat sessions under a search header, filtered by the search text, and lets the user open a
 * one-to-one chat or delete a session. Each refresh path goes through updata: the Enter key in the
 * search box, pull-down, the chat-message broadcast, language change and deletion. updata rewrites
 * the title with either the connection state or the unread count. It then replaces the contents of
 * the shared list in place, so the adapter built once on that list sees them. A second receiver
 * shows or hides a no-network banner on connectivity changes; both receivers are registered in
 * initViews and unregistered in onDestroy.
 */
package com.zenmelia.im.ui.chat;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmelia.im.IMBaseActivity;
import com.zenmelia.im.IMBoradcastContent;
import com.zenmelia.im.R;
import com.zenmelia.im.widgets.IMMenuBar;
import com.zenmelia.im.widgets.IMPullToRefreshView;
import com.zenmelia.im.widgets.adapter.IMChatListAdapter;
import com.zenmelia.imsdk.db.model.IMChatModel;
import com.zenmelia.imsdk.protocol.IMChatOperate;
import com.zenmelia.imsdk.service.ImPacketListenerService;
import com.zenmelia.imsdk.utils.IMNetWorkUtils;
import com.zenmelia.imsdk.utils.IMStringUtil;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.Message;

public class IMChatListActivity extends IMBaseActivity {
	private IMPullToRefreshView pull_chat_refresh_view;
	private ListView listview_chat;
	private IMChatListAdapter adapter;
	/**
	 * Shared with the adapter. updata clears and refills this same instance instead of replacing
	 * it, because the adapter keeps this reference.
	 */
	private List<IMChatModel> list;
	private EditText tv_serch_name;
	private View serchHeadView;
	private TextView tv_alter_title, tv_alter_des, tv_setbuton;
	private IMMenuBar menubar;
	private LinearLayout ll_net_alert;
	public IMChatListActivity() {
		super(R.layout.im_activity_chatlist);
	}

	@Override
	public void findIds() {
		initTitleBar(getStringFromName("im_chats_list"));
		titlebar.hideLeftText();
		menubar = new IMMenuBar(this);
		menubar.showMenu(IMMenuBar.MENU_1);
		pull_chat_refresh_view = (IMPullToRefreshView) findViewById(R.id.pull_chatlist_refresh_view);
		pull_chat_refresh_view.disableScroolUp();
		listview_chat = (ListView) findViewById(R.id.listview_chat);
		// Inflated without a parent. initViews adds it as the list's first row, which shifts every
		// item position by one.
		serchHeadView = LayoutInflater.from(this).inflate(R.layout.im_sercher_head, null);
		tv_serch_name = (EditText) serchHeadView.findViewById(R.id.tv_serch_name);
		tv_serch_name.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-up of Enter is consumed, so the search runs once per press. Every
                // other key returns false and falls through to normal editing.
                boolean isConsumed = false;
                // 修改回车键功能
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    // 隐藏输入法面板
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Hides the keyboard, then reruns the query with the text typed so far.
                    if (imm.isActive()) imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    updata();
                    isConsumed = true;
                }
                return isConsumed;
			}
		});
		tv_alter_title = (TextView) findViewById(R.id.tv_alter_title);
		tv_alter_des = (TextView) findViewById(R.id.tv_alter_des);
		tv_setbuton = (TextView) findViewById(R.id.tv_setbuton);
		ll_net_alert = (LinearLayout) findViewById(R.id.ll_net_alert);
	}

	@Override
	public void initViews() {
		// Not selectable and placed at position 0, so both item handlers subtract one to index
		// into list.
		listview_chat.addHeaderView(serchHeadView, null, false);
		listview_chat.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only sessions whose type equals Message.Type.chat open IMChatActivity; taps on
				// other types do nothing. Example: tapping position 3 reads list.get(2).
				if (list.get(position - 1).getType().equals(Message.Type.chat.toString())) {
					JumpToActivity(IMChatActivity.class, list.get(position - 1).getFromjid());
				}
			}
		});
		listview_chat.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				// The jid is taken now: a message may reload and reorder the list while the dialog shows.
				final String fromjid = list.get(position - 1).getFromjid();
				AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
				builder.setTitle(IMStringUtil.getName(fromjid));
				builder.setItems(new String[] { "从会话列表删除" }, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// updata() reloads the list from storage, so the deleted row disappears.
						IMChatOperate.getInstance().deleteChat(fromjid);
						updata();
					}
				});
				builder.create().show();
				// Returning true consumes the long press, so no ordinary item click follows it.
				return true;
			}
		});
		// The list and adapter must exist before the updata call below, which clears and fills
		// them. The listeners set above only read them later, when the user taps.
		list = new ArrayList<IMChatModel>();
		adapter = new IMChatListAdapter(this, list);
		listview_chat.setAdapter(adapter);

		pull_chat_refresh_view.setOnHeaderRefreshListener(headRefresh);
		tv_setbuton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The banner's button opens the system settings screen so the user can check the
				// network.
				IMChatListActivity.this.startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
			}
		});
		// Initial load. The chat receiver is registered after it, so later messages trigger
		// reloads.
		updata();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(IMBoradcastContent.ACTION_CHAT_MESSAGE);
		registerReceiver(chatsreceive, intentFilter);
		initNetWorkListener();
	}

	@Override
	public void languageChange() {
		tv_serch_name.setHint(getStringFromName("im_serch"));
		tv_alter_title.setText(getStringFromName("im_no_net_title"));
		tv_alter_des.setText(getStringFromName("im_no_net_des"));
		tv_setbuton.setText(getStringFromName("im_no_net_check"));
		menubar.initText();
		// The banner state is recomputed here, so it matches the current network whenever the
		// labels are refreshed.
		if (IMNetWorkUtils.isNetworkConnected(this)) {
			ll_net_alert.setVisibility(View.GONE);
		} else {
			ll_net_alert.setVisibility(View.VISIBLE);
		}
		updata();
	}

	/**
	 * 获取总的未读消息数</br>
	 */
	private String getChatCount() {
		// The unread count uses the same search text as the list. Example: a count of 3 gives
		// "(3)", and 0 gives an empty suffix, so the title shows no count.
		int count = IMChatOperate.getInstance().getUnReadChatCount(tv_serch_name.getText().toString());
		if (count != 0)
			return "(" + count + ")";
		else
			return "";
	}

	// 下拉刷新listener
	IMPullToRefreshView.OnHeaderRefreshListener headRefresh = new IMPullToRefreshView.OnHeaderRefreshListener() {
		@Override
		public void onHeaderRefresh(IMPullToRefreshView view) {
			// The refresh indicator is closed at once; the reload itself happens in the updata
			// call that follows.
			view.onHeaderRefreshComplete();
			updata();
		}
	};

	public void updata() {
		// While the connection reports itself disconnected, the title gets a not-connected suffix
		// instead of the unread count.
		if (!ImPacketListenerService.getInstance().getMconnection().isConnected()) {
			initTitleBar(getStringFromName("im_chats_list") + "（未连接）");
		} else {
			initTitleBar(getStringFromName("im_chats_list") + getChatCount());
		}
		// Clearing and refilling the shared list, followed by notifyDataSetChanged, is what makes
		// the adapter redraw. Assigning a new list would cut it off from the adapter.
		list.clear();
		list.addAll(IMChatOperate.getInstance().getChatList(tv_serch_name.getText().toString()));
		adapter.notifyDataSetChanged();
	}

	BroadcastReceiver chatsreceive = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each chat-message broadcast reloads the whole list and the title.
			updata();
		}

	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both receivers registered in initViews are released here, so no callbacks reach a
		// destroyed activity.
		unregisterReceiver(chatsreceive);
		unregisterReceiver(netWorkReceiver);
	}

	BroadcastReceiver netWorkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The same visibility rule as languageChange, applied on each connectivity broadcast.
			if (IMNetWorkUtils.isNetworkConnected(context)) {
				ll_net_alert.setVisibility(View.GONE);
			} else {
				ll_net_alert.setVisibility(View.VISIBLE);
			}
		}
	};

	private void initNetWorkListener() {
		registerReceiver(netWorkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}
}
