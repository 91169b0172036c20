/*
 * Checks the storage and text rules behind chat by calling the DAOs and the face helper directly
 * against a database from IMSDKDBHelper, with no UI. The chat and message builders make models
 * with fixed type, count and state. list and page reduce query results to "nickname:count:msg" and
 * "id:state" strings, so each whole result is checked with a single assertEquals.
 */
package com.zenmelia.im;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import com.zenmelia.im.utils.IMExpressionUtil;
import com.zenmelia.imsdk.db.IMSDKDBHelper;
import com.zenmelia.imsdk.db.dao.IMChatDao;
import com.zenmelia.imsdk.db.dao.IMChatMessageDao;
import com.zenmelia.imsdk.db.model.IMChatMessageModel;
import com.zenmelia.imsdk.db.model.IMChatModel;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The rules chat rests on: conversation and message tables, faces in text. */
@RunWith(Host.Runner.class)
public class IMChatRulesTest {

	private static final String A = "a@sissi.pw", B = "b@sissi.pw";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * JUnit makes a new instance for each test, so each test gets its own writable database,
	 * closed in tearDown.
	 */
	private final SQLiteDatabase db = new IMSDKDBHelper(app).getWritableDatabase();
	private final IMChatDao chats = IMChatDao.getInstance();
	private final IMChatMessageDao messages = IMChatMessageDao.getInstance();

	@After
	public void tearDown() {
		db.close();
	}

	private static IMChatModel chat(String from, String owner, String msg, long time) {
		IMChatModel c = new IMChatModel();
		c.setFromjid(from);
		c.setOwnerid(owner);
		c.setMsg(msg);
		c.setType("chat");
		c.setMsgnum(1);
		c.setTime(time);
		return c;
	}

	private List<String> list(String key) {
		// Conversations owned by A, filtered by key; an empty key returns them all.
		return chats.getChatsList(db, A, key).stream().map(c -> c.getNickname() + ":" + c.getMsgnum() + ":" + c.getMsg()).toList();
	}

	private List<String> page(String before, int number) {
		// A page of messages between B and A, newest last, read before the given time string; an
		// empty string means the newest.
		return messages.getBeforeMessageList(db, B, A, before, number).stream().map(m -> m.getMessageid() + ":" + m.getState()).toList();
	}

	// IMChatDao: one row per conversation and owner, newest first, unread counted per conversation (own message not),
	// a nickname from an older copy changes only the nickname and is kept, a new message's nickname is kept, reset, delete.
	@Test
	public void conversationsCountUnreadAndKeepNickname() {
		// The first two rows come from B with different resources and with A's owner id with and
		// without a resource, yet they merge into one row "b:2:again". The row owned by x is not
		// listed, and the unread count of 2 counts conversations, not messages.
		chats.updataMsg(db, chat(B + "/phone", A + "/res", "hi", 1000));
		chats.updataMsg(db, chat(B + "/pc", A, "again", 2000));
		chats.updataMsg(db, chat("c@sissi.pw", A, "yo", 3000));
		chats.updataMsg(db, chat(B, "x@sissi.pw", "other owner", 4000));
		assertEquals(List.of("c:1:yo", "b:2:again"), list(""));
		assertEquals(2, chats.getUnReadChatCount(db, A, ""));

		// bob is a copy read before "third" arrived; saving its nickname must change only the
		// nickname, leaving "Bob:3:third".
		IMChatModel bob = chats.getChat(db, B, A);
		chats.updataMsg(db, chat(B, A, "third", 5000));
		bob.setNickname("Bob");
		chats.updataNickName(db, bob);
		assertEquals(List.of("Bob:3:third", "c:1:yo"), list(""));
		// A message count of 0 marks the user's own message: the count stays 3 while the text and
		// nickname are replaced, and the search "Bo" matches the nickname.
		IMChatModel sent = chat(B, A, "mine", 6000);
		sent.setMsgnum(0);
		sent.setNickname("Bobby");
		chats.updataMsg(db, sent);
		assertEquals(List.of("Bobby:3:mine"), list("Bo"));
		assertEquals(1, chats.getUnReadChatCount(db, A, "Bo"));

		// A null text and time 0 do not matter here: updataNum changes only the count, so "mine"
		// and its place at the top remain.
		IMChatModel read = chat(B, A, null, 0);
		read.setMsgnum(0);
		chats.updataNum(db, read);
		assertEquals(List.of("Bobby:0:mine", "c:1:yo"), list(""));
		assertEquals(1, chats.getUnReadChatCount(db, A, ""));
		// The jid passed to clear carries a resource, and B's conversation is still deleted.
		chats.clear(db, B + "/any", A);
		assertEquals(List.of("c:1:yo"), list(""));
	}

