/*
 * Runs the contacts screens end to end against the sissi.pw XMPP server. Host launches the app and
 * logs it in, while extra Smack connections act as peers or as the user's second client. Every
 * peer made through peer() records each presence type it receives in seen, and the tests poll that
 * record to spot requests, acceptances and refusals. until() steps the host and polls a condition
 * for up to 20 s, so server round trips are awaited rather than assumed. tearDown closes the host
 * and disconnects every recorded peer.
 */
package com.zenmelia.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmelia.im.model.IMContactsModel;
import com.zenmelia.im.ui.chat.IMChatActivity;
import com.zenmelia.im.ui.chat.IMChatListActivity;
import com.zenmelia.im.ui.contacts.IMAddUserActivity;
import com.zenmelia.im.ui.contacts.IMAddUserInfoActivity;
import com.zenmelia.im.ui.contacts.IMContactsAddActivity;
import com.zenmelia.im.ui.contacts.IMContactsListActivity;
import com.zenmelia.im.ui.contacts.IMContactsNewActivity;
import com.zenmelia.im.ui.contacts.IMGroupContactsListActivity;
import com.zenmelia.im.ui.contacts.IMSerchUserActivity;
import com.zenmelia.imsdk.db.model.IMRosterModel;
import com.zenmelia.imsdk.protocol.IMChatOperate;
import com.zenmelia.imsdk.protocol.IMUserOperate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

/** Contacts list and group screen, add a friend, friend requests. */
@RunWith(Host.Runner.class)
public class IMContactsTest {

	private static final String PW = "secret";
	private Host host;
	/**
	 * Keyed by peer connection. Smack's listener threads add to the lists while the test thread
	 * reads them, hence a concurrent map holding copy-on-write lists.
	 */
	private final Map<XMPPConnection, List<Presence.Type>> seen = new ConcurrentHashMap<>();

	@After
	public void tearDown() {
		if (host != null) {
			host.close();
		}
		for (XMPPConnection peer : seen.keySet()) {
			peer.disconnect();
		}
	}

