/*
 * Drives the app as a user would, through Device, and checks what the row's quick-action menu and
 * the Settings screen do. Each test clears the app's statics, builds a fresh Device and a
 * temporary "music" folder, writes wav files into it, then calls launch(), which points
 * prefHomeDir at that folder and opens the player screen. Helpers then tap rows, popup items,
 * preferences and FileDialog entries. pick and deliver hand a picker's result back to its caller,
 * and openSettings and leaveSettings move the player screen through its lifecycle around Settings.
 * Outcomes are read from the listed rows, the disk, the "app" preferences, Prefs and the shadowed
 * MediaPlayer's data source.
 */
package com.teldefen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import com.teldefen.direct.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The row's quick-action menu (and what each of its actions does) and the Settings screen, driven
 * as a user does: from the launcher to the player screen, the row's quick-action button, the
 * options menu's Settings entry, the folder picker.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp") // a tall screen: every row of the small test folders is laid out
public class MenuSettingsTest {
	/**
	 * Gives each test a new root folder, which JUnit deletes afterwards; home and any other test
	 * folders live under it.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Built anew in resetStatics for each test; its screens list is also what pickThen and
	 * controller search.
	 */
	private Device device;
	/**
	 * The folder launch() stores as prefHomeDir, so its contents are what the player screen lists.
	 */
	private File home;
	/**
	 * Set by every launch(); the helpers read rows, menus and options from it, so a test that
	 * relaunches gets the new screen here.
	 */
	private TeldeFenActivity screen;
	/**
	 * The activity intent that the last choose() peeked before settling; shared() reads the
	 * chooser from here.
	 */
	private Intent started;

	/**
	 * The app's statics outlive a test, so without this a previous test's player, queue, selected
	 * file or main activity would be seen by the next one, as if no new process had started.
	 */
	@Before
	public void resetStatics() throws Exception {
		TeldeFen.mainActivity = null;
		TeldeFen.fpService = null;
		TeldeFen.selectedFile = null;
		TeldeFen.orientation = "Auto";
		TeldeFen.shuffle = false;
		FPService.mediaPlayer = null;
		FPService.currentItem = null;
		FPService.queue = null;
		FPService.folderQueue = null;
		FPService.activeItems = null;
		FPService.dirShortcuts = null;
		FPService.scannedUris = null;
		// Reset because the folder picker opens in the folder last moved to, which a move in an
		// earlier test would otherwise set.
		FPService.lastMovedFileDir = "/";
		// Cleared through its setter rather than by assigning a field like the lines above.
		FPService.setPlaylistRecursive(null);
		TeldeFenActivity.pendingDeleteCount = 0;
		LoadingDialog.clearReference();
		// Built after the statics are cleared, so its constructor starts from that clean state.
		device = new Device();
		home = tmp.newFolder("music");
	}

	/** Settings this class changes stay in statics: back to the defaults for the other test classes. */
	@After
	public void restoreDefaults() {
		TeldeFen.orientation = "Auto";
		TeldeFen.shuffle = false;
		// Reloads Prefs from a preferences file this class never writes, so values a test stored
		// do not carry over into the next test class.
		Prefs.load(device.app.getSharedPreferences("defaults", 0));
		// The equalizer comes from a shared singleton that a test here turns on, so it is released
		// before the next class.
		AudioServiceProvider.getInstance(device.app).getEqualizer().release();
		LoadingDialog.clearReference();
	}

	// ---- the row action menu

	@Test
	public void rowMenuOffersEachKindOfRowItsActions() throws Exception {
		// A loose file and a subfolder with one file, so the menus of a file row, a folder row and
		// a tag row can all be compared.
		AudioFiles.wav(home, "a.wav", 5);
		AudioFiles.wav(new File(home, "sub"), "c.wav", 5);
		new TagDatabase(device.app).addTag("Calm");
		launch();
		// The titles come back in the order the popup shows them.
		assertEquals(Arrays.asList("Delete file", "Share", "Move file", "Copy file", "Tags", "Add to queue"), menu("a"));
		assertEquals(Arrays.asList("Delete folder", "Add to queue"), menu("sub"));
		assertEquals(Arrays.asList("Delete tag", "Export tags"), menu("Calm"));

		// the folder that plays gets the actions on its playing track
		playFolder("sub");
		// playFolder started the subfolder's first and only track.
		assertEquals("c.wav", playing());
		// Once that folder plays, its row offers the actions for the playing track in place of
		// Delete folder and Add to queue.
		assertEquals(Arrays.asList("Delete playing file", "Share", "Replay folder", "Play and delete", "Tags"), menu("sub"));
	}

