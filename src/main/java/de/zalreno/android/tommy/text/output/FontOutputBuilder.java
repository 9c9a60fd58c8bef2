package de.zalreno.android.tommy.text.output;

import java.util.Map;

/**
 * Builds an output of the fonts handed to it, one style of one font per setFont() call.
 *
 * @param <T> the type of the output.
 */
public interface FontOutputBuilder<T> {

	/**
	 * Returns the output.
	 *
	 * @return the output of the fonts set so far.
	 */
	T build();

	/**
	 * Hands over one style of a font.
	 *
	 * @param name         the font family name.
	 * @param bold         {@code true} for the bold style.
	 * @param italic       {@code true} for the italic style.
	 * @param displayNames the display names by language ("c" is the default).
	 * @param path         the absolute path of the font file.
	 */
	void setFont(String name, boolean bold, boolean italic, Map<String, String> displayNames, String path);
}
