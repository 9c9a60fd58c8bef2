/*
 * Tests Exif size-tag reading and patching on JPEGs built by TestPictures. Each test writes a
 * 40x30 JPEG with a hand-built Exif APP1 segment, lets a SegmentReader read its segments and parse
 * the Exif directory, and then checks the size tags that its SegmentDataPatcher reports, rewrites
 * or refuses to rewrite. The last test also injects the parsed APP1 into a JPEG that has no APP0
 * and reads the result back.
 */
package de.zalreno.android.tommy.picture.exif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import de.zalreno.android.tommy.picture.TestPictures;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SegmentReaderTest {

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    /**
     * The picture itself is always 40x30 while the tags carry whatever size the payload gives, so
     * a test can tell tag values from the real size. Segments are read first and the Exif
     * directory is parsed from them second.
     */
    private SegmentReader read(final byte[] exif) throws Exception {
        final File file = TestPictures.writeJpeg(mTmp.newFile(), 40, 30, exif);
        final SegmentReader reader = new SegmentReader(new SegmentDataPatcher());
        reader.readSegments(file);
        reader.parseExifDirectory();
        return reader;
    }

    @Test
    public void readerFindsAndPatcherRewritesTheSizeTagsInBothByteOrders() throws Exception {
        // The payload writes its 'MM' or 'II' header and every tag in the given order, so each
        // pass checks that the reader decodes that byte order.
        for (final ByteOrder order : new ByteOrder[] { ByteOrder.BIG_ENDIAN, ByteOrder.LITTLE_ENDIAN }) {
            final SegmentDataPatcher patcher = read(TestPictures.exif(order, 4000, 3000, true, null)).getPatcher();
            assertEquals(order.toString(), Integer.valueOf(4000), patcher.getExifWidth());
            assertEquals(Integer.valueOf(3000), patcher.getExifHeight());
            assertEquals(Integer.valueOf(4000), patcher.getInteropWidth());
            assertEquals(Integer.valueOf(3000), patcher.getInteropHeight());

            // One call is expected to rewrite all four tags, both the Exif pixel pair and the
            // interoperability pair.
            patcher.patchExifSize(400, 300);
            assertEquals(Integer.valueOf(400), patcher.getExifWidth());
            assertEquals(Integer.valueOf(300), patcher.getExifHeight());
            assertEquals(Integer.valueOf(400), patcher.getInteropWidth());
            assertEquals(Integer.valueOf(300), patcher.getInteropHeight());
        }
    }

    @Test
    public void widthWithoutHeightIsAnError() throws Exception {
        // With withHeight false the payload has the Exif pixel width but no pixel height, while
        // the interoperability width and length are still both present.
        final SegmentDataPatcher patcher =
                read(TestPictures.exif(ByteOrder.BIG_ENDIAN, 4000, 3000, false, null)).getPatcher();
        try {
            patcher.patchExifSize(400, 300);
            fail("patched a width without height");
        } catch (MetadataTransferException expected) {
            // the pair is incomplete
        }
    }

    @Test
    public void app1IsInjectedAfterSoiOfAJpegWithoutApp0() throws Exception {
        final SegmentReader source = read(TestPictures.exif(ByteOrder.BIG_ENDIAN, 40, 30, true, null));
        // a JPEG that starts with its quantization tables, as a camera file starts with APP1
        final byte[] jpeg = TestPictures.encode(40, 30, Bitmap.CompressFormat.JPEG);
        // Checks that the encoder put APP0 (0xFFE0) right after SOI, so the slice below removes
        // exactly that segment.
        assertEquals(0xFFE0, ByteBuffer.wrap(jpeg).getShort(2) & 0xFFFF);
        // The APP0 length field counts its own two bytes but not the marker, so the segment ends
        // at 4 + length; for example, a length of 16 gives an end offset of 20.
        final int app0End = 4 + ByteBuffer.wrap(jpeg).getShort(4);
        final File file = mTmp.newFile();
        // Keeps the 2-byte SOI and copies everything from app0End on, which is why the buffer is
        // jpeg.length - app0End + 2 bytes long.
        Files.write(file.toPath(), ByteBuffer.allocate(jpeg.length - app0End + 2).put(jpeg, 0, 2)
                .put(jpeg, app0End, jpeg.length - app0End).array());

        // After the injection the file must yield the 40 px Exif width and still decode as a
        // 40-pixel-wide JPEG.
        MetadataInjector.injectAPP1(file, source);
        final SegmentReader reader = new SegmentReader(new SegmentDataPatcher());
        reader.readSegments(file);
        reader.parseExifDirectory();
        assertEquals(Integer.valueOf(40), reader.getPatcher().getExifWidth());
        assertEquals(40, BitmapFactory.decodeFile(file.getPath()).getWidth());
    }
}