	@Test
	public void moveAndCopyPutTheFileInTheFolderPickedInFileDialog() throws Exception {
		File a = AudioFiles.wav(home, "a.wav", 5), b = AudioFiles.wav(home, "b.wav", 5);
		File sub = new File(home, "sub");
		AudioFiles.wav(sub, "c.wav", 5);
		launch();
		// The first tap starts a; the second tap then pauses it.
		tapTrack("a");
		tapTrack("a"); // paused: a stays the active track

		// Move opens the FileDialog on top of the player screen instead of acting at once.
		choose("a", "Move file");
		assertTrue(device.top() instanceof FileDialog);
		pick(sub);
		assertFalse(a.exists());
		assertTrue(new File(sub, "a.wav").exists());
		// Folders list before files here, and a has left the home list.
		assertEquals(Arrays.asList("sub", "b"), rows());
		// The moved file was the active one, so the active path moves on to the next listed file.
		assertEquals("the active track moves on with the file", b.getPath(), FPService.activeItemPath);

		// the picker opens in the folder last moved to; Select copies there at once
		choose("b", "Copy file");
		// The picker opens in sub because the move above set it as the last folder moved to.
		assertEquals(sub.getPath(), ((TextView) device.top().findViewById(R.id.fdPath)).getText().toString());
		pick(sub);
		// The copy matches byte for byte, and the source still exists because readAllBytes on it
		// succeeds.
		assertArrayEquals(Files.readAllBytes(b.toPath()), Files.readAllBytes(new File(sub, "b.wav").toPath()));
		// A copy leaves the home folder's list unchanged.
		assertEquals(Arrays.asList("sub", "b"), rows());
	}

	@Test
	public void deleteFileAndFolderRemovesThemFromDiskAndList() throws Exception {
		File a = AudioFiles.wav(home, "a.wav", 5);
		AudioFiles.wav(home, "b.wav", 5);
		File sub = new File(home, "sub");
		AudioFiles.wav(sub, "c.wav", 5);
		launch();

		// API 30+: the file goes without an in-app confirmation
		choose("a", "Delete file");
		// The file is gone from disk right after settle, with no dialog tapped.
		assertFalse(a.exists());
		assertEquals(Arrays.asList("sub", "b"), rows());

		choose("sub", "Delete folder");
		// Deleting a folder, unlike a file, asks first, and the question names the folder in
		// quotes.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(ask).getMessage().toString().contains("\"sub\""));
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		device.settle();
		assertFalse(sub.exists());
		assertEquals(Arrays.asList("b"), rows());
		// The progress dialog shown while the folder is deleted is closed again when the work has
		// finished.
		assertFalse(LoadingDialog.isShowing());
	}

	@Test
	public void shareHandsTheFileOrThePlayingTrackToTheChosenApp() throws Exception {
		File a = AudioFiles.wav(home, "a.wav", 5);
		AudioFiles.wav(new File(home, "sub"), "c.wav", 5);
		launch();

		choose("a", "Share");
		// shared() checks that the stream reports the same byte count as the file on disk and
		// returns the name it gives.
		assertEquals("a.wav", shared(a.length()));

		playFolder("sub");
		choose("sub", "Share");
		// On the playing folder's row, Share hands over the playing track c.wav, not the folder.
		assertEquals("c.wav", shared(new File(home, "sub/c.wav").length()));
	}

	@Test
	public void tagsTickedInTheRowDialogStayAndTheTagRowExportsAndDeletes() throws Exception {
		File a = AudioFiles.wav(home, "a.wav", 5);
		TagDatabase db = new TagDatabase(device.app);
		long calm = db.addTag("Calm");
		db.addTag("Loud");
		launch();

		choose("a", "Tags");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog lists every tag, and none is ticked for a file that has not been tagged yet.
		assertFalse(box(dialog, "Calm").isChecked());
		box(dialog, "Calm").performClick();
		// The dialog is only dismissed, never confirmed, so the tick alone must have stored the
		// tag.
		dialog.dismiss();
		assertEquals(Arrays.asList(a.getPath()), db.getPaths(calm));
		choose("a", "Tags");
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Reopening shows the stored tick for Calm only.
		assertTrue(box(dialog, "Calm").isChecked());
		assertFalse(box(dialog, "Loud").isChecked());
		dialog.dismiss();

		choose("Calm", "Export tags");
		// The screen may have started other activities for a result, so the queue is walked until
		// the create-document request; if it runs out first, the null entry makes the test fail
		// with an exception.
		Intent export = shadowOf(screen).getNextStartedActivityForResult().intent;
		while (!Intent.ACTION_CREATE_DOCUMENT.equals(export.getAction())) export = shadowOf(screen).getNextStartedActivityForResult().intent;
		// The file name offered for the export.
		assertEquals("mytags.fp", export.getStringExtra(Intent.EXTRA_TITLE));

		choose("Loud", "Delete tag");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		device.settle();
		// Only Calm is left after Loud is confirmed for deletion.
		assertEquals(1, db.getTags().size());
		// Tag rows follow the file rows, and the deleted tag's row is gone.
		assertEquals(Arrays.asList("a", "Calm"), rows());
	}

