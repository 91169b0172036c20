/*
 * Drives account flows through the whole app: launching, logging in, registering with an SMS code,
 * resetting the password, logging out and closing. Each test builds a Host, types into and clicks
 * views by id, then waits with host.await for a given screen or toast. Some tests register users
 * beforehand with Host.register and watch the app's shared connection from
 * ImPacketListenerService. The host and an optional second connection, peer, are fields so that
 * tearDown can release them whatever a test left open.
 */
package com.zenmelia.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Process;

import com.zenmelia.im.ui.IMLoginActivity;
import com.zenmelia.im.ui.IMRegistActivity;
import com.zenmelia.im.ui.IMResetPswdActivity;
import com.zenmelia.im.ui.chat.IMChatListActivity;
import com.zenmelia.im.ui.setting.IMSettingActivity;
import com.zenmelia.im.ui.setting.IMSystemSetActivity;
import com.zenmelia.im.utils.SPUtil;
import com.zenmelia.imsdk.IMManager;
import com.zenmelia.imsdk.db.dao.IMChatMessageDao;
import com.zenmelia.imsdk.protocol.IMUserOperate;
import com.zenmelia.imsdk.protocol.IMXMPPConnection;
import com.zenmelia.imsdk.result.IMResult;
import com.zenmelia.imsdk.service.ImPacketListenerService;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Registration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** Start, log in, register with SMS code, reset password, log out and close. */
@RunWith(Host.Runner.class)
public class IMAccountTest {

	/**
	 * The Robolectric application; tests read its shared preferences through SPUtil and edit its
	 * package info in place.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private Host host;
	private XMPPConnection peer;

	/**
	 * Either field may still be null when a test fails before assigning it, hence the checks.
	 */
	@After
	public void tearDown() {
		if (peer != null) {
			peer.disconnect();
		}
		if (host != null) {
			host.close();
		}
	}

	/**
	 * Resetting ShadowToast first keeps a toast from an earlier step from satisfying the wait. The
	 * wait lasts up to 20000 ms, and the failure message shows the last toast seen.
	 */
	private void clickForToast(int id, String text) {
		ShadowToast.reset();
		host.click(id);
		assertTrue("toast " + text + ", got " + Host.toast(), host.await(() -> text.equals(Host.toast()), 20000));
	}

	private IMLoginActivity freshLogin() {
		host = Host.launch();
		return host.awaitScreen(IMLoginActivity.class);
	}

	/** A wrong saved password gives the failure toast and the login screen. */
	@Test
	public void wrongSavedPasswordOpensLogin() throws Exception {
		// Host.newPhone gives a fresh number, so registrations from different tests or runs do not
		// collide.
		String name = Host.newPhone();
		Host.register(name, "secret");
		// The app starts with the wrong saved password, so its automatic login must fail and fall
		// back to the login screen.
		host = Host.launchAs(name, "wrong");
		host.awaitScreen(IMLoginActivity.class);
		assertEquals("登录失败，用户名或密码错误", Host.toast());
	}

	/** initialize answers noImdomainResult without the manifest's imdomain. */
	@Test
	public void initializeNeedsImdomain() {
		// The mutable package info is what initialize reads, so editing its metaData between the
		// calls changes the result.
		ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
		String noDomain = IMResult.noImdomainResult().getMessage();
		assertTrue(IMManager.getInstance().initialize(app, IMConfig.IM_SERVER_IP, IMConfig.IM_SERVER_PORT).isState());
		// An empty imdomain value and, below, a missing metaData bundle must both give the same
		// noImdomainResult message.
		info.metaData.putString("imdomain", "");
		assertEquals(noDomain, IMManager.getInstance().initialize(app, IMConfig.IM_SERVER_IP, IMConfig.IM_SERVER_PORT).getMessage());
		info.metaData = null;
		assertEquals(noDomain, IMManager.getInstance().initialize(app, IMConfig.IM_SERVER_IP, IMConfig.IM_SERVER_PORT).getMessage());
	}

