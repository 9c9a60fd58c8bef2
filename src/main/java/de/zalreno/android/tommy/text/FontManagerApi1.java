/*
 * Builds a catalogue of font families from TrueType files in fixed system directories and from
 * JSON definitions under the app's "fonts" resource directory, then serves it as Android Typefaces
 * or as a CSS font list. Each family is held as a JSON object with its name, localized display
 * names and one path per style (regular, bold, italic, bold italic). A background reload fills the
 * catalogue at construction and again after every finished update, and each read and rebuild is
 * synchronized on the instance so that a listing or lookup never sees a catalogue that is only
 * partly rebuilt. Loaded Typefaces are cached per family and style until the next reload clears
 * them.
 */
package de.zalreno.android.tommy.text;

import android.app.Application;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.Log;

import de.zalreno.android.commons.component.ApiVersion;
import de.zalreno.android.commons.component.Component;
import de.zalreno.android.commons.util.StreamUtils;
import de.zalreno.android.tommy.core.LocalFile;
import de.zalreno.android.tommy.core.TommyException;
import de.zalreno.android.tommy.core.TommyRuntimeException;
import de.zalreno.android.tommy.core.config.Configuration;
import de.zalreno.android.tommy.file.FileService;
import de.zalreno.android.tommy.file.FileStorageType;
import de.zalreno.android.tommy.file.UpdateFinishedListener;
import de.zalreno.android.tommy.file.UpdateHandler;
import de.zalreno.android.tommy.text.output.CssFontListOutputBuilder;
import de.zalreno.android.tommy.text.output.FontListOutputBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONObject;

/**
 * Registered as the FontManager component for API version 1 and kept as a single instance, so its
 * catalogue and typeface cache are shared by all callers.
 */
@ApiVersion(1)
@Component(FontManager.class)
@Singleton
public class FontManagerApi1 implements FontManager, UpdateFinishedListener {
    private static final String TAG = "FontManager";

    private static final String FONT_RES_DIR = "fonts";
    private static final String[] SYSTEM_FONT_DIRS = { "/system/fonts", "/system/font", "/data/fonts" };

    private static final String JSON_NAME = "name";
    private static final String JSON_DISPLAY_NAMES = "displayNames";
    private static final String JSON_DEFAULT_LANGUAGE = "c";
    private static final String JSON_ITALIC = "italic";
    private static final String JSON_BOLD = "bold";
    private static final String JSON_BOLD_ITALIC = "boldItalic";
    private static final String JSON_REGULAR = "regular";

    /**
     * Held weakly, so this singleton does not keep the Application reachable;
     * getCheckedApplication fails once it has been collected.
     */
    private final WeakReference<Application> mApp;
    private final FileService mFileService;
    /**
     * Family name to JSON definition; a later registration under the same name replaces the
     * earlier one, so custom definitions loaded after system fonts win.
     */
    private final HashMap<String, JSONObject> mFontDefs;
    /**
     * Typeface cache keyed by getCacheKey, filled lazily by getTypeface and emptied by reload.
     */
    private final HashMap<String, Typeface> mTypefaces;
    /**
     * Read once from configuration and returned unchanged by getAcceptedSchema.
     */
    private final String mUrlSchema;
    /**
     * Regular expressions a system font name must not match; custom JSON definitions are not
     * checked against it.
     */
    private final List<String> fontBlackList;

    @Inject
    FontManagerApi1(Application application, Configuration config, FileService fileService,
                    UpdateHandler updateHandler) throws TommyRuntimeException {
        mApp = new WeakReference<>(application);
        mFileService = fileService;
        mFontDefs = new HashMap<>();
        mTypefaces = new HashMap<>();
        mUrlSchema = config.getString("pgx_FontApi_UrlSchema");
        // Set before the reload below, which reads it on its background thread.
        this.fontBlackList = createBlacklist();
        // Runs on a background thread, so the constructor returns before any font is registered;
        // calls made before the task starts see an empty catalogue, and calls made during it wait
        // on the lock.
        reloadAsync();
        updateHandler.addUpdateFinishedListener(this);
    }

    protected final Application getCheckedApplication() throws IllegalStateException {
        Application app = mApp.get();
        if (app == null) throw new IllegalStateException("The application is not avaialble.");
        return app;
    }

    /**
     * The key joins name and Typeface style constant, so a bold italic "Serif" is stored as
     * "Serif@3".
     */
    private String getCacheKey(String fontName, int style) {
        return fontName + "@" + style;
    }

