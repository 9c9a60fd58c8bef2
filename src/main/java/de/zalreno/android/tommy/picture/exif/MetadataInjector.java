package de.zalreno.android.tommy.picture.exif;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Rewrites a JPEG file in place so that it carries the APP1 segment held by the reader's patcher.
 */
public final class MetadataInjector {
    /**
     * Injects exif data (APP1 segment) into the source file. The APP1 segment held by the
     * patcher of the given reader is inserted after the APP0 segment, or directly after the
     * start of image marker if no APP0 segment is found.
     *
     * @param sourceFile the file that gets modified by adding the given APP1 segment data.
     * @param reader     the metadata object containing the data that needs to be put into the file.
     * @throws IOException on any problem including missing permissions.
     */
    public static void injectAPP1(File sourceFile, SegmentReader reader) throws IOException {
        int size = (int) sourceFile.length();
        byte[] bytes = new byte[size];
        byte[] APP1Segment = reader.getPatcher().getSegment(
                SegmentDataPatcher.SEGMENT_APP1);

        // Without an APP1 segment the file is left untouched and is not even read.
        if (APP1Segment == null) {
            return;
        }

        try (FileInputStream is = new FileInputStream(sourceFile)) {
            int offset = 0;
            // read may return fewer bytes than asked for, so loop until the whole file is in
            // memory.
            while (offset < size) {
                int readResult = is.read(bytes, offset, size - offset);
                if (readResult == -1) {
                    throw new IOException("Unexpected end of file.");
                }
                offset += readResult;
            }
        }

        if (size < 2) {
            throw new IOException("Not a JPEG file. File is too short.");
        }

        if (getUshortBE(bytes, 0) != 0xFFD8) {
            throw new IOException(
                    String.format("Not a JPEG file. Starts with: $%04X", getUshortBE(bytes, 0)));
        }

        // Walk the segments until the end of APP0; fall back to the position after SOI on SOS or EOI.
        int marker = 0;
        int index = 2;
        // marker holds the last marker read; the loop stops once APP0 (0xFFE0) has been read and
        // its length skipped.
        while (marker != 0xffe0) {
            if (index + 2 > size) {
                throw new IOException("Unexpected end of JPEG segment data.");
            }
            if ((marker = getUshortBE(bytes, index)) == 0xffd9 || marker == 0xffda) {
                // SOS (compressed data follows) or EOI was reached without an APP0 segment, so the
                // segment goes directly after SOI.
                index = 2;
                break;
            } else {
                index += 2;
                if (index + 2 > size) {
                    throw new IOException("Unexpected end of JPEG segment data.");
                }
                int blockLength = getUshortBE(bytes, index);
                // The length field counts its own two bytes, so this lands on the next marker. For
                // example, APP0 at 2 with length 16 ends at 20.
                index += blockLength;
            }
        }
        if (index > size) {
            throw new IOException("JPEG segment length exceeds file size.");
        }

        // Opening the stream truncates the file, which is why its whole content was read first.
        try (FileOutputStream os = new FileOutputStream(sourceFile)) {
            os.write(bytes, 0, index);
            // Data without a leading 0xFFE1 is treated as bare payload and gets a marker plus a
            // length of payload size + 2.
            if (getUshortBE(APP1Segment, 0) != 0xffe1) {
                writeUshortBE(os, 0xffe1);
                writeUshortBE(os, APP1Segment.length + 2);
            }
            os.write(APP1Segment);
            os.write(bytes, index, size - index);
        }
    }

    /**
     * Big-endian unsigned 16 bits, e.g. FF D8 gives 0xFFD8. offset + 1 must lie inside the array.
     */
    private static int getUshortBE(byte[] bytes, int offset) {
        return ((bytes[offset] & 0xff) << 8) | (bytes[offset + 1] & 0xff);
    }

    private static void writeUshortBE(OutputStream stream, int value) throws IOException {
        // write(int) keeps only the low 8 bits, so these two calls emit the high byte, then the
        // low byte.
        stream.write(value >> 8);
        stream.write(value);
    }

    private MetadataInjector() {
    }
}