	/** The login checks, a wrong password, then the right one on the same connection. */
	@Test
	public void loginChecksWrongThenRightPassword() throws Exception {
		String name = Host.newPhone();
		Host.register(name, "secret");
		freshLogin();
		// Swapping the first digit for "2" keeps the length but makes the phone check fail.
		host.type(R.id.et_username, "2" + name.substring(1));
		host.type(R.id.et_pswd, "secret");
		clickForToast(R.id.tv_login, "请输入正确的手机号");
		host.type(R.id.et_username, name);
		host.type(R.id.et_pswd, "");
		clickForToast(R.id.tv_login, "用户密码不能为空");
		host.type(R.id.et_pswd, "wrong");
		clickForToast(R.id.tv_login, "登录失败，用户名或密码错误");
		// A failed login leaves the login screen on top, so the right password is typed into the
		// same screen.
		assertEquals(IMLoginActivity.class, host.top().getClass());
		host.type(R.id.et_pswd, "secret");
		host.click(R.id.tv_login);
		host.awaitScreen(IMChatListActivity.class);
		// A successful login saves both the name and the password in SPUtil.
		assertEquals(name, SPUtil.getString(app, IMConfig.KEY_USER_NAME));
		assertEquals("secret", SPUtil.getString(app, IMConfig.KEY_USER_PSWD));
		// getNowUser returns a full address, so only the part before "@" is compared.
		assertEquals(name, IMUserOperate.getInstance().getNowUser().split("@")[0]);
	}

	/** Get an SMS code, register with code and serial number, back to login, log in. */
	@Test
	public void registerWithSmsCodeThenLogIn() {
		freshLogin();
		host.click(R.id.tv_create_user);
		host.awaitScreen(IMRegistActivity.class);
		String name = Host.newPhone();
		host.type(R.id.et_phone, name);
		clickForToast(R.id.tv_getcode, "发送成功");
		host.type(R.id.et_code, "123456");
		host.type(R.id.et_pswd, "secret");
		host.type(R.id.et_confirm_pswd, "secret");
		// A CopyOnWriteArrayList is used because the interceptor adds from the connection's thread
		// while the test reads.
		List<Map<String, String>> sent = new CopyOnWriteArrayList<>();
		// The interceptor records the attributes of every outgoing Registration on the app's own
		// connection before it is sent.
		ImPacketListenerService.getInstance().getMconnection().addPacketInterceptor(
				p -> sent.add(((Registration) p).getAttributes()), new PacketTypeFilter(Registration.class));
		host.click(R.id.tv_regist);
		host.awaitScreen(IMLoginActivity.class);
		// The last recorded registration is the one triggered by the tv_regist click.
		Map<String, String> fields = sent.get(sent.size() - 1);
		assertEquals("123456", fields.get("code"));
		// ordernumber must be exactly 32 lowercase hex characters; the failure message shows the
		// actual value.
		assertTrue(fields.get("ordernumber"), fields.get("ordernumber").matches("[0-9a-f]{32}"));
		assertEquals(name, SPUtil.getString(app, IMConfig.KEY_USER_NAME));
		// Nothing is typed before this click, so the login screen must already carry the
		// just-registered credentials.
		host.click(R.id.tv_login);
		host.awaitScreen(IMChatListActivity.class);
		assertEquals(name, IMUserOperate.getInstance().getNowUser().split("@")[0]);
	}