	@Test
	public void playingFolderReplaysFromItsStartAndDeletingThePlayingFileGoesOn() throws Exception {
		File sub = new File(home, "sub");
		File c = AudioFiles.wav(sub, "c.wav", 5);
		AudioFiles.wav(sub, "d.wav", 5);
		launch();
		playFolder("sub");
		// Advancing the clock six seconds takes c.wav to its end, so playback has moved on to
		// d.wav.
		idle(6);
		assertEquals("d.wav", playing());

		choose("sub", "Replay folder");
		// Replay goes through TaskRunner work, so awaitTasks rather than settle alone is needed
		// before the track is read.
		device.awaitTasks();
		assertEquals("c.wav", playing());

		choose("sub", "Delete playing file");
		device.settle();
		assertFalse(c.exists());
		// Deleting the playing c.wav moves playback on to the folder's next file.
		assertEquals("d.wav", playing());
		// The recursive playlist drops the deleted file and keeps only d.wav.
		assertEquals(Arrays.asList(new File(sub, "d.wav").getPath()), new ArrayList<>(FPService.getPlaylistRecursive()));
	}

	// ---- rules of the menu

	@Test
	public void deletingTurnedOff_moveAndDeletesOnlyExplainWhileCopyStillWorks() throws Exception {
		File a = AudioFiles.wav(home, "a.wav", 5);
		File sub = new File(home, "sub");
		AudioFiles.wav(sub, "c.wav", 5);
		new TagDatabase(device.app).addTag("Calm");
		// Stored under the same key the Settings checkbox later writes, as the string "off".
		prefs().putString("prefAllowDeleting", "off").commit();
		launch();

		// Each action that would remove something, including Move, which takes the file out of its
		// folder, is tried in turn.
		for (String[] action : new String[][]{{"a", "Move file"}, {"a", "Delete file"}, {"sub", "Delete folder"}, {"Calm", "Delete tag"}}) {
			choose(action[0], action[1]);
			AlertDialog said = ShadowAlertDialog.getLatestAlertDialog();
			// The first argument names the action in the failure message; every one must show the
			// same disabled notice.
			assertEquals(action[1], screen.getString(R.string.popup_deletedisabled), shadowOf(said).getMessage().toString());
			said.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			device.settle();
			// Confirming the notice leaves the player screen on top, so no picker or further
			// dialog opened.
			assertTrue(device.top() instanceof TeldeFenActivity);
		}
		assertTrue(a.exists() && sub.exists());
		assertEquals(1, new TagDatabase(device.app).getTags().size());
		// Every row stays, the tag row included.
		assertEquals(Arrays.asList("sub", "a", "Calm"), rows());

		// Copying removes nothing, so it still opens the picker and works with deleting off.
		choose("a", "Copy file");
		pick(sub);
		assertTrue(a.exists() && new File(sub, "a.wav").exists());
	}

	@Test
	public void failedMove_leavesTheFileInPlaceAndListed() throws Exception {
		File a = AudioFiles.wav(home, "a.wav", 5);
		File card = new File(home, "card");
		AudioFiles.wav(card, "c.wav", 5);
		launch();

		// the picked folder is gone (card removed) by the time the move runs
		choose("a", "Move file");
		// The folder is navigated to first and only then removed, so the picker's path check
		// passes and the move itself meets the missing folder.
		pickThen(card, () -> {
			new File(card, "c.wav").delete();
			card.delete();
		});
		assertTrue(a.exists());
		// The failed move leaves both rows as they were.
		assertEquals(Arrays.asList("card", "a"), rows());

		// picking the file's own folder neither empties the file nor drops its row
		long size = a.length();
		choose("a", "Copy file");
		// Copying a file onto itself in its own folder, and then moving it there, both run on the
		// same path.
		pick(home);
		choose("a", "Move file");
		pick(home);
		// The byte count before and after must match, so neither action emptied the file.
		assertEquals(size, a.length());
		assertEquals(Arrays.asList("card", "a"), rows());
	}

	// ---- the Settings screen

