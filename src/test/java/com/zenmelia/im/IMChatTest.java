/*
 * Tests chat at the screen level: the chat list, text chat, face input and the server's time
 * receipt. Each test logs a user in through Host, and one or two separate connections from
 * Host.peer act as other users, sending messages, presence, vCards and IQs to that user. Results
 * are read from the list adapters, row views, screen titles and toasts. Helpers build addresses,
 * send packets, wait for title changes and fetch rows with the adapter's getView. A negative
 * position counts back from the end of the list.
 */
package com.zenmelia.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmelia.im.ui.chat.IMChatActivity;
import com.zenmelia.im.ui.chat.IMChatListActivity;
import com.zenmelia.im.widgets.IMImageCountView;
import com.zenmelia.im.widgets.adapter.IMFaceGridAdapter;
import com.zenmelia.imsdk.db.dao.IMChatMessageDao;
import com.zenmelia.imsdk.db.model.IMChatMessageModel;
import com.zenmelia.imsdk.db.model.IMChatModel;
import com.zenmelia.imsdk.protocol.IMChatOperate;
import com.zenmelia.imsdk.protocol.IMUserOperate;
import com.zenmelia.imsdk.service.ImPacketListenerService;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.MessageTimePacket;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/** Chat list, text chat with faces, server time receipt. */
@RunWith(Host.Runner.class)
public class IMChatTest {

	private static final String PW = "secret";
	private final Application app = RuntimeEnvironment.getApplication();
	private Host host;
	private XMPPConnection peer, named;

	@After
	public void tearDown() {
		if (host != null) {
			host.close();
		}
		if (peer != null) {
			peer.disconnect();
		}
		if (named != null) {
			named.disconnect();
		}
	}

	private static String jid(String name) {
		return name + "@sissi.pw";
	}

	private void send(String to, String body) {
		Message m = new Message(jid(to), Message.Type.chat);
		m.setBody(body);
		peer.sendPacket(m);
	}

	private void presence(IMChatActivity chat, String to, Presence.Type type, String status, String title) {
		Presence presence = new Presence(type);
		presence.setStatus(status);
		presence.setTo(jid(to));
		peer.sendPacket(presence);
		// Waits up to 20000 ms for the screen title to match, which shows the presence was
		// handled.
		assertTrue(title, host.await(() -> Host.title(chat).equals(title), 20000));
	}

	private IMChatActivity openChat(String friend) {
		return host.open(new Intent(app, IMChatActivity.class).putExtra("data", jid(friend)));
	}

	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static IMChatMessageModel message(ListView list, int position) {
		// A position of -1 is the last item and -2 the one before it.
		return (IMChatMessageModel) list.getAdapter().getItem(position < 0 ? list.getCount() + position : position);
	}

	private void chooseDialogItem() {
		// Picks the first item of the latest dialog and steps so its action runs.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		host.step();
	}

	private void search(EditText field, String key) {
		field.setText(key);
		// The search runs on the Enter key's up event, not on the text change.
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
	}

