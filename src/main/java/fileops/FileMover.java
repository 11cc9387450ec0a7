package fileops;

import android.content.Context;

import androidx.documentfile.provider.DocumentFile;

import com.teldefen.TeldeFen;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import streams.StreamUtils;

/**
 * Moves and copies a file. Where plain File calls fail (the external card), the target is written
 * and the source deleted through the card's tree URI (TeldeFen.getDocumentFile).
 */
public final class FileMover {

	private FileMover() {
	}

	/**
	 * Renames source to target, or else copies it and deletes the source. True on success.
	 */
	public static boolean move(File source, File target, Context context) {
		if (source.getAbsolutePath().equals(target.getAbsolutePath())) return false; // its own folder: nothing to move
		if (source.renameTo(target)) return true;
		if (!copy(source, target, context)) return false;
		if (source.delete()) return true;
		DocumentFile df = TeldeFen.getDocumentFile(context, source, false);
		return df != null && df.delete();
	}

	/**
	 * Copies source to target (overwriting it). True on success.
	 */
	public static boolean copy(File source, File target, Context context) {
		if (source.getAbsolutePath().equals(target.getAbsolutePath())) return false; // onto itself would empty the file
		try (InputStream in = new FileInputStream(source); OutputStream out = openOutput(target, context)) {
			if (out == null) return false;
			StreamUtils.copy(in, out);
			return true;
		} catch (IOException e) {
			TeldeFen.log(e.getMessage());
			return false;
		}
	}

	private static OutputStream openOutput(File target, Context context) throws IOException {
		try {
			return new FileOutputStream(target);
		} catch (IOException e) {
			DocumentFile dir = TeldeFen.getDocumentFile(context, target.getParentFile(), true);
			if (dir == null) return null;
			DocumentFile file = dir.findFile(target.getName());
			if (file == null) file = dir.createFile("application/octet-stream", target.getName());
			return file == null ? null : context.getContentResolver().openOutputStream(file.getUri());
		}
	}
}
