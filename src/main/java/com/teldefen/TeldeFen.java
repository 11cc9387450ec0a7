package com.teldefen;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;

import androidx.documentfile.provider.DocumentFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

/**
 * The application: app-wide state shared by the service and the screens, and the helpers they use
 * to list folders, walk playlists and keep the saved state.
 */
public class TeldeFen extends Application {
	private static final int MAX_DEPTH = 15;
	private static final List<String> AUDIO_EXTENSIONS = Arrays.asList("mp3", "m4a", "m4b", "aac", "ogg", "oga", "opus",
			"flac", "wav", "wma", "amr", "3gp", "mka", "mid", "midi", "ape", "wv", "aif", "aiff", "mp2");
	private static TeldeFen app;
	private static boolean charging;

	public static FPService fpService;
	public static TeldeFenActivity mainActivity;
	// Pro features stay locked: nothing sets these.
	public static boolean isPro = false;
	public static boolean proEnabled = false;
	/** Read metadata (ID3) tags for titles; from prefTagsEnable. */
	public static boolean tagsEnabled;
	public static boolean shuffle, queueMode, isOnTop, disableMediaStyle, showModeToast, restartedByService, rememberOrder;
	public static boolean startOnBoot, cyrillicLocale, shuttingDown, allFilesAccessSkipped;
	public static String orientation = "Auto";
	public static String bootAction = "", updatePath, updateFullPath, pendingPath;
	public static MediaItem pendingItem;
	public static File selectedFile;
	public static PackageInfo packageInfo;
	/** First install time of the package; 0 until known. */
	public static long installTime;
	public static long lastSaveTime, lastStartSongTime, lastRepaintTime, lastPlayingTime, lastTouchTime, lastPauseSaveTime;
	public static int headsetState, lastHeadsetState, recursionDepth, subfolderCount, itemOffset;
	/** The version whose "what's new" was acknowledged (saved as ackVersion/ackVersionName). */
	public static Integer savedVersionCode = 0;
	public static String savedVersionName = "";
	/** Saved StartCounter: 0 until the state was saved once, so tips show on the first run. */
	public static Integer tipsCounter = 0;
	/** Folders above the storage roots: listing them shows the roots, and folder walks stop there. */
	public static String[] excludedPaths = {"/", "/storage", "/storage/emulated", "/mnt", "/mnt/media_rw"};
	public static Bitmap progressBitmap, scratchBitmap;
	public static View progressView;
	public static Vector<String> collectedTracks;
	public static Hashtable<String, Hashtable<Short, Integer>> eqSettings, eqSettingsCustom;
	// prefDefFileSort: 0 name, 1 newest modified first, 2 name descending, 3 unsorted.
	public static final Comparator<File> defaultFileComparator = (a, b) -> a.getName().compareToIgnoreCase(b.getName());
	public static final Comparator<File> newestFirstFileComparator = Comparator.comparingLong(File::lastModified).reversed();
	public static final Comparator<File> nameDescendingFileComparator = defaultFileComparator.reversed();

	public int progressWidth;
	public Map<String, Parcelable> scrollStates = new HashMap<>();

	@Override
	public void onCreate() {
		super.onCreate();
		app = this;
		try {
			packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			installTime = packageInfo.firstInstallTime;
		} catch (PackageManager.NameNotFoundException e) {
			log(e.getMessage());
		}
		initPreferences(getSharedPreferences("app", MODE_PRIVATE));
	}

	public static void log(String message) {
		Log.d("TeldeFen", String.valueOf(message));
	}

	public static Context getAppContext() {
		return app;
	}

	public static TeldeFenActivity getMainActivity() {
		return mainActivity;
	}

