package com.teldefen;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import com.teldefen.direct.R;

import java.util.LinkedHashMap;

/**
 * The 4x1 home-screen widget (previous, play/pause, next, song info); the other widgets extend it
 * with their own layout. Once FPService has built the widget views (FPService.widgetView*) they
 * are shown: their play button sends STATUS_CHANGED to the service's WidgetReceiver while the
 * service runs, and START_FP_AND_PLAY to this provider after it is gone. START_FP_AND_PLAY starts
 * the service to play the last item.
 */
public class FPWidgetProvider41reg extends AppWidgetProvider {
	static final String START_FP_AND_PLAY = "com.teldefen.widget.START_FP_AND_PLAY";

	int layout() {
		return R.layout.fpwidget41reg;
	}

	RemoteViews serviceViews() {
		return FPService.widgetView41reg;
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		RemoteViews views = serviceViews();
		if (views == null) {
			views = new RemoteViews(context.getPackageName(), layout());
			Intent playIntent = new Intent(context, FPWidgetProvider41reg.class).setAction(START_FP_AND_PLAY);
			views.setOnClickPendingIntent(R.id.play_button, PendingIntent.getBroadcast(context, 0, playIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		}
		wireButtons(context, views);
		appWidgetManager.updateAppWidget(appWidgetIds, views);
	}

	/**
	 * Points the next and previous buttons at the broadcasts FPService's WidgetReceiver handles.
	 */
	public static void wireButtons(Context context, RemoteViews views) {
		views.setOnClickPendingIntent(R.id.ff_button, PendingIntent.getBroadcast(context, 0, new Intent("com.teldefen.widget.FF_PRESSED"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		views.setOnClickPendingIntent(R.id.fb_button, PendingIntent.getBroadcast(context, 0, new Intent("com.teldefen.widget.FB_PRESSED"), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
	}

	/**
	 * START_FP_AND_PLAY: FPService.onStartCommand plays the current item for widgetCommand "play"
	 * once the saved state is loaded, so a cold start loads it first, as StartActivity does.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		if (!START_FP_AND_PLAY.equals(intent.getAction())) return;
		context.getSharedPreferences("fpWidget", Context.MODE_PRIVATE).edit().putString("widgetCommand", "play").commit();
		if (FPService.activeItems == null || FPService.activeItems.isEmpty()) {
			try {
				SharedPreferences app = context.getSharedPreferences("app", Context.MODE_PRIVATE);
				TeldeFen.initPreferences(app);
				TeldeFen.loadPlaylist(app, context.openFileInput("playlist.dat"));
				FPService.folderItems = TeldeFen.listFolder(context, FPService.playingInPath, TeldeFen.tagsEnabled, 15);
				FPService.activeItems = (LinkedHashMap<String, MediaItem>) FPService.folderItems.clone();
			} catch (Exception e) {
				TeldeFen.log(e.getMessage());
			}
		}
		ContextCompat.startForegroundService(context, new Intent(context, FPService.class).setAction("android.media.browse.MediaBrowserService"));
	}
}