	// Rows (offline message with its stamp), badge, title count, vCard nickname and avatar (loaded after a search or
	// a row's reuse, to their own row only), refresh on a message, search, tap, unread reset, delete (the pressed row, also
	// when a message reorders the list under the dialog; no chat opens), "not connected", no-network banner.
	@Test
	public void chatList() throws Exception {
		// The user is registered but not yet logged in, so the friend's message arrives offline.
		// The one-second pause makes "你好" newer, which puts that conversation above the friend's.
		String me = Host.newPhone(), friend = Host.newPhone(), xiao = Host.newPhone();
		Host.register(me, PW);
		peer = Host.peer(friend, PW);
		Host.avatar(peer);
		send(me, "早上好");
		long sent = System.currentTimeMillis();
		named = Host.peer(xiao, PW);
		VCard card = new VCard();
		card.setNickName("小明同学");
		card.save(named);
		Thread.sleep(1000);
		Message hello = new Message(jid(me), Message.Type.chat);
		hello.setBody("你好");
		named.sendPacket(hello);
		host = Host.launchAs(me, PW);
		IMChatListActivity screen = host.awaitScreen(IMChatListActivity.class);
		ListView list = screen.findViewById(R.id.listview_chat);
		// Three items are the search header plus the two conversations.
		assertTrue(host.await(() -> list.getCount() == 3, 20000));
		IMChatModel chat = (IMChatModel) list.getAdapter().getItem(2);
		// A stored time before sent + 1000 shows the offline delay stamp was used, not the arrival
		// time.
		assertTrue("offline message keeps its delay stamp", chat.getTime() < sent + 1000);
		View row = row(list, 2);
		assertEquals("早上好", text(row, R.id.tv_msg));
		assertEquals(friend, text(row, R.id.tv_name));
		assertTrue(text(row, R.id.tv_time).endsWith(new SimpleDateFormat("HH:mm").format(chat.getTime())));
		assertEquals("1", text(row, R.id.tv_number));
		// The title counts the two conversations with unread messages.
		assertEquals("消息(2)", Host.title(screen));

		EditText field = (EditText) row(list, 0);
		assertFalse("the search header is no row to tap", list.getAdapter().isEnabled(0));
		// Waits until the vCard nickname is stored, so searching by it finds exactly one
		// conversation.
		assertTrue(host.await(() -> IMChatOperate.getInstance().getChatList("小明同学").size() == 1, 20000));
		// Row 2 (the friend) starts an avatar load; before its result runs, the row is reused for 小明同学, who has none.
		View reused = row(list, 2);
		// Rebinding the same view to row 1 must leave the default icon, so the friend's avatar
		// result is not drawn on a row it no longer shows.
		list.getAdapter().getView(1, reused, list);
		assertEquals(R.drawable.im_imapp_user_icon, Host.headAfterLoads(reused));
		for (int i = 0; i < 5; i++) {
			host.step();
		}
		// Row 1 (小明同学) starts a nickname load; before its result runs, a search puts the friend at row 1.
		row(list, 1);
		search(field, friend.substring(4, 9));
		// The pause and idle let the pending nickname result be delivered on the main looper
		// before the row is checked.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		// Row 1 now shows the friend, whose nickname must not be overwritten by 小明同学's loaded
		// name, which stays attached to its own conversation.
		assertEquals(friend, ((IMChatModel) list.getAdapter().getItem(1)).getNickname());
		assertEquals(1, IMChatOperate.getInstance().getChatList("小明同学").size());
		search(field, "");

		send(me, "在吗");
		// The new message moves the friend's conversation to row 1 and raises its unread count to
		// 2.
		assertTrue(host.await(() -> text(row(list, 1), R.id.tv_msg).equals("在吗"), 20000));
		assertEquals("2", text(row(list, 1), R.id.tv_number));

		search(field, "nobody");
		assertEquals(1, list.getCount());
		// With no match, only the header remains and the title shows no count.
		assertEquals("消息", Host.title(screen));
		search(field, friend.substring(4, 9));
		assertEquals(2, list.getCount());

		list.performItemClick(row(list, 1), 1, 0);
		IMChatActivity chatScreen = host.awaitScreen(IMChatActivity.class);
		assertEquals(jid(friend), chatScreen.getIntent().getStringExtra("data"));
		ListView messages = chatScreen.findViewById(R.id.listview_chat);
		// Both messages from the friend are there, the first with its offline stamp time.
		assertEquals(2, messages.getCount());
		assertEquals(chat.getTime(), message(messages, 0).getTime());
		chatScreen.onBackPressed();
		host.awaitScreen(IMChatListActivity.class);
		assertEquals("消息", Host.title(screen));
		// Leaving the chat resets the unread count: the badge is hidden and the title loses its
		// count.
		assertEquals(View.INVISIBLE, row(list, 1).findViewById(R.id.tv_number).getVisibility());

		search(field, "");
		host.step();
		host.longPress(list, 1);
		// A long press opens a dialog; no chat screen may open.
		assertEquals(screen, host.top());
		Message late = new Message(jid(me), Message.Type.chat);
		late.setBody("还在");
		named.sendPacket(late);
		// While the dialog is open, 小明同学's message moves that conversation to row 1.
		assertTrue(host.await(() -> ((IMChatModel) list.getAdapter().getItem(1)).getFromjid().equals(jid(xiao)), 20000));
		chooseDialogItem();
		// Deleting removes the pressed friend's conversation, not the row now at that position,
		// leaving the header and 小明同学.
		assertEquals(2, list.getCount());
		assertEquals(jid(xiao), ((IMChatModel) list.getAdapter().getItem(1)).getFromjid());

		IMUserOperate.getInstance().logoff();
		host.pull(R.id.pull_chatlist_refresh_view);
		// After logoff, a pull refresh shows the not-connected title.
		assertEquals("消息（未连接）", Host.title(screen));

		assertEquals(View.GONE, screen.findViewById(R.id.ll_net_alert).getVisibility());
		// Clearing the active network and sending the connectivity broadcast must show the
		// no-network banner; its button opens system settings.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		host.step();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_net_alert).getVisibility());
		host.click(R.id.tv_setbuton);
		assertEquals(Settings.ACTION_SETTINGS, host.external.get(0).getAction());
	}

