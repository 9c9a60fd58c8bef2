package de.zalreno.android.tommy.text;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.text.Layout;
import android.text.Spannable;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import de.zalreno.android.commons.component.ApiVersion;
import de.zalreno.android.commons.component.Component;
import de.zalreno.android.tommy.core.MemoryManager;
import de.zalreno.android.tommy.core.TommyException;
import de.zalreno.simplepng.AlphaSplittedPngWriter;
import de.zalreno.simplepng.DefaultPngWriter;
import de.zalreno.simplepng.PngInfo;
import de.zalreno.simplepng.PngWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.zip.Deflater;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

/**
 * {@code TextRenderer} implementation using Android API Level 1 classes.<br>
 * As per the view, it also renders the text with a padding/margin, just to be sure to have enough
 * space in the final image to display the text.
 */
@SuppressWarnings("unused")
@ApiVersion(1)
@Singleton
@Component(TextRenderer.class)
public class TextRendererApi1 implements TextRenderer {

    private static final String TAG = "TextRenderer";

    private final WeakReference<Application> mApp;
    private final TextInputParser<Spannable> mParser;
    private final MemoryManager mMemManager;

    private static final float PADDING = 2;

    @Inject
    TextRendererApi1(@Named("IPLabsRtf2Spannable") TextInputParser<Spannable> parser,
            Application app, MemoryManager memManager) {
        this.mParser = parser;
        this.mApp = new WeakReference<>(app);
        this.mMemManager = memManager;
    }

    /**
     * Returns the application instance or throws an {@code IllegalStateException} if the
     * application reference is not available anymore.
     *
     * @return the application instance.
     * @throws IllegalStateException if the application instance is not available.
     */
    protected final Application getCheckedApplication() throws IllegalStateException {
        // The application is held weakly; once it has been collected, callers get an
        // IllegalStateException.
        final Application app = mApp.get();
        if (app == null) {
            throw new IllegalStateException("The application is not avaialble.");
        }
        return app;
    }

    /*
     * (non-Javadoc)
     *
     * @see de.zalreno.android.tommy.text.TextRenderer#renderText(java.lang.String, float, float,
     * float, boolean, java.io.OutputStream)
     */
    @Override
    public void renderText(final String inputText, float width, float height, float dpi,
            boolean production, OutputStream output) throws IllegalArgumentException, TommyException {
        if (output == null) {
            throw new IllegalArgumentException("The output stream is null.");
        }
        // With no alpha stream, render writes a single PNG that includes the alpha channel.
        render(inputText, width, height, dpi, production, output, null);
    }

    /*
     * (non-Javadoc)
     *
     * @see de.zalreno.android.tommy.text.TextRenderer#renderText(java.lang.String,
     * float, float, float, boolean, java.io.OutputStream, java.io.OutputStream)
     */
    @Override
    public void renderText(final String inputText, float width, float height, float dpi,
            boolean production, OutputStream rgbOutput, OutputStream alphaOutput)
            throws IllegalArgumentException, TommyException {
        if (rgbOutput == null) {
            throw new IllegalArgumentException("The RGB output stream is null.");
        }
        if (alphaOutput == null) {
            throw new IllegalArgumentException("The alpha output stream is null.");
        }
        render(inputText, width, height, dpi, production, rgbOutput, alphaOutput);
    }

    /**
     * Renders the text.
     *
     * @param inputText the text in input.
     * @param width     the width in millimeters.
     * @param height    the height in millimeters.
     * @param dpi       the DPI resolution.
     * @param production {@code true} if the card is production, {@code false} if only for display.
     * @param rgbOutput the RGB output stream. It won't be closed by this method.
     * @param alphaOutput the alpha output stream, or {@code null}. It won't be closed by this method.
     * @throws IllegalArgumentException For invalid input parameters.
     * @throws TommyException           If any error occurs during the rendering.
     * @see #renderText(String, float, float, float, boolean, OutputStream, OutputStream)
     */
    private void render(final String inputText, float width, float height, float dpi,
            boolean production, OutputStream rgbOutput, OutputStream alphaOutput)
            throws IllegalArgumentException, TommyException {
        // Arguments are checked before the try, so invalid input surfaces as
        // IllegalArgumentException. Everything thrown later, runtime exceptions included, is
        // wrapped in a TommyException with code 320.
        if (inputText == null) {
            throw new IllegalArgumentException("The text input is null.");
        }
        if (width <= 0) {
            throw new IllegalArgumentException("The width is lower than 0.");
        }
        if (height <= 0) {
            throw new IllegalArgumentException("The height is lower than 0.");
        }
        if (dpi <= 0) {
            throw new IllegalArgumentException("The dpi is lower than 0.");
        }
        // Time measurement init
        final long millisStart;
        // millisStart is only meaningful when debug logging is on; otherwise it is 0.
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            millisStart = System.currentTimeMillis();
            Log.d(TAG, "Render text (width: " + width + "; height: " + height + "; dpi: " + dpi
                    + "; display: " + production + "): " + inputText);
        } else {
            millisStart = 0;
        }
        try {
            // The production card may use 35% of the available memory at max, otherwise 75%
            final MemoryManager.MemoryLock memLock =
                    this.mMemManager.acquire(production ? 0.35f : 0.75f);
            try {
                final int[] computedDims = computeDimensions(width, height, dpi);
                final int w = computedDims[0];
                final int h = computedDims[1];
                final int padding = computedDims[2];
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "Render text: size=" + w + "x" + h + "px");
                }

