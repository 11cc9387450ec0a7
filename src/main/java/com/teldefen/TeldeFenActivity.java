/*
 * Runs the main list screen of a folder-based audio player. It shows the current folder, tag or
 * playlist from the static FPService.folderItems in a fast-scroll RecyclerView, through
 * FileListAdapter. Adapter positions go through currentTrackNames into that map, and taps are
 * handed to FPService for playback. Nearly all state lives in static fields of FPService and
 * TeldeFen (path, folderItems, activeItemPath, playingInPath, mediaPlayer, the playlist). So every
 * listing change must reassign folderItems, rebuild currentTrackNames and then refresh the
 * adapter. The nested load and dialog tasks fill those fields in call() and update the screen in
 * finish(). ProgressHandler repaints a shared progress bitmap for the active row, and
 * FPServiceReceiver reacts to the service broadcasts that onResume registers.
 */
package com.teldefen;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.PowerManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.teldefen.direct.R;
import com.google.android.material.appbar.AppBarLayout;
import com.l4digital.fastscroll.FastScrollRecyclerView;
import com.l4digital.fastscroll.FastScroller;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.Vector;

import lombok.SneakyThrows;
import popupmenu.ActionItem;
import popupmenu.ActionMenu;
import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;
import themes.ThemeColors;

/**
 * Activity that owns the track list, the options menu and four floating bars added straight to the
 * WindowManager rather than the layout: the where-was-I button, the queue counter, the sleep-timer
 * bar and the batch-delete bar. It also owns the result launchers for the folder picker, the tag
 * import and export pickers, tree permission and system delete requests. onCreate must run first,
 * because it registers the launchers and builds the adapter, and the adapter's constructor creates
 * progressHandler.
 */
@SuppressLint("WorldWriteableFiles")
public class TeldeFenActivity extends AppCompatActivity {

	final boolean isDebug = false;
	private WindowManager windowManager;
	private Button whereWasIButton;
	private Button queueCountButton;
	public LinearLayout batchDeleteView;
	LinearLayout sleepTimerView;
	/**
	 * Static so the static handlers and load tasks can scroll and refresh the list without holding
	 * an activity; each onCreate reassigns it to the new instance's view.
	 */
	static FastScrollRecyclerView trackList;
	/**
	 * Cleared in onPause and set in onResume. ProgressHandler drops every tick while it is false
	 * without reposting, so the repaint chain stops, and onResume starts a new chain if none is
	 * pending.
	 */
	static boolean isResumed = true;
	/**
	 * True while the list shows the files of one tag; handleBack then goes back to the home folder
	 * listing instead of the parent directory, and clears the flag.
	 */
	static boolean inTagView;
	/**
	 * Tag id of the most recent tag row opened by itemClickListener.
	 */
	static long pendingTagId;
	static int accentColor;
	/**
	 * Mirrors prefAnimEnable, read in onResume. When true the active row is animated instead of
	 * highlighted, and the startsong broadcast skips its full list refresh.
	 */
	static boolean animateItems;
	static ProgressHandler progressHandler;
	/**
	 * When true, the next progress tick clears list focus, schedules scrollLater 500 ms later and
	 * resets the flag to false.
	 */
	static boolean needsRepaint;
	/**
	 * Canvas over TeldeFen.progressBitmap. It is set to null whenever the bitmap is replaced, so
	 * the next progress tick wraps a fresh canvas around the current bitmap instead of drawing
	 * into the old one.
	 */
	static Canvas progressCanvas;
	static Paint progressPaint;
	/**
	 * Set at the end of shutdownApp. onStop then detaches the overlays, onDestroy also releases
	 * and stops the service, and forceKillService may end the process.
	 */
	static boolean terminateApp;
	/**
	 * Display density, set in the FileListAdapter constructor and used for dp-to-pixel sizes: the
	 * 36 dp right margin of the progress bar is 72 px at density 2.
	 */
	static float density = 1.0F;
	/**
	 * Count of files that a direct delete could not remove and that were handed to the media
	 * scanner; collectDeleteUri launches the system delete request once scannedUris holds that
	 * many URIs.
	 */
	static int pendingDeleteCount;
	static int selectedPosition = -1;
	/**
	 * Static so the batch-delete bar survives recreation of the activity: onResume shows it again
	 * when the flag is set and removes it otherwise.
	 */
	static boolean batchDeleteVisible;
	/**
	 * Row text sizes in sp, set in onResume from prefFontSize; bindItem adds landscapeFontBoost to
	 * each one.
	 */
	float titleSize;
	float subtitleSize;
	float largeTitleSize;
	float largeSubtitleSize;
	int primaryColor;
	/**
	 * Row icons, decoded once in the FileListAdapter constructor; bindItem and the play listener
	 * choose among them by item kind (file, folder, shortcut, tag) and by whether the player has
	 * started.
	 */
	Bitmap playIcon;
	Bitmap playIconCurrent;
	Bitmap folderPlayIcon;
	Bitmap folderPlayShortcut;
	Bitmap folderPlayCurrent;
	Bitmap folderPlayCurrentShortcut;
	Bitmap tagPlayIcon;
	Bitmap folderPauseIcon;
	Bitmap folderPauseShortcut;
	Bitmap tagPauseIcon;
	Bitmap quickActionIcon;
	Bitmap quickActionCurrent;
	Bitmap pauseGlowIcon;
	Bitmap skipForwardIcon;
	Bitmap skipBackIcon;
	Bitmap seekForwardIcon;
	Bitmap seekBackIcon;
	int landscapeFontBoost = 0; // added to the font size in landscape mode
	/**
	 * Tracked by serviceConnection; onStart starts and binds the service only while this is false.
	 */
	boolean serviceBound = false;
	boolean permissionRequested = false;
	/**
	 * Limits the what's-new dialog to one showing per activity instance, even though onResume
	 * calls checkUpdateDialog each time.
	 */
	boolean updateDialogShown = false;
	TextView pathInfoView;
	FPServiceReceiver serviceReceiver;
	PowerConnectionReceiver powerReceiver;
	/**
	 * Holds the keys of FPService.folderItems in the same order. Adapter positions index this list,
	 * and the item is then looked up in folderItems. Every reassignment of folderItems must be followed
	 * by rebuilding this list.
	 */
	static ArrayList<String> currentTrackNames = new ArrayList<>();

	/**
	 * Rebuilds the shared progress bitmap only when its width differs from the new screen width,
	 * for example after rotation, and restarts the progress ticks. The message's what is the
	 * drawing width, screen width minus 36 dp: 1080 px at density 2 gives 1080 − 72 = 1008.
	 * ProgressHandler replaces what with the bitmap's own width whenever the two differ.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int width = displaymetrics.widthPixels;

		if (TeldeFen.progressBitmap == null || TeldeFen.progressBitmap.getWidth() != width) {
			TeldeFen.progressBitmap = Bitmap.createBitmap(width, (int) (density * 32.0F), Bitmap.Config.ARGB_8888);
			TeldeFen.progressBitmap.eraseColor(Color.TRANSPARENT);
			progressCanvas = null; // force recreation
			// The 500 ms delay lets the list lay out again before the first repaint;
			// notifyListChanged then rebinds the active row so its ImageView shows the new bitmap.
			progressHandler.sendMessageDelayed(Message.obtain(progressHandler, width - (int) (density * 36.0F), 0, 0, null), 500);
			notifyListChanged();
		}
	}

	boolean backToRoot = true;

	/**
	 * Shows two one-shot tutorial popups over a visible list row: message 1 anchors over the row's
	 * icon and message 2 over its title, and each popup closes after 2.5 s.
	 * onRequestPermissionsResult posts them 3 s apart. Any failure, such as an empty list with no
	 * child rows, is logged and ignored.
	 */
	static class TipsHandler extends Handler {
		TipsHandler() {
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {

			try {
				View item;
				// Anchors on the second visible row when there is one and on the first otherwise;
				// the holder comes from the row's tag, which ItemViewHolder sets.
				if (trackList.getChildAt(1) == null) {
					item = trackList.getChildAt(0);
				} else {
					item = trackList.getChildAt(1);
				}

				ImageView icon = ((FileListAdapter.ItemViewHolder) item.getTag()).icon;
				TextView textView = ((FileListAdapter.ItemViewHolder) item.getTag()).title;

				ActionItem shapeFirstStep = new ActionItem(7,
						TeldeFen.getMainActivity()
								.getResources()
								.getString(R.string.popup_actionitem_tips_playentire)
				);

				ActionItem shapeSecondStep = new ActionItem(7,
						TeldeFen.getMainActivity()
								.getResources()
								.getString(R.string.popup_actionitem_tips_seecontents)
				);

				final ActionMenu tutorial = new ActionMenu(TeldeFen.getMainActivity(), ActionMenu.HORIZONTAL);

				tutorial.addItem(shapeFirstStep);

				final ActionMenu tutorialSecond = new ActionMenu(TeldeFen.getMainActivity(), ActionMenu.HORIZONTAL);

				tutorialSecond.addItem(shapeSecondStep);

				// This Handler binds to the current thread's looper, which is the main one here,
				// because TipsHandler is built on the main looper.
				final Handler handler = new Handler();
				Runnable closeFirst = () -> tutorial.dismiss();
				Runnable closeSecond = () -> tutorialSecond.dismiss();

				switch (msg.what) {
					case 1 -> {
						tutorial.show(icon);
						handler.postDelayed(closeFirst, 2500);
					}
					case 2 -> {
						tutorialSecond.show(textView);
						handler.postDelayed(closeSecond, 2500);
					}
				}
			} catch (Exception e) {
				TeldeFen.log(e.getMessage());
			}
		}
	}

