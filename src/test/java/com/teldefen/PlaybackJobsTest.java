/*
 * Drives the player screen through Robolectric and checks what the player plays. Each test writes
 * WAV files of set lengths under a temporary music folder, calls open() to launch the app with
 * stored settings, then taps rows, menu items and overlay windows. It lets the main looper's clock
 * run with play() and asserts on the app's static playback state. Because that state is static,
 * resetStatics clears it before every test. The helpers need the device and screen that open()
 * sets, so open() comes before any row, tap or play call. nowPlaying() maps the active player's
 * data source back to a file name under home, so assertions compare plain names.
 */
package com.teldefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.teldefen.direct.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Playing, transport, track end, speed, sleep timer, queue, and play and delete on the player screen
 * reached from the launcher, then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
// On a device the wall clock (System.currentTimeMillis, which the app reads for the sleep countdown and
// its repaint pacing) runs with the message loop's clock; Robolectric fakes it only in the classes it
// instruments, so the app's classes are instrumented too.
@Config(instrumentedPackages = "com.teldefen")
public class PlaybackJobsTest {
	/**
	 * A new folder for each test, deleted afterwards, so one test's files never appear in another
	 * test's list.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set only by open(); tap, play and the other helpers go through it, so calling them first
	 * throws NullPointerException.
	 */
	private Device device;
	/**
	 * The launched activity, cast to TeldeFenActivity; row(), overlay() and the menu clicks all
	 * read from it.
	 */
	private TeldeFenActivity screen;
	/**
	 * Stored as prefHomeDir by open(), and it is also the tree that nowPlaying() searches to name
	 * the playing file.
	 */
	private File home;

	/** The app keeps its playback state in statics, which outlive a Robolectric test. */
	@Before
	public void resetStatics() throws Exception {
		// Without these resets, a screen, player, queue or timer left by an earlier test would
		// still be set when the next test launches.
		TeldeFen.mainActivity = null;
		TeldeFen.fpService = null;
		TeldeFen.rememberOrder = TeldeFen.queueMode = TeldeFen.restartedByService = TeldeFen.startOnBoot = false;
		TeldeFen.collectedTracks = null;
		TeldeFen.recursionDepth = 0;
		TeldeFen.lastSaveTime = TeldeFen.lastStartSongTime = TeldeFen.lastRepaintTime = TeldeFen.lastPlayingTime = 0;
		TeldeFenActivity.batchDeleteVisible = false;
		TeldeFenActivity.terminateApp = false;
		FPService.mediaPlayer = null;
		FPService.currentItem = null;
		FPService.queue = null;
		FPService.folderQueue = null;
		FPService.playbackHistory = null;
		FPService.activeItems = null;
		// Cleared so that a timer end from an earlier test cannot pause this test's playback or
		// show the timer bar.
		FPService.sleepTimerEnd = 0;
		FPService.setPlaylistRecursive(null);
		CrossFadePlayer.inactivePlayerId = 0;
		CrossFadePlayer.inactiveSource = null;
		// Created after the statics are reset; each test's TemporaryFolder is new, so the name
		// never clashes.
		home = tmp.newFolder("music");
	}

	// ---- the jobs