	// IMChatMessageDao: pages of the newest messages oldest first, state and time updates.
	@Test
	public void messagesPageInOrderAndUpdate() {
		long t0 = 1700000000000L;
		// Even i goes B to A, odd i goes A to B, one millisecond apart; the two later rows belong
		// to other pairs and must never appear.
		for (int i = 0; i < 25; i++) {
			messages.insert(db, message(i % 2 == 0 ? B : A, i % 2 == 0 ? A : B, "m" + i, t0 + i, "success"));
		}
		messages.insert(db, message("c@sissi.pw", A, "c", t0 + 30, "success"));
		messages.insert(db, message(B, "x@sissi.pw", "x", t0 + 31, "success"));
		// The newest 20 are m5 to m24, returned oldest first.
		List<IMChatMessageModel> newest = messages.getBeforeMessageList(db, B, A, "", 20);
		assertEquals(20, newest.size());
		assertEquals("m5", newest.get(0).getMessageid());
		assertEquals("m24", newest.get(19).getMessageid());
		// Using m5's time as the "before" bound leaves the older m0 to m4.
		assertEquals(List.of("m0:success", "m1:success", "m2:success", "m3:success", "m4:success"),
				page(newest.get(0).getTime() + "", 20));

		IMChatMessageModel failed = newest.get(19);
		failed.setState("fail");
		messages.updataMessageState(db, failed);
		messages.insert(db, message(A, B, "sending", t0 + 40, "send"));
		// updataSendingMessageState turns every message still in the "send" state into "fail", so
		// the new row joins m24 as failed.
		messages.updataSendingMessageState(db, "fail");
		assertEquals(List.of("m23:success", "m24:fail", "sending:fail"), page("", 3));

		// Moving m3's time past all the others makes it the single newest message.
		messages.updataMessageTime(db, "m3", A, B, A, (t0 + 50) + "");
		assertEquals(List.of("m3:success"), page("", 1));
	}

	private static IMChatMessageModel message(String from, String to, String id, long time, String state) {
		IMChatMessageModel m = new IMChatMessageModel();
		m.setFromjid(from + "/res");
		m.setToid(to);
		// The owner is whichever side is A, or the receiver when A is not involved.
		m.setOwnerjid(from.equals(A) ? A : to);
		m.setBody("body " + id);
		m.setMessageid(id);
		m.setTime(time);
		m.setState(state);
		return m;
	}

	// IMExpressionUtil: plain text gets no spans; each face code, repeated or on any page, becomes its picture.
	@Test
	public void faceCodesBecomePictures() {
		// Text in brackets that is not a face code, and an unclosed bracket, produce no spans.
		SpannableString plain = IMExpressionUtil.getExpressionString(app, "no faces [here] [微笑");
		assertEquals(0, plain.getSpans(0, plain.length(), ImageSpan.class).length);

		// Span ranges are counted in characters: [微笑] covers 0-4, ok 4-6, [中标] 6-10, [哎] 10-13,
		// and the repeated [微笑] 13-17.
		SpannableString text = IMExpressionUtil.getExpressionString(app, "[微笑]ok[中标][哎][微笑]");
		List<String> found = new ArrayList<String>();
		for (ImageSpan span : text.getSpans(0, text.length(), ImageSpan.class)) {
			found.add(text.getSpanStart(span) + "-" + text.getSpanEnd(span) + ":"
					+ shadowOf(span.getDrawable()).getCreatedFromResId());
		}
		// The natural string order puts "13-17" before "6-10", which the expected list follows.
		found.sort(null);
		assertEquals(List.of("0-4:" + R.drawable.im_face_46, "10-13:" + R.drawable.im_face_0,
				"13-17:" + R.drawable.im_face_46, "6-10:" + R.drawable.im_face_51), found);
	}
}