	/**
	 * Each message refreshes the sleep-timer countdown. updateSleepTimerView reposts itself every
	 * second while the timer runs, so a single message keeps the loop going until the end time
	 * passes.
	 */
	Handler sleepHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			updateSleepTimerView();
			return true;
		}
	});
	final int autoHideDelay = 2000;

	/**
	 * Sets up the screen when the service and a current path already exist: theme, layout, list,
	 * overlays, the progress bitmap and permission prompts. Otherwise it hands control to
	 * StartActivity and finishes. The order matters: launchers before anything can launch them,
	 * setTheme before setContentView, and trackList before the adapter and observers.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// All nine launchers are registered here, because AndroidX requires
		// registerForActivityResult to be called before the activity reaches STARTED; registering
		// later from a click would throw.
		exportLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
				this::onExportResult);

		deleteLauncher = registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(),
				this::onDeleteResult);

		deleteFolderLauncher = registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(),
				this::onDeleteFolderResult);

		deleteFileLauncher = registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(),
				this::onDeleteFileResult);

		shortcutLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
				this::onShortcutResult);

		importLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
				this::onImportResult);

		moveLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
				this::onMoveResult);

		copyLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
				this::onCopyResult);

		permissionLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
				this::onPermissionResult);

		// setTheme has to come before setContentView so the layout inflates with the chosen theme.
		// prefUILayout 3 and 4 select the alternate themes and every other value the default, with
		// high-contrast variants when prefIsHighContrast is set.
		if (!Prefs.getBoolean("prefIsHighContrast")) {

			int uiMode = Prefs.getInt("prefUILayout");
			switch (uiMode) {
				case 3 -> {
					setTheme(R.style.AppThemeWhite);
				}
				case 4 -> {
					setTheme(R.style.AppThemeRed);
				}
				default -> setTheme(R.style.AppTheme);
			}

		} else {

			int uiMode = Prefs.getInt("prefUILayout");
			switch (uiMode) {
				case 3 -> {
					setTheme(R.style.AppThemeHCWhite);
				}
				case 4 -> {
					setTheme(R.style.AppThemeHCRed);
				}
				default -> setTheme(R.style.AppThemeHCBlack);
			}

		}

		// Read after setTheme, so primaryColor and accentColor come from the chosen theme; the
		// fallbacks apply only if the attribute cannot be resolved.
		primaryColor = ThemeColors.getColor(TeldeFenActivity.this, R.attr.colorPrimary, Color.DKGRAY);
		accentColor = ThemeColors.getColor(TeldeFenActivity.this, R.attr.colorAccent, Color.YELLOW);

		// A bottom menu bar takes priority over a fixed top bar; with neither preference set the
		// standard layout is used.
		setContentView((Prefs.getBoolean("prefMenuBottomEnable")) ? R.layout.fpactivitybottom :
				(Prefs.getBoolean("prefMenuTopFixed")) ? R.layout.fpactivity_topfixed :
						R.layout.fpactivity);

		// Runs before trackList is looked up. handleIntentData only loads data here and defers its
		// scroll by 500 ms on the main looper, so the missing list view is not touched yet.
		handleIntentData();

		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

		trackList = (FastScrollRecyclerView) findViewById(R.id.tracklist);

		pathInfoView = (TextView) findViewById(R.id.pathinfo);

		trackList.setHasFixedSize(true);

		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		// Static code such as ProgressHandler and the load tasks reaches this instance through
		// TeldeFen.getMainActivity, so it is published before any of them can run.
		TeldeFen.mainActivity = this;

		FileListAdapter adapter;

		// alert if there's an attached card but no permission
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
			// Below API 30, when TeldeFen.getExternalStorageDirs reports at least one directory,
			// deleting is enabled and no tree URI is stored, the user is asked to pick the card's
			// root. onPermissionResult then stores the tree URI in prefExtCardPermSetFor, which
			// keeps this prompt from appearing again.
			if (TeldeFen.getExternalStorageDirs(this, false).length >= 1
					&& Prefs.getString("prefAllowDeleting").equals("on")
					&& Prefs.getString("prefExtCardPermSetFor").isEmpty()) {

				new AlertDialog.Builder(this)
						.setTitle("Need External Card Permissions")
						.setMessage("New (system) window will open where you need to navigate to External SD Card root folder")
						.setPositiveButton("Find External Card Root", (dialog, which) -> {

							TeldeFen.log("Attempt to locate External Card");
							Intent intent1 = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
							permissionLauncher.launch(intent1);

						})
						.setNegativeButton(R.string.fd_cancel, (dialog, which) -> {
						}).show();

			}
		}

		// show over the lock screen unless disabled in settings
		if (!Prefs.getString("prefKeepScreenUnlocked").equals("none")) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
					| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		}

		// The list can only be built when the service exists and a current folder is known;
		// otherwise the else branch restarts StartActivity to load them.
		if (TeldeFen.fpService != null && FPService.path != null) {

			adapter = new FileListAdapter(this);
			trackList.setAdapter(adapter);

			trackList.addOnScrollListener(new RecyclerView.OnScrollListener() {

				@Override
				public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
					super.onScrollStateChanged(recyclerView, newState);
				}
			});

			trackList.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(true);

				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setSubtitle("free");
				TeldeFenActivity.updatePathText(FPService.path, pathInfoView);
				actionBar.setBackgroundDrawable(new ColorDrawable(0xFF222233));
				actionBar.setDisplayShowTitleEnabled(false);
			}

			windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

			// These views are inflated without a parent and later added to the WindowManager as
			// application windows, so they float over the list. onDestroy and onStop remove them
			// again.
			whereWasIButton = (Button) View.inflate(this, R.layout.button_wherewasi, null);
			whereWasIButton.setOnClickListener(adapter.whereWasIListener);
			whereWasIButton.setVisibility(View.INVISIBLE);

			queueCountButton = (Button) View.inflate(this, R.layout.button_qcounter, null);
			queueCountButton.setOnClickListener(adapter.queueButtonListener);

			sleepTimerView = (LinearLayout) View.inflate(this, R.layout.sleeptimer, null);

			sleepTimerView.findViewById(R.id.stCancel).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FPService.sleepTimerEnd = 0;
					sleepTimerView.setVisibility(View.INVISIBLE);
					if (TeldeFen.fpService != null) TeldeFen.fpService.setSleepTimer(0);
					Toast.makeText(v.getContext(), "Sleep timer canceled", Toast.LENGTH_SHORT).show();
				}
			});

			sleepTimerView.setVisibility(View.INVISIBLE);

			// A null queue leaves the counter visible here; the data observer and onResume set it
			// again on the next refresh.
			if (FPService.queue != null && FPService.queue.isEmpty()) {
				queueCountButton.setVisibility(View.INVISIBLE);
			}

			whereWasIButton.setText(R.string.popup_wherewasi);

			// TYPE_APPLICATION windows follow this activity's token, and FLAG_NOT_FOCUSABLE keeps
			// key input, such as the back key, going to the activity.
			WindowManager.LayoutParams overlayParams = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.TYPE_APPLICATION,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					PixelFormat.TRANSLUCENT
			);

			// The where-was-I button sits on the same edge as the menu bar, inset by fractions of
			// the screen. A vertical margin of 0.039 on a 2000 px tall screen is about 78 px, and
			// the horizontal margin of 0.15 on 1080 px is 162 px.
			overlayParams.gravity = (Prefs.getBoolean("prefMenuBottomEnable") ? Gravity.BOTTOM : Gravity.TOP) | Gravity.LEFT;
			overlayParams.verticalMargin = (Prefs.getBoolean("prefMenuBottomEnable") ? 0.006f : 0.039f);
			overlayParams.horizontalMargin = 0.15f;

			windowManager.addView(whereWasIButton, overlayParams);

			// The same params object is reused: the queue counter goes to the opposite edge with
			// the same margins, then the sleep-timer bar goes there at full width with no margins.
			overlayParams.gravity = (Prefs.getBoolean("prefMenuBottomEnable") ? Gravity.TOP : Gravity.BOTTOM) | Gravity.LEFT;
			windowManager.addView(queueCountButton, overlayParams);
			overlayParams.horizontalMargin = 0;
			overlayParams.verticalMargin = 0;
			overlayParams.width = WindowManager.LayoutParams.MATCH_PARENT;
			windowManager.addView(sleepTimerView, overlayParams);
			// update the counter
			adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
				@Override
				public void onChanged() {
					super.onChanged();
					// The observer runs on every notifyDataSetChanged, so the queue counter stays
					// in step with FPService.queue without separate calls; an empty or null queue
					// hides it.
					if (FPService.queue == null || FPService.queue.isEmpty()) {
						queueCountButton.setVisibility(View.INVISIBLE);
					} else {
						queueCountButton.setText(Integer.toString(FPService.queue.size()));
						queueCountButton.setVisibility(View.VISIBLE);
					}
				}
			});

			// The batch-delete bar is inflated but not yet attached; it is removed again unless
			// the static flag says it was open before recreation.
			setupBatchDeleteView(adapter);

			if (!batchDeleteVisible) hideBatchDeleteView();

			// The listener only records the touch time in TeldeFen.lastTouchTime and returns
			// false, so scrolling and clicks still reach the list.
			View.OnTouchListener touchListener = TeldeFenActivity::onTouchList;

			trackList.setOnTouchListener(touchListener);

			// restore the list position once the data is loaded
			new Thread(() -> restoreScrollPosition()).start();

			// Drawing music progress
			DisplayMetrics displaymetrics = new DisplayMetrics();
			WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(displaymetrics);

			// getProgressBitmap creates the bitmap lazily, screen width minus 36 dp by 32 dp, and
			// it is cleared to transparent before the first repaint.
			TeldeFen.progressBitmap = getProgressBitmap();
			TeldeFen.progressBitmap.eraseColor(Color.TRANSPARENT);

			// The first progress tick is scheduled only when an item is active; later ticks repost
			// themselves from ProgressHandler.
			if (FPService.activeItemPath != null && !FPService.activeItemPath.isEmpty()) {
				progressCanvas = null;
				progressHandler.sendMessageDelayed(Message.obtain(progressHandler, displaymetrics.widthPixels - (int) (density * 36.0F), 0, 0, null), 500);
			}

			switch (TeldeFen.orientation) {
				case "Landscape" -> {
					TeldeFenActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
				case "Auto" -> TeldeFenActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				default -> TeldeFenActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}

			TeldeFen.log("OnCreate: Reg Receivers");

			// Runtime permission states are read once here; on API 33 and up READ_MEDIA_AUDIO
			// replaces the storage pair for the warning test below.
			int readStoragePermissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
			int writeStoragePermissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			int readPhone = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
			int permissionaudio = PackageManager.PERMISSION_GRANTED;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				int permissionimages = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES);
				permissionaudio = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_AUDIO);
				int permissionvideo = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_VIDEO);
			}
			// Bluetooth defaults to granted below API 31 or when the user chose to skip it, so
			// only a real denial on API 31 and up triggers its request.
			int bluetoothconnect = PackageManager.PERMISSION_GRANTED;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				if (!TeldeFen.isBluetoothPermissionSkipped())
					bluetoothconnect = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT);
			}
			// The storage warning covers API 32 and below, and the audio warning API 33 and up.
			if ((Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2 && (readStoragePermissionCheck != PackageManager.PERMISSION_GRANTED || writeStoragePermissionCheck != PackageManager.PERMISSION_GRANTED))
					|| (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && permissionaudio != PackageManager.PERMISSION_GRANTED)) {
				// A missing file permission shows an explanation first; its button calls
				// processingAllPermissions, which asks for the whole set at once.
				new AlertDialog.Builder(this).setMessage(Html.fromHtml(getResources().getString(R.string.popup_permissions_warning))).setPositiveButton(getResources().getString(R.string.popup_permissions_warning_button), this::onPermissionWarningOk).show();
			} else {
				// With file access granted, only the Bluetooth and phone permissions that are
				// still missing are requested, each through its own EasyPermissions prompt.
				if (bluetoothconnect != PackageManager.PERMISSION_GRANTED || readPhone != PackageManager.PERMISSION_GRANTED) {
					processingBluetoothPermission();
					processingPhonePermission();
				}
			}

		// restart the start activity
		} else {
			// mainActivity is cleared because this instance finishes at once, so static code will
			// not reach it.
			Intent restartIntent = new Intent(this, StartActivity.class);
			TeldeFen.mainActivity = null;

			TeldeFen.log("Restarting SA - service or current folder is null");

			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

			// The battery hint is added to the toast only when the app is not exempt from battery
			// optimizations.
			String batteryHint = !pm.isIgnoringBatteryOptimizations(getApplicationContext().getPackageName())
					? " Check Menu -> Battery Use ?" : "";

			Toast.makeText(getApplicationContext(), "Restarted by the System. " + batteryHint, Toast.LENGTH_LONG).show();

			startActivity(restartIntent);
			TeldeFen.log("onCreate: finish FPA");
			finish();
		}

	}

	/**
	 * Inflates the menu, wires the search field and sets which actions sit in the toolbar. Items
	 * are addressed by fixed positions whose prefMenuReq names give their meaning (0 home, 1
	 * shuffle, 2 stop/start, 3 repeat, 5 equalizer, 6 sort, 7 speed, 9 sleep), so the order in
	 * both menu resources must match these indices.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		if (TeldeFen.isPro)
			inflater.inflate(R.menu.list_menu_pro, menu);
		else
			inflater.inflate(R.menu.list_menu, menu);

		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
		// Without this the expanded search field keeps SearchView's default maximum width instead
		// of taking the whole toolbar.
		searchView.setMaxWidth(Integer.MAX_VALUE);
		// Assumes current activity is the searchable activity
		ComponentName cn = getComponentName();
		searchView.setSearchableInfo(searchManager.getSearchableInfo(cn));
		// A submitted query finds the first listed row whose title contains it: scrolled to and
		// highlighted like a row selected by an intent.
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Scans rows in list order and stops at the first case-insensitive title match.
				// For the query "blue" and a title "Kind of Blue" at index 4, savedIndex becomes
				// 4, the list scrolls there and bindItem paints that row. No match leaves
				// everything unchanged.
				for (int i = 0; i < currentTrackNames.size(); i++) {
					MediaItem found = FPService.folderItems.get(currentTrackNames.get(i));
					if (found != null && found.getTitle().toLowerCase().contains(query.toLowerCase())) {
						TeldeFen.fpService.savedIndex = i;
						scrollToTrack(i, getResources().getDisplayMetrics());
						notifyListChanged();
						break;
					}
				}
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				return false;
			}
		});

		// widen the search field on its first expansion
		searchView.setOnSearchClickListener(new View.OnClickListener() {

			// Per-listener flag, so the field is widened only the first time it is opened.
			private boolean mExpanded = false;

			@Override
			public void onClick(View view) {
				if (!mExpanded) {
					mExpanded = true;

					view.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
				}

			}
		});

		Configuration configuration = getResources().getConfiguration();
		menu.getItem(5).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		// reduce number of menus on small-screen phones
		if (configuration.screenWidthDp < 370) {
			menu.getItem(2).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}

		menu.getItem(0).setShowAsAction((Prefs.getBoolean("prefMenuReqHome"))?MenuItem.SHOW_AS_ACTION_ALWAYS:MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.getItem(3).setShowAsAction((Prefs.getBoolean("prefMenuReqRepeat"))?MenuItem.SHOW_AS_ACTION_ALWAYS:MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.getItem(1).setShowAsAction((Prefs.getBoolean("prefMenuReqShuffle"))?MenuItem.SHOW_AS_ACTION_ALWAYS:MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.getItem(2).setShowAsAction((Prefs.getBoolean("prefMenuReqStopStart"))?MenuItem.SHOW_AS_ACTION_ALWAYS:MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.getItem(5).setShowAsAction((Prefs.getBoolean("prefMenuReqEq"))?MenuItem.SHOW_AS_ACTION_ALWAYS:MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.getItem(6).setShowAsAction((Prefs.getBoolean("prefMenuReqSort"))?MenuItem.SHOW_AS_ACTION_ALWAYS:MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.getItem(7).setShowAsAction((Prefs.getBoolean("prefMenuReqSpeed"))?MenuItem.SHOW_AS_ACTION_ALWAYS:MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.getItem(9).setShowAsAction((Prefs.getBoolean("prefMenuReqSleep"))?MenuItem.SHOW_AS_ACTION_ALWAYS:MenuItem.SHOW_AS_ACTION_IF_ROOM);

		// The battery item is hidden once the app is exempt from battery optimizations, since that
		// item only explains how to get the exemption.
		final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		if (pm.isIgnoringBatteryOptimizations(getApplicationContext().getPackageName())) {
			menu.findItem(R.id.battery).setVisible(false);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Opens a mail client through ACTION_VIEW on a mailto URI whose subject carries versionName
	 * and versionCode joined by a dot, with "Free" appended directly. Version 5.2 with code 310
	 * gives a subject ending "Ver:5.2.310Free".
	 */
	private void sendFeedbackEmail(View v) {
		Intent emailIntent = new Intent(Intent.ACTION_VIEW);
		emailIntent.setData(Uri.parse("mailto:feedback@mail.example?subject="
				+ String.format("TeldeFen Feedback: Ver:%s.%s", TeldeFen.packageInfo.versionName, TeldeFen.packageInfo.versionCode)
				+ "Free"
		));
		startActivity(emailIntent);
	}

	/**
	 * Only tracks whether the service is bound; the binder is never used, because the activity
	 * reaches the service through the static TeldeFen.fpService.
	 */
	public ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {

			TeldeFen.log("Service Connected (FPA)");
			Log.d("TeldeFen", "FPA: onServiceConnected. mBound=" + serviceBound);
			serviceBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * Public and static, so a per-file system delete request can be launched without a reference
	 * to this activity; the result arrives in onDeleteFileResult.
	 */
	public static ActivityResultLauncher<IntentSenderRequest> deleteFileLauncher;
	ActivityResultLauncher<Intent> exportLauncher;
	ActivityResultLauncher<Intent> shortcutLauncher;
	ActivityResultLauncher<Intent> moveLauncher;
	ActivityResultLauncher<Intent> copyLauncher;
	ActivityResultLauncher<Intent> permissionLauncher;
	ActivityResultLauncher<IntentSenderRequest> deleteLauncher;
	ActivityResultLauncher<IntentSenderRequest> deleteFolderLauncher;
	ActivityResultLauncher<Intent> importLauncher;

	/**
	 * Neutral button of the add-tag dialog: lets the user pick any file as a tag export to import,
	 * starting at the Downloads location; onImportResult reads it.
	 */
	private void openImportPicker(DialogInterface dialog, int which) {
		Intent importIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		importIntent.addCategory(Intent.CATEGORY_OPENABLE);
		importIntent.setType("*/*");
		importIntent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse("/Downloads"));
		importLauncher.launch(importIntent);
	}

	/**
	 * Asks the system to create a file, suggested as mytags.fp, and onExportResult writes the tags
	 * into the chosen document.
	 */
	public void exportTags() {
		Intent exportIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
		exportIntent.addCategory(Intent.CATEGORY_OPENABLE);
		exportIntent.setType("*/*");
		exportIntent.putExtra(Intent.EXTRA_TITLE, "mytags.fp");
		exportIntent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse("/Downloads"));
		exportLauncher.launch(exportIntent);
	}

	/**
	 * Dispatches toolbar and overflow actions. Actions that change the listing reassign
	 * folderItems, rebuild currentTrackNames and refresh the adapter in that order. Actions that
	 * change a mode set showModeToast and invalidate the menu, so onPrepareOptionsMenu redraws the
	 * icon and shows one confirming toast.
	 */
	@Override
	@SuppressWarnings("deprecation")
	public boolean onOptionsItemSelected(MenuItem item) {

		final TeldeFen application = (TeldeFen) getApplication();

		switch (item.getItemId()) {

			// The up arrow behaves like back but never exits, whatever prefBackButtonExit says.
			case android.R.id.home -> {
				handleBack(false);
				return true;
			}

			case R.id.about -> {
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setPositiveButton("OK", (dialog, whichButton) -> {
				});
				builder.create();
				final View info = View.inflate(this, R.layout.tips_layout, null);

				builder.setView(info);
				((TextView) info.findViewById(R.id.fpversion)).setText(String.format("Ver: %s Build %s", TeldeFen.packageInfo.versionName, TeldeFen.packageInfo.versionCode));
				((Button) (info.findViewById(R.id.email_button))).setOnClickListener(this::sendFeedbackEmail);

				builder.show();
				return true;
			}

			case R.id.addtag -> {
				SparseArray<String> tags = (new TagDatabase(application)).getTags();
				// When the free tag limit is reached an upgrade prompt with a tappable link is
				// shown; otherwise a dialog asks for the new tag's name.
				boolean isLimited = TagDatabase.isLimited(tags);
				if (isLimited) {
					TextView textView = (TextView) (new AlertDialog.Builder(this)
							.setMessage(Html.fromHtml(this.getResources().getString(R.string.popup_upgrade_pro) + " <a href=\"https://play.google.com/store/apps/details?id=com.folderplayerpro\"> Folder Player Pro</a>"))
							.setNegativeButton(R.string.fd_cancel, (dialog, which) -> {
							}).show()).findViewById(android.R.id.message);
					textView.setMovementMethod(LinkMovementMethod.getInstance());
				} else {
					final EditText edittext = new EditText(this);
					new AlertDialog.Builder(this)
							.setTitle(R.string.menu_addtag_pro)
							.setView(edittext)
							.setNeutralButton("Import", this::openImportPicker)
							.setPositiveButton("Ok", (dialog, whichButton) -> {

								Editable value = edittext.getText();
								TagDatabase db = new TagDatabase(application);
								db.addTag(value.toString());
								try {
									// After a tag is added, the home folder is listed again and
									// currentTrackNames rebuilt before the refresh; a listing
									// failure is only logged, and the old rows stay.
									FPService.folderItems = TeldeFen.listFolder(application, Prefs.getString("prefHomeDir"), TeldeFen.tagsEnabled, 15);
									currentTrackNames = new ArrayList<>(FPService.folderItems.keySet());
								} catch (Exception e) {
									TeldeFen.log(e.getMessage());
								}
								notifyListChanged();
								Log.d("TeldeFen", "notifyDataSetChanged, addTag");

							}).setNegativeButton(R.string.fd_cancel, (dialog, whichButton) -> {
								// Canceled.
							}).show();
				}
				return true;
			}

			case R.id.battery -> {
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setPositiveButton("OK", (dialog, whichButton) -> {
				});
				builder.setNeutralButton("Open Settings", (dialog, which) -> {
					// Opens the system screen that lists battery optimization exemptions, where
					// the user can exempt the app.
					Intent intent = new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
					startActivity(intent);
				});

				builder.create();

				final View info = View.inflate(this, R.layout.battery_optim, null);

				builder.setView(info);
				builder.show();
				return true;
			}

			case R.id.donate -> {

				final String donatePrompt = getResources().getString(R.string.popup_donate);
				final SpannableString s = new SpannableString(donatePrompt);
				Linkify.addLinks(s, Linkify.ALL);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				builder.setPositiveButton("OK", (dialog, whichButton) -> {
					// Canceled.
				});

				AlertDialog alert = builder.create();
				alert.setMessage(s);
				alert.show();

				// Make the textview clickable. Must be called after show()
				((TextView) alert.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
				return true;
			}

			case R.id.equalizer -> {
				try {
					startActivity(new Intent(getBaseContext(), FPEqualizer.class));
				} catch (Exception e) {
					TeldeFen.log(e.getMessage());
				}
				return true;
			}

			case R.id.exit -> {
				TeldeFen.log("Menu Shutdown");
				// State is saved before shutdownApp, because shutdownApp stops and releases the
				// player and stops the service.
				if (TeldeFen.fpService != null) {
					TeldeFen.fpService.saveState();
				}
				shutdownApp();
				return true;
			}

			case R.id.gopro -> {

				Intent gopro = new Intent(Intent.ACTION_VIEW);
				gopro.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.folderplayerpro"));
				startActivity(gopro);
				return true;
			}

			case R.id.header_button_repeat -> {
				// showModeToast makes onPrepareOptionsMenu show the repeat-mode toast when the
				// dismiss listener invalidates the menu, and it clears the flag afterwards.
				TeldeFen.showModeToast = true;
				Dialog repeatDialog = new RepeatDialog(this);
				repeatDialog.setOnDismissListener(this::refreshMenuOnDismiss);
				repeatDialog.show();
				return true;
			}

			// toggleShuffle reads and flips TeldeFen.shuffle; invalidating the menu lets
			// onPrepareOptionsMenu pick the matching shuffle icon.
			case R.id.header_button_shuffle -> {
				TeldeFen.showModeToast = true;
				toggleShuffle(this);
				invalidateOptionsMenu(); // to update the icon
				return true;
			}

			case R.id.homedir -> {

				// backToRoot is cleared and the path set to prefHomeDir before listing. If that
				// setting is not a directory, the path still changes but the old rows remain.
				backToRoot = false;
				FPService.path = Prefs.getString("prefHomeDir");

				File currentFolder = new File(FPService.path);

				try {
					if (currentFolder.isDirectory()) {
						FPService.folderItems = TeldeFen.listFolder(application, currentFolder.getPath(), TeldeFen.tagsEnabled, 15);
						currentTrackNames = new ArrayList<>(FPService.folderItems.keySet());
						TeldeFenActivity.updatePathText(currentFolder.getPath(), pathInfoView);
						TeldeFen.fpService.watchFolder(currentFolder.getPath());
					}
				} catch (Exception e) {
					TeldeFen.log(e.getMessage());
				}

				// The where-was-I button appears only when something is active and it plays in
				// another folder; it leads back to playingInPath.
				if (FPService.path.equals(FPService.playingInPath) || FPService.activeItemPath.isEmpty()) {
					whereWasIButton.setVisibility(View.INVISIBLE);
				} else {
					whereWasIButton.setVisibility(View.VISIBLE);
				}

				hideBatchDeleteView();

				notifyListChanged();
				Log.d("TeldeFen", "notifyDataSetChanged, homedir");
				return true;
			}

			case R.id.prefs -> {
				try {
					startActivity(new Intent(getBaseContext(), Settings.class));
				} catch (Exception e) {
					TeldeFen.log(e.getMessage());
				}
				return true;
			}

			case R.id.review -> {

				Intent marketIntent = new Intent(Intent.ACTION_VIEW);
				marketIntent.setData(Uri.parse("market://details?id=com.teldefen"));
				startActivity(marketIntent);
				return true;
			}

			case R.id.search -> {
				onSearchRequested();
				return true;
			}

			case R.id.sleep -> {

				// The names and values arrays are parallel, so index which picks the value for the
				// chosen name; -1 leaves no row preselected.
				String[] resIntervalNames = getResources().getStringArray(R.array.settingsSleepTimerNames);
				final int[] resIntervals = getResources().getIntArray(R.array.settingsSleepTimerValues);

				AlertDialog.Builder builder;
				builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.settings_SleepTimerPref_title);

				builder.setSingleChoiceItems(resIntervalNames, -1, (dialog, which) -> applySleepTimer(resIntervals, dialog, which));

				builder.create().show();
				return true;
			}

			case R.id.sort -> {

				Dialog sortDialog = new SortDialog(this);
				sortDialog.setOnDismissListener(this::refreshMenuOnDismiss);
				sortDialog.show();
				return true;
			}

			case R.id.speed -> {
				String[] speedNames = getResources().getStringArray(R.array.settingsSpeedNames);
				// Speeds are in hundredths; 100 is normal.
				final int[] speedValues = getResources().getIntArray(R.array.settingsSpeedValues);

				// Add custom speed as the last one
				if (Prefs.getInt("prefSpeedCustom") > 0) {
					// A stored custom speed replaces the last entry, both its label and its value:
					// prefSpeedCustom 125 shows "Custom (x 1.25)" with the value 125.
					speedNames[speedValues.length - 1] = String.format("Custom (x %.2f)", Prefs.getInt("prefSpeedCustom") / 100.0F);
					speedValues[speedValues.length - 1] = Prefs.getInt("prefSpeedCustom");
				}

				AlertDialog.Builder builder;
				builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.menu_speed);
				// The current prefSpeed is preselected by looking it up in the values array.
				builder.setSingleChoiceItems(speedNames, TeldeFen.indexOf(speedValues, Prefs.getInt("prefSpeed")), (dialog, which) -> {

					if (speedNames[which].startsWith("Custom")) { // custom prompt

						AlertDialog.Builder alert = new AlertDialog.Builder(this);

						alert.setTitle("Enter a number");

						final EditText input = new EditText(this);
						input.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
						input.setText(String.valueOf(Prefs.getInt("prefSpeed") / 100.0));
						alert.setView(input);

						alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface prompt, int whichButton) {
								try {
									// The typed factor is turned into hundredths: "1.5" gives 150
									// and "0.85" gives 85. Invalid text leaves both preferences
									// unchanged, yet the settings are still saved and a started
									// player is still restarted.
									int speed = Math.round(100 * Float.parseFloat(input.getText().toString()));

									Prefs.setInt("prefSpeedCustom", speed);
									Prefs.setInt("prefSpeed", speed);
								} catch (NumberFormatException e) {
									TeldeFen.log(e.getMessage());
								}

								// Saves the changed speed preferences through FPService.savePrefs;
								// a started player is then paused and started again.
								FPService.savePrefs(TeldeFenActivity.this);

								CrossFadePlayer player = FPService.mediaPlayer;
								if (player != null && player.started) {
									player.pause(false);
									FPService.mediaPlayer.start();
								}

								// The list dialog closes 500 ms later on a separate thread, so the
								// selected radio button stays visible for that long.
								new Thread(() -> dismissAfterDelay(dialog)).start();
							}
						});

						alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface prompt, int whichButton) {
								// Canceled.
							}
						});

						alert.show();

					} else {

						// A preset speed also resets prefSpeedCustom to -1, which removes the
						// custom entry from the list the next time it opens, since only positive
						// custom values are added.
						Prefs.setInt("prefSpeed", speedValues[which]);
						Prefs.setInt("prefSpeedCustom", -1);

						FPService.savePrefs(TeldeFenActivity.this);

						CrossFadePlayer player = FPService.mediaPlayer;
						if (player != null && player.started) {
							player.pause(false);
							FPService.mediaPlayer.start();
						}

						new Thread(() -> dismissAfterDelay(dialog)).start();
					}

				});

				builder.create().show();
				return true;
			}

			case R.id.stopstart -> {
				CrossFadePlayer cfp = FPService.mediaPlayer;
				if (cfp != null) {
					// Playing pauses and tells the scrobbler it stopped. When paused, the current
					// item resumes, or, without one, a new MediaItem is built from activeItemPath.
					// Without a player nothing is played and the list is only refreshed.
					if (cfp.isPlaying()) {
						FPService.mediaPlayer.pause(true);
						TeldeFen.fpService.notifyScrobblerStopped(true);
					} else if (FPService.currentItem != null) {
						TeldeFen.fpService.playItem(FPService.currentItem);
					} else {
						TeldeFen.fpService.playItem(new MediaItem(new File(FPService.activeItemPath), TeldeFen.tagsEnabled));
					}
				}

				notifyListChanged();
				Log.d("TeldeFen", "notifyDataSetChanged, stopstart");
				return true;
			}

		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Ends the app. It rewires the widgets' play buttons to a broadcast that starts the app and
	 * plays, stops and releases the player, stops the notification and the service, then finishes
	 * and removes the task. terminateApp is set last; onStop and onDestroy run after this returns,
	 * so they see it set and tear down fully.
	 */
	public void shutdownApp() {

		try {

			// Every widget gets the same broadcast PendingIntent. FLAG_UPDATE_CURRENT replaces the
			// extras of an existing one, and FLAG_IMMUTABLE is required on newer API levels. A
			// failure at any widget is logged and skips the rest of the widget updates.
			Intent playIntent = new Intent(getBaseContext(), FPWidgetProvider41reg.class);
			playIntent.setAction("com.teldefen.widget.START_FP_AND_PLAY");
			PendingIntent playPendingIntent = PendingIntent.getBroadcast(getBaseContext(), 0, playIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			FPService.widgetView41reg.setOnClickPendingIntent(R.id.play_button, playPendingIntent);
			FPService.widgetView51reg.setOnClickPendingIntent(R.id.play_button, playPendingIntent);
			FPService.widgetView51bck.setOnClickPendingIntent(R.id.play_button, playPendingIntent);
			FPService.widgetView31bck.setOnClickPendingIntent(R.id.play_button, playPendingIntent);

			FPService.appWidgetManager.updateAppWidget(FPService.widgetName41reg, FPService.widgetView41reg);
			FPService.appWidgetManager.updateAppWidget(FPService.widgetName51reg, FPService.widgetView51reg);
			FPService.appWidgetManager.updateAppWidget(FPService.widgetName51bck, FPService.widgetView51bck);
			FPService.appWidgetManager.updateAppWidget(FPService.widgetName31bck, FPService.widgetView31bck);

		} catch (Exception e) {
			TeldeFen.log(e.getMessage());
		}

		// The player is released and the static reference cleared, so later code that checks
		// mediaPlayer for null creates a new one.
		if (FPService.mediaPlayer != null) {
			if (FPService.mediaPlayer.started) {
				TeldeFen.log("Stopping for shutdown");
				TeldeFen.lastSaveTime = 0; // the stop saves the final position, which the save just before must not hold back
				FPService.mediaPlayer.stop(true);
				TeldeFen.fpService.notifyScrobblerStopped(true);
			}
			FPService.mediaPlayer.release();
			FPService.mediaPlayer = null;
		}

		TeldeFen.log("Unregistering Service Receiver ...");
		if (FPService.notificationManager != null) FPService.notificationManager.stopNotification();

		// The service is stopped through its own context; finishAndRemoveTask then closes this
		// activity and drops it from recents.
		TeldeFen.fpService.stopService(new Intent(this, FPService.class));
		TeldeFen.log("stopping Service");

		finishAndRemoveTask();
		TeldeFen.log("finish and remove");

		terminateApp = true;
	}

	/**
	 * Stops a started player, clears keep-screen-on and removes any overlays still attached; it
	 * also unregisters both receivers and unbinds. Only when terminateApp is set are the service's
	 * resources released and the service stopped; plain recreation leaves it running. A kill check
	 * is posted one second later.
	 */
	@Override
	protected void onDestroy() {

		if (FPService.mediaPlayer != null) {
			if (FPService.mediaPlayer.started) {
				FPService.mediaPlayer.stop(false);
			}
		}

		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// removeViewImmediate is used only on attached views, since the WindowManager throws for a
		// view that is not added.
		if (whereWasIButton != null && whereWasIButton.isAttachedToWindow()) {
			windowManager.removeViewImmediate(whereWasIButton);
		}

		if (queueCountButton != null && queueCountButton.isAttachedToWindow()) {
			windowManager.removeViewImmediate(queueCountButton);
		}

		if (sleepTimerView != null && sleepTimerView.isAttachedToWindow()) {
			windowManager.removeViewImmediate(sleepTimerView);
		}

		TeldeFen.log("onDestroy: Destroying process, terminateApp is " + terminateApp);
		// Both receivers may be unregistered here even if onResume never ran; the exception is
		// swallowed in that case.
		try {
			TeldeFen.log("onDestroy: ... unregistering ...");
			unregisterReceiver(serviceReceiver);
			unregisterReceiver(powerReceiver);
		} catch (Exception ignored) {
		}

		try {
			// The service is shut down only on a real exit; plain recreation only unbinds and
			// leaves it running.
			if (serviceConnection != null && !terminateApp) unbindService(serviceConnection);
			if (serviceConnection != null && terminateApp) {

				if (TeldeFen.fpService != null) TeldeFen.fpService.releaseResources();

				unbindService(serviceConnection);
				TeldeFen.log("onDestroy: Unbinding FPA");
				if (TeldeFen.fpService != null) {
					TeldeFen.fpService.stopService(new Intent(getApplicationContext(), FPService.class));
					TeldeFen.log("StopService service");
				}
			}
		} catch (Exception e) {
			TeldeFen.log(e.getMessage());
		}
		super.onDestroy();
		// The kill check runs 1 s after destruction on this thread's looper; forceKillService does
		// nothing unless terminateApp is set on API 27 to 29.
		Handler handler = new Handler();

		handler.postDelayed(TeldeFenActivity::forceKillService, 1000);
	}

	/**
	 * class for receiving broadcast from FPService
	 */
	public class FPServiceReceiver extends BroadcastReceiver {

		/**
		 * Receives the refresh, start-song, song-completed, all-completed and shutdown broadcasts
		 * sent under the package name, plus the external music-status action. The batch-delete
		 * bar's text is refreshed first for every one of them.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

			showBatchDeleteInfo();

			TeldeFen application = (TeldeFen) TeldeFenActivity.this.getApplication();

			// refresh relists the current folder when it is a directory, then refreshes the list;
			// a tag or playlist path therefore only refreshes the existing rows.
			if (intent.getAction().equals(TeldeFen.packageInfo.packageName + ".refresh")) {

				File currentFolder = new File(FPService.path);

				try {
					if (currentFolder.isDirectory()) {

						FPService.folderItems = TeldeFen.listFolder(application, currentFolder.getPath(), TeldeFen.tagsEnabled, 15);
						currentTrackNames = new ArrayList<>(FPService.folderItems.keySet());

						TeldeFenActivity.updatePathText(currentFolder.getPath(), pathInfoView);

					}
				} catch (Exception e) {
					TeldeFen.log(e.getMessage());
				}

				notifyListChanged();

			}

			if (intent.getAction().equals(TeldeFen.packageInfo.packageName + ".service.action.startsong")) {
				// Start-song broadcasts closer than 300 ms are dropped: with the last one at 10
				// 000 ms, one at 10 200 ms is ignored and one at 10 350 ms is handled.
				long millis = System.currentTimeMillis();
				if (millis - TeldeFen.lastStartSongTime < 300) return;
				TeldeFen.lastStartSongTime = millis;

				Log.d("TeldeFen", "Received com.teldefen.service.action.startsong");

				// The extras travel as arg1 and arg2 of the progress message; ProgressHandler
				// reads only the message's what, the drawing width.
				int activeItem = intent.getIntExtra("ActiveItem", -1);
				int activeItemInFolder = intent.getIntExtra("ActiveItemInFolder", 0);

				View focusedView = getCurrentFocus();
				if (TeldeFen.getMainActivity() == null) {
					TeldeFen.mainActivity = TeldeFenActivity.this;
				}

				DisplayMetrics displaymetrics = new DisplayMetrics();
				WindowManager wm;
				wm = (WindowManager) getSystemService(WINDOW_SERVICE);
				wm.getDefaultDisplay().getMetrics(displaymetrics);

				// The progress width is the focused view's width when there is one, else the
				// screen width; the message then subtracts the 36 dp margin.
				application.progressWidth = (focusedView != null) ? focusedView.getWidth() : displaymetrics.widthPixels;

				FileListAdapter adapter = (FileListAdapter) trackList.getAdapter();
				progressHandler.sendMessage(Message.obtain(progressHandler, application.progressWidth - (int) (density * 36.0F), activeItem, activeItemInFolder, null));

				// select top folder item in location - if it's not root
				if (!FPService.path.equals("/")) {
					TeldeFenActivity.updatePathText(FPService.path, pathInfoView);
				}

				// With animations on, the list is not refreshed here, which leaves the running
				// item animation alone.
				if (!animateItems) {
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					TeldeFen.log("notifyDataSetChanged, BroadcastReceiver");
				}

			} else if (intent.getAction().equals(TeldeFen.packageInfo.packageName + ".service.action.completedallsongs")) {

				// After the last song, the active index is cleared and the progress reset, the app
				// bar is expanded and the list refreshed so no row shows as playing.
				application.setActiveIndex(-1);
				TeldeFen.invalidateProgress(true);
				application.refreshState(true);
				AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appbarlayout);
				if (appBarLayout != null) appBarLayout.setExpanded(true);
				notifyListChanged();

				Log.d("TeldeFen", "notifyDataSetChanged, completedallsongs");

			} else if (intent.getAction().equals(TeldeFen.packageInfo.packageName + ".service.action.completedsong")) {

				TeldeFenActivity.updatePathText(FPService.path, pathInfoView);
				notifyListChanged();
				Log.d("TeldeFen", "notifyDataSetChanged, completedsong");

			} else if (intent.getAction().equals("net.jjc1138.android.scrobbler.action.MUSIC_STATUS")
					&& !intent.getBooleanExtra("playing", true)) {
				notifyListChanged();
				Log.d("TeldeFen", "UI: scrobbler.action: notifyDataSetChanged, notifyStopped");
			} else if (intent.getAction().equals(TeldeFen.packageInfo.packageName + ".shutdown")) {
				Log.d("TeldeFen", "request to shutdown");
				if (TeldeFen.fpService != null) TeldeFen.fpService.saveState();
				shutdownApp();
			}
		}
	}

	/**
	 * Shows the remaining sleep time while FPService.sleepTimerEnd lies in the future and hides
	 * the bar once it has passed.
	 */
	void updateSleepTimerView() {

		// Old messages are removed before reposting, so callers such as onResume and
		// applySleepTimer cannot start a second one-second chain.
		if (FPService.sleepTimerEnd > System.currentTimeMillis()) {
			sleepHandler.removeMessages(0);
			sleepHandler.sendEmptyMessageDelayed(0, 1000);

			TextView tv = (TextView) sleepTimerView.findViewById(R.id.stTime);

			long millis = FPService.sleepTimerEnd - System.currentTimeMillis();
			long seconds = millis / 1000;

			// Whole seconds left, as minutes and zero-padded seconds: 95 400 ms gives 95 s and
			// "1:35 sec".
			tv.setText(String.format("%d:%02d sec", (int) (seconds / 60), (int) (seconds % 60)));

			sleepTimerView.setVisibility(View.VISIBLE);
		} else {
			if (sleepTimerView.isShown()) {
				sleepTimerView.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Main-looper handler whose message what carries the drawing width in pixels. Each tick erases
	 * and redraws the shared progress bitmap: the full grey bar, the played part in the accent
	 * colour, total time on the right and position on the left. While playback is recent it
	 * reposts itself every 500 ms.
	 */
	static class ProgressHandler extends Handler {

		WeakReference adapterRef;
		WeakReference appRef;

		ProgressHandler(FileListAdapter adapter, TeldeFen app) {
			super(Looper.getMainLooper());
			adapterRef = new WeakReference<>(adapter);
			appRef = new WeakReference<>(app);
		}

		/**
		 * Scrolls to the active track only while the list shows the folder it plays from;
		 * otherwise the scroll position is left alone.
		 */
		private static void scrollLater() {
			DisplayMetrics displaymetrics = new DisplayMetrics();
			if (TeldeFen.getMainActivity() != null) {

				TeldeFen.getMainActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

				if (FPService.path.equals(FPService.playingInPath) && !FPService.activeItemPath.isEmpty()) {
					TeldeFenActivity.scrollToTrack(currentTrackNames.indexOf(FPService.activeItemPath), displaymetrics);
				}

			}
		}

		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			if (!isResumed) return; // no progress updates while the activity is not in view

			if (TeldeFen.getMainActivity() == null || TeldeFen.getMainActivity().getProgressBitmap() == null) return;

			// The message width is forced to the bitmap's width, so drawing always covers exactly
			// the bitmap whatever width the sender used.
			if (msg.what != TeldeFen.getMainActivity().getProgressBitmap().getWidth()) {
				msg.what = TeldeFen.getMainActivity().getProgressBitmap().getWidth();
			}

			CrossFadePlayer player = FPService.mediaPlayer;
			if (player != null) {

				long position = player.getPosition();
				int fullDuration = FPService.mediaPlayer.getAdjustedDuration();

				// A player that has not started reports position 0; the saved songPosition is
				// shown instead when it lies strictly between 0 and the duration.
				if (!FPService.mediaPlayer.started && position == 0) {
					long songPos = FPService.songPosition;
					if (songPos < fullDuration && songPos > 0) {
						position = songPos;
					}
				}

				// time stretch
				double adjustedDuration = (double) fullDuration * Prefs.getInt("prefSpeed") * 0.01;

				// divider is the x coordinate, in pixels, where the played part of the bar ends;
				// the filled part is drawn from 0 up to it.
				long divider = 1;

				// Positions under 30 ms count as 1 ms, so a barely started track is not drawn as
				// empty.
				if (position < 30) {
					position = 1;
				}

				long scaled;
				// Durations under 30 ms, including 0, skip the division and draw a 1 px fill.
				if (FPService.mediaPlayer.getAdjustedDuration() < 30) { // safeguard against 0
					scaled = 1;
				} else {
					// The played fraction times the width: 1000 px, position 60 000 ms and
					// adjusted duration 240 000 ms give 250 px.
					scaled = Math.round(msg.what * position * 1.0 / adjustedDuration);
				}
				// Fills under 3 px are kept at 1 px; from 3 px on the scaled value is used.
				if (scaled >= 3) divider = scaled;

				if (progressCanvas == null || TeldeFen.progressBitmap == null) {
					TeldeFen.log("canvas or pbar are null");
					progressCanvas = new Canvas(TeldeFen.getMainActivity().getProgressBitmap());
				}

				if (progressPaint == null) {
					TeldeFen.log("paint is null");
					progressPaint = new Paint();
				}

				// The whole bitmap is cleared each tick, so nothing from the last frame survives.
				TeldeFen.progressBitmap.eraseColor(Color.TRANSPARENT);

				progressPaint.setColor(0xff9e9e9e);

				// The track bar is 20 dp tall and centred vertically. With a 32 dp bitmap at
				// density 2 (64 px), centerY is 32 and the bar spans 12 to 52 px.
				int centerY = TeldeFen.progressBitmap.getHeight() / 2;
				int deltaY = (int) (density * 10.0F);

				float top = centerY - deltaY;
				float bottom = centerY + deltaY;
				// Background bar over the full width; the played part is then drawn on top of it
				// unless the position equals the adjusted duration.
				progressCanvas.drawRect(0.0F, top, msg.what, bottom, progressPaint);

				progressPaint.setColor(0xDDDDDDDD);
				if (position != adjustedDuration) {
					progressPaint.setColor(accentColor);
					progressCanvas.drawRect(0.0F, top, divider, bottom, progressPaint);
				}

				// total song duration
				Paint textPaint = new Paint();
				textPaint.setColor(Color.BLACK);
				textPaint.setTypeface(Typeface.DEFAULT_BOLD);

				textPaint.setAntiAlias(true);
				textPaint.setTextSize((int) (density * 12.0F));

				// stretch total when speeding or slowing down
				double totalSeconds = (int) adjustedDuration / 1000;
				double totalMinutes = totalSeconds * 1.0 / 60.0;
				int min = (int) Math.floor(totalMinutes);
				// Worked example: an adjusted duration of 245 500 ms becomes 245 whole seconds, so
				// min is 4 and seconds is 245 − 240 = 5, shown as "4:05".
				int seconds = (int) (totalSeconds - Math.floor(totalMinutes) * 60.0);

				String howmuch = min + ":" + ((seconds < 10) ? "0" : "") + seconds;

				// Rough text width of 6 px per character times density, plus 5: "4:05" at density
				// 2 takes 4 × 6 × 2 + 5 = 53 px from the right edge.
				int widthOfTotal = (int) (howmuch.length() * 6 * density) + 5;

				// Totals of 1000 minutes or more, or negative ones, are not drawn.
				if (min < 1000 && min >= 0) {
					// draw total song time
					progressCanvas.drawText(howmuch, msg.what - widthOfTotal, (int) (density * 20.0F), textPaint);
				}

				// current song position
				int positionSeconds = (int) Math.ceil(position * 1.0 / 1000.0);
				// Seconds round up: 61 200 ms gives 62 s, so positionMin is 1 and positionSec is
				// 2.
				int positionMin = (int) Math.floor(positionSeconds * 1.0 / 60.0);
				int positionSec = positionSeconds - positionMin * 60;

				// near the end show the total seconds
				if (!(adjustedDuration - position < 3000.0)) {
					// Outside the last 3 s the position's own seconds are used. Inside them
					// seconds keeps the total's value: adjusted 245 500 and position 243 000 give
					// positionMin 4 and "4:05".
					seconds = positionSec;
				}

				// Same zero padding as the total: 1 min 2 s is "1:02".
				String current = positionMin + ":" + ((seconds < 10) ? "0" : "") + seconds;

				// The position is drawn unless it equals the adjusted duration; the minute limit
				// drops absurd values.
				if (position != adjustedDuration && positionMin < 900000) {
					// draw current song time
					progressCanvas.drawText(current, 4.0F, (int) (density * 20.0F), textPaint);
				}

				boolean doAdd;
				// slow down the repaints
				long cMil = System.currentTimeMillis();
				// Ticks within 166 ms of the last repaint do not repost, so when two chains run at
				// once, the second tick is dropped and only one chain continues.
				if (cMil - TeldeFen.lastRepaintTime < 166) {
					doAdd = false;
				} else {
					TeldeFen.lastRepaintTime = cMil;
					doAdd = true;
				}

				// lastPlayingTime follows a started player, so ticks continue for up to 5 s after
				// a pause, which lets the final position get drawn.
				if (FPService.mediaPlayer.started) TeldeFen.lastPlayingTime = cMil;

				// keep updating the progress line
				if (cMil - TeldeFen.lastPlayingTime < 5000 && doAdd) {
					// The repost keeps the width in what and arrives 500 ms later.
					Message m = Message.obtain(progressHandler, msg.what, 0, 0, null);
					progressHandler.sendMessageDelayed(m, 500);
				}

				// after clicking on something, clear the focus and reselect song (scroll to position)
				if (needsRepaint) {
					trackList.clearFocus();
					trackList.postDelayed(
							ProgressHandler::scrollLater,
							500);
					needsRepaint = false;
				} else if (FPService.mediaPlayer.started) {
					// During playback the view showing the bitmap is invalidated, so the freshly
					// drawn pixels appear on screen.
					View progressView = TeldeFen.progressView;
					if (progressView != null) {
						progressView.invalidate();
						TeldeFen.progressView.requestLayout();
					}
				}

			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);

		// When tipsCounter is 0 the two tutorial popups are scheduled and permissionRequested ends
		// up true; otherwise it stays false.
		permissionRequested = false;

		// show tips after confirming all permissions
		if (TeldeFen.tipsCounter.intValue() == 0) {

			TipsHandler tHandler = new TipsHandler();
			tHandler.sendEmptyMessageDelayed(1, 0);
			tHandler.sendEmptyMessageDelayed(2, 3000);
			permissionRequested = true;

		}

	}

	private void onPermissionWarningOk(DialogInterface dialog, int which) {
		processingAllPermissions();
	}

	/**
	 * After the user approves the system delete, the selected file's row is removed from the
	 * listing; a refusal leaves the list as it was and shows a toast.
	 */
	private void onDeleteFileResult(ActivityResult res) {
		if (res.getResultCode() == Activity.RESULT_OK) {
			if (TeldeFen.selectedFile != null) {
				TeldeFen.fpService.removeFolderItem(TeldeFen.selectedFile);
			}
			notifyListChanged();
		} else {
			Toast.makeText(this, "File NOT deleted", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The folder picker returns RESULT_PATH. The new shortcut item is added to dirShortcuts,
	 * created on first use, and the home folder is relisted so the shortcut row appears. The
	 * shortcut list is then saved.
	 */
	private void onShortcutResult(ActivityResult res) {
		if (res.getResultCode() == Activity.RESULT_OK) {

			String path = res.getData().getStringExtra("RESULT_PATH");
			if (FPService.dirShortcuts == null) {
				FPService.dirShortcuts = new Vector<>();
			}
			MediaItem item = new MediaItem(path, TeldeFen.tagsEnabled);
			item.isShortcut = true;
			FPService.dirShortcuts.add(item);

			try {
				FPService.folderItems = TeldeFen.listFolder(getApplicationContext(), Prefs.getString("prefHomeDir"), TeldeFen.tagsEnabled, 15);
				currentTrackNames = new ArrayList<>(FPService.folderItems.keySet());
			} catch (Exception e) {
				TeldeFen.log(e.getMessage());
			}

			FPService.saveDirShortcuts(getApplicationContext());
			notifyListChanged();
		}
	}

	private void onDeleteFolderResult(ActivityResult res) {
		if (res.getResultCode() == Activity.RESULT_OK) {
			// With system approval granted, the delete runs again. A folder that still exists
			// afterwards is added to deletedDirs, which hides it, and the state is saved.
			deleteRecursively(TeldeFen.selectedFile);
			if (TeldeFen.selectedFile.exists()) {

				FPService.deletedDirs.add(TeldeFen.selectedFile.getPath());
				Toast.makeText(getApplicationContext(), "Cant delete empty folder. Marking as hidden", Toast.LENGTH_SHORT).show();

				if (TeldeFen.fpService != null) {
					TeldeFen.fpService.saveState();
				}
			}

			// The refresh broadcast makes FPServiceReceiver relist the current folder.
			sendBroadcast(new Intent(TeldeFen.packageInfo.packageName + ".refresh"));

		} else {
			Toast.makeText(this, "Folder NOT deleted", Toast.LENGTH_SHORT).show();
		}
		// scannedUris is cleared in both branches, so the next delete starts a fresh URI batch.
		FPService.scannedUris = null;
	}

	/**
	 * On API 30 and up, files a direct delete cannot remove are gathered for one system delete request. Each increments
	 * pendingDeleteCount and is scanned, and the scan callback collects its content URI. The
	 * direct delete is still tried for every file and folder; a failure is only logged.
	 */
	void deleteRecursively(File folder) {

		// Descends into every child first, so files go before their folder and the folder delete
		// at the end can succeed.
		if (folder.isDirectory()) {
			File[] files = folder.listFiles();
			for (File child : files) {
				deleteRecursively(child);
			}
		} else if (folder.delete()) {
			return; // deleted directly: only files that resist are left for the system's delete request
		} else {
			// A file that resists a direct delete is counted and scanned; collectDeleteUri
			// receives its content URI. Below API 30 there is no system delete request, so such
			// files stay.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				pendingDeleteCount++;
				MediaScannerConnection.scanFile(getApplicationContext(), new String[]{folder.getAbsolutePath()}, null,
						this::collectDeleteUri);
			}
		}
		// Runs for folders and for files a direct delete refused, giving each a second attempt;
		// failure is only logged.
		if (!folder.delete()) TeldeFen.log("NOT deleted");
	}

	/**
	 * Scan callback for one file. When scannedUris holds as many URIs as pendingDeleteCount, the
	 * loading dialog closes and one system delete request covers them all.
	 */
	private void collectDeleteUri(String path, Uri uri) {
		if (FPService.scannedUris == null) FPService.scannedUris = new ArrayList<>();

		FPService.scannedUris.add(uri);
		// Example: three resisting files make pendingDeleteCount 3; the first two callbacks only
		// collect, and the third launches the request.
		if (pendingDeleteCount == FPService.scannedUris.size()) {
			LoadingDialog.dismiss();

			PendingIntent pi = MediaStore.createDeleteRequest(getApplicationContext().getContentResolver(), FPService.scannedUris);
			IntentSenderRequest isr = new IntentSenderRequest.Builder(pi).build();

			deleteFolderLauncher.launch(isr);
		}
	}

	private void onMoveResult(ActivityResult res) {

		if (res.getResultCode() == Activity.RESULT_OK) {

			String path = res.getData().getStringExtra("RESULT_PATH");

			// The move only proceeds if the selected file still exists; otherwise nothing changes
			// and the list is not refreshed.
			if (!TeldeFen.selectedFile.exists()) return;

			// switch to another song if the active one has been moved away
			if (!FPService.activeItemPath.isEmpty()) {
				// When the moved file is the active one and is playing, playback moves to the next
				// key in activeItems. songPos is reset in either case.
				if (FPService.folderItems != null && FPService.folderItems.get(FPService.activeItemPath) != null
						&& FPService.folderItems.get(FPService.activeItemPath).getPath().equals(TeldeFen.selectedFile.getPath())) {

					// Only a started player with no currentItem moves on: it stops and plays the
					// key after the moved file in activeItems, which also becomes activeItemPath.
					if (FPService.mediaPlayer != null && FPService.mediaPlayer.started) {
						TeldeFen.progressBitmap = null;
						progressCanvas = null;
						try {
							if (FPService.currentItem == null) {
								FPService.mediaPlayer.stop(false);
								FPService.songPosition = 0;
								TeldeFen.log("songpos reset 1");
								TeldeFen.fpService.playItem(FPService.activeItems.get(TeldeFen.nextKey(FPService.activeItemPath, FPService.activeItems)));
								FPService.activeItemPath = TeldeFen.nextKey(FPService.activeItemPath, FPService.activeItems);
								TeldeFen.log("activeItemPath set to (1) " + FPService.activeItemPath);
							}
						} catch (Exception e) {
							TeldeFen.log(e.getMessage());
						}
					}
					FPService.songPosition = 0;
					TeldeFen.log("songpos reset 2");
				}
			}

			try {

				// The target keeps the file's name inside the chosen folder: "/sdcard/Music" and
				// "a.mp3" give "/sdcard/Music/a.mp3".
				String target = path + "/" + TeldeFen.selectedFile.getName();
				TeldeFen.log("moving to: " + target + " from: " + TeldeFen.selectedFile);

				try {
					// Only a successful move removes the row from the listing. An exception
					// returns before lastMovedFileDir is set or the list refreshed.
					if (!fileops.FileMover.move(TeldeFen.selectedFile, new File(target), getApplicationContext())) {
						TeldeFen.log("Move Failed");
					} else {
						TeldeFen.fpService.removeFolderItem(TeldeFen.selectedFile);
					}
				} catch (Exception e) {
					TeldeFen.log(e.getMessage());
					return;
				}

				// The destination is remembered in FPService.lastMovedFileDir.
				FPService.lastMovedFileDir = path;
			} catch (Exception e) {

				Log.d("TeldeFen", e.getMessage());
				Toast.makeText(this, "Permission Denied", Toast.LENGTH_SHORT).show();
			}

			notifyListChanged();

			Log.d("TeldeFen", "notifyDataSetChanged, onActivityResult");

		}

	}

	/**
	 * Same as onMoveResult without any listing or playback change, since the original stays in
	 * place.
	 */
	private void onCopyResult(ActivityResult res) {
		if (res.getResultCode() == Activity.RESULT_OK) {

			String path = res.getData().getStringExtra("RESULT_PATH");
			if (!TeldeFen.selectedFile.exists()) return;

			try {

				String target = path + "/" + TeldeFen.selectedFile.getName();
				TeldeFen.log("copying to: " + target + " from: " + TeldeFen.selectedFile);

				try {
					if (!fileops.FileMover.copy(TeldeFen.selectedFile, new File(target), getApplicationContext())) {
						TeldeFen.log("Copying Failed");
					}
				} catch (Exception e) {
					TeldeFen.log(e.getMessage());
					return;
				}

				FPService.lastMovedFileDir = path;
			} catch (Exception e) {

				Log.d("TeldeFen", e.getMessage());
				Toast.makeText(this, "Permission Denied", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Keeps access to the chosen tree URI: the grant is made persistable so it survives restarts,
	 * and the URI is stored in prefExtCardPermSetFor, which stops onCreate from asking again.
	 */
	private void onPermissionResult(ActivityResult res) {
		if (res.getResultCode() == Activity.RESULT_OK) {

			Intent data = res.getData();

			try {
				Uri treeUri = data.getData();

				TeldeFen.log("Receiving Permission confirmation for " + DocumentFile.fromTreeUri(this, treeUri).getName());
				grantUriPermission(getPackageName(), treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

				int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
				getContentResolver().takePersistableUriPermission(treeUri, takeFlags);

				Prefs.setString("prefExtCardPermSetFor", treeUri.toString());
				FPService.savePrefs(this);

			} catch (Exception e) {

				Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();

			}
		}
	}

	/**
	 * Result of the batch system delete. Approval closes the batch bar, and the collected URIs are
	 * cleared either way.
	 */
	private void onDeleteResult(ActivityResult res) {

		if (res.getResultCode() == Activity.RESULT_OK) {
			hideBatchDeleteView();
		} else {
			Toast.makeText(this, "File NOT deleted", Toast.LENGTH_SHORT).show();
		}
		FPService.scannedUris = null;
	}

	private void onImportResult(ActivityResult res) {
		if (res.getResultCode() == Activity.RESULT_OK) {

			Uri uri = res.getData().getData();
			try {
				// The file descriptor is opened and closed around the import, while the tags are
				// read from a separate input stream.
				ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(uri, "r");

				TagDatabase tagDb = new TagDatabase(this);
				tagDb.importTags(getContentResolver().openInputStream(uri));

				parcelFileDescriptor.close();
				// The home folder is relisted after the import and currentTrackNames rebuilt; any
				// failure is logged, and the list is still refreshed.
				FPService.folderItems = TeldeFen.listFolder(getBaseContext(), Prefs.getString("prefHomeDir"), TeldeFen.tagsEnabled, 15);
				currentTrackNames = new ArrayList<>(FPService.folderItems.keySet());

			} catch (Exception e) {
				TeldeFen.log(e.getMessage());
			}
			notifyListChanged();
		}
	}

	/**
	 * Writes one line per tag name followed by one line per tagged file path. A tag "Road" with
	 * two files gives "Road", "/a.mp3", "/b.mp3". A cancelled picker or null data writes nothing,
	 * and an IOException is only logged.
	 */
	private void onExportResult(ActivityResult res) {

		if (res.getResultCode() == Activity.RESULT_OK && res.getData() != null) {
			Uri uri = res.getData().getData();
			try {
				ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri, "w");

				if (pfd != null) {

					FileOutputStream fout = new FileOutputStream(pfd.getFileDescriptor());

					TagDatabase tagDb = new TagDatabase(getBaseContext());
					SparseArray<String> tags = tagDb.getTags();

					// Tags come in SparseArray key order, and each tag's files are looked up by
					// its key.
					for (int a = 0; a < tags.size(); a++) {
						fout.write((tags.valueAt(a) + "\n").getBytes());

						ArrayList<File> files = tagDb.getFiles(tags.keyAt(a));
						for (int i = 0; i < files.size(); i++) {
							fout.write((files.get(i).toString() + "\n").getBytes());
						}
					}

					fout.close();
					pfd.close();
				}

			} catch (IOException e) {
				TeldeFen.log(e.getMessage());
			}
		}
	}

	/**
	 * Request code 3 matches the annotation, so EasyPermissions calls this method again after all
	 * are granted; by then hasPermissions is true and nothing more is asked. The set depends on
	 * the API level.
	 */
	@AfterPermissionGranted(3)
	private void processingAllPermissions() {
		String[] perms;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			perms = new String[]{
					Manifest.permission.READ_PHONE_STATE,
					Manifest.permission.READ_MEDIA_IMAGES,
					Manifest.permission.READ_MEDIA_AUDIO,
					Manifest.permission.READ_MEDIA_VIDEO,
					Manifest.permission.WRITE_EXTERNAL_STORAGE,
					Manifest.permission.BLUETOOTH_CONNECT
			};
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			perms = new String[]{
					Manifest.permission.READ_PHONE_STATE,
					Manifest.permission.READ_EXTERNAL_STORAGE,
					Manifest.permission.WRITE_EXTERNAL_STORAGE,
					Manifest.permission.BLUETOOTH_CONNECT
			};
		} else {
			perms = new String[]{
					Manifest.permission.READ_PHONE_STATE,
					Manifest.permission.READ_EXTERNAL_STORAGE,
					Manifest.permission.WRITE_EXTERNAL_STORAGE
			};
		}
		// Only the permissions missing from the set are shown by the system dialog;
		// EasyPermissions first shows the rationale text.
		if (!EasyPermissions.hasPermissions(this, perms)) {

			EasyPermissions.requestPermissions(this,
					"Need permissions to access files, Bluetooth, and pause during phone calls",
					3, perms);
		}
	}

	/**
	 * Bluetooth connect exists only from API 31 on, so below that this returns at once. Request
	 * code 1 ties the grant callback to this method.
	 */
	@AfterPermissionGranted(1)
	private void processingBluetoothPermission() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return;
		String[] perms = {Manifest.permission.BLUETOOTH_CONNECT};

		if (!EasyPermissions.hasPermissions(this, perms)) {

			EasyPermissions.requestPermissions(this,
					"Next screen: allow Bluetooth Events",
					1, perms);

		}
	}

	/**
	 * Phone state, used for pausing during calls; request code 2 ties the grant callback to this
	 * method.
	 */
	@AfterPermissionGranted(2)
	private void processingPhonePermission() {

		String[] perms = {Manifest.permission.READ_PHONE_STATE};

		if (!EasyPermissions.hasPermissions(this, perms)) {

			EasyPermissions.requestPermissions(this,
					"Next screen: allow autopause during phone calls",
					2, perms);
		}
	}

	/**
	 * Dialog dismiss listener: invalidating the menu makes onPrepareOptionsMenu redraw the repeat
	 * icon and show the pending toast.
	 */
	private void refreshMenuOnDismiss(DialogInterface d) {
		invalidateOptionsMenu();
	}

	/**
	 * prefBackButtonExit decides whether back finishes the activity or walks up the folder tree.
	 */
	@Override
	public void onBackPressed() {
		handleBack(Prefs.getBoolean("prefBackButtonExit"));
	}

	/**
	 * With exit true the activity finishes. Otherwise back walks up one folder, leaves the app at
	 * root, or finishes from a path under the package name. The warning hide, bar expansion and
	 * savedIndex reset run in every case.
	 */
	private void handleBack(boolean exit) {

		try {
			// The warning view is looked up through the static main activity, and any failure is
			// only logged, so back still works when the view is missing.
			TextView warning = (TextView) TeldeFen.getMainActivity().findViewById(R.id.warning);
			if (warning.getVisibility() != View.GONE) {
				warning.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			TeldeFen.log(e.getMessage());
		}

		backToRoot = false;
		AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appbarlayout);
		if (appBarLayout != null) appBarLayout.setExpanded(true);

		TeldeFen application = (TeldeFen) getApplication();
		// Resetting savedIndex removes the highlight that a search or intent put on a row.
		TeldeFen.fpService.savedIndex = -1;
		File currentFolder = new File(FPService.path);

		if (exit) {
			TeldeFen.log("Back Button: finish FPA");
			TeldeFenActivity.this.finish();
			return;
		}

		// At the root, outside a tag view, back sends the task to the background and keeps
		// playback running instead of finishing.
		if (FPService.path.equals("/") && !inTagView) {
			moveTaskToBack(true);
			return;
		}

		// Back from a path containing "com.teldefen" clears the cache dir, stops a started
		// player and finishes, instead of listing the parent.
		if (currentFolder.getPath().contains("com.teldefen")) {

			fileops.CacheCleaner.clear(getCacheDir());

			CrossFadePlayer cfp = FPService.mediaPlayer;
			if (cfp.started) {
				cfp.stop(false);
			}
			TeldeFen.log("back button 2: finish FPA");
			TeldeFenActivity.this.finish();
			return;
		}

		try {
			// Outside a tag view, the parent folder is listed when it exists and is a directory.
			if (!inTagView && (currentFolder.getParentFile()) != null && currentFolder.getParentFile().isDirectory()) {
				FPService.folderItems = TeldeFen.listFolder(application, currentFolder.getParentFile().getPath(), TeldeFen.tagsEnabled, 15);
				currentTrackNames = new ArrayList<>(FPService.folderItems.keySet());
				TeldeFenActivity.updatePathText(FPService.path, pathInfoView);
				TeldeFen.fpService.watchFolder(FPService.path);
			}
			// Leaving a tag view always lists prefHomeDir and clears inTagView.
			if (inTagView) {
				FPService.folderItems = TeldeFen.listFolder(application, Prefs.getString("prefHomeDir"), TeldeFen.tagsEnabled, 15);
				currentTrackNames = new ArrayList<>(FPService.folderItems.keySet());
				TeldeFenActivity.updatePathText(Prefs.getString("prefHomeDir"), pathInfoView);
				TeldeFen.fpService.watchFolder(FPService.path);
				inTagView = false;
			}
		} catch (Exception e) {
			TeldeFen.log(e.getMessage());
		}

		// Same visibility rule as the home action: the button shows only while the active item
		// plays in another folder.
		if (FPService.path.equals(FPService.playingInPath) || FPService.activeItemPath.isEmpty()) {
			whereWasIButton.setVisibility(View.INVISIBLE);
		} else {
			whereWasIButton.setVisibility(View.VISIBLE);
		}

		hideBatchDeleteView();

		notifyListChanged();
		Log.d("TeldeFen", "notifyDataSetChanged, pressback");

		// Restores the scroll state that itemClickListener saved under this path when the user
		// opened a subfolder.
		if (application.scrollStates.get(FPService.path) != null)
			trackList.getLayoutManager().onRestoreInstanceState(application.scrollStates.get(FPService.path));
	}

	/**
	 * Stores the chosen interval in prefSleepTimer, starts the service timer, swaps the menu icon
	 * and starts the countdown display. The dialog closes 500 ms later.
	 */
	private void applySleepTimer(int[] resIntervals, DialogInterface dialog, int which) {
		Prefs.setInt("prefSleepTimer", resIntervals[which]);
		TeldeFen.fpService.setSleepTimer(resIntervals[which]);
		invalidateOptionsMenu();
		updateSleepTimerView();
		new Thread(() -> dismissAfterDelay(dialog)).start();
	}

	/**
	 * Sleeps on the calling thread, so it is only ever started on a new thread; an interrupt or
	 * failed dismiss is logged.
	 */
	private static void dismissAfterDelay(DialogInterface dialog) {
		try {
			Thread.sleep(500);
			dialog.dismiss();
		} catch (Exception e) {
			TeldeFen.log(e.getMessage());
		}
	}

	private static boolean onTouchList(View v, MotionEvent event) {
		TeldeFen.lastTouchTime = System.currentTimeMillis();

		return false;
	}

	/**
	 * onStop and onSaveInstanceState both call this; the 1 s guard makes a back-to-back pair do
	 * the work once.
	 */
	protected void onPauseSave() {
		long millisInterval = System.currentTimeMillis() - TeldeFen.lastPauseSaveTime;
		if (millisInterval > 1000) {
			TeldeFen.lastPauseSaveTime = System.currentTimeMillis();

			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			// With no playlist left the activity finishes; otherwise only a log line is written.
			Vector playlist = FPService.getPlaylist();
			if (playlist == null) {
				TeldeFen.log("oPM: finishFPA");
				TeldeFenActivity.this.finish();
			} else {
				Log.d("TeldeFen", "FPA: onPauseMy");
			}
		}
	}

	/**
	 * Scrolls to the active track only when the shown folder is the one playing and an item is
	 * active; errors such as a missing list are logged.
	 */
	private void restoreScrollPosition() {
		try {
			DisplayMetrics displaymetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

			if (FPService.path.equals(FPService.playingInPath) && !FPService.activeItemPath.isEmpty()) {
				TeldeFenActivity.scrollToTrack(currentTrackNames.indexOf(FPService.activeItemPath), displaymetrics);
			}

		} catch (Exception e) {
			TeldeFen.log(e.getMessage());
		}
	}

	/**
	 * Flips shuffle for the current playback. activeItems is always rebuilt: turning off restores
	 * listing order, turning on reorders it around the active path. A folder's playlist is
	 * shuffled or restored to match, and currentItem keeps playing with its index fixed.
	 */
	@SneakyThrows
	/** Shuffle on or off: the shuffle menu item, and the media session's shuffle action. */
	static void toggleShuffle(Context context) {
		// The backup holds the collected order from before any shuffle, so turning shuffle off can
		// bring it back.
		Vector playlist = FPService.getPlaylistBackup();
		// TeldeFen.shuffle still holds the state from before this toggle and is flipped only
		// at the end. So this branch turns shuffle off and the next one turns it on.
		if (TeldeFen.shuffle) {
			// Without a backup the live playlist is sorted in place as a fallback order.
			if (playlist == null) {
				playlist = FPService.getPlaylist();
				if (playlist != null) Collections.sort(playlist);
			}
			// Turning shuffle off restores activeItems to the folder listing order.
			FPService.activeItems = (LinkedHashMap) FPService.folderItems.clone();
			if (TeldeFen.showModeToast) {
				Toast.makeText(context, R.string.popup_shuffleoff, Toast.LENGTH_SHORT).show();
			}
		} else if (FPService.activeItems.get(FPService.activeItemPath) != null) {
			// The playlist itself is reshuffled only when the active item is a folder. For a
			// single file only activeItems is reordered around the active path.
			if (FPService.activeItems.get(FPService.activeItemPath).isFolder() && playlist != null) {
				playlist = new Vector(playlist); // the backup keeps the unshuffled order
				Collections.shuffle(playlist);
			}
			// Reorders activeItems around the active path; with no active item in activeItems
			// neither branch runs, but the flag still flips.
			FPService.activeItems = TeldeFen.shuffleItems(FPService.activeItems, FPService.activeItemPath);
			if (TeldeFen.showModeToast) {
				Toast.makeText(context, R.string.popup_shuffleon, Toast.LENGTH_SHORT).show();
			}
		}
		// For a folder being played, the current track's new index is found so playback continues
		// without jumping.
		if (FPService.currentItem != null && playlist != null && FPService.activeItems.get(FPService.activeItemPath) != null
				&& FPService.activeItems.get(FPService.activeItemPath).isFolder()) {
			for (int i = 0; i < playlist.size(); i++) {
				if (((String) playlist.elementAt(i)).equals(FPService.currentItem.filePath)) {
					FPService.currentItem = new MediaItem((String) playlist.elementAt(i), TeldeFen.tagsEnabled);
					// Tested before the flip, so false here means shuffle is being switched on.
					if (!TeldeFen.shuffle) {
						// the current track goes first when shuffle is turned on
						String track = (String) playlist.elementAt(i);
						// Turning shuffle on swaps the current track to the front: [a, b, c, d]
						// with c playing becomes [c, b, a, d], and activeItemInFolder is 0.
						playlist.set(i, (String) playlist.elementAt(0));
						playlist.set(0, track);
						FPService.activeItemInFolder = 0;
					} else {
						// Turning shuffle off keeps the track where it lies in the restored order,
						// e.g. index 2.
						FPService.activeItemInFolder = i;
					}
				}
			}
		}
		// The reordered playlist is handed to the service, the flag flips, and listeners and the
		// list are told.
		if (playlist != null) FPService.setPlaylistRecursive(playlist);
		TeldeFen.shuffle ^= true;
		TeldeFen.showModeToast = false;
		TeldeFen.refreshList();
		if (FPService.playlistObserver != null) {
			FPService.playlistObserver.onPlaylistChanged(null);
		}
	}

	/**
	 * Inflates the batch-delete bar without attaching it; showBatchDeleteView adds it to the
	 * window. The icon toggles play/stop, the forward icon reuses the adapter's skip listeners,
	 * and the cancel button sends the collected deletes.
	 */
	private void setupBatchDeleteView(FileListAdapter adapter) {
		batchDeleteView = (LinearLayout) View.inflate(this, R.layout.play_delete_toggle, null);
		batchDeleteView.findViewById(R.id.icon).setOnClickListener(TeldeFenActivity::onBatchDeleteToggle);

		batchDeleteView.findViewById(R.id.iconFF).setOnClickListener(adapter.skipForwardListener);
		batchDeleteView.findViewById(R.id.iconFF).setOnLongClickListener(adapter.skipForwardLongListener);

		batchDeleteView.findViewById(R.id.batch_delete_cancel_btn).setOnClickListener(this::onBatchDeleteCancel);

		TeldeFen.log("mBatchDeleteDialog.setVisibility(View.VISIBLE);");
	}

	/**
	 * With no player the tap does nothing. A started player stops and tells the scrobbler;
	 * otherwise currentItem plays.
	 */
	private static void onBatchDeleteToggle(View v) {

		CrossFadePlayer cfp = FPService.mediaPlayer;
		if (cfp == null) return;

		if (cfp.started) {
			TeldeFen.log("stopping for batchdelete");
			FPService.mediaPlayer.stop(true);
			TeldeFen.fpService.notifyScrobblerStopped(true);
		} else {
			TeldeFen.fpService.playItem(FPService.currentItem);
		}

	}

	/**
	 * Closing the bar launches one system delete request for all URIs collected during batch mode;
	 * on API 29 and lower or with none collected it only hides the bar.
	 */
	private void onBatchDeleteCancel(View v) {
		batchDeleteVisible = false;
		batchDeleteView.setVisibility(View.INVISIBLE);

		// ask the system to delete the collected files
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			if (FPService.scannedUris != null && !FPService.scannedUris.isEmpty()) {
				PendingIntent pi = MediaStore.createDeleteRequest(getApplicationContext().getContentResolver(), FPService.scannedUris);
				IntentSenderRequest isr = new IntentSenderRequest.Builder(pi).build();
				deleteLauncher.launch(isr);
			}
		}
	}

	public void updateScreenLock() {
		try {
			IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			// A null receiver only returns the sticky battery intent; nothing is registered, so
			// nothing needs unregistering.
			Intent batteryStatus = registerReceiver(null, ifilter);

			// How are we charging?
			int chargePlug = (batteryStatus != null)
					? batteryStatus.getIntExtra("plugged", -1) : BatteryManager.BATTERY_PLUGGED_AC;
			// Any other plug type, wireless included, counts as not charging. Without the sticky
			// intent, AC is assumed.
			boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
			boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;

			TeldeFen.setCharging(this, usbCharge || acCharge);

			// prefKeepScreenUnlocked "any" keeps the screen on during playback even on battery,
			// "on" only while charging over USB or AC.
			boolean isAlways = (Prefs.getString("prefKeepScreenUnlocked").equals("any"));
			boolean keepAwakeWhileCharging = ((usbCharge || acCharge) && Prefs.getString("prefKeepScreenUnlocked").equals("on"));

			// The flag is kept only while the player has started; every other case clears it at
			// the end.
			if (isAlways || keepAwakeWhileCharging) {
				if (FPService.mediaPlayer != null) {
					if (FPService.mediaPlayer.started) {
						getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

						// On battery with "any", a toast warns that the screen will not lock.
						if (isAlways && !usbCharge && !acCharge) {
							Toast.makeText(this, "Warning: screen Lock disabled on battery", Toast.LENGTH_SHORT).show();
						}
						return;
					}
				}
			}
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} catch (Exception e) {
			TeldeFen.log(e.getMessage());
		}
	}

	/**
	 * Shows the what's-new dialog once after an update, unless the whatsnew string is empty.
	 */
	public void checkUpdateDialog() {
		// On the first run no version is stored yet. It is seeded from the package info, so the
		// name check below finds them equal and a fresh install gets no dialog.
		if (TeldeFen.savedVersionCode.intValue() == 0) {
			if (TeldeFen.packageInfo != null) {
				TeldeFen.savedVersionCode = TeldeFen.packageInfo.versionCode;
				TeldeFen.savedVersionName = TeldeFen.packageInfo.versionName;
				if (TeldeFen.fpService != null) {
					TeldeFen.fpService.saveCoreState();
				}
			}
		}

		// Compares version names only; a new versionCode with the same name shows nothing.
		if (!updateDialogShown && TeldeFen.packageInfo != null
				&& !TeldeFen.packageInfo.versionName.equals(TeldeFen.savedVersionName)) {

			String updateMessage = getResources().getString(R.string.whatsnew);
			if (!updateMessage.isEmpty()) {
				updateDialogShown = true;

				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(TeldeFenActivity.this);
				// Pressing OK stores the running version, so later runs stay quiet; dismissing it
				// any other way shows it again on the next activity.
				alertDialogBuilder.setPositiveButton("OK", (arg0, arg1) -> {

					TeldeFen.savedVersionCode = TeldeFen.packageInfo.versionCode;
					TeldeFen.savedVersionName = TeldeFen.packageInfo.versionName;
					TeldeFen.fpService.saveState();
				});

				alertDialogBuilder.setTitle("Folder Player was updated");

				// create() here serves only to obtain a LayoutInflater themed for dialogs;
				// builder.show() then builds the dialog that is actually shown.
				LayoutInflater inflater = alertDialogBuilder.create().getLayoutInflater();

				View outerView = inflater.inflate(R.layout.whatsnew, null);
				((TextView) outerView.findViewById(R.id.wn_message)).setText(Html.fromHtml(updateMessage));

				alertDialogBuilder.setView(outerView);
				alertDialogBuilder.show();

				((TextView) outerView.findViewById(R.id.wn_message)).setMovementMethod(LinkMovementMethod.getInstance());
			}
		}
	}

	/**
	 * Hides the bar, clears the static flag and detaches the bar from the window; before setup it
	 * does nothing.
	 */
	private void hideBatchDeleteView() {

		if (batchDeleteView == null) return;

		batchDeleteVisible = false;
		batchDeleteView.setVisibility(View.INVISIBLE);
		try {
			// removeView is called only on an attached view; any other failure is logged.
			if (batchDeleteView.isAttachedToWindow())
				windowManager.removeView(batchDeleteView);
		} catch (Exception e) {
			TeldeFen.log(e.getMessage());
		}
		TeldeFen.log("mBatchDeleteDialog.setVisibility(View.INVISIBLE);");
	}

	/**
	 * Shows and attaches the bar near the top centre, 10 % of the screen height down.
	 */
	private void showBatchDeleteView() {

		if (batchDeleteView == null) return;

		batchDeleteVisible = true;
		batchDeleteView.setVisibility(View.VISIBLE);

		WindowManager.LayoutParams overlayParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.RGB_888
		);

		overlayParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		overlayParams.verticalMargin = 0.1F;
		try {
			// Adding a view that is already attached throws, so repeat calls only log the error
			// and leave the bar as it is.
			windowManager.addView(batchDeleteView, overlayParams);
		} catch (Exception e) {
			TeldeFen.log(e.getMessage());
		}
	}

	/**
	 * Opens the batch-delete bar; called by the row menu's batch-delete action.
	 */
	static void showBatchDelete(TeldeFenActivity activity) {
		activity.showBatchDeleteView();
		activity.showBatchDeleteInfo();
	}

	/**
	 * Kills the whole process only after a real exit, and only on API 27 to 29; elsewhere the
	 * service stops on its own.
	 */
	static void forceKillService() {
		if (terminateApp && Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
			TeldeFen.log("onDestroy: force killing the service");

			android.os.Process.killProcess(android.os.Process.myPid());

		}
	}

	/**
	 * Shows a version banner at the root and otherwise the path with storage prefixes removed; a
	 * null view is ignored.
	 */
	static void updatePathText(String path, TextView view) {
		if (view == null) return;

		if (path.equals("/")) {
			view.setText(String.format("/ Folder Player %s.%s %s %s",
					TeldeFen.packageInfo.versionName, TeldeFen.packageInfo.versionCode, " Free", " Direct"));
		} else {
			// "/storage/AB12-CD34/Music" becomes "/Music", and "/sdcard/Music" also becomes
			// "/Music"; the first pattern needs two four-character word groups joined by a dash.
			view.setText(path.replaceFirst("/storage/\\w{4}-\\w{4}/", "/").replaceFirst("^/sdcard/", "/"));
		}
	}

	/**
	 * Starts the service before binding, so it keeps running after the activity unbinds, and
	 * starts its notification. A second onStart while still bound does neither.
	 */
	@Override
	protected void onStart() {
		Log.d("TeldeFen", "FPA: OnStart");
		super.onStart();
		if (!serviceBound) {
			Intent serviceIntent = new Intent(this, FPService.class);
			serviceIntent.setAction("android.media.browse.MediaBrowserService");
			Log.d("TeldeFen", "FPA: Requesting starting service");
			// The MediaBrowserService action is set on the intent used for both start and bind.
			startService(serviceIntent);
			Log.d("TeldeFen", "FPA: binding service ...");
			bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

			TeldeFen.log("createNotification - FPA");
			FPService.startNotification();
		} else {
			Log.d("TeldeFen", "FPA, skipping binding service - already bound");
		}
	}

	@Override
	protected void onStop() {

		try {
			// Only after shutdownApp are the overlays detached here; any that is not attached
			// throws, which is logged and skips the rest.
			if (terminateApp) {
				TeldeFen.log("Detaching views ...");
				windowManager.removeViewImmediate(whereWasIButton);
				windowManager.removeViewImmediate(queueCountButton);
				windowManager.removeViewImmediate(batchDeleteView);
			}
		} catch (Exception e) {
			TeldeFen.log(e.getMessage());
		}
		// onPauseSave clears keep-screen-on and finishes when no playlist remains.
		onPauseSave();
		super.onStop();

		TeldeFen.log("FP Activity: onStop: Bound=" + serviceBound);
	}

	/**
	 * isResumed is cleared here, so progress ticks stop while the activity is out of view.
	 */
	@Override
	public void onPause() {
		super.onPause();
		isResumed = false;
	}

	/**
	 * Shares onPauseSave with onStop; its one-second guard stops the pair from running twice.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		onPauseSave();
		super.onSaveInstanceState(outState);
	}

	/**
	 * The hardware menu key hides the where-was-I button before normal handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			try {
				whereWasIButton.setVisibility(View.INVISIBLE);
			} catch (Exception e) {
				TeldeFen.log(e.getMessage());
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Puts the row near the middle of the screen: a 2000 px tall screen with itemOffset 60 places
	 * its top at 1000 − 120 = 880 px. The layout manager must be set, or requireNonNull throws.
	 */
	private static void scrollToTrack(int index, DisplayMetrics displaymetrics) {
		RecyclerView.LayoutManager layoutManager = trackList.getLayoutManager();
		Objects.requireNonNull(layoutManager);

		((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(index, (displaymetrics.heightPixels / 2) - TeldeFen.itemOffset * 2);
	}

	/**
	 * Called after every invalidateOptionsMenu; it updates the icons for shuffle, sleep and repeat
	 * mode and collapses the search field.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.findItem(R.id.header_button_shuffle).setIcon(TeldeFen.shuffle
				? R.drawable.ic_action_shuffle_on : R.drawable.ic_action_shuffle_off);
		// Any non-zero prefSleepTimer shows the active sleep icon.
		menu.findItem(R.id.sleep).setIcon(Prefs.getInt("prefSleepTimer") != 0
				? R.drawable.ic_action_sleep : R.drawable.ic_action_sleep_off);
		menu.findItem(R.id.search).collapseActionView();

		// playSequence 0 is next, 1 all, 2 one, 3 stop. The toast shows only when a repeat or
		// shuffle click set showModeToast, and the flag is cleared at the end.
		switch (FPService.playSequence) {
			case 0 -> {
				menu.findItem(R.id.header_button_repeat).setIcon(R.drawable.ic_action_repeat_next);
				if (TeldeFen.showModeToast) {
					Toast.makeText(getApplicationContext(), R.string.actionbar_repeat_regular, Toast.LENGTH_SHORT).show();
				}
			}
			case 1 -> {
				menu.findItem(R.id.header_button_repeat).setIcon(R.drawable.ic_action_repeat_all);
				if (TeldeFen.showModeToast) {
					Toast.makeText(getApplicationContext(), R.string.actionbar_repeat_all, Toast.LENGTH_SHORT).show();
				}
			}
			case 2 -> {
				menu.findItem(R.id.header_button_repeat).setIcon(R.drawable.ic_action_repeat_one);
				if (TeldeFen.showModeToast) {
					Toast.makeText(getApplicationContext(), R.string.actionbar_repeat_one, Toast.LENGTH_SHORT).show();
				}
			}
			case 3 -> {
				menu.findItem(R.id.header_button_repeat).setIcon(R.drawable.ic_action_repeat_stop);
				if (TeldeFen.showModeToast) {
					Toast.makeText(getApplicationContext(), R.string.actionbar_repeat_stop, Toast.LENGTH_SHORT).show();
				}
			}
		}
		TeldeFen.showModeToast = false;
		return true;
	}

	/**
	 * Reapplies state that may have changed while away: volume keys, media session, screen lock,
	 * receivers, preferences, fonts and orientation. It seeks a paused player to its saved
	 * position and restarts progress ticks, continues a playlist a service restart passed in, and
	 * refreshes the overlays and rows. Without a path or listing it sends the user back to
	 * StartActivity.
	 */
	@Override
	public void onResume() {
		TeldeFen application = (TeldeFen) getApplication();

		updateSleepTimerView();

		// route the volume keys to music
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// A media session that went inactive is reactivated, so media buttons reach the service
		// again.
		MediaSessionCompat mSession = TeldeFen.fpService.mediaSession;
		if (mSession != null && !mSession.isActive()) {
			TeldeFen.fpService.mediaSession.setActive(true);
			TeldeFen.log("FPA: activating msession");
		}

		isResumed = true;

		// isResumed is set before updateScreenLock, so a repaint tick posted from here is not
		// dropped.
		updateScreenLock();

		TeldeFen.log("FPA: OnResume started");

		// Register broadcast. Only once per activity: onDestroy unregisters only these receivers.
		if (serviceReceiver == null) {
			serviceReceiver = new FPServiceReceiver();

			// The app's own actions are registered as not exported, so only this app can send
			// them.
			ContextCompat.registerReceiver(getBaseContext(), serviceReceiver, new IntentFilter(TeldeFen.packageInfo.packageName + ".refresh"), ContextCompat.RECEIVER_NOT_EXPORTED);
			ContextCompat.registerReceiver(getBaseContext(), serviceReceiver, new IntentFilter(TeldeFen.packageInfo.packageName + ".service.action.startsong"), ContextCompat.RECEIVER_NOT_EXPORTED);
			ContextCompat.registerReceiver(getBaseContext(), serviceReceiver, new IntentFilter(TeldeFen.packageInfo.packageName + ".service.action.completedsong"), ContextCompat.RECEIVER_NOT_EXPORTED);
			ContextCompat.registerReceiver(getBaseContext(), serviceReceiver, new IntentFilter(TeldeFen.packageInfo.packageName + ".service.action.completedallsongs"), ContextCompat.RECEIVER_NOT_EXPORTED);
			// The music-status action comes from other apps, so this one receiver must be
			// exported.
			ContextCompat.registerReceiver(getBaseContext(), serviceReceiver, new IntentFilter("net.jjc1138.android.scrobbler.action.MUSIC_STATUS"), ContextCompat.RECEIVER_EXPORTED);
			ContextCompat.registerReceiver(getBaseContext(), serviceReceiver, new IntentFilter(TeldeFen.packageInfo.packageName + ".shutdown"), ContextCompat.RECEIVER_NOT_EXPORTED);
			TeldeFen.log("Registering" + TeldeFen.packageInfo.packageName + ".shutdown");

			// Power connect and disconnect events go to PowerConnectionReceiver; both are
			// unregistered in onDestroy.
			powerReceiver = new PowerConnectionReceiver();
			registerReceiver(powerReceiver, new IntentFilter(Intent.ACTION_POWER_CONNECTED));
			registerReceiver(powerReceiver, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));
		}
		super.onResume();

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Tags and animations are reread on every resume, so changes in Settings take effect when
		// the user returns.
		TeldeFen.tagsEnabled = Prefs.getString("prefTagsEnable").equals("on");
		animateItems = Prefs.getString("prefAnimEnable").equals("on");

		// Both a path and a listing are required; otherwise control falls through to the
		// StartActivity restart below.
		if (FPService.path != null && FPService.folderItems != null) {

			FileListAdapter adapter = (FileListAdapter) trackList.getAdapter();

			if (FPService.mediaPlayer != null) {
				// A paused player is moved to the saved songPosition, so the bar and the next play
				// start there.
				if (!FPService.mediaPlayer.isPlaying()) {

					// small correction of time in case the player drifted
					TeldeFen.log("SeekTo on Resume: " + FPService.songPosition + " for duration " + FPService.mediaPlayer.getAdjustedDuration());
					FPService.mediaPlayer.seekTo(FPService.songPosition, false);
				}
			}

			// A new tick is sent only when none with this width is pending, so resuming does not
			// start a second chain.
			if (!progressHandler.hasMessages(application.progressWidth - (int) (density * 36.0F))) {
				progressHandler.sendEmptyMessage(application.progressWidth - (int) (density * 36.0F));
				Log.d("TeldeFen", "musicProgressHandler onResume " + application.progressWidth + " density " + getResources().getDisplayMetrics().density);
			}

			Log.d("TeldeFen", "Setting Orientation");

			// Landscape adds 5 sp to every row text size through landscapeFontBoost; the other
			// orientations add none.
			switch (TeldeFen.orientation) {
				case "Landscape" -> {
					TeldeFenActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					landscapeFontBoost = 5;
				}
				case "Auto" -> {
					TeldeFenActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
					landscapeFontBoost = 0;
				}
				default -> {
					TeldeFenActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					landscapeFontBoost = 0;
				}
			}

			// prefFontSize 0/1/2 sets the sizes in sp; landscape adds 5 (landscapeFontBoost) to each.
			switch (Prefs.getInt("prefFontSize")) {
				case 0 -> {
					titleSize = 15;
					subtitleSize = 12;
					largeTitleSize = 20;
					largeSubtitleSize = 16;
				}
				case 1 -> {
					titleSize = 19;
					subtitleSize = 16;
					largeTitleSize = 24;
					largeSubtitleSize = 20;
				}
				case 2 -> {
					titleSize = 25;
					subtitleSize = 22;
					largeTitleSize = 30;
					largeSubtitleSize = 26;
				}
			}

			// continue the playlist passed in the intent
			if (TeldeFen.restartedByService && (FPService.mediaPlayer != null)) {

				// Fallback to the extras of the intent that started the activity when updatePath
				// or updateFullPath is still unset.
				Intent intent = getIntent();

				if (TeldeFen.updatePath == null) {
					TeldeFen.updatePath = intent.getStringExtra("updatePath");
				}

				if (TeldeFen.updateFullPath == null) {
					TeldeFen.updateFullPath = intent.getStringExtra("updateFullPath");
				}

				if (TeldeFen.updatePath != null && !TeldeFen.updatePath.isEmpty()) {
					try {
						DisplayMetrics displaymetrics = new DisplayMetrics();
						WindowManager wm;
						wm = (WindowManager) getSystemService(WINDOW_SERVICE);
						wm.getDefaultDisplay().getMetrics(displaymetrics);

						// Update the folder
						FPService.folderItems = TeldeFen.listFolder(application, TeldeFen.updatePath, (!TeldeFen.restartedByService && TeldeFen.tagsEnabled), 15);
						// Inside this branch restartedByService is true, so the listing above was
						// made with tags off; the path, the active item and playingInPath are all
						// set to the passed selection.
						currentTrackNames = new ArrayList<>(FPService.folderItems.keySet());
						FPService.path = TeldeFen.updatePath; // show what's been selected
						FPService.activeItemPath = TeldeFen.updateFullPath; // play what's been selected
						TeldeFen.log("activeItemPath set to (2)" + FPService.activeItemPath);
						FPService.playingInPath = TeldeFen.updatePath;
						// activeItems copies the listing and is reshuffled around the passed item
						// when shuffle is on.
						FPService.activeItems = (LinkedHashMap) FPService.folderItems.clone();
						if (TeldeFen.shuffle) FPService.activeItems = TeldeFen.shuffleItems(FPService.activeItems, FPService.activeItemPath);

						TeldeFen.log("activeitem set - vAI - FPA1");

						// A started player is stopped first so the selected item does not start on
						// top of it.
						if (FPService.mediaPlayer.started) { // prevent double start
							FPService.mediaPlayer.stop(false);
						}

						FPService.songPosition = 0;
						TeldeFen.log("songpos reset 3");
						TeldeFen.fpService.playItem(new MediaItem(FPService.activeItemPath, TeldeFen.tagsEnabled));
						TeldeFen.fpService.resumePlaylist();
						// The flag is cleared only after a successful restart; an exception leaves
						// it set for the next resume.
						TeldeFen.restartedByService = false;
					} catch (Exception e) {
						TeldeFen.log(e.getMessage());
					}
				}
			}

			// refreshState is always run on the application here with true.
			application.refreshState(true);

			// null is turned into "", so the isEmpty checks below and in the listeners can run
			// safely.
			if (FPService.activeItemPath == null) {
				FPService.activeItemPath = "";
			}

			// Besides the rule used elsewhere, the button also stays hidden when playingInPath is
			// empty.
			if (FPService.path.equals(FPService.playingInPath) || FPService.activeItemPath.isEmpty() || FPService.playingInPath.isEmpty()) {
				whereWasIButton.setVisibility(View.INVISIBLE);
			} else {
				whereWasIButton.setVisibility(View.VISIBLE);
			}

			// Locale.US keeps the counter in ASCII digits.
			if (FPService.queue == null || FPService.queue.isEmpty()) {
				queueCountButton.setVisibility(View.INVISIBLE);
			} else {
				queueCountButton.setText(String.format(Locale.US, "%d", FPService.queue.size()));
				queueCountButton.setVisibility(View.VISIBLE);
			}

			if (adapter != null) {

				adapter.notifyDataSetChanged();

				Log.d("TeldeFen", "notifyDataSetChanged, onResume");
			}

			// The static flag decides: the bar is shown again, built first if this instance has
			// none, or removed.
			if (batchDeleteVisible) {
				if (batchDeleteView == null) setupBatchDeleteView(adapter);

				showBatchDeleteView();
				showBatchDeleteInfo();
			} else {
				hideBatchDeleteView();
			}

			checkUpdateDialog();

			return;

		}

		// Missing path or listing restarts StartActivity, clears mainActivity and finishes this
		// instance.
		TeldeFen.log("Data is missing, rerun StartActivity " + ((FPService.path == null) ? "currentFolder is null" : ""));
		Intent restartIntent = new Intent(this, StartActivity.class);
		TeldeFen.mainActivity = null;
		startActivity(restartIntent);
		finish();
	}

	/**
	 * Fills the batch-delete bar from currentItem: play or pause icon, a folder counter, the path,
	 * and "title : artist". Without the bar or a current item it does nothing.
	 */
	void showBatchDeleteInfo() {
		if (batchDeleteView == null) return;
		if (FPService.currentItem == null) return;

		TextView titleView = ((TextView) (batchDeleteView.findViewById(R.id.text)));
		titleView.setText(FPService.currentItem.getTitle());

		CrossFadePlayer cfp = FPService.mediaPlayer;
		if (cfp != null && cfp.started) {
			((ImageView) (batchDeleteView.findViewById(R.id.icon))).setImageBitmap(this.pauseGlowIcon);
		} else {
			((ImageView) (batchDeleteView.findViewById(R.id.icon))).setImageBitmap(this.playIcon);
		}

		// The counter is 1-based: activeItemInFolder 2 of 12 tracks shows "(3/12) ".
		String counter = "(" + (FPService.activeItemInFolder + 1) + "/" + FPService.getPlaylist().size() + ") ";
		((TextView) (batchDeleteView.findViewById(R.id.foldercounter))).setText(counter);

		// The path replaces the title set above in the same text view.
		String path = FPService.activeItemPath;
		((TextView) (batchDeleteView.findViewById(R.id.text))).setText(path);

		String artist = (FPService.currentItem != null) ? FPService.currentItem.getArtist() : "";
		String track = (FPService.currentItem != null) ? FPService.currentItem.getTitle() : "";

		// The artist is added only when present and different from the title: "Blue" by "Joni"
		// gives "Blue : Joni".
		if (artist != null && !artist.isEmpty() && !track.equals(artist)) {
			track = track + " : " + artist;
		}

		TextView subtitleView = ((TextView) (batchDeleteView.findViewById(R.id.text2)));
		subtitleView.setText(track);

	}

	@Override
	public void onNewIntent(Intent intent) {

		super.onNewIntent(intent);
		// keep caching the intent
		setIntent(intent);

		// setIntent above makes getIntent in handleIntentData return this new intent.
		handleIntentData();
	}

	/**
	 * Opens the folder named by the updatePath extra and marks the row whose path equals
	 * updateFullPath. It sets savedIndex so bindItem highlights that row and scrolls there after
	 * 500 ms. It also sets FPService.path.
	 */
	public void handleIntentData() {

		Intent intent = getIntent();

		// the menu depends on the intent as well
		invalidateOptionsMenu();

		Log.d("TeldeFen", "FPA: New Intent");

		// Extras are read only while the statics are null, so a value already held wins over the
		// intent's.
		if (TeldeFen.updatePath == null) {
			TeldeFen.updatePath = intent.getStringExtra("updatePath");
		}

		if (TeldeFen.updateFullPath == null) {
			TeldeFen.updateFullPath = intent.getStringExtra("updateFullPath");
		}

		DisplayMetrics displaymetrics = new DisplayMetrics();
		WindowManager wm;
		wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(displaymetrics);

		// Without updatePath nothing is loaded and the list stays as it is.
		if (TeldeFen.updatePath != null && !TeldeFen.updatePath.isEmpty()) {

			try {
				FPService.folderItems = TeldeFen.listFolder(getBaseContext(), TeldeFen.updatePath, (!TeldeFen.restartedByService && TeldeFen.tagsEnabled), 15);
				currentTrackNames = new ArrayList<>(FPService.folderItems.keySet());
				int savedIndex = 0;
				int counter = 0;

				// Finds the row index by walking the listing in order: a match in the third entry
				// gives 2. No match leaves 0.
				for (MediaItem track : FPService.folderItems.values()) {
					if (track.getPath() != null && track.getPath().equals(TeldeFen.updateFullPath)) {
						savedIndex = counter;
						break;
					}
					++counter;
				}

				// scroll the tracklist
				int idx = savedIndex;

				// Delayed 500 ms so the new list is laid out before scrolling. Posted on the main
				// looper, since onCreate calls this before trackList is set.
				new Handler(Looper.getMainLooper()).postDelayed(() -> scrollToTrack(idx, displaymetrics), 500);

				FPService.path = TeldeFen.updatePath; // show what's been selected
				// savedIndex marks the row for bindItem's highlight; handleBack resets it to -1.
				TeldeFen.fpService.savedIndex = savedIndex;
			} catch (Exception e) {
				TeldeFen.log(e.getMessage());
			}
			Log.d("TeldeFen", "notifyDataSetChanged, onNewIntent");
		}
	}

	/**
	 * Safe before the adapter exists; the list is then left as it is.
	 */
	public void notifyListChanged() {
		if (trackList.getAdapter() != null) trackList.getAdapter().notifyDataSetChanged();
	}

	/**
	 * Creates the shared bitmap on first use: screen width minus 36 dp by 32 dp. At density 2.75
	 * on 1080 px that is 1080 − 99 = 981 by 88 px.
	 */
	Bitmap getProgressBitmap() {
		if (TeldeFen.progressBitmap == null) {
			DisplayMetrics displaymetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

			float density = getResources().getDisplayMetrics().density;
			int width = displaymetrics.widthPixels - (int) (36 * density);
			int height = (int) (density * 32);

			TeldeFen.progressBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

			TeldeFen.log("Creating new pbar: width: " + width
					+ "bytes: " + TeldeFen.progressBitmap.getByteCount());
		}

		return TeldeFen.progressBitmap;
	}

	/**
	 * Binds rows from currentTrackNames and folderItems. View types combine item kind with font
	 * size, and shared listeners find their row through the ItemViewHolder stored as the view's
	 * tag. Folder, tag and playlist rows load a new listing; the icon plays or pauses; the active
	 * row gets transport buttons and the progress bitmap.
	 */
	public class FileListAdapter extends RecyclerView.Adapter implements FastScroller.SectionIndexer {

		/**
		 * Path of the row tapped last, used to load its contents and watch it.
		 */
		String selectedPath;
		Context context;
		final TeldeFenActivity activity = TeldeFenActivity.this;
		AlertDialog dialog = null;

		/**
		 * The queue counter opens QueueActivity.
		 */
		private View.OnClickListener queueButtonListener = FileListAdapter::openQueue;

		/**
		 * Returns to where playback lives: the list is emptied at once, then playingInPath is
		 * loaded. A folder goes through FolderLoadTask, a playlist through M3uLoadTask.
		 */
		private View.OnClickListener whereWasIListener = new View.OnClickListener() {
			TeldeFen application;

			@Override
			public void onClick(View view) {
				application = (TeldeFen) view.getContext().getApplicationContext();
				FPService.folderItems = new LinkedHashMap<>();
				currentTrackNames = new ArrayList<>();
				TaskRunner runner = new TaskRunner();
				// Paths ending in m3u or M3U are playlists; everything else is a folder or a "#"
				// tag path.
				if (!FPService.playingInPath.endsWith("m3u") && !FPService.playingInPath.endsWith("M3U")) {
					Handler handler = new Handler();
					runner.execute(new FolderLoadTask(TeldeFenActivity.this, FPService.playingInPath, handler));
					// Only real folders are watched; "#" paths are tags and are not watched.
					if (!FPService.playingInPath.startsWith("#")) TeldeFen.fpService.watchFolder(FPService.playingInPath);
				} else {
					FPService.path = FPService.playingInPath;
					runner.execute(new M3uLoadTask(FPService.playingInPath, null));
				}
				TeldeFenActivity.updatePathText(FPService.playingInPath, pathInfoView);
				hideBatchDeleteView();
				whereWasIButton.setVisibility(View.INVISIBLE);
				application.refreshState(true);
				Log.d("TeldeFen", "notifyDataSetChanged, onClick song finder");
			}
		};

		/**
		 * Opens folders, playlists and tags. Plain files are ignored here, since they play from
		 * the icon. The current scroll state is saved and the listing emptied, then a load task
		 * fills the new one and refreshes.
		 */
		private View.OnClickListener itemClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appbarlayout);
				if (appBarLayout != null) appBarLayout.setExpanded(true);

				application = (TeldeFen) view.getContext().getApplicationContext();
				int position = ((ItemViewHolder) view.getTag()).position;
				// Guards against a stale holder position after the listing shrank.
				if (position >= currentTrackNames.size()) return;

				MediaItem item = FPService.folderItems.get(currentTrackNames.get(position));
				boolean isTag = item.isTag();
				boolean isPlaylist = item.isPlaylist();
				File file;
				if (!isTag && !isPlaylist) {
					file = item.getFile();
				} else {
					file = null;
				}
				// A plain file returns early; tags and playlists have file null and continue.
				if (file != null && !file.isDirectory()) return;

				selectedPath = item.getPath();
				// The state is saved under the path being left, so handleBack can restore it.
				application.scrollStates.put(FPService.path, trackList.getLayoutManager().onSaveInstanceState());
				// "Found tracks" appears only if loading takes over 2 s; the task's finish removes
				// the message for faster loads.
				Handler handler = new TrackCountHandler(TeldeFenActivity.this, 1);
				handler.sendEmptyMessageDelayed(1, 2000);
				TaskRunner runner = new TaskRunner();
				// A playlist also changes FPService.path here, while a folder's path is set by
				// HomeLoadTask's listing.
				if (file != null && file.isDirectory() || isPlaylist) {
					inTagView = false;
					currentTrackNames = new ArrayList<>();
					FPService.folderItems = new LinkedHashMap<>();
					if (!isPlaylist) {
						runner.execute(new HomeLoadTask(TeldeFenActivity.this, selectedPath, handler));
						TeldeFenActivity.updatePathText(file.getPath(), pathInfoView);
					} else {
						runner.execute(new M3uLoadTask(selectedPath, handler));
						TeldeFenActivity.updatePathText(selectedPath, pathInfoView);
						FPService.path = selectedPath;
					}
				} else if (isTag) {
					// A tag view uses "#title" as its path, shown in the path bar and compared
					// later with playingInPath.
					inTagView = true;
					pendingTagId = item.getTagId();
					long tagId = item.getTagId();
					String tagTitle = "#" + item.getTitle();
					currentTrackNames = new ArrayList<>();
					FPService.folderItems = new LinkedHashMap<>();
					runner.execute(new FileLoadTask(TeldeFenActivity.this, tagId, handler));
					FPService.path = "#" + item.getTitle();
					TeldeFenActivity.updatePathText(tagTitle, pathInfoView);
				}
				// Only a folder is watched for new files; a tag ("#id") or playlist is no directory.
				if (file != null) TeldeFen.fpService.watchFolder(selectedPath);
			}
		};

		/**
		 * Seeks by the touched fraction of the bar's width: width 1000, x 250 and a 200 000 ms
		 * track at speed 100 seek to 50 000 ms. A touch at x 0 is ignored.
		 */
		private View.OnTouchListener progressTouchListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (FPService.mediaPlayer != null) {
					int width = view.getWidth();
					float x = event.getX();
					if (x == 0.0) {
						return true;
					}
					int seekPosition = Math.round((float) ((double) FPService.mediaPlayer.getAdjustedDuration() * Prefs.getInt("prefSpeed") * 0.01)
							* x / width);
					TeldeFen.log("SeekTo on Touch " + FPService.songPosition);
					FPService.mediaPlayer.seekTo(seekPosition, false);
					// While paused, the new position is saved to trackPositions and the bar is
					// redrawn at once, since no playing tick will do it.
					if (!FPService.mediaPlayer.started) {
						FPService service = TeldeFen.fpService;
						if (service.trackPositions == null) {
							service.trackPositions = new LinkedHashMap<>();
						}
						TeldeFen.fpService.trackPositions.put(FPService.activeItemPath.hashCode(), FPService.songPosition);
						TeldeFen.log("Save history for (3) " + FPService.activeItemPath);
						progressHandler.sendEmptyMessage(application.progressWidth - (int) (density * 36.0F));
						if (!animateItems) {
							TeldeFen.refreshList();
						}
					}
				}
				return true;
			}
		};

		private View.OnClickListener addShortcutListener;
		private View.OnClickListener skipBackListener;
		private View.OnClickListener skipForwardListener;
		private View.OnLongClickListener skipForwardLongListener;
		private View.OnLongClickListener skipBackLongListener;
		private View.OnClickListener seekBackListener;
		private View.OnClickListener seekForwardListener;
		private View.OnClickListener quickActionListener;
		public View.OnClickListener playButtonListener;
		private View.OnLongClickListener playButtonLongListener;
		TeldeFen application;
		private LayoutInflater inflater;

		/**
		 * Builds the shared row listeners once, decodes all icons, sets density and creates
		 * progressHandler. The adapter must therefore exist before any progress tick.
		 */
		FileListAdapter(Context context) {
			addShortcutListener = this::onAddShortcutClick;
			skipBackListener = this::onSkipBackClick;
			skipForwardListener = this::onSkipForwardClick;
			skipForwardLongListener = this::onSkipForwardLongClick;
			skipBackLongListener = this::onSkipBackLongClick;
			seekBackListener = this::onSeekBackClick;
			seekForwardListener = this::onSeekForwardClick;
			quickActionListener = new FolderItemMenuClickListener(this);
			// Handles a tap on a row's icon. The item already playing in the playing folder
			// pauses, and a file starts playback of that file. A folder or tag either resumes its
			// paused track or builds a new playlist through a dialog task. playingInPath and
			// settings are saved at the end.
			playButtonListener = new View.OnClickListener() {
				@SneakyThrows
				@Override
				public void onClick(View view) {
					// An empty listing means the data was lost, so StartActivity is restarted
					// instead of playing.
					if (FPService.folderItems.isEmpty()) {
						TeldeFen.log("Restarting StatActivity - filelist is empty");
						Intent intent = new Intent(FileListAdapter.this.context, StartActivity.class);
						TeldeFen.mainActivity = null;
						FileListAdapter.this.context.startActivity(intent);
						return;
					}
					// Relies on the icon being a direct child of the row view that carries the
					// holder tag.
					ItemViewHolder clickedHolder = (ItemViewHolder) ((View) view.getParent()).getTag();
					// sameItem is taken before activeItemPath changes. It decides below whether
					// activeItems is reshuffled.
					boolean sameItem = FPService.activeItemPath.equals(clickedHolder.path);
					// previousItemPath keeps the old value; most of the branches below compare it
					// with the new activeItemPath.
					FPService.previousItemPath = FPService.activeItemPath;
					FPService.activeItemPath = clickedHolder.path;
					hideBatchDeleteView();
					if (TeldeFen.getMainActivity() != null && TeldeFen.getMainActivity().whereWasIButton != null) {
						TeldeFen.getMainActivity().whereWasIButton.setVisibility(View.INVISIBLE);
					}
					MediaItem item = FPService.folderItems.get(FPService.activeItemPath);
					if (item == null) {
						return;
					}
					// A different item refreshes the whole list; the same item only changes its
					// icon to the current-item version.
					if (!FPService.previousItemPath.equals(FPService.activeItemPath)) {
						TeldeFen.invalidateProgress(true);
						notifyDataSetChanged();
					} else {
						clickedHolder.icon.setImageBitmap(item.isFolder()
								? item.isShortcut ? folderPlayCurrentShortcut : folderPlayCurrent
								: item.isTag() ? tagPlayIcon : playIconCurrent);
					}
					// The player is created and prepared on first use, with the equalizer set up.
					if (FPService.mediaPlayer == null) {
						FPService.mediaPlayer = new CrossFadePlayer(FileListAdapter.this.context);
						application.preparePlayer();
						application.setupEqualizer();
					}
					FPService.mediaPlayer.setFadeDuration(TeldeFen.fpService.fadeDuration);
					int hashCode = item.getPath().hashCode();
					// Pausing needs a started player, the playing folder on screen (or its name in
					// the path bar), and the same item tapped again.
					if (FPService.mediaPlayer.started && (FPService.path.equals(FPService.playingInPath)
							|| FPService.playingInPath.equals(pathInfoView.getText().toString()))
							&& FPService.previousItemPath.equals(FPService.activeItemPath)) {
						TeldeFen.log("pausing in View");
						FPService.mediaPlayer.pause(true);
						TeldeFen.fpService.notifyScrobblerStopped(true);
					} else {
						// The position resets for a different item, no previous item, or a
						// different folder; tapping the same paused item keeps it.
						if (!FPService.previousItemPath.equals(FPService.activeItemPath) || FPService.previousItemPath.isEmpty()
								|| !FPService.path.equals(FPService.playingInPath)) {
							FPService.songPosition = 0L;
						}
						// A file stops any started playback, takes its saved position if one is
						// kept, plays, and leaves currentItem null for single-file play.
						if (!item.isFolder() && !item.isTag() && item.getPath() != null) {
							CrossFadePlayer player = FPService.mediaPlayer;
							if (player.started) {
								player.stop(false);
							}
							TeldeFen.log("activeItemPath set to (5)" + FPService.activeItemPath + " for songPos " + FPService.songPosition);
							FPService.currentItem = null;
							FPService service = TeldeFen.fpService;
							if (service.trackPositions == null) {
								service.trackPositions = new LinkedHashMap<>();
							}
							// trackPositions is keyed by the path's hashCode. A saved value of 0
							// leaves songPos as it is; only positive values replace it.
							if (Prefs.getBoolean("prefSaveTrackPosEnable") && TeldeFen.fpService.trackPositions.containsKey(hashCode)
									&& (Long) TeldeFen.fpService.trackPositions.get(hashCode) >= 0L) {
								long savedPosition = (Long) TeldeFen.fpService.trackPositions.get(hashCode);
								if (savedPosition > 0L) {
									FPService.songPosition = savedPosition;
								}
								TeldeFen.log("recovering hash " + item.getPath().hashCode() + " for " + item.getPath()
										+ " with songPos " + FPService.songPosition);
							}
							// playItem gets the MediaItem straight from the listing.
							TeldeFen.fpService.playItem(item);
							// With shuffle on, activeItems is reshuffled around the tapped file
							// unless it is the same item again. Otherwise it becomes a copy of the
							// listing order.
							if (!item.isFolder() && TeldeFen.shuffle && !FPService.activeItems.isEmpty()) {
								if (!sameItem) {
									FPService.activeItems = TeldeFen.shuffleItems(FPService.folderItems, item.getPath());
								}
							} else {
								FPService.activeItems = (LinkedHashMap) FPService.folderItems.clone();
							}
							// -1 marks single-file play; bindItem then shows no folder highlight.
							FPService.activeItemInFolder = -1;
						} else if (item.isFolder() || item.isTag()) {
							FPService.activeItemPath = item.getPath();
							FPService.activeItems = (LinkedHashMap) FPService.folderItems.clone();
							if (FPService.mediaPlayer == null) {
								FPService.mediaPlayer = new CrossFadePlayer(FileListAdapter.this.context);
								application.preparePlayer();
								application.setupEqualizer();
							}
							MediaItem current = FPService.currentItem;
							if (current != null && current.filePath != null && (current.getPath().startsWith(item.getPath()) || item.isTag())
									&& FPService.path.equals(FPService.playingInPath) && FPService.previousItemPath.equals(FPService.activeItemPath)
									&& !FPService.mediaPlayer.started) {
								TeldeFen.fpService.playItem(FPService.currentItem);
							} else {
								try {
									if (!TeldeFenActivity.this.isDestroyed()) {
										LoadingDialog.show(TeldeFenActivity.this, "Reading Tree ...");
									}
								} catch (Exception e) {
									TeldeFen.log(e.getMessage());
								}
								// Shows the collected track count every 100 ms while collecting.
								Handler handler = new TrackCountHandler(TeldeFenActivity.this, 2);
								handler.sendEmptyMessageDelayed(1, 100L);
								CrossFadePlayer player = FPService.mediaPlayer;
								if (player != null && player.started) {
									TeldeFen.log("stopping in dialog");
									FPService.mediaPlayer.stop(false);
									TeldeFen.fpService.notifyScrobblerStopped(true);
								}
								// The playlist is emptied before the task fills it, so the counter
								// starts from 0.
								FPService.setPlaylistRecursive(new Vector<>());
								TaskRunner runner = new TaskRunner();
								if (item.isTag()) {
									runner.execute(new ShuffleDialogTask(TeldeFenActivity.this, item.getTagId(), handler));
								} else {
									runner.execute(new PlayDialogTask(TeldeFenActivity.this, item.getPath(), handler));
								}
								FPService.songPosition = 0L;
								FPService.currentItem = null;
							}
						}
					}
					// In a tag view the path text starts with "#" and becomes playingInPath;
					// otherwise the current folder does.
					FPService.playingInPath = pathInfoView.getText().toString().startsWith("#")
							? pathInfoView.getText().toString() : FPService.path;
					TeldeFen.fpService.saveCoreState();
				}
			};
			// All icons pass through IconResolver before decoding.
			playButtonLongListener = this::onPlayLongClick;
			application = (TeldeFen) context.getApplicationContext();
			inflater = LayoutInflater.from(context);
			folderPlayIcon = BitmapFactory.decodeResource(context.getResources(), IconResolver.resolve(R.drawable.playfolder));
			folderPlayShortcut = BitmapFactory.decodeResource(context.getResources(), IconResolver.resolve(R.drawable.playfolder_shortcut));
			folderPlayCurrent = BitmapFactory.decodeResource(context.getResources(), IconResolver.resolve(R.drawable.playfolder_current));
			folderPlayCurrentShortcut = BitmapFactory.decodeResource(context.getResources(), IconResolver.resolve(R.drawable.playfolder_current_shortcut));
			tagPlayIcon = BitmapFactory.decodeResource(context.getResources(), IconResolver.resolve(R.drawable.playtag));
			playIcon = BitmapFactory.decodeResource(context.getResources(), IconResolver.resolve(R.drawable.control_play));
			playIconCurrent = BitmapFactory.decodeResource(context.getResources(), IconResolver.resolve(R.drawable.control_play_current));
			pauseGlowIcon = BitmapFactory.decodeResource(context.getResources(), IconResolver.resolve(R.drawable.control_pause_glow));
			quickActionIcon = BitmapFactory.decodeResource(context.getResources(), IconResolver.resolve(R.drawable.control_quickaction));
			quickActionCurrent = BitmapFactory.decodeResource(context.getResources(), IconResolver.resolve(R.drawable.control_quickaction_current));
			folderPauseIcon = BitmapFactory.decodeResource(context.getResources(), IconResolver.resolve(R.drawable.playfolder_pause));
			folderPauseShortcut = BitmapFactory.decodeResource(context.getResources(), IconResolver.resolve(R.drawable.playfolder_pause_shortcut));
			tagPauseIcon = BitmapFactory.decodeResource(context.getResources(), IconResolver.resolve(R.drawable.playtag_pause));
			skipForwardIcon = BitmapFactory.decodeResource(context.getResources(), IconResolver.resolve(R.drawable.control_right));
			skipBackIcon = BitmapFactory.decodeResource(context.getResources(), IconResolver.resolve(R.drawable.control_left));
			seekForwardIcon = BitmapFactory.decodeResource(context.getResources(), IconResolver.resolve(R.drawable.control_ssf));
			seekBackIcon = BitmapFactory.decodeResource(context.getResources(), IconResolver.resolve(R.drawable.control_ssb));
			// density and progressHandler are static, so each new adapter replaces them.
			density = context.getResources().getDisplayMetrics().density;
			progressHandler = new ProgressHandler(this, application);
		}

		private static void openQueue(View view) {
			Intent intent = new Intent(view.getContext(), QueueActivity.class);
			view.getContext().startActivity(intent);
		}

		/**
		 * Free users can add shortcuts only while fewer than two exist; otherwise the folder
		 * picker opens and onShortcutResult adds the choice.
		 */
		private void onAddShortcutClick(View view) {
			if (!TeldeFen.isPro && FPService.dirShortcuts.size() >= 2) {
				TextView textView = (TextView) (new AlertDialog.Builder(view.getContext())
						.setMessage(Html.fromHtml(view.getContext().getResources().getString(R.string.popup_bookmark_limit_free) + "<br/>"
								+ view.getContext().getResources().getString(R.string.popup_upgrade_pro)
								+ " <a href=\"https://play.google.com/store/apps/details?id=com.folderplayerpro\">Folder Player Pro</a>"))
						.setNegativeButton(R.string.fd_cancel,
								(dialog, which) -> {
								})
						.show())
						.findViewById(android.R.id.message);
				textView.setMovementMethod(LinkMovementMethod.getInstance());
			} else {
				Intent intent = new Intent(TeldeFen.getMainActivity().getBaseContext(), FileDialog.class);
				shortcutLauncher.launch(intent);
			}
		}

		/**
		 * prefSkipByDefault 0 makes a tap skip tracks and a long press seek; any other value swaps
		 * the two.
		 */
		private void onSkipBackClick(View view) {
			if (Prefs.getInt("prefSkipByDefault") == 0) {
				previousTrack();
			} else {
				seekBackward();
			}
		}

		/**
		 * After skipping forward the where-was-I button appears when playback is outside the
		 * folder on screen.
		 */
		private void onSkipForwardClick(View view) {
			view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
			if (Prefs.getInt("prefSkipByDefault") == 0) {
				nextTrack();
			} else {
				seekForward();
			}
			if (!FPService.path.equals(FPService.playingInPath) && !FPService.activeItemPath.isEmpty()) {
				whereWasIButton.setVisibility(View.VISIBLE);
			}
		}

		private boolean onSkipForwardLongClick(View view) {
			return Prefs.getInt("prefSkipByDefault") == 0 ? seekForward() : nextTrack();
		}

		private boolean onSkipBackLongClick(View view) {
			return Prefs.getInt("prefSkipByDefault") == 0 ? seekBackward() : previousTrack();
		}

		private void onSeekBackClick(View view) {
			seekBackward();
		}

		private void onSeekForwardClick(View view) {
			seekForward();
		}

		/**
		 * A long press restarts from the beginning: playback stops and the position is reset. A
		 * folder also drops currentItem, so the regular tap handler then builds a fresh playlist.
		 */
		private boolean onPlayLongClick(View view) {
			ItemViewHolder clickedHolder = (ItemViewHolder) ((View) view.getParent()).getTag();
			CrossFadePlayer player = FPService.mediaPlayer;
			if (player != null && player.isPlaying()) {
				TeldeFen.log("stopping at long click");
				FPService.mediaPlayer.stop(false);
				TeldeFen.fpService.notifyScrobblerStopped(true);
			}
			FPService.songPosition = 0L;
			TeldeFen.log("songpos reset 12");
			if (clickedHolder.isFolder) {
				FPService.currentItem = null;
			}
			playButtonListener.onClick(view);
			return true;
		}

		/**
		 * Shows the step size as a toast; without a service it returns true, which consumes the
		 * long press.
		 */
		private boolean seekBackward() {
			Toast.makeText(TeldeFen.getAppContext(), "- " + Prefs.getInt("prefSkipSeconds") + " sec", Toast.LENGTH_SHORT).show();
			FPService service = TeldeFen.fpService;
			return service == null || service.seekBackward();
		}

		private boolean seekForward() {
			Toast.makeText(TeldeFen.getAppContext(), "+ " + Prefs.getInt("prefSkipSeconds") + " sec", Toast.LENGTH_SHORT).show();
			FPService service = TeldeFen.fpService;
			return service == null || service.seekForward();
		}

		/**
		 * Returns the service's result, or true when there is no service.
		 */
		private boolean previousTrack() {
			FPService service = TeldeFen.fpService;
			return service == null || service.previousTrack();
		}

		private boolean nextTrack() {
			FPService service = TeldeFen.fpService;
			return service == null || service.skipTrack();
		}

		/**
		 * Clamps too-large positions to the last row and returns an empty placeholder when there
		 * are no rows.
		 */
		MediaItem getItem(int position) {
			if (position >= currentTrackNames.size()) {
				position = currentTrackNames.size() - 1;
			}
			if (currentTrackNames.isEmpty()) {
				return new MediaItem(false);
			}
			return FPService.folderItems.get(currentTrackNames.get(position));
		}

		/**
		 * Fast-scroll bubble text: the title's first character, "Abbey" gives "A"; an empty or
		 * null title gives "-".
		 */
		@Override
		public CharSequence getSectionText(int position) {
			if (getItem(position).getTitle() != null && !getItem(position).getTitle().isEmpty()) {
				return getItem(position).getTitle().substring(0, 1);
			}
			return "-";
		}

		/**
		 * Binds one row. The add-shortcut row only wires its button. Every other row gets the
		 * listeners, title and subtitle, and then either the large active layout with transport
		 * buttons and progress, or the compact one. When there are no rows the activity restarts
		 * StartActivity instead.
		 */
		public void bindItem(ItemViewHolder holder, int position) {
			View itemView = holder.view;
			// A stale position is clamped into range rather than failing, and logged.
			if (currentTrackNames != null && !currentTrackNames.isEmpty()) {
				if (position >= currentTrackNames.size()) {
					position = currentTrackNames.size() - 1;
					TeldeFen.log("getView Anomaly - impossible position");
				}
				if (position < 0) {
					TeldeFen.log("getView Anomaly, negative position");
					position = 0;
				}
				// A missing entry binds as an empty placeholder.
				MediaItem item = FPService.folderItems.get(currentTrackNames.get(position));
				if (item == null) {
					item = new MediaItem(false);
				}
				// The add-shortcut row only gets its button listener and the linked message text.
				if (item.isAddShortcut()) {
					holder.addShortcutButton.setOnClickListener(addShortcutListener);
					TextView sanctionsView = (TextView) holder.view.findViewById(R.id.sanctionsMessage);
					if (sanctionsView != null) {
						sanctionsView.setText(Html.fromHtml(getResources().getString(R.string.sanctioned)));
						sanctionsView.setMovementMethod(LinkMovementMethod.getInstance());
					}
				} else {
					// Listeners are set on every bind because holders are reused between rows of
					// different kinds.
					itemView.setOnClickListener(itemClickListener);
					holder.isFolder = item.isFolder() || item.isTag() || item.isPlaylist();
					holder.path = item.getPath();
					holder.icon.setOnClickListener(playButtonListener);
					holder.icon.setOnLongClickListener(playButtonLongListener);
					holder.progressBar.setOnTouchListener(progressTouchListener);
					holder.backButton.setOnClickListener(skipBackListener);
					holder.forwardButton.setOnClickListener(skipForwardListener);
					holder.forwardButton.setOnLongClickListener(skipForwardLongListener);
					if (holder.seekForwardButton != null) {
						holder.seekForwardButton.setOnClickListener(seekForwardListener);
					}
					holder.backButton.setOnLongClickListener(skipBackLongListener);
					if (holder.seekBackButton != null) {
						holder.seekBackButton.setOnClickListener(seekBackListener);
					}
					// Active means the row's path equals activeItemPath.
					boolean isActive = item.getPath().equals(FPService.activeItemPath);
					// Playlists hide the quick-action button; all other rows show it.
					if (item.isPlaylist()) {
						holder.controlButton.setVisibility(View.INVISIBLE);
					} else {
						holder.controlButton.setOnClickListener(quickActionListener);
						holder.controlButton.setVisibility(View.VISIBLE);
					}
					// The position is saved in the holder, so the shared listeners can find the
					// tapped row.
					holder.position = position;
					holder.title.setText(currentTrackNames.size() > position ? item.getTitle() : "");
					// At the root, folders that are not shortcuts get " (tap here to enter)"
					// added, plus "Card" in front when the title contains a dash: "Music" becomes
					// " Music (tap here to enter)".
					if (!item.isShortcut && item.isFolder() && FPService.path.equals("/")) {
						holder.title.setText(String.format("%s %s (tap here to enter)",
								holder.title.getText().toString().contains("-") ? "Card" : "", holder.title.getText()));
					}
					// Only file rows get a subtitle with details; folders, tags and playlists get
					// an empty one.
					if (!item.isFolder() && !item.isTag() && !item.isPlaylist() && currentTrackNames.size() > position && holder.subtitle != null) {
						int durationSeconds = item.getDurationSeconds();
						double total = durationSeconds;
						double minutesExact = 1.0 * total / 60.0;
						int minutes = (int) Math.floor(minutesExact);
						int seconds = (int) (total - Math.floor(minutesExact) * 60.0);
						// Inactive rows show the duration: 245 s gives " [4:05]", and 0 shows
						// nothing. The active row shows bitrate and size instead.
						String info = !isActive
								? durationSeconds > 0
								? " [" + minutes + ":" + (seconds < 10 ? "0" : "") + seconds + "]" : ""
								: " [" + item.getBitrate() + " kbps, " + item.getSizeMb() + "MB]";
						if (TeldeFen.tagsEnabled && holder.subtitle != null) {
							String name;
							// The artist is used when it is non-empty or when there is no file;
							// otherwise the file name.
							if (item.getArtist() != null && (!item.getArtist().isEmpty() || item.getFile() == null)) {
								name = item.getArtist();
							} else {
								name = item.getFile().getName();
							}
							holder.subtitle.setText(name + info);
						} else if (holder.subtitle != null && isActive) {
							holder.subtitle.setText(item.getBitrate() + " kbps");
						} else if (holder.subtitle != null) {
							holder.subtitle.setText("");
						}
					} else if (holder.subtitle != null) {
						holder.subtitle.setText("");
					}
					// Default icons; the active branch below may replace them with current-item
					// versions.
					holder.icon.setImageBitmap(!item.isFolder() && !item.isPlaylist()
							? item.isTag() ? tagPlayIcon : playIcon
							: item.isShortcut ? folderPlayShortcut : folderPlayIcon);
					holder.controlButton.setImageBitmap(quickActionIcon);
					// With animations on, the active row only gets the animation and none of the
					// large layout.
					if (animateItems && isActive) {
						itemView.startAnimation(new ItemAnimation(itemView, 700));
					} else if (isActive && (FPService.path.equals(FPService.playingInPath)
							|| FPService.playingInPath.equals(pathInfoView.getText().toString()))) {
						// The active row, shown in its playing folder, gets the large layout,
						// accent colours, transport buttons and the shared progress bitmap.
						itemView.setBackgroundColor(holder.view.getResources().getColor(R.color.transparent));
						CrossFadePlayer player = FPService.mediaPlayer;
						// A file row shows pause while the player has started and play otherwise.
						if (!holder.isFolder) {
							holder.icon.setImageBitmap(player != null && player.started ? pauseGlowIcon : playIconCurrent);
							holder.title.setSelected(true);
							holder.subtitle.setSelected(true);
						} else {
							Bitmap bitmap;
							if (player != null && player.started) {
								bitmap = item.isTag() ? tagPauseIcon : item.isShortcut ? folderPauseShortcut : folderPauseIcon;
							} else {
								bitmap = item.isTag() ? tagPlayIcon : item.isShortcut ? folderPlayCurrentShortcut : folderPlayCurrent;
							}
							holder.icon.setImageBitmap(bitmap);
							MediaItem current = FPService.currentItem;
							if (current != null && current.getFile() != null) {
								// Folder rows show "(n/total)" with the item counted from 1, plus
								// the album when prefShowAlbumInFolderPlayMode is set.
								String counter = "(" + (FPService.activeItemInFolder + 1) + "/" + FPService.getPlaylist().size() + ") ";
								String title = item.getTitle();
								// A separator " | " comes before the album unless the album starts
								// with "/".
								String fullTitle = Prefs.getBoolean("prefShowAlbumInFolderPlayMode")
										? title + (!FPService.currentItem.getAlbum().startsWith("/") ? " | " : " ") + FPService.currentItem.getAlbum()
										: title;
								holder.title.setText(String.format("%s %s", counter, fullTitle));
								String artist = FPService.currentItem.getArtist();
								String trackTitle = FPService.currentItem.getTitle();
								if (artist != null && !artist.isEmpty() && !trackTitle.equals(artist)) {
									trackTitle = trackTitle + " : " + artist;
								}
								if (holder.subtitle != null) {
									holder.subtitle.setText(trackTitle);
								}
								if (holder.subtitle != null) {
									holder.subtitle.setTextColor(Color.rgb(220, 220, 100));
								}
								holder.title.setSelected(true);
								if (holder.subtitle != null) {
									holder.subtitle.setSelected(true);
								}
							}
						}
						// The active title moves below the icon and aligns with the progress bar.
						RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.title.getLayoutParams();
						layoutParams.addRule(RelativeLayout.BELOW, R.id.icon);
						layoutParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.pbar);
						layoutParams.addRule(RelativeLayout.RIGHT_OF, RelativeLayout.TRUE);
						layoutParams.addRule(RelativeLayout.ALIGN_TOP, RelativeLayout.TRUE);
						holder.title.setTextColor(accentColor);
						holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, largeTitleSize + landscapeFontBoost);
						RelativeLayout.LayoutParams subtitleParams = (RelativeLayout.LayoutParams) holder.subtitle.getLayoutParams();
						subtitleParams.addRule(RelativeLayout.RIGHT_OF, RelativeLayout.TRUE);
						subtitleParams.addRule(RelativeLayout.BELOW, R.id.text);
						subtitleParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.text);
						if (holder.subtitle != null) {
							holder.subtitle.setTextColor(accentColor);
						}
						if (holder.subtitle != null) {
							holder.subtitle.setTextSize(largeSubtitleSize + landscapeFontBoost);
						}
						holder.isInactive = false;
						// Every active row shows the same shared bitmap, and progressView points
						// at the bar that ProgressHandler invalidates.
						holder.progressBar.setImageBitmap(((TeldeFenActivity) context).getProgressBitmap());
						holder.progressBar.setVisibility(View.VISIBLE);
						holder.forwardButton.setVisibility(View.VISIBLE);
						if (holder.seekForwardButton != null) {
							holder.seekForwardButton.setVisibility(View.VISIBLE);
						}
						holder.backButton.setVisibility(View.VISIBLE);
						if (holder.seekBackButton != null) {
							holder.seekBackButton.setVisibility(View.VISIBLE);
						}
						holder.title.setVisibility(View.VISIBLE);
						holder.subtitle.setVisibility(View.VISIBLE);
						if (holder.divider != null) {
							holder.divider.setVisibility(View.INVISIBLE);
						}
						holder.controlButton.setImageBitmap(quickActionCurrent);
						// progressView is replaced whenever a new active row binds.
						TeldeFen.progressView = holder.progressBar;
						holder.forwardButton.setImageBitmap(skipForwardIcon);
						if (holder.seekForwardButton != null) {
							holder.seekForwardButton.setImageBitmap(seekForwardIcon);
						}
						holder.backButton.setImageBitmap(skipBackIcon);
						if (holder.seekBackButton != null) {
							holder.seekBackButton.setImageBitmap(seekBackIcon);
						}
						try {
							if (TeldeFen.fpService != null) {
								// A paused player with a saved position is prepared again, and a
								// progress tick follows 1 s later, so the bar shows that position.
								if (player != null && !player.started && FPService.songPosition > 0L) {
									// Since && binds tighter than ||, this runs whenever
									// activeItemPath is non-null, or when the player is unprepared
									// and a currentItem exists.
									if (!FPService.mediaPlayer.prepared && FPService.currentItem != null || FPService.activeItemPath != null) {
										String path = FPService.currentItem != null ? FPService.currentItem.getPath() : FPService.activeItemPath;
										FPService.mediaPlayer.reset();
										FPService.mediaPlayer.setSource(path);
										FPService.mediaPlayer.prepareActive(true, path);
									}
									DisplayMetrics displaymetrics = new DisplayMetrics();
									TeldeFen.getMainActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
									int width = displaymetrics.widthPixels - (int) (density * 36.0F);
									progressHandler.sendMessageDelayed(Message.obtain(progressHandler, width, 0, 0, null), 1000L);
								}
							}
						} catch (Exception e) {
							TeldeFen.log("(1826) " + e.getMessage());
						}
					} else {
						// Inactive rows hide the transport buttons and the progress bar and use
						// the compact layout.
						holder.progressBar.setVisibility(View.GONE);
						holder.forwardButton.setVisibility(View.GONE);
						if (holder.seekForwardButton != null) {
							holder.seekForwardButton.setVisibility(View.GONE);
						}
						holder.backButton.setVisibility(View.GONE);
						if (holder.seekBackButton != null) {
							holder.seekBackButton.setVisibility(View.GONE);
						}
						RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.title.getLayoutParams();
						layoutParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.divider);
						layoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.icon);
						layoutParams.addRule(RelativeLayout.BELOW, RelativeLayout.TRUE);
						// Folders get a 3 px accent stripe when playbackHistory has an entry for
						// them. A 1×1 blank bitmap first clears any stripe left by a reused
						// holder.
						if (holder.isFolder) {
							layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
							holder.folderProgress.setImageBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
							String folderPath = item.getPath();
							// playbackHistory is created empty if missing, so the scan below
							// always runs.
							if (FPService.playbackHistory == null) {
								FPService.playbackHistory = new Vector<>();
							}
							// mark folders that have a remembered playback position
							for (int i = 0; i < FPService.playbackHistory.size(); i++) {
								if (FPService.playbackHistory.elementAt(i).folder_path.equals(folderPath)) {
									Bitmap bitmap = Bitmap.createBitmap(10,
											TeldeFen.dpToPx(TeldeFenActivity.this, 65.0F), Bitmap.Config.ARGB_8888);
									holder.folderProgress.setImageBitmap(bitmap);
									Canvas canvas = new Canvas(bitmap);
									Paint paint = new Paint();
									paint.setColor(accentColor);
									canvas.drawRect(0.0F, 0.0F, 3.0F, TeldeFen.dpToPx(TeldeFenActivity.this, 65.0F), paint);
									break;
								}
							}
						}
						// A row counts as inactive unless the highlight steps below make it
						// active.
						holder.isInactive = true;
						((RelativeLayout.LayoutParams) holder.subtitle.getLayoutParams()).addRule(RelativeLayout.ALIGN_LEFT, R.id.divider);
						holder.title.setTextColor(primaryColor);
						holder.subtitle.setTextColor(primaryColor);
						holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSize + landscapeFontBoost);
						holder.subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, subtitleSize + landscapeFontBoost);
						if (holder.divider != null) {
							holder.divider.setVisibility(View.VISIBLE);
						}
						holder.title.setSelected(false);
						holder.subtitle.setSelected(false);
						// Resets any minimum height left by a reused holder.
						itemView.setMinimumHeight(0);
						try {
							MediaItem current = FPService.currentItem;
							CrossFadePlayer player = FPService.mediaPlayer;
							// True when the player plays this exact item.
							boolean playingHere = current != null && current.getPath() != null && player != null && player.isPlaying()
									&& FPService.currentItem.getPath().equals(item.getPath());
							// Folders containing the current track are also marked: "/Music/Jazz"
							// matches "/Music/Jazz/a.mp3". The added "/" keeps "/Music/Jazz2" from
							// matching.
							boolean highlight = playingHere
									|| (item.isFolder() && current != null && current.getPath().startsWith(item.getPath() + "/"));
							int color;
							// The implicit highlight applies only when activeItemInFolder is 0 or
							// more; single-file playback (-1) gets none.
							if (highlight && FPService.activeItemInFolder >= 0) {
								color = holder.view.getResources().getColor(R.color.colorImplicitActive);
							} else {
								color = holder.view.getResources().getColor(R.color.transparent);
							}
							itemView.setBackgroundColor(color);
							holder.isInactive = false;
						} catch (Exception e) {
							TeldeFen.log("(1727) " + e.getMessage());
						}
						try {
							// savedIndex, set from an intent, highlights its row; -1 means
							// none.
							if (TeldeFen.fpService.savedIndex == ((ItemViewHolder) itemView.getTag()).position
									&& TeldeFen.fpService.savedIndex >= 0) {
								itemView.setBackgroundColor(holder.view.getResources().getColor(R.color.colorImplicitActive));
								holder.isInactive = false;
							}
						} catch (Exception e) {
							TeldeFen.log("(1736) " + e.getMessage());
						}
					}
				}
				return;
			}
			// Reached only when currentTrackNames is empty or null: the path is reset to the root
			// and StartActivity is restarted.
			Log.d("TeldeFen", "Data is missing, rerun StartActivity from getView()");
			// FPService.path is reset to "/" before StartActivity runs.
			FPService.path = "/";
			Intent intent = new Intent(TeldeFenActivity.this, StartActivity.class);
			TeldeFen.mainActivity = null;
			Toast.makeText(TeldeFenActivity.this.getApplicationContext(), "Restart : Data is missing, restart", Toast.LENGTH_LONG)
					.show();
			TeldeFenActivity.this.startActivity(intent);
			TeldeFenActivity.this.finish();
		}

		/**
		 * Maps view types to layouts: 0 not-available, 1 small file, 2 and 6 the large default, 3
		 * small folder, 4 and 7 large folder, 5 shortcut row.
		 */
		@Override
		public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			int layout = R.layout.list_item_icon_text_large;
			switch (viewType) {
				case 0:
					layout = R.layout.not_available;
					break;
				case 1:
					layout = R.layout.list_item_icon_text;
					break;
				case 2:
				case 6:
					break;
				case 3:
					layout = R.layout.list_item_icon_text_folder;
					break;
				case 4:
				case 7:
					layout = R.layout.list_item_icon_text_folder_large;
					break;
				case 5:
					// At two or more shortcuts the inactive shortcut layout is used, and the pro
					// build always uses the sanctioned one.
					layout = FPService.dirShortcuts.size() >= 2 ? R.layout.folder_shortcut_inactive
							: R.layout.folder_shortcut;
					if (TeldeFen.isPro) {
						layout = R.layout.folder_shortcut_sanctioned;
					}
					break;
				default:
					layout = 0;
					break;
			}
			return new ItemViewHolder(inflater.inflate(layout, parent, false));
		}

		/**
		 * A null listing is replaced by an empty map, so the list shows nothing.
		 */
		@Override
		public int getItemCount() {
			if (FPService.folderItems == null) {
				FPService.folderItems = new LinkedHashMap<>();
				Log.d("TeldeFen", "Reinstall glitches? restart StartActivity?");
			}
			return FPService.folderItems.size();
		}

		/**
		 * Ids equal positions, so they do not follow items when the listing changes.
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * File rows get 1, 6 or 2 for font sizes 0, 1 or 2. Folder, tag and playlist rows get 3, 7
		 * or 4. The add-shortcut row gets 5, and missing data gets 0.
		 */
		@Override
		public int getItemViewType(int position) {
			boolean empty = currentTrackNames.isEmpty();
			int type = 0;
			if (!empty && currentTrackNames.size() > position) {
				MediaItem item = FPService.folderItems.get(currentTrackNames.get(position));
				if (item == null) {
					return 0;
				}
				if (item.isAddShortcut()) {
					return 5;
				}
				if (!item.isFolder() && !item.isTag() && !item.isPlaylist()) {
					int fontSize = Prefs.getInt("prefFontSize");
					if (fontSize == 0) {
						type = 1;
					} else if (fontSize == 1) {
						type = 6;
					} else if (fontSize == 2) {
						type = 2;
					}
					return type;
				}
				int fontSize = Prefs.getInt("prefFontSize");
				if (fontSize == 0) {
					type = 3;
				} else if (fontSize == 1) {
					type = 7;
				} else if (fontSize == 2) {
					type = 4;
				}
				return type;
			}
			TeldeFen.log("getView Anomaly, no file list or wrong index");
			return 0;
		}

		/**
		 * The RecyclerView's context is stored here, and playButtonListener later uses it to
		 * create the player.
		 */
		@Override
		public void onAttachedToRecyclerView(RecyclerView recyclerView) {
			super.onAttachedToRecyclerView(recyclerView);
			context = recyclerView.getContext();
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			bindItem((ItemViewHolder) holder, position);
		}

		/**
		 * Caches a row's child views once. Layouts without seek buttons or a divider leave those
		 * fields null, hence the null checks in bindItem. setTag lets the shared listeners find
		 * the holder from the view.
		 */
		static class ItemViewHolder extends RecyclerView.ViewHolder {
			/**
			 * Adapter position at the last bind; itemClickListener and the savedIndex highlight
			 * read it.
			 */
			int position;
			public String path;
			boolean isInactive = true;
			boolean isFolder = false;
			View view;
			TextView title;
			ImageView progressBar;
			ImageView backButton;
			ImageView seekBackButton;
			ImageView forwardButton;
			ImageView seekForwardButton;
			ImageView folderProgress;
			TextView subtitle;
			ImageView divider;
			ImageView icon;
			ImageView controlButton;
			ImageView addShortcutButton;

			ItemViewHolder(View itemView) {
				super(itemView);
				view = itemView;
				title = (TextView) itemView.findViewById(R.id.text);
				progressBar = (ImageView) itemView.findViewById(R.id.pbar);
				backButton = (ImageView) itemView.findViewById(R.id.iconFB);
				seekBackButton = (ImageView) itemView.findViewById(R.id.iconSSB);
				forwardButton = (ImageView) itemView.findViewById(R.id.iconFF);
				seekForwardButton = (ImageView) itemView.findViewById(R.id.iconSSF);
				folderProgress = (ImageView) itemView.findViewById(R.id.folder_progress);
				subtitle = (TextView) itemView.findViewById(R.id.text2);
				divider = (ImageView) itemView.findViewById(R.id.divider);
				icon = (ImageView) itemView.findViewById(R.id.icon);
				controlButton = (ImageView) itemView.findViewById(R.id.iconCtrl);
				addShortcutButton = (ImageView) itemView.findViewById(R.id.addFolderShortcut);
				view.setTag(this);
			}
		}
	}

	/**
	 * Collects every track under a folder, keeps an unshuffled backup, shuffles when enabled,
	 * hands the playlist to the service and starts the first track. finish then offers shuffle, no
	 * shuffle and, when the folder has a history entry, the remembered order, chosen by
	 * prefShufflePopup. processChoice applies the choice.
	 */
	static class PlayDialogTask extends BaseDataSource {

		AlertDialog alertDialog;
		Handler countdownHandler;
		PlaybackHistory history;
		/**
		 * Taken from the folder's history entry; 1 means the remembered order is a shuffled one.
		 */
		int order = 0;
		private TeldeFenActivity activity;
		String path;
		Handler handler;

		PlayDialogTask(TeldeFenActivity activity, String path, Handler handler) {
			this.activity = activity;
			this.path = path;
			this.handler = handler;
		}

		/**
		 * Applies the choice and closes the dialog at once.
		 */
		private void onChoice(DialogInterface dialog, int id) {

			processChoice(id);

			dialog.cancel();
		}

		/**
		 * Choice 0 shuffles the current playlist, 1 restores the backup order, and 2 uses the
		 * remembered order. With order 1 that is rebuilt from the stored index; with order 0 it is
		 * the backup. The remembered song and position are restored too, and playback restarts on
		 * currentItem.
		 */
		void processChoice(int choice) {
			Vector playlist = FPService.getPlaylist();

			// rememberOrder is true only for choice 2; shuffle is true for choice 0 or a
			// remembered shuffled order.
			TeldeFen.rememberOrder = (choice == 2);
			TeldeFen.shuffle = (choice == 0) || (choice == 2 && order == 1);

			if (choice == 0) {
				Collections.shuffle(playlist);
				FPService.songPosition = 0;
				TeldeFen.log("songpos reset 8");
				FPService.activeItemInFolder = 0;
			}

			// Unshuffled playback copies the backup, so the backup itself stays untouched for
			// later.
			if (choice == 1 || (choice == 2 && order == 0)) {
				playlist = new Vector<>(FPService.getPlaylistBackup());
				FPService.songPosition = 0;
				TeldeFen.log("songpos reset 9");
				FPService.activeItemInFolder = 0;
			}

			// history.index holds track path hashes in the remembered order, and each track goes
			// to its hash's index. Index [h(c), h(a), h(b)] with playlist [a, b, c] gives [c, a,
			// b]. This only runs when the lengths match.
			if (choice == 2 && order == 1 && history != null) { // restore the remembered order
				if (history.index != null && history.index.length == playlist.size()) {

					Vector<String> newplaylist = new Vector<>();
					newplaylist.setSize(history.index.length);

					for (int a = 0; a < playlist.size(); a++) {
						String newTrack = (String) playlist.get(a);

						int shouldPlaceAt = TeldeFen.indexOf(history.index, newTrack.hashCode());
						if (shouldPlaceAt >= 0) newplaylist.setElementAt(newTrack, shouldPlaceAt);
					}

					// fill the gaps left by tracks that are gone
					for (int a = 0; a < newplaylist.size(); a++) {
						if (newplaylist.get(a) == null) newplaylist.setElementAt("", a);
					}

					playlist = newplaylist;
				}
			}

			// With an empty playlist nothing is played and the menu is not refreshed.
			if (playlist.isEmpty()) return;

			FPService.currentItem = new MediaItem((String) playlist.elementAt(0), TeldeFen.tagsEnabled);

			// The remembered song becomes current at its index, and its saved position applies
			// when a player exists.
			if (choice == 2 && history != null) {
				for (int a = 0; a < playlist.size(); a++) {
					if (((String) playlist.elementAt(a)).equals(history.song_path)) {
						FPService.currentItem = new MediaItem((String) playlist.elementAt(a), TeldeFen.tagsEnabled);
						FPService.activeItemInFolder = a;

						if (FPService.mediaPlayer != null) {
							if (history.position >= 0) FPService.songPosition = history.position;
						}
					}
				}
			}

			// The service receives the final order before the player restarts.
			FPService.setPlaylistRecursive(playlist);

			if (FPService.mediaPlayer.isPlaying()) {
				FPService.mediaPlayer.stop(false);
			}

			TeldeFen.fpService.playItem(FPService.currentItem);

			if (TeldeFen.getMainActivity() != null)
				TeldeFen.getMainActivity().invalidateOptionsMenu();
		}

		@Override
		public Object call() {
			try {

				// subfolderCount is reset, then counted again while collectTracks walks the
				// folder.
				TeldeFen.subfolderCount = 0;
				TeldeFen.collectTracks(path);
				Collections.reverse(TeldeFen.collectedTracks);

				// The backup is taken before shuffling, so "no shuffle" can restore the collected
				// order.
				TeldeFen.fpService.setPlaylistBackup(new Vector<>(TeldeFen.collectedTracks));
				if (TeldeFen.shuffle) {
					Collections.shuffle(TeldeFen.collectedTracks);

					// With more than one subfolder the shuffled list goes through spreadFolders.
					if (TeldeFen.subfolderCount > 1) {
						TeldeFen.collectedTracks = TeldeFen.spreadFolders(TeldeFen.collectedTracks);
					}
				}
				FPService.setPlaylistRecursive(TeldeFen.collectedTracks);

				// The first track is played right away, before the dialog in finish offers a
				// different order.
				if (!TeldeFen.collectedTracks.isEmpty()) {
					FPService.activeItemInFolder = 0;
					FPService.currentItem = new MediaItem(TeldeFen.collectedTracks.elementAt(FPService.activeItemInFolder), TeldeFen.tagsEnabled);
					CrossFadePlayer cfp = FPService.mediaPlayer;

					if (cfp != null && cfp.isPlaying()) {
						FPService.mediaPlayer.stop(false);
					}

					if (FPService.currentItem.filePath != null) {
						TeldeFen.fpService.playItem(FPService.currentItem);
					}
				}
			} catch (InterruptedException e) {
				TeldeFen.log(e.getMessage());

			}
			// collectedTracks is a shared static buffer and is cleared for the next collection;
			// the playlist was handed to setPlaylistRecursive above.
			TeldeFen.collectedTracks = null;

			return null;
		}

		@Override
		public void onComplete(Object result) {
			finish();
		}

		@Override
		public void onStart() {
		}

		/**
		 * Closes the loading dialog and applies prefShufflePopup. "Shuffle" applies choice 0 and
		 * "NoShuffle" choice 1. "Ask" shows the dialog counting down from 3, and "AskLong" keeps
		 * mode 3 and counts down from 9. Any other value does neither.
		 */
		protected void finish() {
			int mode = 3;

			if (handler != null)
				handler.removeCallbacksAndMessages(null);

			if (LoadingDialog.isShowing()) {
				LoadingDialog.dismiss();
			}
			// Two options by default; loptions adds the remembered-order entry when the folder has
			// history.
			CharSequence[] options = {
					activity.getResources().getString(R.string.popup_shuffle),
					activity.getResources().getString(R.string.popup_noshuffle)
			};

			final CharSequence[] loptions = {
					activity.getResources().getString(R.string.popup_shuffle),
					activity.getResources().getString(R.string.popup_noshuffle), ""
			};

			// check if we saved last playlist order
			for (int a = 0; a < FPService.playbackHistory.size(); a++) {
				// The matching entry's order is kept for processChoice.
				history = FPService.playbackHistory.elementAt(a);

				if (history.folder_path.equals(path)) {
					loptions[2] = activity.getResources().getString(R.string.popup_lastremembered);

					order = history.order;

					options = loptions;

					break;
				}
			}

			// The radio preselected in the dialog follows the current shuffle flag.
			int defaultShuffleStatus = (TeldeFen.shuffle ? 0 : 1);

			// When rememberOrder is on and a history exists, the remembered order is applied at
			// once and preselected in the dialog.
			if (options.length == 3 && TeldeFen.rememberOrder) {
				processChoice(2);
				defaultShuffleStatus = 2;
			}

			alertDialog = new AlertDialog.Builder(TeldeFen.getMainActivity())
					.setTitle(activity.getResources().getString(R.string.closingin) + " 3")
					.setSingleChoiceItems(options, defaultShuffleStatus, this::onChoice)
					.create();

			// CountdownHandler updates the title every second and cancels the dialog at 0, leaving
			// the current choice in place.
			countdownHandler = new CountdownHandler(alertDialog, activity);

			switch (Prefs.getString("prefShufflePopup")) {
				case "Shuffle" -> mode = 0;
				case "Ask" -> mode = 1;
				case "NoShuffle" -> mode = 2;
				case "AskLong" -> {
				}
				default -> mode = -1;
			}

			switch (mode) {
				case 0 -> processChoice(0);
				case 1 -> {
					try {
						alertDialog.show();
					} catch (Exception e) {
						TeldeFen.log(e.getMessage());
					}
					// The first message, 2, arrives after 1 s: "3" becomes "2", then "1", and the
					// dialog closes about 3 s after opening.
					countdownHandler.sendEmptyMessageDelayed(2, 1000);
				}
				case 2 -> processChoice(1);
				case 3 -> {
					try {
						alertDialog.show();
					} catch (Exception e) {
						TeldeFen.log(e.getMessage());
					}
					// AskLong starts from 8 after 1 s, so the dialog stays up about 9 s.
					countdownHandler.sendEmptyMessageDelayed(8, 1000);
				}
			}

			DisplayMetrics displaymetrics = new DisplayMetrics();
			TeldeFen.getMainActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

			// Scrolls to the active track when the playing folder is on screen.
			if (FPService.path.equals(FPService.playingInPath)) {
				scrollToTrack(TeldeFenActivity.currentTrackNames.indexOf(FPService.activeItemPath), displaymetrics);
			}

			TeldeFen.refreshList();
			Log.d("TeldeFen", "notifyDataSetChanged, onPostExecute");
		}
	}

	/**
	 * Tag version of PlayDialogTask: the tag's paths form the playlist, shuffled when enabled, and
	 * the first one plays. finish offers the same choices, looking history up under "#" plus the
	 * tag id. Only "Ask" shows the countdown.
	 */
	static class ShuffleDialogTask extends BaseDataSource {

		AlertDialog alertDialog;
		Handler countdownHandler;
		PlaybackHistory history;
		int order = 0;
		private TeldeFenActivity activity;
		Handler handler;
		Long tagId;

		ShuffleDialogTask(TeldeFenActivity activity, Long tagId, Handler handler) {
			this.activity = activity;
			this.handler = handler;
			this.tagId = tagId;
		}

		private void onChoice(DialogInterface dialog, int id) {

			processChoice(id);
		}

		void processChoice(int choice) {
			Vector playlist = FPService.getPlaylist();

			// Choice 0, or choice 2 with a shuffled remembered order, shuffles in place. Choice 1,
			// or choice 2 with order 0, restores the backup. Unlike PlayDialogTask, no stored
			// index is applied.
			if (choice != 0 && (choice != 2 || order != 1)) {
				if (choice == 1 || choice == 2 && order == 0) {
					TeldeFen.shuffle = false;
					playlist = new Vector<>(FPService.getPlaylistBackup());
				}
			} else {
				TeldeFen.shuffle = true;
				Collections.shuffle(playlist);
			}

			if (playlist.isEmpty()) return;

			FPService.currentItem = new MediaItem((String) playlist.elementAt(0), TeldeFen.tagsEnabled);

			if (choice == 2 && history != null) {
				for (int a = 0; a < playlist.size(); a++) {
					if (((String) playlist.elementAt(a)).equals(history.song_path)) {
						FPService.currentItem = new MediaItem((String) playlist.elementAt(a), TeldeFen.tagsEnabled);
						FPService.activeItemInFolder = a;

						if (FPService.mediaPlayer != null) {
							if (history.position >= 0) FPService.songPosition = history.position;
						}
					}
				}
			}

			FPService.setPlaylistRecursive(playlist);

			if (FPService.mediaPlayer.isPlaying()) {
				FPService.mediaPlayer.stop(false);
			}

			TeldeFen.fpService.playItem(FPService.currentItem);
			TeldeFen.getMainActivity().invalidateOptionsMenu();
		}

		@Override
		public Object call() {
			try {
				TeldeFen.collectedTracks = FPService.getPlaylist();

				ArrayList tagSongs = new TagDatabase(activity).getPaths(tagId);

				// The backup keeps the database order for "no shuffle".
				TeldeFen.fpService.setPlaylistBackup(new Vector<>(tagSongs));
				if (TeldeFen.shuffle) Collections.shuffle(tagSongs);
				FPService.setPlaylistRecursive(new Vector<>(tagSongs));

				if (!tagSongs.isEmpty()) {
					FPService.activeItemInFolder = 0;
					FPService.currentItem = new MediaItem((String) tagSongs.get(0), TeldeFen.tagsEnabled);

					if (FPService.mediaPlayer.isPlaying()) {
						FPService.mediaPlayer.stop(false);
					}

					if (FPService.currentItem.filePath != null) {
						TeldeFen.fpService.playItem(FPService.currentItem);
					}
				}
			} catch (Exception e) {
				TeldeFen.log(e.getMessage());
			}

			return null;
		}

		@Override
		public void onComplete(Object result) {
			finish();
		}

		@Override
		public void onStart() {
		}

		protected void finish() {

			// handler must be non-null here, unlike in PlayDialogTask.
			handler.removeCallbacksAndMessages(null);
			if (LoadingDialog.isShowing()) {
				LoadingDialog.dismiss();
			}
			CharSequence[] options = {activity.getResources().getString(R.string.popup_shuffle),
					activity.getResources().getString(R.string.popup_noshuffle)};

			final CharSequence[] loptions = {activity.getResources().getString(R.string.popup_shuffle),
					activity.getResources().getString(R.string.popup_noshuffle), ""};

			// check if we saved last playlist order
			for (int a = 0; a < FPService.playbackHistory.size(); a++) {
				// History for a tag is stored under "#" plus its id.
				history = FPService.playbackHistory.elementAt(a);

				if (history.folder_path.equals("#" + tagId)) {
					loptions[2] = activity.getResources().getString(R.string.popup_lastremembered);

					order = history.order;

					options = loptions;

					break;
				}
			}

			int defaultShuffleStatus = (TeldeFen.shuffle ? 0 : 1);

			alertDialog = new AlertDialog.Builder(TeldeFen.getMainActivity())
					.setTitle(activity.getResources().getString(R.string.closingin) + " 3")
					.setSingleChoiceItems(options, defaultShuffleStatus, this::onChoice)
					.create();

			countdownHandler = new CountdownHandler(alertDialog, activity);

			// Only "Ask" shows the dialog; "AskLong" and unknown values neither ask nor apply a
			// choice.
			switch (Prefs.getString("prefShufflePopup")) {
			case "Shuffle":
				processChoice(0);
				break;
			case "Ask":
				alertDialog.show();
				countdownHandler.sendEmptyMessageDelayed(2, 1000);
				break;
			case "NoShuffle":
				processChoice(1);
				break;
			default:
				break;
			}

			DisplayMetrics displaymetrics = new DisplayMetrics();
			TeldeFen.getMainActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

			if (FPService.path.equals(FPService.playingInPath)) {
				scrollToTrack(TeldeFenActivity.currentTrackNames.indexOf(FPService.activeItemPath), displaymetrics);
			}

			TeldeFen.refreshList();
			Log.d("TeldeFen", "notifyDataSetChanged, onPostExecute2");
		}
	}

	/**
	 * Lists the playlist entries in a new map that then replaces the folderItems the caller just
	 * emptied, so the list on screen never reads a map being filled. Keys are the entry paths, so
	 * an entry listed twice appears once.
	 */
	static class M3uLoadTask extends BaseDataSource {

		String path;
		Handler handler;

		M3uLoadTask(String path, Handler handler) {
			this.path = path;
			this.handler = handler;
		}

		@Override
		public Object call() {
			// A parse failure is logged and leaves folderItems as the empty map the caller set.
			try {
				M3uParser parser = new M3uParser(new File(path));
				LinkedHashMap<String, MediaItem> entries = new LinkedHashMap<>();
				for (int i = 0; i < parser.entries.size(); i++) {
					entries.put(parser.entries.get(i), new MediaItem(parser.entries.get(i), TeldeFen.tagsEnabled));
				}
				FPService.folderItems = entries;

				// currentTrackNames is rebuilt from the new map's keys.
				currentTrackNames = new ArrayList<>(FPService.folderItems.keySet());
			} catch (Exception e) {
				TeldeFen.log(e.getMessage());
			}

			return null;
		}

		@Override
		public void onComplete(Object result) {
			finish();
		}

		@Override
		public void onStart() {
		}

		/**
		 * Closes the loader, scrolls to the active track when its playlist is on screen, and sets
		 * the where-was-I button.
		 */
		protected void finish() {
			if (handler != null)
				handler.removeCallbacksAndMessages(null);
			if (LoadingDialog.isShowing()) {
				LoadingDialog.dismiss();
			}

			try {
				DisplayMetrics displaymetrics = new DisplayMetrics();
				TeldeFen.getMainActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
				if (FPService.path.equals(FPService.playingInPath)) {
					scrollToTrack(TeldeFenActivity.currentTrackNames.indexOf(FPService.activeItemPath), displaymetrics);
				}
			} catch (Exception e) {
				TeldeFen.log(e.getMessage());
			}

			// The button shows when the active item plays outside the shown playlist.
			if (!FPService.path.equals(FPService.playingInPath) && !FPService.activeItemPath.isEmpty()) {
				TeldeFen.getMainActivity().whereWasIButton.setVisibility(View.VISIBLE);
			} else {
				TeldeFen.getMainActivity().whereWasIButton.setVisibility(View.INVISIBLE);
			}
			TeldeFen.refreshList();

			Log.d("TeldeFen", "notifyDataSetChanged, onPostExecute, loadfiletask");
		}
	}

	/**
	 * Fills folderItems, which the caller has just emptied, with the files tagged by tagId, keyed
	 * by path, then rebuilds currentTrackNames. finish closes the loader and scrolls.
	 */
	static class FileLoadTask extends BaseDataSource {

		private TeldeFenActivity activity;
		Handler handler;
		Long tagId;

		FileLoadTask(TeldeFenActivity activity, Long tagId, Handler handler) {
			this.activity = activity;
			this.handler = handler;
			this.tagId = tagId;
		}

		@Override
		public Object call() {
			try {

				// A database failure is logged, and the list stays empty.
				ArrayList<File> files = new TagDatabase(activity).getFiles(tagId);

				// prefDefFileSort 3 keeps the database order.
				TeldeFen.sortFiles(files);

				for (File file : files) {
					FPService.folderItems.put(file.getPath(), new MediaItem(file, TeldeFen.tagsEnabled));
				}

				currentTrackNames = new ArrayList<>(FPService.folderItems.keySet());
			} catch (Exception e) {
				TeldeFen.log(e.getMessage());
			}

			return null;
		}

		@Override
		public void onComplete(Object result) {
			finish();
		}

		@Override
		public void onStart() {
		}

		protected void finish() {
			try {
				// The loading dialog is dismissed and its reference cleared first; failures are
				// logged.
				LoadingDialog.dismiss();
				LoadingDialog.clearReference();
			} catch (Exception e) {
				TeldeFen.log(e.getMessage());
			}

			handler.removeCallbacksAndMessages(null);
			if (LoadingDialog.isShowing()) {
				LoadingDialog.dismiss();
			}

			try {
				DisplayMetrics displaymetrics = new DisplayMetrics();
				TeldeFen.getMainActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
				if (FPService.path.equals(FPService.playingInPath))
					scrollToTrack(TeldeFenActivity.currentTrackNames.indexOf(FPService.activeItemPath), displaymetrics);

			} catch (Exception e) {
				TeldeFen.log(e.getMessage());
			}

			TeldeFen.refreshList();

			// Without a main activity the button updates are skipped.
			if (TeldeFen.getMainActivity() == null) return;

			if (!FPService.path.equals(FPService.playingInPath) && !FPService.activeItemPath.isEmpty()) {
				TeldeFen.getMainActivity().whereWasIButton.setVisibility(View.VISIBLE);
			} else {
				TeldeFen.getMainActivity().whereWasIButton.setVisibility(View.INVISIBLE);
			}

			Log.d("TeldeFen", "notifyDataSetChanged, onPostExecute, loadfiletask");
		}
	}

	/**
	 * Lists a folder opened from the list. finish closes the loader, scrolls to the active track
	 * 500 ms later in the playing folder, or to row 1 elsewhere, and sets the where-was-I button.
	 */
	public static class HomeLoadTask extends BaseDataSource {

		TeldeFenActivity activity;
		String path;
		Handler handler;

		HomeLoadTask(TeldeFenActivity activity, String path, Handler handler) {
			this.activity = activity;
			this.path = path;
			this.handler = handler;
		}

		/**
		 * Scrolls with the metrics it is given.
		 */
		private static void scrollToActive(DisplayMetrics displaymetrics) {
			DisplayMetrics current = new DisplayMetrics();
			TeldeFen.getMainActivity().getWindowManager().getDefaultDisplay().getMetrics(current);
			scrollToTrack(currentTrackNames.indexOf(FPService.activeItemPath), displaymetrics);
		}

		@Override
		public Object call() {
			try {
				FPService.folderItems = TeldeFen.listFolder(activity, path, TeldeFen.tagsEnabled, 15);
				currentTrackNames = new ArrayList<>(FPService.folderItems.keySet());
			} catch (Exception e) {
				TeldeFen.log(e.getMessage());
			}

			return null;
		}

		@Override
		public void onComplete(Object result) {
			finish();
		}

		@Override
		public void onStart() {
		}

		protected void finish() {
			try {
				handler.removeCallbacksAndMessages(null);
				if (LoadingDialog.isShowing()) {
					LoadingDialog.dismiss();
				}
			} catch (Exception e) {
				TeldeFen.log(e.getMessage());
			}
			try {
				DisplayMetrics displaymetrics = new DisplayMetrics();
				TeldeFen.getMainActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
				if (FPService.path.equals(FPService.playingInPath)) { // only when back in the playing folder
					trackList.postDelayed(() -> scrollToActive(displaymetrics), 500);
				} else {
					// Outside the playing folder the list jumps to row 1 near mid-screen.
					scrollToTrack(1, displaymetrics);
					TeldeFen.log("setSelectionFromTop - reset to 0");
				}
			} catch (Exception e) {
				TeldeFen.log(e.getMessage());
			}
			try {
				// Hidden when the path is unknown, the folder is the playing one, or nothing is
				// active.
				if (FPService.path == null || FPService.path.equals(FPService.playingInPath) || FPService.activeItemPath.isEmpty()) {
					TeldeFen.getMainActivity().whereWasIButton.setVisibility(View.INVISIBLE);
				} else {
					TeldeFen.getMainActivity().whereWasIButton.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				TeldeFen.log(e.getMessage());
			}
			TeldeFen.refreshList();
			Log.d("TeldeFen", "notifyDataSetChanged, loadfiletask");
		}
	}

	/**
	 * Lists playingInPath for the where-was-I button. finish scrolls to the active track whenever
	 * one exists and sets the button.
	 */
	static class FolderLoadTask extends BaseDataSource {

		private TeldeFenActivity activity;
		String path;
		Handler handler;

		FolderLoadTask(TeldeFenActivity activity, String path, Handler handler) {
			this.activity = activity;
			this.path = path;
			this.handler = handler;
		}

		protected void loadFolder() {
			try {
				FPService.folderItems = TeldeFen.listFolder(activity, path, TeldeFen.tagsEnabled, 15);
			} catch (Exception e) {
				TeldeFen.log(e.getMessage());
			}
			// Runs even after a failed listing, so currentTrackNames matches whatever folderItems
			// holds.
			currentTrackNames = new ArrayList<>(FPService.folderItems.keySet());
		}

		protected void finish() {
			try {
				handler.removeCallbacksAndMessages(null);
				if (LoadingDialog.isShowing()) {
					LoadingDialog.dismiss();
				}
			} catch (Exception e) {
				TeldeFen.log(e.getMessage());
			}

			// Without a main activity only the loader is closed.
			if (TeldeFen.getMainActivity() == null) return;

			DisplayMetrics displaymetrics = new DisplayMetrics();
			TeldeFen.getMainActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

			if (!FPService.activeItemPath.isEmpty()) {
				scrollToTrack(currentTrackNames.indexOf(FPService.activeItemPath), displaymetrics);
			}

			if (!FPService.path.equals(FPService.playingInPath) && !FPService.activeItemPath.isEmpty()) {
				TeldeFen.getMainActivity().whereWasIButton.setVisibility(View.VISIBLE);
			} else {
				TeldeFen.getMainActivity().whereWasIButton.setVisibility(View.INVISIBLE);
			}

			TeldeFen.refreshList();
		}

		@Override
		public Object call() {
			loadFolder();
			return null;
		}

		@Override
		public void onComplete(Object result) {
			finish();
		}

		@Override
		public void onStart() {
		}
	}

	/**
	 * Shows "Found tracks: n" in the loading dialog while a load runs. which 1 counts folderItems,
	 * 2 the playlist, anything else 0. The first message shows the dialog; each later one reposts
	 * every 100 ms until the dialog is gone. Load tasks stop it with removeCallbacksAndMessages.
	 */
	public static class TrackCountHandler extends Handler {

		/**
		 * Holds the activity weakly, so a pending message does not keep a destroyed activity
		 * alive.
		 */
		WeakReference ref;
		int which;

		TrackCountHandler(Activity activity, int which) {
			super(Looper.getMainLooper());
			ref = new WeakReference<>(activity);
			this.which = which;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			try {
				// Repeat messages, what 0, stop once the dialog is dismissed; the first message,
				// what 1, always shows it.
				if (!LoadingDialog.isShowing() && msg.what == 0) return;

				int count = which == 1 ? FPService.folderItems.size() : which == 2 ? FPService.getPlaylist().size() : 0;

				LoadingDialog.show((Context) ref.get(), "Found tracks: " + count);

				sendEmptyMessageDelayed(0, 100);

			} catch (Exception e) {
				TeldeFen.log(e.getMessage());
			}

		}
	}

	/**
	 * Counts a dialog down: each message's what is the number shown in the title. It then posts
	 * what − 1 a second later and cancels the dialog at 0. Once the dialog stops showing, because
	 * a choice closed it, messages do nothing.
	 */
	public static class CountdownHandler extends Handler {

		WeakReference ref;
		Context mContext;

		CountdownHandler(AlertDialog dialog, Context mContext) {
			super(Looper.getMainLooper());
			ref = new WeakReference<>(dialog);
			this.mContext = mContext;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			try {
				// The dialog is held weakly, and nothing happens once it is collected or hidden.
				if (ref != null && ref.get() != null && ((AlertDialog) ref.get()).isShowing()) {

					if (LoadingDialog.isShowing()) {
						LoadingDialog.dismiss();
					}

					if (msg.what == 0) { // countdown finished

						((AlertDialog) ref.get()).cancel();

					} else {

						if (mContext != null)
							((AlertDialog) ref.get()).setTitle(
									mContext.getResources().getString(R.string.closingin)
											+ " " + msg.what);

						// Each step posts the next lower number one second later, reaching 0 after
						// n steps.
						sendEmptyMessageDelayed(msg.what - 1, 1000);
					}
				}
			} catch (Exception e) {
				TeldeFen.log(e.getMessage());
			}

		}
	}

}
