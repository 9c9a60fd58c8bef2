/*
 * Checks that the settings give a non-empty value for every key the main sources read. It scans
 * all .java files under src/main/java for quoted string literals that start with pgx_ and asks
 * Configuration for each one. It then reads a few keys through the typed getters and expects an
 * IllegalArgumentException for an unknown key.
 */
package de.zalreno.android.tommy.core.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import de.zalreno.android.commons.component.Components;
import de.zalreno.android.tommy.picture.scaler.ResampleScalerApi1;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {

    @Test
    public void settingsFileGivesEveryKeyTheCodeReads() throws Exception {
        Components.init(RuntimeEnvironment.getApplication());
        final Configuration config = Components.getComponents().getInstance(Configuration.class);

        final TreeSet<String> keys = new TreeSet<>();
        // Captures the key without its quotes, so the literal "pgx_Foo" in a source file yields
        // pgx_Foo; only word characters after the prefix are matched.
        final Pattern key = Pattern.compile("\"(pgx_\\w+)\"");
        final List<Path> sources;
        try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
            sources = files.filter(p -> p.toString().endsWith(".java")).collect(Collectors.toList());
        }
        for (Path source : sources) {
            final Matcher m = key.matcher(new String(Files.readAllBytes(source), "UTF-8"));
            while (m.find()) {
                keys.add(m.group(1));
            }
        }
        // Guards against a wrong working directory or pattern, which would find no keys and let
        // the loop below pass without checking anything.
        assertFalse(keys.isEmpty());
        for (String k : keys) {
            assertFalse(k, config.getString(k).isEmpty());
        }

        assertEquals(Arrays.asList("image/jpeg", "image/png"), config.getStrings("pgx_PictureApi_SupportedMimeTypes"));
        assertEquals(Arrays.asList(64, 128, 256, 512, 1024), config.getIntegers("pgx_PictureApi_DimensionLevels"));
        config.getInt("pgx_TextApi_ImgFileCacheSize");
        // valueOf throws if the configured value names no constant of the enum, so this checks the
        // value as well as its presence.
        ResampleScalerApi1.Type.valueOf(config.getString("pgx_PictureApi_Scaler_Resample_Type"));
        try {
            config.getString("pgx_Missing");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
