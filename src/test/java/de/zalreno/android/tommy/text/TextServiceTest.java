/*
 * Tests the text service, the text renderer and the styled-text parser as the component container
 * builds them. The tests cover rendering styled HTML to PNG images whose size follows from
 * millimetres and dpi, serving those images under the service's own schema, and rendering a cached
 * image again once it has been removed. They also cover storing and uploading production images,
 * cleaning, crop detection, dpi computation, turning CSS into spans, and the wait between threads
 * that render the same text. Rendering answers through a Handler on the main looper, so tests poll
 * with await, which idles that looper between tries. MONO, await and bytes are shared with
 * FontManagerTest.
 */
package de.zalreno.android.tommy.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Layout;
import android.text.Spannable;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;

import de.zalreno.android.commons.component.Components;
import de.zalreno.android.commons.progress.DefaultProgressMonitor;
import de.zalreno.android.commons.util.StreamUtils;
import de.zalreno.android.tommy.core.LocalFile;
import de.zalreno.android.tommy.core.TommyException;
import de.zalreno.android.tommy.core.cache.CacheService;
import de.zalreno.android.tommy.core.concurrent.ASyncManager;
import de.zalreno.android.tommy.core.concurrent.ASyncProcessor;
import de.zalreno.android.tommy.core.concurrent.ProcessMessage;
import de.zalreno.android.tommy.file.FileService;
import de.zalreno.android.tommy.file.FileStorageType;
import de.zalreno.android.tommy.file.remote.RemoteManager;
import de.zalreno.android.tommy.file.remote.RequestHandle;
import de.zalreno.simplepng.PngReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.remote.RemoteServer;

/**
 * The text service, renderer and parser as the container builds them.
 */
@RunWith(RobolectricTestRunner.class)
public class TextServiceTest {

