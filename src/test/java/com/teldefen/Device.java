package com.teldefen;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the part of Android's system that Robolectric leaves to its caller: it opens the app from the
 * launcher, creates the services and the app's own activities that the app starts, closes the ones
 * that finish, and runs the main looper, as a device would.
 */
final class Device {
	final Application app = RuntimeEnvironment.getApplication();
	ServiceController<FPService> service;
	final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
	private int startId;

	Device() {
		stopWatching();
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.BLUETOOTH_CONNECT,
				Manifest.permission.MANAGE_EXTERNAL_STORAGE, Manifest.permission.POST_NOTIFICATIONS);
		File storage = ShadowEnvironment.addExternalDir("storage");
		ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
		// a device's MediaPlayer answers 0 for the duration before it has a source; Robolectric's needs one
		DataSource none = DataSource.toDataSource("none");
		ShadowMediaPlayer.addMediaInfo(none, new ShadowMediaPlayer.MediaInfo(0, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.doSetDataSource(none));
	}

	/**
	 * Closes what the app's earlier runs left watching (FPService.watchFolder), as the end of their process
	 * does on a device: each of Robolectric's FileObservers opens a WatchService, an inotify instance of its
	 * own (a user has 128) with a polling thread, and nothing closes it.
	 */
	private static void stopWatching() {
		for (Thread poller : Thread.getAllStackTraces().keySet()) {
			if (!poller.getName().equals("FileSystemWatchService")) continue;
			try {
				Field target = Thread.class.getDeclaredField("target");
				target.setAccessible(true);
				Object runnable = target.get(poller);
				Field watcher = runnable.getClass().getDeclaredField("watcher");
				watcher.setAccessible(true);
				((WatchService) watcher.get(runnable)).close();
				poller.join(1000);
			} catch (ReflectiveOperationException | IOException | InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Taps the launcher icon and returns the screen on top once everything has settled. */
	Activity launch() {
		return open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, StartActivity.class));
	}

	/** Opens an activity for the intent (as the system does on startActivity) and settles. */
	Activity open(Intent intent) {
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
			screens.add(c);
			c.create();
			settle();
			if (!c.get().isFinishing()) {
				c.start();
				startServices();
				c.postCreate(null).resume().visible();
			}
			settle();
			return top();
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Runs the main looper and starts what the app asked for until nothing new is asked. A started
	 * service is created before the looper runs, as the system creates it before any connection to it
	 * reaches the app.
	 */
	void settle() {
		for (int i = 0; i < 100; i++) {
			if (startServices()) continue;
			shadowOf(Looper.getMainLooper()).idle();
			if (startServices()) continue;
			Intent started = shadowOf(app).getNextStartedActivity();
			if (started != null) {
				if (started.getComponent() != null && started.getComponent().getClassName().startsWith("com.teldefen.")) open(started);
				continue;
			}
			boolean closed = false;
			for (ActivityController<? extends Activity> c : new ArrayList<>(screens)) {
				if (c.get().isFinishing()) {
					screens.remove(c);
					c.pause().stop().destroy();
					closed = true;
				}
			}
			if (!closed) return;
		}
	}

	/** Creates (once) and starts the services the app asked to start; false when none was asked. */
	boolean startServices() {
		boolean started = false;
		for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; started = true) {
			if (FPService.class.getName().equals(s.getComponent().getClassName())) {
				if (service == null) service = Robolectric.buildService(FPService.class, s).create();
				service.withIntent(s).startCommand(0, ++startId);
			}
		}
		return started;
	}

	/**
	 * Waits for the app's background tasks: TaskRunner runs them one after another, so once a task
	 * queued now has reported back on the main looper, the earlier ones have too.
	 */
	void awaitTasks() throws InterruptedException {
		boolean[] done = {false};
		new TaskRunner().execute(new com.teldefen.DataSource() {
			public Object call() {
				return null;
			}

			public void onComplete(Object result) {
				done[0] = true;
			}

			public void onStart() {
			}
		});
		for (int i = 0; i < 500 && !done[0]; i++) {
			Thread.sleep(10);
			settle();
		}
		assertTrue("background tasks did not finish", done[0]);
		settle();
	}

	Activity top() {
		return screens.isEmpty() ? null : screens.get(screens.size() - 1).get();
	}
}
