/*
 * Splash screen that starts and binds the playback service, restores saved player state, then
 * opens the player screen or the layout selector. onStart starts and binds the service and records
 * any URI the activity was opened with. When the service connects, restoreState and then
 * startUiActivity run on the UI thread. restoreState fills static fields of FPService and TeldeFen
 * from serialized preference strings, the playlist file and a listing of the start folder.
 * startUiActivity turns an opened URI into a file path, or schedules playback on boot or by
 * preference, then launches the next screen and finishes.
 */
package com.teldefen;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.teldefen.direct.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import resolver.UriPathResolver;
import streams.StreamUtils;

public class StartActivity extends Activity {
	/**
	 * Saved path of the playing folder item; restoreState reads it, and startUiActivity plays it
	 * when the active item is a directory.
	 */
	String folderItemPath;
	boolean connected = false;
	public int progress = 40;
	/**
	 * Path of the file the activity was opened with: the raw URI path from onStart, replaced for
	 * content URIs by the resolved or cached path; null when no data URI came in.
	 */
	public static String clickedFilePath;
	static Uri clickedUri;
	/**
	 * Set in onCreate, so copyUriToCache works only after an instance has been created.
	 */
	static File cacheDir;

	/**
	 * Copies the URI's bytes into destinationFile via StreamUtils; a null stream from the resolver
	 * writes nothing, and I/O errors are logged while the method returns normally.
	 */
	public static void copyUriToFile(Context context, Uri uri, File destinationFile) {
		try {
			InputStream inputStream = context.getContentResolver().openInputStream(uri);
			if (inputStream == null) {
				return;
			}
			OutputStream outputStream = new FileOutputStream(destinationFile);
			StreamUtils.copy(inputStream, outputStream);
			inputStream.close();
			outputStream.close();
		} catch (IOException e) {
			TeldeFen.log("(524)" + e.getMessage());
		}
	}

	/**
	 * Returns the last path segment, e.g. /music/song.mp3 gives song.mp3; null for a null URI or a
	 * path without a slash, and an empty string when the path ends in a slash.
	 */
	public static String getFileName(Uri uri) {
		if (uri == null) {
			return null;
		}
		String path = uri.getPath();
		int lastSlashIndex = path.lastIndexOf('/');
		if (lastSlashIndex != -1) {
			return path.substring(lastSlashIndex + 1);
		} else {
			return null;
		}
	}

	/**
	 * Returns the absolute cache path named after the URI's last segment, or null when no name can
	 * be taken (null or empty); the path is returned whether or not copyUriToFile wrote anything.
	 */
	public static String copyUriToCache(Context context, Uri inputUri) {
		String fileName = getFileName(inputUri);
		if (fileName == null || fileName.isEmpty()) {
			return null;
		}
		File destinationFile = new File(cacheDir, fileName);
		copyUriToFile(context, inputUri, destinationFile);
		return destinationFile.getAbsolutePath();
	}

	/**
	 * Runs on its own thread: waits two seconds, then asks the service to play the item; any
	 * exception, an interrupt included, is only logged.
	 */
	private static void playAfterDelay(MediaItem item) {
		try {
			Thread.sleep(2000);
			TeldeFen.fpService.playItem(item);
		} catch (Exception e) {
			TeldeFen.log(e.getMessage());
		}
	}