    /**
     * Scans each system directory for .ttf files, reads the family name from inside the file and
     * records the file under the style the loaded Typeface reports.
     */
    private void registerSystemFonts() {
        Log.i(TAG, "Register system fonts");

        FileFilter filter = new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.getName().toLowerCase().endsWith(".ttf");
            }
        };

        for (String systemFontDir : SYSTEM_FONT_DIRS) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Scan system directory for fonts: " + systemFontDir);
            }

            File dir = new File(systemFontDir);
            // Directories missing on a device are skipped, so only the ones that exist contribute
            // fonts.
            if (!dir.isDirectory()) continue;

            File[] files = dir.listFiles(filter);

            // listFiles returns null on an I/O error, which is treated like an empty directory.
            if(files == null) continue;

            for (File file : files) {
                try {
                    String fontName = TTFUtils.getTtfFontName(file);
                    if(fontName == null) {
                        // Thrown only to reach the catch below, so an unnamed file is logged and
                        // skipped like any other unreadable one.
                        throw new TommyRuntimeException("Unable to parse font name.");
                    }

                    if(isFontOnBlackList(fontName)) {
                        if (Log.isLoggable(TAG, Log.DEBUG))
                            Log.d(TAG, "Font excluded (on blacklist): " + fontName);
                        continue;
                    }

                    Typeface typeface = Typeface.createFromFile(file);

                    // Several files of one family, such as a regular and a bold file, merge into
                    // one definition; a second file with the same family and style overwrites the
                    // first path.
                    JSONObject fontDef;
                    if (mFontDefs.containsKey(fontName)) {
                        fontDef = mFontDefs.get(fontName);
                    } else {
                        fontDef = new JSONObject();
                        fontDef.put(JSON_NAME, fontName);

                        JSONObject displayNames = new JSONObject();
                        fontDef.put(JSON_DISPLAY_NAMES, displayNames);
                        // The family name doubles as the display name under the default-language
                        // key, as system files carry no translations.
                        displayNames.put(JSON_DEFAULT_LANGUAGE, fontName);

                        mFontDefs.put(fontName, fontDef);
                    }

                    String path = file.getAbsolutePath();

                    // I hope the style is properly detected in the TTF file...
                    if(typeface.isBold()) {
                        if(typeface.isItalic()) {
                            fontDef.put(JSON_BOLD_ITALIC, path);
                        } else {
                            fontDef.put(JSON_BOLD, path);
                        }
                    } else if (typeface.isItalic()) {
                        fontDef.put(JSON_ITALIC, path);
                    } else {
                        fontDef.put(JSON_REGULAR, path);
                    }

                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "Register system font: " + fontName);
                    }
                } catch (Exception ex) {
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "Unable to read font '" + file + ": " + ex.getMessage(), ex);
                    } else {
                        Log.d(TAG, "Unable to read font '" + file + ": " + ex.getMessage());
                    }
                }
            }
        }
    }

    private boolean isFontOnBlackList(String fontName) {
        // String.matches needs the whole name to match, hence the leading and trailing ".*";
        // "(?i)" makes the word case-insensitive, so "SAMSUNG Sans" matches the third pattern.
        for (String pattern : fontBlackList) {
            if(fontName.matches(pattern)) return true;
        }
        return false;
    }

    private List<String>createBlacklist () {
        List<String> blacklist = new ArrayList<>();
        blacklist.add(".*(?i)clock(?-i).*");
        blacklist.add(".*(?i)noto sans(?-i).*");
        blacklist.add(".*(?i)samsung(?-i).*");
        blacklist.add(".*(?i)snum(?-i).*");
        blacklist.add(".*(?i)sec(?-i).*");
        return blacklist;
    }

    /**
     * Reads every JSON definition in the fonts directory and stores it whole under its "name"
     * value; its style entries hold paths relative to that directory.
     */
    private void registerCustomFonts() {
        Iterator<String> iterator;
        try {
            iterator = mFileService.listFiles(FONT_RES_DIR, ".*\\.json").iterator();
        } catch (Exception ex) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Unable to read font definitions: " + ex.getMessage(), ex);
            } else {
                Log.d(TAG, "Unable to read font definition: " + ex.getMessage());
            }
            return;
        }

        // Both hasNext and next sit inside a try because the file service's iteration may fail;
        // such a failure stops the scan, while a failure in one definition only skips that file.
        while (true) {
            String fontDefFile;
            try {
                if (!iterator.hasNext()) return;
                fontDefFile = iterator.next();
            } catch (Exception ex) {
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "Unable to read font definitions: " + ex.getMessage(), ex);
                } else {
                    Log.d(TAG, "Unable to read font definition: " + ex.getMessage());
                }
                return;
            }

            try (LocalFile localFile = mFileService.read(FONT_RES_DIR + "/" + fontDefFile);
                 InputStream input = localFile.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                StreamUtils.copy(input, output);
                // The bytes are decoded with the platform default charset; a definition without
                // "name" throws and is skipped.
                JSONObject fontDef = new JSONObject(new String(output.toByteArray()));
                String fontName = fontDef.getString(JSON_NAME);
                mFontDefs.put(fontName, fontDef);

                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "Register custom font: " + fontName);
                }
            } catch (Exception ex) {
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "Unable to read font definition '" + fontDefFile + ": " + ex.getMessage(), ex);
                } else {
                    Log.d(TAG, "Unable to read font definition '" + fontDefFile + ": " + ex.getMessage());
                }
            }
        }
    }

    @Override
    public synchronized void reload() throws TommyException {
        // Clearing and re-registering happen under the same lock as getFonts and getTypeface, so
        // readers never see a half-built list. The loaded typefaces go too, so changed or removed
        // fonts are loaded again from the new definitions.
        mFontDefs.clear();
        mTypefaces.clear();
        // System fonts go first so that a custom definition with the same family name replaces the
        // system entry.
        registerSystemFonts();
        registerCustomFonts();
    }

    private void reloadAsync() {
        new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... args) {
                try {
                    reload();
                } catch (TommyException ex) {
                    Log.e(TAG, "Error while loading fonts", ex);
                }
                return null;
            }
        }.execute();
    }

    @Override
    public synchronized void getFonts(FontListOutputBuilder<?> outputBuilder) throws IllegalArgumentException, TommyException {
        // Each family is handed to the builder once per style it defines, each with its display
        // names and absolute path.
        if (outputBuilder == null) throw new IllegalArgumentException("The output builder is null.");

        for (JSONObject def : mFontDefs.values()) {
            try {
                String name = def.getString(JSON_NAME);
                JSONObject displayNamesJson = def.getJSONObject(JSON_DISPLAY_NAMES);
                Map<String, String> displayNamesMap = new HashMap<>();

                for (Iterator<String> iterator = displayNamesJson.keys(); iterator.hasNext();) {
                    String locale = iterator.next();
                    displayNamesMap.put(locale, displayNamesJson.getString(locale));
                }

                boolean hasRegular = def.has(JSON_REGULAR);
                boolean hasBold = def.has(JSON_BOLD);
                boolean hasItalic = def.has(JSON_ITALIC);
                boolean hasBoldItalic = def.has(JSON_BOLD_ITALIC);

                // A family with no style keys produces no output at all.
                if (hasRegular) {
                    outputBuilder.setFont(name, false, false, displayNamesMap, getFontPath(name, false, false));
                }

                if (hasBold) {
                    outputBuilder.setFont(name, true, false, displayNamesMap, getFontPath(name, true, false));
                }

                if (hasItalic) {
                    outputBuilder.setFont(name, false, true, displayNamesMap, getFontPath(name, false, true));
                }

                if (hasBoldItalic) {
                    outputBuilder.setFont(name, true, true, displayNamesMap, getFontPath(name, true, true));
                }
            } catch (Exception ex) {
                // Any broken definition, such as one without display names or whose path cannot be
                // resolved, aborts the whole listing, leaving whatever the builder received so
                // far.
                throw new TommyException("Error while reading font definition: " + def, ex);
            }
        }
    }

    @Override
    public synchronized Typeface getTypeface(String fontFamily, boolean bold, boolean italic) throws IllegalArgumentException, TommyException {
        if (fontFamily == null) throw new IllegalArgumentException("The font name is null.");

        // "default" bypasses the catalogue and returns the platform default in the requested
        // style, without caching.
        if(fontFamily.equals("default")) {
            return Typeface.defaultFromStyle(getStyle(bold, italic));
        }

        String cacheKey = getCacheKey(fontFamily, getStyle(bold, italic));

        // loadTypeface throws instead of returning on failure, so nothing is cached for a failed
        // lookup and the next call tries again.
        if (!mTypefaces.containsKey(cacheKey)) {
            mTypefaces.put(cacheKey, loadTypeface(fontFamily, bold, italic));
        }

        return mTypefaces.get(cacheKey);
    }

    /**
     * Resolves the path for the style, then chooses how to load it: system paths directly from the
     * file, custom ones from assets or from app data depending on where the file service finds
     * them.
     */
    private Typeface loadTypeface(String fontFamily, boolean bold, boolean italic) throws TommyException {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Load font: name=" + fontFamily + "; bold=" + bold + "; italic:=" + italic);
        }

        String fontPath;
        try {
            fontPath = getFontPath(fontFamily, bold, italic);
        } catch (Exception ex) {
            throw new TommyException("Cannot load font '" + fontFamily + "' for style (bold: " + bold + "; italic: " + italic + ").", ex);
        }

        for (String systemFontDir : SYSTEM_FONT_DIRS) {
            if (fontPath.startsWith(systemFontDir)) {
                try {
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "Load system font '" + fontFamily + "' for style (bold: " + bold + "; italic: " + italic + "): " + fontPath);
                    }
                    return Typeface.createFromFile(fontPath);
                } catch (Exception ex) {
                    throw new TommyException("Cannot load font '" + fontFamily + "' for style (bold: " + bold + "; italic: " + italic + ").", ex);
                }
            }
        }

        try {
            // The part from "fonts/" onward is the path the file service knows; if "fonts/" is
            // absent, substring(-1) throws and the catch below wraps it.
            String relativeFontPath = fontPath.substring(fontPath.indexOf("fonts/"));
            FileStorageType fileStorageType = mFileService.isFile(relativeFontPath);

            if (fileStorageType == FileStorageType.APPLICATION) {
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "Load custom font '" + fontFamily + "' for style (bold: " + bold + "; italic: " + italic + ") from assets: " + fontPath);
                }
                return Typeface.createFromAsset(getCheckedApplication().getAssets(), fontPath.substring(22));
            } else {
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "Load custom font '" + fontFamily + "' for style (bold: " + bold + "; italic: " + italic + ") from application data: " + fontPath);
                }
                return Typeface.createFromFile(fontPath);
            }
        } catch (Exception ex) {
            throw new TommyException("Cannot load font '" + fontFamily + "' for style (bold: " + bold + "; italic: " + italic + ").", ex);
        }
    }

    /**
     * Looks up the stored path for the exact style requested; there is no fallback to another
     * style, so a family with only a regular file fails for bold.
     */
    private String getFontPath(String fontFamily, boolean bold, boolean italic) throws TommyException, FileNotFoundException {
        JSONObject fontDef = mFontDefs.get(fontFamily);
        if (fontDef == null) {
            throw new TommyException("Font '" + fontFamily + "' not found.");
        }

        String fontPath;

        try {
            if (bold) {
                if (italic) {
                    fontPath = fontDef.getString(JSON_BOLD_ITALIC);
                } else {
                    fontPath = fontDef.getString(JSON_BOLD);
                }
            } else if (italic) {
                fontPath = fontDef.getString(JSON_ITALIC);
            } else {
                fontPath = fontDef.getString(JSON_REGULAR);
            }
        } catch (Exception ex) {
            throw new TommyException("Font '" + fontFamily + "' for style (bold: " + bold + "; italic: " + italic + ") not found.", ex);
        }

        // Paths under a system font directory were stored absolute by registerSystemFonts and are
        // returned as they are.
        for (String systemFontDir : SYSTEM_FONT_DIRS) {
            if (fontPath.startsWith(systemFontDir)) {
                return fontPath;
            }
        }

        // Anything else comes from a custom definition, so "MyFont-Regular.ttf" becomes
        // "fonts/MyFont-Regular.ttf" and is turned into an absolute path by the file service.
        String fullFontPath = FONT_RES_DIR + "/" + fontPath;
        return mFileService.getAbsolutePath(fullFontPath);
    }

    /**
     * Maps the two flags onto the Typeface style constants used in cache keys and for the default
     * typeface.
     */
    private int getStyle(boolean bold, boolean italic) {
        if(italic) {
            if(bold) {
                return Typeface.BOLD_ITALIC;
            } else {
                return Typeface.ITALIC;
            }
        } else {
            if(bold) {
                return Typeface.BOLD;
            } else {
                return Typeface.NORMAL;
            }
        }
    }

    @Override
    public String getAcceptedSchema() {
        return mUrlSchema;
    }

    @Override
    public LocalFile dispatchRequest(String requestedFile) throws IllegalArgumentException, IOException, TommyException {
        // The requested file name is not consulted: every request gets the CSS list of all fonts,
        // built under the same lock as getFonts.
        CssFontListOutputBuilder cssOutputBuilder = new CssFontListOutputBuilder();
        getFonts(cssOutputBuilder);
        byte[] css = cssOutputBuilder.build();
        return new LocalFile(new ByteArrayInputStream(css), "text/plain", css.length);
    }

    @Override
    public void onUpdateFinished() {
        // Fonts may have changed with the update, so the catalogue and cache are rebuilt in the
        // background.
        reloadAsync();
    }
}