	@Test // Roster at login, groups tab and a group's members, friends indexed by letter, search, chat, delete (long press
	// opens no chat), presence, pull; a reused row keeps its own avatar
	public void contactsList() throws Exception {
		String me = Host.newPhone(), b = Host.newPhone(), z = Host.newPhone(), n = Host.newPhone();
		Host.register(me, PW);
		// A second client with resource "desk" builds the roster on the server before the app logs
		// in, so the app has to pick it up at login.
		XMPPConnection desk = new XMPPConnection(new ConnectionConfiguration("sissi.pw", 5222, "sissi.pw"));
		desk.connect();
		desk.login(me, PW, "desk");
		XMPPConnection bob = peer(b), zhang = peer(z), num = peer(n);
		befriend(desk, bob, "Bob", "[work]Team");
		befriend(desk, zhang, "安琪", "[work]Team", "Family");
		// num gets neither a nickname nor a group.
		befriend(desk, num, null);
		desk.disconnect();
		Host.avatar(bob);
		host = Host.launchAs(me, PW);
		host.awaitScreen(IMChatListActivity.class);
		// Gives the chat list an entry for bob, which deleting bob later must remove.
		bob.getChatManager().createChat(jid(me), null).sendMessage("hi");
		assertTrue(until(() -> online(b) && online(n) && !IMChatOperate.getInstance().getChatList("").isEmpty()));

		host.click(R.id.ll_menu2);
		IMContactsListActivity contacts = host.awaitScreen(IMContactsListActivity.class);
		ListView groups = contacts.findViewById(R.id.listview_group);
		// Three rows: the new-friends entry at 0, the tagged group, then the untagged one under
		// the default tag label.
		assertTrue(until(() -> groups.getCount() == 3));
		// With no pending requests, the new-friends count stays hidden.
		assertEquals(View.GONE, groups.getAdapter().getView(0, null, groups).findViewById(R.id.tv_new_number).getVisibility());
		assertEquals("work Team", text(groups, 1, R.id.tv_group_tage) + " " + text(groups, 1, R.id.tv_group_name));
		assertEquals("我的分组 Family", text(groups, 2, R.id.tv_group_tage) + " " + text(groups, 2, R.id.tv_group_name));
		// Opens "[work]Team", whose members are bob and zhang.
		groups.performItemClick(groups.getAdapter().getView(1, null, groups), 1, 1);
		IMGroupContactsListActivity group = host.awaitScreen(IMGroupContactsListActivity.class);
		assertEquals("Team", Host.title(group));
		ListView members = group.findViewById(R.id.listview_all);
		// friends() skips the search header at 0, and 安琪 files under A, ahead of Bob.
		assertEquals("A安琪 BBob", friends(members));
		// Touching the bottom of the letter bar selects the last entry: position 2, after the
		// header and two members.
		assertEquals(2, touchLastLetter(group));
		// A long press on a member opens a dialog instead of a chat, so the group screen stays on
		// top.
		host.longPress(members, 1);
		assertEquals(group, host.top());
		ShadowDialog.getLatestDialog().dismiss();
		// num is in no group, so filtering this group's list by num's name leaves nothing.
		filter(members, n);
		assertEquals("", friends(members));
		group.onBackPressed();
		host.awaitScreen(IMContactsListActivity.class);

		host.click(R.id.tv_all);
		ListView all = contacts.findViewById(R.id.listview_all);
		// num has no nickname, so its row shows its name and files under '#', ahead of the
		// letters. That makes the positions header 0, num 1, 安琪 2 and Bob 3.
		assertEquals("#" + n + " A安琪 BBob", friends(all));
		// The bottom touch now lands on position 3, bob's row.
		assertEquals(3, touchLastLetter(contacts));
		filter(all, "Bo");
		assertEquals("BBob", friends(all));
		filter(all, "");
		// Bob's row starts an avatar load; before its result runs, the row is reused for the friend without one.
		View reused = all.getAdapter().getView(3, null, all);
		all.getAdapter().getView(1, reused, all);
		assertDefaultHead(reused);

		// Position 3 is bob, so the chat screen receives his bare jid in the "data" extra.
		all.performItemClick(null, 3, 3);
		IMChatActivity chat = host.awaitScreen(IMChatActivity.class);
		assertEquals(jid(b), chat.getIntent().getStringExtra("data"));
		chat.onBackPressed();
		host.awaitScreen(IMContactsListActivity.class);

		num.disconnect();
		// The server's presence change has to reach the app's stored online flag for num.
		assertTrue(until(() -> !online(n)));

		host.step();
		// A long press on bob opens the action dialog, and its item 0 deletes him.
		host.longPress(all, 3);
		assertEquals(contacts, host.top());
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		// The delete goes through the server, so the success toast, bob's removal from the app's
		// friends and the shortened list are awaited together.
		assertTrue(until(() -> "删除成功".equals(Host.toast()) && friend(b) == null && friends(all).equals("#" + n + " A安琪")));
		// Deleting a friend also drops that friend's chat from the chat list.
		assertTrue(IMChatOperate.getInstance().getChatList("").isEmpty());

		host.pull(R.id.pull_all_refresh_view);
		// Pulling the list shows a progress dialog, which must close once the reload finishes.
		ProgressDialog refresh = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("刷新中...", shadowOf(refresh).getMessage());
		assertTrue(until(() -> !refresh.isShowing()));
	}

