/*
 * Drives the IM app's settings area through Host against a live server. One test edits a new
 * user's profile: it sets a nickname, then uploads avatars by camera and by gallery. A second
 * account's vCard view, the settings header and a chat row then confirm the changes. The other
 * test cycles the three menu tabs, visits the system-settings screen and toggles every switch.
 * Helpers read views from host.top(), so each must run only after the wanted screen has been
 * awaited.
 */
package com.zenmelia.im;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmelia.im.ui.chat.IMChatActivity;
import com.zenmelia.im.ui.chat.IMChatListActivity;
import com.zenmelia.im.ui.contacts.IMContactsListActivity;
import com.zenmelia.im.ui.setting.IMAboutActivity;
import com.zenmelia.im.ui.setting.IMCommonSetActivity;
import com.zenmelia.im.ui.setting.IMMyinfoSetActivity;
import com.zenmelia.im.ui.setting.IMNewsSetActivity;
import com.zenmelia.im.ui.setting.IMNickNameSetActivity;
import com.zenmelia.im.ui.setting.IMSecrecySetActivity;
import com.zenmelia.im.ui.setting.IMSettingActivity;
import com.zenmelia.im.ui.setting.IMSystemSetActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(Host.Runner.class)
public class IMSettingsTest {

	/**
	 * Tab number n maps to TABS[n - 1]; highlighted returns the same 1-based numbers in this
	 * order.
	 */
	private static final int[] TABS = { R.id.ll_menu1, R.id.ll_menu2, R.id.ll_menu3 };
	private Host host;
	/**
	 * A second logged-in account, used to read the user's vCard as the server stores it and as the
	 * chat partner; it stays null in tests that never open one.
	 */
	private XMPPConnection peer;

	@After
	public void tearDown() {
		host.close();
		// The guard is needed because settingsScreensAndMenuBar never opens a peer.
		if (peer != null) {
			peer.disconnect();
		}
	}

	@Test // My info, a fresh user's nickname, avatar by photo (kept through the screen's recreation) and gallery (external
	// pictures; a pick without a file fails) to the vCard compressed (picked file kept), settings and chat.
	public void myInfoNicknameAndAvatar() throws Exception {
		String name = Host.newPhone();
		String jid = name + "@sissi.pw";
		host = Host.loggedIn(name, "secret");
		host.click(R.id.ll_menu3);
		host.awaitScreen(IMSettingActivity.class);
		host.click(R.id.rl_userinfo);
		IMMyinfoSetActivity info = host.awaitScreen(IMMyinfoSetActivity.class);
		assertEquals(jid, text(R.id.tv_user_id));
		assertEquals(name, text(R.id.tv_user_phone));

		host.click(R.id.ll_user_nick);
		((EditText) host.awaitScreen(IMNickNameSetActivity.class).findViewById(R.id.et_username)).setText("小明");
		host.click(R.id.tv_right);
		// Waits up to 20 s until the nickname screen is gone and the same info instance is on top
		// again, so the nickname field below is read from that screen.
		assertTrue(host.await(() -> host.top() == info, 20000));
		assertEquals("设置成功", Host.toast());
		assertEquals("小明", text(R.id.tv_user_nick));
		peer = Host.peer(Host.newPhone(), "secret");
		VCard card = new VCard();
		card.load(peer, jid);
		assertEquals("小明", card.getNickName());

		byte[] taken = avatar(0, "头像上传成功");
		card.load(peer, jid);
		byte[] first = card.getAvatar();
		assertCompressed(taken, first);
		// The nickname must survive the avatar upload, so storing the avatar must not drop other
		// vCard fields.
		assertEquals("小明", card.getNickName());

		// This path under the cache dir is never written, so the pick names a missing file and the
		// upload must fail; a null pick below must fail the same way.
		Host.Media.picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "missing.jpg").getPath();
		avatar(1, "发送失败");
		Host.Media.picked = null;
		avatar(1, "发送失败");
		Host.Media.picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg").getPath();
		// A real picture is written at the picked path before the gallery pick.
		Host.photo(new File(Host.Media.picked));
		byte[] picked = avatar(1, "头像上传成功");
		// The picked file still holds the bytes read earlier, so the upload left the source file
		// unchanged.
		assertArrayEquals(picked, Files.readAllBytes(new File(Host.Media.picked).toPath()));
		card.load(peer, jid);
		assertCompressed(picked, card.getAvatar());
		// The card's avatar must differ from the camera upload, proving the gallery upload
		// replaced it.
		assertFalse(Arrays.equals(first, card.getAvatar()));

