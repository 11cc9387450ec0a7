/*
 * Keeps one media notification, id 2018, in step with FPService's media session. The constructor
 * reads the session token and builds broadcast PendingIntents for the buttons. startNotification
 * seeds metadata and state from the MediaControllerCompat, registers controllerCallback and this
 * receiver, and puts the service in the foreground. After that the callback rebuilds and reposts
 * the notification on every change, and stopNotification tears it all down. Button taps come back
 * as broadcasts to onReceive, which forwards them to the session's transport controls or runs the
 * shutdown sequence.
 */
package com.teldefen;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.RemoteException;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.teldefen.direct.R;

import java.util.Locale;

import themes.ThemeColors;

/**
 * Acts both as the notification builder and as the BroadcastReceiver for its own action intents,
 * so one instance has to be registered and unregistered in step with startNotification and
 * stopNotification.
 */
public class MediaNotificationManager extends BroadcastReceiver {

	/**
	 * Compact-view indices into the action order that addActions builds. When the state allows
	 * both skips, that order is previous (0), play/pause (1), next (2), shutdown (3), so this set
	 * shows play/pause and next.
	 */
	final int[] compactActionIndices = { 1, 2 };
	/**
	 * Used instead of the set above when prefRewindInNotification is set; it adds slot 0, which
	 * holds previous in that layout.
	 */
	final int[] rewindCompactActionIndices = { 0, 1, 2 };
	private final FPService service;
	/**
	 * Last playback state seen, seeded in startNotification and refreshed by the callback;
	 * buildNotification returns null while it is null.
	 */
	private PlaybackStateCompat playbackState;
	private MediaMetadataCompat metadata;
	/**
	 * Bound to the current session token and replaced by updateSession when the token changes;
	 * onReceive drives the session through transportControls.
	 */
	private MediaControllerCompat mediaController;
	private MediaSessionCompat.Token sessionToken;
	private MediaControllerCompat.TransportControls transportControls;
	private final PendingIntent pauseIntent;
	private final PendingIntent playIntent;
	private final PendingIntent prevIntent;
	private final PendingIntent nextIntent;
	/**
	 * This field is static so that createChannel can use it without an instance. createChannel
	 * fills it from TeldeFen.fpService if the constructor has not run.
	 */
	private static NotificationManager notificationManager;
	private final PendingIntent stopIntent;
	private final int accentColor;

	private final PendingIntent shutdownIntent;

	/**
	 * True from a successful startNotification until the next stopNotification. updateSession
	 * registers the callback only while it is true, and updateOngoing needs it before it marks the
	 * notification ongoing.
	 */
	public boolean started=false;

	/**
	 * create a notification manager for the FPService
	 */
	public MediaNotificationManager(FPService fpservice) throws RemoteException {

		service = fpservice;
		// The service must be assigned first, because updateSession reads its session token.
		updateSession();

		// Falls back to dark grey when the theme has no primary colour.
		accentColor = ThemeColors.getColor(service, R.attr.colorPrimary, Color.DKGRAY);

		// This assigns the static field, so createChannel and getNotificationManager see the
		// manager of the most recently constructed instance.
		notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

		int flags = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;

		// Each intent is limited to this app's package. All of them share request code 100, but
		// their action strings differ, so the system keeps them as separate PendingIntents.
		pauseIntent = PendingIntent.getBroadcast(service, 100, new Intent("com.teldefen.pause").setPackage("com.teldefen.direct"), flags);
		playIntent = PendingIntent.getBroadcast(service, 100, new Intent("com.teldefen.play").setPackage("com.teldefen.direct"), flags);
		prevIntent = PendingIntent.getBroadcast(service, 100, new Intent("com.teldefen.prev").setPackage("com.teldefen.direct"), flags);
		nextIntent = PendingIntent.getBroadcast(service, 100, new Intent("com.teldefen.next").setPackage("com.teldefen.direct"), flags);
		stopIntent = PendingIntent.getBroadcast(service, 100, new Intent("com.teldefen.stop").setPackage("com.teldefen.direct"), flags);
		shutdownIntent = PendingIntent.getBroadcast(service, 100, new Intent("com.teldefen.shutdown").setPackage("com.teldefen.direct"), flags);

		// Clears any notification this app left posted before the first build.
		notificationManager.cancelAll();
	}

