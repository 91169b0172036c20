/*
 * Tests sending and receiving pictures and voice clips in a chat with a live Smack peer.
 * chatWithFriend sets up the state every test starts from: a peer logged in as friend with a file
 * listener, the app logged in as me, a mutual subscription, and the chat screen in chat. Files the
 * peer receives land in incoming through accept() and are taken one at a time by received(). Files
 * the peer sends go through send(). rows(), last(), row() and shown() read the chat list; row()
 * relies on the list being scrolled to its end.
 */
package com.zenmelia.im;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmelia.im.ui.chat.IMChatActivity;
import com.zenmelia.im.ui.chat.IMShowImageActivity;
import com.zenmelia.imsdk.db.model.IMChatMessageModel;
import com.zenmelia.imsdk.protocol.IMUserOperate;
import com.zenmelia.imsdk.service.ImPacketListenerService;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.filetransfer.FileTransfer;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.IncomingFileTransfer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(Host.Runner.class)
public class IMFileTest {

	private static final String PW = "secret";
	/**
	 * Set by chatWithFriend, which every test calls first; tearDown closes it without a null
	 * check.
	 */
	private Host host;
	private IMChatActivity chat;
	private String friend, me;
	private XMPPConnection peer;
	/**
	 * Maps each temp file to its transfer. The listener that accept() installs fills it on Smack's
	 * thread, and the test thread reads it.
	 */
	private final Map<File, IncomingFileTransfer> incoming = new ConcurrentHashMap<>();

	@Before
	public void setUp() {
		// A touch on a phone's screen puts it in touch mode, where setSelection scrolls the chat.
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
	}

	@After
	public void tearDown() {
		host.close();
		if (peer != null) {
			peer.disconnect();
		}
	}

