package de.zalreno.android.tommy.text;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;

/**
 * Utility methods to parse the content of a TrueType Font (TTF).<br>
 * The parsing implemented is a lightweight version of a full-blown parser with a minimal memory
 * consumption as it loads from the stream only the bytes of interest.
 */
public final class TTFUtils {

    private static int readByte(RandomAccessFile raf) throws IOException {
        return raf.read() & 0xFF;
    }

    private static int readWord(RandomAccessFile raf) throws IOException {
        final int b1 = readByte(raf);
        final int b2 = readByte(raf);
        return b1 << 8 | b2;
    }

    private static int readDword(RandomAccessFile raf) throws IOException {
        final int b1 = readByte(raf);
        final int b2 = readByte(raf);
        final int b3 = readByte(raf);
        final int b4 = readByte(raf);
        return (b1 << 24) | (b2 << 16) | (b3 << 8) | b4;
    }

    /**
     * A short read is an error, because the name table is parsed from the full buffer.
     */
    private static void read(RandomAccessFile raf, byte[] b) throws IOException {
        final int read = raf.read(b);
        if (read != b.length) {
            throw new IOException();
        }
    }

    private static int getWord(byte[] b, int start) {
        final int b1 = b[start] & 0xFF;
        final int b2 = b[start + 1] & 0xFF;
        return b1 << 8 | b2;
    }

    /**
     * Returns the name of the given TrueType Font (TTF).<br>
     * If the file does not contain a name table, or any required entry, then the method ends with
     * a {@code null} name to indicate that no valid information could be parsed.
     *
     * @param f the file.
     * @return The name of the given TrueType Font (TTF).
     * @throws IOException if it is not possible to load the name.
     */
    public static String getTtfFontName(File f) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            final int signature = readDword(raf);
            if (signature != 0x74727565 && signature != 0x00010000) {
                // The file is not a valid TrueType Font (TTF).
                return null;
            }
            final int numTables = readWord(raf);
            readWord(raf);
            readWord(raf);
            readWord(raf);

            for (int i = 0; i < numTables; i++) {
                // Each table record is 16 bytes: tag, a skipped dword, offset and length.
                final int tag = readDword(raf);
                readDword(raf);
                final int offset = readDword(raf);
                final int length = readDword(raf);
                if (tag == 0x6E616D65) {
                    // Name table found
                    final byte[] name = new byte[length];
                    raf.seek(offset);
                    read(raf, name);
                    // The table starts with a skipped format word, then the record count and the
                    // offset of the string storage. The 12-byte records begin at byte 6.
                    int pos = 2;
                    final int count = getWord(name, pos);
                    pos += 2;
                    final int stringOffset = getWord(name, pos);
                    pos += 2;
                    for (int j = 0; j < count; j++) {
                        // The platform ID is the first word of a record and the name ID the
                        // fourth, followed by the string length and offset. For j = 2 the record
                        // starts at byte 30, with the name ID at 36, the length at 38 and the
                        // offset at 40.
                        pos = j * 12 + 6;
                        final int platformID = getWord(name, pos);
                        pos += 6;
                        final int nameID = getWord(name, pos);
                        // 1 = FontFamily name; platform 1 = Macintosh, 3 = Windows
                        if (nameID == 1 && (platformID == 1 || platformID == 3)) {
                            final int len = getWord(name, pos + 2);
                            final int off = getWord(name, pos + 4);

                            // Not valid memory position
                            if (off + stringOffset < 0 || stringOffset + off + len > name.length) {
                                continue;
                            }

                            // The first family name record of platform 1 or 3 with a valid range
                            // decides the result. Platform 3 is decoded as UTF-16 and platform 1
                            // with the default charset. Without UTF-16 support the method returns
                            // null instead of trying later records.
                            if (platformID == 3 && Charset.isSupported("UTF-16")) {
                                return new String(name, stringOffset + off, len,
                                        Charset.forName("UTF-16"))
                                        .trim();
                            } else if (platformID == 1) {
                                return new String(name, stringOffset + off, len).trim();
                            }
                            return null;
                        }
                    }
                }
            }
            return null;
        } catch (FileNotFoundException ex) {
            return null;
        }
    }

    private TTFUtils() {
    }

}
