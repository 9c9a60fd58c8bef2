package de.zalreno.android.commons.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * File helpers: copy, move and delete files and folders.
 */
public final class FileUtils {

	/**
	 * Copies the source file to the target file, replacing it. Missing parent folders of the target are created.
	 */
	public static void copy(final File source, final File target) throws IOException {
		try (final InputStream in = new FileInputStream(source)) {
			copy(in, target);
		}
	}

	/**
	 * Writes everything the stream delivers into the target file, replacing it. The stream is not closed.
	 * Missing parent folders of the target are created.
	 */
	public static void copy(final InputStream input, final File target) throws IOException {
		final File parent = target.getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}

		try (final OutputStream out = new FileOutputStream(target)) {
			StreamUtils.copy(input, out);
		}
	}

	/**
	 * Moves the source file to the target, replacing it. Where renaming fails (another file system), the
	 * file is copied and the source deleted.
	 */
	public static void move(final File source, final File target) throws IOException {
		if (!source.renameTo(target)) {
			copy(source, target);
			delete(source);
		}
	}

	/**
	 * Deletes a file or a whole folder with its content. A missing file is no error.
	 *
	 * @throws IOException If a file or folder exists but cannot be deleted.
	 */
	public static void delete(final File file) throws IOException {
		final File[] children = file.listFiles();
		if (children != null) {
			for (final File child : children) {
				delete(child);
			}
		}

		if (!file.delete() && file.exists()) {
			throw new IOException("Unable to delete '" + file + "'.");
		}
	}

	/**
	 * Guesses the mime type from the file name's extension, e.g. "image/png" for "a.png".
	 *
	 * @return The mime type or null if it is unknown.
	 */
	public static String guessMimeType(final String fileName) {
		return URLConnection.guessContentTypeFromName(fileName);
	}

	private FileUtils() { }
}
