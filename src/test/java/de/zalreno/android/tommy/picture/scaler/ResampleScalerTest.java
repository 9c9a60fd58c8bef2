/*
 * Tests the resampling scaler in two ways. The first calls its resample method directly through
 * reflection on flat-coloured bitmaps for every filter type, two bitmap configs and four size
 * cases, and checks the output size and config and that no channel drifts from the colour. The
 * second goes through the PictureScaler that the container builds, using PNG and JPEG files
 * written by TestPictures. It checks which calls write a picture, with which format and size, and
 * which return null and write nothing.
 */
package de.zalreno.android.tommy.picture.scaler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import de.zalreno.android.commons.component.Components;
import de.zalreno.android.tommy.picture.PictureScaler;
import de.zalreno.android.tommy.picture.TestPictures;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResampleScalerTest {

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    @Test
    public void everyFilterKeepsAFlatColourFlatAndGivesTheAskedSize() throws Exception {
        // resample is not accessible from here, so it is looked up by its exact parameter types,
        // and it is invoked with a null receiver because it is static.
        final Method resample = ResampleScalerApi1.class.getDeclaredMethod("resample", Bitmap.class, int.class,
                int.class, ResampleScalerApi1.Type.class);
        resample.setAccessible(true);
        // plain, square (the horizontal filter reused), equal width, equal height
        final int[][] sizes = { { 37, 23, 10, 7 }, { 30, 30, 11, 11 }, { 20, 40, 20, 9 }, { 40, 20, 9, 20 } };
        for (final Bitmap.Config config : new Bitmap.Config[] { Bitmap.Config.ARGB_8888, Bitmap.Config.RGB_565 }) {
            for (final ResampleScalerApi1.Type type : ResampleScalerApi1.Type.values()) {
                for (final int[] size : sizes) {
                    final Bitmap source = Bitmap.createBitmap(size[0], size[1], config);
                    source.eraseColor(0xFF4080C0);
                    // The reference colour is read back from the source instead of taken from the
                    // constant, because RGB_565 stores a rounded version of 0xFF4080C0.
                    final int colour = source.getPixel(0, 0);
                    final Bitmap scaled = (Bitmap) resample.invoke(null, source, size[2], size[3], type);
                    final String what = config + " " + type + " " + size[0] + "x" + size[1];
                    assertEquals(what, size[2], scaled.getWidth());
                    assertEquals(what, size[3], scaled.getHeight());
                    assertEquals(what, config, scaled.getConfig());
                    // Lanczos weights sum to about 1 (up to 2% off for two passes) and RGB_565 rounds to its
                    // steps, so every pixel stays within a few levels of the colour.
                    final int tolerance = config == Bitmap.Config.RGB_565 ? 8 : 4;
                    final int[] pixels = new int[size[2] * size[3]];
                    scaled.getPixels(pixels, 0, size[2], 0, 0, size[2], size[3]);
                    for (final int pixel : pixels) {
                        // Shifts 0, 8, 16 and 24 pick blue, green, red and alpha out of the ARGB
                        // int, so each channel is compared separately.
                        for (int shift = 0; shift < 32; shift += 8) {
                            assertTrue(what + ": " + Integer.toHexString(pixel),
                                    Math.abs((pixel >>> shift & 0xFF) - (colour >>> shift & 0xFF)) <= tolerance);
                        }
                    }
                }
            }
        }
    }

    @Test
    public void thumbnailIsAlwaysWrittenButAnUnneededHighQualityScalingIsNot() throws Exception {
        Components.init(RuntimeEnvironment.getApplication());
        final PictureScaler scaler = Components.getComponents().getInstance(PictureScaler.class);
        final String png = TestPictures.write(mTmp.newFile(), 50, 40, Bitmap.CompressFormat.PNG).getPath();
        final String jpeg = TestPictures.write(mTmp.newFile(), 400, 300, Bitmap.CompressFormat.JPEG).getPath();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 50x40 PNG asked for 100 without the high-quality flag is still written, at its own
        // 50x40 size, and reported as PNG.
        assertEquals(Bitmap.CompressFormat.PNG, scaler.scalePicture(png, 100, false, out));
        assertSize(out, 50, 40);

        out = new ByteArrayOutputStream();
        // With the high-quality flag the same call returns null and writes no byte, since 50x40
        // needs no shrinking to reach 100.
        assertNull(scaler.scalePicture(png, 100, true, out));
        assertEquals(0, out.size());

        out = new ByteArrayOutputStream();
        assertEquals(Bitmap.CompressFormat.JPEG, scaler.scalePicture(jpeg, 100, true, out));
        // 400x300 scaled to 100 keeps the aspect ratio: the longer side becomes 100 and the other
        // becomes 300 x 100 / 400 = 75.
        assertSize(out, 100, 75);
    }

    private static void assertSize(final ByteArrayOutputStream out, final int width, final int height) {
        final Bitmap bitmap = BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size());
        assertEquals(width, bitmap.getWidth());
        assertEquals(height, bitmap.getHeight());
    }
}
