package com.teldefen;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Sleep timer steps. FPService.setSleepTimer posts message 0 thirty seconds before sleepTimerEnd;
 * from there one message a second (also what 0, arg1 = step) lowers the volume, and the last step
 * pauses, restores the volume and clears the timer. removeMessages(0) or
 * removeCallbacksAndMessages(null) cancels the whole chain.
 */
public class SleepHandler extends Handler {
    private static final int FADE_STEPS = 30;
    private final FPService service;

    public SleepHandler(FPService service) {
        super(Looper.getMainLooper());
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what != 0) return;
        int step = msg.arg1;
        CrossFadePlayer player = FPService.mediaPlayer;
        if (step < FADE_STEPS) {
            // 100 % at the first step down to about 3 % at the last one before the pause.
            if (player != null && player.started) player.applyBalancedVolume(100f * (FADE_STEPS - step) / FADE_STEPS);
            sendMessageDelayed(obtainMessage(0, step + 1, 0), 1000);
            return;
        }
        TeldeFen.log("Sleep timer ended");
        if (player != null) {
            if (player.started) {
                player.pause(true);
                service.notifyScrobblerStopped(true);
            }
            player.applyVolume();
        }
        FPService.sleepTimerEnd = 0;
        Prefs.setInt("prefSleepTimer", 0);
        if (TeldeFen.getMainActivity() != null) TeldeFen.getMainActivity().invalidateOptionsMenu();
    }
}
