/*
 * Tests the FontManager built by the container against the custom font in the test assets. It
 * checks that the manager lists the font with its style, display names and asset path, returns a
 * monospaced typeface for it, serves a CSS font list under its own schema, and picks up a new font
 * that an update installs. Fonts load in the background, so setUp and the update test poll through
 * awaitFont. awaitFont asks getFonts for the full list on each try, and JsonListBuilder and
 * fontsNamed turn that list into one JSON object per style, filtered by name. The helpers are
 * package-visible so that TextServiceTest can wait for the same font.
 */
package de.zalreno.android.tommy.text;

import static de.zalreno.android.tommy.text.TextServiceTest.MONO;
import static de.zalreno.android.tommy.text.TextServiceTest.await;
import static de.zalreno.android.tommy.text.TextServiceTest.bytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.graphics.Paint;
import android.graphics.Typeface;

import de.zalreno.android.commons.component.Components;
import de.zalreno.android.commons.progress.DefaultProgressMonitor;
import de.zalreno.android.tommy.core.TommyException;
import de.zalreno.android.tommy.file.UpdateHandler;
import de.zalreno.android.tommy.text.output.FontListOutputBuilder;
import de.zalreno.android.tommy.text.output.JsonFontOutputBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.remote.RemoteServer;

/**
 * The font manager with the custom font of the test assets (fonts/DejaVuSansMono.json).
 */
@RunWith(RobolectricTestRunner.class)
public class FontManagerTest {

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    private Application mApp;
    private FontManager mFonts;

    /** Collects every font style as JSON, one JsonFontOutputBuilder each. */
    static final class JsonListBuilder implements FontListOutputBuilder<List<JSONObject>> {
        /**
         * Filled by setFont once per style, and build returns this same list rather than a copy.
         */
        final List<JSONObject> mList = new ArrayList<>();

        @Override
        public List<JSONObject> build() {
            return mList;
        }

        @Override
        public void setFont(String name, boolean bold, boolean italic, Map<String, String> displayNames, String path) {
            // A fresh JsonFontOutputBuilder for each call, so each style gives its own JSON
            // object.
            JsonFontOutputBuilder one = new JsonFontOutputBuilder();
            one.setFont(name, bold, italic, displayNames, path);
            mList.add(one.build());
        }
    }

    /**
     * Builds the whole list on every call and keeps only styles whose name matches exactly, so an
     * empty result means the font is not registered yet.
     */
    static List<JSONObject> fontsNamed(FontManager fonts, String name) throws Exception {
        JsonListBuilder builder = new JsonListBuilder();
        fonts.getFonts(builder);
        List<JSONObject> named = new ArrayList<>();
        for (JSONObject font : builder.build()) {
            if (font.getString("name").equals(name)) named.add(font);
        }
        return named;
    }

    /** The fonts are loaded in the background; waits until the font is registered. */
    static void awaitFont(FontManager fonts, String name) throws Exception {
        await(() -> !fontsNamed(fonts, name).isEmpty());
    }

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        Components.init(mApp);
        mFonts = Components.getComponents().getInstance(FontManager.class);
        // Every test expects the asset font to be registered before it starts.
        awaitFont(mFonts, MONO);
    }

    /**
     * Compares the widths of a narrow and a wide string of equal length and treats equal widths as
     * monospaced. This separates the asset font from the default typeface.
     */
    private static boolean isMonospaced(Typeface typeface) {
        Paint paint = new Paint();
        paint.setTypeface(typeface);
        return paint.measureText("iiii") == paint.measureText("MMMM");
    }

    @Test
    public void customFontIsListedAndLoaded() throws Exception {
        List<JSONObject> styles = fontsNamed(mFonts, MONO);
        // A single entry means only the regular style exists, which is why the bold request below
        // must fail.
        assertEquals(1, styles.size());
        JSONObject regular = styles.get(0);
        assertEquals(false, regular.getBoolean("bold"));
        assertEquals(false, regular.getBoolean("italic"));
        assertEquals("DejaVu Sans Mono (Festbreite)", regular.getJSONObject("displayNames").getString("de"));
        assertEquals("file:///android_asset/files/fonts/DejaVuSansMono.ttf", regular.getString("path"));

        assertTrue(isMonospaced(mFonts.getTypeface(MONO, false, false)));
        assertTrue(!isMonospaced(mFonts.getTypeface("default", false, false)));
        // Asking for a style the font lacks must throw TommyException; if a typeface came back
        // instead, the test fails.
        try {
            mFonts.getTypeface(MONO, true, false);
            fail("The font has no bold style.");
        } catch (TommyException expected) {
        }
    }

    @Test
    public void dispatchRequestGivesCssFontList() throws Exception {
        // The URL is the manager's own schema followed by ://fonts.css, and the body is read whole
        // and decoded as UTF-8.
        String css = new String(bytes(mFonts.dispatchRequest(mFonts.getAcceptedSchema() + "://fonts.css").getInputStream()), "UTF-8");
        // The regular style has to appear as one @font-face block, with family, weight, style and
        // asset URL in exactly this text.
        assertTrue(css, css.contains("@font-face {\n  font-family: '" + MONO + "';\n  font-weight: normal;\n  font-style: normal;\n"
                + "  src: url('file:///android_asset/files/fonts/DejaVuSansMono.ttf');\n}\n"));
    }

    @Test
    public void fontsAreReloadedAfterAnUpdate() throws Exception {
        // The temporary root is handed to RemoteServer below, and the new font's description and
        // file are written under its fonts directory.
        File fontDir = new File(mTmp.getRoot(), "fonts");
        fontDir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(fontDir, "Second.json"))) {
            // The description gives only an italic file, so the new font is expected to be listed
            // as italic with that file's path.
            out.write("{\"name\":\"Second Mono\",\"displayNames\":{\"c\":\"Second Mono\"},\"italic\":\"SecondMono.ttf\"}".getBytes("UTF-8"));
        }
        try (OutputStream out = new FileOutputStream(new File(fontDir, "SecondMono.ttf"))) {
            // The file is a copy of the asset font, so the new font is monospaced too.
            out.write(bytes(mApp.getAssets().open("files/fonts/DejaVuSansMono.ttf")));
        }
        RemoteServer server = new RemoteServer(mTmp.getRoot());
        server.start();
        try {
            UpdateHandler update = Components.getComponents().getInstance(UpdateHandler.class);
            DefaultProgressMonitor monitor = new DefaultProgressMonitor((m, msg) -> { });
            String url = server.getUrl() + "update";
            // The update is prepared first, and perform is called only once the status has reached
            // PREPARED.
            update.prepare(url, new HashMap<>(), new HashMap<>(), monitor);
            await(() -> update.getStatus() == UpdateHandler.Status.PREPARED);
            update.perform(url, new HashMap<>(), new HashMap<>(), monitor);
            // The fonts are reloaded in the background, so the test waits until the new name is
            // listed.
            awaitFont(mFonts, "Second Mono");
        } finally {
            server.stop();
        }
        List<JSONObject> styles = fontsNamed(mFonts, "Second Mono");
        assertEquals(true, styles.get(0).getBoolean("italic"));
        assertNotEquals(-1, styles.get(0).getString("path").indexOf("fonts/SecondMono.ttf"));
        assertTrue(isMonospaced(mFonts.getTypeface("Second Mono", false, true)));
        // After the reload the asset font is still listed exactly once, neither dropped nor
        // duplicated.
        assertEquals(1, fontsNamed(mFonts, MONO).size());
    }
}
