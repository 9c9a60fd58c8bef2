package de.zalreno.android.tommy.picture;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Writes the pictures the picture tests read: flat-coloured JPEGs and PNGs, and JPEGs carrying an Exif APP1
 * segment with size tags.
 */
public final class TestPictures {

    private TestPictures() {
    }

    /** Encodes a flat-coloured picture of the size. */
    public static byte[] encode(final int width, final int height, final Bitmap.CompressFormat format) {
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(format, 90, out);
        return out.toByteArray();
    }

    /** Writes a flat-coloured picture of the size. */
    public static File write(final File file, final int width, final int height, final Bitmap.CompressFormat format)
            throws Exception {
        Files.write(file.toPath(), encode(width, height, format));
        return file;
    }

    /**
     * Writes a JPEG of the size whose APP1 segment (right after SOI) holds the Exif payload.
     */
    public static File writeJpeg(final File file, final int width, final int height, final byte[] exif)
            throws Exception {
        final byte[] jpeg = encode(width, height, Bitmap.CompressFormat.JPEG);
        final ByteBuffer out = ByteBuffer.allocate(jpeg.length + exif.length + 4);
        out.put(jpeg, 0, 2).put((byte) 0xFF).put((byte) 0xE1).putShort((short) (exif.length + 2)).put(exif)
                .put(jpeg, 2, jpeg.length - 2);
        Files.write(file.toPath(), out.array());
        return file;
    }

    /**
     * Builds an Exif APP1 payload: IFD0 pointing to the Exif IFD with the original date (if given), pixel width,
     * pixel height (if withHeight) and the interoperability IFD with the related width and length.
     */
    public static byte[] exif(final ByteOrder order, final int width, final int height, final boolean withHeight,
            final String date) {
        final ByteBuffer b = ByteBuffer.allocate(256).order(order);
        b.put("Exif\0\0".getBytes(StandardCharsets.US_ASCII));
        b.put((order == ByteOrder.LITTLE_ENDIAN ? "II" : "MM").getBytes(StandardCharsets.US_ASCII));
        b.putShort((short) 42).putInt(8);
        b.putShort((short) 1);
        entry(b, 0x8769, 4, 1, 26);
        b.putInt(0);
        final int count = 2 + (withHeight ? 1 : 0) + (date != null ? 1 : 0);
        final int interop = 26 + 2 + 12 * count + 4;
        b.putShort((short) count);
        if (date != null) {
            entry(b, 0x9003, 2, 20, interop + 30);
        }
        entry(b, 0xA002, 4, 1, width);
        if (withHeight) {
            entry(b, 0xA003, 4, 1, height);
        }
        entry(b, 0xA005, 4, 1, interop);
        b.putInt(0);
        b.putShort((short) 2);
        entry(b, 0x1001, 4, 1, width);
        entry(b, 0x1002, 4, 1, height);
        b.putInt(0);
        if (date != null) {
            b.put((date + "\0").getBytes(StandardCharsets.US_ASCII));
        }
        return Arrays.copyOf(b.array(), b.position());
    }

    private static void entry(final ByteBuffer b, final int tag, final int type, final int count, final int value) {
        b.putShort((short) tag).putShort((short) type).putInt(count).putInt(value);
    }
}