	@Test // Add a friend (and a request from a contact): search refuses self and unknown names, info dials and adds, a friend gets send message
	public void addFriend() throws Exception {
		String me = Host.newPhone(), b = Host.newPhone();
		host = Host.loggedIn(me, PW);
		XMPPConnection bob = peer(b);
		VCard card = new VCard();
		card.setNickName("Bob");
		card.save(bob);
		host.click(R.id.ll_menu2);
		host.awaitScreen(IMContactsListActivity.class);
		search(me);
		// Searching for one's own name is refused at once, so the toast is read without waiting.
		assertEquals("你不能添加自己到通讯录", Host.toast());
		search(Host.newPhone());
		// An unknown name is only known after the lookup, so its toast is awaited.
		assertTrue(until(() -> "该用户不存在".equals(Host.toast())));
		search(b);
		IMAddUserInfoActivity info = host.awaitScreen(IMAddUserInfoActivity.class);
		// The name shown comes from the vCard bob saved.
		assertEquals("Bob 加为好友", text(info, R.id.tv_user_name) + " " + text(info, R.id.tv_system_add));
		host.click(R.id.ll_user_phone);
		// host.external holds intents meant for other apps; the phone row asks to call bob's
		// number.
		assertEquals(Intent.ACTION_CALL + " tel:" + b, host.external.get(0).getAction() + " " + host.external.get(0).getData());
		info.findViewById(R.id.tv_system_add).performClick();
		assertTrue(until(() -> "好友请求已发送".equals(Host.toast()) && host.top() instanceof IMContactsListActivity));

		assertTrue(until(() -> seen.get(bob).contains(Presence.Type.subscribe)));
		// bob accepts, and the app's roster row for him turns "to".
		send(bob, Presence.Type.subscribed, jid(me));
		assertTrue(until(() -> friend(b) != null && "to".equals(friend(b).getSubscription())));
		// bob asks back. The app answers with subscribed on its own, and the row turns "both" with
		// no new-friend request counted.
		send(bob, Presence.Type.subscribe, jid(me));
		assertTrue(until(() -> seen.get(bob).contains(Presence.Type.subscribed) && "both".equals(friend(b).getSubscription())));
		assertEquals(0, IMUserOperate.getInstance().getNewFriendCount());

		// bob is a friend now, so the info screen offers a message instead of adding.
		search(b);
		info = host.awaitScreen(IMAddUserInfoActivity.class);
		assertEquals("发消息", text(info, R.id.tv_system_add));
		host.click(R.id.tv_system_add);
		assertEquals(jid(b), host.awaitScreen(IMChatActivity.class).getIntent().getStringExtra("data"));
	}

	@Test // Strangers' requests are stored, counted and listed (a reused row keeps its own avatar); accept and add makes
	// both friends; clean rejects all
	public void friendRequests() throws Exception {
		String me = Host.newPhone(), a = Host.newPhone(), c = Host.newPhone();
		host = Host.loggedIn(me, PW);
		host.click(R.id.ll_menu2);
		ListView groups = host.awaitScreen(IMContactsListActivity.class).findViewById(R.id.listview_group);
		XMPPConnection ann = peer(a), carl = peer(c);
		Host.avatar(ann);
		// Requests come from two strangers, and the new-friends row must count both.
		send(ann, Presence.Type.subscribe, jid(me));
		send(carl, Presence.Type.subscribe, jid(me));
		assertTrue(until(() -> "2".equals(text(groups, 0, R.id.tv_new_number))));
		groups.performItemClick(groups.getAdapter().getView(0, null, groups), 0, 0);
		ListView list = host.awaitScreen(IMContactsNewActivity.class).findViewById(R.id.listview);
		// The order of the two rows is not fixed, so ann's position is found first. A stranger
		// without a nickname shows by name.
		int at = text(list, 0, R.id.tv_user_name).equals(a) ? 0 : 1;
		assertEquals(a + " 添加", text(list, at, R.id.tv_user_name) + " " + text(list, at, R.id.tv_state));
		// Ann's row starts an avatar load; before its result runs, the row is reused for Carl, who has none.
		View reused = list.getAdapter().getView(at, null, list);
		list.getAdapter().getView(1 - at, reused, list);
		assertDefaultHead(reused);
		// Accepting answers ann with subscribed, asks her back with subscribe and takes her row
		// off the list.
		list.getAdapter().getView(at, null, list).findViewById(R.id.tv_state).performClick();
		assertTrue(until(() -> list.getCount() == 1 && seen.get(ann).contains(Presence.Type.subscribed)
				&& seen.get(ann).contains(Presence.Type.subscribe)));
		// ann's acceptance makes the subscription "both".
		send(ann, Presence.Type.subscribed, jid(me));
		assertTrue(until(() -> friend(a) != null && "both".equals(friend(a).getSubscription())));

		assertEquals(c, text(list, 0, R.id.tv_user_name));
		// The right title button rejects every pending request: carl gets unsubscribed, and the
		// list and the count both empty.
		host.click(R.id.tv_right);
		assertTrue(until(() -> list.getCount() == 0 && seen.get(carl).contains(Presence.Type.unsubscribed)));
		assertEquals(0, IMUserOperate.getInstance().getNewFriendCount());
	}