	/**
	 * Registered on mediaController only while started; every change rebuilds the whole
	 * notification with the service's current album art.
	 */
	private final MediaControllerCompat.Callback controllerCallback = new MediaControllerCompat.Callback() {

		@Override
		public void onMetadataChanged(MediaMetadataCompat metadata) {
			MediaNotificationManager.this.metadata = metadata;
			Notification notification = buildNotification(FPService.albumArt);
			if (notification != null) {
				// Posts under the same id that startForeground used, so the foreground
				// notification is replaced in place.
				notificationManager.notify(2018, notification);
			}
		}

		@Override
		public void onPlaybackStateChanged(PlaybackStateCompat state) {
			MediaNotificationManager.this.playbackState = state;
			// A stopped or empty state removes the notification instead of showing it idle. Any
			// other state, including paused and buffering, reposts it.
			if (state.getState() == PlaybackStateCompat.STATE_STOPPED || state.getState() == PlaybackStateCompat.STATE_NONE) {
                stopNotification();
			} else {
				Notification notification = buildNotification(FPService.albumArt);
				if (notification != null) {
					notificationManager.notify(2018, notification);
				}
			}
		}

		@Override
		public void onSessionDestroyed() {
			super.onSessionDestroyed();
			TeldeFen.log("Session was destroyed, resetting to the new session token");
            // Picks up a replacement session's token, unless the app is terminating.
            if (!TeldeFenActivity.terminateApp) updateSession();
		}
	};

