/*
 * Lists the contacts returned by the friend search that also belong to the group passed in the
 * starting intent, and lets the user open a chat with one or delete one as a friend.
 * updataAllFriendsData rebuilds three shared collections from the search box text: alllistdata,
 * which the adapter shows, indexchs, which feeds the alphabet bar, and indexMap, which the bar's
 * letter callback reads. It runs on Enter in the search box and on languageChange. findIds and
 * then initViews must run before either of those, because the refresh uses the views found and the
 * collections created there. A long press starts an asynchronous friend deletion whose result
 * comes back through the IMProtocolCallBack methods, with deleteJid carrying the jid across.
 */
package com.zenmelia.im.ui.contacts;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.zenmelia.im.IMBaseActivity;
import com.zenmelia.im.IMBoradcastContent;
import com.zenmelia.im.R;
import com.zenmelia.im.model.IMContactsModel;
import com.zenmelia.im.ui.chat.IMChatActivity;
import com.zenmelia.im.utils.IMDialogUtil;
import com.zenmelia.im.utils.IMGB2Alpha;
import com.zenmelia.im.widgets.IMAlphabetView;
import com.zenmelia.im.widgets.IMMenuBar;
import com.zenmelia.im.widgets.adapter.IMUserListAdapter;
import com.zenmelia.imsdk.db.dao.IMGroupDao;
import com.zenmelia.imsdk.db.model.IMGroupModel;
import com.zenmelia.imsdk.db.model.IMRosterModel;
import com.zenmelia.imsdk.protocol.IMChatOperate;
import com.zenmelia.imsdk.protocol.IMUserOperate;
import com.zenmelia.imsdk.protocol.async.IMProtocolCallBack;
import com.zenmelia.imsdk.protocol.async.IMUseroperateAsync;
import com.zenmelia.imsdk.result.IMResult;
import com.zenmelia.imsdk.service.ImPacketListenerService;
import com.zenmelia.imsdk.utils.IMStringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows the group's members matching the search box, grouped by the index letter of each nickname,
 * with the "#" group first and an alphabet bar for the letters present.
 */
