/*
 * Checks the contact rules against the SDK database and the letter index. JUnit builds an instance
 * that opens a writable IMSDKDBHelper database named "rules". Each test then drives one DAO
 * through inserts and updates and reads the rows back, and tearDown closes the database. Models
 * are saved with owner ME + "/res" while most queries pass the bare ME, so the expected rows show
 * the DAOs matching owners and peers by their bare jid.
 */
package com.zenmelia.im;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;

import com.zenmelia.im.utils.IMGB2Alpha;
import com.zenmelia.imsdk.db.IMSDKDBHelper;
import com.zenmelia.imsdk.db.dao.IMGroupDao;
import com.zenmelia.imsdk.db.dao.IMRosterDao;
import com.zenmelia.imsdk.db.dao.IMSubscriptionDao;
import com.zenmelia.imsdk.db.dao.IMUserDao;
import com.zenmelia.imsdk.db.model.IMGroupModel;
import com.zenmelia.imsdk.db.model.IMRosterModel;
import com.zenmelia.imsdk.db.model.IMSubscriptionModel;
import com.zenmelia.imsdk.db.model.IMUserModel;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The rules contacts rest on: index letters and the roster, group and request tables. */
@RunWith(Host.Runner.class)
public class IMContactsRulesTest {

	private static final String ME = "me@sissi.pw";
	/**
	 * Opened when JUnit builds the instance, which it does once per test method, so every test
	 * holds its own open handle that tearDown must close.
	 */
	private final SQLiteDatabase db = new IMSDKDBHelper("rules", RuntimeEnvironment.getApplication()).getWritableDatabase();

	@After
	public void tearDown() {
		db.close();
	}

	@Test // IMGB2Alpha: Latin letters upper-cased, GB2312 level-1 characters by pinyin range (both ends), anything else '#'
	public void indexLetters() {
		// Each character is mapped on its own, so the expected string lines up with this one
		// position by position: 39 characters in, 39 letters out.
		String chars = "azQ啊芭擦搭蛾发噶哈击喀垃妈拿哦啪期然撒塌挖昔压匝座澳怖错沤孕唾亍é1@ Ａ";
		StringBuilder letters = new StringBuilder();
		for (char c : chars.toCharArray()) {
			letters.append(new IMGB2Alpha().Char2Alpha(c));
		}
		// The 23 characters after "azQ" give A to Z without I, U and V, and the next seven give
		// range ends. 亍, é, the digit, the symbol, the space and the full-width Ａ all fall to '#'.
		assertEquals("AZQABCDEFGHJKLMNOPQRSTWXYZZABCOYT######", letters.toString());
	}

	@Test // IMRosterDao: a stranger's presence stores "from" (no friend); subscription and state updates keep each other; own jid left out
	public void rosterStateAndSubscription() {
		IMRosterDao dao = IMRosterDao.getInstance();
		// No row exists for ann yet. The state update creates one, which the query below finds
		// under the bare jid, stored as "from" and online with "ann" as its nickname.
		dao.updataState(db, roster("ann@sissi.pw/phone", null, true));
		dao.insert(db, roster("bob@sissi.pw", "to", false));
		dao.insert(db, roster(ME, "both", true));
		assertEquals("ann from online", row(dao.queryUserByJid(db, "ann@sissi.pw", ME + "/res")));
		// Only bob appears: ann's "from" row is no friend, and the owner's own row, inserted as
		// "both", is left out.
		assertEquals("[bob to offline]", rows(dao.queryUsersByJid(db, ME)));

		dao.updataSub(db, roster("ann@sissi.pw", "both", false));
		assertEquals("[ann both online, bob to offline]", rows(dao.queryUsersByJid(db, ME)));
		dao.updataState(db, roster("ann@sissi.pw/phone", null, false));
		dao.updataState(db, roster("bob@sissi.pw/pc", null, true));
		// Jids with a resource still reach the stored rows, and each subscription set earlier is
		// kept.
		assertEquals("[ann both offline, bob to online]", rows(dao.queryUsersByJid(db, ME)));
		// A substring of the jid, not a prefix, is enough to match bob's row.
		assertEquals("[bob to online]", rows(dao.serchUsersByJid(db, "ob", ME)));
		dao.resetUserState(db);
		// resetUserState clears every online flag at once, and queryUsersByJidAll lists the same
		// two friends here.
		assertEquals("[ann both offline, bob to offline]", rows(dao.queryUsersByJidAll(db, ME)));
	}