	// 20 newest then older on pull, friend's state in the title, receive (unread until left; a chat state without a
	// body is no message), send, failed send and its resend.
	@Test
	public void textChat() throws Exception {
		String me = Host.newPhone(), friend = Host.newPhone();
		host = Host.loggedIn(me, PW);
		peer = Host.peer(friend, PW);
		// Collects the Message packets the peer receives, so sends from the app can be read back.
		PacketCollector inbox = peer.createPacketCollector(new PacketTypeFilter(Message.class));
		// 25 old messages are written straight to the database, one second apart, so the chat
		// screen loads from storage.
		for (int i = 0; i < 25; i++) {
			IMChatMessageModel old = new IMChatMessageModel();
			old.setFromjid(jid(friend));
			old.setToid(jid(me));
			old.setOwnerjid(jid(me));
			old.setBody("old" + i);
			old.setTime(1600000000000L + i * 1000);
			IMChatMessageDao.getInstance().insert(ImPacketListenerService.getInstance().getmDataBase(), old);
		}
		IMChatActivity chat = openChat(friend);
		ListView list = chat.findViewById(R.id.listview_chat);
		// The chat opens with the 20 newest messages; scrolling to the top and pulling loads the 5
		// older ones.
		assertEquals(20, list.getCount());
		assertEquals("old5", message(list, 0).getBody());
		list.setSelection(0);
		host.step();
		host.pull(R.id.pull_chat_refresh_view);
		assertEquals(25, list.getCount());
		assertEquals("old0", message(list, 0).getBody());

		// The title shows the status text, "在线" when there is none, and "离线" for unavailable.
		presence(chat, me, Presence.Type.available, "忙碌", friend + "(忙碌)");
		presence(chat, me, Presence.Type.available, null, friend + "(在线)");
		presence(chat, me, Presence.Type.unavailable, null, friend + "(离线)");

		// A message without a body must add no row: after "在吗" arrives, the row before it is still
		// old24.
		send(me, null);
		send(me, "在吗");
		assertTrue(host.await(() -> "在吗".equals(message(list, -1).getBody()), 20000));
		assertEquals("old24", message(list, -2).getBody());
		assertEquals("在吗", text(row(list, list.getCount() - 1), R.id.tv_message_from));
		// The received message stays unread while the chat is open.
		assertEquals(1, IMChatOperate.getInstance().getUnReadChatCount(""));

		EditText input = chat.findViewById(R.id.et_content);
		input.setText("你好");
		host.click(R.id.im_send);
		Message got = (Message) inbox.nextResult(20000);
		assertEquals("你好", got.getBody());
		assertTrue(host.await(() -> "success".equals(message(list, -1).getState()), 20000));
		// The stored message id is the id of the packet the peer received.
		assertEquals(got.getPacketID(), message(list, -1).getMessageid());

		// Dropping the app's connection makes the next send fail and shows the failure icon on its
		// row.
		ImPacketListenerService.getInstance().getMconnection().disconnect();
		input.setText("再见");
		host.click(R.id.im_send);
		assertTrue(host.await(() -> "fail".equals(message(list, -1).getState()), 20000));
		View failed = row(list, list.getCount() - 1).findViewById(R.id.im_file_send_fail);
		assertEquals(View.VISIBLE, failed.getVisibility());
		assertTrue(IMUserOperate.getInstance().login(me, PW).isState());
		// After logging in again, the failure icon's dialog resends; the same row turns to success
		// and "你好" stays just before it, so no new row is added.
		failed.performClick();
		chooseDialogItem();
		assertEquals("再见", ((Message) inbox.nextResult(20000)).getBody());
		assertTrue(host.await(() -> "success".equals(message(list, -1).getState()), 20000));
		assertEquals("你好", message(list, -2).getBody());

		chat.onBackPressed();
		host.step();
		assertEquals(0, IMChatOperate.getInstance().getUnReadChatCount(""));
	}

