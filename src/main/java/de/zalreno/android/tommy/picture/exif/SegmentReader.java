/*
 * Checks the APP1 (Exif) segment held by a SegmentDataPatcher and records in it where the width
 * and height values of two directories lie. readSegments hands the file and the patcher to
 * JpegSegmentReader. parseExifDirectory then checks the Exif header and stores the byte order. It
 * follows IFD0 to the Exif IFD and on to the directory behind tag 0xa005, calling setExifTagOffset
 * for each tag found. All positions are APP1 array indices; TIFF-relative offsets become indices
 * by adding 10, where the TIFF header starts after marker, length and six-byte identifier.
 */
package de.zalreno.android.tommy.picture.exif;

import android.util.Log;

import com.drew.imaging.jpeg.JpegProcessingException;
import com.drew.imaging.jpeg.JpegSegmentReader;

import java.io.File;

public class SegmentReader {

    public static final byte SEGMENT_APP1 = (byte) 0xE1;

    private static final String TAG = "ExifHandler";

    private final SegmentDataPatcher mPatcher;

    /**
     * A null patcher is rejected here, so later methods use mPatcher without a check.
     */
    public SegmentReader(SegmentDataPatcher patcher) throws IllegalArgumentException {
        if (patcher == null) {
            throw new IllegalArgumentException("The segment data patcher is null.");
        }
        mPatcher = patcher;
    }

    public SegmentDataPatcher getPatcher() {
        return mPatcher;
    }

    public void readSegments(File file) throws JpegProcessingException {
        // The constructed reader is not kept; any result reaches callers only through mPatcher,
        // which it is given.
        new JpegSegmentReader(file, mPatcher);

    }

    public void parseExifDirectory() throws MetadataTransferException {

        byte[] app1Data = mPatcher.getSegment(SegmentDataPatcher.SEGMENT_APP1);
        if (app1Data == null)
            throw new IllegalArgumentException("Exif (APP1) data must not be null");
        // Indices 0-1 must be the APP1 marker; the length at 2-3 is not checked, and the
        // identifier is expected at 4-9.
        if (app1Data[0] != (byte) 0xff || app1Data[1] != SEGMENT_APP1)
            throw new MetadataTransferException("No valid APP1 segment");
            if (app1Data[4] != 0x45 ||  app1Data[5] != 0x78 || app1Data[6] != 0x69 ||
                    app1Data[7] != 0x66 ||  app1Data[8] != 0x0 ||  app1Data[9] != 0x0) {
                throw new MetadataTransferException("Exif segment does not start with 'Exif\0\0'");
            }
        // Bytes 10-11 are the TIFF byte order mark; a pair of 0x49 selects little-endian, and any
        // other equal pair is read as big-endian.
        if (app1Data[10] != app1Data[11])
            throw new MetadataTransferException("Byte order markers are not identical'");
        boolean intelByteOrder = false;
        if (app1Data[10] == 0x49) {
            intelByteOrder = true;
        }

        // Stored before any offsets, so the patcher's later reads and writes use the order of this
        // parse.
        mPatcher.setExifByteOrder(intelByteOrder);

        int tiffMagicNumber = readInt16(app1Data, 12, intelByteOrder);
        if(tiffMagicNumber != 0x2a)
            throw new MetadataTransferException("Tiff header size is not given as 0x2a");

        // The IFD0 pointer is TIFF-relative; e.g. a pointer of 8 gives index 18, right after the
        // eight-byte TIFF header at 10-17.
        int ifd0Offset = readInt32(app1Data, 14, intelByteOrder);
        ifd0Offset = ifd0Offset - 8 + 18;
        int exifIFDOffset, interopIFDOffset = 0;
        // A missing Exif IFD pointer, width or height tag logs and returns before the second
        // block. That is why exifIFDOffset is always assigned when the second block runs.
        try {
            // findTagInIFD returns the position of the four-byte value field, so this reads the
            // Exif IFD pointer, again TIFF-relative.
            int exifTagOffset = findTagInIFD(app1Data, 0x8769, ifd0Offset, intelByteOrder);
            exifIFDOffset = readInt32(app1Data, exifTagOffset, intelByteOrder);
            exifIFDOffset += 10;

            exifTagOffset = findTagInIFD(app1Data, 0xa002, exifIFDOffset, intelByteOrder);
            mPatcher.setExifTagOffset(0xa002, exifTagOffset);
            exifTagOffset = findTagInIFD(app1Data, 0xa003, exifIFDOffset, intelByteOrder);
            mPatcher.setExifTagOffset(0xa003, exifTagOffset);
        } catch (ExifTagNotFoundException e) {
            Log.w(TAG, e.getMessage());
            return;
        }

        // These tags are optional: a missing one ends parsing silently and keeps the Exif width
        // and height already recorded.
        try {
            int exifTagOffset = findTagInIFD(app1Data, 0xa005, exifIFDOffset, intelByteOrder);
            interopIFDOffset = readInt32(app1Data, exifTagOffset, intelByteOrder);
            interopIFDOffset += 10;

            exifTagOffset = findTagInIFD(app1Data, 0x1001, interopIFDOffset, intelByteOrder);
            mPatcher.setExifTagOffset(0x1001, exifTagOffset);
            exifTagOffset = findTagInIFD(app1Data, 0x1002, interopIFDOffset, intelByteOrder);
            mPatcher.setExifTagOffset(0x1002, exifTagOffset);
        } catch (ExifTagNotFoundException e) {
            /* Could not find related image width and length, skip step. */
        }
    }


