/*
 * Runs playback for the app as a media browser service. It creates the media session, listens for
 * Bluetooth, wired headset, widget, call and audio focus events, and drives a CrossFadePlayer held
 * in static fields that the application class and the activity also read and write. Playback
 * passes through playItem, which loads or starts a track, updates metadata, widgets and the
 * scrobbler broadcast, and installs trackEndListener. When a track ends, that listener picks what
 * follows from the queue, from the folder or tag playlist (playlistRecursive indexed by
 * activeItemInFolder) or from the next key of activeItems, according to playSequence. saveState
 * persists position, lists, history and the playlist file, and onGetRoot and onLoadChildren expose
 * shortcuts, storage roots, folders and tags to browsing clients. onCreate sets
 * TeldeFen.fpService, the widget views, the audio manager, the wake lock and the session, and most
 * other methods use these without building them.
 */
package com.teldefen;

import static com.teldefen.TeldeFen.log;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.util.SparseArray;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.media.MediaBrowserServiceCompat;

import com.teldefen.direct.R;

import clients.CarHelper;
import clients.WearHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Media browser service that owns playback, the media session, the widgets and the call, focus and
 * headset handling. Most playback state is static and shared with TeldeFen and the activity.
 */
public class FPService extends MediaBrowserServiceCompat implements AudioManager.OnAudioFocusChangeListener {
    /**
     * Created in onCreate, then released and set to null by releaseResources. updateMediaSession,
     * afterPrepare and announceCompletedAllSongs check it for null before they report state, so
     * those calls do nothing once the service has been torn down.
     */
    public MediaSessionCompat mediaSession;
    /**
     * Receives transport controls and media buttons for mediaSession. It is static so other
     * classes can reach it, and onCreate replaces it each time a service instance is created.
     */
    public static SessionCallback sessionCallback;

    /**
     * Told when the player screen reorders the playlist (shuffle toggle); the argument may be null.
     */
    public interface PlaylistObserver {
        void onPlaylistChanged(Vector playlist);
    }
    /**
     * Set in onCreate to a lambda that rebuilds the shuffle custom action, and set to null in
     * releaseResources, so a caller must check it for null before notifying.
     */
    public static PlaylistObserver playlistObserver;

    /**
     * Created lazily by playItem, onStartCommand or startNotification whenever it is null.
     * onCreate resets it to null, so each new service instance builds a manager bound to itself.
     */
    public static MediaNotificationManager notificationManager;
    /**
     * Folder the user is in. saveCoreState saves it, the auto-advance branch of trackEndListener
     * overwrites it, and the retry path of playItem lists it when folderItems is missing.
     */
    public static String path;
    /**
     * Registered on the system settings URI in onCreate and unregistered in releaseResources.
     */
    public SettingsObserver settingsObserver;
    /**
     * Its priority is set in onCreate and set again in playItem before each play.
     */
    IntentFilter mediaButtonFilter;
    /**
     * Registered on the application context in onCreate; releaseResources unregisters it there and
     * sets it to null.
     */
    HeadPhonesReceiver headphonesReceiver;
    /**
     * Handles the three Bluetooth actions registered in onCreate; releaseResources unregisters it
     * and sets it to null.
     */
    private BroadcastReceiver bluetoothReceiver;
    /**
     * Handles the widget broadcasts registered in onCreate as not exported; releaseResources
     * unregisters it and sets it to null.
     */
    WidgetReceiver widgetReceiver;

    /**
     * Carries the allowed actions and the shuffle and shutdown custom actions. Every setState call
     * reuses it, and updateShuffleAction swaps in a new builder with the same action mask so the
     * shuffle icon can change.
     */
    public PlaybackStateCompat.Builder playbackStateBuilder;
    /**
     * Set in playItem from the player's adjusted duration in ms divided by 1000, so 215400 ms
     * gives 215. Feeds the scrobbler "secs" extra and, multiplied back by 1000, the session
     * metadata duration.
     */
    public int trackDurationSeconds = 0;
    /**
     * Partial wake lock made once by createWakeLock and acquired in playItem. It is released where
     * playback ends or pauses: on completion of the list, on a stop that asks for it, and in
     * releaseResources.
     */
    public PowerManager.WakeLock wakeLock = null;

    /**
     * Read from prefSpeed times 0.01, so a stored 100 gives 1.0 and 150 gives 1.5. Passed as the
     * speed of every playback state this class reports.
     */
    float playbackSpeed;
    // Crossfade length in ms (prefCrossFadeOffset as read at service start); the player screen
    // hands it to CrossFadePlayer.setFadeDuration before a tap starts a track.
    public int fadeDuration;
    /**
     * Track to return to once the queue is played out. trackEndListener stores activeItemPath here
     * at the first queued completion and restores it when the queue is empty. playFromQueue clears
     * it when prefStopOnQueueEnd ends the queue.
     */
    String nextPath;
    /**
     * Obtained in onCreate. On releases before API 31 the legacy listener is registered on it; on
     * later ones the telephonyCallback is.
     */
    TelephonyManager telephonyManager;
    /**
     * Remembered positions keyed by the Integer hash of a path. playFromQueue and playPreviousSong
     * drop the entry of a track that must start from 0, and saveState serializes the whole map.
     */
    public LinkedHashMap trackPositions;
    /**
     * Static so the rest of the app can query it. onCreate requests focus through it with this
     * service as listener, and releaseResources abandons that focus.
     */
    public static AudioManager audioManager;

    /**
     * Play mode shared with the rest of the app and saved by saveCoreState. trackEndListener,
     * playNextSong and skipTrack branch on its values 0 to 3.
     */
    public static int playSequence = 0;
    /**
     * Ordered track paths of the folder or tag being played, possibly shuffled; activeItemInFolder
     * indexes into it. getPlaylist returns the field as it is, which may be null, while
     * getPlaylistRecursive creates an empty list on demand.
     */
    private static Vector playlistRecursive = null;
    /**
     * Unshuffled copy of the collected tracks. deleteCurrentFile removes a deleted path from it as
     * well as from playlistRecursive.
     */
    private static Vector playlistBackup = null;

    /**
     * Set by onStartCommand.
     */
    public static boolean serviceStarted = false;
    /**
     * Set by the ringing and off-hook call states and by a transient focus loss during playback;
     * cleared by the idle call state and by focus gain.
     */
    protected static boolean phoneCallInProgress = false;
    /**
     * Set when a ringing or off-hook call paused a playing track. The idle state resumes only
     * while it is set, and lastCallEndTime is stamped only once it is cleared.
     */
    protected static boolean resumeAfterCall = false;

    /**
     * Items of the folder last listed, keyed by path in listing order. onLoadChildren replaces it
     * on every browse, while activeItems stays untouched, so browsing does not change what plays
     * next.
     */
    public static LinkedHashMap<String, MediaItem> folderItems;
    /**
     * Items of the list that playback walks through, usually a clone of folderItems. Keys are
     * paths, and nextKey and previousKey step through them in insertion order.
     */
    public static LinkedHashMap<String, MediaItem> activeItems;

    /**
     * Created lazily by playItem or onGetRoot. It holds two players that playItem alternates
     * between when gapless or crossfade is on.
     */
    public static CrossFadePlayer mediaPlayer;
    /**
     * Position in ms kept across pauses, calls and restarts. saveCoreState writes it as songPos,
     * and playItem seeks to it when it starts a track that was already prepared.
     */
    public static long songPosition;
    /**
     * Updated from the item only while prefReplayGain is on, so with the preference off it keeps
     * the last value it had.
     */
    public static float replayGain = 1F;
    /**
     * Set when a focus loss lowers the volume to the duck factor, and cleared on focus gain after
     * applyVolume.
     */
    protected static boolean audioDucked;

    /**
     * Wall-clock ms at the end of the last call, stamped by the idle call state only when no
     * resume is pending.
     */
    public static long lastCallEndTime = 0;
    /**
     * Wall-clock ms when the sleep timer runs out, or 0 when no timer is set; maintained by
     * setSleepTimer.
     */
    public static long sleepTimerEnd = 0;
    /**
     * Created on the first setSleepTimer call and reused afterwards, so every timer uses the same
     * message queue.
     */
    public SleepHandler sleepHandler;

    /**
     * hashCode of playlistRecursive when it was last written to playlist.dat. saveState rewrites
     * the file only when the current hash differs.
     */
    public int playlistHash;
    /**
     * Non-null only on API 31 and later, where it was registered. releaseResources uses that to
     * choose between unregistering it and clearing the legacy listener.
     */
    private TelephonyCallback telephonyCallback;