	/** Contacts add, add user, search by that name. */
	private void search(String name) throws Exception {
		// Navigates only when the search screen is not already on top, so repeated searches reuse
		// it.
		if (!(host.top() instanceof IMSerchUserActivity)) {
			host.click(R.id.tv_right);
			host.awaitScreen(IMContactsAddActivity.class);
			host.click(R.id.rl_add_suer);
			host.awaitScreen(IMAddUserActivity.class);
			host.click(R.id.rl_serch_no);
		}
		host.awaitScreen(IMSerchUserActivity.class).<EditText>findViewById(R.id.et_username).setText(name);
		host.click(R.id.tv_right);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Connects through Host and records every presence the peer receives; the Presence filter
	 * guarantees the cast in the listener.
	 */
	private XMPPConnection peer(String name) throws Exception {
		XMPPConnection peer = Host.peer(name, PW);
		List<Presence.Type> got = new CopyOnWriteArrayList<>();
		peer.addPacketListener(p -> got.add(((Presence) p).getType()), new PacketTypeFilter(Presence.class));
		seen.put(peer, got);
		return peer;
	}

	/** The user's other client adds the peer with that name and group; the peer accepts. */
	private void befriend(XMPPConnection desk, XMPPConnection peer, String nick, String... groups) throws Exception {
		// createEntry sends the subscribe and stores nick and groups on the user's roster. The
		// peer answers subscribed to the user's bare jid, and the entry turns "to" once the server
		// confirms it.
		String peerJid = bare(peer);
		desk.getRoster().createEntry(peerJid, nick, groups);
		assertTrue(until(() -> seen.get(peer).contains(Presence.Type.subscribe)));
		send(peer, Presence.Type.subscribed, bare(desk));
		assertTrue(until(() -> {
			RosterEntry entry = desk.getRoster().getEntry(peerJid);
			return entry != null && entry.getType() == RosterPacket.ItemType.to;
		}));
	}

	private static void assertDefaultHead(View row) {
		assertEquals(R.drawable.im_imapp_user_icon, Host.headAfterLoads(row));
	}

	private static void send(XMPPConnection from, Presence.Type type, String to) {
		Presence presence = new Presence(type);
		presence.setTo(to);
		from.sendPacket(presence);
	}

	private static String bare(XMPPConnection connection) {
		// Drops the resource from the connection's full jid.
		return connection.getUser().split("/")[0];
	}

	private static String jid(String name) {
		return name + "@sissi.pw";
	}

	private static IMRosterModel friend(String name) {
		return IMUserOperate.getInstance().getFriend(jid(name));
	}

	private static boolean online(String name) {
		return friend(name) != null && friend(name).isOnline();
	}

	private static String text(ListView list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	private static String friends(ListView all) {
		List<String> rows = new ArrayList<>();
		// Starts at 1 because position 0 is the search header.
		for (int i = 1; i < all.getCount(); i++) {
			IMContactsModel row = (IMContactsModel) all.getItemAtPosition(i);
			rows.add(row.getIndexch() + row.getRoster().getNickname());
		}
		return String.join(" ", rows);
	}

	/** Searches a contact list for the key with its header's search field. */
	private static void filter(ListView list, String key) {
		// The header view at position 0 is the search field, and an Enter key-up runs the search.
		EditText search = (EditText) list.getAdapter().getView(0, null, list);
		search.setText(key);
		search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
	}

	private static int touchLastLetter(Activity screen) {
		View bar = screen.findViewById(R.id.al_view);
		// A down event at x 5 on the bar's last pixel row picks the last letter; the list's
		// selected position then shows where it jumped.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, bar.getHeight() - 1, 0));
		return screen.<ListView>findViewById(R.id.listview_all).getSelectedItemPosition();
	}

	/** Steps the host until the condition holds. */
	private boolean until(BooleanSupplier condition) throws InterruptedException {
		// Before a host exists, as when befriend runs in contactsList, the loop only sleeps while
		// the network works. Afterwards each pass steps the host so posted work runs. After 20 s
		// it returns false, so the caller's assertTrue fails instead of hanging.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end;) {
			if (host == null) {
				Thread.sleep(50);
			} else {
				host.step();
			}
			if (condition.getAsBoolean()) {
				return true;
			}
		}
		return false;
	}
}
