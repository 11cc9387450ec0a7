package com.teldefen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One row of a listing: an audio file, a folder (or folder shortcut), an .m3u playlist, a
 * favourite tag (path "#<id>") or the "add shortcut" row. Tags (title, artist, album, duration,
 * bitrate) are read from the file when readTags is set; otherwise the title is the file name.
 */
public class MediaItem implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** The path when this is an existing file that can be played, else null. */
	public String filePath;
	public boolean isShortcut;
	private String path = "";
	private File file;
	private boolean folder, playlist, tag, addShortcut;
	private long tagId = -1;
	private String title = "", artist = "", album = "", albumArtist = "";
	private int durationSeconds, bitrate = -1;
	private long size;
	private Float replayGain;

	public MediaItem(String path, boolean readTags) {
		this(new File(path), readTags);
		this.path = path;
		if (filePath != null) filePath = path;
	}

	public MediaItem(File file, boolean readTags) {
		this.file = file;
		path = file.getPath();
		title = file.getName().isEmpty() ? path : file.getName();
		if (file.isDirectory()) {
			folder = true;
			return;
		}
		playlist = title.toLowerCase(Locale.ROOT).endsWith(".m3u");
		if (title.lastIndexOf('.') > 0) title = title.substring(0, title.lastIndexOf('.'));
		album = file.getParent() == null ? "" : file.getParent();
		size = file.length();
		if (!playlist && file.isFile()) {
			filePath = path;
			if (readTags) readTags(true);
		}
	}

	/** true: the "add shortcut" row; false: an empty placeholder row. */
	public MediaItem(boolean addShortcut) {
		this.addShortcut = addShortcut;
		if (addShortcut) path = "+addShortcut";
	}

	/** A favourite-tag row. */
	public MediaItem(long tagId, String tagName) {
		this.tag = true;
		this.tagId = tagId;
		this.path = "#" + tagId;
		this.title = tagName;
	}

	private void readTags(boolean all) {
		try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
			retriever.setDataSource(path);
			bitrate = (int) (number(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)) / 1000);
			if (!all) return;
			durationSeconds = (int) (number(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000);
			String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			if (value != null && !value.trim().isEmpty()) title = value.trim();
			value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			if (value != null) artist = value.trim();
			value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			if (value != null && !value.trim().isEmpty()) album = value.trim();
			value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
			if (value != null) albumArtist = value.trim();
			if (Prefs.getBoolean("prefSwapArtistTitle") && !artist.isEmpty()) {
				value = artist;
				artist = title;
				title = value;
			}
		} catch (Exception e) {
			TeldeFen.log("Tags of " + path + ": " + e.getMessage());
		}
	}

	private static long number(String value) {
		try {
			return value == null ? 0 : Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public String getPath() {
		return path;
	}

	/** null for tag, "add shortcut" and placeholder rows. */
	public File getFile() {
		return file;
	}

	public boolean isFolder() {
		return folder;
	}

	public boolean isPlaylist() {
		return playlist;
	}

	public boolean isTag() {
		return tag;
	}

	public boolean isAddShortcut() {
		return addShortcut;
	}

	public long getTagId() {
		return tagId;
	}

	public String getTitle() {
		return title;
	}

	public String getArtist() {
		return artist;
	}

	/** The album tag, else the folder path. */
	public String getAlbum() {
		return album;
	}

	public String getAlbumArtist() {
		return albumArtist;
	}

	/** Folders and tags: their name. Files: the artist (else album artist), with the parent folder
	 * when prefShowParentWithArtist is on. */
	public String getDisplayArtist() {
		if (folder || tag) return title;
		String name = !artist.isEmpty() ? artist : albumArtist;
		if (Prefs.getBoolean("prefShowParentWithArtist") && file != null && file.getParentFile() != null)
			name = (name.isEmpty() ? "" : name + " / ") + file.getParentFile().getName();
		return name;
	}

	public int getDurationSeconds() {
		return durationSeconds;
	}

	/** kbps; read from the file on first use when tags were not read. */
	public int getBitrate() {
		if (bitrate < 0) {
			bitrate = 0;
			if (filePath != null) readTags(false);
		}
		return bitrate;
	}

	public String getSizeMb() {
		return String.format(Locale.US, "%.1f", size / 1048576f);
	}

	/**
	 * The REPLAYGAIN_TRACK_GAIN tag (ID3 TXXX, Vorbis comment or MP4 item) as a volume factor, 1
	 * when there is none.
	 */
	public float getReplayGain() {
		if (replayGain == null) {
			replayGain = 1f;
			if (filePath == null) return replayGain;
			byte[] head = new byte[(int) Math.min(size, 512 * 1024)];
			try (FileInputStream in = new FileInputStream(file)) {
				int read = 0, count;
				while (read < head.length && (count = in.read(head, read, head.length - read)) > 0) read += count;
				String text = new String(head, 0, read, StandardCharsets.ISO_8859_1).replace("\0", "").toUpperCase(Locale.ROOT);
				int at = text.indexOf("REPLAYGAIN_TRACK_GAIN");
				Matcher m = Pattern.compile("[-+]?\\d+(\\.\\d+)?").matcher(text);
				if (at >= 0 && m.find(at + 21) && m.start() < at + 64)
					replayGain = (float) Math.pow(10, Float.parseFloat(m.group()) / 20);
			} catch (Exception e) {
				TeldeFen.log("Replay gain of " + path + ": " + e.getMessage());
			}
		}
		return replayGain;
	}

	/** The embedded picture, else folder.jpg/cover.jpg beside the file; null when none or
	 * prefUseAlbumArt is off. */
	public Bitmap loadAlbumArt(Context context) {
		if (filePath == null || !Prefs.getBoolean("prefUseAlbumArt")) return null;
		byte[] picture = null;
		try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
			retriever.setDataSource(filePath);
			picture = retriever.getEmbeddedPicture();
		} catch (Exception e) {
			TeldeFen.log("Album art of " + path + ": " + e.getMessage());
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		File cover = null;
		if (picture != null) {
			BitmapFactory.decodeByteArray(picture, 0, picture.length, options);
		} else {
			for (String name : new String[]{"folder.jpg", "cover.jpg", "Folder.jpg", "Cover.jpg", "folder.png", "cover.png"})
				if (cover == null && new File(file.getParentFile(), name).isFile()) cover = new File(file.getParentFile(), name);
			if (cover == null) return null;
			BitmapFactory.decodeFile(cover.getPath(), options);
		}
		// Keep it small enough for the notification and widgets.
		options.inSampleSize = 1;
		while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 512) options.inSampleSize *= 2;
		options.inJustDecodeBounds = false;
		return picture != null ? BitmapFactory.decodeByteArray(picture, 0, picture.length, options) : BitmapFactory.decodeFile(cover.getPath(), options);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof MediaItem && path.equals(((MediaItem) o).path);
	}

	@Override
	public int hashCode() {
		return path.hashCode();
	}
}
