package de.zalreno.android.tommy.picture.exif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import de.zalreno.android.tommy.picture.TestPictures;

import java.io.File;
import java.nio.ByteOrder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SegmentReaderTest {

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    private SegmentReader read(final byte[] exif) throws Exception {
        final File file = TestPictures.writeJpeg(mTmp.newFile(), 40, 30, exif);
        final SegmentReader reader = new SegmentReader(new SegmentDataPatcher());
        reader.readSegments(file);
        reader.parseExifDirectory();
        return reader;
    }

    @Test
    public void readerFindsAndPatcherRewritesTheSizeTagsInBothByteOrders() throws Exception {
        for (final ByteOrder order : new ByteOrder[] { ByteOrder.BIG_ENDIAN, ByteOrder.LITTLE_ENDIAN }) {
            final SegmentDataPatcher patcher = read(TestPictures.exif(order, 4000, 3000, true, null)).getPatcher();
            assertEquals(order.toString(), Integer.valueOf(4000), patcher.getExifWidth());
            assertEquals(Integer.valueOf(3000), patcher.getExifHeight());
            assertEquals(Integer.valueOf(4000), patcher.getInteropWidth());
            assertEquals(Integer.valueOf(3000), patcher.getInteropHeight());

            patcher.patchExifSize(400, 300);
            assertEquals(Integer.valueOf(400), patcher.getExifWidth());
            assertEquals(Integer.valueOf(300), patcher.getExifHeight());
            assertEquals(Integer.valueOf(400), patcher.getInteropWidth());
            assertEquals(Integer.valueOf(300), patcher.getInteropHeight());
        }
    }

    @Test
    public void widthWithoutHeightIsAnError() throws Exception {
        final SegmentDataPatcher patcher =
                read(TestPictures.exif(ByteOrder.BIG_ENDIAN, 4000, 3000, false, null)).getPatcher();
        try {
            patcher.patchExifSize(400, 300);
            fail("patched a width without height");
        } catch (MetadataTransferException expected) {
            // the pair is incomplete
        }
    }
}
