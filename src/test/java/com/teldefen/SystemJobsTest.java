/*
 * Robolectric tests that drive the player the way the system does: the equalizer screen, the media
 * notification, the media session and browser, home-screen widgets, phone calls, audio focus,
 * headset and Bluetooth broadcasts, and power changes. Before each test, setUp clears the static
 * state the app keeps, reroutes session commands so controllers reach the app's session callback,
 * and writes three 20-second WAV files into a temporary home folder. Each test then opens the
 * player with launch(), acts through taps, broadcasts or controllers, and checks the result with
 * playing(). A restart is modelled by endProcess() followed by a new launch() or Device. idle()
 * moves only Robolectric's clock, so listen() also moves the save throttle back by hand.
 */
package com.teldefen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.ISessionControllerCallback;
import android.media.session.ISessionManager;
import android.media.session.MediaSessionManager;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.teldefen.direct.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * The equalizer screen and what the system reaches (media notification, media session,
 * media browser, widgets, calls, audio focus, headset, Bluetooth, power), on a real folder of WAV files.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemJobsTest {
	/**
	 * A fresh temporary folder per test, so files and tag entries from one test never reach the
	 * next.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Set by launch() or directly by a test; it holds the open screens and the running service,
	 * and must be replaced after endProcess().
	 */
	Device device;
	/**
	 * Created in setUp; 20 s each, so positions such as 10000 ms and the "00:20" subtitle fit. The
	 * browser assertions expect them listed as song1, song2, song3.
	 */
	File home, song1, song2, song3;

	/**
	 * Order matters: the statics are cleared first, and the session manager is rerouted before
	 * launch() creates any media session, since a session made earlier would keep the unpatched
	 * service.
	 */
	@Before
	public void setUp() throws Exception {
		newProcess();
		routeSessionCommands();
		// A device reports when the app was installed; Robolectric's package says 0, which the app
		// reads as "not known yet" and then ignores phone calls.
		TeldeFen.installTime = 1;
		// Each test gets its own home folder; launch() stores its path as prefHomeDir.
		home = tmp.newFolder("music");
		song1 = AudioFiles.wav(home, "song1.wav", 20);
		song2 = AudioFiles.wav(home, "song2.wav", 20);
		song3 = AudioFiles.wav(home, "song3.wav", 20);
	}

	/** What a new process starts with (Robolectric keeps statics between tests and restarts). */
	static void newProcess() {
		// Also called by endProcess(), so a second start inside one test sees the same initial
		// values as the first.
		TeldeFen.mainActivity = null;
		TeldeFen.fpService = null;
		TeldeFen.lastSaveTime = 0;
		// Chained assignment: both the equalizer maps are set to null.
		TeldeFen.eqSettings = TeldeFen.eqSettingsCustom = null;
		// Both headset values are reset to 0, so a plug state from an earlier test cannot block or
		// trigger a resume.
		TeldeFen.headsetState = TeldeFen.lastHeadsetState = 0;
		TeldeFen.shuffle = false;
		FPService.mediaPlayer = null;
		FPService.folderItems = FPService.activeItems = null;
		FPService.currentItem = null;
		FPService.notificationManager = null;
		FPService.widgetView41reg = FPService.widgetView51reg = FPService.widgetView51bck = FPService.widgetView31bck = null;
		FPService.queue = null;
		FPService.folderQueue = null;
		FPService.setPlaylistRecursive(null);
		// Call and ducking flags are cleared so that a pause from an earlier call cannot lead to a
		// resume here.
		FPService.phoneCallInProgress = FPService.resumeAfterCall = FPService.audioDucked = false;
		FPService.activeItemPath = "";
		// -1 marks no track in the folder; the folder-play test expects 0 once the first track of
		// a tree plays.
		FPService.activeItemInFolder = -1;
		FPService.songPosition = 0;
	}

	/**
	 * Robolectric has no media session service: on a device the system hands what a controller asks
	 * (play, next, custom action, media key ...) to the session's callback binder, and new metadata to the
	 * controllers' callbacks. This stands in for it for the sessions created on the application's context.
	 */
	static void routeSessionCommands() throws Exception {
		// Reflection replaces the manager's private binder field with a proxy. Every call except
		// createSession goes on to the original service unchanged.
		MediaSessionManager manager = RuntimeEnvironment.getApplication().getSystemService(MediaSessionManager.class);
		Field field = MediaSessionManager.class.getDeclaredField("mService");
		field.setAccessible(true);
		ISessionManager fallback = (ISessionManager) field.get(manager);
		field.set(manager, proxy(ISessionManager.class, (m, a) -> {
			if (!m.getName().equals("createSession")) return m.invoke(fallback, a);
			// createSession receives the package as its first argument and the session's callback
			// binder as its second; a controller and session are built around that callback.
			String pkg = (String) a[0];
			ISessionCallback callback = (ISessionCallback) a[1];
			// Each created session gets its own pair of binders, so the controller and the session
			// are told apart by identity.
			IBinder controllerBinder = new Binder(), sessionBinder = new Binder();
			// Controller callbacks registered on this session; setMetadata below passes new
			// metadata to each of them.
			List<ISessionControllerCallback> listeners = new ArrayList<>();
			ISessionController controller = proxy(ISessionController.class, (m2, a2) -> {
				String name = m2.getName();
				if (name.equals("asBinder")) return controllerBinder;
				if (name.equals("getPackageName")) return pkg;
				// The callback to register arrives in the second argument, the one to unregister
				// in the first; remove relies on the identity equals that proxy() supplies.
				if (name.equals("registerCallback")) return listeners.add((ISessionControllerCallback) a2[1]);
				if (name.equals("unregisterCallback")) return listeners.remove(a2[0]);
				// A media key reaches the session as an ACTION_MEDIA_BUTTON intent carrying the
				// KeyEvent from the second argument, sent with this process's pid and uid.
				if (name.equals("sendMediaButton")) {
					callback.onMediaButtonFromController(pkg, Process.myPid(), Process.myUid(),
							new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, (KeyEvent) a2[1]));
					return true;
				}
				// play -> onPlay(package, pid, uid), next -> onNext, sendCustomAction -> onCustomAction ...
				String on = "on" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
				if (name.equals("sendCustomAction")) on = "onCustomAction";
				for (Method target : ISessionCallback.class.getMethods()) {
					// The callback takes two more parameters than the controller method: pid and
					// uid go after the first argument. For seekTo(pkg, 7000), args becomes {pkg,
					// pid, uid, 7000}. The null check skips methods called without arguments.
					if (target.getName().equals(on) && a2 != null && target.getParameterCount() == a2.length + 2) {
						Object[] args = new Object[a2.length + 2];
						args[0] = a2[0];
						args[1] = Process.myPid();
						args[2] = Process.myUid();
						System.arraycopy(a2, 1, args, 3, a2.length - 1);
						return target.invoke(callback, args);
					}
				}
				// A controller method with no matching callback returns null, which proxy() turns
				// into the default for a primitive return type.
				return null;
			});
			// The session proxy answers only asBinder and getController; setMetadata also notifies
			// every listener. All other calls return null or a zero default.
			return proxy(ISession.class, (m3, a3) -> {
				if (m3.getName().equals("setMetadata")) for (ISessionControllerCallback l : listeners) l.onMetadataChanged((MediaMetadata) a3[0]);
				return m3.getName().equals("asBinder") ? sessionBinder : m3.getName().equals("getController") ? controller : null;
			});
		}));
	}

	/**
	 * Like InvocationHandler but without the proxy argument, and free to throw checked exceptions
	 * from reflective calls.
	 */
	interface Handler {
		Object handle(Method method, Object[] args) throws Exception;
	}

	/**
	 * Builds a dynamic proxy for an interface. hashCode, equals and toString use identity, so
	 * proxies work as list elements and map keys.
	 */
	@SuppressWarnings("unchecked")
	static <T> T proxy(Class<T> type, Handler handler) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, method, args) -> {
			switch (method.getName()) {
				case "hashCode": return System.identityHashCode(self);
				case "equals": return self == args[0];
				case "toString": return type.getSimpleName();
			}
			Object result = handler.handle(method, args);
			Class<?> r = method.getReturnType();
			// A null result for a primitive return type becomes false for boolean, 0L for long, 0f
			// for float and int 0 otherwise, because unboxing null would throw. Example: a handler
			// that returns nothing for a boolean method yields false.
			if (result == null && r.isPrimitive() && r != void.class) return r == boolean.class ? false : r == long.class ? 0L : r == float.class ? 0f : 0;
			return result;
		});
	}

	/** Opens the app from the launcher on the player screen, home as its home folder, with these settings. */
	TeldeFenActivity launch(Object... prefs) {
		// Every launch opens layout 1 in the home folder with start-in-home on; later pairs may
		// override these keys.
		SharedPreferences.Editor editor = RuntimeEnvironment.getApplication().getSharedPreferences("app", 0).edit()
				.putInt("prefUILayout", 1).putString("prefHomeDir", home.getPath()).putString("prefStartInHomeDir", "on");
		// prefs is read as key, value pairs. Boolean values are stored with putBoolean and all
		// others are cast to String, so launch("prefEqEnable", "on") stores a string.
		for (int i = 0; i < prefs.length; i += 2) {
			if (prefs[i + 1] instanceof Boolean) editor.putBoolean((String) prefs[i], (Boolean) prefs[i + 1]);
			else editor.putString((String) prefs[i], (String) prefs[i + 1]);
		}
		editor.commit();
		// A new Device per launch, so a launch after endProcess() starts from no screens and no
		// service.
		device = new Device();
		return (TeldeFenActivity) device.launch();
	}

	/** Taps the play icon of a file's row. */
	void tap(File file) {
		ViewGroup list = device.top().findViewById(R.id.tracklist);
		for (int i = 0; i < list.getChildCount(); i++) {
			Object tag = list.getChildAt(i).getTag();
			if (tag instanceof TeldeFenActivity.FileListAdapter.ItemViewHolder
					&& file.getPath().equals(((TeldeFenActivity.FileListAdapter.ItemViewHolder) tag).path)) {
				list.getChildAt(i).findViewById(R.id.icon).performClick();
				device.settle();
				return;
			}
		}
		fail("no row for " + file);
	}

	/** The file playing, or "paused". */
	static String playing() {
		// "paused" also covers a player set to null by shutdown; otherwise it returns the file
		// name of activeItemPath, e.g. "song2.wav".
		return FPService.mediaPlayer != null && FPService.mediaPlayer.started ? new File(FPService.activeItemPath).getName() : "paused";
	}

	/**
	 * Moves the main looper's clock by the given time, then lets the device run whatever that
	 * posted.
	 */
	void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		device.settle();
	}

	/**
	 * Plays on for a while. The app drops saves within 9 s of the last one by the wall clock, which
	 * Robolectric's idleFor does not move: that much time is taken off the last save.
	 */
	void listen(int seconds) {
		// Example: listen(10) also subtracts 10000 from lastSaveTime, so the next save is no
		// longer within 9 s of the last one and is written.
		idle(seconds);
		TeldeFen.lastSaveTime -= seconds * 1000L;
	}

	void broadcast(Intent intent) {
		device.app.sendBroadcast(intent);
		device.settle();
	}

	/** A controller on the app's session, as the lock screen or a Bluetooth device gets one. */
	MediaControllerCompat controller() {
		// Needs a running service: the token comes from fpService's session, so launch() must come
		// first.
		return new MediaControllerCompat(device.app, TeldeFen.fpService.mediaSession.getSessionToken());
	}

	/**
	 * Sets the call state on Robolectric's telephony shadow; settle lets the app's call listener
	 * act on it.
	 */
	void call(int state) {
		shadowOf((TelephonyManager) device.app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
		device.settle();
	}

	Notification notification() {
		// 2018 is the id the service posts under and also the foreground id checked in the
		// notification test; null when nothing is posted.
		return shadowOf((NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2018);
	}

	static List<String> actions(Notification n) {
		List<String> titles = new ArrayList<>();
		// Titles in the order of the notification's action list, which the compact-action indices
		// refer to.
		for (Notification.Action a : n.actions) titles.add(a.title.toString());
		return titles;
	}

	void press(Notification n, String action) throws Exception {
		// Every action whose title matches has its PendingIntent sent; settle then delivers it to
		// the service.
		for (Notification.Action a : n.actions) if (a.title.toString().equals(action)) a.actionIntent.send();
		device.settle();
	}

	/** The system ends what is left of the app: its screens, its service, then its process. */
	void endProcess() {
		// Iterates over a copy, because destroying a screen can change device.screens. Each screen
		// goes through pause, stop and destroy in lifecycle order, then the service is destroyed.
		// The caller must create a new Device or call launch() afterwards.
		for (ActivityController<? extends Activity> c : new ArrayList<>(device.screens)) c.pause().stop().destroy();
		if (device.service != null) device.service.destroy();
		newProcess();
	}

	// ---------------------------------------------------------------------------------------------
	// One test per job

	@Test
	public void equalizerBandsActOnBothPlayersAndSurviveARestart() {
		// Tapping song1 first means both players exist when the equalizer attaches to them.
		TeldeFenActivity screen = launch();
		tap(song1);
		shadowOf(screen).clickMenuItem(R.id.equalizer);
		device.settle();
		FPEqualizer eqScreen = (FPEqualizer) device.top();
		// Robolectric's equalizer offers no presets of its own: the list holds just "Custom".
		assertEquals("Custom", ((Spinner) eqScreen.findViewById(R.id.eq_presets)).getSelectedItem());
		// The view holds one SeekBar per band among other children; Robolectric's equalizer
		// reports five.
		List<SeekBar> bands = bands(eqScreen);
		assertEquals(5, bands.size());
		// four steps right on band 3 (a step is a 20th of the +-15 dB range): +6 dB
		for (int i = 0; i < 4; i++) bands.get(2).onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		// eq1 and eq2 are the two equalizers the test title ties to both players; the level must
		// reach each of them.
		AudioServiceProvider.EqualizerManager eq = AudioServiceProvider.getInstance(device.app).getEqualizer();
		assertEquals(600, eq.eq1.getBandLevel((short) 2));
		assertEquals(600, eq.eq2.getBandLevel((short) 2));
		// Kept so that after the restart the test can show that a new Equalizer object, not the
		// old one, carries the 600 level.
		Equalizer before = eq.eq1;
		eqScreen.onBackPressed();
		device.settle();

		endProcess();
		screen = launch();
		// The level after restart therefore comes from the stored settings, since eq1 is a
		// different object.
		assertNotSame(before, eq.eq1);
		assertEquals(600, eq.eq1.getBandLevel((short) 2));
		assertEquals(600, eq.eq2.getBandLevel((short) 2));
		shadowOf(screen).clickMenuItem(R.id.equalizer);
		device.settle();
		// The bar's origin is 0 dB at progress 1500, so +600 millibels reads 1500 + 600 = 2100.
		assertEquals(1500 + 600, bands(device.top()).get(2).getProgress());
	}

	static List<SeekBar> bands(Activity eqScreen) {
		LinearLayout view = eqScreen.findViewById(R.id.eq_bands);
		List<SeekBar> bars = new ArrayList<>();
		for (int i = 0; i < view.getChildCount(); i++) if (view.getChildAt(i) instanceof SeekBar) bars.add((SeekBar) view.getChildAt(i));
		return bars;
	}

	@Test
	public void notificationButtonsControlPlayback() throws Exception {
		launch();
		tap(song1);
		Notification n = notification();
		// Order of the actions while playing; the pause action's title switches to "Play" once
		// paused.
		assertEquals(List.of("Previous Track", "Pause", "Next Track", "Shutdown"), actions(n));
		// The service runs in the foreground with the same id as the media notification.
		assertEquals(2018, shadowOf(device.service.get()).getLastForegroundNotificationId());
		press(n, "Next Track");
		assertEquals("song2.wav", playing());
		press(notification(), "Previous Track");
		assertEquals("song1.wav", playing());
		press(notification(), "Pause");
		assertEquals("paused", playing());
		assertEquals(List.of("Previous Track", "Play", "Next Track", "Shutdown"), actions(notification()));
		press(notification(), "Play");
		assertEquals("song1.wav", playing());
		// Shutdown stops playback, removes the notification, leaves the foreground and asks the
		// service to stop, as the next four assertions check.
		press(notification(), "Shutdown");
		assertNull(FPService.mediaPlayer);
		assertNull(notification());
		assertTrue(shadowOf(device.service.get()).isForegroundStopped());
		assertEquals(FPService.class.getName(), shadowOf(device.app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void sessionControlsMediaKeysAndCustomActions() {
		launch();
		tap(song1);
		// Transport controls go through the rerouted session manager into the app's session
		// callback; the playback state is read back from the same controller.
		MediaControllerCompat controller = controller();
		MediaControllerCompat.TransportControls controls = controller.getTransportControls();
		controls.pause();
		device.settle();
		assertEquals("paused", playing());
		assertEquals(PlaybackStateCompat.STATE_PAUSED, controller.getPlaybackState().getState());
		controls.play();
		device.settle();
		assertEquals("song1.wav", playing());
		assertEquals(PlaybackStateCompat.STATE_PLAYING, controller.getPlaybackState().getState());
		controls.skipToNext();
		device.settle();
		assertEquals("song2.wav", playing());
		// a headset or Bluetooth key
		controller.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
		device.settle();
		assertEquals("song1.wav", playing());

		// The icon of the shuffle action shows the state: white while off, black once toggled,
		// read from the newly published playback state.
		assertEquals(R.drawable.ic_shuffle_white, customAction(controller, "com.teldefen.shuffle").getIcon());
		controls.sendCustomAction("com.teldefen.shuffle", null);
		device.settle();
		assertTrue(TeldeFen.shuffle);
		assertEquals(R.drawable.ic_shuffle_black, customAction(controller, "com.teldefen.shuffle").getIcon());
		// The shutdown custom action also closes every screen, not just playback and the service.
		controls.sendCustomAction("com.teldefen.shutdown", null);
		device.settle();
		assertNull(FPService.mediaPlayer);
		assertTrue(device.screens.isEmpty());
		assertEquals(FPService.class.getName(), shadowOf(device.app).getNextStoppedService().getComponent().getClassName());
	}

	/**
	 * null when the current playback state has no custom action with this name.
	 */
	static PlaybackStateCompat.CustomAction customAction(MediaControllerCompat controller, String action) {
		for (PlaybackStateCompat.CustomAction a : controller.getPlaybackState().getCustomActions()) if (a.getAction().equals(action)) return a;
		return null;
	}

	@Test
	public void mediaBrowserListsRootFoldersAndPlaysAMediaId() throws Exception {
		File sub = new File(home, "sub");
		AudioFiles.wav(sub, "deep.wav", 5);
		// The tag is added before launch, so it is in the database when the browser root is built.
		long tag = new TagDatabase(RuntimeEnvironment.getApplication()).addTag("Car");
		Vector<MediaItem> shortcuts = new Vector<>();
		shortcuts.add(new MediaItem(home.getPath(), false));
		// Home is "/" and start-in-home is off, so the root lists shortcuts rather than the home
		// folder; the saved shortcut is the music folder.
		launch("prefHomeDir", "/", "prefStartInHomeDir", "off", "dirShortcuts", TeldeFen.serialize(shortcuts));

		MediaBrowserCompat browser = connectBrowser();
		assertEquals("__ROOT__", browser.getRoot());
		List<MediaBrowserCompat.MediaItem> root = children(browser, browser.getRoot());
		List<String> ids = ids(root);
		// Order of the root: the shortcut first, storage roots in between, the tag last with the
		// id "#" plus its database id.
		assertEquals(home.getPath(), ids.get(0));
		assertTrue(ids.contains(TeldeFen.getStorageRoots(device.app, false)[0]));
		assertEquals("#" + tag, ids.get(ids.size() - 1));
		for (MediaBrowserCompat.MediaItem item : root) assertTrue(item.isBrowsable());

		List<MediaBrowserCompat.MediaItem> folder = children(browser, home.getPath());
		// Subfolders are listed before files; the folder is browsable and files are playable.
		assertEquals(List.of(sub.getPath(), song1.getPath(), song2.getPath(), song3.getPath()), ids(folder));
		assertTrue(folder.get(0).isBrowsable());
		assertTrue(folder.get(2).isPlayable());
		assertEquals(List.of(new File(sub, "deep.wav").getPath()), ids(children(browser, sub.getPath())));

		// A file path as media id plays that file and sets playingInPath to its folder.
		new MediaControllerCompat(device.app, browser.getSessionToken()).getTransportControls().playFromMediaId(song2.getPath(), null);
		device.settle();
		assertEquals("song2.wav", playing());
		assertEquals(home.getPath(), FPService.playingInPath);
	}

	/**
	 * Robolectric does not bind services by itself: the binder from the running service's onBind
	 * for the browse action is registered so that connect() reaches it. Needs device.service.
	 */
	MediaBrowserCompat connectBrowser() {
		// the system binds the client to the service the app declared for media browsers
		shadowOf(device.app).setComponentNameAndServiceForBindService(new ComponentName(device.app, FPService.class),
				device.service.get().onBind(new Intent("android.media.browse.MediaBrowserService")));
		MediaBrowserCompat browser = new MediaBrowserCompat(device.app, new ComponentName(device.app, FPService.class),
				new MediaBrowserCompat.ConnectionCallback(), null);
		browser.connect();
		device.settle();
		assertTrue(browser.isConnected());
		return browser;
	}

	/**
	 * subscribe delivers children only once the looper runs, hence settle before reading got; the
	 * list stays empty if nothing was delivered. Unsubscribing keeps later calls for the same id
	 * apart.
	 */
	List<MediaBrowserCompat.MediaItem> children(MediaBrowserCompat browser, String id) {
		List<MediaBrowserCompat.MediaItem> got = new ArrayList<>();
		browser.subscribe(id, new MediaBrowserCompat.SubscriptionCallback() {
			@Override
			public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
				got.addAll(children);
			}
		});
		device.settle();
		browser.unsubscribe(id);
		return got;
	}

	static List<String> ids(List<MediaBrowserCompat.MediaItem> items) {
		List<String> ids = new ArrayList<>();
		for (MediaBrowserCompat.MediaItem item : items) ids.add(item.getMediaId());
		return ids;
	}

	@Test
	public void widgetsShowTheSongControlItAndStartTheAppCold() {
		// Four widget sizes are created after playback starts; song1 plays before any widget
		// exists.
		TeldeFenActivity screen = launch();
		tap(song1);
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(device.app));
		int w41 = widgets.createWidget(FPWidgetProvider41reg.class, R.layout.fpwidget41reg);
		int w51 = widgets.createWidget(FPWidgetProvider51reg.class, R.layout.fpwidget51reg);
		int w51b = widgets.createWidget(FPWidgetProvider51bck.class, R.layout.fpwidget51bck);
		int w31 = widgets.createWidget(FPWidgetProvider31bck.class, R.layout.fpwidget31bck);
		// The song line reads file name, a colon, a line break, then the title:
		// "song1.wav:\nsong1".
		assertEquals("song1.wav:\nsong1", songInfo(widgets, w41));
		assertEquals("song1.wav:\nsong1", songInfo(widgets, w51));
		assertEquals("song1.wav:\nsong1", songInfo(widgets, w51b));

		click(widgets, w51, R.id.ff_button);
		assertEquals("song2.wav", playing());
		// Only w51 was clicked, so w41 shows the old song until its provider redraws it.
		redraw(widgets, w41);
		assertEquals("song2.wav:\nsong2", songInfo(widgets, w41));
		click(widgets, w51b, R.id.fb_button);
		assertEquals("song1.wav", playing());
		click(widgets, w31, R.id.play_button);
		assertEquals("paused", playing());
		redraw(widgets, w31);
		// While paused, the play button shows the same Bitmap object as FPService.playBitmap.
		assertSame(FPService.playBitmap, ((BitmapDrawable) ((ImageView) widgets.getViewFor(w31).findViewById(R.id.play_button)).getDrawable()).getBitmap());
		click(widgets, w31, R.id.play_button);
		assertEquals("song1.wav", playing());
		// Lets the position pass 10 s and lets the save on exit get past the throttle.
		listen(10);

		// Exit from the menu; the service and then the process end. The home screen redraws the
		// widget, whose play button now starts the app and resumes the last song where it was.
		shadowOf(screen).clickMenuItem(R.id.exit);
		device.settle();
		endProcess();
		// A new Device with no service: the widget click below must start the app cold.
		device = new Device();
		redraw(widgets, w41);
		click(widgets, w41, R.id.play_button);
		assertNotNull(device.service);
		assertEquals("song1.wav", playing());
		// The cold start resumes at the saved position, at least 10000 ms.
		assertTrue(FPService.mediaPlayer.getPosition() >= 10000);
	}

	static String songInfo(ShadowAppWidgetManager widgets, int id) {
		return ((TextView) widgets.getViewFor(id).findViewById(R.id.song_info)).getText().toString();
	}

	void click(ShadowAppWidgetManager widgets, int id, int button) {
		widgets.getViewFor(id).findViewById(button).performClick();
		device.settle();
	}

	/**
	 * A device redraws every widget of a provider on updateAppWidget(provider, views), Robolectric only
	 * those updated by id: here the home screen asks the widget's provider for an update.
	 */
	void redraw(ShadowAppWidgetManager widgets, int id) {
		// Calls the provider's onUpdate for this one id, as the home screen would, and lets the
		// resulting update run.
		widgets.getAppWidgetProviderFor(id).onUpdate(device.app, AppWidgetManager.getInstance(device.app), new int[]{id});
		device.settle();
	}

	@Test
	public void callsPauseAndResumeAndFocusLossDucksOrPauses() {
		launch();
		tap(song1);
		// Plays 5 s first so the resume check can show the position was kept across the call.
		idle(5);
		call(TelephonyManager.CALL_STATE_RINGING);
		assertEquals("paused", playing());
		call(TelephonyManager.CALL_STATE_OFFHOOK);
		assertEquals("paused", playing());
		call(TelephonyManager.CALL_STATE_IDLE);
		assertEquals("song1.wav", playing());
		assertTrue(FPService.mediaPlayer.getPosition() >= 5000);

		// The listener from the app's last focus request; calling it directly plays the system's
		// role.
		AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) device.app.getSystemService(Context.AUDIO_SERVICE))
				.getLastAudioFocusRequest().listener;
		ShadowMediaPlayer player = shadowOf(FPService.mediaPlayer.player1);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		// Ducking lowers the player to 0.2 of full volume while it keeps playing.
		assertEquals(0.2f, player.getLeftVolume(), 0.001);
		assertEquals("song1.wav", playing());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(1f, player.getLeftVolume(), 0.001);
		// A permanent loss pauses, unlike the transient duck above.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		device.settle();
		assertEquals("paused", playing());
	}

	@Test
	public void headsetAndBluetoothActByTheirSettings() {
		// Both connect settings are on, so plugging in and connecting resume what unplugging
		// paused.
		launch("prefPlayOnHeadphonesConnect", true, "prefPlayOnBTHeadphonesConnect", true);
		tap(song1);
		broadcast(headset(0));
		assertEquals("paused", playing());
		broadcast(headset(1));
		assertEquals("song1.wav", playing());
		// The plug state from the broadcast is kept in headsetState: 1 after plugging in.
		assertEquals(1, TeldeFen.headsetState);
		broadcast(bluetooth(BluetoothProfile.STATE_DISCONNECTED));
		assertEquals("paused", playing());
		broadcast(bluetooth(BluetoothProfile.STATE_CONNECTED));
		assertEquals("song1.wav", playing());
	}

	static Intent headset(int state) {
		// The "state" extra: 0 unplugged, 1 plugged in.
		return new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state);
	}

	static Intent bluetooth(int state) {
		// The A2DP connection change with its new state in EXTRA_STATE.
		return new Intent("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED").putExtra(BluetoothProfile.EXTRA_STATE, state);
	}

	@Test
	public void powerActsBySettingsAndKeepsTheScreenOnWhileCharging() {
		// Stop on power loss, start on power on and keep the screen on while charging are all set.
		TeldeFenActivity screen = launch("prefStopOnPowerLoss", true, "prefStartOnPowerOn", true, "prefKeepScreenUnlocked", "on");
		// Power goes on before the tap, so keep-screen-on already applies when playback starts.
		power(true);
		tap(song1);
		assertTrue(keepsScreenOn(screen));
		power(false);
		assertEquals("paused", playing());
		assertFalse(keepsScreenOn(screen));
		power(true);
		assertEquals("song1.wav", playing());
		assertTrue(keepsScreenOn(screen));
	}

	/** The system keeps the battery state as a sticky broadcast and announces the change. */
	void power(boolean connected) {
		// The battery change is sent sticky so that code reading ACTION_BATTERY_CHANGED later sees
		// the new plug state; then the connect or disconnect broadcast is delivered and settled.
		device.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_PLUGGED, connected ? BatteryManager.BATTERY_PLUGGED_AC : 0));
		broadcast(new Intent(connected ? Intent.ACTION_POWER_CONNECTED : Intent.ACTION_POWER_DISCONNECTED));
	}

	static boolean keepsScreenOn(Activity screen) {
		// True when the window has FLAG_KEEP_SCREEN_ON set.
		return (screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
	}

	// ---------------------------------------------------------------------------------------------
	// Rules, branches and error paths of these jobs

	@Test
	public void sessionCommandsBeforeATrackThenSeekSearchAndTheHeadsetKey() {
		// No track chosen yet, so the commands below have nothing to play.
		launch();
		MediaControllerCompat controller = controller();
		MediaControllerCompat.TransportControls controls = controller.getTransportControls();
		// nothing chosen yet: play, next and previous leave the player idle
		controls.play();
		controls.skipToNext();
		controls.skipToPrevious();
		device.settle();
		assertEquals("paused", playing());

		tap(song1);
		controls.seekTo(7000);
		device.settle();
		// seekTo goes straight to the requested position: exactly 7000 ms.
		assertEquals(7000, FPService.mediaPlayer.getPosition());
		// a media id that is no file (any more) is ignored
		controls.playFromMediaId(new File(home, "gone.wav").getPath(), null);
		device.settle();
		assertEquals("song1.wav", playing());
		// Upper case still finds song3, so the search ignores case here.
		controls.playFromSearch("SONG3", null);
		device.settle();
		assertEquals("song3.wav", playing());
		// the headset button: one press pauses once no second press follows
		controller.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
		controller.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
		// One second passes with no second press, so the single press takes effect.
		idle(1);
		assertEquals("paused", playing());
		// a search without a match resumes
		controls.playFromSearch("no such song", null);
		device.settle();
		assertEquals("song3.wav", playing());
		// shuffle twice: back to the plain order and the white icon
		controls.sendCustomAction("com.teldefen.shuffle", null);
		controls.sendCustomAction("com.teldefen.shuffle", null);
		device.settle();
		assertFalse(TeldeFen.shuffle);
		assertEquals(R.drawable.ic_shuffle_white, customAction(controller, "com.teldefen.shuffle").getIcon());
	}

	@Test
	public void browserRootsForSystemClientsHomeFolderTagsAndFolderPlay() throws Exception {
		File sub = new File(home, "sub");
		File deep = AudioFiles.wav(sub, "deep.wav", 5);
		TagDatabase tags = new TagDatabase(RuntimeEnvironment.getApplication());
		long tag = tags.addTag("Car");
		tags.addEntry(tag, song3.getPath());
		tags.addEntry(tag, song1.getPath());
		launch();
		FPService service = device.service.get();
		// System UI and Bluetooth clients get the empty root, not the music listing.
		assertEquals("__EMPTY_ROOT__", service.onGetRoot("com.android.systemui", 0, null).getRootId());
		assertEquals("__EMPTY_ROOT__", service.onGetRoot("com.android.bluetooth", 0, null).getRootId());

		MediaBrowserCompat browser = connectBrowser();
		// with a home folder set, the root is that folder's listing
		List<MediaBrowserCompat.MediaItem> root = children(browser, browser.getRoot());
		assertEquals(List.of(sub.getPath(), song1.getPath(), song2.getPath(), song3.getPath()), ids(root));
		// Folders carry no subtitle; files show their duration, 00:20 for the 20 s songs.
		assertNull(root.get(0).getDescription().getSubtitle());
		assertTrue(root.get(1).getDescription().getSubtitle().toString().contains("00:20"));
		// The tag lists song1 before song3 although song3 was added first.
		assertEquals(List.of(song1.getPath(), song3.getPath()), ids(children(browser, "#" + tag)));

		// a folder plays its tree
		new MediaControllerCompat(device.app, browser.getSessionToken()).getTransportControls().playFromMediaId(sub.getPath(), null);
		device.settle();
		assertTrue(FPService.mediaPlayer.started);
		assertEquals(deep.getPath(), FPService.currentItem.getPath());
		// Playing a folder starts its first track, deep.wav at index 0 of the tree.
		assertEquals(0, FPService.activeItemInFolder);
		// a car connecting meanwhile leaves the track playing
		service.onGetRoot("com.google.android.projection.gearhead", 0, null);
		device.settle();
		assertTrue(FPService.mediaPlayer.player1.isPlaying());
	}

	@Test
	public void carClientOnAColdServiceGetsTheLastTrackReadyWithoutPlaying() {
		// Stored before any launch: a service that starts with no activity must find the last
		// track from these keys alone.
		RuntimeEnvironment.getApplication().getSharedPreferences("app", 0).edit().putString("activeItemPath", song2.getPath())
				.putString("playingInPath", home.getPath()).commit();
		device = new Device();
		// The service is built directly with the browse action, as a car client would bind it,
		// with no screen open.
		FPService service = Robolectric.buildService(FPService.class, new Intent("android.media.browse.MediaBrowserService")).create().get();
		assertEquals("__ROOT__", service.onGetRoot("com.google.android.projection.gearhead", 0, null).getRootId());
		device.settle();
		assertEquals(song2.getPath(), FPService.activeItemPath);
		assertTrue(FPService.activeItems.containsKey(song2.getPath()));
		// Prepared but not started: the track is ready for the car without playing.
		assertTrue(FPService.mediaPlayer.prepared);
		assertEquals("paused", playing());
	}

	@Test
	public void notificationCompactButtonsOngoingOnlyWhilePlayingAndOpensThePlayer() throws Exception {
		launch();
		tap(song1);
		Notification n = notification();
		// Indices 1 and 2 of Previous, Pause, Next, Shutdown: Pause and Next are shown in the
		// compact view.
		assertArrayEquals(new int[]{1, 2}, n.extras.getIntArray(Notification.EXTRA_COMPACT_ACTIONS));
		// Ongoing while playing, so it cannot be swiped away; the flag clears once paused.
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals("song1", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
		assertEquals(NotificationManager.IMPORTANCE_LOW, ((NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotificationChannel(n.getChannelId()).getImportance());
		// Tapping the notification body opens the player screen.
		assertEquals(TeldeFenActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		// the settings screen stores prefRewindInNotification so
		Prefs.setBoolean("prefRewindInNotification", true);
		press(n, "Pause");
		n = notification();
		assertArrayEquals(new int[]{0, 1, 2}, n.extras.getIntArray(Notification.EXTRA_COMPACT_ACTIONS));
		assertEquals(0, n.flags & Notification.FLAG_ONGOING_EVENT);
	}

	@Test
	public void callsNeedAnInstallTimeAndResumeOnlyWhatTheyPausedWithTheHeadsetStillIn() {
		launch();
		tap(song1);
		// With installTime 0 the call listener is ignored, so a ringing phone leaves song1
		// playing; restored to 1 afterwards.
		TeldeFen.installTime = 0;
		call(TelephonyManager.CALL_STATE_RINGING);
		assertEquals("song1.wav", playing());
		call(TelephonyManager.CALL_STATE_IDLE);
		TeldeFen.installTime = 1;

		// a call while paused does not start playback afterwards
		controller().getTransportControls().pause();
		device.settle();
		call(TelephonyManager.CALL_STATE_RINGING);
		call(TelephonyManager.CALL_STATE_IDLE);
		assertEquals("paused", playing());

		// headset in when the call came, pulled out during it: no resume
		controller().getTransportControls().play();
		// Playing with the headset in when the call comes; pulling it out during the call blocks
		// the resume.
		broadcast(headset(1));
		call(TelephonyManager.CALL_STATE_RINGING);
		assertEquals("paused", playing());
		broadcast(headset(0));
		call(TelephonyManager.CALL_STATE_IDLE);
		assertEquals("paused", playing());
	}

	@Test
	public void focusLossDucksByTheSettingAndPausesOnlyForOtherAudioOrBySetting() {
		// Pause on focus loss is off and the duck volume is 1.0, so ducking has no audible effect
		// at first.
		launch("prefPauseOnAFLoss", false, "prefDuckNavVoice", "1.0");
		tap(song1);
		AudioManager audio = (AudioManager) device.app.getSystemService(Context.AUDIO_SERVICE);
		AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
		ShadowMediaPlayer player = shadowOf(FPService.mediaPlayer.player1);
		idle(3);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		assertEquals(1f, player.getLeftVolume(), 0.001);
		// the settings screen stores the duck volume so
		Prefs.setString("prefDuckNavVoice", "0.2");
		// With pausing off, a transient loss ducks to the newly stored 0.2 instead of pausing.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertEquals("song1.wav", playing());
		assertEquals(0.2f, player.getLeftVolume(), 0.001);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(1f, player.getLeftVolume(), 0.001);
		// A permanent loss keeps playing while no other audio is active; once music is active it
		// pauses.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		device.settle();
		assertEquals("song1.wav", playing());
		shadowOf(audio).setIsMusicActive(true);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		device.settle();
		assertEquals("paused", playing());
	}

	@Test
	public void headsetAndBluetoothDefaultsAndIgnoredEvents() {
		// Launched with no headset or Bluetooth settings, so the defaults apply.
		launch();
		tap(song1);
		// defaults: connecting starts nothing; Bluetooth's in-between states and headset actions are ignored
		broadcast(bluetooth(BluetoothProfile.STATE_CONNECTING));
		broadcast(new Intent("android.bluetooth.headset.action.STATE_CHANGED"));
		assertEquals("song1.wav", playing());
		controller().getTransportControls().pause();
		device.settle();
		broadcast(headset(1));
		broadcast(bluetooth(BluetoothProfile.STATE_CONNECTED));
		assertEquals("paused", playing());
		// Disconnecting while already paused leaves it paused.
		broadcast(bluetooth(BluetoothProfile.STATE_DISCONNECTED));
		assertEquals("paused", playing());
		// unplugging keeps playing once the settings screen turned prefStopOnHeadphonesConnect off
		Prefs.setBoolean("prefStopOnHeadphonesConnect", false);
		controller().getTransportControls().play();
		broadcast(headset(0));
		assertEquals("song1.wav", playing());
		// plugging in while the phone rings starts nothing
		Prefs.setBoolean("prefPlayOnHeadphonesConnect", true);
		controller().getTransportControls().pause();
		call(TelephonyManager.CALL_STATE_RINGING);
		broadcast(headset(1));
		assertEquals("paused", playing());
	}

	@Test
	public void bluetoothAfterARestartResumesTheSavedTrackWhereItWasPaused() {
		// The Bluetooth setting is given to both launches, since launch() stores it again each
		// time.
		launch("prefPlayOnBTHeadphonesConnect", true);
		tap(song2);
		// Ten seconds in, with the throttle moved back so pausing and exit save this position.
		listen(10);
		controller().getTransportControls().pause();
		device.settle();
		shadowOf(device.top()).clickMenuItem(R.id.exit);
		device.settle();
		endProcess();
		launch("prefPlayOnBTHeadphonesConnect", true);
		// After the restart nothing plays until Bluetooth connects.
		assertEquals("paused", playing());
		broadcast(bluetooth(BluetoothProfile.STATE_CONNECTED));
		assertEquals("song2.wav", playing());
		// Resumes song2 at the saved position, at least 10000 ms.
		assertTrue(FPService.mediaPlayer.getPosition() >= 10000);
	}

	@Test
	public void powerSettingsOffDoNothingAndTheScreenSettingAnyOrNone() {
		// "any" keeps the screen on while playing whatever the power state, and releases it on
		// pause.
		TeldeFenActivity screen = launch("prefKeepScreenUnlocked", "any");
		tap(song1);
		// Both power settings are off, so losing power neither pauses nor releases the screen.
		power(false);
		assertEquals("song1.wav", playing());
		assertTrue(keepsScreenOn(screen));
		controller().getTransportControls().pause();
		device.settle();
		assertFalse(keepsScreenOn(screen));
		power(true);
		assertEquals("paused", playing());
		// prefStartOnPowerOn waits while the phone rings
		Prefs.setBoolean("prefStartOnPowerOn", true);
		power(false);
		call(TelephonyManager.CALL_STATE_RINGING);
		power(true);
		assertEquals("paused", playing());
		// "none" never keeps the screen on, even while playing.
		Prefs.setString("prefKeepScreenUnlocked", "none");
		controller().getTransportControls().play();
		device.settle();
		assertEquals("song1.wav", playing());
		assertFalse(keepsScreenOn(screen));
	}

	@Test
	public void equalizerFollowsItsEnableSettingOrOpensTheSystemPanel() {
		// With prefEqEnable on, both equalizers are enabled right after launch.
		TeldeFenActivity screen = launch("prefEqEnable", "on");
		AudioServiceProvider.EqualizerManager eq = AudioServiceProvider.getInstance(device.app).getEqualizer();
		assertTrue(eq.eq1.getEnabled());
		assertTrue(eq.eq2.getEnabled());
		// the settings screen stores prefUseExternalEq so
		Prefs.setBoolean("prefUseExternalEq", true);
		shadowOf(screen).clickMenuItem(R.id.equalizer);
		Intent open = shadowOf(device.app).getNextStartedActivity();
		assertEquals(FPEqualizer.class.getName(), open.getComponent().getClassName());
		// Robolectric records started activities without running them, so the equalizer screen is
		// built by hand from the recorded intent; it then starts the system panel for player1's
		// audio session and finishes.
		Activity eqScreen = Robolectric.buildActivity(FPEqualizer.class, open).create().get();
		Intent system = shadowOf(device.app).getNextStartedActivity();
		assertEquals(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL, system.getAction());
		assertEquals(FPService.mediaPlayer.getPlayer1SessionId(), system.getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, -1));
		assertTrue(eqScreen.isFinishing());
	}

	@Test
	public void widgetsBeforeAnythingWasPlayed() {
		// The widget is created on the application before any Device, as if the app had never run.
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
		int w41 = widgets.createWidget(FPWidgetProvider41reg.class, R.layout.fpwidget41reg);
		device = new Device();
		// the app never ran: the play button starts the service, which has nothing to play
		click(widgets, w41, R.id.play_button);
		assertNotNull(device.service);
		assertEquals("paused", playing());
		// the app runs, nothing chosen yet: play and next on the widget stay quiet too
		endProcess();
		launch();
		redraw(widgets, w41);
		click(widgets, w41, R.id.play_button);
		click(widgets, w41, R.id.ff_button);
		assertEquals("paused", playing());
	}
}