	/** Settings key, the Prefs key it shows, a stored value that is not the default. */
	private static final Object[][] STORED = {
			{"prefUILayout", "prefUILayout", 2}, {"prefIsHighContrast", "prefIsHighContrast", true},
			{"prefFontSize", "prefFontSize", 1}, {"prefOrientation", "orientation", "Landscape"},
			{"prefKeepScreenUnlockedSelect", "prefKeepScreenUnlocked", "any"}, {"prefMenuBottomEnable", "prefMenuBottomEnable", true},
			{"prefMenuTopFixed", "prefMenuTopFixed", true}, {"prefEnableAnim", "prefAnimEnable", "on"},
			{"prefUseAlbumArt", "prefUseAlbumArt", false}, {"prefShowParentWithArtist", "prefShowParentWithArtist", true},
			{"prefSwapArtistTitle", "prefSwapArtistTitle", true}, {"prefShowAlbumInFolderPlayMode", "prefShowAlbumInFolderPlayMode", true},
			{"prefRewindInNotification", "prefRewindInNotification", true}, {"prefShuffle", "prefShufflePopup", "NoShuffle"},
			{"prefEnableSaveTrackPos", "prefSaveTrackPosEnable", false}, {"prefGaplessEnable", "prefGaplessEnable", true},
			{"prefCrossFadeOffset", "prefCrossFadeOffset", 3000}, {"prefCrossFadeStyle", "prefCrossFadeStyle", 2},
			{"prefReplayGain", "prefReplayGain", true}, {"prefEnableEq", "prefEqEnable", "on"},
			{"prefUseExternalEq", "prefUseExternalEq", true}, {"prefSkipSeconds", "prefSkipSeconds", 30},
			{"prefSkipByDefault", "prefSkipByDefault", 1}, {"prefSkipByVolumeKeys", "prefSkipByVolumeKey", "on"},
			{"prefDuckNavVoice", "prefDuckNavVoice", "0.5"}, {"prefPauseOnAFLoss", "prefPauseOnAFLoss", false},
			{"prefAutoPlayNextFolder", "prefAutoPlayNextFolder", true}, {"prefStopOnQueueEnd", "prefStopOnQueueEnd", true},
			{"prefContinueAfterLastQueueItem", "prefContinueAfterLastQueueItem", false},
			{"prefStopOnHeadphonesConnect", "prefStopOnHeadphonesConnect", false},
			{"prefPlayOnHeadphonesConnect", "prefPlayOnHeadphonesConnect", true},
			{"prefPlayOnBTHeadphonesConnect", "prefPlayOnBTHeadphonesConnect", true}, {"prefStopOnPowerLoss", "prefStopOnPowerLoss", true},
			{"prefStartOnPowerOn", "prefStartOnPowerOn", true}, {"prefPlayOnBootEnable", "prefPlayOnBootEnable", true},
			{"prefPlayOnStartEnable", "prefPlayOnStartEnable", true}, {"prefBackButtonExit", "prefBackButtonExit", true},
			{"prefStartInHomeDir", "prefStartInHomeDir", "on"}, {"prefIgnoreNomedia", "prefIgnoreNomedia", true},
			{"prefAllowDeleting", "prefAllowDeleting", "off"}, {"prefEnableTags", "prefTagsEnable", "on"}};

	@Test
	public void settingsShowEveryStoredValue() throws Exception {
		AudioFiles.wav(home, "a.wav", 5);
		android.content.SharedPreferences.Editor stored = prefs();
		Map<String, Object> expected = new HashMap<>();
		for (Object[] s : STORED) {
			// The stored type follows the value's Java type, so prefFontSize is written as an int
			// and prefOrientation as a string.
			if (s[2] instanceof Boolean) stored.putBoolean((String) s[1], (Boolean) s[2]);
			else if (s[2] instanceof Integer) stored.putInt((String) s[1], (Integer) s[2]);
			else stored.putString((String) s[1], (String) s[2]);
			// The "on"/"off" strings are shown as checkboxes, so they are expected as booleans;
			// for example prefAllowDeleting "off" is expected as false, while "0.5" stays a
			// string.
			expected.put((String) s[0], s[2] instanceof String && (s[2].equals("on") || s[2].equals("off")) ? s[2].equals("on") : s[2]);
		}
		// Committed before launch so the app reads them when it starts.
		stored.commit();
		launch();
		PreferenceFragmentCompat settings = openSettings();

		Map<String, Object> shown = new HashMap<>();
		// all() flattens categories, so preferences nested in groups are checked too.
		for (Preference p : all(settings.getPreferenceScreen())) {
			// Only checkbox and list preferences are recorded; every other kind on the screen is
			// left out of the comparison.
			if (p instanceof CheckBoxPreference) shown.put(p.getKey(), ((CheckBoxPreference) p).isChecked());
			else if (p instanceof ListPreference) shown.put(p.getKey(), ((ListPreference) p).getValue());
		}
		for (Map.Entry<String, Object> e : expected.entrySet()) {
			// A ListPreference holds its value as a string, so stored ints are compared as text,
			// e.g. 3000 for prefCrossFadeOffset becomes "3000".
			if (e.getValue() instanceof Integer) e.setValue(e.getValue().toString());
		}
		// Map equality also fails if the screen shows a checkbox or list preference that STORED
		// does not name, or lacks one it does.
		assertEquals(expected, shown);
	}