public class IMGroupContactsListActivity extends IMBaseActivity implements View.OnClickListener,
		IMUserListAdapter.UserItemTouchEvent, IMAlphabetView.OnTouchingLetterChangedListener, IMProtocolCallBack {
	private IMMenuBar menubar;
	private ListView listview_all;
	private IMAlphabetView al_view;
	/**
	 * Distinct index letters in the order they first appear in alllistdata, handed to the alphabet
	 * bar.
	 */
	private List<String> indexchs;
	/**
	 * Maps each index letter to the data position (header not counted) of the first contact with
	 * that letter.
	 */
	private Map<String, Integer> indexMap;
	/**
	 * The adapter holds this same list, so it is cleared and refilled in place and followed by
	 * notifyDataSetChanged.
	 */
	private List<IMContactsModel> alllistdata;
	private IMGroupModel groupdata;
	private IMUserListAdapter allAdapter;
	private View serchHeadView;
	private EditText tv_serch_name;
	/**
	 * Jid of the most recent deletion request, read when the deletion succeeds; it is never reset.
	 */
	private String deleteJid;

	public IMGroupContactsListActivity() {
		super(R.layout.im_activity_groupcontactslist);
	}

	@Override
	public void findIds() {
		// The activity needs an IMGroupModel stored as a Serializable extra under "data"; without
		// extras this line fails.
		groupdata = (IMGroupModel) getIntent().getExtras().getSerializable("data");
		initTitleBar(groupdata.getDisname());
		titlebar.hideLeftText();
		menubar = new IMMenuBar(this);
		menubar.showMenu(IMMenuBar.MENU_2);

		listview_all = (ListView) findViewById(R.id.listview_all);
		al_view = (IMAlphabetView) findViewById(R.id.al_view);
		serchHeadView = LayoutInflater.from(this).inflate(R.layout.im_sercher_head, null);
		tv_serch_name = (EditText) serchHeadView.findViewById(R.id.tv_serch_name);
		tv_serch_name.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = false;
				// Only the key-up of Enter acts, so one press filters once and not on both down
				// and up; other keys return false and reach the EditText.
				if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
					InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
							Context.INPUT_METHOD_SERVICE);
					if (imm.isActive()) {
						imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
					updataAllFriendsData();
					handled = true;
				}
				return handled;
			}
		});

	}

	@Override
	public void initViews() {
		// isSelectable is false so the header takes no clicks; because it sits first, every data
		// index is the list position minus one.
		listview_all.addHeaderView(serchHeadView, null, false);
		indexMap = new HashMap<String, Integer>();
		indexchs = new ArrayList<String>();

		alllistdata = new ArrayList<IMContactsModel>();
		allAdapter = new IMUserListAdapter(this, alllistdata, this);
		listview_all.setAdapter(allAdapter);
		listview_all.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// the search header occupies list position 0
				JumpToActivity(IMChatActivity.class, alllistdata.get(position - 1).getRoster().getJid());

			}
		});
		listview_all.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id) {
				// The jid is taken now: a roster change may reload the list while the dialog shows.
				final String jid = alllistdata.get(position - 1).getRoster().getJid();
				AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
				builder.setTitle(IMStringUtil.getName(jid));
				String[] items = new String[] { "从好友列表中删除" };
				builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Set only when the menu item is chosen, so merely opening the dialog does
						// not change the pending deletion target.
						deleteJid = jid;
						IMUseroperateAsync.getInstance().deleteFriend(jid,
								IMDialogUtil.getProgressDialog(view.getContext(), "正在删除..."), "",
								IMGroupContactsListActivity.this);
					}
				});
				builder.create().show();
				return true;
			}
		});
		al_view.setOnTouchingLetterChangedListener(this);
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(IMBoradcastContent.ACTION_ROSTER);
		mFilter.addAction(IMBoradcastContent.ACTION_RESENCE_SUBSCRIBE);
	}

	@Override
	public void languageChange() {
		initTitleBar(groupdata.getDisname());
		menubar.initText();
		tv_serch_name.setHint(getStringFromName("im_serch"));

		updataAllFriendsData();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.tv_right) {
			JumpToActivity(IMContactsAddActivity.class);
		}
	}

	private void updataAllFriendsData() {

		// The search text filters the friends; a null result is tolerated below and yields an
		// empty list.
		List<IMRosterModel> res = IMUserOperate.getInstance().getFriends(tv_serch_name.getText().toString());
		List<String> members = new ArrayList<String>();
		// Rows for this group name and the current user are queried, and their jids form the
		// member set used to filter the friends.
		for (IMGroupModel member : IMGroupDao.getInstance().queryGroupsByJid(
				ImPacketListenerService.getInstance().getmDataBase(), groupdata.getName(), IMUserOperate.getInstance().getNowUser())) {
			members.add(member.getJid());
		}

		List<IMContactsModel> lettered = new ArrayList<IMContactsModel>();
		List<IMContactsModel> others = new ArrayList<IMContactsModel>();

		if (res != null) {
			for (IMRosterModel imRosterModel : res) {
				if (!members.contains(imRosterModel.getJid())) {
					continue;
				}
				IMContactsModel contactMode = new IMContactsModel();
				// The index letter comes from the first character of the nickname, so an empty
				// nickname cannot be handled here.
				contactMode.setIndexch(new IMGB2Alpha().Char2Alpha(imRosterModel.getNickname().charAt(0)));
				contactMode.setRoster(imRosterModel);
				if (contactMode.getIndexch().equals("#")) {
					others.add(contactMode);
				} else {
					lettered.add(contactMode);
				}

			}
		}
		// Only the lettered contacts are sorted, by IMContactsModel's own ordering; the "#"
		// contacts keep the order getFriends gave.
		Collections.sort(lettered);
		indexMap.clear();
		indexchs.clear();
		alllistdata.clear();

		// Entries with index "#" go first, then the rest by index letter, each in the order getFriends
		// returned them.
		for (IMContactsModel contact : others) {
			alllistdata.add(contact);
			// Example: with two "#" contacts followed by a "B" contact, indexchs becomes ["#",
			// "B"] and indexMap becomes {"#": 0, "B": 2}.
			if (!indexchs.contains("#")) {
				indexchs.add("#");
			}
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

		// The bar and the list are refreshed only after all three collections are rebuilt, so both
		// read consistent data.
		al_view.updataView(indexchs);
		allAdapter.notifyDataSetChanged();
	}

	@Override
	public void iconTouch(int positon) {
	}

	@Override
	public void onTouchingLetterChanged(String s) {
		// Adds one to skip the header row: a letter whose first contact is at data index 2 selects
		// list row 3.
		listview_all.setSelection(indexMap.get(s) + 1);
	}

	@Override
	public void protocolStart(String callbackid) {

	}

	@Override
	public void protocolFinish(String callbackid) {

	}

	@Override
	public void protocolFail(String callbackid, IMResult result) {
		showToast("删除失败");

	}

	@Override
	public void protocolSuccess(String callbackid, IMResult result) {
		showToast("删除成功");
		// deleteJid is set before deleteFriend is called, so it holds the jid of the request that
		// succeeded; the local chat with that contact is removed too.
		if (deleteJid != null) {
			IMChatOperate.getInstance().deleteChat(deleteJid);
		}
	}

}