		host.top().onBackPressed();
		IMSettingActivity settings = host.awaitScreen(IMSettingActivity.class);
		assertEquals("小明", text(R.id.tv_user_name));
		assertTrue(host.await(() -> shows(settings.findViewById(R.id.im_imapp_user_icon)), 20000));

		// The chat partner is passed as the peer's bare JID, the part before "/".
		IMChatActivity chat = host.open(new Intent(settings, IMChatActivity.class).putExtra("data", peer.getUser().split("/")[0]));
		((EditText) chat.findViewById(R.id.et_content)).setText("hi");
		host.click(R.id.im_send);
		ListView rows = chat.findViewById(R.id.listview_chat);
		// The first sent row must also show the 64x48 avatar.
		assertTrue(host.await(() -> rows.getChildCount() > 0 && shows(rows.getChildAt(0).findViewById(R.id.im_user_icon)), 20000));
	}

	/**
	 * Answers the avatar dialog's camera (0), which Android may recreate the screen behind, or gallery (1), and returns the
	 * picture as taken or picked.
	 */
	private byte[] avatar(int item, String toast) throws Exception {
		// This is replaced below when the camera path recreates the screen.
		Activity info = host.top();
		// Clearing toasts first means the awaited toast can only come from this upload.
		ShadowToast.reset();
		host.click(R.id.ll_user_head);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		host.step();
		// Takes and removes the newest outgoing intent, so each call sees only its own request.
		Intent request = host.external.remove(host.external.size() - 1);
		File file;
		if (item == 0) {
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.getAction());
			// The photo is written where EXTRA_OUTPUT points, and the top screen is then
			// recreated. The result goes to the new instance, so the upload must work after the
			// screen lost its state while the camera was open.
			file = Host.photo(new File(((Uri) request.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
			info = host.stack.get(host.stack.size() - 1).recreate().get();
		} else {
			assertEquals(Intent.ACTION_PICK, request.getAction());
			assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, request.getData());
			file = Host.Media.picked == null ? null : new File(Host.Media.picked);
		}
		// A null or missing file yields null, which only the failing cases return; only successful
		// cases hand bytes to assertCompressed.
		byte[] taken = file != null && file.exists() ? Files.readAllBytes(file.toPath()) : null;
		Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
		// A camera result carries no data because the picture is already in the output file; a
		// gallery result carries a content URI for row 1 under external images.
		shadowOf(info).receiveResult(request, Activity.RESULT_OK, item == 0 ? null : new Intent().setData(uri));
		assertTrue(host.await(() -> toast.equals(Host.toast()), 20000));
		return taken;
	}

	/** The avatar is the picture sampled down to 64x48 (320x240 in about 150 KB gives 5) and compressed. */
	private static void assertCompressed(byte[] taken, byte[] avatar) {
		Bitmap bitmap = BitmapFactory.decodeByteArray(avatar, 0, avatar.length);
		assertEquals("64x48", bitmap.getWidth() + "x" + bitmap.getHeight());
		// Compression must shrink the data below the source picture's byte count.
		assertTrue(avatar.length < taken.length);
	}

	private static boolean shows(View view) {
		// The casts fail the test if the view is not an ImageView holding a BitmapDrawable.
		Bitmap bitmap = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
		return bitmap.getWidth() == 64 && bitmap.getHeight() == 48;
	}

	@Test // Menu bar tabs, settings and system settings, the setting screens' switches, first Back.
	public void settingsScreensAndMenuBar() throws Exception {
		host = Host.loggedIn(Host.newPhone(), "secret");
		// These seven steps cover all six ordered pairs of distinct tabs and end on settings for
		// the steps below.
		tab(1, 2, IMContactsListActivity.class);
		tab(2, 1, IMChatListActivity.class);
		tab(1, 3, IMSettingActivity.class);
		tab(3, 2, IMContactsListActivity.class);
		tab(2, 3, IMSettingActivity.class);
		tab(3, 1, IMChatListActivity.class);
		tab(1, 3, IMSettingActivity.class);

		host.click(R.id.rl_system_set);
		Activity system = host.awaitScreen(IMSystemSetActivity.class);
		// Only About and logout may be visible on the system-settings screen.
		for (int id : new int[] { R.id.ll_system_new, R.id.ll_system_self, R.id.ll_system_common, R.id.ll_system_count }) {
			assertEquals(View.GONE, system.findViewById(id).getVisibility());
		}
		assertEquals(View.VISIBLE, system.findViewById(R.id.ll_system_about).getVisibility());
		assertEquals(View.VISIBLE, system.findViewById(R.id.tv_system_logout).getVisibility());
		host.click(R.id.ll_system_about);
		host.awaitScreen(IMAboutActivity.class).onBackPressed();
		// Back from About must return to the same system-settings instance, not a new one.
		assertSame(system, host.awaitScreen(IMSystemSetActivity.class));
		host.click(R.id.tv_left);
		host.awaitScreen(IMSettingActivity.class);
		host.click(R.id.rl_system_set);
		host.awaitScreen(IMSystemSetActivity.class).onBackPressed();
		host.awaitScreen(IMSettingActivity.class).onBackPressed();
		// The first Back on settings shows this toast instead of leaving.
		assertEquals("请再一次Back键退出!", Host.toast());

		switches(IMCommonSetActivity.class, R.id.im_common_view, R.id.im_common_record, R.id.im_common_play);
		switches(IMNewsSetActivity.class, R.id.im_news_receive, R.id.im_news_sound, R.id.im_news_shark);
		switches(IMSecrecySetActivity.class, R.id.im_secrecy_add, R.id.im_secrecy_callback, R.id.im_secrecy_serch, R.id.im_secrecy_send);
	}

	private void tab(int from, int to, Class<? extends Activity> screen) {
		Activity current = host.top();
		assertEquals(from, highlighted(current));
		// Clicking the already-selected tab must keep the same activity on top and not finish it.
		host.click(TABS[from - 1]);
		assertSame(current, host.top());
		assertFalse(current.isFinishing());
		host.click(TABS[to - 1]);
		assertEquals(to, highlighted(host.awaitScreen(screen)));
	}

	private static int highlighted(Activity screen) {
		// Exactly one tab may be selected: a second one fails assertEquals(0, selected). The
		// selected label must use the menu select color and the others white. The result is 0 when
		// none is selected.
		int selected = 0;
		int[] labels = { R.id.tv_menu1, R.id.tv_menu2, R.id.tv_menu3 };
		for (int i = 0; i < 3; i++) {
			int color = ((TextView) screen.findViewById(labels[i])).getCurrentTextColor();
			if (screen.findViewById(TABS[i]).isSelected()) {
				assertEquals(0, selected);
				assertEquals(screen.getColor(R.color.im_menu_select_color), color);
				selected = i + 1;
			} else {
				assertEquals(Color.WHITE, color);
			}
		}
		return selected;
	}

	/**
	 * Each switch is clicked twice, first selecting and then deselecting it, so it ends as it
	 * began.
	 */
	private void switches(Class<? extends Activity> screen, int... ids) {
		Activity activity = host.open(new Intent(RuntimeEnvironment.getApplication(), screen));
		for (int id : ids) {
			host.click(id);
			assertTrue(activity.findViewById(id).isSelected());
			host.click(id);
			assertFalse(activity.findViewById(id).isSelected());
		}
	}

	/**
	 * Reads the text from whichever screen is on top at the time of the call.
	 */
	private String text(int id) {
		return ((TextView) host.top().findViewById(id)).getText().toString();
	}
}
