/*
 * Maps a content URI to a file path by trying, in turn, a file URI's own path, a storage or media
 * document, and a query of the MediaStore DATA column. Any exception is logged and counts as no
 * path, and a path that cannot be read is also turned into "".
 */
package resolver;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;

public class UriPathResolver
{
	/**
	 * The readable file behind a file URI, a storage or media document, or a MediaStore URI; ""
	 * when there is none (the caller then copies the content).
	 */
	public static String getPath(Uri uri, Context context) {
		String path = null;
		try {
			if ("file".equals(uri.getScheme())) {
				path = uri.getPath();
			} else if (DocumentsContract.isDocumentUri(context, uri)) {
				// The document id is split at its first colon only: "primary:Music/a.wav" gives
				// "primary" and "Music/a.wav".
				String[] split = DocumentsContract.getDocumentId(uri).split(":", 2);
				if (split.length == 2 && "com.android.externalstorage.documents".equals(uri.getAuthority())) {
					// "primary" maps to the external storage directory; any other volume id
					// becomes /storage/<id>.
					path = ("primary".equalsIgnoreCase(split[0]) ? Environment.getExternalStorageDirectory().getPath() : "/storage/" + split[0]) + "/" + split[1];
				} else if (split.length == 2 && "com.android.providers.media.documents".equals(uri.getAuthority())) {
					// For media documents the part after the colon is the row id, looked up in the
					// external Files table.
					path = queryData(context, MediaStore.Files.getContentUri("external"), "_id=?", new String[]{split[1]});
				}
			} else {
				path = queryData(context, uri, null, null);
			}
		} catch (Exception e) {
			Log.d("TeldeFen", "UriPathResolver: " + e);
		}
		return path != null && new File(path).canRead() ? path : "";
	}

	private static String queryData(Context context, Uri uri, String selection, String[] args) {
		try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, selection, args, null)) {
			// Returns null for a null or empty cursor.
			return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
		}
	}
}
