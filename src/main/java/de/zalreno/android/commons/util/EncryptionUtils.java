package de.zalreno.android.commons.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hash helpers.
 */
public final class EncryptionUtils {

	/**
	 * Returns the MD5 digest of the UTF-8 bytes of the text as lower case hex string.
	 */
	public static String getMd5Hex(final String text) {
		try {
			final MessageDigest digest = MessageDigest.getInstance("MD5");
			return ConversionUtils.encodeHex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
		}
		catch (final NoSuchAlgorithmException e) {
			// MD5 is a mandatory algorithm of every Java platform.
			throw new IllegalStateException(e);
		}
	}

	private EncryptionUtils() { }
}