	/**
	 * Camera and gallery pictures go to the friend compressed (the camera's file kept through the screen's
	 * recreation, external pictures offered, the picked file kept), a long press opens no viewer; the friend's small picture
	 * arrives at its size in dp and opens.
	 */
	@Test
	@Config(qualifiers = "xhdpi")
	public void imagesSentAndReceived() throws Exception {
		chatWithFriend();
		// Item 1 of the add panel is the camera.
		menu(1);
		Intent camera = host.external.remove(0);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// Recreates the top screen and switches to the new instance, which must still know where
		// the photo goes.
		chat = (IMChatActivity) host.stack.get(host.stack.size() - 1).recreate().get();
		// Writes the photo to that file before the result arrives; taken keeps its size for the
		// compression check.
		long taken = Host.photo(new File(Host.Media.picked)).length();
		// The result intent is empty, so the photo can only be found through the file chosen
		// before recreation.
		shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, new Intent());
		assertTrue(host.await(() -> rows().size() == 1 && "success".equals(last().getState()), 20000));
		assertEquals("image", last().getType());
		assertNotNull(last().getMessageid());
		byte[] got = received();
		assertArrayEquals(Files.readAllBytes(new File(last().getFile()).toPath()), got);
		// What the peer got matches the message's file byte for byte and is smaller than the
		// photo, so the app sent a compressed copy.
		assertTrue(got.length < taken);
		View bubble = row(R.id.im_message_to);
		// A long press on the sent bubble opens a dialog while the chat stays on top. The dialog
		// is dismissed so later lookups find the right latest one.
		host.longPress(bubble, bubble.getWidth() / 2f, bubble.getHeight() / 2f);
		assertEquals(chat, host.top());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// Item 2 asks the gallery for an external image.
		menu(2);
		Intent gallery = host.external.remove(0);
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.getData());
		// Host.Media.picked now points at a new gallery photo, and its bytes are kept to show the
		// app leaves the file untouched.
		Host.Media.picked = Host.photo(File.createTempFile("gallery", ".jpg")).getPath();
		byte[] picked = Files.readAllBytes(new File(Host.Media.picked).toPath());
		shadowOf(chat).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")));
		assertTrue(host.await(() -> rows().size() == 2 && "success".equals(last().getState()), 20000));
		// The compressed copy is written under IMConfig.APPPATH, not beside the picked file.
		assertEquals(IMConfig.APPPATH, new File(last().getFile()).getParent());
		got = received();
		assertArrayEquals(Files.readAllBytes(new File(last().getFile()).toPath()), got);
		assertTrue(got.length < picked.length);
		assertArrayEquals(picked, Files.readAllBytes(new File(Host.Media.picked).toPath()));

		// The peer sends a 120x90 picture into the chat.
		File sent = send(small(File.createTempFile("friend", ".jpg")));
		assertTrue(host.await(() -> rows().size() == 3 && "success".equals(last().getState()) && shown(R.id.im_message_from), 20000));
		// The picture's 90 px height is taken as 90 dp; plus 20 dp, times xhdpi's density of 2,
		// that gives 220 px.
		assertTrue(host.await(() -> row(R.id.im_message_from).getLayoutParams().height == (90 + 20) * 2, 20000));
		IMChatMessageModel in = last();
		assertEquals("image", in.getType());
		// Received files are stored, unchanged, under the service's file path.
		assertEquals(ImPacketListenerService.getInstance().getFilepath(), new File(in.getFile()).getParent());
		assertArrayEquals(Files.readAllBytes(sent.toPath()), Files.readAllBytes(new File(in.getFile()).toPath()));
		row(R.id.im_message_from).performClick();
		// Tapping the picture opens the viewer with the file's path as "data".
		assertEquals(in.getFile(), host.awaitScreen(IMShowImageActivity.class).getIntent().getStringExtra("data"));
	}

	/** A picture to an offline friend fails with the fail icon; a tap resends it once the friend is back. */
	@Test
	public void imageToOfflineFriendFailsAndResends() throws Exception {
		chatWithFriend();
		peer.disconnect();
		// The app's roster must show the friend as unavailable before the picture goes out.
		assertTrue(host.await(() -> !roster().getPresence(friend + "@sissi.pw").isAvailable(), 20000));
		menu(1);
		Host.photo(new File(Host.Media.picked));
		shadowOf(chat).receiveResult(host.external.remove(0), Activity.RESULT_OK, new Intent());
		// The upload fails, and the row shows the fail icon.
		assertTrue(host.await(() -> rows().size() == 1 && "fail".equals(last().getState()) && shown(R.id.im_file_send_fail), 20000));

		peer.connect();
		peer.login(friend, PW);
		// The same connection logs in again, and a file listener is registered on it afresh before
		// the resend.
		accept();
		assertTrue(host.await(() -> roster().getPresence(friend + "@sissi.pw").isAvailable(), 20000));
		row(R.id.im_file_send_fail).performClick();
		// Item 0 of the dialog behind the fail icon resends the stored file.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertTrue(host.await(() -> rows().size() == 1 && "success".equals(last().getState()), 20000));
		// The same row turns to success instead of a new row appearing, and the peer receives
		// exactly the stored file.
		assertArrayEquals(Files.readAllBytes(new File(last().getFile()).toPath()), received());
	}

	/** Hold to record; 2 s or more is sent with its length, less or a mere tap is refused; after a relogin a clip arrives and plays. */
	@Test
	@Config(shadows = Microphone.class)
	public void voiceSentReceivedAndPlayed() throws Exception {
		chatWithFriend();
		host.click(R.id.im_voice);
		View button = chat.findViewById(R.id.tv_voice_switch);
		// A press and release with no file written makes Microphone.stop throw, and the app
		// refuses the recording with the minimum-length toast.
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		assertEquals("语音必须大于2秒", Host.toast());
		// Clears the toasts so the next check sees only the one the short recording raises.
		ShadowToast.reset();
		// 1999 ms is refused and adds no row, while 2000 ms below is accepted.
		record(1999);
		assertEquals("语音必须大于2秒", Host.toast());
		assertTrue(rows().isEmpty());
		String clip = record(2000);
		assertTrue(host.await(() -> rows().size() == 1 && "success".equals(last().getState()), 20000));
		assertEquals("voice", last().getType());
		// A 2000 ms clip is stored with a length of 3.
		assertEquals(3, last().getLongtime());
		assertArrayEquals(Files.readAllBytes(new File(clip).toPath()), received());

		// Logs off and in again through IMUserOperate, so the next clip arrives over a new
		// session.
		IMUserOperate.getInstance().logoff();
		assertTrue(IMUserOperate.getInstance().login(me, PW).isState());
		// Any clip without media info of its own now reports 4500 ms, which is stored as 5 and
		// shown as the bubble's leading number.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4500, 0));
		File sent = File.createTempFile("friend", ".amr");
		Files.write(sent.toPath(), new byte[] { 35, 33, 65, 77, 82, 10, 1, 2, 3 });
		send(sent);
		assertTrue(host.await(() -> rows().size() == 2 && "success".equals(last().getState()) && shown(R.id.tv_message_from), 20000));
		assertEquals("voice", last().getType());
		assertEquals(5, last().getLongtime());
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Collects each player created from here on, so the first one belongs to the tap.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		TextView bubble = row(R.id.tv_message_from);
		assertTrue(bubble.getText().toString().startsWith("5 "));
		bubble.performClick();
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		// The player was started on the received clip's stored file.
		assertEquals(DataSource.toDataSource(last().getFile()), players.get(0).getDataSource());
	}

	/** The host's microphone: like Android's, its recorder fails to stop when it wrote nothing. */
	@Implements(MediaRecorder.class)
	public static class Microphone extends ShadowMediaRecorder {
		@Implementation
		protected void stop() {
			// A mere tap never writes the output file, so stop throws here.
			if (!new File(getOutputPath()).exists()) {
				throw new RuntimeException("stop failed.");
			}
			super.stop();
		}
	}

	/** A picture under 133x100, which a bubble shows at its own size in dp. */
	private static File small(File file) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	private void chatWithFriend() throws Exception {
		friend = Host.newPhone();
		peer = Host.peer(friend, PW);
		accept();
		me = Host.newPhone();
		host = Host.loggedIn(me, PW);
		// The collector exists before addFriend, so the subscribe cannot slip past it; nextResult
		// waits up to 20 s.
		PacketCollector asked = peer.createPacketCollector(p -> p instanceof Presence && ((Presence) p).getType() == Presence.Type.subscribe);
		IMUserOperate.getInstance().addFriend(friend + "@sissi.pw");
		asked.nextResult(20000);
		Presence ok = new Presence(Presence.Type.subscribed);
		// The acceptance is addressed to the app's current user jid.
		ok.setTo(IMUserOperate.getInstance().getNowUser());
		peer.sendPacket(ok);
		// The chat opens only once the friend shows as available in the app's roster.
		assertTrue(host.await(() -> roster().getPresence(friend + "@sissi.pw").isAvailable(), 20000));
		chat = host.open(new Intent(host.top(), IMChatActivity.class).putExtra("data", friend + "@sissi.pw"));
	}

	private void accept() {
		new FileTransferManager(peer).addFileTransferListener(request -> {
			try {
				// The temp file's name ends with the sender's file name. recieveFile returns while
				// the transfer still runs, which is why received() waits for isDone.
				File file = File.createTempFile("peer", request.getFileName());
				IncomingFileTransfer in = request.accept();
				in.recieveFile(file);
				incoming.put(file, in);
			} catch (Exception e) {
				// Wraps the checked exceptions, since the listener cannot throw them.
				throw new IllegalStateException(e);
			}
		});
	}

	private File send(File file) throws Exception {
		// Sends to the app's full jid, taken from the service's live connection.
		new FileTransferManager(peer).createOutgoingFileTransfer(ImPacketListenerService.getInstance().getMconnection().getUser()).sendFile(file, "");
		return file;
	}

	private byte[] received() throws Exception {
		// Expects exactly one transfer and removes it, so every file the app sends must be taken
		// before the next one arrives.
		assertTrue(host.await(() -> incoming.size() == 1 && incoming.values().iterator().next().isDone(), 20000));
		File file = incoming.keySet().iterator().next();
		assertEquals(FileTransfer.Status.complete, incoming.remove(file).getStatus());
		return Files.readAllBytes(file.toPath());
	}

	private static Roster roster() {
		return ImPacketListenerService.getInstance().getMconnection().getRoster();
	}

	private String record(int ms) throws Exception {
		View button = chat.findViewById(R.id.tv_voice_switch);
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// mFileName is the path the screen records into after the press, and the test writes that
		// file so stop succeeds.
		String clip = ReflectionHelpers.getField(chat, "mFileName");
		Files.write(new File(clip).toPath(), new byte[] { 35, 33, 65, 77, 82, 10, (byte) ms });
		// Registers ms as the clip's duration for the shadow media player.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(ms, 0));
		// Steps between press and release so the press is handled first.
		host.step();
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		host.step();
		return clip;
	}

	private void menu(int index) {
		host.click(R.id.im_add);
		GridView grid = chat.findViewById(R.id.grid_faces);
		// Clicks the grid item at index: the tests use 1 for the camera and 2 for the gallery.
		grid.performItemClick(grid.getChildAt(index), index, index);
		host.step();
	}

	private List<IMChatMessageModel> rows() {
		ListView list = chat.findViewById(R.id.listview_chat);
		List<IMChatMessageModel> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add((IMChatMessageModel) list.getAdapter().getItem(i));
		}
		return rows;
	}

	private IMChatMessageModel last() {
		List<IMChatMessageModel> rows = rows();
		return rows.get(rows.size() - 1);
	}

	private <T extends View> T row(int id) {
		ListView list = chat.findViewById(R.id.listview_chat);
		// getChildAt counts visible children only, so last visible minus first visible gives the
		// bottom row. That row is the newest message only when the list is scrolled to its end.
		return list.getChildAt(list.getLastVisiblePosition() - list.getFirstVisiblePosition()).findViewById(id);
	}

	private boolean shown(int id) {
		View view = row(id);
		// The identity check against the newest message makes sure the visible row is bound to it,
		// not to a recycled row still showing an older one.
		return view.getVisibility() == View.VISIBLE && view.getTag() == last();
	}
}