	/** The register checks, an existing number, the SMS gateway unreachable. */
	@Test
	public void registerChecksAndFailures() throws Exception {
		freshLogin();
		host.click(R.id.tv_create_user);
		host.awaitScreen(IMRegistActivity.class);
		String name = Host.newPhone();
		// The checks run in a fixed order: phone format (on both buttons), code, empty password,
		// then mismatched confirmation.
		host.type(R.id.et_phone, "2" + name.substring(1));
		clickForToast(R.id.tv_getcode, "请输入正确的手机号");
		clickForToast(R.id.tv_regist, "请输入正确的手机号");
		host.type(R.id.et_phone, name);
		clickForToast(R.id.tv_regist, "请输入验证码");
		host.type(R.id.et_code, "123456");
		clickForToast(R.id.tv_regist, "用户密码不能为空");
		host.type(R.id.et_pswd, "secret");
		host.type(R.id.et_confirm_pswd, "secreT");
		clickForToast(R.id.tv_regist, "两次密码输入不一致");
		// Registering the number through Host first makes the form's own registration fail as a
		// duplicate.
		Host.register(name, "other");
		host.type(R.id.et_confirm_pswd, "secret");
		clickForToast(R.id.tv_regist, "注册失败");
		int closed;
		// Binding to port 0 and closing at once leaves a local port that is very likely to refuse
		// connections.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		ProxySelector system = ProxySelector.getDefault();
		// Only the SMS gateway host is routed through a SOCKS proxy at that closed port; every
		// other host connects directly.
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				return Collections.singletonList("www.sms-gateway.example".equals(uri.getHost())
						? new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", closed)) : Proxy.NO_PROXY);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		try {
			clickForToast(R.id.tv_getcode, "网络异常，请检查网络设置");
		} finally {
			ProxySelector.setDefault(system);
		}
		assertEquals(IMRegistActivity.class, host.top().getClass());
	}

	/** The reset link opens the SMS app for 10600000000000; a device without one says so. */
	@Test
	public void resetPasswordOpensSmsApp() {
		// The reset screen is opened directly, without launching the app or logging in.
		host = new Host();
		host.open(new Intent(app, IMResetPswdActivity.class));
		host.click(R.id.tv_reset);
		// host.external holds intents sent outside the app; the first one is the SMS intent.
		Intent sms = host.external.get(0);
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:10600000000000", sms.getDataString());
		assertEquals("", sms.getStringExtra("sms_body"));

		// With activity checking on, Robolectric refuses intents that no activity resolves, so the
		// second click takes the no-SMS-app branch.
		shadowOf(app).checkActivities(true);
		host.click(R.id.tv_reset);
		assertEquals("短信功能不可用", Host.toast());
	}

	/** Log out: confirm, login screen, log in again with listeners intact; Back twice closes the IM. */
	@Test
	public void logoutLoginAgainThenCloseIM() throws Exception {
		String name = Host.newPhone();
		host = Host.loggedIn(name, "secret");
		// The connection is kept before logout so the test can check that this same object ends up
		// disconnected.
		IMXMPPConnection connection = ImPacketListenerService.getInstance().getMconnection();
		host.click(R.id.ll_menu3);
		host.awaitScreen(IMSettingActivity.class);
		host.click(R.id.rl_system_set);
		host.awaitScreen(IMSystemSetActivity.class);
		host.click(R.id.tv_system_logout);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.awaitScreen(IMLoginActivity.class);
		assertFalse(connection.isConnected());
		// No typing is needed because the saved credentials are still on the login screen.
		host.click(R.id.tv_login);
		host.awaitScreen(IMChatListActivity.class);
		String other = Host.newPhone();
		// The peer's message and subscription request both have to be stored, which shows the
		// packet listeners work again after the new login.
		peer = Host.peer(other, "secret");
		Message message = new Message(name + "@sissi.pw", Message.Type.chat);
		message.setBody("again");
		peer.sendPacket(message);
		Presence subscribe = new Presence(Presence.Type.subscribe);
		subscribe.setTo(name + "@sissi.pw");
		peer.sendPacket(subscribe);
		// An empty "before" value reads the newest page of up to 20 messages between the two
		// users.
		assertTrue(host.await(() -> IMUserOperate.getInstance().getNewFriendCount() == 1
				&& IMChatMessageDao.getInstance().getBeforeMessageList(ImPacketListenerService.getInstance().getmDataBase(),
						other + "@sissi.pw", name + "@sissi.pw", "", 20).size() == 1, 20000));
		// The reset makes the Back hint the only toast to compare.
		ShadowToast.reset();
		host.top().onBackPressed();
		assertEquals("请再一次Back键退出!", Host.toast());
		// The second Back closes the IM; one step lets it finish, after which the connection and
		// database are closed and the process is marked killed.
		host.top().onBackPressed();
		host.step();
		assertFalse(connection.isConnected());
		assertFalse(ImPacketListenerService.getInstance().getmDataBase().isOpen());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