	/**
	 * build the notification
	 */
	private Notification buildNotification(Bitmap iconBitmap) {

		// The action set and the play/pause choice both need a state, so without one nothing is
		// built; callers take null to mean post nothing.
		if (playbackState == null) {
			TeldeFen.log("No mPlaybackState");
			return null;
		}

		// If the session has no metadata yet, it is filled from the file at activeItemPath. The
		// result is cached in the field, so later builds reuse it until a metadata callback
		// replaces it.
		if ((metadata == null) && (FPService.activeItemPath != null)) {
			MediaItem item = new MediaItem(FPService.activeItemPath, true);
			MediaMetadataCompat.Builder metaDataBuilder = new MediaMetadataCompat.Builder();

			metaDataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, item.getTitle());
			metaDataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, item.getArtist());
			metaDataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST, item.getAlbumArtist());
			metaDataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, item.getAlbum());

			metadata = metaDataBuilder.build();
		}

		MediaDescriptionCompat description = null;
		if (metadata != null) {
			description = metadata.getDescription();
		}

		// The channel has to exist before the builder names it; on API 26 and later a notification
		// on a missing channel is not shown.
		createChannel();

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(service, "com.teldefen.MUSIC_CHANNEL_ID");

		// The actions are added first so that the MediaStyle compact indices below point at them.
		addActions(notificationBuilder);

		// The progress bar is indeterminate, so the 10 and 3 do not set a fraction.
		notificationBuilder
				.setDeleteIntent(stopIntent)
				.setProgress(10, 3, true)
				.setSmallIcon(R.drawable.musicfolder_notification)
				.setVisibility(Notification.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)
				.setLargeIcon(iconBitmap);

		// with a description, add the content intent and the texts
		if (description != null) {
			notificationBuilder
				.setContentIntent(createContentIntent(description))
				.setContentTitle(description.getTitle())
				.setContentText(description.getSubtitle());
		}

		// MediaStyle is skipped when disableMediaStyle is set, which leaves a plain notification
		// with the same actions. setMediaSession links the notification to the session for the
		// system media controls.
		if(!TeldeFen.disableMediaStyle) {
			androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle()
					.setShowActionsInCompactView(Prefs.getBoolean("prefRewindInNotification")? rewindCompactActionIndices : compactActionIndices)
					.setShowCancelButton(true)
					.setCancelButtonIntent(stopIntent)
					.setMediaSession(sessionToken);
			notificationBuilder.setStyle(mediaStyle);
		}

		updateOngoing(notificationBuilder);

		return notificationBuilder.build();
	}

	/**
	 * marks the notification as ongoing while playing
	 */
	private void updateOngoing(NotificationCompat.Builder notificationBuilder) {
		// The notification is ongoing (not swipeable) only when started is set, the session
		// reports playing and the player itself has started. Any other mix leaves it dismissible,
		// so swiping it away fires stopIntent.
		if((playbackState != null)&&(started)) {
			notificationBuilder.setOngoing((playbackState.getState() == PlaybackStateCompat.STATE_PLAYING) && (FPService.mediaPlayer != null) && (FPService.mediaPlayer.started));
		} else {
			notificationBuilder.setOngoing(false);
		}
	}

	/**
	 * add the actions to the notification
	 */
	private int addActions(final NotificationCompat.Builder notificationBuilder) {

		// Index of the play/pause action: 1 when a previous button comes before it, otherwise 0.
		// buildNotification does not use it.
		int playPauseButtonPosition = 0;

		// Previous and next are offered only when the session's action bitmask contains them.
		if ((playbackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0) {
			notificationBuilder.addAction(R.drawable.ic_skip_previous_white_48dp, "Previous Track", prevIntent);
			playPauseButtonPosition = 1;
		}

        String button = "Play";
        int id = R.drawable.ic_play_arrow_white_48dp;
        PendingIntent actionIntent = playIntent;
        // Every state other than playing shows Play, so paused and buffering both offer Play.
        if (playbackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
            button = "Pause";
            id = R.drawable.ic_pause_white_48dp;
            actionIntent = pauseIntent;
        }

        // Any exception from the manufacturer lookup is only logged, and the play/pause action is
        // still added.
        try {
            String manufacturer = android.os.Build.MANUFACTURER;
            String lower = manufacturer.toLowerCase(Locale.getDefault());
            if (lower.contains("huawei")) {
                Toast.makeText(TeldeFen.getAppContext(), "state " + button, Toast.LENGTH_SHORT);
            }
        } catch (Exception e) {
            TeldeFen.log(e.getMessage());
        }

        notificationBuilder.addAction(new NotificationCompat.Action(id, button, actionIntent));

		if ((playbackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0) {
			notificationBuilder.addAction(R.drawable.ic_skip_next_white_48dp, "Next Track", nextIntent);
		}

		// Shutdown is always added last, so with both skips present it sits at index 3, outside
		// both compact sets.
		notificationBuilder.addAction(R.drawable.ic_shutdown, "Shutdown", shutdownIntent);

		return playPauseButtonPosition;
	}

	/**
	 * setup the launch intent
	 */
	private PendingIntent createContentIntent(MediaDescriptionCompat mediaDescription) {

		Intent openUI = new Intent(service, TeldeFenActivity.class);
		openUI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		int flags = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
		// getActivity and getBroadcast keep separate PendingIntent slots, so sharing request code
		// 100 with the button intents does not overwrite them.
		return PendingIntent.getActivity(service, 100, openUI, flags);
	}

    /**
	 * create actions notification channel
	 */
	private static void createChannel() {
        // Lets createChannel run before any instance exists, but then TeldeFen.fpService must be
        // non-null.
        if (notificationManager == null) {
            notificationManager = (NotificationManager)TeldeFen.fpService.getSystemService(Context.NOTIFICATION_SERVICE);
        }

		// Looked up by id so that the call made on every build creates the channel only once; low
		// importance keeps it silent, with no heads-up.
		if (notificationManager.getNotificationChannel("com.teldefen.MUSIC_CHANNEL_ID") == null) {

			CharSequence name = "TeldeFen background playback";
			String description = "Folder Player's one and only notification channel";
			int importance = NotificationManager.IMPORTANCE_LOW;

			NotificationChannel channel = new NotificationChannel("com.teldefen.MUSIC_CHANNEL_ID", name, importance);
			channel.setDescription(description);
			channel.setShowBadge(false);

			notificationManager.createNotificationChannel(channel);
		}
	}

	/**
	 * setup the session transport controls
	 */
	private void updateSession() {
		MediaSessionCompat.Token newToken = service.getSessionToken();
		// Acts only when the token changed: from null to non-null, or from non-null to a different
		// or null token. If the new token is null, the old controller stays in the field without
		// the callback.
		if ((sessionToken == null && newToken != null) || (sessionToken != null && !sessionToken.equals(newToken))) {

			if (mediaController != null) {
				// Unregisters from the old controller first, so callbacks from the replaced
				// session stop reaching this manager.
				mediaController.unregisterCallback(controllerCallback);
			}
			sessionToken = newToken;
			TeldeFen.log("New session token setup");
			if (sessionToken != null) {
				mediaController = new MediaControllerCompat(service, sessionToken);
				transportControls = mediaController.getTransportControls();
				// Before the first startNotification the callback is left off; startNotification
				// registers it itself.
				if (started) {
					mediaController.registerCallback(controllerCallback);
				}
			}
		}
	}

	/**
	 * start the notification
	 */
	public void startNotification() {

		// Runs once per start cycle. On devices that match the manufacturer check it runs again
		// even when already started, and registers the callback and the receiver again.
		if ((!started) || (android.os.Build.MANUFACTURER.toLowerCase(Locale.getDefault()).contains("huawei"))) {
		    // Seeds the state from the controller so the first build does not wait for a callback.
		    // This needs mediaController, which exists only if the service had a session token.
		    metadata = mediaController.getMetadata();
		    playbackState = mediaController.getPlaybackState();
            TeldeFen.log("not mStarted OR Huawei");
			// The callback is registered before the build, so even when the build returns null, a
			// later state change still posts the notification through notify.
			mediaController.registerCallback(controllerCallback);

			Notification notification = buildNotification(FPService.albumArt);
			if (notification != null) {
				IntentFilter filter = new IntentFilter();

				filter.addAction("com.teldefen.next");
				filter.addAction("com.teldefen.pause");
				filter.addAction("com.teldefen.play");
				filter.addAction("com.teldefen.prev");
				filter.addAction("com.teldefen.shutdown");

				// Registered on the application context as not exported. The filter lists five
				// actions; the stop and stop_cast actions are not among them.
				ContextCompat.registerReceiver(service.getApplicationContext(), this, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
				service.startForeground(2018, notification);
				TeldeFen.log("NotificationMgr: Started Foreground");
				// started becomes true only after a notification was built and the service went to
				// the foreground.
				started = true;
			} else {
				TeldeFen.log("Notification is null");
            }

		}
	}

    /**
     * getter for notification manager
     */
    static NotificationManager getNotificationManager() { return notificationManager; }

	/**
	 * stop the notification and leave the foreground
	 */
	public void stopNotification() {
        TeldeFen.log("Stopping Notification ..." + started);
        if (started) {
            started = false;
        }
        // Unregistering first keeps a late state change from reposting the notification after it
        // is cancelled.
        if (mediaController != null) {
            mediaController.unregisterCallback(controllerCallback);
        }
        try {
	        // Both calls share one try block. unregisterReceiver throws IllegalArgumentException
	        // when this receiver is not registered, for example after a failed start or a second
	        // stop, and that is ignored.
	        notificationManager.cancel(2018);
	        // the receiver was registered on the application context
	        service.getApplicationContext().unregisterReceiver(this);
        } catch (IllegalArgumentException e) {
        }

        if (service != null){
	        // Passing true also removes the foreground notification.
	        service.stopForeground(true);
        }


        // Devices that match the manufacturer check get a second cancel.
        if (android.os.Build.MANUFACTURER.toLowerCase(Locale.getDefault()).contains("huawei")) {
            try {
                notificationManager.cancel(2018);
            } catch (IllegalArgumentException e) {
            }
        }

	}

	/**
	 * handle notifications
	 */
	@Override
	public void onReceive(Context context, Intent intent) {

		final String action = intent.getAction();
		TeldeFen.log("Received intent with action " + action);

		// Each button case maps to one transport control on the current session; the resulting
		// state change comes back through controllerCallback.
		switch (action) {
			case "com.teldefen.pause":
                transportControls.pause();
				break;
			case "com.teldefen.play":
                transportControls.play();
				break;
			case "com.teldefen.next":
                transportControls.skipToNext();
				break;
			case "com.teldefen.prev":
                transportControls.skipToPrevious();
				break;
			// stop_cast is accepted and does nothing.
			case "com.teldefen.stop_cast":
				break;
			case "com.teldefen.shutdown":

				// configure widget to start the player with playback
                Intent wIntent = new Intent(service, FPWidgetProvider41reg.class);
                // Rewires the widget's play button to a START_FP_AND_PLAY broadcast before the
                // service goes away, so a later tap restarts the player with playback; this relies
                // on FPService's static widget fields being set.
                wIntent.setAction("com.teldefen.widget.START_FP_AND_PLAY");
                PendingIntent pendingPlayIntent = PendingIntent.getBroadcast(service, 0, wIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                FPService.widgetView41reg.setOnClickPendingIntent(R.id.play_button, pendingPlayIntent);
                FPService.appWidgetManager.updateAppWidget(FPService.widgetName41reg, FPService.widgetView41reg);

				// Stops the player and tells the scrobbler only if it had started, but releases
				// and clears any player, so the shared field is null afterwards.
				if (FPService.mediaPlayer != null) {
					if (FPService.mediaPlayer.started) {
						TeldeFen.log("MNM: stop on shutdown");
						FPService.mediaPlayer.stop(true);
						TeldeFen.fpService.notifyScrobblerStopped(true);
					}
					FPService.mediaPlayer.release();
					FPService.mediaPlayer = null;
				}
				// The notification is removed before the service is stopped.
				stopNotification();
                if (TeldeFen.fpService != null) {
                    // Keep-alive variants keep the service running; other variants release
                    // resources and stop the service, and any failure is only logged.
                    if ((!TeldeFen.isKeepAliveVariant(TeldeFen.getVariant()))) {
                        try {
                            TeldeFen.fpService.releaseResources();
                            TeldeFen.log("Action Shutdown: release resources");
                            TeldeFen.fpService.stopService(new Intent(service.getApplicationContext(), FPService.class));
                            TeldeFen.log("STOPSELF");
                        } catch (Exception e) {
                            TeldeFen.log(e.getMessage());
                        }
                    }
                }
				break;
			default:
				TeldeFen.log("Unknown intent ignored. ");
		}
	}
}
