package de.zalreno.android.commons.util;

import java.util.Arrays;
import java.util.List;

/**
 * String helpers.
 */
public final class StringUtils {

	private static final String CSV_SEPARATOR = ",";

	/**
	 * @return True for null or a string of length 0.
	 */
	public static boolean isEmpty(final String value) {
		return value == null || value.length() == 0;
	}

	/**
	 * @return True for null or a string holding only whitespace.
	 */
	public static boolean isBlank(final String value) {
		return value == null || value.trim().length() == 0;
	}

	/**
	 * Joins the values with commas: {"a", "b"} gives "a,b". The values must not contain a comma.
	 */
	public static String toCsvString(final String[] values) {
		return String.join(CSV_SEPARATOR, values);
	}

	/**
	 * Splits a comma separated string, the reverse of {@link #toCsvString(String[])}: "a,b" gives ["a", "b"].
	 */
	public static List<String> fromCsvString(final String csv) {
		return Arrays.asList(csv.split(CSV_SEPARATOR, -1));
	}

	/**
	 * Creates the SQL place holders for count values: 3 gives "?, ?, ?".
	 */
	public static String createPlaceHolderString(final int count) {
		final StringBuilder buffer = new StringBuilder();
		for (int i = 0; i < count; i++) {
			if (i > 0) {
				buffer.append(", ");
			}
			buffer.append('?');
		}
		return buffer.toString();
	}

	private StringUtils() { }
}