	private void tap(ViewPager pager, int page, int index) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			GridView grid = ((ViewGroup) pager.getChildAt(i)).findViewById(R.id.grid_faces);
			// Any grid without an IMFaceGridAdapter is clicked at once; face grids are matched by
			// the page number tagged on their first cell.
			if (!(grid.getAdapter() instanceof IMFaceGridAdapter) || grid.getAdapter().getView(0, null, grid).getTag().equals(page)) {
				grid.performItemClick(grid.getAdapter().getView(index, null, grid), index, index);
				host.step();
				return;
			}
		}
		// No grid for the page was among the pager's current children.
		throw new AssertionError("no page " + page);
	}

	private void showPage(ViewPager pager, IMImageCountView count, int page) {
		// Switches without animation, then checks that of the four indicator dots only the current
		// page's dot uses the selected drawable.
		pager.setCurrentItem(page, false);
		host.step();
		for (int i = 0; i < 4; i++) {
			int drawn = shadowOf(((ImageView) count.getChildAt(i)).getDrawable()).getCreatedFromResId();
			assertEquals(i == page ? R.drawable.im_imapp_imagecount_select : R.drawable.im_imapp_imagecount_default, drawn);
		}
	}

	// Faces: "+" panel opens 4 face pages with a following indicator, codes go into the input, the delete key drops one character, bubbles draw faces, long press copies.
	@Test
	public void faces() throws Exception {
		host = Host.loggedIn(Host.newPhone(), PW);
		IMChatActivity chat = openChat(Host.newPhone());
		host.click(R.id.im_add);
		ViewPager pager = chat.findViewById(R.id.vp_chat_menu_group_viewpage);
		// After the "+" click, this first tap goes to the grid that opens the face pages.
		tap(pager, 0, 0);
		IMImageCountView count = chat.findViewById(R.id.im_count);
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals(View.VISIBLE, count.getVisibility());
		showPage(pager, count, 0);
		tap(pager, 0, 0);
		showPage(pager, count, 2);
		tap(pager, 2, 12);
		tap(pager, 2, 17);
		showPage(pager, count, 3);
		tap(pager, 3, 0);
		tap(pager, 3, 0);
		tap(pager, 3, 1);
		EditText input = chat.findViewById(R.id.et_content);
		// Index 0 on page 0 adds [哎], 12 on page 2 adds [微笑], then 17 deletes its last character.
		// On page 3, index 0 adds [中标] twice and index 1 deletes one character.
		assertEquals("[哎][微笑[中标][中标", input.getText().toString());

		input.setText(" [微笑]hi[中标] ");
		host.click(R.id.im_send);
		ListView list = chat.findViewById(R.id.listview_chat);
		assertTrue(host.await(() -> list.getCount() == 1 && "success".equals(message(list, 0).getState()), 20000));
		TextView bubble = row(list, 0).findViewById(R.id.tv_message_to);
		Spanned shown = (Spanned) bubble.getText();
		// The two codes in the sent text become two picture spans in the bubble.
		assertEquals(2, shown.getSpans(0, shown.length(), ImageSpan.class).length);
		bubble.performLongClick();
		chooseDialogItem();
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		// The copied text has no surrounding spaces, only the two codes and the text between them.
		assertEquals("[微笑]hi[中标]", clipboard.getText().toString());
		assertEquals("已复制到剪切板", Host.toast());
	}

	// The server's <server xmlns="sissi.pw"/> receipt sets the stored time of the message with that id; the parsed
	// receipt writes itself back as well-formed XML.
	@Test
	public void serverTimeReceipt() throws Exception {
		String me = Host.newPhone(), friend = Host.newPhone();
		host = Host.loggedIn(me, PW);
		peer = Host.peer(friend, PW);
		PacketCollector inbox = peer.createPacketCollector(new PacketTypeFilter(Message.class));
		// The listener records the XML of every MessageTimePacket the app's connection parses, so
		// the parser's output can be checked.
		List<String> parsed = new CopyOnWriteArrayList<>();
		ImPacketListenerService.getInstance().getMconnection().addPacketListener(p -> parsed.add(p.toXML()), new PacketTypeFilter(MessageTimePacket.class));
		IMChatActivity chat = openChat(friend);
		((EditText) chat.findViewById(R.id.et_content)).setText("几点了");
		host.click(R.id.im_send);
		Message got = (Message) inbox.nextResult(20000);
		// The receipt carries the fixed time and the id of the packet the peer received, and is
		// sent as a SET to the app's full address.
		IQ receipt = new IQ() {
			@Override
			public String getChildElementXML() {
				return "<server xmlns=\"sissi.pw\" time=\"1500000000000\" id=\"" + got.getPacketID() + "\"/>";
			}
		};
		receipt.setType(IQ.Type.SET);
		receipt.setTo(ImPacketListenerService.getInstance().getMconnection().getUser());
		peer.sendPacket(receipt);
		ListView list = chat.findViewById(R.id.listview_chat);
		// The only message in the chat must take the receipt's time.
		assertTrue(host.await(() -> message(list, 0).getTime() == 1500000000000L, 20000));
		assertEquals(got.getPacketID(), message(list, 0).getMessageid());
		// A DOM parser rejects malformed XML, so this parse also checks that the recorded receipt
		// is well formed.
		Element server = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(parsed.get(0)))).getDocumentElement();
		assertEquals("server 1500000000000 " + got.getPacketID(), server.getTagName() + " " + server.getAttribute("time") + " " + server.getAttribute("id"));
	}
}
