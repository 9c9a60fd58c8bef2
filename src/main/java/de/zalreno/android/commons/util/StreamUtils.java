package de.zalreno.android.commons.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers.
 */
public final class StreamUtils {

	/**
	 * Copies everything the input delivers into the output. Neither stream is closed.
	 *
	 * @return The number of bytes copied.
	 */
	public static long copy(final InputStream input, final OutputStream output) throws IOException {
		final byte[] buffer = new byte[8 * 1024];
		long count = 0;
		int read;
		while ((read = input.read(buffer)) != -1) {
			output.write(buffer, 0, read);
			count += read;
		}
		return count;
	}

	private StreamUtils() { }
}
