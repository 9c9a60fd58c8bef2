package de.zalreno.android.tommy.text;

import android.graphics.Typeface;

import de.zalreno.android.tommy.core.LocalFile;
import de.zalreno.android.tommy.core.TommyException;
import de.zalreno.android.tommy.text.output.FontListOutputBuilder;

import java.io.IOException;

/**
 * Manages the fonts: the system fonts of the device and the custom fonts defined by
 * {@code fonts/*.json} files.
 */
public interface FontManager {

    /**
     * Registers the system and custom fonts again.
     *
     * @throws TommyException if the fonts cannot be registered.
     */
    void reload() throws TommyException;

    /**
     * Hands every style of every registered font to the output builder.
     *
     * @param outputBuilder the output builder.
     * @throws IllegalArgumentException if the output builder is null.
     * @throws TommyException           if a font definition is invalid.
     */
    void getFonts(FontListOutputBuilder<?> outputBuilder) throws IllegalArgumentException, TommyException;

    /**
     * Returns the typeface of a font family and style; "default" gives the platform's default.
     *
     * @param fontFamily the font family.
     * @param bold       {@code true} for bold.
     * @param italic     {@code true} for italic.
     * @return the typeface.
     * @throws IllegalArgumentException if the font family is null.
     * @throws TommyException           if the font or its style is unknown or cannot be loaded.
     */
    Typeface getTypeface(String fontFamily, boolean bold, boolean italic) throws IllegalArgumentException, TommyException;

    /**
     * Returns the URL schema of the CSS font list.
     *
     * @return the schema, without "://".
     */
    String getAcceptedSchema();

    /**
     * Returns the CSS font list ({@code @font-face} rules) of the registered fonts.
     *
     * @param requestedFile the requested URL.
     * @return the CSS.
     * @throws IllegalArgumentException for an invalid URL.
     * @throws IOException              if the list cannot be written.
     * @throws TommyException           if a font definition is invalid.
     */
    LocalFile dispatchRequest(String requestedFile) throws IllegalArgumentException, IOException, TommyException;
}