	public static String serialize(Object object) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(object);
		}
		return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
	}

	public static Object deserialize(String text) throws IOException, ClassNotFoundException {
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(text, Base64.NO_WRAP)))) {
			return in.readObject();
		}
	}

	/** Loads the settings and the core state from the "app" preferences. */
	public static void initPreferences(SharedPreferences prefs) {
		Prefs.load(prefs);
		tagsEnabled = "on".equals(Prefs.getString("prefTagsEnable"));
		loadState(prefs);
	}

	/** Restores what FPService.saveCoreState and saveDirShortcuts wrote. */
	public static void loadState(SharedPreferences prefs) {
		tipsCounter = prefs.getInt("StartCounter", 0);
		orientation = prefs.getString("orientation", orientation);
		isOnTop = prefs.getBoolean("isOnTop", false);
		shuffle = prefs.getBoolean("isShuffle", false);
		FPService.path = prefs.getString("path", "/");
		FPService.playSequence = prefs.getInt("playSequence", 0);
		FPService.activeItemPath = prefs.getString("activeItemPath", "");
		FPService.playingInPath = prefs.getString("playingInPath", "");
		FPService.lastMovedFileDir = prefs.getString("lastMovedFileDir", "/");
		FPService.activeItemInFolder = prefs.getInt("activeItemInFolder", -1);
		try {
			FPService.songPosition = prefs.getLong("songPos", 0);
		} catch (ClassCastException e) {
			FPService.songPosition = prefs.getInt("songPos", 0);
		}
		savedVersionCode = prefs.getInt("ackVersion", 0);
		savedVersionName = prefs.getString("ackVersionName", "");
		try {
			String shortcuts = prefs.getString("dirShortcuts", "");
			FPService.dirShortcuts = shortcuts.isEmpty() ? new Vector<>() : (Vector) deserialize(shortcuts);
		} catch (Exception e) {
			log(e.getMessage());
		}
	}

	/** Reads the folder-tree playlist (playlist.dat) and the saved active list ("afPlaylist"). */
	public static void loadPlaylist(SharedPreferences prefs, FileInputStream stream) {
		try (ObjectInputStream in = new ObjectInputStream(stream)) {
			FPService.setPlaylistRecursive((Vector) in.readObject());
		} catch (Exception e) {
			log(e.getMessage());
		}
		try {
			String active = prefs.getString("afPlaylist", "");
			if (!active.isEmpty()) FPService.activeItems = (LinkedHashMap<String, MediaItem>) deserialize(active);
		} catch (Exception e) {
			log(e.getMessage());
		}
	}

	/** "Next" on the all-files access screen: start up with or without that access. */
	public static void continueStartup(Activity activity) {
		allFilesAccessSkipped = true;
		activity.startActivity(new Intent(activity, StartActivity.class));
		activity.finish();
	}

	/**
	 * Lists a folder (subfolders, then audio files and .m3u playlists, sorted by prefDefFileSort)
	 * keyed by path, and makes it the current folder. "/" and the excluded paths list the storage
	 * roots; the home folder also lists the shortcuts, the add-shortcut row and the favourite tags.
	 * depth (15 from the screens, 0 from media browsers) does not change the listing.
	 */
	public static LinkedHashMap<String, MediaItem> listFolder(Context context, String path, boolean readTags, int depth) {
		if (path == null || path.isEmpty() || Arrays.asList(excludedPaths).contains(path)) path = "/";
		LinkedHashMap<String, MediaItem> items = new LinkedHashMap<>();
		boolean home = path.equals(Prefs.getString("prefHomeDir"));
		if (home) {
			if (FPService.dirShortcuts != null) {
				for (Object shortcut : FPService.dirShortcuts) items.put(((MediaItem) shortcut).getPath(), (MediaItem) shortcut);
			}
			MediaItem addShortcut = new MediaItem(true);
			items.put(addShortcut.getPath(), addShortcut);
		}
		if (path.equals("/")) {
			for (String root : getStorageRoots(context, false)) items.putIfAbsent(root, new MediaItem(root, readTags));
		} else {
			for (File file : listEntries(new File(path), true)) items.putIfAbsent(file.getPath(), new MediaItem(file, readTags));
		}
		if (home) {
			SparseArray<String> tags = new TagDatabase(context).getTags();
			for (int i = 0; i < tags.size(); i++) {
				MediaItem tag = new MediaItem(tags.keyAt(i), tags.valueAt(i));
				items.put(tag.getPath(), tag);
			}
		}
		FPService.path = path;
		return items;
	}

	/** Visible subfolders, then audio files (and playlists if asked), each sorted by prefDefFileSort. */
	private static List<File> listEntries(File dir, boolean playlists) {
		ArrayList<File> folders = new ArrayList<>();
		ArrayList<File> files = new ArrayList<>();
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				String name = child.getName();
				if (name.startsWith(".")) continue;
				if (child.isDirectory()) {
					if ((FPService.deletedDirs == null || !FPService.deletedDirs.contains(child.getPath()))
							&& (Prefs.getBoolean("prefIgnoreNomedia") || !new File(child, ".nomedia").exists())) folders.add(child);
				} else if (isAudioFile(name) || playlists && name.toLowerCase(Locale.ROOT).endsWith(".m3u")) {
					files.add(child);
				}
			}
		}
		sortFiles(folders);
		sortFiles(files);
		folders.addAll(files);
		return folders;
	}

	/** Sorts by prefDefFileSort (see the comparators above); 3 keeps the given order. */
	static void sortFiles(List<File> files) {
		switch (Prefs.getInt("prefDefFileSort")) {
			case 1 -> files.sort(newestFirstFileComparator);
			case 2 -> files.sort(nameDescendingFileComparator);
			case 3 -> {
			}
			default -> files.sort(defaultFileComparator);
		}
	}

	/**
	 * Appends the audio files of a folder tree to collectedTracks in reverse play order (the
	 * callers reverse it); the play order is the listing order, each subfolder expanded in place.
	 * subfolderCount counts the folders that hold tracks.
	 */
	public static void collectTracks(String path) throws InterruptedException {
		if (Thread.interrupted()) throw new InterruptedException("track collection interrupted");
		if (collectedTracks == null) collectedTracks = new Vector<>();
		if (recursionDepth >= MAX_DEPTH) return;
		List<File> entries = listEntries(new File(path), false);
		recursionDepth++;
		try {
			boolean hasTracks = false;
			for (int i = entries.size() - 1; i >= 0; i--) {
				if (entries.get(i).isDirectory()) {
					collectTracks(entries.get(i).getPath());
				} else {
					collectedTracks.add(entries.get(i).getPath());
					hasTracks = true;
				}
			}
			if (hasTracks) subfolderCount++;
		} finally {
			recursionDepth--;
		}
	}

	public static boolean isAudioFile(String name) {
		int dot = name.lastIndexOf('.');
		return dot >= 0 && AUDIO_EXTENSIONS.contains(name.substring(dot + 1).toLowerCase(Locale.ROOT));
	}

	/** True when the folder holds audio files, or (recursive) one of its subfolders does. */
	public static boolean isPlayableFolder(String path, int depth, boolean recursive) {
		List<File> entries = listEntries(new File(path), false);
		for (File entry : entries) {
			if (!entry.isDirectory()) return true;
		}
		if (recursive && depth < MAX_DEPTH) {
			for (File entry : entries) {
				if (isPlayableFolder(entry.getPath(), depth + 1, true)) return true;
			}
		}
		return false;
	}

	/** Whether any music is playing now. */
	public static boolean isAudioActive(Context context) {
		return ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).isMusicActive();
	}

	/** Bluetooth connect permission is only needed when playback starts on a Bluetooth connect. */
	public static boolean isBluetoothPermissionSkipped() {
		return !Prefs.getBoolean("prefPlayOnBTHeadphonesConnect");
	}

	private static boolean isPlayable(MediaItem item) {
		return item != null && item.filePath != null;
	}

	/** The first key whose item is a playable file, or "". */
	public static String firstKey(LinkedHashMap<String, MediaItem> items) {
		for (Map.Entry<String, MediaItem> entry : items.entrySet()) {
			if (isPlayable(entry.getValue())) return entry.getKey();
		}
		return "";
	}

	/** The key after key, or "" at the end or when key is missing. */
	public static String nextKey(String key, LinkedHashMap<String, MediaItem> items) {
		boolean found = false;
		for (String k : items.keySet()) {
			if (found) return k;
			found = k.equals(key);
		}
		return "";
	}

	/** The playable file key before key, or "" when there is none. */
	public static String previousKey(String key, LinkedHashMap<String, MediaItem> items) {
		String previous = "";
		for (Map.Entry<String, MediaItem> entry : items.entrySet()) {
			if (entry.getKey().equals(key)) return previous;
			if (isPlayable(entry.getValue())) previous = entry.getKey();
		}
		return "";
	}

	/** The playable file key after key, or "" when there is none. */
	public static String findNextItem(String key, LinkedHashMap<String, MediaItem> items) {
		boolean found = false;
		for (Map.Entry<String, MediaItem> entry : items.entrySet()) {
			if (found && isPlayable(entry.getValue())) return entry.getKey();
			if (entry.getKey().equals(key)) found = true;
		}
		return "";
	}

	public static int indexOf(int[] values, int value) {
		for (int i = 0; i < values.length; i++) {
			if (values[i] == value) return i;
		}
		return -1;
	}

	/** The playable files in random order, the active one first. */
	public static LinkedHashMap<String, MediaItem> shuffleItems(LinkedHashMap<String, MediaItem> items, String activePath) {
		ArrayList<String> keys = new ArrayList<>();
		for (Map.Entry<String, MediaItem> entry : items.entrySet()) {
			if (isPlayable(entry.getValue()) && !entry.getKey().equals(activePath)) keys.add(entry.getKey());
		}
		Collections.shuffle(keys);
		LinkedHashMap<String, MediaItem> shuffled = new LinkedHashMap<>();
		if (items.containsKey(activePath)) shuffled.put(activePath, items.get(activePath));
		for (String key : keys) shuffled.put(key, items.get(key));
		return shuffled;
	}

	/** Spreads each folder's tracks evenly over the list, keeping their order within the folder. */
	public static Vector<String> spreadFolders(Vector<String> tracks) {
		LinkedHashMap<String, List<String>> folders = new LinkedHashMap<>();
		for (String track : tracks) folders.computeIfAbsent(String.valueOf(new File(track).getParent()), k -> new ArrayList<>()).add(track);
		Random random = new Random();
		ArrayList<Map.Entry<Double, String>> slots = new ArrayList<>();
		for (List<String> folder : folders.values()) {
			double offset = random.nextDouble();
			for (int i = 0; i < folder.size(); i++) slots.add(new AbstractMap.SimpleEntry<>((i + offset) / folder.size(), folder.get(i)));
		}
		slots.sort(Map.Entry.comparingByKey());
		Vector<String> spread = new Vector<>();
		for (Map.Entry<Double, String> slot : slots) spread.add(slot.getValue());
		return spread;
	}

	/** The playable files of items from key from on. */
	public static LinkedHashMap<String, MediaItem> playableFrom(LinkedHashMap<String, MediaItem> items, String from) {
		LinkedHashMap<String, MediaItem> queue = new LinkedHashMap<>();
		boolean found = false;
		for (Map.Entry<String, MediaItem> entry : items.entrySet()) {
			found |= entry.getKey().equals(from);
			if (found && isPlayable(entry.getValue())) queue.put(entry.getKey(), entry.getValue());
		}
		return queue;
	}

	/** Shows the play state on the player screen (menu icons, progress row). */
	public static void setPlaying(boolean playing) {
		if (!playing) invalidateProgress(false);
		TeldeFenActivity activity = mainActivity;
		if (activity != null) activity.runOnUiThread(activity::invalidateOptionsMenu);
	}

	/** Redraws the progress row; clear also wipes the shared progress bitmap. */
	public static void invalidateProgress(boolean clear) {
		if (clear && progressBitmap != null) progressBitmap.eraseColor(Color.TRANSPARENT);
		if (progressView != null) progressView.postInvalidate();
	}

	/** Redraws the player screen's list. */
	public static void refreshList() {
		TeldeFenActivity activity = mainActivity;
		if (activity != null) activity.runOnUiThread(activity::notifyListChanged);
	}

	/** Power connected or not; a change re-applies the keep-screen-on setting. */
	public static void setCharging(Context context, boolean isCharging) {
		if (charging == isCharging) return;
		charging = isCharging;
		TeldeFenActivity activity = mainActivity;
		if (activity != null) activity.runOnUiThread(activity::updateScreenLock);
	}

	/** The storage volume roots, primary first; appDirs gives the app's own folder on each instead. */
	public static String[] getStorageRoots(Context context, boolean appDirs) {
		ArrayList<String> roots = new ArrayList<>();
		for (File dir : context.getExternalFilesDirs(null)) {
			if (dir == null) continue;
			String path = dir.getPath();
			int appDir = path.indexOf("/Android/data/");
			roots.add(!appDirs && appDir > 0 ? path.substring(0, appDir) : path);
		}
		if (roots.isEmpty()) roots.add(Environment.getExternalStorageDirectory().getPath());
		return roots.toArray(new String[0]);
	}

	/** The removable storage volumes (cards), as getStorageRoots gives them. */
	public static String[] getExternalStorageDirs(Context context, boolean appDirs) {
		return Arrays.stream(getStorageRoots(context, appDirs)).skip(1).toArray(String[]::new);
	}

	/** The file on a card reached through the tree uri granted in prefExtCardPermSetFor, or null. */
	public static DocumentFile getDocumentFile(Context context, File file, boolean isDirectory) {
		String treeUri = Prefs.getString("prefExtCardPermSetFor");
		if (treeUri == null || treeUri.isEmpty()) return null;
		for (String root : getExternalStorageDirs(context, false)) {
			if (!file.getPath().startsWith(root + "/")) continue;
			DocumentFile document = DocumentFile.fromTreeUri(context, Uri.parse(treeUri));
			for (String part : file.getPath().substring(root.length() + 1).split("/")) {
				if (document == null) return null;
				document = document.findFile(part);
			}
			return document != null && document.isDirectory() == isDirectory ? document : null;
		}
		return null;
	}

	/** The file name without its extension. */
	public static String getDisplayName(String path) {
		String name = new File(path).getName();
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}

	public static int dpToPx(Context context, float dp) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	/** The build variant: the last part of the package name ("direct"). */
	public static String getVariant() {
		String packageName = app.getPackageName();
		return packageName.substring(packageName.lastIndexOf('.') + 1);
	}

	/** Variants whose service stays for media clients after a shutdown from the notification. */
	public static boolean isKeepAliveVariant(String variant) {
		return "auto".equals(variant);
	}

	/** Refreshes the player screen: its menu and, if asked, its list. */
	public void refreshState(boolean listToo) {
		TeldeFenActivity activity = mainActivity;
		if (activity == null) return;
		activity.runOnUiThread(() -> {
			activity.invalidateOptionsMenu();
			if (listToo) activity.notifyListChanged();
		});
	}

	/** The row of the playing item; -1 means none. */
	public void setActiveIndex(int index) {
		FPService.activeItemInFolder = index;
	}

	/** Puts a newly created player into the paused state. */
	public void preparePlayer() {
		FPService.mediaPlayer.started = true;
		FPService.mediaPlayer.pause(false);
	}

	/** Attaches the equalizer (eqSettings, prefEqPreset, prefEqEnable) to both players' sessions. */
	public void setupEqualizer() {
		AudioServiceProvider.getInstance(this).getEqualizer().init();
	}

	/** Shows the current play state on the widgets. */
	public void refreshWidgets() {
		if (FPService.mediaPlayer != null) FPService.mediaPlayer.updateWidgets(!FPService.mediaPlayer.started);
	}
}