	@Test
	public void layoutFontOrientationAndAnimationAreStoredAndActOnThePlayer() throws Exception {
		AudioFiles.wav(home, "a.wav", 5);
		launch();
		PreferenceFragmentCompat settings = openSettings();
		// Each choice goes through the list dialog as a user would tap it.
		chooseEntry(settings, "prefFontSize", "2");
		chooseEntry(settings, "prefOrientation", "Landscape");
		chooseEntry(settings, "prefUILayout", "3");
		settings.findPreference("prefEnableAnim").performClick();
		// The orientation applies to the player screen while Settings is still open.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.getRequestedOrientation());
		assertEquals("2", ((ListPreference) settings.findPreference("prefFontSize")).getValue());
		leaveSettings();
		// The broadcast named after the package with ".refresh" must reach exactly one receiver,
		// so pausing and resuming the screen did not register it twice.
		assertEquals("resumed, the player screen still listens once", 1,
				shadowOf(device.app).getReceiversForIntent(new Intent(device.app.getPackageName() + ".refresh")).size());

		// The list values are stored back in the "app" file as ints, not as their string form.
		assertEquals(2, prefs("prefFontSize"));
		assertEquals(3, prefs("prefUILayout"));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.getRequestedOrientation());
		// large rows: 25 sp titles, 5 more in landscape
		assertEquals(30f, title("a").getTextSize(), 0.01f);
		tapTrack("a");
		// Tapping the track starts it, and its row then carries an ItemAnimation because animation
		// was turned on above.
		assertTrue("the playing row animates", shadowOf(row("a")).getAnimations().stream().anyMatch(a -> a instanceof ItemAnimation));

		// the white layout applies from the next start
		screen.finish();
		device.settle();
		launch();
		TypedValue background = new TypedValue();
		screen.getTheme().resolveAttribute(android.R.attr.windowBackground, background, true);
		// The new screen's theme resolves its window background to the white colour resource.
		assertEquals(R.color.background_white, background.resourceId);

