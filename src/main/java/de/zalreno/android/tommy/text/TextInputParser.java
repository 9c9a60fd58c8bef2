package de.zalreno.android.tommy.text;

import de.zalreno.android.tommy.core.TommyException;

/**
 * Interface for an implementation able to parse a raw text source input and return the correct
 * result class.
 *
 * @param <T> the expected result class.
 */
public interface TextInputParser<T> {

    /**
     * Parse the given text and returns the result class.
     *
     * @param text       the raw text source.
     * @param textPixels the number of pixels of the text, considering DPI and the original text.
     *                   Useful to render the correct interline where available.
     * @return the result class.
     * @throws TommyException if the parsing fails.
     */
    T parse(String text, float textPixels) throws TommyException;

}
