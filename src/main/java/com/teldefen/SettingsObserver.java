package com.teldefen;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;

/**
 * Watches the system settings, where the stream volumes live. With prefSkipByVolumeKey "on" and
 * the player started, a music volume step up skips to the next track and a step down goes to the
 * previous one; the volume is then put back.
 */
public class SettingsObserver extends ContentObserver {
    private final FPService service;
    private int previousVolume;

    public SettingsObserver(FPService service, Handler handler) {
        super(handler);
        this.service = service;
        previousVolume = getVolume();
    }

    private int getVolume() {
        AudioManager audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        return audioManager != null ? audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) : 0;
    }

    @Override
    public void onChange(boolean selfChange) {
        int volume = getVolume();
        if (volume == previousVolume) return;
        if ("on".equals(Prefs.getString("prefSkipByVolumeKey")) && FPService.mediaPlayer != null && FPService.mediaPlayer.started) {
            TeldeFen.log("Volume key skip: " + previousVolume + " -> " + volume);
            if (volume > previousVolume) service.skipTrack(); else service.previousTrack();
            // Restoring the volume triggers onChange again, which then finds no change.
            ((AudioManager) service.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, previousVolume, 0);
        } else {
            previousVolume = volume;
        }
    }
}