		// Settings brought back alone in a new process (no player screen yet) still stores a choice
		TeldeFen.mainActivity = null;
		// Opened straight from an intent, with no player screen behind it.
		Settings alone = (Settings) device.open(new Intent(device.app, Settings.class));
		chooseEntry((PreferenceFragmentCompat) alone.getSupportFragmentManager().findFragmentById(android.R.id.content), "prefOrientation", "Portrait");
		assertEquals("Portrait", TeldeFen.orientation);
	}

	@Test
	public void homeFolderPickedInFileDialogIsWhatHomeLists() throws Exception {
		AudioFiles.wav(home, "a.wav", 5);
		// A sibling of home, outside it, so reaching it in the picker needs a step up with "..".
		File other = new File(tmp.getRoot(), "other");
		AudioFiles.wav(other, "z.wav", 5);
		launch();
		PreferenceFragmentCompat settings = openSettings();
		settings.findPreference("prefHomeDir").performClick();
		device.settle();
		pick(other);
		// Prefs takes the picked folder at once, while Settings is still open.
		assertEquals(other.getPath(), Prefs.getString("prefHomeDir"));
		leaveSettings();
		// The "app" preferences file holds it too by the time Settings has been left.
		assertEquals(other.getPath(), device.app.getSharedPreferences("app", 0).getString("prefHomeDir", null));

		// The options menu's home entry lists the newly picked folder rather than the first one.
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.homedir));
		device.settle();
		assertEquals(Arrays.asList("z"), rows());
	}

	@Test
	public void balanceAndEqualizerActOnThePlayingTrack() throws Exception {
		AudioFiles.wav(home, "a.wav", 20);
		launch();
		tapTrack("a");
		PreferenceFragmentCompat settings = openSettings();

		settings.findPreference("prefStereoBalance").performClick();
		device.settle();
		androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
		SeekBar bar = dialog.findViewById(R.id.balanceSeekBar);
		// The bar starts at 5 when the stored balance is 0, its centre, so progress equals the
		// stored value plus 5.
		assertEquals(5, bar.getProgress());
		bar.setProgress(10);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		device.settle();
		// Progress 10 is stored as 10 − 5 = 5, the full right setting.
		assertEquals(5, (int) Prefs.getInt("prefStereoBalance"));
		assertEquals(0f, shadowOf(player()).getLeftVolume(), 0.001f);
		// Full right silences the left channel and leaves the right one at full volume on the
		// playing player.
		assertEquals(1f, shadowOf(player()).getRightVolume(), 0.001f);

		// Read once; the same equalizer object is then checked after each toggle.
		AudioServiceProvider.EqualizerManager eq = AudioServiceProvider.getInstance(device.app).getEqualizer();
		settings.findPreference("prefEnableEq").performClick();
		device.settle();
		// The checkbox stores "on" in Prefs under prefEqEnable, not under its own key.
		assertEquals("on", Prefs.getString("prefEqEnable"));
		assertTrue(eq.eq1.getEnabled() && eq.eq2.getEnabled());
		settings.findPreference("prefEnableEq").performClick();
		device.settle();
		// Switching off disables both equalizer stages again.
		assertFalse(eq.eq1.getEnabled() || eq.eq2.getEnabled());
		leaveSettings();
		assertEquals(5, prefs("prefStereoBalance"));
		// The "app" file holds the last state, "off", after leaving Settings.
		assertEquals("off", device.app.getSharedPreferences("app", 0).getString("prefEqEnable", null));
	}

	@Test
	public void crossfadeLetsTheNextTrackStartOnTheOtherPlayer() throws Exception {
		AudioFiles.wav(home, "a.wav", 20);
		AudioFiles.wav(home, "b.wav", 20);
		launch();
		tapTrack("a");
		MediaPlayer first = player();
		tapTrack("b");
		// Two tracks played one after the other both run on the same MediaPlayer.
		assertEquals("without crossfade one player plays every track", first, player());

		PreferenceFragmentCompat settings = openSettings();
		// 2000 is picked from the list and stored as the int 2000.
		chooseEntry(settings, "prefCrossFadeOffset", "2000");
		assertEquals(2000, (int) Prefs.getInt("prefCrossFadeOffset"));
		leaveSettings();
		assertEquals(2000, prefs("prefCrossFadeOffset"));
		tapTrack("a");
		MediaPlayer next = player();
		tapTrack("b");
		// With an overlap set, the second track runs on the other of the two players.
		assertFalse("with crossfade tracks alternate so they can overlap", next == player());
	}

	@Test
	public void tagsPreferenceDeletesTheUntickedTags() throws Exception {
		AudioFiles.wav(home, "a.wav", 5);
		TagDatabase db = new TagDatabase(device.app);
		db.addTag("Calm");
		db.addTag("Loud");
		launch();
		PreferenceFragmentCompat settings = openSettings();
		settings.findPreference("prefTags").performClick();
		device.settle();
		androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
		// Every stored tag is ticked when the dialog opens.
		assertTrue(box(dialog, "Calm").isChecked() && box(dialog, "Loud").isChecked());
		box(dialog, "Loud").performClick();
		// Unticked tags are deleted only when OK is tapped.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		device.settle();
		assertEquals(1, db.getTags().size());
		// Only Calm remains.
		assertEquals("Calm", db.getTags().valueAt(0));
	}

	// ---- rules of the Settings screen

	@Test
	public void settingsRules_storedForms_cancelKeepsValues_proOptionsStayOff() throws Exception {
		AudioFiles.wav(home, "a.wav", 5);
		new TagDatabase(device.app).addTag("Calm");
		launch();
		PreferenceFragmentCompat settings = openSettings();

		// some checkboxes store "on"/"off" strings, under keys other than their own
		settings.findPreference("prefSkipByVolumeKeys").performClick();
		// Deleting was allowed before, so this one click turns it off; the tags check further down
		// relies on that.
		settings.findPreference("prefAllowDeleting").performClick();
		assertEquals("on", Prefs.getString("prefSkipByVolumeKey"));
		// Both checkboxes store strings, one under a key other than its own name.
		assertEquals("off", Prefs.getString("prefAllowDeleting"));
		// font size 2 also means large fonts; a shuffle choice applies at once
		chooseEntry(settings, "prefFontSize", "2");
		assertTrue(Prefs.getBoolean("prefLargeFontEnable"));
		chooseEntry(settings, "prefShuffle", "Shuffle");
		assertTrue(TeldeFen.shuffle);

		// cancelled dialogs keep the stored values
		settings.findPreference("prefStereoBalance").performClick();
		device.settle();
		androidx.appcompat.app.AlertDialog balance = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
		((SeekBar) balance.findViewById(R.id.balanceSeekBar)).setProgress(0);
		// Cancel discards the moved bar, so the stored balance stays 0 even though the bar was set
		// to 0 (a stored −5).
		balance.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		device.settle();
		assertEquals(0, (int) Prefs.getInt("prefStereoBalance"));
		settings.findPreference("prefHomeDir").performClick();
		device.settle();
		Activity picker = device.top();
		picker.findViewById(R.id.fdCancel).performClick();
		// The picker's cancel result is handed to the Settings activity, which asked for it.
		deliver(picker, settings.getActivity());
		// Cancelling keeps the home folder that launch() stored.
		assertEquals(home.getPath(), Prefs.getString("prefHomeDir"));

		// with deleting off the tags dialog cannot untick a tag
		settings.findPreference("prefTags").performClick();
		device.settle();
		// Deleting was turned off above, so the ticked Calm box cannot be unticked.
		assertFalse(box((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog(), "Calm").isEnabled());

		// the free edition keeps the "(Pro)" options disabled
		for (String key : new String[]{"prefAutoPlayNextFolder", "prefStopOnPowerLoss", "prefStartOnPowerOn"}) {
			Preference p = settings.findPreference(key);
			assertFalse(key, p.isEnabled());
			// A click on a disabled preference must not change it, so each stays false afterwards.
			p.performClick();
			assertFalse(key, Prefs.getBoolean(key));
		}
	}

	// ---- helpers

	private android.content.SharedPreferences.Editor prefs() {
		// The same preferences file launch() writes and the app reads its settings from.
		return device.app.getSharedPreferences("app", 0).edit();
	}

	private int prefs(String key) {
		// Answers −1 when the key was never stored.
		return device.app.getSharedPreferences("app", 0).getInt(key, -1);
	}

	/** Opens the app from the launcher in the home folder (layout already chosen, folders play unshuffled). */
	private void launch() {
		android.content.SharedPreferences sp = device.app.getSharedPreferences("app", 0);
		android.content.SharedPreferences.Editor e = sp.edit();
		// Layout and shuffle are set only when missing, so values a test stored before launch
		// stay; with a layout set, the layout selector that Launch has to tap through does not
		// appear.
		if (!sp.contains("prefUILayout")) e.putInt("prefUILayout", 1);
		if (!sp.contains("prefShufflePopup")) e.putString("prefShufflePopup", "NoShuffle");
		// Home and start-in-home are written on every launch so the player screen always opens in
		// this test's folder.
		e.putString("prefHomeDir", home.getPath()).putString("prefStartInHomeDir", "on").commit();
		// The cast fails if anything other than the player screen ends up on top.
		screen = (TeldeFenActivity) device.launch();
	}

	private List<String> rows() {
		List<String> out = new ArrayList<>();
		ViewGroup list = screen.findViewById(R.id.tracklist);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = list.getChildAt(i).findViewById(R.id.text);
			// List children without a quick-action button are not counted as rows.
			if (t != null && list.getChildAt(i).findViewById(R.id.iconCtrl) != null) out.add(t.getText().toString());
		}
		return out;
	}

	/** The row titled so (the playing folder's title carries a "(n/m)" counter before the name). */
	private View row(String title) {
		ViewGroup list = screen.findViewById(R.id.tracklist);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = list.getChildAt(i).findViewById(R.id.text);
			// The suffix match finds a playing folder's row, e.g. "(1/2) sub" ends with " sub" and
			// so matches "sub".
			if (t != null && (t.getText().toString().equals(title) || t.getText().toString().endsWith(" " + title))) return list.getChildAt(i);
		}
		// Lists the rows that are there to help find a wrong title.
		throw new AssertionError("no row " + title + " in " + rows());
	}

	private TextView title(String row) {
		return row(row).findViewById(R.id.text);
	}

	/** Taps the row's quick-action button and returns the titles of the menu it opens. */
	private List<String> menu(String row) {
		// Each call opens a new popup, which menuItems then reads.
		row(row).findViewById(R.id.iconCtrl).performClick();
		List<String> out = new ArrayList<>();
		// The title is the last child of each menu item.
		for (View item : menuItems()) out.add(((TextView) ((ViewGroup) item).getChildAt(((ViewGroup) item).getChildCount() - 1)).getText().toString());
		return out;
	}

	private List<View> menuItems() {
		// Only the most recent popup is read, so it must be the one just opened and still showing.
		PopupWindow popup = shadowOf(device.app).getLatestPopupWindow();
		assertTrue("menu shown", popup != null && popup.isShowing());
		ViewGroup items = (ViewGroup) ((ViewGroup) popup.getContentView()).getChildAt(0);
		List<View> out = new ArrayList<>();
		for (int i = 0; i < items.getChildCount(); i++) out.add(items.getChildAt(i));
		return out;
	}

	/** Opens the row's menu and taps the action. */
	private void choose(String row, String action) {
		// menu() opens the popup again, so the items tapped below are in that fresh popup.
		int index = menu(row).indexOf(action);
		assertTrue(action + " offered", index >= 0);
		menuItems().get(index).performClick();
		started = shadowOf(device.app).peekNextStartedActivity(); // before settle passes it over
		// settle opens any app activity the action started, such as the FileDialog.
		device.settle();
	}

	private void pick(File folder) {
		pickThen(folder, () -> {
		});
	}

	/** In the open FileDialog walks to the folder, runs meanwhile, taps Select and hands the result back. */
	private void pickThen(File folder, Runnable meanwhile) {
		Activity picker = device.top();
		assertTrue(picker instanceof FileDialog);
		ListView list = picker.findViewById(R.id.fdList);
		TextView path = picker.findViewById(R.id.fdPath);
		// Each pass steps one level: from home toward home/sub the next name is "sub"; toward a
		// folder not under the current path it is "..". The guard of 50 steps ends the loop if a
		// step cannot be found.
		for (int guard = 0; guard < 50 && !path.getText().toString().equals(folder.getPath()); guard++) {
			String at = path.getText().toString();
			String next = folder.getPath().startsWith(at + "/") ? folder.getPath().substring(at.length() + 1).split("/")[0] : "..";
			// When the wanted name is not in the list, nothing is clicked, the loop runs out its
			// guard and the check below fails.
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				if (list.getAdapter().getItem(i).equals(next)) {
					shadowOf(list).performItemClick(i);
					break;
				}
			}
		}
		assertEquals(folder.getPath(), path.getText().toString());
		// Runs after navigating and before Select, so the picker has already reached the folder.
		meanwhile.run();
		picker.findViewById(R.id.fdSelect).performClick();
		// The caller is the screen just below the picker in Device's list.
		deliver(picker, device.screens.get(device.screens.size() - 2).get());
	}

	/** Hands a finished activity's result to the one that asked for it (the system's part). */
	private void deliver(Activity finished, Activity caller) {
		assertTrue(finished.isFinishing());
		// Robolectric does not send results between activities, so the finished activity's result
		// code and intent are passed to the caller by hand.
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		device.settle();
	}

	/** Opens Settings from the options menu; the player screen goes to the background meanwhile. */
	private PreferenceFragmentCompat openSettings() {
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.prefs));
		device.settle();
		Settings settings = (Settings) device.top();
		// Device only starts the new screen and leaves the one below resumed, so the player screen
		// is paused and stopped here by hand.
		controller(screen).pause().stop();
		return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	/** Back from Settings: it closes and the player screen comes to the front again. */
	private void leaveSettings() {
		Activity settings = device.top();
		assertTrue(settings instanceof Settings);
		settings.finish();
		device.settle();
		// Brings the player screen back through restart, start and resume, the steps the system
		// would take.
		controller(screen).restart().start().resume();
		device.settle();
	}

	private ActivityController<? extends Activity> controller(Activity activity) {
		// Matches by identity against the controllers Device keeps for its open screens.
		for (ActivityController<? extends Activity> c : device.screens) if (c.get() == activity) return c;
		throw new AssertionError("not open: " + activity);
	}

	/** Opens a list preference's dialog and taps the entry with that value. */
	private void chooseEntry(PreferenceFragmentCompat settings, String key, String value) {
		ListPreference p = settings.findPreference(key);
		p.performClick();
		device.settle();
		androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
		// The entry's position comes from its value, so tests give values, not visible labels.
		shadowOf(dialog.getListView()).performItemClick(p.findIndexOfValue(value));
		device.settle();
	}

	private static List<Preference> all(PreferenceGroup group) {
		List<Preference> out = new ArrayList<>();
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference p = group.getPreference(i);
			// Groups are searched but not returned themselves; only leaf preferences end up in the
			// list.
			if (p instanceof PreferenceGroup) out.addAll(all((PreferenceGroup) p));
			else out.add(p);
		}
		return out;
	}

	private static CheckBox box(android.app.Dialog dialog, String text) {
		// Searched from the window's decor view, so a box anywhere in the dialog is found.
		CheckBox b = box(dialog.getWindow().getDecorView(), text);
		assertNotNull("box " + text, b);
		return b;
	}

	private static CheckBox box(View v, String text) {
		// The first box, depth first, whose label matches exactly is returned; null when none
		// does.
		if (v instanceof CheckBox && ((CheckBox) v).getText().toString().equals(text)) return (CheckBox) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				CheckBox b = box(((ViewGroup) v).getChildAt(i), text);
				if (b != null) return b;
			}
		}
		return null;
	}

	/** The chooser the app started: name of the file its stream gives the receiving app, checking the size. */
	private String shared(long size) {
		Intent chooser = started;
		// The app wraps the share in a chooser, with the actual ACTION_SEND inside it.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The receiving app gets read access to the stream through this flag.
		assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("com.teldefen.direct.contentprovider", stream.getAuthority());
		// Queries the app's content provider for the shared item's display name and size.
		try (Cursor c = device.app.getContentResolver().query(stream, null, null, null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals(size, c.getLong(c.getColumnIndexOrThrow(OpenableColumns.SIZE)));
			return c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
		}
	}

	/**
	 * A tap on the icon plays a file row; settle runs the looper afterwards.
	 */
	private void tapTrack(String row) {
		row(row).findViewById(R.id.icon).performClick();
		device.settle();
	}

	private void playFolder(String row) throws InterruptedException {
		row(row).findViewById(R.id.icon).performClick();
		// Waits for the background work queued for the folder, which settle alone does not wait
		// for.
		device.awaitTasks();
	}

	private void idle(int seconds) {
		// Moves the main looper's clock forward, so timed callbacks such as track ends run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		device.settle();
	}

	/** The player that is playing now. */
	private MediaPlayer player() {
		CrossFadePlayer p = FPService.mediaPlayer;
		assertNotNull(p);
		// A crossfade player holds two players; whichever is playing is returned, and null means
		// neither is, e.g. while paused.
		if (p.player1 != null && p.player1.isPlaying()) return p.player1;
		if (p.player2 != null && p.player2.isPlaying()) return p.player2;
		return null;
	}

	/** Name of the file playing now, or null. */
	private String playing() {
		MediaPlayer mp = player();
		if (mp == null) return null;
		DataSource source = shadowOf(mp).getDataSource();
		for (String path : allFiles(home)) {
			// The playing data source is matched against every file under home, subfolders
			// included.
			if (DataSource.toDataSource(path).equals(source)) return new File(path).getName();
		}
		// A source that matches no file under home gives "?".
		return "?";
	}

	private static List<String> allFiles(File dir) {
		List<String> out = new ArrayList<>();
		File[] list = dir.listFiles();
		// listFiles answers null for a missing or unreadable folder, which yields an empty list.
		if (list != null) for (File f : list) {
			if (f.isDirectory()) out.addAll(allFiles(f));
			else out.add(f.getPath());
		}
		return out;
	}
}