	/**
	 * Restores state only when no main player activity exists; otherwise the static state is left
	 * as it is. Each serialized entry is parsed in its own try block, so an unreadable entry
	 * leaves its structure at the empty value set just before, while the others still load.
	 */
	protected void restoreState() {
		TeldeFen.log("Starting ...");
		this.showLoadingStatus("Starting ...");
		TeldeFen app = ((TeldeFen) getApplication());
		// Only changes the status text; restoring goes on below either way.
		if (TeldeFen.fpService != null && FPService.getPlaylistRecursive() != null && !FPService.getPlaylistRecursive().isEmpty() && FPService.folderItems != null) {
			this.showLoadingStatus("Already initialized!");
		}
		TeldeFen.log("SA: Getting preferences");
		if (TeldeFen.getMainActivity() == null) {
			TeldeFen.log("SA: No FPA exists. Loading state");
			SharedPreferences mPrefs = getSharedPreferences("app", MODE_PRIVATE);
			TeldeFen.initPreferences(mPrefs);
			try {
				String savedHistory = mPrefs.getString("history", "");
				String savedDeletedDirs = mPrefs.getString("deletedDirs", "");
				String savedQueue = mPrefs.getString("queue", "");
				String savedFolderQueue = mPrefs.getString("folderqueue", "");
				String trackPositionHistory = mPrefs.getString("trackPositionHistory", "");
				String trackPositionHistoryLong = mPrefs.getString("trackPositionHistoryLong", "");
				String eqSettings = mPrefs.getString("EqSettings", "");
				String eqSettingsCustom = mPrefs.getString("EqSettingsCustom", "");
				// Reset before parsing so a missing or unreadable queue still leaves an empty,
				// non-null queue; the folder queue is read only when a queue string exists.
				FPService.queue = new Vector<>();
				if (!savedQueue.isEmpty())
					try {
						TeldeFen.log("Loading Queue");
						//noinspection unchecked
						FPService.queue = (Vector<MediaItem>) TeldeFen.deserialize(savedQueue);
						if (!savedFolderQueue.isEmpty()) {
							//noinspection unchecked
							FPService.folderQueue = (HashMap<String, Vector<String>>) TeldeFen.deserialize(savedFolderQueue);
						}
						TeldeFen.log("Loaded " + FPService.queue.size());
					} catch (Exception e) {
						TeldeFen.log(e.getMessage());
					}
				this.showLoadingStatus("Loading History");
				FPService.playbackHistory = new Vector<>();
				if (!savedHistory.isEmpty())
					try {
						//noinspection unchecked
						FPService.playbackHistory = (Vector<PlaybackHistory>) TeldeFen.deserialize(savedHistory);
					} catch (Exception e) {
						TeldeFen.log(e.getMessage());
					}
				TeldeFen.log("Loaded history size: " + FPService.playbackHistory.size());
				FPService.deletedDirs = new Vector<>();
				if (!savedDeletedDirs.isEmpty())
					try {
						//noinspection unchecked
						FPService.deletedDirs = (Vector<String>) TeldeFen.deserialize(savedDeletedDirs);
						// Forgets remembered deleted directories that no longer exist, then trims
						// from the front so at most 100 remain, e.g. 130 entries lose the first
						// 30.
						Iterator<String> dirIterator = FPService.deletedDirs.iterator();
						while (dirIterator.hasNext()) {
							File deletedDir = new File(dirIterator.next());
							if (!deletedDir.exists())
								dirIterator.remove();
						}
						int maxRemove = FPService.deletedDirs.size() - 100;
						if (maxRemove > 0)
							FPService.deletedDirs.subList(0, maxRemove).clear();
					} catch (Exception e) {
						TeldeFen.log(e.getMessage());
					}
				// Equalizer
				this.showLoadingStatus("Setting Equalizer");
				TeldeFen.eqSettings = new Hashtable<>();
				TeldeFen.eqSettingsCustom = new Hashtable<>();
				if (!eqSettings.isEmpty())
					try {
						//noinspection unchecked
						TeldeFen.eqSettings = (Hashtable<String, Hashtable<Short, Integer>>) TeldeFen.deserialize(eqSettings);
					} catch (Exception e) {
						TeldeFen.log(e.getMessage());
					}
				if (!eqSettingsCustom.isEmpty())
					try {
						//noinspection unchecked
						TeldeFen.eqSettingsCustom = (Hashtable<String, Hashtable<Short, Integer>>) TeldeFen.deserialize(eqSettingsCustom);
					} catch (Exception e) {
						TeldeFen.log(e.getMessage());
					}
				this.showLoadingStatus("Building track positions");
				// Positions come from one of two keys: the Integer-valued map is copied entry by
				// entry into a new LinkedHashMap with Long values, keeping its order; the
				// Long-valued map is read only when the Integer one is empty.
				if (!trackPositionHistory.isEmpty()) {
					try {
						//noinspection unchecked
						LinkedHashMap<Integer, Integer> trackPositionsMap =
								(LinkedHashMap<Integer, Integer>) TeldeFen.deserialize(trackPositionHistory);
						TeldeFen.fpService.trackPositions = new LinkedHashMap<>();
						for (Map.Entry<Integer, Integer> entry : trackPositionsMap.entrySet()) {
							TeldeFen.fpService.trackPositions.put(entry.getKey(), (long) entry.getValue());
						}
					} catch (Exception e) {
						TeldeFen.log(e.getMessage());
					}
				} else if (!trackPositionHistoryLong.isEmpty()) {
					try {
						//noinspection unchecked
						TeldeFen.fpService.trackPositions = (LinkedHashMap<Integer, Long>) TeldeFen.deserialize(trackPositionHistoryLong);
						// Trimming starts only above 250 entries and goes down to 200, e.g. 260
						// entries lose the first 60 in iteration order.
						if (TeldeFen.fpService.trackPositions != null && TeldeFen.fpService.trackPositions.size() > 250) {
							// Drop the oldest entries until 200 remain
							Iterator<Integer> keyIterator = TeldeFen.fpService.trackPositions.keySet().iterator();
							while (keyIterator.hasNext() && TeldeFen.fpService.trackPositions.size() > 200) {
								keyIterator.next();
								keyIterator.remove();
							}
						}
					} catch (Exception e) {
						TeldeFen.log(e.getMessage());
					}
				}
			} catch (Exception e) {
				TeldeFen.log(e.getMessage());
			}
			this.showLoadingStatus("Loading playlist ...");
			TeldeFen.log("SA: Loading playlist ...");
			try {
				TeldeFen.loadPlaylist(mPrefs, openFileInput("playlist.dat"));
			} catch (FileNotFoundException e) {
				TeldeFen.log("Failed to load playlist - file not found (SA)");
				TeldeFen.log(e.getMessage());
				FPService.getPlaylistRecursive(); // first start: an empty playlist, since the player screen closes on a null one (lost state)
			}
			progress = 0;
			folderItemPath = mPrefs.getString("folderItemPath", "");
			// A saved folder item path re-creates the current item and restores its index within
			// that folder.
			if (!folderItemPath.isEmpty()) {
				FPService.activeItemInFolder = mPrefs.getInt("activeItemInFolder", 0);
				FPService.currentItem = new MediaItem(folderItemPath, TeldeFen.tagsEnabled);
			}
			TeldeFen.log("Configuring Media Player ...");
			this.showLoadingStatus("Configuring Media Player ...");
			// The player is created once per process; equalizer setup runs only together with a
			// new player.
			if (FPService.mediaPlayer == null) {
				// Init Media Player
				FPService.mediaPlayer = new CrossFadePlayer(this);
				FPService.mediaPlayer.started = true;
				FPService.mediaPlayer.pause(false);
				// set equalizer
				this.showLoadingStatus("Configuring Equalizer ...");
				app.setupEqualizer();
			}
			TeldeFen.log("Media Player config done");
			// songPos may have been stored as int or long; getLong throws on an int value, so the
			// int is read as fallback.
			try {
				FPService.songPosition = mPrefs.getLong("songPos", 0);
			} catch (Exception e) {
				FPService.songPosition = mPrefs.getInt("songPos", 0);
			}
			TeldeFen.log("Loading SongPos: " + FPService.songPosition);
			this.showLoadingStatus("Loading song position ...");
			// Start folder: an empty path becomes root, the home dir replaces it when
			// prefStartInHomeDir is on, and any path that is not an existing directory falls back
			// to root.
			if (FPService.path == null || FPService.path.isEmpty()) {
				FPService.path = "/";
			}
			if (Prefs.getString("prefStartInHomeDir").equals("on")) {
				FPService.path = Prefs.getString("prefHomeDir");
			}
			File file = new File(FPService.path);
			if (!file.exists() || !file.isDirectory()) {
				FPService.path = "/";
			}
			this.showLoadingStatus("Loading track list (" + ((TeldeFen.tagsEnabled) ? "with" : "no") + " tags) ...");
			try {
				// Lists the start folder into folderItems, copies its keys in order as
				// currentTrackNames and watches the folder; on failure folderItems is kept, or
				// made an empty map, so the clone below has a map.
				FPService.folderItems = TeldeFen.listFolder(app, FPService.path, TeldeFen.tagsEnabled, 15);
				TeldeFenActivity.currentTrackNames = new ArrayList<>(FPService.folderItems.keySet());
				TeldeFen.fpService.watchFolder(FPService.path);
				TeldeFen.log("SA: loaded filelist size:" + FPService.folderItems.size());
			} catch (Exception e) {
				TeldeFen.log(e.getMessage());
				if (FPService.folderItems == null) FPService.folderItems = new LinkedHashMap<>(); // nothing listed: an empty list
			}
			// Outside queue mode the active list is a shallow copy of the folder listing.
			if (!TeldeFen.queueMode)
				FPService.activeItems = (LinkedHashMap<String, MediaItem>) FPService.folderItems.clone();
			try {
				// When the saved active path is a plain track in this folder, activeItemInFolder
				// becomes -1; in queue mode with position 0, the active list is rebuilt by
				// playableFrom from the folder and that path.
				if (!FPService.activeItemPath.isEmpty()) {
					MediaItem curItem = FPService.folderItems.get(FPService.activeItemPath);
					if (curItem != null && !curItem.isFolder() && !curItem.isPlaylist()) {
						// Restore queue status when songpos is 0
						if (TeldeFen.queueMode && FPService.songPosition == 0)
							FPService.activeItems = TeldeFen.playableFrom(FPService.folderItems, FPService.activeItemPath);
						FPService.activeItemInFolder = -1;
					}
				}
			} catch (Exception e) {
				TeldeFen.log("(329)" + e.getMessage());
			}
			this.showLoadingStatus("Initializing playlist completed");
		} else {
			TeldeFen.log("SA: FPA exists, skipping restoring state");
		}
	}

