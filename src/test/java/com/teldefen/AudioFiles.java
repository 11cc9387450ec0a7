package com.teldefen;

import android.media.MediaMetadataRetriever;

import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Robolectric's MediaPlayer and MediaMetadataRetriever know an audio file only when told. This writes
 * small WAV files (8 kHz, mono, 8 bit, silence) and tells both each file's duration, read from its header.
 */
final class AudioFiles {
	private AudioFiles() {
	}

	/** Writes dir/name as a WAV file of the given length and registers it. */
	static File wav(File dir, String name, int seconds) throws IOException {
		dir.mkdirs();
		File f = new File(dir, name);
		int data = 8000 * seconds;
		ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
				.putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
				.put("data".getBytes()).putInt(data);
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(b.array());
			out.write(new byte[data]);
		}
		register(f);
		return f;
	}

	/** Registers every WAV file under dir (its whole tree). */
	static void registerTree(File dir) throws IOException {
		File[] files = dir.listFiles();
		if (files == null) return;
		for (File f : files) {
			if (f.isDirectory()) registerTree(f);
			else if (f.getName().toLowerCase().endsWith(".wav")) register(f);
		}
	}

	static void register(File f) throws IOException {
		int ms = durationMs(f);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(ms, 0));
		ShadowMediaMetadataRetriever.addMetadata(f.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(ms));
	}

	/** Length in ms from the header: size of the "data" chunk over the byte rate. */
	static int durationMs(File f) throws IOException {
		try (RandomAccessFile r = new RandomAccessFile(f, "r")) {
			byte[] h = new byte[(int) Math.min(f.length(), 4096)];
			r.readFully(h);
			ByteBuffer b = ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN);
			int byteRate = b.getInt(28);
			for (int p = 12; p + 8 <= h.length; p += 8 + b.getInt(p + 4)) {
				if (h[p] == 'd' && h[p + 1] == 'a' && h[p + 2] == 't' && h[p + 3] == 'a') {
					return (int) (b.getInt(p + 4) * 1000L / byteRate);
				}
			}
			return 0;
		}
	}
}
