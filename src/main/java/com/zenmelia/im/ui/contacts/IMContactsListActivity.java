/*
 * Shows the contacts screen as two tabs: a group list whose first row is a fixed "new friends"
 * entry carrying the pending-request count, and a flat friend list with a search header and an
 * alphabet side index. initViews relies on the views and the search header created in findIds. A
 * broadcast receiver registered in initViews rebuilds the group and friend lists on roster
 * broadcasts and the request count on subscription broadcasts. A language change renames the fixed
 * row and rebuilds all three. Deleting a friend starts from a long-press; the jid is kept in
 * deleteJid so that protocolSuccess can also remove that contact's chat.
 */
package com.zenmelia.im.ui.contacts;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenmelia.im.IMBaseActivity;
import com.zenmelia.im.IMBoradcastContent;
import com.zenmelia.im.R;
import com.zenmelia.im.model.IMContactsModel;
import com.zenmelia.im.ui.chat.IMChatActivity;
import com.zenmelia.im.utils.IMDialogUtil;
import com.zenmelia.im.utils.IMGB2Alpha;
import com.zenmelia.im.widgets.IMAlphabetView;
import com.zenmelia.im.widgets.IMMenuBar;
import com.zenmelia.im.widgets.IMPullToRefreshView;
import com.zenmelia.im.widgets.adapter.IMGroupListAdapter;
import com.zenmelia.im.widgets.adapter.IMUserListAdapter;
import com.zenmelia.imsdk.db.model.IMGroupModel;
import com.zenmelia.imsdk.db.model.IMRosterModel;
import com.zenmelia.imsdk.protocol.IMChatOperate;
import com.zenmelia.imsdk.protocol.IMUserOperate;
import com.zenmelia.imsdk.protocol.async.IMProtocolCallBack;
import com.zenmelia.imsdk.protocol.async.IMUseroperateAsync;
import com.zenmelia.imsdk.result.IMResult;
import com.zenmelia.imsdk.utils.IMStringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IMContactsListActivity extends IMBaseActivity implements View.OnClickListener,
		IMUserListAdapter.UserItemTouchEvent, IMAlphabetView.OnTouchingLetterChangedListener, IMProtocolCallBack {

	private IMMenuBar menubar;
	private TextView tv_group;
	private TextView tv_all;
	private LinearLayout ll_contacts_type;
	private IMPullToRefreshView pull_group_refresh_view;
	private ListView listview_group;
	private RelativeLayout rl_all;
	private IMPullToRefreshView pull_all_refresh_view;
	private ListView listview_all;
	private IMAlphabetView al_view;
	private EditText tv_serch_name;

	/**
	 * Row 0 is the fixed "new friends" entry; updataGroupData keeps that same object and appends
	 * the groups after it, and its tag holds the request count as text.
	 */
	private List<IMGroupModel> grouplistdata;
	/**
	 * Backs the friend adapter. A row's ListView position is its index here plus one, because the
	 * search header sits above it.
	 */
	private List<IMContactsModel> alllistdata;
	private IMGroupListAdapter groupAdapter;
	private IMUserListAdapter allAdapter;
	/**
	 * Maps each index character to the first position in alllistdata that holds it, without
	 * counting the header; onTouchingLetterChanged adds the header back.
	 */
	private Map<String, Integer> indexMap;
	/**
	 * Index characters in display order, with "#" first when present; passed to the side bar.
	 */
	private List<String> indexchs;
	private View serchHeadView;

	public IMContactsListActivity() {
		super(R.layout.im_activity_contactslist);

	}

	@Override
	public void findIds() {
		initTitleBar(getStringFromName("im_contacts_list"));
		titlebar.hideLeftText();
		titlebar.getRightText().setBackgroundResource(R.drawable.im_imapp_title_right_add_bt);
		titlebar.getRightText().setOnClickListener(this);

		menubar = new IMMenuBar(this);
		menubar.showMenu(IMMenuBar.MENU_2);

		tv_group = (TextView) findViewById(R.id.tv_group);
		tv_all = (TextView) findViewById(R.id.tv_all);
		ll_contacts_type = (LinearLayout) findViewById(R.id.ll_contacts_type);

		pull_group_refresh_view = (IMPullToRefreshView) findViewById(R.id.pull_group_refresh_view);
		pull_group_refresh_view.disableScroolUp();

		listview_group = (ListView) findViewById(R.id.listview_group);

		rl_all = (RelativeLayout) findViewById(R.id.rl_all);

		pull_all_refresh_view = (IMPullToRefreshView) findViewById(R.id.pull_all_refresh_view);
		pull_all_refresh_view.disableScroolUp();
		listview_all = (ListView) findViewById(R.id.listview_all);
		al_view = (IMAlphabetView) findViewById(R.id.al_view);

		// Inflated with no parent; it is attached to the friend list only as its header in
		// initViews.
		serchHeadView = LayoutInflater.from(this).inflate(R.layout.im_sercher_head, null);
		tv_serch_name = (EditText) serchHeadView.findViewById(R.id.tv_serch_name);

		tv_serch_name.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the release of Enter runs the search. Every other key event, including
				// Enter going down, returns false so the EditText still handles normal typing.
				if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
					InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
							Context.INPUT_METHOD_SERVICE);
					if (imm.isActive()) {
						imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
					// Rebuilds the friend list, filtered by the text now in the search box.
					updataAllFriendsData();
				} else {
					return false;
				}
				return true;
			}
		});
	}

	/**
	 * One listener serves both pull views, so pulling either tab refreshes the whole roster.
	 */
	IMPullToRefreshView.OnHeaderRefreshListener headRefresh = new IMPullToRefreshView.OnHeaderRefreshListener() {

		@Override
		public void onHeaderRefresh(IMPullToRefreshView view) {
			// The pull header closes at once instead of when the refresh ends; progress is shown
			// by the dialog passed to refreshRoster.
			view.onHeaderRefreshComplete();
			IMUseroperateAsync.getInstance().refreshRoster(
					IMDialogUtil.getProgressDialog(view.getContext(), "刷新中..."), null, null);

		}
	};

	@Override
	public void initViews() {
		tv_group.setOnClickListener(this);
		tv_all.setOnClickListener(this);

		grouplistdata = new ArrayList<>();

		IMGroupModel groupModel = new IMGroupModel();
		groupModel.setName(getStringFromName("im_contacts_group_new"));
		// "0" is only a starting count; updataNewFriends replaces it with the real count.
		groupModel.setTage("0");
		grouplistdata.add(groupModel);
		groupAdapter = new IMGroupListAdapter(IMContactsListActivity.this, grouplistdata);
		listview_group.setAdapter(groupAdapter);
		pull_group_refresh_view.setOnHeaderRefreshListener(headRefresh);
		listview_group.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

				// The fixed "new friends" row opens the requests, a group row opens that group.
				if (arg2 == 0) {
					JumpToActivity(IMContactsNewActivity.class);
				} else {
					JumpToActivity(IMGroupContactsListActivity.class, grouplistdata.get(arg2));
				}
			}
		});

		// Added with isSelectable false, so the header takes no clicks and the first contact is at
		// position 1.
		listview_all.addHeaderView(serchHeadView, null, false);
		pull_all_refresh_view.setOnHeaderRefreshListener(headRefresh);
		indexMap = new HashMap<>();
		indexchs = new ArrayList<>();
		alllistdata = new ArrayList<>();
		allAdapter = new IMUserListAdapter(IMContactsListActivity.this, alllistdata, this);
		listview_all.setAdapter(allAdapter);
		// list positions are shifted by one because of the search header
		listview_all.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				JumpToActivity(IMChatActivity.class, alllistdata.get(position - 1).getRoster().getJid());

			}
		});
		listview_all.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, final View view, final int position, long arg3) {

				// The jid is taken now: a roster change may reload the list while the dialog shows.
				final String jid = alllistdata.get(position - 1).getRoster().getJid();
				AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
				builder.setTitle(IMStringUtil.getName(jid));
				builder.setItems(new String[] { "从好友列表中删除" }, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// Only one pending jid is kept, so starting a second delete before the
						// first finishes overwrites it.
						deleteJid = jid;
						IMUseroperateAsync.getInstance().deleteFriend(jid,
								IMDialogUtil.getProgressDialog(view.getContext(), "正在删除..."), "",
								IMContactsListActivity.this);

					}
				});
				builder.create().show();

				return true;
			}
		});
		al_view.setOnTouchingLetterChangedListener(this);

		// Listens for roster and subscription broadcasts; the receiver is unregistered in
		// onDestroy.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(IMBoradcastContent.ACTION_ROSTER);
		intentFilter.addAction(IMBoradcastContent.ACTION_RESENCE_SUBSCRIBE);

		registerReceiver(contactsreceive, intentFilter);

		// First load, with no progress dialog.
		IMUseroperateAsync.getInstance().refreshRoster(null, null);
	}

	@Override
	public void languageChange() {
		initTitleBar(getStringFromName("im_contacts_list"));
		menubar.initText();
		tv_group.setText(getStringFromName("im_contacts_type_group"));
		tv_all.setText(getStringFromName("im_contacts_all"));
		// The fixed row is renamed in place; updataGroupData keeps this same object, so the new
		// name survives later reloads.
		grouplistdata.get(0).setName(getStringFromName("im_contacts_group_new"));
		tv_serch_name.setHint(getStringFromName("im_serch"));
		updataNewFriends();
		updataGroupData();
		updataAllFriendsData();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.tv_right) {
			JumpToActivity(IMContactsAddActivity.class);
		} else if (id == R.id.tv_group) {
			// The selected state of ll_contacts_type records the tab: selected means all friends,
			// unselected means groups. A click on the tab already shown changes nothing.
			if (ll_contacts_type.isSelected()) {
				ll_contacts_type.setSelected(false);
				tv_all.setTextColor(getResources().getColor(R.color.im_contacts_group_color));
				tv_group.setTextColor(Color.WHITE);
				pull_group_refresh_view.setVisibility(View.VISIBLE);
				rl_all.setVisibility(View.GONE);
			}
		} else if (id == R.id.tv_all) {
			if (!ll_contacts_type.isSelected()) {
				ll_contacts_type.setSelected(true);
				tv_all.setTextColor(Color.WHITE);
				tv_group.setTextColor(getResources().getColor(R.color.im_contacts_group_color));
				pull_group_refresh_view.setVisibility(View.GONE);
				rl_all.setVisibility(View.VISIBLE);
			}
		}
	}

	BroadcastReceiver contactsreceive = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only the two actions in the filter reach here; a roster change refreshes both lists,
			// and a subscription change updates only the count.
			if (action.equals(IMBoradcastContent.ACTION_ROSTER)) {
				updataGroupData();
				updataAllFriendsData();
			} else if (action.equals(IMBoradcastContent.ACTION_RESENCE_SUBSCRIBE)) {
				updataNewFriends();
			}
		}
	};

	private void updataNewFriends() {
		// The fixed row is updated in place, so the adapter only needs a redraw.
		IMGroupModel imGroupModel = grouplistdata.get(0);
		imGroupModel.setTage(IMUserOperate.getInstance().getNewFriendCount() + "");
		groupAdapter.notifyDataSetChanged();
	}

	private void updataGroupData() {
		// Saves row 0 before the clear so its name and count carry over, then appends the current
		// groups after it.
		IMGroupModel imGroupModel = grouplistdata.get(0);
		grouplistdata.clear();
		grouplistdata.add(imGroupModel);
		grouplistdata.addAll(IMUserOperate.getInstance().getGroups());
		groupAdapter.notifyDataSetChanged();
	}

	/**
	 * Rebuilds the flat friend list for the current search text. Contacts whose index character is
	 * "#" come first, then the rest by index character, each in the order returned. indexMap maps
	 * each index character to
	 * the first list position holding it, not counting the header. For example, "#" contacts [x,
	 * y] and lettered ones [A1, A2, B1] give the letters ["#", "A", "B"] and the map {#: 0, A: 2, B: 4}.
	 */
	private void updataAllFriendsData() {
		// A null result leaves both lists empty, so the list, letters and map end up cleared.
		List<IMRosterModel> resList = IMUserOperate.getInstance().getFriends(tv_serch_name.getText().toString());
		List<IMContactsModel> lettered = new ArrayList<>();
		List<IMContactsModel> others = new ArrayList<>();
		if (resList != null) {
			for (IMRosterModel imRosterModel : resList) {
				IMContactsModel contactMode = new IMContactsModel();
				// The index character comes from the first character of the nickname alone.
				contactMode.setIndexch(new IMGB2Alpha().Char2Alpha(imRosterModel.getNickname().charAt(0)));
				contactMode.setRoster(imRosterModel);
				if (contactMode.getIndexch().equals("#")) {
					others.add(contactMode);
				} else {
					lettered.add(contactMode);
				}
			}
		}
		// Ordered by IMContactsModel's own compareTo; the "#" group is left in the order returned.
		Collections.sort(lettered);

		indexMap.clear();
		indexchs.clear();
		alllistdata.clear();
		for (IMContactsModel contact : others) {
			alllistdata.add(contact);
			if (!indexchs.contains("#")) {
				indexchs.add("#");
			}
			// containsKey keeps the first position for each character. indexOf finds the contact
			// just added, so with "#" contacts [x, y], "#" maps to 0.
			if (!indexMap.containsKey("#")) {
				indexMap.put("#", alllistdata.indexOf(contact));
			}
		}
		for (IMContactsModel contact : lettered) {
			alllistdata.add(contact);
			if (!indexchs.contains(contact.getIndexch())) {
				indexchs.add(contact.getIndexch());
			}
			if (!indexMap.containsKey(contact.getIndexch())) {
				indexMap.put(contact.getIndexch(), alllistdata.indexOf(contact));
			}
		}

		// The side bar shows only the characters that occur in the current list.
		al_view.updataView(indexchs);
		allAdapter.notifyDataSetChanged();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(contactsreceive);
	}

	@Override
	public void iconTouch(int postion) {
	}

	@Override
	public void onTouchingLetterChanged(String s) {
		// Adds one to step past the search header; for letters ["#", "A"] with "A" mapped to 2,
		// the list scrolls to position 3.
		listview_all.setSelection(indexMap.get(s) + 1);
	}

	private String deleteJid;

	@Override
	public void protocolStart(String callbackid) {
	}

	@Override
	public void protocolFinish(String callbackid) {
	}

	@Override
	public void protocolFail(String callbackid, IMResult result) {
		// Every failure shows the same message; callbackid is not checked.
		showToast("删除失败");
	}

	@Override
	public void protocolSuccess(String callbackid, IMResult result) {
		showToast("删除成功");
		// The null check covers a success that arrives before any long-press has set a jid.
		if (deleteJid != null) {
			IMChatOperate.getInstance().deleteChat(deleteJid);
		}
	}

}