    /**
     * Scans one IFD: a two-byte entry count, then 12-byte entries of tag, format, component count
     * and value field. It returns the index of the tag's value. That is the entry's own field when
     * the data fits four bytes (e.g. one UNSIGNED_SHORT), otherwise the stored pointer plus 10
     * (e.g. one rational needs 8 bytes). The link to a following IFD is not followed. An unknown
     * format code throws IllegalArgumentException.
     */
    private int findTagInIFD(byte[] exifData, int tagToFind, int ifdStart, boolean intelByteOrder)
            throws ExifTagNotFoundException {
        int offset = ifdStart;
        int tag;
        int tagFormatCode;
        int componentCount;
        int dataOffsetOrValue;
        int entries = readInt16(exifData, offset, intelByteOrder);
        offset += 2;
        int i = 0;
        for (i = 0 ; i < entries ; i++) {
            tag = readInt16(exifData, offset, intelByteOrder);
            offset += 2;
            if (tag == tagToFind) {
                tagFormatCode = readInt16(exifData, offset, intelByteOrder);
                offset += 2;
                ExifTagFormat format = ExifTagFormat.getForCode(tagFormatCode);
                componentCount = readInt32(exifData, offset, intelByteOrder);
                offset += 4;
                if (format.mBytesPerComponent * componentCount > 4) {
                    dataOffsetOrValue = readInt32(exifData, offset, intelByteOrder);
                    dataOffsetOrValue += 10;
                } else {
                    // data is stored directly where offset points to.
                    dataOffsetOrValue = offset;
                }
                return dataOffsetOrValue;
            } else {
                // Jump to end of this IFD entry.
                offset += 10;
            }
        }
        throw new ExifTagNotFoundException("Tag " + tagToFind + " not found in APP1 data");
    }

    /**
     * Returns an unsigned 0-65535 value from two bytes in the given order; e.g. 2A 00
     * little-endian and 00 2A big-endian both give 0x2A. Out-of-range offsets throw before any
     * read.
     */
    private static int readInt16(byte[] exifData, int offset, boolean intelOrder) {
        final int cnt = 2;
        if (offset < 0 || offset + cnt > exifData.length) {
            throw new ArrayIndexOutOfBoundsException("attempt to read data outside of exif " +
                    "segment (index " + offset + " where max index is "
                    + (exifData.length - 1) + ")");
        }

        int result;
        if (intelOrder) {
            result = ((int) exifData[offset + 1] << 8 ) & 0x0000ff00;
        } else {
            result = ((int) exifData[offset] << 8 ) & 0x0000ff00;
        }
        if (intelOrder) {
            result |= ((int) exifData[offset]) & 0x000000ff;
        } else {
            result |= ((int) exifData[offset + 1]) & 0x000000ff;
        }
        return result;
    }

    /**
     * Builds a signed int, so values of 0x80000000 and above come back negative; e.g. big-endian
     * 00 00 00 08 gives 8. SegmentDataPatcher's getters use it too.
     */
    protected static int readInt32(byte[] exifData, int offset, boolean intelOrder) {
        final int cnt = 4;
        if (offset < 0 || offset + cnt > exifData.length) {
            throw new ArrayIndexOutOfBoundsException("attempt to read data outside of exif " +
                    "segment (index " + offset + " where max index is "
                    + (exifData.length - 1) + ")");
        }

        int result;
        if (intelOrder) {
            result = (((int) exifData[offset + 3]) << 24) & 0xFF000000;
            result |= (((int) exifData[offset + 2]) << 16) & 0x00FF0000;
            result |= (((int) exifData[offset + 1]) << 8) & 0x0000FF00;
            result |= ((int) exifData[offset]) & 0x000000FF;
        }else {
            result = (((int) exifData[offset]) << 24) & 0xFF000000;
            result |= (((int) exifData[offset + 1]) << 16) & 0x00FF0000;
            result |= (((int) exifData[offset + 2]) << 8) & 0x0000FF00;
            result |= ((int) exifData[offset + 3]) & 0x000000FF;
        }

        return result;
    }

    /**
     * TIFF field types with their size per component; findTagInIFD multiplies that size by the
     * component count to decide whether a value is stored inline.
     */
    public enum ExifTagFormat {
        UNSIGNED_BYTE(1, 1),
        ASCII_STRING(2, 1),
        UNSIGNED_SHORT(3, 2),
        UNSIGNED_LONG(4, 4),
        UNSIGNED_RATIONAL(5, 8),
        SIGNED_BYTE(6, 1),
        UNDEFINED(7, 1),
        SIGNED_SHORT(8, 2),
        SIGNED_LONG(9, 4),
        SIGNED_RATIONAL(10, 8),
        SINGLE_FLOAT(11, 4),
        DOUBLE_FLOAT(12, 8);

        int mCode;
        int mBytesPerComponent;

        ExifTagFormat(int code, int bytes) {
            mCode = code;
            mBytesPerComponent = bytes;
        }

        /**
         * Linear search over the twelve constants; an unmatched code throws instead of returning
         * null.
         */
        public static ExifTagFormat getForCode(int code) {
            for (ExifTagFormat format : ExifTagFormat.values()) {
                if (code == format.mCode) {
                    return format;
                }
            }
            throw new IllegalArgumentException("No type for code " + code);
        }

        public static int getBytesPerComponent(ExifTagFormat format) {
            return format.mBytesPerComponent;
        }

        /**
         * Throws like getForCode for an unknown code.
         */
        public static int getBytesPerComponent(int code) {
            return getForCode(code).mBytesPerComponent;
        }
    }
}
