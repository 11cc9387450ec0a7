package com.teldefen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Device boot: with prefPlayOnBootEnable set, the app starts as the launcher would, and
 * StartActivity plays the last track (startOnBoot with bootAction "play").
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) || !Prefs.getBoolean("prefPlayOnBootEnable")) return;
        TeldeFen.startOnBoot = true;
        TeldeFen.bootAction = "play";
        context.startActivity(new Intent(context, StartActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