	/**
	 * Restoring waits for the service connection and always runs before the next screen is
	 * launched.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		private void onConnectedTasks() {
			// Initialize state if necessary
			// create intent
			restoreState();
			startUiActivity();
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			TeldeFen.log("Service Connected (SA)");
			connected = true;
			TeldeFen.log("Executing ShowDialogTask ...");
			// Posted to the UI thread because restoreState writes status text into the splash
			// view.
			runOnUiThread(this::onConnectedTasks);
			TeldeFen.log("createNotification - SA");
			FPService.startNotification();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			connected = false;
			TeldeFen.log("FPSA: inServiceDisconnected");
		}
	};

	/**
	 * Starts FPService as a foreground service and binds it through the application context,
	 * matching the unbind in onDestroy; BIND_AUTO_CREATE creates the service if it is not running.
	 */
	void startAndBindService() {
		// start a service and bind to it
		Intent serviceIntent = new Intent(StartActivity.this, FPService.class);
		serviceIntent.setAction("android.media.browse.MediaBrowserService");
		TeldeFen.log("SA: Starting service...");
		ContextCompat.startForegroundService(this, serviceIntent);
		// Bind to service
		TeldeFen.log("FPSA: Binding service...");
		getApplicationContext().bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
		TeldeFen.log("FPSA: OnStart finished");
	}