                final Layout layout = createLayout(inputText, width, w, padding, production);
                final PngWriter writer;
                final PngInfo pngInfo = PngInfo.Builder.newBuilder()
                        .setWidth(w).setHeight(h)
                        .setGrayscaled(false)
                        .setAlpha(true)
                        .setDpi(Math.max(1, Math.round(dpi)))
                        .build();
                if (alphaOutput != null) {
                    writer = new AlphaSplittedPngWriter(pngInfo, rgbOutput, alphaOutput,
                            Deflater.BEST_COMPRESSION);
                } else {
                    writer = new DefaultPngWriter(pngInfo, rgbOutput, Deflater.BEST_COMPRESSION);
                }
                // The writer is closed once all bands are written, before the memory lock is
                // released.
                try (final PngWriter imageWriter = writer) {
                    render(layout, padding, imageWriter, memLock.getSize());
                }
                // Time measurement output
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    final long millisEnd = System.currentTimeMillis();
                    Log.d(TAG, "Text rendering finished (took: " + (millisEnd - millisStart) + "ms)");
                }
            } finally {
                memLock.release();
            }
        } catch (Exception ex) {
            throw new TommyException(320,
                    "Error while rendering text", ex);
        }
    }

    /**
     * Renders the text and writes the image in output (through the writer denoted by
     * {@code imageWriter}).<br>
     * The image is splitted in row bands, and the rendering of these bands will consider the given
     * padding and the suggested memory available for allocation.
     *
     * @param layout the given layout.
     * @param padding the horizontal offset, used to have some empty space on the left of the
     *                output.
     * @param imageWriter the writer of the image.
     * @param availableMemSize the memory suggested to allocate for the rendering.
     * @throws IOException in case an I/O error occurs during the write operation.
     */
    private static void render(Layout layout, int padding, PngWriter imageWriter,
            long availableMemSize) throws IOException {
        // For memory allocation, the image is handled in chunks
        final PngInfo pngInfo = imageWriter.getInfo();
        final int w = pngInfo.getWidth();
        final int h = pngInfo.getHeight();
        // Rows per band are the memory budget divided by 12 bytes per pixel and by the width,
        // clamped to 1..h. With 12,000,000 bytes and w = 591, one band holds about 1692 rows.
        final int step = Math.max(1, Math.min(h, Math.round((availableMemSize / 12f) / w)));

        // Size is dependent on the available memory. The divisor 12 is
        // here because:
        // * 4 bytes for the bitmap
        // * 4 bytes for the pixel array
        // * 4 bytes for the byte buffer
        // The buffer of the image writer is not taken into account this time.
        Bitmap b = Bitmap.createBitmap(w, step, Bitmap.Config.ARGB_8888);
        try {
            // Render the image on Canvas
            final Canvas c = new Canvas(b);
            // The clear paint is initialized for later usage
            final Paint clearPaint = new Paint();
            clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            final int[] buffer = new int[w * step];

            // Initialize the Byte buffer
            final int chunkCount = (int) Math.ceil((double) h / step);
            // Sized to the bitmap, w * step * 4 bytes, so one band of ints fits exactly.
            final ByteBuffer bb = ByteBuffer.allocate(b.getByteCount());
            final IntBuffer ib = bb.asIntBuffer();
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, chunkCount + " slices to be rendered: size=" + w + "x" + step + "px");
            }

            // Render the image
            c.translate(padding, 0);
            for (int i = 0; i < chunkCount; i++) {
                final int pos = i * step;
                final int ex = Math.min(step, h - pos);

                // Prepare the canvas
                c.clipRect(0, pos, w, h);
                layout.draw(c);

                // Get the pixels of the canvas and put them into a byte
                // array (ARGB => RGBA)
                b.getPixels(buffer, 0, w, 0, 0, w, ex);
                // A ByteBuffer is big-endian by default, so each ARGB int is stored as the bytes
                // A, R, G, B.
                ib.put(buffer);
                final byte[] bytes = bb.array();
                // Move the alpha byte of each pixel to the end
                for (int j = 0; j < bytes.length; j += 4) {
                    final byte alpha = bytes[j];
                    if (alpha != 0) {
                        bytes[j] = bytes[j + 1];
                        bytes[j + 1] = bytes[j + 2];
                        bytes[j + 2] = bytes[j + 3];
                    }
                    bytes[j + 3] = alpha;
                }
                // Write the pixels to the output
                imageWriter.writeImageRows(bytes, ex * w * 4);
                // Clear the buffer and render it
                ((Buffer) ib).clear();
                // The band is cleared in the current coordinates, so this must happen before the
                // translation that moves on to the next band.
                c.drawRect(0, pos, w, pos + step, clearPaint);
                // Shifting the layout up by the rows just written brings the next band to bitmap
                // row 0.
                c.translate(0, -ex);
            }
        } finally {
            // Recycle to free up memory
            b.recycle();
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see de.zalreno.android.tommy.text.TextRenderer#isTextCropped(java.lang.String, float, float,
     * float)
     */
    @Override
    public boolean isTextCropped(final String inputText, float width, float height, float dpi)
            throws TommyException {
        if (inputText == null) {
            throw new IllegalArgumentException("The text input is null.");
        }
        if (width <= 0) {
            throw new IllegalArgumentException("The width is lower than 0.");
        }
        if (height <= 0) {
            throw new IllegalArgumentException("The height is lower than 0.");
        }
        if (dpi <= 0) {
            throw new IllegalArgumentException("The dpi is lower than 0.");
        }
        try {
            final int[] computedDims = computeDimensions(width, height, dpi);
            final int w = computedDims[0];
            final int h = computedDims[1];
            final int padding = computedDims[2];

            // This check always uses the display paint flags, without subpixel text, whatever the
            // card type.
            final Layout layout = createLayout(inputText, width, w, padding, false);
            final int hLayout = layout.getHeight();
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Text cropping computation: computed=" + hLayout
                        + " - requested=" + h);
            }
            // Only height can crop, since the layout wraps to the width. The padding is horizontal
            // and does not count against h.
            return layout.getHeight() > h;
        } catch (Exception ex) {
            throw new TommyException(320,
                    "Error while computing text", ex);
        }
    }

    /**
     * Computes the dimensions of the final image in pixels, as well as the padding for the layout.
     *
     * @param width the requested width (millimeter).
     * @param height the requested height (millimeter).
     * @param dpi the DPI resolution.
     * @return an array containing the single components of the computed dimension. The first value
     * of the array is the width. The second value of the array is the height. The third value of
     * the array is the padding.
     */
    private int[] computeDimensions(float width, float height, float dpi) {
        // Millimeters times 0.03937008 give inches, and inches times dpi give pixels: 50 mm at 300
        // dpi is 590.55, rounded to 591. Width and height are at least 1 pixel.
        final int w = Math.max(1, Math.round(width * 0.03937008f * dpi));
        final int h = Math.max(1, Math.round(height * 0.03937008f * dpi));
        // The padding is 2 mm per side, which is 24 pixels at 300 dpi; it can round to 0 at low
        // dpi.
        final int padding = Math.round(PADDING * 0.03937008f * dpi);
        return new int[]{w, h, padding};
    }

    /**
     * Creates the layout to be drawn from a given input.
     *
     * @param inputText the input to parse.
     * @param width     the requested width (millimeter).
     * @param pixels    the number of pixels of the final image.
     * @param padding   the horizontal padding to be considered for the layout.
     * @param production {@code true} if the card is production, {@code false} if only for display.
     * @return the computed layout.
     * @throws TommyException if there are any problems.
     */
    private Layout createLayout(final String inputText, float width, int pixels, int padding,
            boolean production) throws TommyException {
        if (inputText == null) {
            throw new IllegalArgumentException("The text input is null.");
        }
        // Parses the input text to get a spannable object
        final Spanned spanned = this.mParser.parse(inputText, pixels / width);

        // Prepare to render the text, considering PNG image rendering
        // requirements
        int textPaintOptions = Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG;
        if (production) {
            // Production
            textPaintOptions |= Paint.SUBPIXEL_TEXT_FLAG;
        }
        final TextPaint textPaint = new TextPaint(textPaintOptions);

        // Finally, get the layout
        return new StaticLayout(spanned, textPaint, pixels - padding * 2,
                Layout.Alignment.ALIGN_NORMAL, 1, 0, true);
    }

}
