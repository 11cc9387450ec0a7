/*
 * Tests the app's own classes against the rules its screens rely on. Most tests build files and
 * folders under a temporary folder, call one static or small class directly, and compare the keys,
 * values or files that come back. The last two tests launch the real screen through Device, tap
 * rows and wait for the list to redraw before reading row titles. State kept in statics of
 * FPService, TeldeFen and Prefs outlives a test, so setUp resets the parts the tests depend on.
 * The helpers at the end build files, read row titles, and pump the main looper until a condition
 * holds.
 */
package com.teldefen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.teldefen.direct.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The rules the jobs rest on, in the app's own classes (listing, keys, playlists, tags, settings,
 * saved state, background tasks, URIs, items), and one test each for .m3u playlists and favourite tags from the player screen.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	/**
	 * Each test gets a fresh directory that JUnit deletes afterwards, so a listing shows only what
	 * that test created.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Robolectric's application, fetched again before every test; TagDatabase and the settings are
	 * built on it.
	 */
	private Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// statics outlive a test; the fresh Application reloaded the settings, these it does not touch
		FPService.deletedDirs = null;
		// An empty Vector rather than null, because homeFolderListsShortcutsAddRowAndTags calls
		// add on it directly.
		FPService.dirShortcuts = new Vector<>();
		// as in a fresh process: no screen, service or player from an earlier test
		TeldeFen.mainActivity = null;
		TeldeFen.fpService = null;
		// playing() dereferences FPService.mediaPlayer, so only a test whose screen has started
		// playback may call it.
		FPService.mediaPlayer = null;
	}

	// ---- folder listing and sort order

	@Test
	public void listFolderListsVisibleSubfoldersThenAudioFilesInEachSortOrder() throws IOException {
		File dir = tmp.newFolder("music");
		// "A" is upper case and "b" lower case, so the expected order A before b shows that name
		// sorting ignores case.
		File b = dir("b", dir), a = dir("A", dir), quiet = dir("quiet", dir);
		// A dot folder is never listed.
		dir(".hidden", dir);
		// The .nomedia file keeps quiet out of the listing until prefIgnoreNomedia is switched on.
		new File(quiet, ".nomedia").createNewFile();
		// File times in seconds are 3000 for c, 2000 for y, 1000 for x and 500 for list, so newest
		// first gives c, y, x, list.
		File c = file(dir, "c.wav", 3000), x = file(dir, "a.MP3", 1000), y = file(dir, "B.flac", 2000);
		File list = file(dir, "list.m3u", 500);
		// Neither file is listed: a .txt is not audio or a playlist, and a dot file is hidden.
		file(dir, "notes.txt", 0);
		file(dir, ".secret.mp3", 0);
		// Times here are in milliseconds, so 4000_000 is 4000 seconds; b is newer than a.
		a.setLastModified(4000_000);
		b.setLastModified(5000_000);
		String p = dir.getPath();

		// Sort 0 puts folders first, then files by name without case: a.MP3, B.flac, c.wav,
		// list.m3u. listFolder also records the listed folder in FPService.path.
		assertEquals(paths(a, b, x, y, c, list), keys(TeldeFen.listFolder(context, p, false, 15)));
		assertEquals(p, FPService.path);
		Prefs.setInt("prefDefFileSort", 1); // newest first
		// Newest first sorts folders and files separately: b (5000 s) before A (4000 s), then c,
		// y, x, list by the times set above.
		assertEquals(Arrays.asList(b.getPath(), a.getPath(), c.getPath(), y.getPath(), x.getPath(), list.getPath()),
				keys(TeldeFen.listFolder(context, p, false, 15)));
		Prefs.setInt("prefDefFileSort", 2); // name descending
		// Name descending reverses both groups: b before A, and list, c, B, a among the files.
		assertEquals(paths(b, a, list, c, y, x), keys(TeldeFen.listFolder(context, p, false, 15)));
		Prefs.setInt("prefDefFileSort", 3); // unsorted: still folders first
		List<String> unsorted = keys(TeldeFen.listFolder(context, p, false, 15));
		// Only the membership of each group is fixed, not the order inside it.
		assertEquals(new HashSet<>(paths(a, b)), new HashSet<>(unsorted.subList(0, 2)));
		assertEquals(new HashSet<>(paths(x, y, c, list)), new HashSet<>(unsorted.subList(2, 6)));
		// Sort goes back to 0 so the next expected order is known; quiet then falls between b and
		// the files by name.
		Prefs.setInt("prefDefFileSort", 0);
		Prefs.setBoolean("prefIgnoreNomedia", true);
		assertEquals(paths(a, b, quiet, x, y, c, list), keys(TeldeFen.listFolder(context, p, false, 15)));

		// a folder the app deleted is not listed; the folders above the storage roots list the roots
		FPService.deletedDirs = new Vector<>(List.of(a.getPath()));
		// Once a path is in deletedDirs, it is dropped from the listing even though it still
		// exists on disk.
		assertFalse(TeldeFen.listFolder(context, p, false, 15).containsKey(a.getPath()));
		// Listing /storage shows the storage roots; FPService.path then becomes / rather than the
		// path asked for.
		LinkedHashMap<String, MediaItem> roots = TeldeFen.listFolder(context, "/storage", false, 15);
		assertEquals("/", FPService.path);
		assertTrue(roots.containsKey(TeldeFen.getStorageRoots(context, false)[0]));
	}

	@Test
	public void homeFolderListsShortcutsAddRowAndTags() throws IOException {
		// elsewhere lies outside home, so the only way it can appear in home's listing is as a
		// shortcut.
		File dir = tmp.newFolder("home"), sub = dir("sub", dir), elsewhere = tmp.newFolder("other");
		File song = file(dir, "song.wav", 0);
		Prefs.setString("prefHomeDir", dir.getPath());
		MediaItem shortcut = new MediaItem(elsewhere, false);
		shortcut.isShortcut = true;
		FPService.dirShortcuts.add(shortcut);
		// Tags are listed under the key "#" followed by the id that addTag returns.
		long tag = new TagDatabase(context).addTag("Best");

		LinkedHashMap<String, MediaItem> items = TeldeFen.listFolder(context, dir.getPath(), false, 15);
		// In the home folder the order is shortcuts, the "+addShortcut" row, subfolders, files,
		// and finally tags.
		assertEquals(Arrays.asList(elsewhere.getPath(), "+addShortcut", sub.getPath(), song.getPath(), "#" + tag), keys(items));
		assertTrue(items.get("+addShortcut").isAddShortcut());
		assertEquals("Best", items.get("#" + tag).getTitle());
		assertTrue(items.get("#" + tag).isTag());
		// not the home folder: no extra rows
		assertEquals(Arrays.asList(), keys(TeldeFen.listFolder(context, sub.getPath(), false, 15)));
	}

	// ---- next / previous keys

	@Test
	public void keysWalkPlayableFilesAndGiveEmptyWhenNone() throws IOException {
		// Keys of every kind are mixed here (folder, file, tag, file) so the test can tell which
		// walks skip which kinds.
		File dir = tmp.newFolder("keys"), sub = dir("sub", dir);
		File a = file(dir, "a.wav", 0), b = file(dir, "b.wav", 0);
		LinkedHashMap<String, MediaItem> items = new LinkedHashMap<>();
		items.put(sub.getPath(), new MediaItem(sub, false));
		items.put(a.getPath(), new MediaItem(a, false));
		items.put("#1", new MediaItem(1, "tag"));
		items.put(b.getPath(), new MediaItem(b, false));

		// firstKey skips the leading folder and returns the first file.
		assertEquals(a.getPath(), TeldeFen.firstKey(items));
		// nextKey returns the following key whatever its kind, here the tag; findNextItem below
		// skips the tag and reaches b.
		assertEquals("#1", TeldeFen.nextKey(a.getPath(), items));
		// At the last key, and for a key not in the map, each walk returns "" and never null.
		assertEquals("", TeldeFen.nextKey(b.getPath(), items));
		assertEquals("", TeldeFen.nextKey("/missing", items));
		assertEquals(b.getPath(), TeldeFen.findNextItem(a.getPath(), items));
		assertEquals("", TeldeFen.findNextItem(b.getPath(), items));
		assertEquals("", TeldeFen.findNextItem("/missing", items));
		// From b the walk skips back over the tag to a.
		assertEquals(a.getPath(), TeldeFen.previousKey(b.getPath(), items));
		assertEquals("", TeldeFen.previousKey(a.getPath(), items));
		assertEquals("", TeldeFen.previousKey("/missing", items));
		items.remove(a.getPath());
		items.remove(b.getPath());
		// With only a folder and a tag left, there is no file to start from, so firstKey returns
		// "".
		assertEquals("", TeldeFen.firstKey(items));
	}

	@Test
	public void audioFilesAndPlayableFolders() throws IOException {
		// The extension is matched without case and after the last dot only; a bare "mp3" has no
		// extension, and a playlist does not count as audio.
		assertTrue(TeldeFen.isAudioFile("x.MP3"));
		assertTrue(TeldeFen.isAudioFile("a.b.flac"));
		assertFalse(TeldeFen.isAudioFile("x.txt"));
		assertFalse(TeldeFen.isAudioFile("mp3"));
		assertFalse(TeldeFen.isAudioFile("list.m3u"));

		// top holds no audio itself, only deep inside one/two; empty holds only a text file.
		File top = tmp.newFolder("top"), deep = dir("one/two", top), empty = tmp.newFolder("empty");
		file(deep, "t.ogg", 0);
		File quiet = tmp.newFolder("quiet"), inner = dir("inner", quiet);
		new File(inner, ".nomedia").createNewFile();
		file(inner, "t.mp3", 0);
		file(empty, "readme.txt", 0);
		assertTrue(TeldeFen.isPlayableFolder(deep.getPath(), 0, false));
		// top counts as playable only when the boolean is true, since its audio lies two levels
		// down.
		assertFalse(TeldeFen.isPlayableFolder(top.getPath(), 0, false));
		assertTrue(TeldeFen.isPlayableFolder(top.getPath(), 0, true));
		assertFalse(TeldeFen.isPlayableFolder(empty.getPath(), 0, true));
		// The .nomedia inside inner hides its mp3, so quiet is not playable even when the boolean
		// is true.
		assertFalse(TeldeFen.isPlayableFolder(quiet.getPath(), 0, true));
	}

	@Test
	public void shuffleKeepsActiveFirstAndSpreadInterleavesFolders() throws IOException {
		File dir = tmp.newFolder("shuffle"), sub = dir("sub", dir);
		LinkedHashMap<String, MediaItem> items = new LinkedHashMap<>();
		items.put(sub.getPath(), new MediaItem(sub, false));
		List<String> files = new ArrayList<>();
		for (int i = 0; i < 8; i++) {
			File f = file(dir, i + ".wav", 0);
			files.add(f.getPath());
			items.put(f.getPath(), new MediaItem(f, false));
		}
		// The active file, index 5, must come first; the key set compared next holds only the
		// eight files, so the folder entry is dropped.
		LinkedHashMap<String, MediaItem> shuffled = TeldeFen.shuffleItems(items, files.get(5));
		assertEquals(files.get(5), shuffled.keySet().iterator().next());
		assertEquals(new HashSet<>(files), shuffled.keySet());

		Vector<String> tracks = new Vector<>();
		for (int i = 0; i < 4; i++) tracks.add("/A/" + i + ".mp3");
		for (int i = 0; i < 4; i++) tracks.add("/B/" + i + ".mp3");
		// Four tracks in /A followed by four in /B must come back interleaved, for example /A/0,
		// /B/0, /A/1, /B/1 and so on.
		Vector<String> spread = TeldeFen.spreadFolders(tracks);
		assertEquals(new HashSet<>(tracks), new HashSet<>(spread));
		assertEquals(8, spread.size());
		List<String> a = new ArrayList<>(), b = new ArrayList<>();
		for (int i = 0; i < spread.size(); i++) {
			(spread.get(i).startsWith("/A/") ? a : b).add(spread.get(i));
			// No two neighbours share a parent folder.
			if (i > 0) assertNotEquals(new File(spread.get(i)).getParent(), new File(spread.get(i - 1)).getParent());
		}
		// Within each folder the original order is kept.
		assertEquals(tracks.subList(0, 4), a);
		assertEquals(tracks.subList(4, 8), b);
	}

	// ---- playlists

	@Test
	public void m3uEntriesAreAbsoluteSkippingBlankAndCommentLines() throws IOException {
		// The playlist sits in songs, so relative entries resolve against songs, and ".." resolves
		// against dir.
		File dir = tmp.newFolder("lists"), songs = dir("songs", dir);
		File m3u = new File(songs, "mix.m3u");
		// A leading byte order mark, #EXTM3U, #EXTINF, "# note" and blank or space-only lines give
		// no entries. "  two.mp3  \r\n" is trimmed of spaces and CR. sub\three.mp3 has its
		// backslash turned into a slash. ../up/four.mp3 becomes dir/up/four.mp3.
		Files.write(m3u.toPath(), ("\uFEFF#EXTM3U\n\n#EXTINF:3,Artist - Title\n/abs/one.mp3\n  two.mp3  \r\n"
				+ "sub\\three.mp3\n../up/four.mp3\n   \n# note\n").getBytes(StandardCharsets.UTF_8));
		assertEquals(Arrays.asList("/abs/one.mp3", songs.getPath() + "/two.mp3", songs.getPath() + "/sub/three.mp3",
				dir.getPath() + "/up/four.mp3"), new M3uParser(m3u).entries);
	}

	// ---- favourite tags

	@Test
	public void tagDatabaseKeepsTagsEntriesAndImportsItsExportFormat() throws IOException {
		TagDatabase db = new TagDatabase(context);
		// Both calls return new ids, used below as the keys of getTags.
		long rock = db.addTag("Rock"), jazz = db.addTag("Jazz");
		db.addEntry(rock, "/m/b.mp3");
		db.addEntry(rock, "/m/a.mp3");
		// Adding the same path to the same tag again does not add it twice, and the path keeps its
		// first place (b before a).
		db.addEntry(rock, "/m/b.mp3"); // once only
		db.addEntry(jazz, "/m/a.mp3");
		assertEquals(Arrays.asList("/m/b.mp3", "/m/a.mp3"), db.getPaths(rock));
		assertEquals(Arrays.asList(new File("/m/b.mp3"), new File("/m/a.mp3")), db.getFiles(rock));
		assertEquals(new HashSet<>(Arrays.asList(rock, jazz)), new HashSet<>(db.getTagIds("/m/a.mp3")));
		// removeEntry with a tag id removes the path from that tag only; the one-argument form
		// below removes it from every tag.
		db.removeEntry(rock, "/m/a.mp3");
		assertEquals(Arrays.asList(jazz), db.getTagIds("/m/a.mp3"));
		db.addEntry(rock, "/m/a.mp3");
		db.removeEntry("/m/a.mp3");
		assertTrue(db.getTagIds("/m/a.mp3").isEmpty());
		// Deleting Jazz leaves Rock and its remaining path untouched.
		db.deleteTags(jazz);
		SparseArray<String> tags = db.getTags();
		assertEquals(1, tags.size());
		assertEquals("Rock", tags.get((int) rock));
		assertEquals(Arrays.asList("/m/b.mp3"), db.getPaths(rock));

		// the export format: a tag name line followed by its paths; a known name or path is not added twice,
		// and the free edition adds no third tag
		db.importTags(new ByteArrayInputStream("/orphan.mp3\n\nRock\n/m/b.mp3\n/m/c.mp3\n  \nNew\n/m/d.mp3\n/m/e.mp3\nThird\n/m/f.mp3\nRock\n/m/g.mp3\n"
				.getBytes(StandardCharsets.UTF_8)));
		tags = db.getTags();
		assertEquals(2, tags.size());
		assertEquals(Arrays.asList("/m/b.mp3", "/m/c.mp3", "/m/g.mp3"), db.getPaths(rock));
		assertTrue(db.getTagIds("/m/f.mp3").isEmpty());
		long added = tagId(tags, "New");
		assertEquals(Arrays.asList("/m/d.mp3", "/m/e.mp3"), db.getPaths(added));
		assertTrue(db.getTagIds("/orphan.mp3").isEmpty());
	}

	// ---- settings

	@Test
	public void prefsDefaultLoadAndSaveSurviveReload() {
		// With nothing stored, each setting has its default value.
		assertEquals("/", Prefs.getString("prefHomeDir"));
		assertEquals("off", Prefs.getString("prefTagsEnable"));
		assertEquals(10, (int) Prefs.getInt("prefSkipSeconds"));
		assertEquals(100, (int) Prefs.getInt("prefSpeed"));
		assertEquals(0, (int) Prefs.getInt("prefDefFileSort"));
		assertTrue(Prefs.getBoolean("prefUseAlbumArt"));
		assertFalse(Prefs.getBoolean("prefIgnoreNomedia"));

		SharedPreferences app = context.getSharedPreferences("app", Context.MODE_PRIVATE);
		// The values are written straight into the "app" preferences, as an earlier run would have
		// left them; commit writes synchronously, so initPreferences reads them at once.
		app.edit().putString("prefTagsEnable", "on").putInt("prefSkipSeconds", 30).putBoolean("prefUseAlbumArt", false).commit();
		TeldeFen.initPreferences(app);
		assertEquals(30, (int) Prefs.getInt("prefSkipSeconds"));
		assertFalse(Prefs.getBoolean("prefUseAlbumArt"));
		// The string "on" for prefTagsEnable also sets the static TeldeFen.tagsEnabled flag.
		assertTrue(TeldeFen.tagsEnabled);
		assertEquals(100, (int) Prefs.getInt("prefSpeed")); // not stored: default

		Prefs.setInt("prefSpeed", 150);
		Prefs.setBoolean("prefGaplessEnable", true);
		Prefs.setString("prefHomeDir", "/music");
		// savePrefs writes the current values. prefSpeed is then changed to 50, so reading 150
		// back after load proves the value came from storage.
		FPService.savePrefs(context);
		Prefs.setInt("prefSpeed", 50);
		Prefs.load(context.getSharedPreferences("app", Context.MODE_PRIVATE));
		assertEquals(150, (int) Prefs.getInt("prefSpeed"));
		assertTrue(Prefs.getBoolean("prefGaplessEnable"));
		assertEquals("/music", Prefs.getString("prefHomeDir"));
		// prefSkipSeconds was loaded earlier and saved again with the rest, so it survives too.
		assertEquals(30, (int) Prefs.getInt("prefSkipSeconds"));
	}

	// ---- saved state

	@Test
	public void storedObjectsSurviveSerializeRoundTrip() throws Exception {
		File dir = tmp.newFolder("state");
		File song = file(dir, "song.wav", 0);
		MediaItem item = new MediaItem(song.getPath(), false);
		// A round trip through serialize and deserialize keeps the path, and the title is rebuilt
		// as the file name without its extension.
		MediaItem back = (MediaItem) TeldeFen.deserialize(TeldeFen.serialize(item));
		assertEquals(song.getPath(), back.getPath());
		assertEquals(song.getPath(), back.filePath);
		assertEquals("song", back.getTitle());
		assertEquals(song, back.getFile());

		Vector<String> playlist = new Vector<>(Arrays.asList("/a.mp3", "/b.mp3"));
		// PlaybackHistory stores the playlist as the hash codes of its paths: index here is
		// {"/a.mp3".hashCode(), "/b.mp3".hashCode()}, not the strings.
		PlaybackHistory history = (PlaybackHistory) TeldeFen.deserialize(TeldeFen.serialize(
				new PlaybackHistory(dir.getPath(), "/b.mp3", 1234, 1, playlist)));
		assertEquals(dir.getPath(), history.folder_path);
		assertEquals("/b.mp3", history.song_path);
		assertEquals(1234, history.position);
		assertEquals(1, history.order);
		assertArrayEquals(new int[]{"/a.mp3".hashCode(), "/b.mp3".hashCode()}, history.index);

		MediaItem folder = new MediaItem(dir, false);
		folder.isShortcut = true;
		@SuppressWarnings("unchecked")
		Vector<MediaItem> queue = (Vector<MediaItem>) TeldeFen.deserialize(TeldeFen.serialize(new Vector<>(Arrays.asList(item, folder))));
		// The items read back compare equal to the originals, and the folder keeps its isShortcut
		// flag.
		assertEquals(Arrays.asList(item, folder), queue);
		assertTrue(queue.get(1).isFolder());
		assertTrue(queue.get(1).isShortcut);
	}

	// ---- background tasks

	@Test
	public void taskRunnerStartsOnCallerCallsOffMainCompletesOnMainEvenAfterException() {
		Thread main = Thread.currentThread();
		AtomicReference<Thread> started = new AtomicReference<>(), called = new AtomicReference<>(), completed = new AtomicReference<>();
		AtomicReference<Object> result = new AtomicReference<>("none");
		// onStart is checked straight after execute without idling, so it must have run on the
		// calling thread before execute returned.
		new TaskRunner().execute(new Task(started, called, completed, result, () -> "done"));
		assertEquals(main, started.get());
		// Robolectric runs posted main-thread work only when the looper is idled, so onComplete
		// cannot happen until idleUntil pumps it.
		idleUntil(() -> completed.get() != null);
		assertNotEquals(main, called.get());
		assertEquals(Looper.getMainLooper().getThread(), completed.get());
		assertEquals("done", result.get());

		completed.set(null);
		// When the body throws, onComplete still runs on the main thread and receives null.
		new TaskRunner().execute(new Task(started, called, completed, result, () -> {
			throw new IOException("broken");
		}));
		idleUntil(() -> completed.get() != null);
		assertNull(result.get());
	}

	// ---- URIs handed over

	@Test
	public void uriPathResolverGivesFilePathsAndEmptyForUnknown() throws IOException {
		File song = file(tmp.newFolder("uri"), "s.mp3", 10);
		// A file URI gives back the file's path. A missing file, or a content URI that no provider
		// answers, gives "".
		assertEquals(song.getPath(), resolver.UriPathResolver.getPath(Uri.fromFile(song), context));
		assertEquals("", resolver.UriPathResolver.getPath(Uri.fromFile(new File(song.getParent(), "gone.mp3")), context));
		assertEquals("", resolver.UriPathResolver.getPath(Uri.parse("content://no.such.provider/audio/1"), context));
	}

	// ---- items

	@Test
	public void mediaItemTitlesFromFileNameOrFromTags() throws IOException {
		File dir = tmp.newFolder("items");
		// AudioFiles.wav writes a real wave file; the tagged item below reports its duration as 2
		// seconds.
		File song = AudioFiles.wav(dir, "01 Song.wav", 2);
		MediaItem plain = new MediaItem(song, false);
		assertEquals("01 Song", plain.getTitle());
		// Without tags the title comes from the file name without its extension, the duration
		// stays 0, and the album is the folder's path.
		assertEquals(0, plain.getDurationSeconds());
		assertEquals(song.getPath(), plain.filePath);
		assertEquals(dir.getPath(), plain.getAlbum());

		// The metadata has to be registered before the item is built, since the tagged item reads
		// it while it is being constructed.
		ShadowMediaMetadataRetriever.addMetadata(song.getPath(), MediaMetadataRetriever.METADATA_KEY_TITLE, "Real Title");
		ShadowMediaMetadataRetriever.addMetadata(song.getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Someone");
		MediaItem tagged = new MediaItem(song, true);
		assertEquals("Real Title", tagged.getTitle());
		assertEquals("Someone", tagged.getArtist());
		assertEquals(2, tagged.getDurationSeconds());

		MediaItem list = new MediaItem(file(dir, "mix.M3U", 0), true);
		assertTrue(list.isPlaylist());
		// A playlist, in any letter case, and a file that does not exist both leave filePath null.
		assertNull(list.filePath);
		assertNull(new MediaItem(new File(dir, "missing.mp3"), false).filePath);
		assertTrue(new MediaItem(dir, false).isFolder());
	}

	// ---- an .m3u playlist opened from the listing

	@Test
	public void playlistFromListingShowsItsEntriesAndPlaysATappedOne() throws IOException {
		File home = tmp.newFolder("home16"), songs = dir("songs", home);
		File one = AudioFiles.wav(songs, "one.wav", 5), two = AudioFiles.wav(songs, "two.wav", 5);
		// The playlist lists two before one, with a blank line between them, so the order of the
		// rows shows that entry order is kept.
		Files.write(new File(home, "mix.m3u").toPath(), "#EXTM3U\nsongs/two.wav\n\nsongs/one.wav\n".getBytes(StandardCharsets.UTF_8));
		Device device = new Device();
		Activity screen = launchIn(device, home);
		// Rows 1 and 2 are compared, skipping row 0: the songs folder and then the playlist, whose
		// title drops .m3u.
		assertEquals(Arrays.asList("songs", "mix"), rowTitles(screen).subList(1, 3));

		row(screen, "mix").performClick();
		device.settle();
		// Opening the playlist loads in the background, so the rows are read only once exactly two
		// are shown.
		waitForList(device, screen, 2);
		assertEquals(Arrays.asList("two", "one"), rowTitles(screen));
		assertEquals(new File(home, "mix.m3u").getPath(), FPService.path);

		// Tapping the row's icon, not the row itself, starts playback of that entry.
		row(screen, "one").findViewById(R.id.icon).performClick();
		device.settle();
		assertEquals(one.getPath(), FPService.activeItemPath);
		// Only one is playing; two, although it is listed first, is not.
		assertTrue(playing(one));
		assertFalse(playing(two));
	}

	// ---- favourite tags

	@Test
	public void favouriteTagsAddTickListExportAndImport() throws Throwable {
		File home = tmp.newFolder("home15");
		AudioFiles.wav(home, "a.wav", 3);
		File b = AudioFiles.wav(home, "b.wav", 3);
		Device device = new Device();
		TeldeFenActivity screen = (TeldeFenActivity) launchIn(device, home);

		// add tags from the options menu: the free edition stops at two
		for (String name : new String[]{"Calm", "Loud", "Third"}) {
			screen.onOptionsItemSelected(new RoboMenuItem(R.id.addtag));
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			EditText field = findEditText(dialog.getWindow().getDecorView());
			if (field != null) {
				field.setText(name);
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			}
			// Each dialog is dismissed, so the next getLatestAlertDialog returns the dialog opened
			// by the next menu call.
			dialog.dismiss();
			device.settle();
		}
		SparseArray<String> tags = new TagDatabase(context).getTags();
		assertEquals(2, tags.size());
		// The tag rows follow the files in the home listing.
		assertEquals(Arrays.asList("a", "b", "Calm", "Loud"), rowTitles(screen).subList(1, 5));
		long calm = tagId(tags, "Calm");

		// tick "Calm" on the row of b.wav, as the row menu's tag dialog does
		int pos = TeldeFenActivity.currentTrackNames.indexOf(b.getPath());
		RecyclerView list = screen.findViewById(R.id.tracklist);
		FolderItemMenuClickListener menu = new FolderItemMenuClickListener((TeldeFenActivity.FileListAdapter) list.getAdapter());
		CheckBox box = new CheckBox(screen);
		// The box's id carries the tag's id, and checking the box adds b.wav to Calm.
		box.setId((int) calm);
		box.setOnCheckedChangeListener(new FolderItemTagCheckListener(menu, pos, 10, tags));
		box.setChecked(true);
		assertEquals(Arrays.asList(b.getPath()), new TagDatabase(context).getPaths(calm));

		// the tag's row lists its files
		row(screen, "Calm").performClick();
		device.settle();
		// Opening a tag loads its files in the background, so the test waits until the one row is
		// shown.
		waitForList(device, screen, 1);
		assertEquals(Arrays.asList("b"), rowTitles(screen));

		// export, drop the tags, import the exported file
		File out = tmp.newFile("mytags.fp");
		// exportTags only asks for a document to create; nothing is written until the result
		// arrives with the file's URI.
		screen.exportTags();
		Intent asked = startedForResult(screen, Intent.ACTION_CREATE_DOCUMENT);
		shadowOf(screen).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(out)));
		// The export format is each tag's name followed by its paths; Loud has no files, so only
		// its name is written.
		assertEquals("Calm\n" + b.getPath() + "\nLoud\n", new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
		TagDatabase db = new TagDatabase(context);
		// Every tag is deleted so that only the import can bring them back.
		for (int i = 0; i < tags.size(); i++) db.deleteTags(tags.keyAt(i));

		screen.onOptionsItemSelected(new RoboMenuItem(R.id.addtag));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// The neutral button of the add-tag dialog starts the import; idling the looper runs work
		// it posted before the request is looked for.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent pick = startedForResult(screen, Intent.ACTION_OPEN_DOCUMENT);
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(out)));
		tags = db.getTags();
		assertEquals(2, tags.size());
		// After the import, both tags exist again and Calm again holds b.wav.
		assertEquals(Arrays.asList(b.getPath()), db.getPaths(tagId(tags, "Calm")));
	}

	// ---- helpers

	private static File dir(String name, File parent) {
		File d = new File(parent, name);
		// mkdirs also creates missing parents, so "one/two" builds both levels.
		d.mkdirs();
		return d;
	}

	/** An empty file whose modification time is the given seconds. */
	private static File file(File dir, String name, long seconds) throws IOException {
		File f = new File(dir, name);
		f.createNewFile();
		// File times are set in milliseconds; with 0 the file keeps its creation time.
		if (seconds > 0) f.setLastModified(seconds * 1000);
		return f;
	}

	private static List<String> paths(File... files) {
		List<String> paths = new ArrayList<>();
		for (File f : files) paths.add(f.getPath());
		return paths;
	}

	private static List<String> keys(LinkedHashMap<String, MediaItem> items) {
		// A copy of the keys in the map's own order, so tests compare order as well as content.
		return new ArrayList<>(items.keySet());
	}

	private static long tagId(SparseArray<String> tags, String name) {
		// The SparseArray key is an int and is widened to long to match the ids TagDatabase
		// returns; a missing name fails the test with its name.
		for (int i = 0; i < tags.size(); i++) if (name.equals(tags.valueAt(i))) return tags.keyAt(i);
		throw new AssertionError("no tag " + name);
	}

	/**
	 * Like Callable, but lets a lambda throw checked exceptions such as IOException.
	 */
	private interface Call {
		Object call() throws Exception;
	}

	/**
	 * The fully qualified name separates the app's DataSource from the Robolectric DataSource
	 * imported above. Each callback records the thread it ran on.
	 */
	private static final class Task implements com.teldefen.DataSource {
		final AtomicReference<Thread> started, called, completed;
		final AtomicReference<Object> result;
		final Call body;

		Task(AtomicReference<Thread> started, AtomicReference<Thread> called, AtomicReference<Thread> completed,
				AtomicReference<Object> result, Call body) {
			this.started = started;
			this.called = called;
			this.completed = completed;
			this.result = result;
			this.body = body;
		}

		@Override
		public void onStart() {
			started.set(Thread.currentThread());
		}

		@Override
		public Object call() throws Exception {
			called.set(Thread.currentThread());
			return body.call();
		}

		@Override
		public void onComplete(Object value) {
			result.set(value);
			completed.set(Thread.currentThread());
		}
	}

	private static void idleUntil(java.util.function.BooleanSupplier done) {
		// A ten-second deadline keeps a condition that never comes true from hanging the test.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				// The short sleep gives background threads time to run between pumps of the main
				// looper.
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	/** Starts from the launcher with home as the home folder, the first layout already chosen. */
	private Activity launchIn(Device device, File home) {
		// The settings are written before launch because the screen reads them at start; commit
		// makes sure they are stored first.
		device.app.getSharedPreferences("app", 0).edit().putString("prefHomeDir", home.getPath())
				.putString("prefStartInHomeDir", "on").putInt("prefUILayout", 1).commit();
		Activity screen = device.launch();
		assertTrue(String.valueOf(screen), screen instanceof TeldeFenActivity);
		return screen;
	}

	/** Lets background loads finish and the list redraw until it shows count rows. */
	private static void waitForList(Device device, Activity screen, int count) {
		idleUntil(() -> {
			// Each round settles the device and lays the screen out again, because the list adds
			// rows only during layout.
			device.settle();
			layout(screen);
			return rowTitles(screen).size() == count;
		});
	}

	private static void layout(Activity screen) {
		View root = screen.getWindow().getDecorView();
		// A fixed 1080 by 1920 size gives the list room; with zero size it would lay out no rows
		// at all.
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 1920);
	}

	private static List<String> rowTitles(Activity screen) {
		layout(screen);
		ViewGroup list = screen.findViewById(R.id.tracklist);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView text = list.getChildAt(i).findViewById(R.id.text);
			// Only rows currently attached to the list are counted; a row without a text view
			// reads as "".
			titles.add(text == null ? "" : text.getText().toString());
		}
		return titles;
	}

	private static View row(Activity screen, String title) {
		ViewGroup list = screen.findViewById(R.id.tracklist);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView text = list.getChildAt(i).findViewById(R.id.text);
			if (text != null && title.equals(text.getText().toString())) return list.getChildAt(i);
		}
		// The message lists the titles shown, so a failure tells which rows were there.
		throw new AssertionError("no row " + title + " in " + rowTitles(screen));
	}

	/** The picker the screen asked for (earlier requests, such as the start's, are passed over). */
	private static Intent startedForResult(Activity screen, String action) {
		// Each call takes the next request off the queue, so earlier requests are skipped and used
		// up.
		for (org.robolectric.shadows.ShadowActivity.IntentForResult next; (next = shadowOf(screen).getNextStartedActivityForResult()) != null; ) {
			if (action.equals(next.intent.getAction())) return next.intent;
		}
		throw new AssertionError("no " + action + " asked for");
	}

	private static EditText findEditText(View view) {
		// Searches depth first and returns the first EditText found, or null when the tree has
		// none.
		if (view instanceof EditText) return (EditText) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				EditText found = findEditText(((ViewGroup) view).getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Whether one of the service's players is playing the file. */
	private static boolean playing(File f) {
		for (MediaPlayer player : new MediaPlayer[]{FPService.mediaPlayer.player1, FPService.mediaPlayer.player2}) {
			if (player == null) continue;
			ShadowMediaPlayer shadow = Shadow.extract(player);
			// The file counts as playing only if a player both has it as its data source and
			// reports isPlaying.
			if (DataSource.toDataSource(f.getPath()).equals(shadow.getDataSource()) && player.isPlaying()) return true;
		}
		return false;
	}
}