	@Test // IMGroupDao: "[tag]name" split (empty tag or no "]" keep the whole name), tagged groups first, one row per group
	public void groupTagsAndOrder() {
		String[][] groups = { { "a", "Family" }, { "a", "[work]Team" }, { "b", "[work]Team" }, { "c", "[]Odd" },
				{ "c", "[school]" }, { "d", "[x" } };
		for (String[] g : groups) {
			IMGroupModel model = new IMGroupModel();
			model.setJid(g[0] + "@sissi.pw");
			model.setOwnerjid(ME + "/res");
			model.setName(g[1]);
			IMGroupDao.getInstance().insert(db, model);
		}
		List<String> rows = new ArrayList<>();
		for (IMGroupModel g : IMGroupDao.getInstance().queryGroupsByJid(db, ME)) {
			rows.add(g.getTage() + "|" + g.getDisname());
		}
		// The two "[work]Team" rows collapse into one. "school" comes ahead of "work" although it
		// was inserted later, and the untagged rows follow in insertion order.
		assertEquals("[school|, work|Team, |Family, |[]Odd, |[x]", rows.toString());
	}

	@Test // IMSubscriptionDao: one row per requester and owner; only the owner's "wait" rows are counted and listed; clean empties them
	public void waitCount() {
		IMSubscriptionDao dao = IMSubscriptionDao.getInstance();
		dao.updataSubscription(db, sub("ann@sissi.pw/phone", ME + "/res", "wait"));
		// The resource-suffixed and the bare request from ann end up as one row, so ann counts
		// once in the total below.
		dao.updataSubscription(db, sub("ann@sissi.pw", ME, "wait"));
		dao.updataSubscription(db, sub("bob@sissi.pw", ME, "wait"));
		dao.updataSubscription(db, sub("carl@sissi.pw", ME, "accept"));
		dao.updataSubscription(db, sub("dan@sissi.pw", "other@sissi.pw", "wait"));
		// Two waiting requesters, ann and bob: carl's row is "accept", and dan's belongs to
		// another owner.
		assertEquals(2, dao.getSubCount(db, ME));
		// Rewrites ann's row in place rather than adding one, which drops the count to 1 and
		// leaves bob the only waiting requester.
		dao.updataSubscription(db, sub("ann@sissi.pw", ME, "accept"));
		assertEquals("bob@sissi.pw", dao.queryWaitByJid(db, ME).get(0).getFromjid());
		assertEquals(1, dao.getSubCount(db, ME));
		// Removes only ME's rows, so dan's waiting row for the other owner still counts 1 below.
		dao.deleteForJid(db, ME);
		assertEquals(0, dao.queryByJid(db, ME).size());
		assertEquals(1, dao.getSubCount(db, "other@sissi.pw"));
	}

	@Test // IMUserDao: a user stored without a nickname gets the jid's name; an update without one keeps the stored nickname
	public void userNickname() {
		IMUserDao dao = IMUserDao.getInstance();
		IMUserModel user = new IMUserModel();
		user.setJid("ann@sissi.pw/phone");
		user.setPhoto("a.png");
		dao.updataUser(db, user);
		// Found by the bare jid although it was saved with a resource; the nickname is the part of
		// the jid before '@'.
		assertEquals("ann", dao.getUser(db, "ann@sissi.pw").getNickName());
		user.setNickName("Ann");
		dao.updataUser(db, user);
		IMUserModel photo = new IMUserModel();
		photo.setJid("ann@sissi.pw");
		photo.setPhoto("b.png");
		// Only a photo is set here, so the stored nickname "Ann" survives while the photo is
		// replaced.
		dao.updataUser(db, photo);
		assertEquals("Ann b.png", dao.getUser(db, "ann@sissi.pw").getNickName() + " " + dao.getUser(db, "ann@sissi.pw").getPhoto());
	}

	/**
	 * State updates pass null for the subscription, and the expected rows show the stored
	 * subscription left unchanged by them.
	 */
	private static IMRosterModel roster(String jid, String subscription, boolean online) {
		IMRosterModel model = new IMRosterModel();
		model.setJid(jid);
		model.setOwnerjid(ME + "/res");
		model.setSubscription(subscription);
		model.setOnline(online);
		return model;
	}

	private static String row(IMRosterModel m) {
		// Renders a row as nickname, subscription and online or offline, the form every roster
		// assertion compares against.
		return m.getNickname() + " " + m.getSubscription() + " " + (m.isOnline() ? "online" : "offline");
	}

	private static String rows(List<IMRosterModel> models) {
		List<String> rows = new ArrayList<>();
		models.forEach(m -> rows.add(row(m)));
		return rows.toString();
	}

	/**
	 * Every request built here has type "subscribe"; only the requester, the owner and the state
	 * vary between calls.
	 */
	private static IMSubscriptionModel sub(String from, String owner, String state) {
		IMSubscriptionModel model = new IMSubscriptionModel();
		model.setFromjid(from);
		model.setOwnerjid(owner);
		model.setType("subscribe");
		model.setState(state);
		return model;
	}
}
