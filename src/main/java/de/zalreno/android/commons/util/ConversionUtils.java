package de.zalreno.android.commons.util;

/**
 * Conversions between binary data and its hexadecimal string form.
 */
public final class ConversionUtils {

	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	/**
	 * Encodes the bytes as lower case hex string, two characters per byte.
	 */
	public static String encodeHex(final byte[] data) {
		final char[] result = new char[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			result[2 * i] = HEX_DIGITS[(data[i] >> 4) & 0x0f];
			result[2 * i + 1] = HEX_DIGITS[data[i] & 0x0f];
		}
		return new String(result);
	}

	/**
	 * Decodes a hex string (upper or lower case) into its bytes.
	 *
	 * @throws IllegalArgumentException If the string has an odd length or a character that is no hex digit.
	 */
	public static byte[] decodeHex(final String hex) throws IllegalArgumentException {
		if (hex.length() % 2 != 0) {
			throw new IllegalArgumentException("Odd number of hex digits: " + hex);
		}

		final byte[] result = new byte[hex.length() / 2];
		for (int i = 0; i < result.length; i++) {
			final int high = Character.digit(hex.charAt(2 * i), 16);
			final int low = Character.digit(hex.charAt(2 * i + 1), 16);
			if (high < 0 || low < 0) {
				throw new IllegalArgumentException("Invalid hex digit in: " + hex);
			}
			result[i] = (byte)((high << 4) | low);
		}
		return result;
	}

	private ConversionUtils() { }
}