    /**
     * Pauses playback when a call rings or goes off hook and resumes it when the call ends, on API
     * 31 and later. phoneStateListener below repeats the same logic for older releases, so changes
     * to call handling belong in both.
     */
    class CallStateCallback extends TelephonyCallback implements
            TelephonyCallback.CallStateListener {
        @Override
        public void onCallStateChanged(int state) {
            // Call events are ignored while TeldeFen.installTime is 0.
            if (TeldeFen.installTime == 0) {
                return;
            }
            // On IDLE, playback resumes only if a call paused it (resumeAfterCall) and the wired
            // headset is plugged in now or is in the same state as when the call began. If the
            // headset was pulled during the call, resumeAfterCall stays set and the track stays
            // paused.
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    log("Resuming after end of phone call (call_state_idle): prev phone_call_in_progress " + phoneCallInProgress);
                    if (mediaPlayer != null && !mediaPlayer.started && resumeAfterCall) {
                        if (TeldeFen.headsetState > 0 || TeldeFen.headsetState == TeldeFen.lastHeadsetState) {         // Resume only if wired headset was plugged in after call or was always on
                            mediaPlayer.start();
                            resumeAfterCall = false;
                            log("Starting per call_state_idle");
                            // Refreshes the media session and broadcasts the active item, so the
                            // activity and controllers show playing again.
                            sendSongStartedBroadcast();
                        }
                        log("PhoneCallInProgress - false - 1");
                    } else {
                        log("CALL_STATE_IDLE - no action");
                    }

                    // The flag is cleared on every idle event, even when nothing was resumed. The
                    // end time is stamped only once no resume is pending, either because it just
                    // resumed or because the call paused nothing.
                    phoneCallInProgress = false;
                    if (!resumeAfterCall) lastCallEndTime = System.currentTimeMillis();
                    break;

                // Ringing pauses only a started player and does not save songPosition, unlike the
                // off-hook case below, which also stores the position and sends the scrobbler
                // stop.
                case TelephonyManager.CALL_STATE_RINGING:
                    log("PhoneCallInProgress - true - ringing");
                    phoneCallInProgress = true;
                    if (mediaPlayer != null && mediaPlayer.started) {
                        TeldeFen.lastHeadsetState = TeldeFen.headsetState;                  // Save state as it was when call started
                        mediaPlayer.pause(true);
                        resumeAfterCall = true;
                        log("Stopping per call_state_ringing");
                    }
                    break;

                case TelephonyManager.CALL_STATE_OFFHOOK:
                    phoneCallInProgress = true;
                    log("PhoneCallInProgress - true - offhook");
                    if (mediaPlayer != null && mediaPlayer.started) {
                        TeldeFen.lastHeadsetState = TeldeFen.headsetState;
                        // The position is captured before the pause, so saveCoreState and a later
                        // playItem see where the call cut in.
                        songPosition = mediaPlayer.getPosition();
                        mediaPlayer.pause(true);
                        resumeAfterCall = true; // Resume after call
                        // false leaves the wake lock held while the call lasts.
                        notifyScrobblerStopped(false);
                        log("Stopping per call_state_offhook");
                    }
                    break;
            }
        }
    }

    /**
     * Call listener for releases before API 31, registered through TelephonyManager.listen. Its
     * cases match CallStateCallback, including the headset check on IDLE and the position save on
     * OFFHOOK.
     */
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (TeldeFen.installTime == 0) {
                return;
            }
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    log("Resuming after end of phone call (call_state_idle): prev phone_call_in_progress " + phoneCallInProgress);
                    // Same resume rule as CallStateCallback: a call must have paused playback, and
                    // the headset must be plugged in now or unchanged since the call began.
                    if (mediaPlayer != null && !mediaPlayer.started && resumeAfterCall) {
                        if (TeldeFen.headsetState > 0 || TeldeFen.headsetState == TeldeFen.lastHeadsetState) {         // Resume only if wired headset was plugged in after call or was always on
                            mediaPlayer.start();
                            resumeAfterCall = false;
                            log("Starting per call_state_idle");
                            sendSongStartedBroadcast();
                        }
                        log("PhoneCallInProgress - false - 1");
                        }
                    else {
                        log("CALL_STATE_IDLE - no action");
                    }
                    // As in CallStateCallback, the end time is set only when no resume is still
                    // pending.
                    phoneCallInProgress = false;
                    if (!resumeAfterCall) lastCallEndTime = System.currentTimeMillis();
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    log("PhoneCallInProgress - true - ringing");
                            phoneCallInProgress = true;
                            if (mediaPlayer != null && mediaPlayer.started) {
                                TeldeFen.lastHeadsetState = TeldeFen.headsetState;          // Save state as it was when call started
                                mediaPlayer.pause(true);

                                resumeAfterCall = true; // Resume after call
                                log("Stopping per call_state_ringing");
                            }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    phoneCallInProgress = true;
                    log("PhoneCallInProgress - true - offhook");
                    // Only a started player is paused, and its position is stored first; the
                    // scrobbler stop keeps the wake lock.
                    if (mediaPlayer != null && mediaPlayer.started) {
                        TeldeFen.lastHeadsetState = TeldeFen.headsetState;
                        songPosition = mediaPlayer.getPosition();
                        mediaPlayer.pause(true);
                        resumeAfterCall = true; // Resume after call
                        notifyScrobblerStopped(false);
                        log("Stopping per call_state_offhook");
                    }
                    break;
            }
        }
    };

    /**
     * Command read from the fpWidget preferences in onStartCommand, which clears the stored value
     * right after reading it.
     */
    public String widgetCommand;
    /**
     * Four widget layouts, each paired with the ComponentName of the same suffix for
     * updateAppWidget. onCreate builds them and wires their buttons, and releaseResources points
     * their play buttons at the widget provider.
     */
    public static RemoteViews widgetView41reg;
    public static RemoteViews widgetView51reg;
    public static RemoteViews widgetView51bck;
    public static RemoteViews widgetView31bck;
    public static ComponentName widgetName41reg;
    public static ComponentName widgetName51reg;
    public static ComponentName widgetName51bck;
    public static ComponentName widgetName31bck;
    /**
     * Obtained in onCreate and used by playItem, WidgetReceiver and releaseResources to push the
     * RemoteViews.
     */
    public static AppWidgetManager appWidgetManager;
    /**
     * Put on every widget play button when a widget tap pauses playback.
     */
    public static Bitmap playBitmap;
    public static Bitmap pauseGlowBitmap;

    /**
     * Starts as the app icon and is replaced by each item's art in playItem. It goes into the
     * session metadata and, for the 5x1 widget, is used as it is below 300 px width or scaled to
     * 200x200 otherwise.
     */
    static public Bitmap albumArt;
    /**
     * Tags of the playing track. playItem moves the old value into the matching previous field
     * only when the new value differs, so two tracks of one album keep previousAlbum on the album
     * before them.
     */
    public static String artist = "";
    public static String trackTitle = "";
    public static String album = "";
    public static String previousArtist = "";
    public static String previousTitle = "";
    public static String previousAlbum = "";

    /**
     * Track playing from a folder or tag playlist, or from the queue. It is rebuilt from a path at
     * every step, and its filePath is null when that path cannot be played.
     */
    static public MediaItem currentItem;

    /**
     * Key in activeItems of the item the user started: a track, or a folder or tag whose tracks
     * play from playlistRecursive. An empty string means nothing is active, and many methods call
     * isEmpty on it directly.
     */
    public static String activeItemPath;
    // The activeItemPath before the last tap in the list; a tap on the same item pauses instead.
    public static String previousItemPath = "";
    /**
     * Parent folder of what plays. Saved by saveCoreState, and onGetRoot lists it for car clients
     * when the item lists are missing.
     */
    public static String playingInPath;
    public static String lastFolderName = "";
    public int savedIndex = -1;
    /**
     * Index into playlistRecursive of the current track, or -1 when activeItemPath is itself a
     * track. updateMediaSession builds its "n/m in album" text from it, and saveCoreState stores
     * it.
     */
    public static int activeItemInFolder = -1;

    /**
     * Saved by saveCoreState under lastMovedFileDir.
     */
    static public String lastMovedFileDir = "/";
    public static Vector<MediaItem> queue; // items that should be played in sequence ignoring the folder structure
    /**
     * Tracks still to play for each queued folder, keyed by the folder path. playFromQueue takes
     * them one at a time and drops the entry, and the folder from the head of the queue, once the
     * list is empty.
     */
    public static HashMap<String, Vector<String>> folderQueue;

    /**
     * Counts items in a row that playItem found unplayable. At 1000 it resets to 0 and stops
     * calling playNextSong, which bounds the recursion when nothing in the list can play.
     */
    private static int retryCount;

    public FileObserver folderObserver;                                              // Detects files created in a watched directory

    /**
     * One-shot timer that updateMediaSession replaces on every call. While the player is started
     * its task calls updateMediaSession again after 6 s, so the session position refreshes every 6
     * s during playback.
     */
    public static Timer positionTimer;
    /**
     * MediaItem shortcuts to folders, listed first in the browse root by onLoadChildren and
     * written by saveDirShortcuts.
     */
    public static Vector dirShortcuts = null;
    public static Vector deletedDirs = null;
    /**
     * Play history per folder or tag, one entry per activeItemPath. saveState moves the current
     * entry to the end and trims the oldest, and trackEndListener drops a folder once it is fully
     * played.
     */
    public static Vector<PlaybackHistory> playbackHistory = null;

    /**
     * Content URIs from media scans of files that direct and document deletion could not remove,
     * on API 30 and later. deleteCurrentFile creates the list on first use.
     */
    public static ArrayList scannedUris;

    /**
     * Scan callback for deleteCurrentFile; only the URI is kept, and the path argument is not
     * used.
     */
    private static void addScannedUri(String path, Uri uri) {
        scannedUris.add(uri);
    }

    /**
     * Builds everything the service needs before the first play: the shared fpService reference
     * and speed and crossfade values, observers and receivers for settings, Bluetooth, widgets and
     * the headset, widget views with their buttons, audio focus, call listening, the wake lock,
     * and the session with its actions. It ends by showing the notification.
     */
    @Override
    public void onCreate() {
        log("FPService: OnCreate started");

        // Published first so anything that reaches the service through TeldeFen during the setup
        // below finds this instance.
        TeldeFen.fpService = this;
        playbackSpeed = Prefs.getInt("prefSpeed") * .01F;
        fadeDuration = Prefs.getInt("prefCrossFadeOffset");
        super.onCreate();
        // A new instance starts without a notification manager. startNotification at the end of
        // this method, or onStartCommand, creates one bound to this service.
        notificationManager = null;
        if (TeldeFen.fpService == null) TeldeFen.fpService = this;
        settingsObserver = new SettingsObserver(this, new Handler());
        // true makes the observer fire for changes under any descendant of the system settings URI
        // as well.
        this.getApplicationContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, settingsObserver);

        // One receiver serves three Bluetooth actions. BTConnectReceiver acts only on the A2DP
        // connection change; the other two actions reach only its log line.
        IntentFilter filter = new IntentFilter("android.bluetooth.headset.action.STATE_CHANGED");
        bluetoothReceiver = new BTConnectReceiver();

        ContextCompat.registerReceiver(getBaseContext(), bluetoothReceiver, filter, ContextCompat.RECEIVER_EXPORTED);
        filter = new IntentFilter("android.bluetooth.headset.action.AUDIO_STATE_CHANGED");
        ContextCompat.registerReceiver(getBaseContext(), bluetoothReceiver, filter, ContextCompat.RECEIVER_EXPORTED);
        filter = new IntentFilter("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED");
        ContextCompat.registerReceiver(getBaseContext(), bluetoothReceiver, filter, ContextCompat.RECEIVER_EXPORTED);

        // Widget taps arrive as these app-internal broadcasts, so the receiver is registered as
        // not exported, unlike the Bluetooth one above.
        widgetReceiver = new WidgetReceiver();
        filter = new IntentFilter("com.teldefen.widget.STATUS_CHANGED");
        ContextCompat.registerReceiver(getBaseContext(), widgetReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        filter = new IntentFilter("com.teldefen.widget.FF_PRESSED");
        ContextCompat.registerReceiver(getBaseContext(), widgetReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        filter = new IntentFilter("com.teldefen.widget.FB_PRESSED");
        ContextCompat.registerReceiver(getBaseContext(), widgetReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        filter = new IntentFilter("com.teldefen.widget.NOTIFICATION_CLOSE");
        ContextCompat.registerReceiver(getBaseContext(), widgetReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Decoded once here; WidgetReceiver sets playBitmap on the buttons when a widget tap
        // pauses playback.
        playBitmap = BitmapFactory.decodeResource(getBaseContext().getResources(), R.drawable.control_play);
        pauseGlowBitmap = BitmapFactory.decodeResource(getBaseContext().getResources(), R.drawable.control_pause_glow);

        widgetView41reg = new RemoteViews(getBaseContext().getPackageName(), R.layout.fpwidget41reg);
        widgetView51reg = new RemoteViews(getBaseContext().getPackageName(), R.layout.fpwidget51reg);
        widgetView51bck = new RemoteViews(getBaseContext().getPackageName(), R.layout.fpwidget51bck);
        widgetView31bck = new RemoteViews(getBaseContext().getPackageName(), R.layout.fpwidget31bck);

        // Get reference to widget name
        widgetName41reg = new ComponentName(getBaseContext(), FPWidgetProvider41reg.class);
        widgetName51reg = new ComponentName(getBaseContext(), FPWidgetProvider51reg.class);
        widgetName51bck = new ComponentName(getBaseContext(), FPWidgetProvider51bck.class);
        widgetName31bck = new ComponentName(getBaseContext(), FPWidgetProvider31bck.class);
        appWidgetManager = AppWidgetManager.getInstance(this.getApplicationContext());

        // Audio focus is requested when the service is created, and again by CrossFadePlayer.start on every play.
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);                          // Request audio focus & listen phone calls
        if (audioManager != null) {
            // Focus changes come back to onAudioFocusChange, since this service is the listener.
            audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }

        telephonyManager = (TelephonyManager) getApplicationContext().getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            try {
                // API 31 and later get a TelephonyCallback run on the main executor, and older
                // releases the PhoneStateListener. A failure, for example a SecurityException when
                // phone state may not be read, is only logged, and calls then go unhandled.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    telephonyCallback = new CallStateCallback();
                    telephonyManager.registerTelephonyCallback(getApplicationContext().getMainExecutor(), telephonyCallback);
                } else {
                    telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                }
            } catch (Exception e) {
                log(e.getMessage());
            }
        }

        mediaButtonFilter = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonFilter.setPriority(11000);

        headphonesReceiver = new HeadPhonesReceiver();                                          // Headset plugged unplugged
        getApplicationContext().registerReceiver(headphonesReceiver, new
                IntentFilter(Intent.ACTION_HEADSET_PLUG));

        // Creates the lock without acquiring it; playItem acquires it when a track starts.
        createWakeLock();

        try {
            PendingIntent pendingIntent;
            Intent onIntent = new Intent("com.teldefen.widget.STATUS_CHANGED");
            // While the service runs, the widget play button sends STATUS_CHANGED to
            // WidgetReceiver. releaseResources later points the same button at the widget provider
            // instead.
            pendingIntent = PendingIntent.getBroadcast(getBaseContext(), 0, onIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            widgetView41reg.setOnClickPendingIntent(R.id.play_button, pendingIntent);
            widgetView51reg.setOnClickPendingIntent(R.id.play_button, pendingIntent);
            widgetView51bck.setOnClickPendingIntent(R.id.play_button, pendingIntent);
            widgetView31bck.setOnClickPendingIntent(R.id.play_button, pendingIntent);

            // The next and previous buttons, which updateAppWidget would otherwise drop.
            FPWidgetProvider41reg.wireButtons(getBaseContext(), widgetView41reg);
            FPWidgetProvider41reg.wireButtons(getBaseContext(), widgetView51reg);
            FPWidgetProvider41reg.wireButtons(getBaseContext(), widgetView51bck);
            FPWidgetProvider41reg.wireButtons(getBaseContext(), widgetView31bck);
        } catch (Exception e) {
            log(e.getMessage());
        }

        // Only sets the state when a wired headset is on; otherwise TeldeFen.headsetState keeps
        // the value it had. The call-resume check compares it later.
        if (audioManager != null && audioManager.isWiredHeadsetOn()) TeldeFen.headsetState = 1; // headset may already be connected

        // Start a new MediaSession
        log("Creating MediaSession");
        mediaSession = new MediaSessionCompat(this, "TeldeFenMediaSession");

        sessionCallback = new SessionCallback();

        // The token lets browsing clients connect to this session.
        setSessionToken(mediaSession.getSessionToken());
        mediaSession.setCallback(sessionCallback);
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        // The action mask tells controllers which transport commands to offer. updateShuffleAction
        // copies it into every new builder.
        playbackStateBuilder = new PlaybackStateCompat.Builder();
        playbackStateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY
                        | PlaybackStateCompat.ACTION_PAUSE
                        | PlaybackStateCompat.ACTION_STOP
                        | PlaybackStateCompat.ACTION_PLAY_PAUSE
                        | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                        | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                        | PlaybackStateCompat.ACTION_SEEK_TO
                        | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
                        | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH
        );

        // The shuffle icon reflects TeldeFen.shuffle as it is when the service is created.
        playbackStateBuilder.addCustomAction(new PlaybackStateCompat.CustomAction.Builder("com.teldefen.shuffle",
                getResources().getString(R.string.actionbar_shuffle_title),
                TeldeFen.shuffle ? R.drawable.ic_shuffle_black : R.drawable.ic_shuffle_white).build());
        // This relies on TeldeFen.fpService, assigned at the start of onCreate.
        playbackStateBuilder.addCustomAction(new PlaybackStateCompat.CustomAction.Builder("com.teldefen.shutdown",
                TeldeFen.fpService.getApplicationContext().getResources().getString(R.string.menu_exit),
                R.drawable.ic_shutdown).build());

        mediaSession.setActive(true);

        // A shuffle toggle on the player screen refreshes the shuffle action of the session.
        playlistObserver = playlist -> updateShuffleAction();

        // Default art until playItem loads the art of the first item.
        albumArt = BitmapFactory.decodeResource(getResources(), R.drawable.musicfolder_appicon_blue);

        try {
            // The broadcast helpers build their action names from packageInfo.packageName;
            // sendSongStartedBroadcast returns early while it is null.
            TeldeFen.packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            log(e.getMessage());
        }

        try {
            log("createNotification: FPService = oC()");
            FPService.startNotification();
        } catch (Exception e) {
            log(e.getMessage());
        }
    }

    /**
     * Undoes what onCreate set up, each step in its own try so one failure does not stop the rest:
     * wake lock, receivers, audio focus, call listening, session, playlist observer, folder
     * observer and settings observer. Finally each widget play button is pointed at the provider's
     * START_FP_AND_PLAY action, so later taps reach the provider rather than the receiver that was
     * just removed.
     */
    public void releaseResources() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            log("Releasing WL (on releaseResources)");
        }

        try {
            // headphonesReceiver was registered on the application context, so it is unregistered
            // there. The Bluetooth and widget receivers were registered through getBaseContext,
            // which the service itself wraps.
            if (headphonesReceiver != null) getApplicationContext().unregisterReceiver(headphonesReceiver);
            headphonesReceiver = null;
        } catch (Exception e) {
            log(e.getMessage());
        }
        try {
            if (bluetoothReceiver != null) unregisterReceiver(bluetoothReceiver);
            bluetoothReceiver = null;
        } catch (Exception e) {
            log(e.getMessage());
        }
        try {
            if (widgetReceiver != null) unregisterReceiver(widgetReceiver);
            widgetReceiver = null;
        } catch (Exception e) {
            log(e.getMessage());
        }
        try {
            if (audioManager != null) audioManager.abandonAudioFocus(this);
        } catch (Exception e) {
            log(e.getMessage());
        }
        try {
            // A non-null telephonyCallback means the API 31 path registered it. Otherwise the
            // legacy listener is switched to LISTEN_NONE.
            if (telephonyCallback != null) telephonyManager.unregisterTelephonyCallback(telephonyCallback);
            else if (telephonyManager != null) telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        } catch (Exception e) {
            log(e.getMessage());
        }
        if (mediaSession != null) {
            mediaSession.release();
            log("MediaSession release");
            mediaSession = null;
        }
        playlistObserver = null;
        // Stops the observer of the folder last passed to watchFolder.
        if (folderObserver != null) folderObserver.stopWatching();
        try {
            this.getApplicationContext().getContentResolver().unregisterContentObserver(settingsObserver);
        } catch (Exception e) {
            log(e.getMessage());
        }
        try {
            // Only the play button is rewired here, and the widgets are pushed at once so the new
            // target takes effect without waiting for playback.
            Intent onIntent = new Intent(getBaseContext(), FPWidgetProvider41reg.class); onIntent.setAction("com.teldefen.widget.START_FP_AND_PLAY"); // Click on Widget itself
            PendingIntent pendingIntent = PendingIntent.getBroadcast(getBaseContext(), 0, onIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            widgetView41reg.setOnClickPendingIntent(R.id.play_button, pendingIntent);

            widgetView51reg.setOnClickPendingIntent(R.id.play_button, pendingIntent);
            widgetView51bck.setOnClickPendingIntent(R.id.play_button, pendingIntent);
            widgetView31bck.setOnClickPendingIntent(R.id.play_button, pendingIntent);

            appWidgetManager.updateAppWidget(widgetName41reg, widgetView41reg);
            appWidgetManager.updateAppWidget(widgetName51reg, widgetView51reg);
            appWidgetManager.updateAppWidget(widgetName51bck, widgetView51bck);
            appWidgetManager.updateAppWidget(widgetName31bck, widgetView31bck);
        } catch(Exception e) {
          log(e.getMessage());
        }

        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            log("Releasing WL (on Destroy)");
        }
    }

    /**
     * Starts playback when an A2DP device connects, if prefPlayOnBTHeadphonesConnect is on,
     * nothing is playing and activeItems has entries. It pauses playback when the device
     * disconnects. mediaPlayer and activeItems are used without null checks, and any exception
     * ends up in the log.
     */
    public class BTConnectReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            log("BTAction: " + action);
            if (action == null) return;
            try {
                if (action.equals("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED")) {
                    // The state defaults to 0 when the extra is missing; only the connected and
                    // disconnected states are acted on.
                    int connectionState = intent.getIntExtra("android.bluetooth.profile.extra.STATE", 0);
                    log("connectionState - " + connectionState);
                    // Connecting and disconnecting states are ignored.
                    if (connectionState == BluetoothProfile.STATE_CONNECTED) {
                        log("Headset State: Connected");

                        if (Prefs.getBoolean("prefPlayOnBTHeadphonesConnect")) {
                            // Resumes the loaded track as it is rather than going through
                            // playItem, then refreshes the session and broadcasts the start.
                            if (!mediaPlayer.started && !activeItems.isEmpty()) {
                                mediaPlayer.start();
                                sendSongStartedBroadcast();
                            }
                        }
                    }

                    else if (connectionState == BluetoothProfile.STATE_DISCONNECTED) {
                        log("OnReceive: Action: " + action);
                        if (mediaPlayer.started) {
                            mediaPlayer.pause(true);
                            // The true flag releases the wake lock, since the player is no longer
                            // started after the pause.
                            FPService.this.notifyScrobblerStopped(true);
                            log("Stopping on disconnection");
                        }
                    }
                }
            } catch (Exception e) {
                log(e.getMessage());
            }
        }
    }

    /**
     * Handles the widget buttons. STATUS_CHANGED toggles between pause and play, while forward and
     * back go through the session's transport controls, so they take the same path as media
     * buttons. Nothing happens before mediaPlayer exists.
     */
    public class WidgetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context app, Intent intent) {
            if (mediaPlayer == null) return;

            if (intent.getAction().equals("com.teldefen.widget.STATUS_CHANGED")) {
                // Pausing sets the play icon on all four widgets. Starting goes through playItem,
                // which refreshes the widgets itself.
                if (mediaPlayer.started) {
                    widgetView41reg.setBitmap(R.id.play_button, "setImageBitmap", playBitmap);  // change play button icon
                    widgetView51reg.setBitmap(R.id.play_button, "setImageBitmap", playBitmap);
                    widgetView51bck.setBitmap(R.id.play_button, "setImageBitmap", playBitmap);
                    widgetView31bck.setBitmap(R.id.play_button, "setImageBitmap", playBitmap);

                    mediaPlayer.pause(true);
                    notifyScrobblerStopped(true);
                    log("Stopping per widget command");
                } else {
                    log("Starting per widget command, for activeItemPath " + FPService.activeItemPath);

                    // currentItem is set while a folder or tag playlist plays; otherwise a
                    // MediaItem is built from activeItemPath.
                    if (FPService.currentItem != null) {
                        FPService.this.playItem(FPService.currentItem);
                    } else {
                        FPService.this.playItem(new MediaItem(new File(FPService.activeItemPath), TeldeFen.tagsEnabled));
                    }
                }
            }

            if (intent.getAction().equals("com.teldefen.widget.FF_PRESSED")) {
                // Skips go through the session controller so SessionCallback decides what next and
                // previous mean.
                mediaSession.getController().getTransportControls().skipToNext();
            }
            if (intent.getAction().equals("com.teldefen.widget.FB_PRESSED")) {
                mediaSession.getController().getTransportControls().skipToPrevious();
            }
        }
    }

    /**
     * playPreviousSong compares this with the player position: at 4000 ms a previous press
     * restarts the track, at 2000 ms it goes to the previous one.
     */
    int seekZeroThreshold = 3000; // Millis before which prev button goes to start of track

    // Track end listener: picks the next song to play or stops
    public PlaybackCompletionListener trackEndListener = new PlaybackCompletionListener() {
        // Called by CrossFadePlayer when a track ends. It is also called directly by skipTrack, by
        // playFromQueue when a queued folder runs dry, and by itself to pass over unreadable
        // entries. The queue is checked first, then a pending nextPath, then the folder or tag
        // playlist or the activeItems list.
        @Override
        public void onCompletion(CrossFadePlayer player) {
            log("Holder: CurFolder 0: " + path);
            log("FPS: TrackEndListener : OnComplete, playSequence = " + playSequence + "activeItemPath is " + activeItemPath);
            // false keeps the wake lock; the branches below release it where playback stops.
            notifyScrobblerStopped(false);
            songPosition = 0;
            log("songpos reset 21");

            final TeldeFen applicationContext = (TeldeFen) FPService.this.getApplicationContext();

            applicationContext.refreshState(true);

            if (queue != null && !queue.isEmpty()) {
                // Remember the track to return to once the queue is played out
                if (nextPath == null && !Prefs.getBoolean("prefContinueAfterLastQueueItem")) nextPath = activeItemPath;
                // playNextSong goes straight to playFromQueue while the queue has entries.
                playNextSong(false);
                return;
            }

            // Restores the track saved when the queue began, so the list continues from there,
            // with playingInPath following it.
            if (FPService.this.nextPath != null) {
                activeItemPath = nextPath;
                nextPath = null;
                playingInPath = new File(activeItemPath).getParent();
            }
            log("activeitem set - vAI - oncomplete");

            // An empty activeItemPath means nothing was active, so the listener only announces the
            // end.
            if (!activeItemPath.isEmpty() && activeItems != null) {
                // activeItemPath is a folder or tag, so its tracks are taken from the playlist.
                if (activeItems.get(activeItemPath) != null && (activeItems.get(activeItemPath).isFolder() || activeItems.get(activeItemPath).isTag())) {
                        // True while an entry follows the current index. With 10 entries and index
                        // 8, sequences 0 and 1 move to 9 and play it; at index 9 the end-of-list
                        // branches below apply.
                        if (getPlaylist() != null && !getPlaylist().isEmpty() && activeItemInFolder + 1 < getPlaylist().size()) {
                                // Sequences 2 and 3 keep the index: 2 rebuilds and plays the same
                                // entry again, and 3 reaches the branch below that plays nothing.
                                if (playSequence != 2 && playSequence != 3) activeItemInFolder++;
                                // Math.max reads entry 0 if the index is still -1.
                                currentItem = new MediaItem((String) getPlaylist().elementAt(Math.max(activeItemInFolder, 0)), TeldeFen.tagsEnabled);
                                // A null uri marks an entry that cannot be played. Entries of a
                                // special item are also removed from the TagDatabase, and the
                                // recursive call moves on to the following entry. Sequences 2 and
                                // 3 do not advance above, so they are stepped onto it here; the
                                // entry exists, as this branch runs only before the last one.
                                if (currentItem.filePath == null) {
                                    // Only tag playlists have their unreadable entries removed
                                    // from the database; folder entries are just passed over.
                                    if (activeItems.get(activeItemPath).isTag()) {
                                        TagDatabase tagStore = new TagDatabase(applicationContext);
                                        tagStore.removeEntry((String) getPlaylist().elementAt(activeItemInFolder));
                                    }
                                    // Sequences 2 and 3 are moved one entry on here, as they are
                                    // not advanced above.
                                    if (playSequence == 2 || playSequence == 3)
                                        currentItem = new MediaItem((String) getPlaylist().elementAt(++activeItemInFolder), TeldeFen.tagsEnabled);
                                    this.onCompletion(player);                                                // skip unreadable entries
                                    return;
                                } else if (playSequence != 3) {
                                    playItem(currentItem);
                                } else {
                                    // Sequence 3 does not start the next entry. The wake lock is
                                    // let go and, only when it was held, songPosition is reset.
                                    if (wakeLock.isHeld()) {
                                        wakeLock.release();
                                        log("WL released, on complete A");
                                        songPosition = 0;
                                        log("songpos reset 22");
                                    }
                                }
                        } else if (playSequence == 0) {
                            // Sequence 0 at the end of the playlist: stop, drop the finished
                            // folder from the history, report the end, then optionally move on to
                            // the next playable folder of activeItems. A started player is
                            // stopped; otherwise currentItem is cleared.
                            if (mediaPlayer.started) {
                                mediaPlayer.stop(true);
                            } else {
                                currentItem = null;
                            }
                            if (activeItems.get(activeItemPath).isFolder()) {                          // Remove the fully played folder from the history
                                String currentFolder = activeItems.get(activeItemPath).getPath();
                                if (playbackHistory != null) {
                                    for (int i = 0; i < playbackHistory.size(); i++) {
                                        if (playbackHistory.get(i).folder_path.equals(currentFolder)) {
                                            playbackHistory.remove(i);
                                            break;
                                        }
                                    }
                                }
                            }

                            announceCompletedAllSongs();
                            // Lets the widgets show the finished state; updateWidgets(true) pushes
                            // them now.
                            mediaPlayer.resumeWidgets = true;
                            log("NotifyWidget: FPS1");
                            mediaPlayer.updateWidgets(true);

                            if (Prefs.getBoolean("prefAutoPlayNextFolder")) {                   // Find next folder to play
                                String nextFolder = "";
                                boolean activeFolderFound = false;
                                // Scans activeItems in insertion order. Entries are passed until
                                // activeItemPath is met, then the first later folder that
                                // isPlayableFolder accepts is chosen. With keys A (active), B (a
                                // file) and C (a folder), C is picked.
                                Iterator<Map.Entry<String, MediaItem>> it = activeItems.entrySet().iterator();
                                while (it.hasNext() && nextFolder.isEmpty()) {
                                    Map.Entry<String, MediaItem> pair = it.next();
                                    MediaItem mi = pair.getValue();
                                    String fullPath = pair.getKey();

                                    if (fullPath.equals(activeItemPath)) {
                                        activeFolderFound = true;
                                    } else {
                                        if (activeFolderFound && mi.isFolder() && TeldeFen.isPlayableFolder(fullPath, 0, false)) {
                                            nextFolder = fullPath;
                                        }
                                    }
                                }

                                // If no folder follows, activeItemPath becomes empty, and later
                                // calls treat the list as finished.
                                activeItemPath = nextFolder;
                                if (!nextFolder.isEmpty()) {
                                    // collectTracks fills the shared TeldeFen.collectedTracks. The
                                    // result is reversed, copied as the unshuffled backup,
                                    // shuffled when shuffle is on, and set as the new playlist
                                    // before its first entry plays.
                                    TeldeFen.collectedTracks = new Vector<String>();
                                    try {
                                        TeldeFen.recursionDepth = 0;
                                        TeldeFen.collectTracks(FPService.activeItemPath);
                                    } catch (InterruptedException e) {
                                        log("InterruptedException for gFIDT" + e.getMessage());
                                    }
                                    Collections.reverse(TeldeFen.collectedTracks);
                                    TeldeFen.fpService.setPlaylistBackup(new Vector<String>(TeldeFen.collectedTracks));

                                    if (TeldeFen.shuffle) {
                                        Collections.shuffle(TeldeFen.collectedTracks);
                                    }
                                    setPlaylistRecursive(TeldeFen.collectedTracks);
                                    if (!TeldeFen.collectedTracks.isEmpty()) {
                                        activeItemInFolder = 0;
                                        currentItem = new MediaItem(TeldeFen.collectedTracks.elementAt(activeItemInFolder), TeldeFen.tagsEnabled);
                                        if (mediaPlayer.isPlaying()) {
                                            mediaPlayer.stop(false);
                                        }
                                        if (currentItem.filePath != null)
                                            TeldeFen.fpService.playItem(currentItem);
                                    }
                                    // The playlist keeps its own reference to the vector, so
                                    // clearing the shared collector field leaves it intact.
                                    TeldeFen.collectedTracks = null;
                                }
                            }
                        } else if (playSequence == 2) {
                            // Sequence 2 at the last entry plays the same track again.
                            playItem(currentItem);
                        } else {
                            // Any other sequence, such as 1, wraps to entry 0.
                            activeItemInFolder = 0;
                            if (getPlaylist().isEmpty())
                                return;
                            currentItem = new MediaItem((String) getPlaylist().elementAt(activeItemInFolder), TeldeFen.tagsEnabled);
                            // An unreadable first entry sends control through onCompletion again,
                            // which steps past it in the branch above.
                            if (currentItem.filePath == null) {
                                onCompletion(player);
                                if (wakeLock.isHeld()) {
                                    wakeLock.release();
                                    log("WL released, on complete B");
                                }
                                return;
                            } else
                                playItem(currentItem);
                        }
                    }
                else {
                    // activeItemPath is a single track. nextKey gives the following key in
                    // activeItems, or an empty string at the end of the list.
                    String nextKey = TeldeFen.nextKey(activeItemPath, activeItems);
                    // At the end of the list a started player is stopped before anything else is
                    // decided.
                    if (nextKey.isEmpty() && mediaPlayer != null && mediaPlayer.started) mediaPlayer.stop(false);

                    // End of the list outside sequence 2, which replays the current key through
                    // the else branch below.
                    if (nextKey.isEmpty() && playSequence != 2) {
                        // With prefAutoPlayNextFolder, findNextFolder walks the file system from
                        // the current file's folder. A folder it returns is listed, becomes both
                        // folderItems and activeItems and the path shown, and its first item
                        // plays.
                        if (Prefs.getBoolean("prefAutoPlayNextFolder") && (!activeItems.isEmpty())) {
                            String nextFolderTree = null;
                            try {
                                nextFolderTree = findNextFolder(activeItems.get(activeItemPath).getFile().getParentFile(), false);
                            } catch (Exception e) {
                                log(e.getMessage());
                            }
                            if (nextFolderTree != null) {
                                folderItems = TeldeFen.listFolder(FPService.this.getApplicationContext(), nextFolderTree, TeldeFen.tagsEnabled, 15);
                                TeldeFenActivity.currentTrackNames = new ArrayList<String>(folderItems.keySet());
                                activeItems = (LinkedHashMap) folderItems.clone();
                                activeItemPath = TeldeFen.firstKey(activeItems);
                                playingInPath = nextFolderTree;
                                path = nextFolderTree;
                                if (!activeItemPath.isEmpty())
                                    FPService.this.playItem(activeItems.get(activeItemPath));
                                return;
                            }
                        }

                        // Sequences 0 and 3 end playback. activeItemPath is cleared and
                        // activeItemInFolder set to -1 before the start broadcast, so listeners
                        // see that nothing is active.
                        if (playSequence == 0 || playSequence == 3) {
                            announceCompletedAllSongs();
                            log("NotifyWidget: FPS2");
                            mediaPlayer.updateWidgets(true);
                            mediaPlayer.resumeWidgets = true;
                            activeItemPath = "";
                            activeItemInFolder = -1;
                            FPService.this.sendSongStartedBroadcast();
                        } else if (playSequence == 1 && activeItems != null) { // replay folder
                            activeItemPath = TeldeFen.firstKey(activeItems);
                            if (!activeItems.isEmpty()) {
                                FPService.this.playItem(activeItems.get(activeItemPath));
                            }
                        } else if (wakeLock.isHeld()) {
                            wakeLock.release();
                            log("WL released, on complete D");
                        }
                    } else {
                        // Only sequences 0 and 1 move to the next key. Sequence 2 plays the
                        // current key again, and 3 releases the wake lock below without playing.
                        if (playSequence == 0 || playSequence == 1) activeItemPath = nextKey;
                        log("activeitem set to " + activeItemPath);
                        try {
                            // An item without a path is passed over by running the completion
                            // again from it.
                            if (activeItems.get(activeItemPath).getPath() == null) {
                                onCompletion(player);
                                return;
                            }
                            if (playSequence != 3) {
                                FPService.this.playItem(activeItems.get(activeItemPath));
                            } else {
                                if (wakeLock.isHeld()) {
                                    wakeLock.release();
                                    announceCompletedAllSongs();
                                    log("WL released, on complete C");
                                }
                            }
                        } catch (Exception e) {
                            log("Error: " + e.getMessage());
                        }

                    }
                }
                // saveState is throttled, so a completion is persisted only when at least 9 s
                // have passed since the last save.
                FPService.this.saveState();
                // Tells listeners a track finished, after the state save above.
                announceCompletedSong();
            } else {
                // Nothing active: report the end and do nothing more.
                log("Empty path, exiting ...");
                announceCompletedAllSongs();
            }
        }
    };

    // Prepares the following track on the inactive player
    static boolean prepareNextSong() {
        // A queue takes priority, and its head is loaded on the inactive player. The head stays in
        // the queue; playFromQueue removes it when the track actually starts.
        if (queue != null && !queue.isEmpty()) {
            try {
                log("Preparing for queue");
                mediaPlayer.setInactiveSource(queue.elementAt(0).getPath());
                mediaPlayer.prepareInactive(queue.elementAt(0).getPath());
            } catch (Exception e) {
                log(e.getMessage());
            }
            return true;
        }
        // Returns false when nothing is active, so nothing is prepared.
        if (activeItemPath.isEmpty()) {
            return false;
        }
        log("prepareNextSong /" + activeItems.get(activeItemPath).isFolder() + "/" + activeItemInFolder);
        // In a folder or tag playlist, the entry after activeItemInFolder is prepared, but only
        // while a later entry exists and the current item is readable. At the last entry the
        // method returns false.
        if ((activeItems.get(activeItemPath).isFolder() || activeItems.get(activeItemPath).isTag()) && activeItemInFolder >= 0) {
            if (activeItemInFolder + 1 < getPlaylistRecursive().size() && currentItem.filePath != null) {
                try {
                    mediaPlayer.setInactiveSource((String) getPlaylistRecursive().elementAt(activeItemInFolder + 1));
                    mediaPlayer.prepareInactive((String) getPlaylistRecursive().elementAt(activeItemInFolder + 1));
                } catch (IOException e) {
                    log(e.getMessage());
                }
                return true;
            }
            return false;
        }
        // In a plain list, the next key is prepared when it is a file. When it is a folder,
        // activeItemPath itself is moved onto it and the search repeats from there, and this call
        // then returns false.
        MediaItem nextItem = activeItems.get(TeldeFen.nextKey(activeItemPath, activeItems));
        if (nextItem != null && nextItem.getPath() != null) {
            try {
                if (!nextItem.isFolder()) {
                    mediaPlayer.setInactiveSource(nextItem.getPath());
                    mediaPlayer.prepareInactive(nextItem.getPath());
                    return true;
                }
                activeItemPath = TeldeFen.nextKey(activeItemPath, activeItems);
                prepareNextSong();
            } catch (Exception e) {
                log(e.getMessage());
            }
        }
        return false;
    }

    // Moves on to the next song of the queue, the folder playlist or the active folder
    void playNextSong(boolean isDeleting) {
        log("STARTING PROCESS NEXT, QUEUE: ");

        // Queued items come first, whatever the active list is.
        if (queue != null && !queue.isEmpty()) {
            playFromQueue();
            return;
        }

        log("activeitem set - vAI - processNextSong");
        // activeItems must not be null here; skipTrack checks that before calling.
        if (activeItemPath.isEmpty() || activeItems.isEmpty()) {
            log("Nothing to play next");
            return;
        }

        // getting Next song from existing Folder
        if ( activeItems.get(activeItemPath) != null && (activeItems.get(activeItemPath).isFolder() || activeItems.get(activeItemPath).isTag())) {
            // An index of -1 means no playlist entry is current, so a folder key falls through to
            // the plain-list steps below.
            if ( activeItemInFolder >= 0) {
                // Kept to know the length of the track being left if the list turns out to have
                // ended.
                MediaItem oldItem = currentItem;
                // The track being left is deleted (with batch delete showing) before the index
                // moves on, so the track started below is not the one deleted.
                deleteCurrentFile(isDeleting);
                // With 5 entries at index 2, the index moves to 3 and that entry plays. If its
                // path is unreadable, the method recurses to step again.
                if ( activeItemInFolder + 1 < getPlaylistRecursive().size() ) {
                    activeItemInFolder++;
                    currentItem = new MediaItem((String) getPlaylistRecursive().elementAt(activeItemInFolder), TeldeFen.tagsEnabled);
                    if (currentItem.filePath != null) {
                        // When deleting, the old track is stopped first; otherwise the new track
                        // is simply started by playItem, which alternates players for gapless or
                        // crossfade.
                        if (isDeleting && mediaPlayer != null && mediaPlayer.isPlaying()) {
                            mediaPlayer.stop(false);
                        }

                        songPosition = 0;
                        log("songpos reset 23");

                        playItem(currentItem);
                    } else
                        playNextSong(false); // the track left is already deleted above
                } else if (playSequence == 1 && !getPlaylistRecursive().isEmpty()) {  				// Repeat Current folder
                    // Restarts the list from entry 0; an unreadable first entry plays nothing.
                    activeItemInFolder = 0;
                    currentItem = new MediaItem((String) getPlaylistRecursive().elementAt(activeItemInFolder), TeldeFen.tagsEnabled);
                    songPosition = 0;
                    log("songpos reset 24");
                    if (currentItem.filePath != null)
                        playItem(currentItem);
                }
                else { // end of list: seek to the end of the current track
                    if ( mediaPlayer != null && mediaPlayer.started) {
                        // Duration in seconds times 1000 gives the end in ms, so 240 s seeks to
                        // 240000 ms. With no oldItem it seeks to 0.
                        mediaPlayer.seekTo( (oldItem != null ? oldItem.getDurationSeconds() : 0) * 1000L, true);
                    }
                }
                return;
            }
        }

        // Sequence 1 in a plain list restarts from the first key instead of moving on.
        if (playSequence == 1) { // play first audio file in current folder list
            activeItemPath = TeldeFen.firstKey(activeItems);
            songPosition = 0;
            log("songpos reset 26");
            if (!activeItemPath.isEmpty()) {
                playItem(activeItems.get(activeItemPath));
            }
            return;
        }

        // Plain list: move to the next key. A folder key is skipped by recursing, and a file key
        // plays.
        activeItemPath = TeldeFen.nextKey(activeItemPath, activeItems);
        try {
            if (!activeItems.get(activeItemPath).isFolder()) {
                if (isDeleting && mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.stop(false);
                }
                songPosition = 0;
                log("songpos reset 25");
                playItem(activeItems.get(activeItemPath));
            } else {
                playNextSong(isDeleting);
            }
        } catch (Exception e) {
            log(e.getMessage());
        }

        // nextKey returned empty, so the list is over: the end is announced and the player is sent
        // to its adjusted duration.
        if (activeItemPath.isEmpty()) {
            announceCompletedAllSongs();
            int mediaPlayerTrackDurationMillis =  mediaPlayer.getAdjustedDuration();
            mediaPlayer.seekTo(mediaPlayerTrackDurationMillis, true);
        }
    }

    /**
     * Plays the head of the queue. A file is taken off the queue and played. A folder hands out
     * its next track from folderQueue and stays at the head until its list runs out; then it is
     * removed and the completion listener decides what follows.
     */
    private void playFromQueue() {
        if ( mediaPlayer != null && mediaPlayer.started ) {
            songPosition = 0;
            log("songpos reset 20");
            // With no crossfade offset the running track is stopped; otherwise it keeps playing
            // while the new one starts.
            if (mediaPlayer.getCrossFadeOffset() == 0) mediaPlayer.stop(false);
        }

        if (folderQueue == null) {
            folderQueue = new HashMap<String, Vector<String>>();
        }

        MediaItem playItem;
        if (!queue.get(0).isFolder()) {
            playItem = queue.remove(0);
            // When the last queued file is taken and prefStopOnQueueEnd is on, nextPath and
            // activeItems are cleared, so nothing resumes after it.
            if (queue.isEmpty() && Prefs.getBoolean("prefStopOnQueueEnd")) {
                nextPath = null;
                activeItems = null;
            }

            // The folder of the queued file becomes the active list, so playback can go on inside
            // that folder once the queue is done.
            if (Prefs.getBoolean("prefContinueAfterLastQueueItem")) {
                folderItems = TeldeFen.listFolder(FPService.this.getApplicationContext(), playItem.getFile().getParent(), TeldeFen.tagsEnabled, 15);
                TeldeFenActivity.currentTrackNames = new ArrayList<String>(folderItems.keySet());
                activeItems = (LinkedHashMap) folderItems.clone();  // load folder playlist from path of current queue item
            }
        } else if (folderQueue.containsKey(queue.get(0).getPath()) && !folderQueue.get(queue.get(0).getPath()).isEmpty()) {
            Vector<String> tempFolderQueue = folderQueue.get(queue.get(0).getPath());
            // Tracks of a queued folder are built with true as the second argument, where other
            // code passes TeldeFen.tagsEnabled.
            playItem = new MediaItem(tempFolderQueue.remove(0), true);
            // The vector was changed in place, so this stores the same shortened list again.
            folderQueue.put(queue.get(0).getPath(), tempFolderQueue);

        } else {
            // if folder queue is empty, remove entry and start next song
            folderQueue.remove(queue.get(0).getPath());
            queue.remove(0);
            if (queue.isEmpty() && Prefs.getBoolean("prefStopOnQueueEnd")) {
                nextPath = null;
                activeItems = null;
            }
            // The emptied folder is gone from the queue, so the listener either plays the next
            // queued item or returns to the list.
            trackEndListener.onCompletion(mediaPlayer);
            return;
        }

        // A queued track always starts from 0: any remembered position for it is dropped and
        // songPosition is zeroed.
        if (trackPositions != null)
            trackPositions.remove(Integer.valueOf(playItem.filePath.hashCode()));

        songPosition = 0;

        // playItem runs before activeItemPath and playingInPath are set to the queued file, so
        // anything it does with them, such as the start broadcast, sees the earlier values.
        FPService.this.playItem(playItem);
        activeItemPath = (playItem).getPath();
        log("FPService.activeItemPath set to " + activeItemPath);
        playingInPath = playItem.getFile().getParent();
        announceCompletedSong();
    }

    // Starts playback of a media item
    public void playItem(MediaItem mediaItem) {

        // A null item is ignored, and activeItems is created empty if missing, so the lookups and
        // puts below always have a map.
        log("activeitemPath is ... " + activeItemPath);
        if (mediaItem == null) return;
        if (activeItems == null) activeItems = new LinkedHashMap<>();

        // Folders and missing files cannot be played, so the next song is tried instead, up to 999
        // times in a row before giving up.
        if (mediaItem.isFolder() || mediaItem.getFile() == null || !mediaItem.getFile().exists() ) {
            if (++retryCount < 1000) playNextSong(false); else retryCount = 0;
            return;
        }
        retryCount = 0;

        // If replaygain active, compute it
        if (Prefs.getBoolean("prefReplayGain")) {
            replayGain = mediaItem.getReplayGain();
        }

        final TeldeFen applicationContext = (TeldeFen) getApplicationContext();
        if (mediaPlayer == null) {
            log("mMediaPlayer is null, creating ...");
            mediaPlayer = new CrossFadePlayer(this);
        }

        // Alternate between the two players when gapless or crossfade is enabled
        mediaPlayer.activePlayer = Prefs.getBoolean("prefGaplessEnable") || (Prefs.getInt("prefCrossFadeOffset")) != 0 ?
                (mediaPlayer.activePlayer == 2 ? (short) 1 : (short) 2) : (short) 1;

        // Artist, title and album move into the previous fields only when they change.
        String newArtist = mediaItem.getArtist();
        if (!artist.equals(newArtist)) {
            previousArtist = artist;
            artist = newArtist;
        }

        String newTitle = mediaItem.getTitle();
        if (trackTitle.equals(newTitle) == false) {
            previousTitle = trackTitle;
            trackTitle = newTitle;
        }

        String newAlbum = mediaItem.getAlbum();
        if (album.equals(newAlbum) == false) {
            previousAlbum = album;
            album  = newAlbum;
        }

        try {
            // If the inactive player is now the active one and was prepared for this path, or no
            // source was recorded for it, the loaded track only needs to start. A false result
            // from prepareActive leads to start and a seek to any saved songPosition. Otherwise
            // the active player is reset and loaded from the file.
            log("Should prepare?: " + CrossFadePlayer.inactivePlayerId + "=" + mediaPlayer.activePlayer + ", " + CrossFadePlayer.inactiveSource + "=" + mediaItem.getPath());
            // same song already prepared on the inactive player
            if (CrossFadePlayer.inactivePlayerId == mediaPlayer.activePlayer &&
                    (CrossFadePlayer.inactiveSource == null || CrossFadePlayer.inactiveSource.equals(mediaItem.getPath()))) {
                log("Starting Prepared (gapless)");
                if (!mediaPlayer.prepareActive(false, mediaItem.getPath())) {
                    mediaPlayer.start();
                    if (songPosition > 0)
                        mediaPlayer.seekTo(songPosition, true);
                }
                log("Started (gapless)");
            } else {                               // another song or gapless not desired
                log("Executing prepare ...");
                // A different track: the active player is reset and loaded from the file.
                mediaPlayer.reset();
                mediaPlayer.setSource(mediaItem.getFile().getAbsolutePath());
                mediaPlayer.prepareActive(false, mediaItem.getPath());
                log("Prepared");
            }

            // Reference counting is off, so repeated acquires need a single release.
            createWakeLock();

            // The lock is acquired only when not already held.
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
                log("Acquiring WL");
            }

            // Replaces albumArt before the session and widget updates below read it.
            albumArt = mediaItem.loadAlbumArt(this);

            mediaButtonFilter.setPriority(999);

            // Force info screen to re-render it contents
            if (TeldeFen.scratchBitmap != null) {
                TeldeFen.scratchBitmap.eraseColor(Color.TRANSPARENT);
            }
            // Repaints the list and the widgets for the new track.
            TeldeFen.refreshList();
            applicationContext.refreshWidgets();

            // The listener is installed on every play, so each track end reaches trackEndListener
            // whichever player is active.
            mediaPlayer.setCompletionListener(trackEndListener);

            log("playing: " + mediaItem.getFile().getAbsolutePath() + " at activeItemPath " + activeItemPath);

        } catch (IllegalArgumentException | IOException | IllegalStateException e) {                                  // retry once and log error
            // On failure the player is reset, folderItems and activeItems are built from path if
            // missing, the item is made active, and loading is tried once more. A second failure
            // is only logged.
            log(e.getMessage());
            mediaPlayer.reset();

            if (folderItems == null) {
                folderItems = TeldeFen.listFolder(applicationContext, path, TeldeFen.tagsEnabled, 15);
                TeldeFenActivity.currentTrackNames = new ArrayList<String>(folderItems.keySet());
            }
            if (activeItems == null) {
                activeItems = (LinkedHashMap) folderItems.clone();
            }
            // An empty list gets the item itself, so the lookups on activeItemPath find it.
            if (activeItems.isEmpty())
                activeItems.put(mediaItem.getPath(), mediaItem);
            activeItemPath = mediaItem.getPath();
            log("FPService.activeItemPath set to (FPS) " + activeItemPath);
            log("Retrying setDataSource ...");
            try {
                mediaPlayer.setSource(mediaItem.getFile().getAbsolutePath());
                log("Retrying prepare ...");
                mediaPlayer.prepareActive(false, mediaItem.getPath());
            } catch (IllegalArgumentException | IOException | IllegalStateException fatal) {
                log(fatal.getMessage());
            }
        }
        // From here on activeItems holds at least the item being played.
        if (activeItems.isEmpty())
            activeItems.put(mediaItem.getPath(), mediaItem);

        try {
            if (FPService.notificationManager == null) {
                log("MediaNotificationManager is null, starting 1");
                FPService.notificationManager = new MediaNotificationManager(FPService.this);
            }
        } catch (RemoteException e) {
            // Creating the manager can throw RemoteException, which is turned into an unchecked
            // exception for the caller.
            throw new IllegalStateException("Could not create a MediaNotificationManager", e);
        }

        // Read after loading, so the duration belongs to the new track; with no player it is 0.
        trackDurationSeconds = mediaPlayer != null? mediaPlayer.getAdjustedDuration()/1000 : 0;
        // Sent after artist, album, title and duration were updated above, so the broadcast
        // carries the new track.
        notifyScrobblerStarted();

        // The widget text is the display artist, or the file name when that is empty, then a
        // colon, a newline and the title if there is one, such as "Artist:" over "Title".
        String fileTitle = !mediaItem.getDisplayArtist().isEmpty() ? mediaItem.getDisplayArtist() : mediaItem.getFile().getName();

        String songInfo = fileTitle + (!mediaItem.getTitle().isEmpty() ? ":\n" + mediaItem.getTitle() : "");

        log("Announce we start from playsong with " + songInfo);

        // widgetView31bck gets no song text here.
        widgetView41reg.setTextViewText(R.id.song_info, songInfo);
        widgetView51reg.setTextViewText(R.id.song_info, songInfo);
        widgetView51bck.setTextViewText(R.id.song_info, songInfo);

        // Each widget is pushed in its own try, so one failing update does not block the others.
        try { appWidgetManager.updateAppWidget(widgetName41reg, widgetView41reg); } catch(Exception e) { log(e.getMessage()); }
        try { appWidgetManager.updateAppWidget(widgetName51reg, widgetView51reg); } catch(Exception e) { log(e.getMessage()); }
        try { appWidgetManager.updateAppWidget(widgetName51bck, widgetView51bck); } catch(Exception e) { log(e.getMessage()); }
        try { appWidgetManager.updateAppWidget(widgetName31bck, widgetView31bck); } catch(Exception e) { log(e.getMessage()); }

        // The art is set after the pushes above, so it reaches the 5x1 widget only at its next
        // update.
        if (albumArt != null) {
            if (albumArt.getWidth() < 300) {
                widgetView51reg.setImageViewBitmap(R.id.album_art, albumArt);
            } else {
                widgetView51reg.setImageViewBitmap(R.id.album_art, Bitmap.createScaledBitmap(albumArt, 200, 200, true));
            }
        }

        sendSongStartedBroadcast();     // Broadcast song start

        // An errorState of "cantplay" set by the player means this file failed; it is cleared and
        // the next song started.
        if (mediaPlayer.errorState.equals("cantplay")) {
            mediaPlayer.errorState = "";
            log("Can't play");
            playNextSong(false);
        }
    }

    /**
     * Restarts whatever activeItemPath and activeItemInFolder point to, for example for a widget
     * "play" command in onStartCommand. Unreadable entries go to playNextSong(true), which also
     * deletes the current file when batch delete is showing.
     */
    void playCurrentSong() {
        log("process Current Song");
        // Item playing from a folder playlist
        if (activeItems.get(activeItemPath).isFolder() && activeItemInFolder >= 0) {
            // An index at or past the end of the playlist plays nothing.
            if (activeItemInFolder < getPlaylistRecursive().size()) {
                currentItem = new MediaItem((String) getPlaylistRecursive().elementAt(activeItemInFolder), TeldeFen.tagsEnabled);

                if (currentItem.filePath != null) {
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        mediaPlayer.stop(false);
                    }

                    log("play: in processCurrentSong");
                    playItem(currentItem);
                } else {
                    playNextSong(true);
                }
            }
        }
        // Simple folder item being played
        else {
            try {
                if (!activeItems.get(activeItemPath).isFolder()) {
                    if (mediaPlayer != null && mediaPlayer.started) {
                        mediaPlayer.stop(false);
                    }
                    playItem(activeItems.get(activeItemPath));
                } else {
                    playNextSong(true);
                }
            } catch (Exception e) {
                log(e.getMessage());
            }
        }
    }

    /**
     * Marks the player as not started, broadcasts, releases the wake lock and reports STATE_PAUSED
     * at songPosition. TeldeFen.packageInfo must already be set, since this method does not
     * check it.
     */
    private void announceCompletedAllSongs() {
        if (mediaPlayer != null) {
            mediaPlayer.started = false;
        }
        // The action name is the package name followed by ".service.action.completedallsongs".
        Intent broadcastIntent = new Intent(TeldeFen.packageInfo.packageName + ".service.action.completedallsongs");
        sendBroadcast(broadcastIntent);

        // wakeLock is used without a null check; onCreate creates it through createWakeLock.
        if (wakeLock.isHeld()) {
            wakeLock.release();
            log("Releasing WL (annCompletedAll)");
        }

        log("announceCompletedAllSongs");
        TeldeFen.setPlaying(false);
        // The session and builder are taken from TeldeFen.fpService rather than from this
        // instance.
        FPService service = TeldeFen.fpService;
        if (service.mediaSession != null) {
            service.mediaSession.setPlaybackState(service.playbackStateBuilder.setState(PlaybackStateCompat.STATE_PAUSED, FPService.songPosition, playbackSpeed).build());
        }
    }

    /**
     * Broadcast after a completed track, after each queued start, and when a watched folder gets a
     * new file, so listeners can refresh.
     */
    private void announceCompletedSong() {
        Intent broadcastIntent = new Intent(TeldeFen.packageInfo.packageName + ".service.action.completedsong");
        sendBroadcast(broadcastIntent);
    }

    /**
     * Deletes the file of currentItem only when isDeleting is true, the activity's batch delete
     * view is visible and batchDeleteVisible is set. It then removes the entry from
     * playlistRecursive and the backup and steps activeItemInFolder back one, so the caller's next
     * increment lands on the entry that followed. Deleting index 3 of 6 leaves 5 entries with the
     * index at 2; the next step reads index 3, which held the old index 4.
     */
    void deleteCurrentFile(boolean isDeleting) {
        if (currentItem == null) return;

        try {
            TeldeFenActivity teldeFenActivity = TeldeFen.getMainActivity();
            if (teldeFenActivity.batchDeleteView.getVisibility() == View.VISIBLE) {
                if (isDeleting && TeldeFenActivity.batchDeleteVisible) {
                    // Direct deletion is tried first, then the Storage Access Framework document
                    // for the same file.
                    boolean cmdResult = currentItem.getFile().delete();
                    log("Deleting " + currentItem.getTitle());
                    if (!cmdResult) {
                        DocumentFile df = TeldeFen.getDocumentFile(FPService.this.getApplicationContext(), currentItem.getFile(), false);
                        log("Trying SAF to delete file ...");
                        if (df != null && df.delete()) cmdResult = true;
                    }
                    // If both fail on API 30 and later, the file is media-scanned and its content
                    // URI collected in scannedUris.
                    if (!cmdResult) {
                        log("Error deleting regular way");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            if (scannedUris == null) {
                                scannedUris = new ArrayList<>();
                            }
                            MediaScannerConnection.scanFile(
                                    this.getApplicationContext(),
                                    new String[] { currentItem.getFile().getAbsolutePath() },
                                    null,
                                    (path, uri) -> addScannedUri(path, uri));
                        }
                    }

                    if (activeItemInFolder >= 0) {

                        Vector playlist = getPlaylistRecursive();
                        Vector backupList = getPlaylistBackup();

                        if (backupList != null) {
                            // The backup loses the same path by value, since its order differs
                            // from the playlist when shuffle is on.
                            backupList.removeElement(playlist.elementAt(activeItemInFolder));
                        }
                        playlist.remove(activeItemInFolder);
                        setPlaylistRecursive(playlist);
                        setPlaylistBackup(backupList);
                        activeItemInFolder--;
                    }
                }
            }
        } catch (Exception e) {
            log(e.getMessage());
        }
    }

    /**
     * Creates the partial wake lock once, tagged with the class name; later calls keep the
     * existing lock.
     */
    void createWakeLock() {
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getName());
            wakeLock.setReferenceCounted(false);
        }
    }

    /**
     * Drops a file from folderItems and activeItems and refreshes the activity's name list. If it
     * was the active item, activeItemPath first moves to its next key, computed while the file is
     * still in activeItems. A path missing from folderItems returns at once.
     */
    void removeFolderItem(File f) {
        if ( folderItems.remove(f.getPath()) == null ) return;
        TeldeFenActivity.currentTrackNames = new ArrayList<String>(folderItems.keySet());
        if (f.getPath().equals(activeItemPath))
            activeItemPath = TeldeFen.nextKey(f.getPath(), activeItems);

        if (activeItems != null) activeItems.remove(f.getPath());
    }

    // Recursively look for the next folder to play after the given one
    String findNextFolder(final File dir, boolean isForward) {
        // Stops and returns null at any excluded path, compared ignoring case.
        for (int i = 0; i < TeldeFen.excludedPaths.length; i++) {
            if (dir.getPath().equalsIgnoreCase(TeldeFen.excludedPaths[i])) {
                return null;            // Reached filesystem end
            }
        }

        // Works on the parent's children sorted by path. Until dir itself is met they are passed
        // over; after it, an audio file returns the parent, and a playable child folder returns
        // itself if it directly holds audio, else the search recurses from its first playable
        // subfolder. With siblings A, B and C and dir B, only C is checked.
        File parent = dir.getParentFile();
        if (parent != null && parent.exists()) {
            File[] children = parent.listFiles();
            Arrays.sort(children);
            for (File child : children) {
                if (isForward) {
                    if (!child.isDirectory() && TeldeFen.isAudioFile(child.getName())) {
                        return parent.getPath();
                    }
                    if (TeldeFen.isPlayableFolder(child.getPath(), 0, true) ) {
                        File[] grandChildren = child.listFiles();
                        if (grandChildren == null) grandChildren = new File[0];
                        Arrays.sort(grandChildren);
                        for (File grandChild: grandChildren) {
                            if (!grandChild.isDirectory() && TeldeFen.isAudioFile(grandChild.getName()))
                                return child.getPath();
                            if (TeldeFen.isPlayableFolder(grandChild.getPath(),0, true)) {
                                return findNextFolder(grandChild, true);
                            }
                        }
                    }
                } else {
                    if (child.getPath().equalsIgnoreCase(dir.getPath())) {
                        isForward = true;
                    }
                }
            }
            // Nothing followed dir at this level, so the search moves up and looks after the
            // parent.
            return findNextFolder(parent, false);
        }

        return null;
    }

    /**
     * Broadcasts a playing status with artist, album, title and the duration in seconds to a
     * scrobbler app. playItem sets those fields and trackDurationSeconds before calling it.
     */
    public void notifyScrobblerStarted() {
        log("notifyScrobbler, starts playing");

        Intent i = new Intent("net.jjc1138.android.scrobbler.action.MUSIC_STATUS");
        i.putExtra("playing", true);
        i.putExtra("artist", artist);
        i.putExtra("album", album);
        i.putExtra("track", trackTitle);
        i.putExtra("secs", trackDurationSeconds);
        i.putExtra("source", "P");
        sendBroadcast(i);

    }

    /**
     * Broadcasts a stopped status. The wake lock is released only when releaseWLock is true, the
     * player exists and it is not started, so a pause can drop it while a stop between tracks
     * keeps it.
     */
    public void notifyScrobblerStopped(boolean releaseWLock) {
        log("notifyStopped");

        if (mediaPlayer != null && releaseWLock && wakeLock != null && wakeLock.isHeld() && !mediaPlayer.started) {
            wakeLock.release();
            log("Releasing WL (notifyStopped)");
        }

        Intent i = new Intent("net.jjc1138.android.scrobbler.action.MUSIC_STATUS");
        i.putExtra("playing", false);
        sendBroadcast(i);
    }

    /**
     * Next-track action. It does nothing when activeItems is null; otherwise the current file is
     * deleted first if batch delete is showing, then playback advances. When the new active item
     * is a plain track, the activity is told to repaint with no selection.
     */
    public boolean skipTrack() {
        log("FPS: skip track");
        if (activeItems == null) return true;
        deleteCurrentFile(true);

        // Sequence 3 goes through playNextSong because the completion listener does not advance
        // under that sequence. The current file was already handled above, so playNextSong must
        // not delete again (it would remove the track it has just started).
        if (playSequence == 3) {
            playNextSong(false);
        } else {
            trackEndListener.onCompletion(mediaPlayer);
        }

        // Only a plain track as active item changes the selection and play state shown; folders
        // and tags leave them.
        if (!activeItems.isEmpty() && !activeItemPath.isEmpty() && activeItems.get(activeItemPath) != null && !activeItems.get(activeItemPath).isFolder() && !activeItems.get(activeItemPath).isTag()) {
            TeldeFenActivity.selectedPosition = -1;
            TeldeFen.setPlaying(true);
            TeldeFenActivity.needsRepaint = true;
        }
        TeldeFen.refreshList();
        return true;
    }

    /**
     * Previous-track action: steps back through playPreviousSong and, when the active item is a
     * plain track, resets the selection and marks the activity for a repaint.
     */
    public boolean previousTrack() {
        TeldeFen.fpService.playPreviousSong(true);
        if (activeItemPath.isEmpty()) return true;
        if (activeItems != null && activeItems.get(activeItemPath) != null && !activeItems.get(activeItemPath).isFolder() && !activeItems.get(activeItemPath).isTag()) {
            TeldeFenActivity.selectedPosition = -1;
            TeldeFen.setPlaying(true);
            TeldeFenActivity.needsRepaint = true ;
        }
        TeldeFen.refreshList();
            return true;
    }

    // Cycle songs in the opposite direction
    void playPreviousSong (boolean stopCurrent) {
        // songPosition is zeroed up front, so both a restart and a step back begin at 0.
        songPosition = 0;
        FPService service = TeldeFen.fpService;
        if (service != null && mediaPlayer != null && service.seekZeroThreshold < mediaPlayer.getPosition()) {     // Past the threshold: restart the current track
            log("SeekTo Zero");
            mediaPlayer.seekTo(0, false);
            // The remembered position of the restarted track is dropped, keyed by the hash of
            // activeItemPath.
            if (trackPositions != null) trackPositions.remove(Integer.valueOf(activeItemPath.hashCode()));
            return;
        }

        if (activeItemPath.isEmpty()) return;

        // Position at previous idx inside folder playlist
        if (activeItems != null && activeItems.get(activeItemPath) != null && (activeItems.get(activeItemPath).isFolder() || activeItems.get(activeItemPath).isTag())) {
            // Moves back one entry in the playlist, and does nothing at index 0. An unreadable
            // entry makes the method recurse to step back again.
            if ( activeItemInFolder > 0 && activeItemInFolder - 1 < getPlaylistRecursive().size() ) {
                activeItemInFolder--;
                currentItem = new MediaItem((String) getPlaylistRecursive().elementAt(activeItemInFolder), TeldeFen.tagsEnabled);
                if (currentItem.filePath != null) {
                    if (stopCurrent && mediaPlayer != null && mediaPlayer.isPlaying()) {
                        mediaPlayer.stop(false);
                    }

                    songPosition = 0;
                    log("songpos reset 27");

                    playItem(currentItem);
                } else
                    playPreviousSong(stopCurrent);
            }
        } else if (activeItems != null) {
            // Position at previous of activeItems list
            if (stopCurrent && mediaPlayer != null && mediaPlayer.started) mediaPlayer.stop(false);
            // An empty previousKey, at the first item, keeps activeItemPath, so the first item
            // restarts.
            String previousKey = TeldeFen.previousKey(activeItemPath, activeItems);
            if (!previousKey.isEmpty()) activeItemPath = previousKey;
            songPosition = 0;
            log("songpos reset 28");
            playItem(activeItems.get(activeItemPath));
        }
    }

    /**
     * Serializes dirShortcuts into the "app" preferences; with dirShortcuts null the stored value
     * stays as it was.
     */
    public static void saveDirShortcuts(Context context) {
        SharedPreferences.Editor app = context.getSharedPreferences("app", Context.MODE_PRIVATE).edit();
        try {
            if (dirShortcuts != null && dirShortcuts.size() >= 0) {
                app.putString("dirShortcuts", TeldeFen.serialize(dirShortcuts));
            }
        } catch (Exception e) {
            log(e.getMessage());
        }
        app.apply();
    }

    /**
     * Copies every setting from Prefs into the "app" preferences, choosing the editor call by the
     * setting's type: 0 as a string, 1 as an int and 2 as a boolean.
     */
    public static void savePrefs(Context context) {
        SharedPreferences.Editor app = context.getSharedPreferences("app", Context.MODE_PRIVATE).edit();
        log("Preparing saving hashmap:");
        for (Map.Entry entry : (Set<Map.Entry>) Prefs.getAll().entrySet()) {
            switch (((SettingBase) entry.getValue()).type) {
                case 0:
                    app.putString((String) entry.getKey(), ((SettingBase) entry.getValue()).getStringValue());
                    break;
                case 1:
                    app.putInt((String) entry.getKey(), ((IntPref) entry.getValue()).getValueOrDefault());
                    break;
                case 2:
                    app.putBoolean((String) entry.getKey(), ((BooleanPref) entry.getValue()).getValueOrDefault());
                    break;
                case 3:
                    // No setting class has type 3, so there is nothing to store for it.
                    break;
            }
        }
        app.apply();
    }

    /**
     * Writes the light part of the state without throttling: orientation, flags, play mode, paths,
     * position, list index and current item path. saveState calls it before saving the lists.
     */
    public void saveCoreState() {

        // Save shared preferences
        SharedPreferences myPrefs = getSharedPreferences("app", Context.MODE_PRIVATE);
        SharedPreferences.Editor app = myPrefs.edit();

        app.putInt("StartCounter", 1);

        app.putString("orientation", TeldeFen.orientation);

        app.putBoolean("isOnTop", TeldeFen.isOnTop);

        app.putBoolean("isShuffle", TeldeFen.shuffle);
        app.putBoolean("isFromLastTimeOptionUsed", TeldeFen.shuffle);

        if (mediaPlayer != null) {
            app.putLong("songPos", songPosition);
            log("Saved SongPos: " + songPosition);
        }

        app.putString("path", path);
        app.putInt("playSequence", playSequence);
        app.putString("activeItemPath", activeItemPath);
        app.putString("playingInPath", playingInPath);
        app.putString("lastMovedFileDir", lastMovedFileDir);
        // Records whether the player was started, as "play" or "pause".
        app.putString("lastPlayState", ((mediaPlayer != null && mediaPlayer.started) ? "play": "pause"));
        app.putInt("activeItemInFolder", activeItemInFolder);
        // The path of currentItem, or an empty string when no playlist track is set.
        app.putString("folderItemPath", currentItem == null ? "": currentItem.getPath());

        app.putLong("songPos", songPosition);

        app.putInt("prefEqPreset", Prefs.getInt("prefEqPreset"));
        app.putInt("ackVersion", TeldeFen.savedVersionCode);
        app.putString("ackVersionName", TeldeFen.savedVersionName);

        app.apply();
        log("saveCoreState() finished");


    }

    // Saves the full state to preferences and the playlist file
    public void saveState() {
        log("Saving full state ...");

        // Throttled by TeldeFen.lastSaveTime: a call 5 s after the previous save returns at once,
        // one 12 s after runs and resets the timer.
        if (System.currentTimeMillis() - TeldeFen.lastSaveTime < 9000) {
            log("Excessive save, exiting ...");
            return;
        }
        TeldeFen.lastSaveTime = System.currentTimeMillis();

        saveCoreState();

        if (currentItem != null) {
              PlaybackHistory historyEntry = new PlaybackHistory(activeItemPath,
                   currentItem.getPath(),
                   mediaPlayer != null? mediaPlayer.getPosition() : 0,
                   TeldeFen.shuffle? 1: 0,
                   getPlaylistRecursive()
           );
            // With 21 entries the prune loop removes the oldest, leaving 20 before the new entry
            // is added.
            if (playbackHistory == null) playbackHistory = new Vector<PlaybackHistory>();
           for (int i = 20; i < playbackHistory.size(); i++) playbackHistory.remove(playbackHistory.firstElement()); // Prune history list
           for (int i = 0; i < playbackHistory.size(); i++)
               if (playbackHistory.get(i).folder_path.equals(activeItemPath)) {
                   playbackHistory.remove(i);                          // if already in history move to last position
                   break;
               }
            playbackHistory.add(historyEntry);
        }

        SharedPreferences myPrefs = getSharedPreferences("app", Context.MODE_PRIVATE);
        SharedPreferences.Editor app = myPrefs.edit();

        // Save subtree playlist object
        if (playlistRecursive == null) {
            playlistRecursive = new Vector<String>();
            log("playlist_recursive is NULL");
        }

        // playlist.dat is rewritten only when the list's hashCode differs from playlistHash. A
        // Vector's hash depends on its elements and their order, so a shuffle also counts as a
        // change.
        if (playlistRecursive.hashCode() != playlistHash) {
            log("saving subtree playlist ...");
            ObjectOutputStream oos = null;
            FileOutputStream fos = null;

            try {
                fos = openFileOutput("playlist.dat", Context.MODE_PRIVATE);
                oos = new ObjectOutputStream(fos);
                oos.writeObject(playlistRecursive);
                oos.flush();
                playlistHash = playlistRecursive.hashCode(); // only a written list counts as saved
            } catch (Exception e) {
                log(e.getMessage());
            } finally {
                try {
                    if (oos != null) oos.close();
                    if (fos != null) fos.close();
                } catch (IOException e) {
                    log(e.getMessage());
                }
            }
        }

        try {
            // activeItems is stored as serialized text under afPlaylist, and skipped when empty.
            if (activeItems != null && !activeItems.isEmpty())
                app.putString("afPlaylist", TeldeFen.serialize(activeItems));
        } catch (Exception e) {
            log(e.getMessage());
        }

        try {
             if (playbackHistory != null && !playbackHistory.isEmpty()) app.putString("history", TeldeFen.serialize(playbackHistory));
        } catch (Exception e) {
            log(e.getMessage());
        }

        try {
            if (deletedDirs != null && !deletedDirs.isEmpty()) app.putString("deletedDirs", TeldeFen.serialize(deletedDirs));
        } catch (Exception e) {
            log(e.getMessage());
        }

        try {
            // folderQueue is written only together with a non-null queue.
            if (queue != null) {
                app.putString("queue", TeldeFen.serialize(queue));
                if (folderQueue != null) app.putString("folderqueue", TeldeFen.serialize(folderQueue));
            }
        } catch (Exception e) {
            log(e.getMessage());
        }

        try {
            // trackPositionHistory is written as an empty string on every save; the map itself
            // goes to trackPositionHistoryLong.
            app.putString("trackPositionHistory", "");
            if (trackPositions != null && !trackPositions.isEmpty()) app.putString("trackPositionHistoryLong", TeldeFen.serialize(trackPositions));
        } catch (Exception e) {
            log(e.getMessage());
        }

        try {
            if (TeldeFen.eqSettings != null && !TeldeFen.eqSettings.isEmpty()) app.putString("EqSettings", TeldeFen.serialize(TeldeFen.eqSettings));
            if (TeldeFen.eqSettingsCustom != null && !TeldeFen.eqSettingsCustom.isEmpty()) app.putString("EqSettingsCustom", TeldeFen.serialize(TeldeFen.eqSettingsCustom));
        } catch (Exception e) {
            log(e.getMessage());
        }

        app.apply();

        log("saveState() finished");

    }

    /**
     * Schedules the sleep message on sleepHandler and cancels any pending one first. For 30
     * minutes the message fires after 1770000 ms while sleepTimerEnd lies 1800000 ms ahead. 0
     * removes everything, clears sleepTimerEnd and restores the volume through applyVolume.
     */
    public void setSleepTimer(Integer minutes) {
        if (sleepHandler == null) {
            sleepHandler = new SleepHandler(this);
        } else sleepHandler.removeMessages(0);

        if (minutes != 0) {
            sleepHandler.sendEmptyMessageDelayed(0, minutes * 60 * 1000 - 30000); // Prepares for sleep 30 secs early
            sleepTimerEnd = System.currentTimeMillis() + (minutes * 60 * 1000);
        } else {
            sleepTimerEnd = 0;
            sleepHandler.removeCallbacksAndMessages(null);
            if (mediaPlayer != null) mediaPlayer.applyVolume();
        }
    }

    /**
     * Returns the raw field, which is null until something is set; getPlaylistRecursive creates an
     * empty list instead.
     */
    static Vector getPlaylist() {
        return playlistRecursive;
    }
    /**
     * Stores the vector itself, so a caller that changes it afterwards changes the playlist too.
     */
    public static void setPlaylistRecursive(Vector newList) {
        playlistRecursive = newList;
    }
    /**
     * An instance method, though it sets the static backup shared by all callers.
     */
    public void setPlaylistBackup(Vector newList) {
          playlistBackup = newList;
    }
    public static Vector getPlaylistRecursive() {
        if (playlistRecursive == null) {
            playlistRecursive = new Vector<String>();
        }
        return playlistRecursive;
    }
    public static Vector getPlaylistBackup() {
        return playlistBackup;
    }

    void watchFolder(final String currentDir) {
        // The observer is held in folderObserver because a FileObserver that is no longer
        // referenced can be garbage collected and stop sending events. Only CREATE events are
        // handled, and new files are appended at the end of folderItems regardless of sort order.
        // The previous folder's observer is stopped first.
        if (folderObserver != null) folderObserver.stopWatching();
        // Each CREATE event adds the new file under currentDir + "/" + name and refreshes the
        // activity's names before announcing a completed song.
        folderObserver = new FileObserver(currentDir) {
            @Override
            public void onEvent(int event, String target) {
                if (event == FileObserver.CREATE) {
                    if (folderItems != null) {
                        folderItems.put(currentDir + "/" + target, new MediaItem(currentDir + "/" + target, TeldeFen.tagsEnabled));
                        TeldeFenActivity.currentTrackNames = new ArrayList<String>(folderItems.keySet());
                    }
                    announceCompletedSong();
                }
            }
        };
        folderObserver.startWatching();
    }

    /**
     * Skips ahead by prefSkipSeconds. Past the end, the target is pulled back one skip from the
     * end: with 10 s skips at 230 s of 235 s, 240 s is too far, so it seeks to 225 s.
     */
    public boolean seekForward() {
        if (activeItems != null && mediaPlayer != null) {
            int newPos, mediaPlayerPos = mediaPlayer.getPosition();
            int fileTime = mediaPlayer.getAdjustedDuration();

            int fastTimeAdvancePerEvent = (Prefs.getInt("prefSkipSeconds") * 1000);
            newPos = mediaPlayerPos + fastTimeAdvancePerEvent;
            if (newPos > fileTime) newPos = fileTime - fastTimeAdvancePerEvent;
            songPosition = newPos;
            log("SeekTo on Skip Sec");
            mediaPlayer.seekTo(songPosition, false);
        }
        return true;
    }

    /**
     * Skips back by prefSkipSeconds but not below 0: with 10 s skips, 4 s goes to 0 and 25 s goes
     * to 15 s.
     */
    public boolean seekBackward() {
        if (activeItems != null && mediaPlayer != null) {
            int mediaPlayerPos = mediaPlayer.getPosition();

            int fastTimeAdvancePerEvent = (Prefs.getInt("prefSkipSeconds") * 1000);
            if (mediaPlayerPos - fastTimeAdvancePerEvent < 0) {
                songPosition = 0;
                log("songpos reset 4");
            } else {
                songPosition = (mediaPlayerPos - fastTimeAdvancePerEvent);
            }
            log("SeekTo on Skip Back");
            mediaPlayer.seekTo(songPosition, false);
        }
        return true;
    }

    /**
     * Answers browse connections. For car clients it first restores saved state, the playlist file
     * and the item lists, then loads the current item without starting it, so a play command finds
     * a prepared track. System UI and the Bluetooth stack get the empty root; every other client
     * gets the full root.
     */
    @Override
    public MediaBrowserServiceCompat.BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        log("OnGetRoot: clientPackageName=" + clientPackageName + "; clientUid=" + clientUid + " ; rootHints=");
        if (CarHelper.isCarPackage(clientPackageName)) {
            SharedPreferences sharedPreferences = getSharedPreferences("app", Context.MODE_PRIVATE);
            TeldeFen.loadState(sharedPreferences);
            try {
                TeldeFen.loadPlaylist(sharedPreferences, openFileInput("playlist.dat"));
            } catch (FileNotFoundException e) {
                log("Failed to load playlist - file not found");
                log(e.getMessage());
            }
            try {
                if (activeItems == null || folderItems == null) {
                    folderItems = TeldeFen.listFolder(getApplicationContext(), playingInPath, TeldeFen.tagsEnabled, 15);
                    TeldeFenActivity.currentTrackNames = new ArrayList<String>(folderItems.keySet());
                    activeItems = (LinkedHashMap) folderItems.clone();
                }
            } catch (Exception e) {
                log(e.getMessage());
            }
            if (mediaPlayer == null) {
                log("mMediaPlayer is null, creating ...");
                mediaPlayer = new CrossFadePlayer(this);
            }
            // Loads currentItem if set, otherwise activeItemPath, and only when the player has
            // nothing prepared yet.
            if (!mediaPlayer.prepared && (currentItem != null || activeItemPath != null)) {
                String source = currentItem != null ? currentItem.getPath() : activeItemPath;
                mediaPlayer.reset();
                try {
                    mediaPlayer.setSource(source);
                    mediaPlayer.prepareActive(true, source);
                } catch (IOException e) {
                    log(e.getMessage());
                }
            }
        }
        WearHelper.isWearPackage(clientPackageName);
        if (!clientPackageName.equals("com.android.systemui") && !clientPackageName.equals("com.android.bluetooth")) {
            new Intent(this, FPService.class).setAction("android.media.browse.MediaBrowserService");
            log("FPS-oGR: Starting foreground for Android Auto...");
            return new MediaBrowserServiceCompat.BrowserRoot("__ROOT__", null);
        }
        return new MediaBrowserServiceCompat.BrowserRoot("__EMPTY_ROOT__", null);
    }

    /**
     * Builds the children of a browse id. The root, when prefHomeDir is "/", lists shortcuts,
     * storage roots and tags. Any other id, or the root with another home dir, is listed as a
     * folder path, and ids starting with "#" add the files of that tag.
     */
    @Override
    public void onLoadChildren(String parentId, MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result) {
        log("onLoadChildren: " + parentId);
        // The empty root has no children; the result is sent as null.
        if (parentId.equals("__EMPTY_ROOT__")) {
            log("AAuto: Root, leaving");
            result.sendResult(null);
            return;
        }
        Context applicationContext = getApplicationContext();
        List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
        MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
        Bitmap playIcon = BitmapFactory.decodeResource(getApplicationContext().getResources(),
                IconResolver.resolve(R.drawable.control_play));
        boolean isRoot = "__ROOT__".equals(parentId);
        int position = 0;
        // The storage overview is shown only when the home directory is "/".
        if (isRoot && Prefs.getString("prefHomeDir").equals("/")) {
            // Root listing: shortcuts, storage roots and favorite tags
            String[] storageRoots = TeldeFen.getStorageRoots(applicationContext, false);
            if (dirShortcuts == null) {
                dirShortcuts = new Vector<>();
            }
            for (MediaItem shortcut : (Vector<MediaItem>) dirShortcuts) {
                builder.setDescription("Dir Shortcut");
                builder.setTitle(shortcut.getPath());
                builder.setMediaId(shortcut.getPath());
                MediaDescriptionCompat description = builder.build();
                items.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
            }
            for (String storageRoot : storageRoots) {
                builder.setDescription("Root Folder");
                // A storage root containing a dash is labelled "External", any other "Internal".
                builder.setTitle(String.format("%sternal %s", storageRoot.contains("-") ? "Ex" : "In", storageRoot));
                builder.setMediaId(storageRoot);
                MediaDescriptionCompat description = builder.build();
                items.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
            }
            SparseArray tags = new TagDatabase(applicationContext).getTags();
            for (; position < tags.size(); position++) {
                String tagName = (String) tags.valueAt(position);
                builder.setDescription("Favorite Tag");
                builder.setTitle(tagName);
                // Tag ids become "#" followed by the key, the form the folder branch parses back.
                builder.setMediaId("#" + tags.keyAt(position));
                MediaDescriptionCompat description = builder.build();
                items.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
            }
        } else {
            // Browsing replaces folderItems and the activity's name list but not activeItems, so
            // it does not change what plays next.
            folderItems = TeldeFen.listFolder(applicationContext,
                    "__ROOT__".equals(parentId) && !Prefs.getString("prefHomeDir").equals("/") ? Prefs.getString("prefHomeDir") : parentId, true, 0);
            TeldeFenActivity.currentTrackNames = new ArrayList<String>(folderItems.keySet());
            if (parentId.startsWith("#")) {
                // Tag listing: media id is "#" followed by the tag id
                long tagId = Integer.parseInt(parentId.substring(1));
                // The id after "#" is parsed as an int, then the tag's files are sorted and added
                // to folderItems, after the folder listing of the same id.
                ArrayList taggedFiles = new TagDatabase(applicationContext).getFiles(tagId);
                // prefDefFileSort 3 keeps the TagDatabase order.
                TeldeFen.sortFiles(taggedFiles);
                for (File file : (ArrayList<File>) taggedFiles) {
                    folderItems.put(file.getPath(), new MediaItem(file, TeldeFen.tagsEnabled));
                }
                TeldeFenActivity.currentTrackNames = new ArrayList<String>(folderItems.keySet());
            }
            Bitmap folderIcon = BitmapFactory.decodeResource(applicationContext.getResources(),
                    IconResolver.resolve(R.drawable.folder_player_folderbutton));
            // Add-shortcut, tag and playlist entries are left out. Files are shown with duration
            // and bitrate, folders with their display name.
            for (MediaItem item : folderItems.values()) {
                if (!item.isAddShortcut() && !item.isTag() && !item.isPlaylist()) {
                    builder.setDescription("Media Item");
                    if (!item.isFolder() && !item.isAddShortcut()) {
                        builder.setIconBitmap(playIcon);
                        builder.setTitle(item.getTitle());
                        int seconds = item.getDurationSeconds();
                        // For 185 s, minutes is 3.08, floor gives 3 and 185 - 180 leaves 5, so the
                        // subtitle reads "03:05".
                        double minutes = seconds / 60.0;
                        builder.setSubtitle(String.format(Locale.US, "%s %02d:%02d %s kbps ", item.getDisplayArtist(),
                                (int) Math.floor(minutes), (int) (seconds - Math.floor(minutes) * 60.0), item.getBitrate()));
                    } else {
                        builder.setSubtitle(null);
                        builder.setTitle(item.getDisplayArtist());
                        builder.setIconBitmap(folderIcon);
                    }
                    builder.setMediaId(item.getPath());
                    Bundle extras = new Bundle();
                    // position counts from 0 over the items actually listed.
                    extras.putLong("position", position);
                    position++;
                    builder.setExtras(extras);
                    MediaDescriptionCompat description = builder.build();
                    // Files are playable; folders and everything else are browsable.
                    items.add(new MediaBrowserCompat.MediaItem(description, !item.isFolder() && !item.isAddShortcut() && !item.isTag() ? MediaBrowserCompat.MediaItem.FLAG_PLAYABLE : MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
                }
            }
        }
        result.sendResult(items);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // The duck factor is parsed on every focus change; 1.0 means no ducking.
        float duckVol = Float.parseFloat(Prefs.getString("prefDuckNavVoice"));
        log("on AFChange");
        switch (focusChange) {
            // A can-duck loss lowers the volume to the factor and marks audioDucked; an exception
            // from the player is logged.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (duckVol != 1.0f) {
                    try {
                        mediaPlayer.setVolume(duckVol);
                        audioDucked = true;
                    } catch (Exception e) {
                        log(e.getMessage());
                    }
                }
                break;
            // A transient loss during playback saves the position, flags phoneCallInProgress and
            // plays on at the duck volume.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    songPosition = mediaPlayer.getPosition();
                    phoneCallInProgress = true;
                    log("PhoneCallInProgress - true");
                    if (duckVol != 1.0f) {
                        try {
                            mediaPlayer.setVolume(duckVol);
                            audioDucked = true;
                        } catch (Exception e) {
                            log(e.getMessage());
                        }
                    }
                }
                break;
            // A permanent loss pauses only if TeldeFen.isAudioActive reports active audio or
            // prefPauseOnAFLoss is set.
            case AudioManager.AUDIOFOCUS_LOSS:
                if (TeldeFen.isAudioActive(getApplicationContext()) || Prefs.getBoolean("prefPauseOnAFLoss")) {
                    if (mediaPlayer != null && mediaPlayer.started) {
                        mediaPlayer.pause(true);
                        notifyScrobblerStopped(true);
                        log("Stopping on AudioFocus Loss");
                    }
                }
                break;
            // Regaining focus clears the call flag and restores the volume through applyVolume.
            case AudioManager.AUDIOFOCUS_GAIN:
                if (mediaPlayer != null && phoneCallInProgress) {
                    phoneCallInProgress = false;
                    log("PhoneCallInProgress - false - 3");
                }
                try {
                    if (mediaPlayer != null) {
                        mediaPlayer.applyVolume();
                    }
                } catch (Exception e) {
                    log(e.getMessage());
                }
                audioDucked = false;
                break;
        }
    }

    /**
     * Refreshes the session first, then broadcasts startsong with activeItemPath and
     * activeItemInFolder. While packageInfo is unset only the broadcast is skipped.
     */
    public void sendSongStartedBroadcast() {
        updateMediaSession();

        if (TeldeFen.packageInfo == null) return;

        Intent broadcastIntent = new Intent(TeldeFen.packageInfo.packageName + ".service.action.startsong");
        broadcastIntent.putExtra("ActiveItemPath", activeItemPath);
        broadcastIntent.putExtra("ActiveItemInFolder", activeItemInFolder);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Called by CrossFadePlayer once it prepared the active player. A player that was only prepared,
     * not started, reports the paused state, so controllers and the notification show a track
     * ready to play.
     */
    void afterPrepare() {
        if (mediaSession != null && mediaPlayer != null && !mediaPlayer.started)
            mediaSession.setPlaybackState(playbackStateBuilder.setState(PlaybackStateCompat.STATE_PAUSED, songPosition, playbackSpeed).build());
    }

    /**
     * Called after the player screen started a file handed over by another app: playback goes on
     * through that folder's list, so no folder playlist is in use any more.
     */
    public void resumePlaylist() {
        activeItemInFolder = -1;
        sendSongStartedBroadcast();
    }

    /**
     * Rebuilds the custom actions of the session so the shuffle icon shows TeldeFen.shuffle, then
     * reports the session again.
     */
    void updateShuffleAction() {
        playbackStateBuilder = new PlaybackStateCompat.Builder().setActions(playbackStateBuilder.build().getActions());
        playbackStateBuilder.addCustomAction(new PlaybackStateCompat.CustomAction.Builder("com.teldefen.shuffle",
                getResources().getString(R.string.actionbar_shuffle_title),
                TeldeFen.shuffle ? R.drawable.ic_shuffle_black : R.drawable.ic_shuffle_white).build());
        playbackStateBuilder.addCustomAction(new PlaybackStateCompat.CustomAction.Builder("com.teldefen.shutdown",
                getResources().getString(R.string.menu_exit), R.drawable.ic_shutdown).build());
        updateMediaSession();
    }

    public void updateMediaSession() {
        String metadataAlbum = album;
        // At index 4 of 12 entries, album "X" is shown as "5/12 in X". The playback state is
        // STATE_PLAYING while the player is started, otherwise STATE_PAUSED (e.g. after the list
        // has played out).
        if (activeItemInFolder >= 0)
            metadataAlbum = (activeItemInFolder + 1) + "/" + getPlaylistRecursive().size() + " in " + metadataAlbum;

        if (mediaSession != null) {
            try {
                mediaSession.setMetadata(new MediaMetadataCompat.Builder()
                        .putString(MediaMetadataCompat.METADATA_KEY_TITLE, trackTitle)
                        .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
                        .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST, artist)
                        .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, metadataAlbum)
                        .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, trackDurationSeconds * 1000L)
                        .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, albumArt).build());
            } catch (Exception e) { log(e.getMessage()); }

            // Without a player the reported position is the track length.
            int lengthMs = trackDurationSeconds * 1000;
            try {
                int position = mediaPlayer != null ? mediaPlayer.getPosition() : lengthMs;
                mediaSession.setPlaybackState(playbackStateBuilder.setState(mediaPlayer != null && mediaPlayer.started ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED, position, playbackSpeed).build());
            } catch (Exception e) { log(e.getMessage()); }
        }

        // The previous timer is cancelled, so only one refresh chain runs at a time.
        try {
            if (positionTimer != null) positionTimer.cancel();
            positionTimer.purge();
        } catch (Exception e) {
            log(e.getMessage());
        }

        // Reschedule to update position while playing
        positionTimer = new Timer();
        // The task calls updateMediaSession again after 6 s only while playing, and that call
        // schedules the next one, so refreshes stop once the player pauses. Each call makes a new
        // Timer with its own thread, and the task runs updateMediaSession on that thread.
        try {
            positionTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (mediaPlayer != null && mediaPlayer.started) updateMediaSession();
                }
            }, 6000L);

            } catch (IllegalStateException e) {
            log(e.getMessage());
        }
    }

    /**
     * Delegates to MediaBrowserServiceCompat, which returns the browser binder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        log("FPService: onBind");
        return super.onBind(intent);
    }

    /**
     * Makes sure the notification exists and marks the service started. On a redelivered start it
     * reloads saved state, and it runs a pending "play" command left by the widget in the fpWidget
     * preferences, clearing it first. START_STICKY asks the system to restart the service if it is
     * killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (notificationManager == null) {
            try {
                notificationManager = new MediaNotificationManager(FPService.this);
                // started is reset before startNotification runs.
                notificationManager.started = false;
                notificationManager.startNotification();
            } catch (RemoteException e) {
                throw new RuntimeException(e);
            }

        }
        log("FPS-oSC: Starting foreground ...");
        createWakeLock();

        log("FPService: started service");

        serviceStarted = true;
        if ((flags & START_FLAG_REDELIVERY) != 0) {
            log("SERVICE RESTARTED ...");
            SharedPreferences mySharedPreferences = getSharedPreferences("app", Context.MODE_PRIVATE);
            TeldeFen.loadState(mySharedPreferences);
        }

        try {
            if (activeItems != null && !activeItems.isEmpty()) {
                SharedPreferences prefs = getSharedPreferences("fpWidget", Context.MODE_PRIVATE);
                widgetCommand = prefs.getString("widgetCommand", "");

                // Clear the command in the widgetCommand
                SharedPreferences.Editor widgetPrefs = prefs.edit();
                widgetPrefs.putString("widgetCommand", "");
                widgetPrefs.apply();

                log("Checking Widget preferences. widgetCommand=" + widgetCommand);

                // Only "play" is acted on, and only with an active item.
                if (widgetCommand.equals("play")) if (!activeItemPath.isEmpty()) playCurrentSong();
            }
        } catch (Exception e) {
            log(e.getMessage());
        }

        try {
            log("createNotification: FPService - oSC()");
            FPService.startNotification();
        } catch (Exception e) {
            log(e.getMessage());
        }

        return START_STICKY;
    }

    /**
     * Leaves the foreground and removes the notification before releasing everything onCreate set
     * up.
     */
    @Override
    public void onDestroy() {
        log("Destroying service");
        stopForeground(true);
        releaseResources();
        super.onDestroy();
    }

    /**
     * Static so code outside the service can show the notification; the manager is created on
     * first use and bound to TeldeFen.fpService.
     */
    public static void startNotification() {
        try {
            // Uses TeldeFen.fpService, which onCreate sets first. A RemoteException becomes an
            // IllegalStateException, which both callers in this class catch and log. Before the
            // service exists (a start request still pending) there is nothing to show yet.
            if (TeldeFen.fpService == null) return;
            if (FPService.notificationManager == null) {
                log("MediaNotificationManager is null, starting 2");
                FPService.notificationManager = new MediaNotificationManager(TeldeFen.fpService);
            }
            log("startNotification - FPService");
            FPService.notificationManager.startNotification();
        } catch (RemoteException e) {
            throw new IllegalStateException("Could not create a MediaNotificationManager", e);
        }
    }
}