	@Test
	public void tapPlaysTrackOrFolderTree_activeRowShowsProgress_whereWasIReturns() throws Exception {
		File a = wav(home, "a.wav", 10);
		wav(home, "b.wav", 10);
		File sub = new File(home, "sub");
		File c = wav(sub, "c.wav", 10);
		File d = wav(new File(sub, "deep"), "d.wav", 10);
		open();

		// A row's icon plays that file; tap() settles the device after the click, so the player
		// has already started when the assertion runs.
		tap(row(a).findViewById(R.id.icon));
		assertEquals("a.wav", nowPlaying());
		assertEquals(a.getPath(), FPService.activeItemPath);
		// Moves the clock 4 s into the 10 s track, which the bar checks below rely on.
		play(4);
		View pbar = row(a).findViewById(R.id.pbar);
		assertEquals(View.VISIBLE, pbar.getVisibility());
		assertEquals(View.GONE, row(sub).findViewById(R.id.pbar).getVisibility());
		// the bar draws the position and the length, and fills 4/10 of its width
		ShadowLegacyCanvas bar = Shadow.extract(TeldeFenActivity.progressCanvas);
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < bar.getTextHistoryCount(); i++) labels.add(bar.getDrawnTextEvent(i).text);
		// Earlier repaints are also in the history, so only the last two labels are compared:
		// length 0:10, then position 0:04.
		assertEquals(Arrays.asList("0:10", "0:04"), labels.subList(labels.size() - 2, labels.size()));
		// At 4 of 10 seconds, a bitmap W pixels wide should be filled to about 0.4·W; the 0.02
		// tolerance allows 2% of the width either way.
		assertEquals(0.4, bar.getLastDrawnRect().right / TeldeFen.progressBitmap.getWidth(), 0.02);

		// the folder's play icon plays its whole tree, subfolders first as listed
		tap(row(sub).findViewById(R.id.icon));
		// Like every folder tap in these tests, the device's queued tasks run before the recursive
		// playlist is read.
		device.awaitTasks();
		// The deep subfolder's d comes before sub's own c, so a folder's subfolders are played
		// ahead of its files.
		assertEquals(Arrays.asList(d.getPath(), c.getPath()), new ArrayList<>(FPService.getPlaylistRecursive()));
		assertEquals("d.wav", nowPlaying());

