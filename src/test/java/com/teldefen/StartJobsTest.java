package com.teldefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.teldefen.direct.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

/**
 * Start-up, opening a file from another app, the all-files access screen, the layout selector, save and
 * restore across a restart, the about/help/upgrade menu items and exit.
 */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Device device;

	@Before
	public void setUp() {
		newProcess();
		device = new Device();
	}

	// ---------------------------------------------------------------- jobs

	/** The launcher icon starts and binds the service, restores the saved state and opens the player. */
	@Test
	public void launchRestoresStateStartsServiceAndOpensPlayer() throws Exception {
		File music = tmp.newFolder("Music");
		File a = AudioFiles.wav(music, "a.wav", 3);
		File b = AudioFiles.wav(music, "b.wav", 3);
		Vector<MediaItem> queue = new Vector<>(List.of(new MediaItem(b, false)));
		home(music, 1).putString("activeItemPath", a.getPath()).putString("queue", TeldeFen.serialize(queue)).commit();

		Activity screen = launch();

		assertTrue(screen instanceof TeldeFenActivity);
		assertEquals(1, device.screens.size()); // the splash has closed
		assertTrue(FPService.serviceStarted);
		assertSame(device.service.get(), TeldeFen.fpService);
		assertEquals(music.getPath(), text(screen, R.id.pathinfo));
		assertTrue(rows(screen).containsAll(List.of("a", "b")));
		assertEquals(a.getPath(), FPService.activeItemPath);
		assertEquals(List.of(b.getPath()), paths(FPService.queue));
		assertNotNull(FPService.mediaPlayer);
		assertFalse(FPService.mediaPlayer.started);
	}

	/** A file handed over by another app (file URI, then a media-store content URI) plays in its folder. */
	@Test
	public void viewIntentOpensPlayerInTheFilesFolder() throws Exception {
		File album = tmp.newFolder("Album");
		AudioFiles.wav(album, "one.wav", 3);
		File two = AudioFiles.wav(album, "two.wav", 3);
		File other = tmp.newFolder("Other");
		AudioFiles.wav(other, "x.wav", 3);
		File y = AudioFiles.wav(other, "y.wav", 3);
		File z = AudioFiles.wav(other, "z.wav", 3);
		prefs().edit().putInt("prefUILayout", 1).commit();

		Activity screen = open(view(Uri.fromFile(two)));

		assertTrue(screen instanceof TeldeFenActivity);
		assertEquals(album.getPath(), text(screen, R.id.pathinfo));
		assertEquals(List.of("one", "two"), rows(screen));
		assertEquals(1, TeldeFen.fpService.savedIndex);
		assertEquals(two.getPath(), FPService.activeItemPath);
		assertTrue(FPService.mediaPlayer.started);

		// the media store hands over content://media/... ; the app resolves it to the real file
		MediaStoreProvider.path = z.getPath();
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		screen = open(view(Uri.parse("content://media/external/audio/media/7")));

		assertEquals(other.getPath(), text(screen, R.id.pathinfo));
		assertEquals(List.of("x", "y", "z"), rows(screen));
		assertEquals(2, TeldeFen.fpService.savedIndex);
		assertEquals(z.getPath(), FPService.activeItemPath);
	}

	/** Without all-files access the permission screen asks for it, and Next goes on to the player. */
	@Test
	public void missingAllFilesAccessShowsPermissionScreen() throws Exception {
		File music = tmp.newFolder("Music");
		AudioFiles.wav(music, "a.wav", 3);
		home(music, 1).commit();
		// the user has not switched on all-files access: the system then answers by the permission
		// (AppOps mode "default"), which is taken back from what Device grants
		AppOpsManager appOps = device.app.getSystemService(AppOpsManager.class);
		shadowOf(appOps).setMode("android:manage_external_storage", device.app.getApplicationInfo().uid,
				device.app.getPackageName(), AppOpsManager.MODE_DEFAULT);
		shadowOf(device.app).denyPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);

		Activity screen = launch();

		assertTrue(screen instanceof RequestDirectPermissionsActivity);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent settings = shadowOf(device.app).getNextStartedActivity();
		assertEquals(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
		assertEquals("package:com.teldefen.direct", settings.getDataString());

		screen.findViewById(R.id.button_next).performClick();
		device.settle();

		assertTrue(device.top() instanceof TeldeFenActivity);
		assertEquals(music.getPath(), text(device.top(), R.id.pathinfo));
	}

	/** On first start the layout selector opens; the chosen layout is stored and the player opens in it. */
	@Test
	public void layoutSelectorStoresChoiceThenOpensPlayer() throws Exception {
		File music = tmp.newFolder("Music");
		AudioFiles.wav(music, "a.wav", 3);
		home(music, 0).commit();

		Activity screen = launch();
		assertTrue(screen instanceof UISelector);
		screen.findViewById(R.id.radioButton3).performClick();
		screen.findViewById(R.id.uiselectedbutton).performClick();
		device.settle();

		assertEquals(3, prefs().getInt("prefUILayout", 0));
		Activity player = device.top();
		assertTrue(player instanceof TeldeFenActivity);
		assertEquals((long) R.style.AppThemeWhite, (long) shadowOf(player).callGetThemeResId());
		assertTrue(rows(player).contains("a"));
	}

	/**
	 * What the user built up (playlist, history, queue, track position, shortcut, hidden folder,
	 * equalizer, a setting) is saved on exit and comes back on the next start; play resumes where it was.
	 */
	@Test
	public void stateSurvivesRestartAndTrackResumes() throws Exception {
		File music = tmp.newFolder("Music");
		File album = new File(music, "Album");
		File a = AudioFiles.wav(album, "a.wav", 30);
		File b = AudioFiles.wav(album, "b.wav", 30);
		File hidden = new File(music, "Hidden");
		AudioFiles.wav(hidden, "h.wav", 3);
		File other = tmp.newFolder("Other");
		home(music, 1).commit();
		Activity screen = launch();
		play(screen, "Album");
		awaitPlaying();
		idle(6);
		FPService.queue.add(new MediaItem(b, false));
		MediaItem shortcut = new MediaItem(other.getPath(), false);
		shortcut.isShortcut = true;
		FPService.dirShortcuts.add(shortcut);
		FPService.saveDirShortcuts(screen);
		FPService.deletedDirs.add(hidden.getPath());
		Hashtable<Short, Integer> bands = new Hashtable<>();
		bands.put((short) 0, 300);
		TeldeFen.eqSettings.put("Rock", bands);
		Prefs.setInt("prefSkipSeconds", 30);
		FPService.savePrefs(screen);

		shadowOf(screen).clickMenuItem(R.id.exit);
		device.settle();
		newProcess();
		device = new Device();
		screen = launch();

		assertEquals(List.of(b.getPath()), paths(FPService.queue));
		assertEquals(a.getPath(), FPService.playbackHistory.lastElement().song_path);
		assertEquals(List.of(a.getPath(), b.getPath()), FPService.getPlaylistRecursive());
		assertEquals(a.getPath(), FPService.currentItem.getPath());
		long saved = (Long) TeldeFen.fpService.trackPositions.get(album.getPath().hashCode()); // kept under the played row
		assertTrue("saved track position " + saved, saved >= 6000 && saved < 7000);
		assertTrue(rows(screen).contains("Other"));
		assertFalse(rows(screen).contains("Hidden"));
		assertEquals(Integer.valueOf(300), TeldeFen.eqSettings.get("Rock").get((short) 0));
		assertEquals(Integer.valueOf(30), Prefs.getInt("prefSkipSeconds"));
		shadowOf(screen).clickMenuItem(R.id.stopstart);
		idle(1);
		assertTrue(FPService.mediaPlayer.started);
		long pos = FPService.mediaPlayer.getPosition();
		assertTrue("resumed at " + pos, pos >= 6000 && pos < 9000);
	}

	/** About (feedback mail), battery help, what's new, donate, review and upgrade from the options menu. */
	@Test
	public void aboutHelpAndLinksFromOptionsMenu() throws Exception {
		File music = tmp.newFolder("Music");
		home(music, 1).putInt("ackVersion", 1).putString("ackVersionName", "0.9").commit();
		Activity screen = launch();

		// what's new after an update, acknowledged with OK
		AlertDialog whatsNew = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Folder Player was updated", shadowOf(whatsNew).getTitle().toString());
		click(whatsNew, DialogInterface.BUTTON_POSITIVE);
		assertEquals(TeldeFen.packageInfo.versionName, prefs().getString("ackVersionName", ""));

		shadowOf(screen).clickMenuItem(R.id.about);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(((TextView) about.findViewById(R.id.fpversion)).getText().toString().contains(TeldeFen.packageInfo.versionName));
		about.findViewById(R.id.email_button).performClick();
		assertTrue(nextStarted().getDataString().startsWith("mailto:"));

		shadowOf(screen).clickMenuItem(R.id.battery);
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
		assertEquals("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS", nextStarted().getAction());

		shadowOf(screen).clickMenuItem(R.id.donate);
		assertEquals(screen.getString(R.string.popup_donate),
				((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString());

		shadowOf(screen).clickMenuItem(R.id.review);
		assertEquals("market://details?id=com.teldefen", nextStarted().getDataString());
		shadowOf(screen).clickMenuItem(R.id.gopro);
		assertTrue(nextStarted().getDataString().startsWith("https://play.google.com/"));
	}

	/** Exit saves the state, stops playback, removes the notification and stops the service. */
	@Test
	public void exitSavesStopsPlaybackNotificationAndService() throws Exception {
		File music = tmp.newFolder("Music");
		File a = AudioFiles.wav(music, "a.wav", 30);
		home(music, 1).commit();
		Activity screen = launch();
		play(screen, "a");
		idle(5);
		assertTrue(FPService.mediaPlayer.started);
		assertEquals(1, notifications().getActiveNotifications().length);

		shadowOf(screen).clickMenuItem(R.id.exit);
		Intent stopped = shadowOf(device.app).getNextStoppedService();
		device.settle();

		assertNull(FPService.mediaPlayer);
		assertEquals(FPService.class.getName(), stopped.getComponent().getClassName());
		assertTrue(screen.isFinishing());
		assertEquals(0, notifications().getActiveNotifications().length);
		assertEquals(a.getPath(), prefs().getString("activeItemPath", ""));
		assertTrue("saved position " + prefs().getLong("songPos", 0), prefs().getLong("songPos", 0) >= 4000);
	}

	// ---------------------------------------------------------------- rules and error paths

	/** Damaged saved values and a home folder that is gone: the start falls back to empty state and the root. */
	@Test
	public void restoreFallsBackOnDamagedStateAndMissingHome() throws Exception {
		home(new File(tmp.getRoot(), "gone"), 1).putString("queue", "damaged").putString("history", "%%")
				.putString("EqSettings", "x").putString("trackPositionHistoryLong", "y").putString("folderItemPath", "").commit();

		Activity screen = launch();

		assertTrue(screen instanceof TeldeFenActivity);
		assertEquals("/", FPService.path);
		assertTrue(text(screen, R.id.pathinfo).startsWith("/ Folder Player"));
		assertTrue(FPService.queue.isEmpty());
		assertTrue(FPService.playbackHistory.isEmpty());
		assertTrue(TeldeFen.eqSettings.isEmpty());
		assertNull(FPService.currentItem);
	}

	/**
	 * Old saved data: hidden folders that are gone are dropped and only the last 100 kept; the old
	 * Integer position map is widened to Long; an int songPos is read; a Long map above 250 is cut to 200.
	 */
	@Test
	public void restoreMigratesAndTrimsOldData() throws Exception {
		File music = tmp.newFolder("Music");
		Vector<String> hidden = new Vector<>();
		hidden.add(new File(music, "gone").getPath());
		for (int i = 0; i < 130; i++) hidden.add(tmp.newFolder("Music", "d" + i).getPath());
		LinkedHashMap<Integer, Integer> old = new LinkedHashMap<>();
		old.put(7, 5000);
		home(music, 1).putString("deletedDirs", TeldeFen.serialize(hidden)).putString("trackPositionHistory", TeldeFen.serialize(old))
				.putInt("songPos", 7000).commit();

		Activity screen = launch();

		assertEquals(100, FPService.deletedDirs.size());
		assertTrue(TeldeFenActivity.currentTrackNames.contains(new File(music, "d29").getPath()));
		assertFalse(TeldeFenActivity.currentTrackNames.contains(new File(music, "d30").getPath()));
		assertEquals(5000L, TeldeFen.fpService.trackPositions.get(7));
		assertEquals(7000, FPService.songPosition);

		LinkedHashMap<Integer, Long> many = new LinkedHashMap<>();
		for (int i = 0; i < 300; i++) many.put(i, 1000L);
		prefs().edit().remove("trackPositionHistory").putString("trackPositionHistoryLong", TeldeFen.serialize(many)).commit();
		newProcess();
		device = new Device();
		launch();

		assertEquals(200, TeldeFen.fpService.trackPositions.size());
		assertFalse(TeldeFen.fpService.trackPositions.containsKey(99));
		assertTrue(TeldeFen.fpService.trackPositions.containsKey(100));
	}

	/**
	 * A handed-over file that does not exist leaves the normal start; a content URI that names no file
	 * (a mail attachment) is copied into the cache and opened there.
	 */
	@Test
	public void viewIntentWithMissingFileOrWithoutPath() throws Exception {
		File music = tmp.newFolder("Music");
		AudioFiles.wav(music, "a.wav", 3);
		home(music, 1).commit();

		Activity screen = open(view(Uri.fromFile(new File(music, "gone.wav"))));

		assertTrue(screen instanceof TeldeFenActivity);
		assertEquals(music.getPath(), text(screen, R.id.pathinfo));
		assertFalse(FPService.mediaPlayer.started);

		File song = AudioFiles.wav(tmp.newFolder("mail"), "song.wav", 3);
		Uri attachment = Uri.parse("content://com.example.mail/attachment/song.wav");
		shadowOf(device.app.getContentResolver()).registerInputStream(attachment, new FileInputStream(song));
		screen = open(view(attachment));

		File copy = new File(device.app.getCacheDir(), "song.wav");
		assertEquals(song.length(), copy.length());
		assertEquals(copy.getParent(), text(screen, R.id.pathinfo));
		assertTrue(rows(screen).contains("song"));
	}

	/** The what's-new dialog appears only after an update: the first run records the version silently. */
	@Test
	public void firstRunRecordsVersionWithoutWhatsNew() throws Exception {
		home(tmp.newFolder("Music"), 1).commit();

		launch();

		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(TeldeFen.packageInfo.versionName, prefs().getString("ackVersionName", ""));
		assertEquals(TeldeFen.packageInfo.versionCode, prefs().getInt("ackVersion", 0));
	}

	/** A full save within 9 s of the last one is skipped; after that it is written. */
	@Test
	public void fullSavesAreThrottled() throws Exception {
		File music = tmp.newFolder("Music");
		File a = AudioFiles.wav(music, "a.wav", 3);
		File b = AudioFiles.wav(music, "b.wav", 3);
		home(music, 1).commit();
		launch();

		FPService.queue.add(new MediaItem(a, false));
		TeldeFen.fpService.saveState();
		FPService.queue.add(new MediaItem(b, false));
		TeldeFen.fpService.saveState();
		assertEquals(1, ((Vector<?>) TeldeFen.deserialize(prefs().getString("queue", ""))).size());
		TeldeFen.lastSaveTime -= 9000; // 9 s later: the throttle reads the wall clock, which the looper's clock does not move
		TeldeFen.fpService.saveState();
		assertEquals(2, ((Vector<?>) TeldeFen.deserialize(prefs().getString("queue", ""))).size());
	}

	/**
	 * The start asked to exit closes without opening anything; the device's boot starts the app only with
	 * play-after-boot, and the saved track plays by itself.
	 */
	@Test
	public void exitExtraAndPlayOnBoot() throws Exception {
		File music = tmp.newFolder("Music");
		File a = AudioFiles.wav(music, "a.wav", 30);
		home(music, 1).putString("activeItemPath", a.getPath()).commit();

		assertNull(device.open(new Intent(device.app, StartActivity.class).putExtra("EXIT", true)));
		device.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		device.settle();
		assertNull(device.service);

		prefs().edit().putBoolean("prefPlayOnBootEnable", true).commit();
		TeldeFen.initPreferences(prefs()); // the process the next boot starts
		device.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		device.settle();
		for (int i = 0; i < 400 && (FPService.mediaPlayer == null || !FPService.mediaPlayer.started); i++) {
			Thread.sleep(10); // the start waits 2 s on its own thread
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(FPService.mediaPlayer.started);
		assertEquals(a.getPath(), FPService.activeItemPath);
	}

	/** The selector starts at layout 1 and its choices exclude each other; each click is stored. */
	@Test
	public void layoutSelectorDefaultsToOneAndChoicesExcludeEachOther() throws Exception {
		home(tmp.newFolder("Music"), 0).commit();
		Activity screen = launch();
		assertEquals(Integer.valueOf(1), Prefs.getInt("prefUILayout"));

		RadioButton two = screen.findViewById(R.id.radioButton2), four = screen.findViewById(R.id.radioButton4);
		two.performClick();
		four.performClick();

		assertFalse(two.isChecked());
		assertTrue(four.isChecked());
		assertEquals(4, prefs().getInt("prefUILayout", 0));
	}

	/**
	 * The free edition stays free: the permission screen (access granted, so it asks nothing) finds no pro
	 * package, the menu offers the upgrade and the donation, and the pro flags stay off.
	 */
	@Test
	public void freeEditionStaysLimited() throws Exception {
		home(tmp.newFolder("Music"), 1).commit();

		Activity screen = open(new Intent(device.app, RequestDirectPermissionsActivity.class));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(Prefs.getBoolean("prefDirectActivated"));
		screen.findViewById(R.id.button_next).performClick();
		device.settle();

		AppCompatActivity player = (AppCompatActivity) device.top();
		Menu menu = ((Toolbar) player.findViewById(R.id.toolbar)).getMenu();
		assertNotNull(menu.findItem(R.id.gopro));
		assertNotNull(menu.findItem(R.id.donate));
		assertFalse(TeldeFen.isPro);
		assertFalse(TeldeFen.proEnabled);
	}

	// ---------------------------------------------------------------- helpers

	/** Device.open, once the new process has read the stored settings as TeldeFen.onCreate does. */
	private Activity open(Intent intent) {
		if (device.service == null) TeldeFen.initPreferences(prefs()); // TeldeFen.onCreate of the new process
		return device.open(intent);
	}

	/** Taps the launcher icon. */
	private Activity launch() {
		return open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(device.app, StartActivity.class));
	}

	/** Intent a file manager sends to open an audio file with this app. */
	private Intent view(Uri uri) {
		return new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "audio/wav").setClass(device.app, StartActivity.class);
	}

	/**
	 * The app keeps its state in static fields; a new process starts with them at their initial values
	 * (Robolectric keeps them between tests and between the two starts of one test).
	 */
	private static void newProcess() {
		TeldeFen.fpService = null;
		TeldeFen.mainActivity = null;
		TeldeFen.updatePath = null;
		TeldeFen.updateFullPath = null;
		TeldeFen.restartedByService = false;
		TeldeFen.allFilesAccessSkipped = false;
		TeldeFen.startOnBoot = false;
		TeldeFen.lastSaveTime = 0;
		TeldeFen.shuffle = false;
		TeldeFen.queueMode = false;
		TeldeFen.eqSettings = null;
		TeldeFen.eqSettingsCustom = null;
		TeldeFen.savedVersionCode = 0;
		TeldeFen.savedVersionName = "";
		TeldeFenActivity.terminateApp = false;
		TeldeFenActivity.trackList = null;
		FPService.serviceStarted = false;
		FPService.mediaPlayer = null;
		FPService.notificationManager = null;
		FPService.path = null;
		FPService.folderItems = null;
		FPService.activeItems = null;
		FPService.currentItem = null;
		FPService.activeItemPath = "";
		FPService.previousItemPath = "";
		FPService.playingInPath = "";
		FPService.songPosition = 0;
		FPService.queue = null;
		FPService.folderQueue = null;
		FPService.playbackHistory = null;
		FPService.dirShortcuts = null;
		FPService.deletedDirs = null;
		FPService.setPlaylistRecursive(null);
		CrossFadePlayer.inactivePlayerId = 0;
		CrossFadePlayer.inactiveSource = null;
		LoadingDialog.clearReference();
		Prefs.load(blankPrefs());
	}

	private static SharedPreferences blankPrefs() {
		Context c = org.robolectric.RuntimeEnvironment.getApplication();
		SharedPreferences p = c.getSharedPreferences("blank", 0);
		p.edit().clear().commit();
		return p;
	}

	private SharedPreferences prefs() {
		return device.app.getSharedPreferences("app", 0);
	}

	/** Home folder, start in it, and the UI layout (0 = not chosen yet). */
	private SharedPreferences.Editor home(File dir, int layout) {
		return prefs().edit().putString("prefHomeDir", dir.getPath()).putString("prefStartInHomeDir", "on").putInt("prefUILayout", layout);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Titles of the listed rows, in order (the add-shortcut row has none and is left out). */
	private static List<String> rows(Activity screen) {
		ViewGroup list = screen.findViewById(R.id.tracklist);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = list.getChildAt(i).findViewById(R.id.text);
			if (t != null && t.getText().length() > 0) titles.add(t.getText().toString());
		}
		return titles;
	}

	/** Taps the play icon of the row with this title. */
	private void play(Activity screen, String title) {
		ViewGroup list = screen.findViewById(R.id.tracklist);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			TextView t = row.findViewById(R.id.text);
			if (t != null && t.getText().toString().equals(title)) {
				row.findViewById(R.id.icon).performClick();
				device.settle();
				return;
			}
		}
		throw new AssertionError("no row " + title + " in " + rows(screen));
	}

	/** Waits for the background task that builds a folder's playlist to start playback. */
	private static void awaitPlaying() throws InterruptedException {
		for (int i = 0; i < 200 && (FPService.mediaPlayer == null || !FPService.mediaPlayer.started); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("playing", FPService.mediaPlayer.started);
	}

	private static void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent nextStarted() {
		return shadowOf(device.app).getNextStartedActivity();
	}

	private NotificationManager notifications() {
		return (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static List<String> paths(List<MediaItem> items) {
		List<String> p = new ArrayList<>();
		for (MediaItem i : items) p.add(i.getPath());
		return p;
	}

	/** The system's media store as far as the app asks it: the file path (_data) of one audio entry. */
	public static class MediaStoreProvider extends ContentProvider {
		static String path;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor c = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
			c.addRow(new Object[]{path});
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return "audio/wav";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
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