	/**
	 * Chooses the layout selector when prefUILayout is 0, else the player screen. A content URI is
	 * resolved to a file path and copied to cache when that yields an empty path; an existing
	 * opened file sets the start folder and the updatePath and updateFullPath extras.
	 */
	protected void startUiActivity() {
		Intent i;
		i = new Intent(this, TeldeFenActivity.class);
		if (Prefs.getInt("prefUILayout") == 0)
			i = new Intent(this, UISelector.class);
		TeldeFen.log("UI selector?: " + (Prefs.getInt("prefUILayout") == 0));
		try {
			TeldeFen.log("Preparing clickedFilePath: ");
			if (clickedUri != null && ContentResolver.SCHEME_CONTENT.equals(clickedUri.getScheme())) {
				TeldeFen.log("is content?: " + ContentResolver.SCHEME_CONTENT.equals(clickedUri.getScheme()));
				TeldeFen app = ((TeldeFen) getApplication());
				clickedFilePath = UriPathResolver.getPath(clickedUri, app);
				if (clickedFilePath.isEmpty())
					clickedFilePath = copyUriToCache(app, clickedUri);
				TeldeFen.log("clickedFilePath: " + clickedFilePath);
			}
		} catch (Exception e) {
			TeldeFen.log(e.getMessage());
		}
		if (clickedFilePath != null) {
			File clickedFile = new File(clickedFilePath);
			Log.d("TeldeFen", "clickedFilePath found: " + clickedFilePath);
			if (clickedFile.exists()) {
				i.putExtra("updatePath", clickedFile.getParent());
				i.putExtra("updateFullPath", clickedFilePath);
				FPService.path = clickedFile.getParent();
				TeldeFen.restartedByService = true;
			}
		} else if (TeldeFen.startOnBoot && TeldeFen.bootAction.equals("play") || Prefs.getBoolean("prefPlayOnStartEnable")) {
			File activeItemFile = new File(FPService.activeItemPath);
			if (activeItemFile.exists()) {
				MediaItem newItem;
				// A directory as active item plays the saved folder item instead; with no saved
				// folder item nothing is played.
				if (activeItemFile.isDirectory() && folderItemPath != null && !folderItemPath.isEmpty())
					newItem = new MediaItem(folderItemPath, true);
				else if (!activeItemFile.isDirectory())
					newItem = new MediaItem(activeItemFile, true);
				else
					newItem = null;
				if (newItem != null && TeldeFen.fpService != null) {
					TeldeFen.log("Trying to start on boot: " + newItem.getPath());
					// Scheduled only while the player is not started, on a separate thread so the
					// two-second wait does not block the UI thread.
					if (!FPService.mediaPlayer.started) {
						new Thread(() -> playAfterDelay(newItem)).start();
					}
				}
			}
			// Reset after this branch runs, so the boot flag applies to this start only.
			TeldeFen.startOnBoot = false;
		}
		LoadingDialog.dismiss();
		// The splash finishes right after launching, so the next screen takes its place.
		startActivityForResult(i, 0);
		finish();
	}

