package com.teldefen;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Reads an .m3u playlist: blank and "#" lines are skipped, relative entries are resolved against
 * the playlist's folder, so entries holds absolute paths.
 */
public class M3uParser
{
	public ArrayList<String> entries = new ArrayList<>();

	public M3uParser(File playlist) throws IOException {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(playlist), StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.replace("\uFEFF", "").trim().replace('\\', '/');
				if (line.isEmpty() || line.startsWith("#")) continue;
				File entry = new File(line);
				if (!entry.isAbsolute()) entry = new File(playlist.getAbsoluteFile().getParentFile(), line);
				entries.add(entry.toPath().normalize().toString());
			}
		}
	}
}
