/*
 * Drives the app the way Android would under Robolectric, one step at a time. launch opens the
 * launcher activity. Each step sleeps and advances the main looper by 50 ms, handles the services
 * and activities the app started, pops finished screens and delivers their results. await and
 * awaitScreen repeat steps until a condition holds; click, longPress, pull and type act on the top
 * screen; close ends a run. Static helpers register accounts, create peer clients, make pictures
 * and avatars, and fake the media store.
 */
package com.zenmelia.im;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmelia.im.ui.chat.IMChatListActivity;
import com.zenmelia.im.utils.SPUtil;
import com.zenmelia.imsdk.IMManager;
import com.zenmelia.imsdk.service.ImPacketListenerService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

/**
 * The Android host's part under Robolectric: it launches the manifest's launcher activity, creates
 * the service that the app starts, opens the activities that screens start (keeping a back stack,
 * FLAG_ACTIVITY_CLEAR_TOP included, a RESULT_OK handed to the screen below), and lets the main looper run in step with real time so that
 * postDelayed work, broadcasts and AsyncTask results arrive. Intents for other apps (camera,
 * gallery, dialler, SMS) are kept in {@link #external} for the caller to answer.
 */
public class Host {

	/**
	 * Controllers from bottom to top: the last one is the screen in front, and step always keeps
	 * at least one.
	 */
	public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	/**
	 * Holds intents for other packages, or with no component, in the order they were started; step
	 * never clears this list.
	 */
	public final List<Intent> external = new ArrayList<>();
	/**
	 * The one running service; null when none has been started or after it is stopped.
	 */
	private ServiceController<ImPacketListenerService> service;
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication shadowApp = shadowOf(app);