	/**
	 * Needs the splash layout from onCreate and the UI thread, since it writes to a view.
	 */
	protected void showLoadingStatus(String status) {
		TextView tv = findViewById(R.id.loadingStatus);
		tv.setText(status);
	}

	/**
	 * On Android R and later, without all-files access and unless that was skipped, opens the
	 * permission screen and finishes; an EXIT extra also finishes. The splash layout and cache dir
	 * are set in every case.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		TeldeFenActivity.terminateApp = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			if (!Environment.isExternalStorageManager() && !TeldeFen.allFilesAccessSkipped) {
				startActivityForResult(new Intent(this.getApplicationContext(), RequestDirectPermissionsActivity.class), 0);
				finish();
			}
		}
		if (getIntent().getBooleanExtra("EXIT", false)) {
			finish();
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		cacheDir = getCacheDir();
	}

	/**
	 * Unbinding throws when the connection is not registered, so that failure is logged and
	 * ignored.
	 */
	@Override
	protected void onDestroy() {
		try {
			getApplicationContext().unbindService(serviceConnection);
		} catch (Exception e) {
			TeldeFen.log("(438) " + e.getMessage());
		}
		super.onDestroy();
	}

	/**
	 * Russian or Ukrainian locales set cyrillicLocale. The intent is read after binding, but
	 * connection callbacks arrive later on the main thread, so clickedUri is already set when
	 * startUiActivity reads it.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// Language
		if (this.getResources().getConfiguration().locale.getLanguage().equals("ru") || this.getResources()
				.getConfiguration().locale.getLanguage().equals("uk")) TeldeFen.cyrillicLocale = true;
		TeldeFen.shuttingDown = false;
		startAndBindService();
		// Read intent
		Intent i = getIntent();
		if (i != null) {
			TeldeFen.log("> Got intent : " + i);
			TeldeFen.log("> Getdatastring : " + i.getDataString());
			clickedUri = i.getData();
			if (clickedUri != null) {
				clickedFilePath = clickedUri.getPath();
				Toast.makeText(this, clickedFilePath, Toast.LENGTH_LONG).show();
			} else clickedFilePath = null;
		}
		TeldeFen.pendingPath = null;
		TeldeFen.pendingItem = null;
		TeldeFen.updatePath = TeldeFen.updateFullPath = null; // each start takes the path of its own intent
	}
}