		// browsing elsewhere offers the way back to the playing folder
		tap(row(sub));
		device.awaitTasks();
		assertEquals(sub.getPath(), FPService.path);
		// The where-was-I button lives in its own window, so it is found by its text among the
		// window manager's views.
		Button whereWasI = overlay(v -> v instanceof Button && ((Button) v).getText().toString().equals(screen.getString(R.string.popup_wherewasi)));
		assertEquals(View.VISIBLE, whereWasI.getVisibility());
		tap(whereWasI);
		device.awaitTasks();
		// The path label, the hidden button and a findable row for a together show that the home
		// list is displayed again.
		assertEquals(home.getPath(), ((TextView) screen.findViewById(R.id.pathinfo)).getText().toString());
		assertEquals(View.INVISIBLE, whereWasI.getVisibility());
		assertNotNull(row(a));
	}

	@Test
	public void transport_playPause_nextPrevious_seekBySkipSecondsAndByTouch() throws Exception {
		File a = wav(home, "a.wav", 20);
		File b = wav(home, "b.wav", 20);
		// Skip buttons move by 3 s, so the 5000 → 8000 → 5000 steps below follow from this
		// setting.
		open("prefSkipSeconds", 3);
		tap(row(a).findViewById(R.id.icon));
		play(2);

		// The stopstart menu item pauses, and the position stays near the 2 s already played.
		shadowOf(screen).clickMenuItem(R.id.stopstart);
		device.settle();
		assertNull(nowPlaying());
		int paused = FPService.mediaPlayer.getPosition();
		assertEquals(2000, paused, 100);
		// Three seconds pass while paused; the position checked after resuming must still be the
		// paused one.
		play(3);
		shadowOf(screen).clickMenuItem(R.id.stopstart);
		device.settle();
		assertEquals("a.wav", nowPlaying());
		assertEquals(paused, FPService.mediaPlayer.getPosition(), 100);

		tap(row(a).findViewById(R.id.iconFF));
		assertEquals("b.wav", nowPlaying());
		tap(row(b).findViewById(R.id.iconFB));
		assertEquals("a.wav", nowPlaying());
		// past 3 s, previous restarts the track
		play(4);
		tap(row(a).findViewById(R.id.iconFB));
		assertEquals("a.wav", nowPlaying());
		assertEquals(0, FPService.mediaPlayer.getPosition(), 100);

		// From 5 s, skip forward adds 3 s (8000 ms), and skip back then returns to 5000 ms.
		play(5);
		tap(row(a).findViewById(R.id.iconSSF));
		assertEquals(8000, FPService.mediaPlayer.getPosition(), 100);
		tap(row(a).findViewById(R.id.iconSSB));
		assertEquals(5000, FPService.mediaPlayer.getPosition(), 100);

		// a touch at three quarters of the bar seeks to three quarters of the track
		View pbar = row(a).findViewById(R.id.pbar);
		// The bar must have a width after layout, or x would be 0 and the seek would go to the
		// start.
		assertTrue(pbar.getWidth() > 0);
		float x = pbar.getWidth() * 0.75f;
		// A down event at x = 0.75·W on the 20 s track should seek to 15000 ms, and playback goes
		// on.
		pbar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
		device.settle();
		assertEquals(15000, FPService.mediaPlayer.getPosition(), 100);
		assertEquals("a.wav", nowPlaying());
	}

	@Test
	public void trackEnd_playsNextThenTheNextFolderThenAnnouncesTheEnd() throws Exception {
		File one = new File(home, "one");
		wav(one, "p.wav", 2);
		wav(one, "q.wav", 2);
		wav(new File(home, "two"), "r.wav", 2);
		// With this setting on, the end of folder one carries on into folder two instead of
		// stopping.
		open("prefAutoPlayNextFolder", true);
		tap(row(one).findViewById(R.id.icon));
		device.awaitTasks();
		assertEquals("p.wav", nowPlaying());

		// Each track is 2 s; the extra 0.2 s lets the completion fire before the check.
		play(2.2);
		assertEquals("q.wav", nowPlaying());
		play(2.2);
		assertEquals("r.wav", nowPlaying());
		// The count is taken before the last track ends, so only broadcasts sent after that are
		// searched.
		int sent = broadcasts().size();
		play(2.2);
		assertNull(nowPlaying());
		// Once everything has played, no item stays active; the path is empty, not null.
		assertEquals("", FPService.activeItemPath);
		assertTrue(broadcasts().subList(sent, broadcasts().size()).contains(action("completedallsongs")));
	}

	@Test
	@Config(shadows = PlaybackParamsPlayer.class)
	public void speedPresetAndCustomFactorApplyToThePlayingTrack() throws Exception {
		File a = wav(home, "a.wav", 30);
		open();
		tap(row(a).findViewById(R.id.icon));
		assertEquals(1f, activePlayer().getPlaybackParams().getSpeed(), 0.001);

		shadowOf(screen).clickMenuItem(R.id.speed);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(6); // x 1.50
		device.settle();
		assertEquals(1.5f, activePlayer().getPlaybackParams().getSpeed(), 0.001);
		// The speed is stored as a percentage: 1.5 becomes 150.
		assertEquals(150, prefs().getInt("prefSpeed", 0));
		assertEquals("a.wav", nowPlaying());

		shadowOf(screen).clickMenuItem(R.id.speed);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(8); // Custom...
		// The custom choice opens a prompt whose view is an EditText; 1.3 is typed, confirmed and
		// stored as 130 in prefSpeedCustom.
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(prompt).getView()).setText("1.3");
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		device.settle();
		assertEquals(1.3f, activePlayer().getPlaybackParams().getSpeed(), 0.001);
		assertEquals(130, prefs().getInt("prefSpeedCustom", 0));
		assertEquals("a.wav", nowPlaying());
	}

	@Test
	public void sleepTimer_countsDown_cancels_andAtTheEndFadesAndPauses() throws Exception {
		// At 600 s, the track outlasts all the clock this test runs (10 + 265 + 275 + 30 = 580 s),
		// so only the timer can stop it.
		File a = wav(home, "a.wav", 600);
		open();
		tap(row(a).findViewById(R.id.icon));

		sleepAfter(5);
		View bar = overlay(v -> v.findViewById(R.id.stTime) != null);
		TextView left = bar.findViewById(R.id.stTime);
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals("5:00 sec", left.getText().toString());
		play(10);
		// Ten seconds into a five-minute timer the bar reads 4:50.
		assertEquals("4:50 sec", left.getText().toString());
		tap(bar.findViewById(R.id.stCancel));
		assertEquals(View.INVISIBLE, bar.getVisibility());
		play(265); // past the cancelled timer's fade
		assertEquals("a.wav", nowPlaying());
		// After the cancel, no fade is applied, so the volume stays at full even at the point
		// where the old timer would have been fading.
		assertEquals(1f, shadowOf(activePlayer()).getLeftVolume(), 0.001);

		sleepAfter(5);
		// The chosen timer is stored in minutes.
		assertEquals(5, (int) Prefs.getInt("prefSleepTimer"));
		// At 275 s, 25 s before the 300 s timer ends, the volume must already be falling but still
		// between 0.5 and 0.9.
		play(275);
		assertEquals("a.wav", nowPlaying());
		float fading = shadowOf(activePlayer()).getLeftVolume();
		assertTrue("fading: " + fading, fading < 0.9f && fading > 0.5f);
		// At 305 s the timer has run out: playback pauses, the volume goes back to 1 for the next
		// play, the stored timer drops to 0 and the bar hides.
		play(30);
		assertNull(nowPlaying());
		assertFalse(FPService.mediaPlayer.started);
		assertEquals(1f, shadowOf(activePlayer()).getLeftVolume(), 0.001);
		assertEquals(0, (int) Prefs.getInt("prefSleepTimer"));
		assertEquals(View.INVISIBLE, bar.getVisibility());
	}

	@Test
	public void queue_addFromRowMenu_countButtonOpensQueueScreen_queuedTrackPlaysFirst() throws Exception {
		File a = wav(home, "a.wav", 3);
		wav(home, "b.wav", 3);
		File c = wav(home, "c.wav", 3);
		open();
		tap(row(a).findViewById(R.id.icon));

		// The control icon opens the row's action menu, from which the add-to-queue entry is
		// picked.
		tap(row(c).findViewById(R.id.iconCtrl));
		chooseAction(screen.getString(R.string.popup_actionitem_add2queue));
		assertEquals(Arrays.asList(c.getPath()), queuePaths());
		// The queue counter is told apart from the other overlays by its content description.
		Button count = overlay(v -> v instanceof Button && "Queue".equals(String.valueOf(v.getContentDescription())));
		assertEquals(View.VISIBLE, count.getVisibility());
		assertEquals("1", count.getText().toString());

		tap(count);
		QueueActivity queueScreen = (QueueActivity) device.top();
		RecyclerView rows = queueScreen.findViewById(R.id.rvlist);
		// The RecyclerView creates no child rows until it is measured and laid out.
		layout(rows);
		assertEquals(1, rows.getChildCount());
		// The queue row shows the name without its extension.
		assertEquals("c", ((TextView) rows.getChildAt(0).findViewById(R.id.queue_item_text)).getText().toString());
		queueScreen.finish();
		device.settle();

		// a is 3 s long, so 3.2 s takes it past its end, and the queued c plays ahead of the
		// list's b.
		play(3.2);
		assertEquals("c.wav", nowPlaying());
		assertTrue(FPService.queue.isEmpty());
		device.settle();
		// The counter hides once the queue is empty.
		assertEquals(View.INVISIBLE, count.getVisibility());
	}

	@Test
	public void playAndDelete_freeEditionExplainsTheProLimitAndDeletesNothing() throws Exception {
		File sub = new File(home, "sub");
		File x = wav(sub, "x.wav", 10);
		wav(sub, "y.wav", 10);
		open();
		tap(row(sub).findViewById(R.id.icon));
		device.awaitTasks();
		assertEquals("x.wav", nowPlaying());

		tap(row(sub).findViewById(R.id.iconCtrl));
		chooseAction(screen.getString(R.string.popup_actionitem_batchdelete));
		// In the free edition, choosing batch delete only shows a dialog about the Pro edition;
		// the batch delete view never becomes visible.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("needs the Pro edition"));
		assertFalse(TeldeFenActivity.batchDeleteVisible);
		assertTrue(screen.batchDeleteView == null || screen.batchDeleteView.getVisibility() != View.VISIBLE);

		// Next still moves on, x still exists, and the playlist keeps both tracks, so nothing was
		// deleted.
		tap(row(sub).findViewById(R.id.iconFF));
		assertEquals("y.wav", nowPlaying());
		assertTrue(x.exists());
		assertEquals(2, FPService.getPlaylistRecursive().size());
	}

	// ---- the rules they rest on

	@Test
	public void repeatModes_decideWhatFollowsATrack() throws Exception {
		File a = wav(home, "a.wav", 2);
		File b = wav(home, "b.wav", 2);
		File sub = new File(home, "sub");
		File x = wav(sub, "x.wav", 2);
		wav(sub, "y.wav", 2);
		open();

		repeat(R.id.repeatAll);
		// b is the last file at home, so under repeat all its end wraps around to a.
		tap(row(b).findViewById(R.id.icon));
		play(2.2);
		assertEquals("all: the last track wraps to the first", "a.wav", nowPlaying());

		repeat(R.id.repeatOne);
		play(2.2);
		assertEquals("one: the track plays again", "a.wav", nowPlaying());

		repeat(R.id.repeatStop);
		play(2.2);
		assertNull("stop: nothing follows", nowPlaying());
		// Under stop, the path still names a although nothing plays; under next, the end of the
		// list empties it instead.
		assertEquals(a.getPath(), FPService.activeItemPath);

		repeat(R.id.repeatNext);
		tap(row(a).findViewById(R.id.icon));
		play(2.2);
		assertEquals("next: the following track", "b.wav", nowPlaying());
		int sent = broadcasts().size();
		play(2.2);
		assertNull("next: the list ends", nowPlaying());
		assertEquals("", FPService.activeItemPath);
		assertTrue(broadcasts().subList(sent, broadcasts().size()).contains(action("completedallsongs")));

		// one, in a folder: a track gone from the disk gives way to the next one
		repeat(R.id.repeatOne);
		tap(row(sub).findViewById(R.id.icon));
		device.awaitTasks();
		assertEquals("x.wav", nowPlaying());
		// x is deleted while it plays, so repeat one cannot replay it and moves on to y.
		assertTrue(x.delete());
		play(2.2);
		assertEquals("y.wav", nowPlaying());
	}

	@Test
	public void queueOrder_reorderedAndSwipedQueueFirst_foldersTrackByTrack_thenBackToTheList_freeLimitThree() throws Exception {
		File a = wav(home, "a.wav", 2);
		File b = wav(home, "b.wav", 2);
		File c = wav(home, "c.wav", 2);
		File d = wav(home, "d.wav", 2);
		File sub = new File(home, "sub");
		wav(sub, "x.wav", 2);
		wav(sub, "y.wav", 2);
		// The queue does not carry on after its last item; playback then returns to the list after
		// a, which is b.
		open("prefContinueAfterLastQueueItem", false);
		tap(row(a).findViewById(R.id.icon));

		// Four entries are added, but the free edition keeps three, so b is refused with a dialog
		// about the limit.
		for (File f : new File[]{d, sub, c, b}) {
			tap(row(f).findViewById(R.id.iconCtrl));
			chooseAction(screen.getString(R.string.popup_actionitem_add2queue));
		}
		// The folder entry's tracks are filled in away from the tap, so the test polls until sub's
		// tracks are in folderQueue.
		await(() -> FPService.folderQueue != null && FPService.folderQueue.containsKey(sub.getPath()));
		// the free edition takes three
		assertEquals(Arrays.asList(d.getPath(), sub.getPath(), c.getPath()), queuePaths());
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("limits"));

		tap(overlay(v -> v instanceof Button && "Queue".equals(String.valueOf(v.getContentDescription()))));
		QueueActivity queueScreen = (QueueActivity) device.top();
		RecyclerView rows = queueScreen.findViewById(R.id.rvlist);
		layout(rows);
		// drag d below sub, then swipe d away from its new place
		queueScreen.itemTouchCallback.onMove(rows, rows.getChildViewHolder(rows.getChildAt(0)), rows.getChildViewHolder(rows.getChildAt(1)));
		queueScreen.itemTouchCallback.onSwiped(rows.getChildViewHolder(rows.getChildAt(0)), 4);
		assertEquals(Arrays.asList(sub.getPath(), c.getPath()), queuePaths());
		// A fresh holder bound at position 0 checks the adapter's data without waiting for another
		// layout pass.
		RecyclerView.ViewHolder first = rows.getAdapter().createViewHolder(rows, 0);
		rows.getAdapter().bindViewHolder(first, 0);
		assertEquals("the rows follow the queue", "sub", ((TextView) first.itemView.findViewById(R.id.queue_item_text)).getText().toString());
		queueScreen.finish();
		device.settle();

		List<String> played = new ArrayList<>();
		// Four track ends: sub's x and y play one by one, then c, then b back in the list.
		for (int i = 0; i < 4; i++) {
			play(2.2);
			played.add(nowPlaying());
		}
		assertEquals(Arrays.asList("x.wav", "y.wav", "c.wav", "b.wav"), played);
	}

	@Test
	public void nextAndPrevious_atTheEndsOfTheList_andOnIntoTheNextFolder() throws Exception {
		File one = new File(home, "one");
		File p = wav(one, "p.wav", 10);
		File q = wav(one, "q.wav", 10);
		File two = new File(home, "two");
		wav(two, "r.wav", 10);
		open();
		// This only opens folder one for browsing; nothing plays until p's icon is tapped.
		tap(row(one));
		device.awaitTasks();

		tap(row(p).findViewById(R.id.icon));
		// One second in, previous on the first track replays it from 0 ms instead of moving back.
		play(1);
		tap(row(p).findViewById(R.id.iconFB));
		assertEquals("previous at the first replays it", "p.wav", nowPlaying());
		assertEquals(0, FPService.mediaPlayer.getPosition(), 100);
		tap(row(p).findViewById(R.id.iconFF));
		assertEquals("q.wav", nowPlaying());
		tap(row(q).findViewById(R.id.iconFF));
		// With auto-play not stored, next on the last track stops playback and clears the active
		// path.
		assertNull("next at the last ends", nowPlaying());
		assertEquals("", FPService.activeItemPath);

		// The setting is changed while the screen is open, and the next tap already follows it.
		Prefs.setBoolean("prefAutoPlayNextFolder", true);
		tap(row(q).findViewById(R.id.icon));
		tap(row(q).findViewById(R.id.iconFF));
		assertEquals("with auto-play, next at the last goes on into the next folder", "r.wav", nowPlaying());
		assertEquals(two.getPath(), FPService.playingInPath);
	}

	@Test
	public void unplayableFiles_areSkipped() throws Exception {
		File a = wav(home, "a.wav", 10);
		File b = wav(home, "b.wav", 10);
		File c = wav(home, "c.wav", 10);
		wav(home, "e.wav", 10);
		File sub = new File(home, "sub");
		wav(sub, "x.wav", 2);
		File y = wav(sub, "y.wav", 2);
		wav(sub, "z.wav", 2);
		// a file whose decoding fails one second in, as a device's player reports a damaged file
		ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(10000, 0);
		broken.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(c.getPath()), broken);
		open();

		tap(row(a).findViewById(R.id.icon));
		// b is deleted after the list was shown, so its row is still there but its file is gone.
		assertTrue(b.delete());
		tap(row(a).findViewById(R.id.iconFF));
		assertEquals("a file gone from the list is passed over", "c.wav", nowPlaying());
		// At 1.5 s, the error scheduled at 1 s has fired, so c is dropped and e plays.
		play(1.5);
		assertEquals("a file that fails to play is passed over", "e.wav", nowPlaying());

		tap(row(sub).findViewById(R.id.icon));
		device.awaitTasks();
		assertEquals("x.wav", nowPlaying());
		assertTrue(y.delete());
		play(2.2);
		assertEquals("a file gone from the folder's playlist is passed over", "z.wav", nowPlaying());
	}

	// ---- helpers

	/** Robolectric's MediaPlayer keeps no PlaybackParams; a device's does: this one keeps the last ones set. */
	@Implements(MediaPlayer.class)
	public static class PlaybackParamsPlayer extends ShadowMediaPlayer {
		/**
		 * Starts at speed 1 so that the first assertion sees 1 before anything has been set.
		 */
		private PlaybackParams params = new PlaybackParams().setSpeed(1f);

		@Implementation
		protected void setPlaybackParams(PlaybackParams params) {
			this.params = params;
		}

		@Implementation
		protected PlaybackParams getPlaybackParams() {
			return params;
		}
	}

	private static File wav(File dir, String name, int seconds) throws Exception {
		return AudioFiles.wav(dir, name, seconds);
	}

	private SharedPreferences prefs() {
		// The settings file that open() writes and the speed test reads back.
		return device.app.getSharedPreferences("app", Context.MODE_PRIVATE);
	}

	/** Launches the app on the home folder with the given settings stored (key, value pairs). */
	private void open(Object... settings) {
		device = new Device();
		// The base settings every test shares; the extra pairs below are added after them.
		SharedPreferences.Editor e = prefs().edit().putString("prefHomeDir", home.getPath())
				.putString("prefStartInHomeDir", "on").putInt("prefUILayout", 1).putString("prefShufflePopup", "NoShuffle");
		// Pairs are read two at a time: a Boolean is stored with putBoolean and any other value is
		// cast to Integer. So a String value throws ClassCastException, and an odd count runs past
		// the end of the array.
		for (int i = 0; i < settings.length; i += 2) {
			if (settings[i + 1] instanceof Boolean) e.putBoolean((String) settings[i], (Boolean) settings[i + 1]);
			else e.putInt((String) settings[i], (Integer) settings[i + 1]);
		}
		// commit writes the settings before launch, so the activity reads them when it starts.
		e.commit();
		screen = (TeldeFenActivity) device.launch();
	}

	private void layout(View list) {
		// Pending main-thread work, such as adapter updates, runs before the list is measured.
		shadowOf(Looper.getMainLooper()).idle();
		// An unlaid list falls back to 1080 px wide; the 6000 px height lets the list create a row
		// for every file.
		int w = list.getWidth() > 0 ? list.getWidth() : 1080, h = 6000; // tall enough for every row
		list.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getLeft() + w, list.getTop() + h);
	}

	/** The row of the player screen's list showing this file or folder. */
	private View row(File f) {
		RecyclerView list = screen.findViewById(R.id.tracklist);
		layout(list);
		for (int i = 0; i < list.getChildCount(); i++) {
			// Each row's tag holds its view holder, which carries the path shown on that row.
			Object holder = list.getChildAt(i).getTag();
			if (holder instanceof TeldeFenActivity.FileListAdapter.ItemViewHolder
					&& f.getPath().equals(((TeldeFenActivity.FileListAdapter.ItemViewHolder) holder).path)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row for " + f);
	}

	private void tap(View v) {
		// performClick returns false when the view has no click listener, which fails the test
		// right here.
		assertTrue(v.performClick());
		device.settle();
	}

	/** Lets the playback clock run. */
	private void play(double seconds) {
		// Advances the looper clock by rounded milliseconds: play(2.2) runs 2200 ms of posted
		// work.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.round(seconds * 1000)));
		device.settle();
	}

	/** Settles until the condition holds (work the app hands to other threads). */
	private void await(BooleanSupplier condition) throws InterruptedException {
		// Up to 500 rounds of 10 ms, about five seconds, before the final assert fails.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			device.settle();
		}
		assertTrue(condition.getAsBoolean());
	}

	/** A view the screen put in its own window (where-was-I button, queue counter, sleep timer bar). */
	@SuppressWarnings("unchecked")
	private <T extends View> T overlay(Predicate<View> which) {
		ShadowWindowManagerImpl wm = Shadow.extract(screen.getSystemService(Context.WINDOW_SERVICE));
		// Returns the first matching view among those added to the window manager.
		for (View v : wm.getViews()) if (which.test(v)) return (T) v;
		throw new AssertionError("no such overlay");
	}

	/** Picks an entry of the row's action menu, as a tap on it does. */
	private void chooseAction(String title) {
		// The popup's first child holds one group per entry, and the last child of each group is
		// its title text.
		ViewGroup menu = (ViewGroup) ((ViewGroup) shadowOf(device.app).getLatestPopupWindow().getContentView()).getChildAt(0);
		for (int i = 0; i < menu.getChildCount(); i++) {
			ViewGroup item = (ViewGroup) menu.getChildAt(i);
			if (((TextView) item.getChildAt(item.getChildCount() - 1)).getText().toString().equals(title)) {
				tap(item);
				return;
			}
		}
		throw new AssertionError("no action " + title);
	}

	private void repeat(int mode) {
		// The repeat mode is chosen by checking its radio button in the dialog the menu item
		// opened.
		shadowOf(screen).clickMenuItem(R.id.header_button_repeat);
		((RadioGroup) ShadowDialog.getLatestDialog().findViewById(R.id.repeatGroup)).check(mode);
		device.settle();
	}

	private void sleepAfter(int minutes) {
		shadowOf(screen).clickMenuItem(R.id.sleep);
		int[] values = screen.getResources().getIntArray(R.array.settingsSleepTimerValues);
		// binarySearch needs the values sorted ascending; a missing minute count gives a negative
		// index, and the item click fails.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Arrays.binarySearch(values, minutes));
		device.settle();
	}

	private MediaPlayer activePlayer() {
		CrossFadePlayer p = FPService.mediaPlayer;
		// The player whose number is 2 is player2; any other value selects player1.
		return p.activePlayer == 2 ? p.player2 : p.player1;
	}

	/** Name of the file the active player is playing, or null when it plays nothing. */
	private String nowPlaying() {
		MediaPlayer mp = activePlayer();
		// A paused or stopped player counts as playing nothing.
		if (!mp.isPlaying()) return null;
		DataSource source = shadowOf(mp).getDataSource();
		for (File f : allFiles(home)) {
			// Files are matched by DataSource equality; a source outside home gives "?".
			if (DataSource.toDataSource(f.getPath()).equals(source)) return f.getName();
		}
		return "?";
	}

	private static List<File> allFiles(File dir) {
		List<File> files = new ArrayList<>();
		File[] list = dir.listFiles();
		// listFiles returns null for a missing directory, which yields an empty list here.
		if (list != null) for (File f : list) {
			if (f.isDirectory()) files.addAll(allFiles(f));
			else files.add(f);
		}
		return files;
	}

	private List<String> queuePaths() {
		List<String> paths = new ArrayList<>();
		// Reads FPService.queue directly, so calling this before any queue exists throws
		// NullPointerException.
		for (MediaItem item : FPService.queue) paths.add(item.getPath());
		return paths;
	}

	private List<String> broadcasts() {
		List<String> actions = new ArrayList<>();
		for (Intent i : shadowOf(device.app).getBroadcastIntents()) actions.add(i.getAction());
		return actions;
	}

	private String action(String name) {
		// Builds the full action as the package name plus ".service.action." plus the name given.
		return device.app.getPackageName() + ".service.action." + name;
	}
}
