/*
 * Responds to power broadcasts. On disconnect it pauses the shared player when prefStopOnPowerLoss
 * is set. On connect it starts a non-started player when prefStartOnPowerOn is set and no call is
 * in progress. Either way it records the charging state.
 */
package com.teldefen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PowerConnectionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        boolean powerLost = intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED);
        if (powerLost) {
	    	if (Prefs.getBoolean("prefStopOnPowerLoss")) {
	            if (TeldeFen.fpService != null) {
	                if (FPService.mediaPlayer != null) {
	                    FPService.mediaPlayer.pause(true);
	                    TeldeFen.fpService.notifyScrobblerStopped(true);
	                }
	            }
	    	}
        }
        
        boolean isCharging = intent.getAction().equals(Intent.ACTION_POWER_CONNECTED);
        if (isCharging) {
		   	 if (Prefs.getBoolean("prefStartOnPowerOn")) {
			   	 if (TeldeFen.fpService != null) {
			   		 if (!FPService.phoneCallInProgress) {
			   			 if (FPService.mediaPlayer != null && !FPService.mediaPlayer.started) {
			   				 FPService.mediaPlayer.start();
							 TeldeFen.fpService.sendSongStartedBroadcast();
			   			 }
			   		 }
			   	 }
		   	 }
    	}

        // Runs for every intent received, so any action other than power connected records false.
        TeldeFen.setCharging(context, isCharging);
    }
}