	public static Host launch() {
		// Registered under the media store's authority, so the app's camera and gallery calls
		// reach Media.
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Takes the first launcher activity found; a manifest with none makes get(0) throw.
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(main, 0);
		Host host = new Host();
		host.open(main.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name));
		return host;
	}

	/** Opens the activity that the intent names, on top of the stack. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T open(Intent intent) {
		try {
			// The class comes from the component's name, so the intent must name a component; a
			// class that doesn't load becomes an IllegalStateException.
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			// With CLEAR_TOP, the lowest screen of the same class and all screens above it are
			// destroyed, and a new instance is built: a stack of A, B, C opening A this way ends
			// with a fresh A alone.
			if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
				for (int i = 0; i < stack.size(); i++) {
					if (stack.get(i).get().getClass() == cls) {
						while (stack.size() > i) {
							stack.remove(stack.size() - 1).pause().stop().destroy();
						}
						break;
					}
				}
			}
			// A top screen that is finishing is left as it is; step removes it later.
			if (!stack.isEmpty() && !top().isFinishing()) {
				stack.get(stack.size() - 1).pause().stop();
			}
			ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
			stack.add(controller);
			// setup runs create, start, post-create and resume, and makes the window visible.
			controller.setup();
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	public Activity top() {
		return stack.get(stack.size() - 1).get();
	}

	/** One host turn: about 50 ms of real and looper time, then what the app asked of the host. */
	public void step() {
		try {
			// The real sleep lets loader and network threads make progress; idleFor then moves the
			// looper clock 50 ms and runs every task due by then, postDelayed ones included.
			Thread.sleep(50);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		Intent intent;
		while ((intent = shadowApp.getNextStartedService()) != null) {
			// Only the first start creates the service; later starts are consumed without effect,
			// and onStartCommand is never called.
			if (service == null) {
				service = Robolectric.buildService(ImPacketListenerService.class, intent).create();
			}
		}
		// A single stop request destroys the service; a stop request with no running service is
		// consumed and dropped.
		if (shadowApp.getNextStoppedService() != null && service != null) {
			service.destroy();
			service = null;
		}
		while ((intent = shadowApp.getNextStartedActivity()) != null) {
			// Only explicit intents for this package become screens; implicit ones, such as camera
			// or dialler intents, go to external.
			if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
				open(intent);
			} else {
				external.add(intent);
			}
		}
		// Finished screens are popped one at a time, never the last. The screen below is
		// restarted, receives the result if it is RESULT_OK, and then resumes, the order in which
		// Android delivers onActivityResult.
		while (stack.size() > 1 && top().isFinishing()) {
			Activity done = top();
			stack.remove(stack.size() - 1).pause().stop().destroy();
			ActivityController<? extends Activity> below = stack.get(stack.size() - 1).restart();
			if (shadowOf(done).getResultCode() == Activity.RESULT_OK) {
				shadowOf(below.get()).receiveResult(done.getIntent(), Activity.RESULT_OK, shadowOf(done).getResultIntent());
			}
			below.resume();
		}
		// Runs anything those lifecycle calls posted for the current time.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Steps until the condition holds; false after the timeout. */
	public boolean await(BooleanSupplier condition, long timeoutMs) {
		// The condition is checked only after a step, so even a condition that already holds costs
		// one step; a timeout of 0 or less returns false at once.
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			step();
			if (condition.getAsBoolean()) {
				return true;
			}
		}
		return false;
	}

	/** Steps until the top screen is of that class and returns it. */
	public <T extends Activity> T awaitScreen(Class<T> cls) {
		// Allows twenty seconds of steps; the error names the screen that is actually on top.
		if (!await(() -> cls.isInstance(top()), 20000)) {
			throw new AssertionError("screen " + cls.getSimpleName() + " not reached, top is " + top());
		}
		return cls.cast(top());
	}

	public static String title(Activity activity) {
		// Returns an empty string when the screen has no tv_title view or that view isn't a
		// TextView.
		View title = activity.findViewById(R.id.tv_title);
		return title instanceof TextView ? ((TextView) title).getText().toString() : "";
	}

	/** Draws the top screen into a PNG file (needs @GraphicsMode(NATIVE) for real pixels). */
	public void screenshot(File file) throws Exception {
		View decor = top().getWindow().getDecorView();
		// The decor must already be laid out, because createBitmap rejects a width or height of
		// zero.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Ends this run: logs off and stops the service, as closing the app would. */
	public void close() {
		// Runs only while the service is up: closeIM, then one step so the stop request reaches
		// the host.
		if (ImPacketListenerService.getInstance() != null && service != null) {
			IMManager.getInstance().closeIM();
			step();
		}
		while (!stack.isEmpty()) {
			ActivityController<? extends Activity> controller = stack.remove(stack.size() - 1);
			// Screens already destroyed are skipped; the rest go through pause, stop and destroy,
			// top first.
			if (!controller.get().isDestroyed()) {
				controller.pause().stop().destroy();
			}
		}
		// Avatar and nickname loads run on threads of their own: they end here, so that none posts
		// its result into the next test's main looper, where it would write to a closed database.
		awaitLoads();
	}

	/** Waits for the app's avatar and nickname loads that have started. */
	public static void awaitLoads() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Both loaders start anonymous Thread subclasses whose class names begin with the
			// loader's name, so this prefix finds them; each one gets up to 10 s to finish.
			if (thread.getClass().getName().startsWith("com.zenmelia.im.utils.IMAsync")) {
				try {
					thread.join(10000);
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
			}
		}
	}

	/** Clicks the view with that id on the top screen, then lets the host take a turn. */
	public void click(int id) {
		top().findViewById(id).performClick();
		step();
	}

	/** Holds a finger on the list's row at that position for a second, then lifts it, and lets the host take a turn. */
	public void longPress(ListView list, int position) {
		// A list's children are only its visible rows, so the index is shifted by the first
		// visible position; a row that is off screen is null and the call fails.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		longPress(list, row.getLeft() + row.getWidth() / 2f, row.getTop() + row.getHeight() / 2f);
	}

	/** Holds a finger on the view at (x, y) for a second, then lifts it, and lets the host take a turn. */
	public void longPress(View view, float x, float y) {
		// Down at time 0; the looper clock is advanced 1 s so the long-press timeout fires, then
		// up at 1000 ms.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, x, y, 0));
		step();
	}

	/** Types the text into the field with that id on the top screen. */
	public void type(int id, String text) {
		((EditText) top().findViewById(id)).setText(text);
	}

	/** Pulls the view with that id on the top screen down by a finger, then lets the host take a turn. */
	public void pull(int id) {
		View view = top().findViewById(id);
		for (int i = 0; i < 4; i++) {
			// DOWN at y 5, MOVE at 150 and 300, UP at 450, 20 ms apart: 445 px of travel. On
			// IMPullToRefreshView at density 2, the first move passes the slop and is intercepted,
			// the second scrolls 147 px, and UP sees a 222 px pull against a 120 px header, so a
			// refresh starts.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 3 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			view.dispatchTouchEvent(MotionEvent.obtain(0, i * 20, action, 20, i == 0 ? 5 : i * 150, 0));
		}
		step();
	}

	/** The text of the latest toast, or null. */
	public static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Registers an account, saves it as the app's credentials and starts the app up to the chat list. */
	public static Host loggedIn(String name, String password) throws Exception {
		// If registration throws, nothing is launched.
		register(name, password);
		Host host = launchAs(name, password);
		host.awaitScreen(IMChatListActivity.class);
		return host;
	}

	/** Saves the name and password as the app's credentials, then launches the app. */
	public static Host launchAs(String name, String password) {
		// Saved before launch, so the first screen already finds them.
		SPUtil.saveString(RuntimeEnvironment.getApplication(), IMConfig.KEY_USER_NAME, name);
		SPUtil.saveString(RuntimeEnvironment.getApplication(), IMConfig.KEY_USER_PSWD, password);
		return launch();
	}

	/**
	 * Another user's client: a stock Smack connection, registered and logged in. Mind that the app
	 * sets Smack's default subscription mode to manual for the whole JVM.
	 */
	public static XMPPConnection peer(String name, String password) throws Exception {
		register(name, password);
		// A stock XMPPConnection, without the app's listener, user-name and reconnection handling.
		XMPPConnection connection = new XMPPConnection(new ConnectionConfiguration("sissi.pw", 5222, "sissi.pw"));
		connection.connect();
		connection.login(name, password);
		return connection;
	}

	/**
	 * Registers an account on the XMPP server, as another client would. The connection ends on a thread of its own: now
	 * and then Smack 3.2.1's disconnect waits for the server to close the stream, which prosody does to an unauthenticated
	 * one only after five minutes.
	 */
	public static void register(String name, String password) throws Exception {
		XMPPConnection connection = new XMPPConnection(new ConnectionConfiguration("sissi.pw", 5222, "sissi.pw"));
		connection.connect();
		try {
			connection.getAccountManager().createAccount(name, password);
		} finally {
			// In finally, so the connection is also closed when account creation throws; as a
			// daemon thread it never holds up the JVM's exit.
			Thread quit = new Thread(connection::disconnect);
			quit.setDaemon(true);
			quit.start();
		}
	}

	/** A camera's picture: 320x240 of noise from the file's path, as a JPEG of about 150 KB. */
	public static File photo(File file) throws Exception {
		// Seeded by the path's hash, so the same path always gives the same picture.
		Random random = new Random(file.getPath().hashCode());
		int[] pixels = new int[320 * 240];
		for (int i = 0; i < pixels.length; i++) {
			// Opaque pixels with random colours; noise compresses poorly, which accounts for the
			// file size.
			pixels[i] = 0xff000000 | random.nextInt(0x1000000);
		}
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(pixels, 320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
		return file;
	}

	/** Saves a small PNG picture as the user's vCard avatar. */
	public static void avatar(XMPPConnection user) throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A blank 16 x 16 bitmap with all pixels transparent.
		Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		VCard card = new VCard();
		card.setAvatar(png.toByteArray());
		card.save(user);
	}

	/** Waits for the avatar loads, runs their results, then names the resource that the row's head shows (-1 for a bitmap). */
	public static int headAfterLoads(View row) {
		awaitLoads();
		// idle runs the callbacks the finished threads posted, so the head shows its final
		// drawable.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(((ImageView) row.findViewById(R.id.im_user_head)).getDrawable()).getCreatedFromResId();
	}

	/** A fresh 11-digit mobile number, used as account name. */
	public static String newPhone() {
		// Always 11 digits starting with 13, which isMobileNum accepts: a random 0.0000421 gives
		// 42100, padded to 000042100, so 13000042100.
		return "13" + String.format("%09d", (long) (Math.random() * 1e9));
	}

	/**
	 * Robolectric with the whole Apache HTTP client from httpclient (before android-all on the class path), as the
	 * platform's client would be: android-all holds a few of its classes, the SSL socket factory among them, whose mix
	 * with httpclient's breaks HTTPS. Every test class runs with it, since Robolectric's sandboxes are shared.
	 */
	public static class Runner extends RobolectricTestRunner {
		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			// Classes in org.apache.http then load from the test class path as they are, not
			// through Robolectric's instrumenting loader.
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("org.apache.http").build();
		}
	}

	/**
	 * The phone's media store: it turns the camera's file (EXTRA_OUTPUT, which Android hands to it
	 * for an app of targetSdk 22) into a file URI and remembers it, and a gallery pick reads the
	 * file in {@link #picked} from its DATA column.
	 */
	public static class Media extends ContentProvider {
		/**
		 * Static, so the value carries over from one test to the next until it is set again.
		 */
		public static String picked;

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// The camera's call: remembers the path and returns its file URI under EXTRA_STREAM.
			picked = arg;
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Always one row holding picked, whatever the URI, projection or selection; a null
			// picked gives a null DATA.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { picked });
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			// Every URI is reported as a JPEG.
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Writes are ignored: nothing is inserted, deleted or updated.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
