package com.teldefen;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.session.MediaSessionCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Vector;

/**
 * Media session commands: notification buttons, widget next/previous, headset and Bluetooth keys,
 * the lock screen and media browser clients. Each goes through the running FPService.
 */
public class SessionCallback extends MediaSessionCompat.Callback {

    @Override
    public void onPlay() {
        FPService service = TeldeFen.fpService;
        if (service == null || FPService.mediaPlayer != null && FPService.mediaPlayer.started) return;
        TeldeFen.log("Session: play");
        // As the widget play button: the current playlist entry, else the file at activeItemPath.
        // playItem resumes at songPosition, which pause stored.
        if (FPService.currentItem != null) {
            service.playItem(FPService.currentItem);
        } else if (FPService.activeItemPath != null && !FPService.activeItemPath.isEmpty()) {
            service.playItem(new MediaItem(new File(FPService.activeItemPath), TeldeFen.tagsEnabled));
        }
    }

    @Override
    public void onPause() {
        if (TeldeFen.fpService == null || FPService.mediaPlayer == null) return;
        TeldeFen.log("Session: pause");
        FPService.mediaPlayer.pause(true);
        TeldeFen.fpService.notifyScrobblerStopped(true);
    }

    @Override
    public void onStop() {
        if (TeldeFen.fpService == null || FPService.mediaPlayer == null) return;
        TeldeFen.log("Session: stop");
        FPService.mediaPlayer.stop(true);
        TeldeFen.fpService.notifyScrobblerStopped(true);
    }

    @Override
    public void onSkipToNext() {
        if (TeldeFen.fpService == null || FPService.activeItemPath == null) return;
        TeldeFen.fpService.skipTrack();
    }

    @Override
    public void onSkipToPrevious() {
        if (TeldeFen.fpService == null || FPService.activeItemPath == null) return;
        TeldeFen.fpService.previousTrack();
    }

    @Override
    public void onSeekTo(long position) {
        if (TeldeFen.fpService == null || FPService.mediaPlayer == null) return;
        FPService.mediaPlayer.seekTo(position, false);
        TeldeFen.fpService.updateMediaSession();
    }

    /**
     * mediaId is a path from onLoadChildren. A file plays within the listing it came from (or its
     * folder), a folder plays its whole tree as a folder playlist.
     */
    @Override
    public void onPlayFromMediaId(String mediaId, Bundle extras) {
        FPService service = TeldeFen.fpService;
        File file = new File(mediaId);
        if (service == null || !file.exists()) return;
        TeldeFen.log("Session: play from media id " + mediaId);
        String parent = file.getParent();
        if (FPService.folderItems == null || !FPService.folderItems.containsKey(mediaId)) {
            FPService.path = parent;
            FPService.folderItems = TeldeFen.listFolder(service.getApplicationContext(), parent, TeldeFen.tagsEnabled, 15);
            TeldeFenActivity.currentTrackNames = new ArrayList<String>(FPService.folderItems.keySet());
        }
        if (FPService.mediaPlayer != null && FPService.mediaPlayer.started) FPService.mediaPlayer.stop(false);
        FPService.activeItems = (LinkedHashMap) FPService.folderItems.clone();
        FPService.activeItemPath = mediaId;
        FPService.playingInPath = parent;
        FPService.currentItem = null;
        FPService.songPosition = 0;

        if (file.isDirectory()) {
            // The tree is collected, reversed and kept as the backup before any shuffle, as the
            // folder play icon does.
            TeldeFen.collectedTracks = new Vector<String>();
            try {
                TeldeFen.collectTracks(mediaId);
            } catch (InterruptedException e) {
                TeldeFen.log(e.getMessage());
            }
            Vector tracks = TeldeFen.collectedTracks;
            TeldeFen.collectedTracks = null;
            Collections.reverse(tracks);
            service.setPlaylistBackup(new Vector<String>(tracks));
            if (TeldeFen.shuffle) Collections.shuffle(tracks);
            FPService.setPlaylistRecursive(tracks);
            if (tracks.isEmpty()) return;
            FPService.activeItemInFolder = 0;
            FPService.currentItem = new MediaItem((String) tracks.elementAt(0), TeldeFen.tagsEnabled);
            service.playItem(FPService.currentItem);
        } else {
            // A saved position of the track is resumed, as a tap in the list does.
            FPService.activeItemInFolder = -1;
            Object saved = service.trackPositions != null && Prefs.getBoolean("prefSaveTrackPosEnable")
                    ? service.trackPositions.get(mediaId.hashCode()) : null;
            if (saved != null) FPService.songPosition = (Long) saved;
            service.playItem(new MediaItem(mediaId, TeldeFen.tagsEnabled));
        }
    }

    /**
     * An empty query resumes. Otherwise the first entry of the current listing whose title,
     * artist or path contains the query is played; without a match playback resumes.
     */
    @Override
    public void onPlayFromSearch(String query, Bundle extras) {
        TeldeFen.log("Session: play from search " + query);
        if (query != null && !query.isEmpty() && FPService.folderItems != null) {
            String wanted = query.toLowerCase(Locale.ROOT);
            for (MediaItem item : FPService.folderItems.values()) {
                String text = item.getTitle() + " " + item.getDisplayArtist() + " " + item.getPath();
                if (item.getFile() != null && item.getFile().exists() && text.toLowerCase(Locale.ROOT).contains(wanted)) {
                    onPlayFromMediaId(item.getPath(), extras);
                    return;
                }
            }
        }
        onPlay();
    }

    @Override
    public void onCustomAction(String action, Bundle extras) {
        FPService service = TeldeFen.fpService;
        if (service == null) return;
        TeldeFen.log("Session: custom action " + action);
        if ("com.teldefen.shuffle".equals(action)) {
            // As the shuffle menu item (its playlist observer refreshes the session's icon); with
            // nothing listed yet only the mode changes.
            if (FPService.activeItems != null && FPService.folderItems != null) {
                TeldeFenActivity.toggleShuffle(service);
            } else {
                TeldeFen.shuffle ^= true;
                service.updateShuffleAction();
            }
        } else if ("com.teldefen.shutdown".equals(action)) {
            // With the player screen open, its shutdown (save state, stop, finish) runs; otherwise
            // the notification's shutdown.
            if (TeldeFen.getMainActivity() != null && TeldeFen.packageInfo != null) {
                service.sendBroadcast(new Intent(TeldeFen.packageInfo.packageName + ".shutdown").setPackage(service.getPackageName()));
            } else if (FPService.notificationManager != null) {
                FPService.notificationManager.onReceive(service, new Intent("com.teldefen.shutdown"));
            }
        }
    }
}
