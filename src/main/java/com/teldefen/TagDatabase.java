package com.teldefen;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.SparseArray;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Favourite tags (id, name) and the files in each (tag id, path), kept in SQLite. The export
 * format (TeldeFenActivity.onExportResult) is a tag-name line followed by its absolute paths.
 */
public class TagDatabase extends SQLiteOpenHelper
{
	public TagDatabase(Context context) {
		super(context, "tags.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE tags (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL)");
		db.execSQL("CREATE TABLE entries (_id INTEGER PRIMARY KEY AUTOINCREMENT, tag_id INTEGER NOT NULL, path TEXT NOT NULL)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** Tag id to tag name. */
	public SparseArray<String> getTags() {
		SparseArray<String> tags = new SparseArray<>();
		try (SQLiteDatabase db = getWritableDatabase(); Cursor c = db.rawQuery("SELECT _id, name FROM tags", null)) {
			while (c.moveToNext()) tags.put(c.getInt(0), c.getString(1));
		}
		return tags;
	}

	public long addTag(String name) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		try (SQLiteDatabase db = getWritableDatabase()) {
			return db.insert("tags", null, values);
		}
	}

	/** Deletes the tag and its file entries. */
	public void deleteTags(long tagId) {
		try (SQLiteDatabase db = getWritableDatabase()) {
			db.delete("entries", "tag_id=?", new String[]{String.valueOf(tagId)});
			db.delete("tags", "_id=?", new String[]{String.valueOf(tagId)});
		}
	}

	/** The paths in a tag, in the order they were added. */
	public ArrayList<String> getPaths(long tagId) {
		ArrayList<String> paths = new ArrayList<>();
		try (SQLiteDatabase db = getWritableDatabase();
			 Cursor c = db.rawQuery("SELECT path FROM entries WHERE tag_id=? ORDER BY _id", new String[]{String.valueOf(tagId)})) {
			while (c.moveToNext()) paths.add(c.getString(0));
		}
		return paths;
	}

	public ArrayList<File> getFiles(long tagId) {
		ArrayList<File> files = new ArrayList<>();
		for (String path : getPaths(tagId)) files.add(new File(path));
		return files;
	}

	/** Ids of the tags a file is in. */
	public ArrayList<Long> getTagIds(String path) {
		ArrayList<Long> ids = new ArrayList<>();
		try (SQLiteDatabase db = getWritableDatabase();
			 Cursor c = db.rawQuery("SELECT DISTINCT tag_id FROM entries WHERE path=?", new String[]{path})) {
			while (c.moveToNext()) ids.add(c.getLong(0));
		}
		return ids;
	}

	/** Puts a file in a tag (once). */
	public void addEntry(long tagId, String path) {
		if (getTagIds(path).contains(tagId)) return;
		ContentValues values = new ContentValues();
		values.put("tag_id", tagId);
		values.put("path", path);
		try (SQLiteDatabase db = getWritableDatabase()) {
			db.insert("entries", null, values);
		}
	}

	/** Takes a file out of one tag. */
	public void removeEntry(long tagId, String path) {
		try (SQLiteDatabase db = getWritableDatabase()) {
			db.delete("entries", "tag_id=? AND path=?", new String[]{String.valueOf(tagId), path});
		}
	}

	/** Takes a file out of every tag. */
	public void removeEntry(String path) {
		try (SQLiteDatabase db = getWritableDatabase()) {
			db.delete("entries", "path=?", new String[]{path});
		}
	}

	/** The free edition keeps two tags: the add-tag item and the import add no more. */
	static boolean isLimited(SparseArray<String> tags) {
		return !TeldeFen.isPro && tags.size() >= 2;
	}

	/**
	 * Reads the export format: a line starting with "/" is a path of the tag named last. Past the free
	 * limit (isLimited) a new tag is not added, nor its paths.
	 */
	public void importTags(InputStream in) throws IOException {
		SparseArray<String> tags = getTags();
		long tagId = -1;
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty()) continue;
				if (line.startsWith("/")) {
					if (tagId >= 0) addEntry(tagId, line);
				} else {
					tagId = -1;
					for (int i = 0; i < tags.size(); i++) if (line.equals(tags.valueAt(i))) tagId = tags.keyAt(i);
					if (tagId < 0 && !isLimited(tags)) tags.put((int) (tagId = addTag(line)), line);
				}
			}
		}
	}
}