    /**
     * The name under which the FontManager lists the asset font, as FontManagerTest checks.
     */
    static final String MONO = "DejaVu Sans Mono";
    /**
     * Red, centred text with one bold word at 4 mm; the red colour is what the first rendering
     * test counts pixels of.
     */
    private static final String TEXT = "<html style=\"font-size:4mm\"><p style=\"color:#ff0000;text-align:center\">Hello <span style=\"font-weight:bold\">world</span></p></html>";

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    private Application mApp;
    private TextService mService;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        Components.init(mApp);
        mService = Components.getComponents().getInstance(TextService.class);
    }

    /** Polls the condition (idling the main looper between tries) for up to 30 s. */
    static void await(Callable<Boolean> condition) throws Exception {
        // The deadline is checked only after a failed try, so a condition that is already true
        // returns at once.
        final long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) fail("Timed out");
            // Idling runs the messages posted to the main looper, which is how Handler callbacks
            // such as the rendering answer are delivered while this thread polls.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static byte[] bytes(InputStream in) throws IOException {
        // Both the given stream and the buffer are closed by try-with-resources, so callers pass a
        // fresh stream and do not close it themselves.
        try (InputStream input = in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            StreamUtils.copy(input, out);
            return out.toByteArray();
        }
    }

    private RenderingResult render(String text, float w, float h, float dpi, boolean production) throws Exception {
        // A one-element array lets the anonymous handler hand the message back to this method.
        final Message[] answer = new Message[1];
        mService.renderTextImage(text, w, h, dpi, production, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The message is copied because Android recycles a dispatched Message after
                // handleMessage returns, and its fields could then be cleared.
                answer[0] = Message.obtain(msg);
            }
        });
        await(() -> answer[0] != null);
        // A rendering error would show up as the result's exception, and every caller here expects
        // none.
        RenderingResult result = mService.obtainRenderingResult(answer[0]);
        assertNull(result.getException());
        return result;
    }

    @Test
    public void renderedTextIsDispatchedAsPngOfComputedSize() throws Exception {
        RenderingResult result = render(TEXT, 50, 20, 150, false);
        // The URL is the service's schema, then ://, then the text id.
        assertEquals(mService.getAcceptedSchema() + "://" + result.getTextId(), result.getUrl());

        byte[] png = bytes(mService.dispatchRequest(result.getUrl()).getInputStream());
        Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
        // 50 mm and 20 mm at 150 dpi.
        assertEquals(295, bitmap.getWidth());
        // The width is 50 / 25.4 x 150 ≈ 295.3 px and the height is 20 / 25.4 x 150 ≈ 118.1 px,
        // both as whole pixels.
        assertEquals(118, bitmap.getHeight());
        // Counts opaque, strongly red pixels; more than 20 shows that the red text was drawn,
        // whatever the exact glyph shapes are.
        int red = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int p = bitmap.getPixel(x, y);
                if (Color.alpha(p) == 255 && Color.red(p) > 200 && Color.green(p) < 50) red++;
            }
        }
        assertTrue("no text drawn", red > 20);
    }

    @Test
    public void missingImageIsRenderedAgainAndCleaningDropsEverything() throws Exception {
        RenderingResult result = render("<html><p>Again</p></html>", 30, 10, 100, false);
        // Removes the cached PNG for this text id from the "text-img" file cache, so the next
        // request cannot be served from it.
        Components.getComponents().getInstance(CacheService.class)
                .obtainFileCache("text-img", 1024).remove(result.getTextId());

        // The request still succeeds, so the image is rendered again: 30 mm at 100 dpi gives 30 /
        // 25.4 x 100 ≈ 118 px width.
        byte[] png = bytes(mService.dispatchRequest(result.getUrl()).getInputStream());
        assertEquals(118, new PngReader(new ByteArrayInputStream(png)).getInfo().getWidth());

        // After the thumbnail texts are cleaned, the image cannot be produced again, and the
        // request fails with error code 300.
        mService.cleanThumbnailTexts();
        try {
            mService.dispatchRequest(result.getUrl());
            fail("The cleaned text image was found.");
        } catch (TommyException expected) {
            assertEquals(300, expected.getErrorCode());
        }
    }

    @Test
    public void productionImageIsStoredAndUploaded() throws Exception {
        RenderingResult result = render(TEXT, 40, 15, 200, true);
        FileService files = Components.getComponents().getInstance(FileService.class);
        // Production images go to the file storage as unprotected files named
        // production-text-images/<id>.png.
        assertEquals(FileStorageType.UNPROTECTED, files.isFile("production-text-images/" + result.getTextId() + ".png"));
        // The production image is kept in the file storage, not in the image cache.
        byte[] image = bytes(mService.dispatchRequest(result.getUrl()).getInputStream());
        // 40 mm at 200 dpi gives 40 / 25.4 x 200 ≈ 315 px width.
        assertEquals(315, new PngReader(new ByteArrayInputStream(image)).getInfo().getWidth());

        RemoteServer server = new RemoteServer(mTmp.getRoot());
        server.start();
        try {
            Map<String, String> data = new HashMap<>();
            data.put("card", "front");
            // The upload is created with the header X-Card and the form field card, and it is
            // started separately through RemoteManager by its handle id; the test then waits until
            // the server has received it.
            RequestHandle handle = mService.createUpload(result.getTextId(), server.getUrl() + "upload",
                    Collections.singletonMap("X-Card", "7"), new HashMap<>(), data);
            Components.getComponents().getInstance(RemoteManager.class)
                    .start(handle.getId(), new DefaultProgressMonitor((monitor, msg) -> { }));
            await(() -> !server.getUploads().isEmpty());
            RemoteServer.Upload upload = server.getUploads().get(0);
            // Header names are looked up in lower case on the received upload.
            assertEquals("7", upload.headers.get("x-card"));
            assertEquals("front", new String(upload.parts.get("card"), "UTF-8"));
            boolean png = false;
            for (byte[] part : upload.parts.values()) {
                // A PNG begins with one byte followed by the letters PNG, so bytes 1 to 3 identify
                // the image among the uploaded parts.
                png |= part.length > 8 && part[1] == 'P' && part[2] == 'N' && part[3] == 'G';
            }
            assertTrue(png);
        } finally {
            server.stop();
        }
        // Cleaning the production texts removes the stored file, so isFile returns null for it.
        mService.cleanProductionTexts();
        assertNull(files.isFile("production-text-images/" + result.getTextId() + ".png"));
    }

    @Test
    public void isTextCroppedTellsFittingFromOverflowingText() throws Exception {
        String longText = "<html style=\"font-size:5mm\"><p>" + "many words that wrap " + "again and again and again</p><p>and more</p></html>";
        // 3 mm text in a 60x20 mm box fits, while 5 mm text wrapping over several lines in 30x8 mm
        // overflows.
        assertFalse(mService.isTextCropped("<html style=\"font-size:3mm\"><p>Fits</p></html>", 60, 20, 150));
        assertTrue(mService.isTextCropped(longText, 30, 8, 150));
    }

    @Test
    public void computeDpi() {
        // 50.8 mm is exactly two inches, so 600 pixels across it give 600 / 2 = 300 dpi.
        assertEquals(300f, mService.computeDpi(50.8f, 600), 0.01f);
    }

    @Test
    public void parserTurnsCssIntoSpans() throws Exception {
        FontManager fonts = Components.getComponents().getInstance(FontManager.class);
        FontManagerTest.awaitFont(fonts, MONO);
        TextInputParser<Spannable> parser = Components.getComponents().getInstance("IPLabsRtf2Spannable", TextInputParser.class);
        // The size factor 2 scales CSS sizes, so the 4 mm root font size becomes a size of 8
        // below.
        Spannable text = parser.parse("<html style=\"font-size:4mm\"><p style=\"text-align:right;line-height:6mm\">"
                + "<span style=\"color:#00ff00;font-family:'" + MONO + "'\">Mono</span> text</p></html>", 2f);
        assertEquals("Mono text", text.toString());

        FontsizeSpan size = text.getSpans(0, 9, FontsizeSpan.class)[0];
        assertEquals(8f, size.getSize(), 0.001f);
        // text-align:right is expected as ALIGN_OPPOSITE on "text", characters 5 to 9.
        assertEquals(Layout.Alignment.ALIGN_OPPOSITE, text.getSpans(5, 9, AlignmentSpan.class)[0].getAlignment());
        assertEquals(1, text.getSpans(5, 9, android.text.style.LineHeightSpan.class).length);
        // The colour and typeface spans cover only "Mono", characters 0 to 4; "text" at 5 to 9 has
        // no typeface span.
        ForegroundColorSpan color = text.getSpans(0, 4, ForegroundColorSpan.class)[0];
        assertEquals(0xFF00FF00, color.getForegroundColor());
        assertEquals(4, text.getSpanEnd(color));
        TypefaceSpan[] typefaces = text.getSpans(0, 4, TypefaceSpan.class);
        assertEquals(1, typefaces.length);
        assertEquals(MONO, typefaces[0].getFontFamily());
        assertEquals(0, text.getSpans(5, 9, TypefaceSpan.class).length);

        // An em line height is the root's font size times em, scaled once by the size factor: 1.5 x 4 mm x 2.
        Spannable em = parser.parse("<html style=\"font-size:4mm\"><p style=\"line-height:1.5em\">Em</p></html>", 2f);
        Paint.FontMetricsInt metrics = new Paint.FontMetricsInt();
        // The metrics start at zero, and only the distance descent - ascent is checked against the
        // line height.
        em.getSpans(0, 2, LineHeightSpan.class)[0].chooseHeight(em, 0, 2, 0, 0, metrics);
        assertEquals(12, metrics.descent - metrics.ascent);
    }

    private Thread runInThread(ProcessMessage message) {
        // Calls the service's ASyncProcessor run directly on a new thread, so the test, not a
        // worker, decides when and where it runs.
        Thread thread = new Thread(() -> ((ASyncProcessor) mService).run(message));
        thread.start();
        return thread;
    }

    @Test
    public void threadWaitingForConcurrentRenderingIsCountedOutAndWokenUp() throws Exception {
        // A rendering of text "t" is in progress (counted 1) while threads running the same text wait for it.
        Field refsField = TextServiceApi1.class.getDeclaredField("mProcessingTextsRefs");
        // The field is read by reflection so that the test can insert a counter that stands for a
        // rendering in progress.
        refsField.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<String, AtomicInteger> refs = (Map<String, AtomicInteger>) refsField.get(mService);
        AtomicInteger refCount = new AtomicInteger(1);
        refs.put("t", refCount);
        // The message carries the same text id "t", so running it finds the existing counter and
        // waits on it.
        ProcessMessage message = Components.getComponents().getInstance(ASyncManager.class).obtainMessage("TextService");
        Bundle bundle = new Bundle();
        bundle.putString("styledText", "<html><p>Wait</p></html>");
        bundle.putFloat("width", 30);
        bundle.putFloat("height", 10);
        bundle.putFloat("dpi", 100);
        bundle.putString("textId", "t");
        message.setBundle(bundle);
        message.setData(new Handler(Looper.getMainLooper()));

        Thread interrupted = runInThread(message);
        await(() -> interrupted.getState() == Thread.State.WAITING);
        interrupted.interrupt();
        interrupted.join();
        // The interrupted thread has to give back its share, leaving the count at 1, which belongs
        // to the rendering in progress.
        assertEquals(1, refCount.get());

        // The rendering finishes between the next thread's look-up of the counter and its lock on it.
        Method finished = TextServiceApi1.class.getDeclaredMethod("notifyRenderingFinished", String.class);
        finished.setAccessible(true);
        Thread late;
        // Holding the counter's monitor makes the new thread block on it after it has looked the
        // counter up, and finishing the rendering while it is blocked reproduces the race.
        synchronized (refCount) {
            late = runInThread(message);
            await(() -> late.getState() == Thread.State.BLOCKED);
            finished.invoke(mService, "t");
        }
        // The bounded join lets a thread that missed the finish show up as still alive after 30 s
        // instead of hanging the test.
        late.join(30000);
        assertFalse("The thread waits for a finished rendering.", late.isAlive());
        // Once the rendering has finished and the woken thread is done, no counter is left in the
        // map.
        assertTrue(refs.isEmpty());
    }

    @Test
    public void rendererWritesRgbAndAlphaPngs() throws Exception {
        TextRenderer renderer = Components.getComponents().getInstance(TextRenderer.class);
        ByteArrayOutputStream rgb = new ByteArrayOutputStream();
        ByteArrayOutputStream alpha = new ByteArrayOutputStream();
        // With the flag true as here, an RGB PNG and a separate grey alpha PNG are written; 30x10
        // mm at 100 dpi gives 30 / 25.4 x 100 ≈ 118 px by 10 / 25.4 x 100 ≈ 39 px.
        renderer.renderText("<html style=\"font-size:5mm\"><p>Alpha</p></html>", 30, 10, 100, true, rgb, alpha);

        PngReader rgbReader = new PngReader(new ByteArrayInputStream(rgb.toByteArray()));
        assertFalse(rgbReader.getInfo().hasAlpha());
        assertFalse(rgbReader.getInfo().isGrayscaled());
        assertEquals(118, rgbReader.getInfo().getWidth());
        assertEquals(39, rgbReader.getInfo().getHeight());
        PngReader alphaReader = new PngReader(new ByteArrayInputStream(alpha.toByteArray()));
        assertTrue(alphaReader.getInfo().isGrayscaled());
        assertFalse(alphaReader.getInfo().hasAlpha());
        // One row buffer is reused for all 39 rows, and bytes equal to 255 are counted as fully
        // opaque alpha samples.
        byte[] row = alphaReader.obtainImageRowBuffer();
        int opaque = 0;
        for (int y = 0; y < 39; y++) {
            alphaReader.readImageRowWithNoFilterByte(row);
            for (byte b : row) if ((b & 0xFF) == 255) opaque++;
        }
        assertTrue(opaque > 20);
    }
}
