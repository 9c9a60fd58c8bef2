/*
 * Loads a properties resource next to this class once, at construction, and serves its values by
 * key as trimmed strings, ints or comma-separated lists. Every typed getter goes through
 * getString, so a missing key raises IllegalArgumentException in each of them.
 */
package de.zalreno.android.tommy.core.config;

import de.zalreno.android.commons.component.Component;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.inject.Singleton;

/**
 * The settings of the tommy services, read from the class path resource
 * {@code de/zalreno/android/tommy/core/config/settings.properties}. A missing key throws an
 * {@link IllegalArgumentException}; list values are separated by commas.
 */
@Component
@Singleton
public class Configuration {

    private static final String SETTINGS_FILE = "settings.properties";

    private final Properties mProperties;

    /**
     * getResourceAsStream resolves the name relative to this class's package; a null stream means
     * the resource is absent and is raised as IOException, so construction fails rather than
     * yielding empty settings.
     */
    Configuration() throws IOException {
        mProperties = new Properties();
        try (InputStream in = Configuration.class.getResourceAsStream(SETTINGS_FILE)) {
            if (in == null) {
                throw new IOException("Settings file not found: " + SETTINGS_FILE);
            }
            mProperties.load(in);
        }
    }

    public String getString(final String key) throws IllegalArgumentException {
        final String value = mProperties.getProperty(key);
        if (value == null) {
            throw new IllegalArgumentException("Setting not found: " + key);
        }
        return value.trim();
    }

    public int getInt(final String key) throws IllegalArgumentException {
        return Integer.parseInt(getString(key));
    }

    public List<String> getStrings(final String key) throws IllegalArgumentException {
        final List<String> values = new ArrayList<>();
        // Each piece is trimmed, so "1, 2" gives ["1", "2"]; an empty value gives one empty
        // string.
        for (final String value : getString(key).split(",")) {
            values.add(value.trim());
        }
        return values;
    }

    public List<Integer> getIntegers(final String key) throws IllegalArgumentException {
        final List<Integer> values = new ArrayList<>();
        // Relies on the trimming in getStrings; a non-numeric piece throws NumberFormatException,
        // itself an IllegalArgumentException.
        for (final String value : getStrings(key)) {
            values.add(Integer.valueOf(value));
        }
        return values;
    }
}
