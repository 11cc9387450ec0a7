package fileops;

import java.io.File;

/**
 * Empties a folder, e.g. the cache dir holding files copied there by StartActivity.copyUriToCache.
 */
public final class CacheCleaner {

	private CacheCleaner() {
	}

	public static void clear(File dir) {
		File[] files = dir.listFiles();
		if (files == null) return;
		for (File f : files) {
			if (f.isDirectory()) clear(f);
			f.delete();
		}
	}
}
