package com.teldefen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Wired headset plug state (ACTION_HEADSET_PLUG, extra "state": 0 unplugged, 1 plugged). The
 * state goes into TeldeFen.headsetState, which the call-resume logic reads. Unplugging pauses
 * with prefStopOnHeadphonesConnect, plugging in resumes with prefPlayOnHeadphonesConnect. The
 * sticky broadcast delivered on registration only records the state.
 */
public class HeadPhonesReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) return;
        int state = intent.getIntExtra("state", 0);
        TeldeFen.log("Headset state: " + state);
        TeldeFen.headsetState = state;
        if (isInitialStickyBroadcast()) return;

        CrossFadePlayer player = FPService.mediaPlayer;
        FPService service = TeldeFen.fpService;
        if (player == null || service == null) return;
        try {
            if (state == 0) {
                if (Prefs.getBoolean("prefStopOnHeadphonesConnect") && player.started) {
                    player.pause(true);
                    service.notifyScrobblerStopped(true);
                    TeldeFen.log("Stopping on headset unplug");
                }
            } else if (Prefs.getBoolean("prefPlayOnHeadphonesConnect") && !player.started && !FPService.phoneCallInProgress
                    && FPService.activeItems != null && !FPService.activeItems.isEmpty()) {
                player.start();
                service.sendSongStartedBroadcast();
                TeldeFen.log("Starting on headset plug");
            }
        } catch (Exception e) {
            TeldeFen.log(e.getMessage());
        }
    }
}
