package com.teldefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.FileObserver;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.teldefen.direct.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * Browsing the folders on the player screen, shuffle/repeat/sort from the menu, folder shortcuts on
 * the home list, search, new files in the open folder, and the listing and back-navigation rules they
 * rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Device device;
	private File home;

	@Before
	public void setUp() throws Exception {
		// statics outlive a test (Robolectric keeps them); the ones the listing and back rely on
		TeldeFen.mainActivity = null;
		TeldeFen.fpService = null;
		FPService.deletedDirs = null;
		FPService.folderItems = null;
		TeldeFenActivity.inTagView = false;
		TeldeFen.updatePath = null;
		TeldeFen.updateFullPath = null;
		home = tmp.newFolder("music").getCanonicalFile();
	}

	// ---- jobs ----

	/** Folders then tracks by name; tap a folder to enter; up to the parent; home button. */
	@Test
	public void browseFolders() throws Exception {
		AudioFiles.wav(home, "b.wav", 1);
		AudioFiles.wav(home, "A.wav", 1);
		AudioFiles.wav(new File(home, "Rock"), "song.wav", 1);
		AudioFiles.wav(new File(home, "Rock/Live"), "x.wav", 1);
		new File(home, "jazz").mkdirs();
		TeldeFenActivity screen = launch();
		assertEquals(home.getPath(), pathLine(screen));
		assertEquals(Arrays.asList("+", "jazz", "Rock", "A", "b"), rows(screen));

		tap(screen, "Rock");
		assertEquals(new File(home, "Rock").getPath(), pathLine(screen));
		assertEquals(Arrays.asList("Live", "song"), rows(screen));
		tap(screen, "Live");
		assertEquals(Arrays.asList("x"), rows(screen));

		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)); // the toolbar's up arrow
		device.settle();
		assertEquals(new File(home, "Rock").getPath(), pathLine(screen));
		assertEquals(Arrays.asList("Live", "song"), rows(screen));

		tap(screen, "Live");
		screen.onOptionsItemSelected(menuItem(screen, R.id.homedir));
		device.settle();
		assertEquals(home.getPath(), pathLine(screen));
		assertEquals(Arrays.asList("+", "jazz", "Rock", "A", "b"), rows(screen));
	}

	/** Shuffle toggles from the menu, the repeat dialog sets the mode, the sort dialog re-lists. */
	@Test
	public void shuffleRepeatAndSortFromMenu() throws Exception {
		AudioFiles.wav(home, "a.wav", 1);
		AudioFiles.wav(home, "b.wav", 1);
		File x = AudioFiles.wav(new File(home, "c"), "x.wav", 10), y = AudioFiles.wav(new File(home, "c"), "y.wav", 10);
		device = new Device();
		device.app.getSharedPreferences("app", 0).edit().putString("prefShufflePopup", "NoShuffle").commit();
		TeldeFenActivity screen = launch();
		assertFalse(TeldeFen.shuffle);

		screen.onOptionsItemSelected(menuItem(screen, R.id.header_button_shuffle));
		device.settle();
		assertTrue(TeldeFen.shuffle);
		assertEquals(R.drawable.ic_action_shuffle_on, iconOf(menuItem(screen, R.id.header_button_shuffle)));
		screen.onOptionsItemSelected(menuItem(screen, R.id.header_button_shuffle));
		device.settle();
		assertFalse(TeldeFen.shuffle);
		assertEquals(R.drawable.ic_action_shuffle_off, iconOf(menuItem(screen, R.id.header_button_shuffle)));
		assertEquals(screen.getString(R.string.popup_shuffleoff), ShadowToast.getTextOfLatestToast());

		// while folder c plays its second track, shuffle on puts that track first and off puts it back
		row(screen, "c").findViewById(R.id.icon).performClick();
		device.awaitTasks();
		row(screen, "(1/2)  c").findViewById(R.id.iconFF).performClick();
		device.settle();
		screen.onOptionsItemSelected(menuItem(screen, R.id.header_button_shuffle));
		device.settle();
		assertEquals(Arrays.asList(y.getPath(), x.getPath()), FPService.getPlaylistRecursive());
		screen.onOptionsItemSelected(menuItem(screen, R.id.header_button_shuffle));
		device.settle();
		assertEquals(Arrays.asList(x.getPath(), y.getPath()), FPService.getPlaylistRecursive());
		assertEquals(1, FPService.activeItemInFolder);

		screen.onOptionsItemSelected(menuItem(screen, R.id.header_button_repeat));
		device.settle();
		Dialog repeat = ShadowDialog.getLatestDialog();
		assertTrue(repeat instanceof RepeatDialog);
		((RadioButton) repeat.findViewById(R.id.repeatOne)).performClick();
		device.settle();
		assertFalse(repeat.isShowing());
		assertEquals(2, FPService.playSequence);
		assertEquals(R.drawable.ic_action_repeat_one, iconOf(menuItem(screen, R.id.header_button_repeat)));

		screen.onOptionsItemSelected(menuItem(screen, R.id.sort));
		device.settle();
		Dialog sort = ShadowDialog.getLatestDialog();
		assertTrue(sort instanceof SortDialog);
		((RadioButton) sort.findViewById(R.id.sortNameDesc)).performClick();
		device.settle();
		assertFalse(sort.isShowing());
		assertEquals(2, device.app.getSharedPreferences("app", 0).getInt("prefDefFileSort", -1));
		assertEquals(Arrays.asList("+", "(2/2)  c", "b", "a"), rows(screen));
	}

	/** Add a shortcut from the home list's add row through the folder picker, remove it; free limit 2. */
	@Test
	public void folderShortcuts() throws Exception {
		AudioFiles.wav(new File(home, "a/deep"), "x.wav", 1);
		AudioFiles.wav(new File(home, "b/far"), "y.wav", 1);
		AudioFiles.wav(new File(home, "c/away"), "z.wav", 1);
		TeldeFenActivity screen = launch();
		assertEquals(Arrays.asList("+", "a", "b", "c"), rows(screen));

		addShortcut(screen, "a", "deep");
		assertEquals(Arrays.asList("deep", "+", "a", "b", "c"), rows(screen));
		assertTrue(device.app.getSharedPreferences("app", 0).getString("dirShortcuts", "").length() > 0);
		addShortcut(screen, "b", "far");
		assertEquals(Arrays.asList("deep", "far", "+", "a", "b", "c"), rows(screen));

		// the free edition stops at two: the add row explains the limit instead of opening the picker
		row(screen, "+").findViewById(R.id.addFolderShortcut).performClick();
		device.settle();
		assertTrue(device.top() instanceof TeldeFenActivity);
		Dialog limit = ShadowDialog.getLatestDialog();
		assertTrue(limit.isShowing());
		assertTrue(((TextView) limit.findViewById(android.R.id.message)).getText().toString()
				.contains(screen.getString(R.string.popup_bookmark_limit_free)));
		assertEquals(2, FPService.dirShortcuts.size());

		// remove "deep" through its row menu
		row(screen, "deep").findViewById(R.id.iconCtrl).performClick();
		device.settle();
		clickPopupEntry(screen.getString(R.string.popup_actionitem_deletefoldershortcut));
		device.settle();
		assertEquals(Arrays.asList("far", "+", "a", "b", "c"), rows(screen));
		assertEquals(1, FPService.dirShortcuts.size());
	}

	/** The search field from the options menu finds a row of the open folder. */
	@Test
	public void searchFromOptionsMenu() throws Exception {
		for (String name : new String[]{"alpha.wav", "beta.wav", "gamma.wav", "delta.wav"}) AudioFiles.wav(home, name, 1);
		TeldeFenActivity screen = launch();
		MenuItem search = menuItem(screen, R.id.search);
		screen.onOptionsItemSelected(search); // a tap on the item: the handler, then the field opens
		search.expandActionView();
		device.settle();
		SearchView field = (SearchView) search.getActionView();
		field.setQuery("GAM", true);
		device.settle();
		int marked = screen.getResources().getColor(R.color.colorImplicitActive);
		List<String> titles = rows(screen);
		for (int i = 0; i < titles.size(); i++) {
			assertEquals(titles.get(i), titles.get(i).equals("gamma"), backgroundOf(row(screen, titles.get(i))) == marked);
		}
	}

	/** A file created in the open folder is listed, also after Back to the folder above. */
	@Test
	public void newFileInOpenFolderIsListed() throws Exception {
		AudioFiles.wav(new File(home, "inbox"), "old.wav", 1);
		TeldeFenActivity screen = launch();
		tap(screen, "inbox");
		assertEquals(Arrays.asList("old"), rows(screen));

		created(new File(home, "inbox"), "new.wav");
		assertEquals(Arrays.asList("old", "new"), rows(screen));

		screen.onBackPressed();
		device.settle();
		created(home, "fresh.wav");
		assertEquals(Arrays.asList("+", "inbox", "fresh"), rows(screen));
		assertTrue(TeldeFenActivity.currentTrackNames.contains(new File(home, "fresh.wav").getPath()));
	}

	// ---- rules ----

	/** Hidden, .nomedia, app-hidden folders and non-audio files stay out; playlists show; date order. */
	@Test
	public void listingRules() throws Exception {
		AudioFiles.wav(new File(home, ".secret"), "s.wav", 1);
		AudioFiles.wav(new File(home, "quiet"), "q.wav", 1);
		new File(home, "quiet/.nomedia").createNewFile();
		AudioFiles.wav(new File(home, "gone"), "g.wav", 1);
		new File(home, "shown").mkdirs();
		new File(home, "quiet").setLastModified(1_400_000_000_000L);
		new File(home, "shown").setLastModified(1_500_000_000_000L);
		AudioFiles.wav(home, "old.wav", 1).setLastModified(1_000_000_000_000L);
		AudioFiles.wav(home, "new.wav", 1).setLastModified(1_600_000_000_000L);
		new File(home, "list.m3u").createNewFile(); // now: the newest
		new File(home, "notes.txt").createNewFile();
		new File(home, ".hidden.wav").createNewFile();
		// a folder the app marked hidden (it could not delete it), as saved state
		device = new Device();
		device.app.getSharedPreferences("app", 0).edit()
				.putString("deletedDirs", TeldeFen.serialize(new Vector<>(List.of(new File(home, "gone").getPath())))).commit();
		TeldeFenActivity screen = launch();
		assertEquals(Arrays.asList("+", "shown", "list", "new", "old"), rows(screen));

		Prefs.setBoolean("prefIgnoreNomedia", true);
		Prefs.setInt("prefDefFileSort", 1); // newest first; folders still first
		screen.onOptionsItemSelected(menuItem(screen, R.id.homedir));
		device.settle();
		assertEquals(Arrays.asList("+", "shown", "quiet", "list", "new", "old"), rows(screen));
	}

	/** Back: from a tag view to home; up to "/" which lists the storage roots; at "/" to the background; exit setting closes. */
	@Test
	public void backRules() throws Exception {
		AudioFiles.wav(home, "a.wav", 1);
		device = new Device();
		new TagDatabase(device.app).addTag("Fav");
		TeldeFenActivity screen = launch();
		assertEquals(Arrays.asList("+", "a", "Fav"), rows(screen));
		tap(screen, "Fav");
		assertEquals("#Fav", pathLine(screen));
		screen.onBackPressed();
		device.settle();
		assertEquals(home.getPath(), pathLine(screen));
		assertEquals(Arrays.asList("+", "a", "Fav"), rows(screen));

		for (int i = 0; i < 20 && !FPService.path.equals("/"); i++) {
			screen.onBackPressed();
			device.settle();
		}
		assertTrue(pathLine(screen).startsWith("/ "));
		String root = TeldeFen.getStorageRoots(device.app, false)[0];
		List<String> roots = rows(screen);
		assertEquals(1, roots.size());
		assertTrue(roots.get(0), roots.get(0).endsWith(" " + new File(root).getName() + " (tap here to enter)"));
		assertFalse(shadowOf(screen).isTaskMovedToBack());
		screen.onBackPressed();
		assertTrue(shadowOf(screen).isTaskMovedToBack());
		assertFalse(screen.isFinishing());

		Prefs.setBoolean("prefBackButtonExit", true);
		screen.onBackPressed();
		assertTrue(screen.isFinishing());
	}

	/** An empty folder lists no rows but shows its path; a listed folder gone from disk does not open. */
	@Test
	public void emptyAndVanishedFolders() throws Exception {
		new File(home, "empty").mkdirs();
		new File(home, "vanished").mkdirs();
		AudioFiles.wav(home, "a.wav", 1);
		TeldeFenActivity screen = launch();
		tap(screen, "empty");
		assertEquals(new File(home, "empty").getPath(), pathLine(screen));
		assertEquals(List.of(), rows(screen));
		screen.onBackPressed();
		device.settle();
		assertEquals(Arrays.asList("+", "empty", "vanished", "a"), rows(screen));

		assertTrue(new File(home, "vanished").delete());
		tap(screen, "vanished");
		assertEquals(home.getPath(), pathLine(screen));
		assertEquals(Arrays.asList("+", "empty", "vanished", "a"), rows(screen));
	}

	// ---- helpers ----

	private TeldeFenActivity launch() {
		if (device == null) device = new Device();
		device.app.getSharedPreferences("app", 0).edit().putString("prefHomeDir", home.getPath())
				.putString("prefStartInHomeDir", "on").commit();
		Activity screen = device.launch();
		if (screen instanceof UISelector) {
			// first start: take the offered layout on the selector screen
			screen.findViewById(R.id.uiselectedbutton).performClick();
			device.settle();
			screen = device.top();
		}
		assertTrue(String.valueOf(screen), screen instanceof TeldeFenActivity);
		return (TeldeFenActivity) screen;
	}

	/**
	 * Writes a WAV into folder. Robolectric's FileObserver has no inotify behind it, so this delivers
	 * the CREATE event the way the system's observer thread would.
	 */
	private void created(File folder, String name) throws Exception {
		AudioFiles.wav(folder, name, 1);
		FileObserver observer = TeldeFen.fpService.folderObserver;
		Thread system = new Thread(() -> observer.onEvent(FileObserver.CREATE, name));
		system.start();
		system.join();
		device.settle();
	}

	private static String pathLine(Activity screen) {
		return ((TextView) screen.findViewById(R.id.pathinfo)).getText().toString();
	}

	/** The row titles on screen after the background listing finished ("+" for the add-shortcut row). */
	private List<String> rows(Activity screen) throws InterruptedException {
		device.awaitTasks();
		RecyclerView list = screen.findViewById(R.id.tracklist);
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 20000);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView text = list.getChildAt(i).findViewById(R.id.text);
			titles.add(text == null ? "+" : text.getText().toString());
		}
		return titles;
	}

	private View row(Activity screen, String title) throws InterruptedException {
		int i = rows(screen).indexOf(title);
		assertTrue(title + " not listed", i >= 0);
		return ((ViewGroup) screen.findViewById(R.id.tracklist)).getChildAt(i);
	}

	/** Taps a row and waits for the listing it opens. */
	private void tap(Activity screen, String title) throws InterruptedException {
		row(screen, title).performClick();
		device.settle();
		device.awaitTasks();
	}

	private static int iconOf(MenuItem item) {
		return shadowOf(item.getIcon()).getCreatedFromResId();
	}

	private static int backgroundOf(View row) {
		return row.getBackground() instanceof ColorDrawable ? ((ColorDrawable) row.getBackground()).getColor() : 0;
	}

	private MenuItem menuItem(Activity screen, int id) {
		Menu menu = shadowOf(screen).getOptionsMenu();
		assertNotNull("options menu not created", menu);
		MenuItem item = menu.findItem(id);
		assertNotNull(item);
		return item;
	}

	/** Taps the add-shortcut row, opens folder/sub in the folder picker and selects it. */
	private void addShortcut(TeldeFenActivity screen, String folder, String sub) throws InterruptedException {
		row(screen, "+").findViewById(R.id.addFolderShortcut).performClick();
		device.settle();
		Activity picker = device.top();
		assertTrue(String.valueOf(picker), picker instanceof FileDialog);
		pick(picker, folder);
		pick(picker, sub);
		Intent request = picker.getIntent();
		picker.findViewById(R.id.fdSelect).performClick();
		assertTrue(picker.isFinishing());
		// the system hands the picker's result to the screen that asked for it (Device does not)
		shadowOf(screen).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		device.settle();
	}

	private static void pick(Activity picker, String name) {
		ListView list = picker.findViewById(R.id.fdList);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (name.equals(list.getAdapter().getItem(i))) {
				list.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError(name + " not offered in the folder picker");
	}

	/** Taps the entry with this title in the row menu popup. */
	private void clickPopupEntry(String title) {
		android.widget.PopupWindow popup = shadowOf(device.app).getLatestPopupWindow();
		assertNotNull(popup);
		View entry = findByText(popup.getContentView(), title);
		assertNotNull(title + " not in the row menu", entry);
		((View) entry.getParent()).performClick();
	}

	private static View findByText(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findByText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}
}
