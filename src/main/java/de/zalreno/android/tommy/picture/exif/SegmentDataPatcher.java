/*
 * Collects JPEG segments as byte arrays made of marker and length header plus payload. It records
 * where the width and height values of selected Exif tags sit inside the APP1 array, and rewrites
 * those values in place. A reader fills it through addSegment, then records byte order and tag
 * value positions. Only after that do patchExifSize and the width and height getters find anything
 * to act on. Segment lookups ignore the requested type and return the first stored APP1 array or
 * null. That array is the same object later patched, so getSegment and getFullSegmentsData see
 * every patch.
 */
package de.zalreno.android.tommy.picture.exif;

import android.util.Log;

import com.drew.imaging.jpeg.SegmentDataHolder;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class SegmentDataPatcher implements SegmentDataHolder {

    private static final String TAG = "ExifHandler";

    public static final byte SEGMENT_APP1 = (byte) 0xE1;

    /**
     * Complete segments in arrival order: 0xFF, the marker byte, a two-byte big-endian length,
     * then the payload.
     */
    private final ArrayList<byte[]> segments = new ArrayList<>();
    /**
     * Keeps the last reported file offset per marker byte; a repeated marker replaces the value
     * but keeps its first insertion position.
     */
    private final Map<Byte, Long> segmentOffsetMap = new LinkedHashMap<>();
    /**
     * Maps a tag number to each recorded index of its value within the APP1 array, counted from
     * the 0xFF byte; repeated records append, so duplicates are kept.
     */
    private final Map<Integer, ArrayList<Integer>> exifTagOffsetMap = new LinkedHashMap<>();

    /**
     * False means big-endian. patchExifSize and the getters read and write four-byte values in
     * this order, so it must be set before they run.
     */
    private boolean intelByteOrder = false;

    /**
     * Creates the list on first use; the put only matters then, since later calls add to the list
     * already in the map.
     */
    public void setExifTagOffset(Integer tag, Integer offset) {
        ArrayList<Integer> offsets = exifTagOffsetMap.get(tag);
        if (offsets == null) {
            offsets = new ArrayList<>();
        }
        offsets.add(offset);
        exifTagOffsetMap.put(tag, offsets);
    }

    public void setExifByteOrder(boolean isIntelByteOrder) {
        intelByteOrder = isIntelByteOrder;
    }

    /**
     * Adds another JPEG segment to the collection, in the order which they occur.
     *
     * @param marker One of the <code>SegmentDataPatcher.SEGMENT_</code> constants.
     * @param bytes  The <code>byte[]</code> to be added to the collection.
     */
    @Override
    public void addSegment(byte marker, byte[] bytes, long offset) {
        // Four extra bytes hold the marker pair and the length field; e.g. a 10-byte payload gives
        // a 14-byte array with length field 12 (0x00 0x0C).
        byte[] segment = new byte[bytes.length + 4];
        int length = bytes.length + 2; // the length field counts its own two bytes.

        segment[0] = (byte) 0xFF;
        segment[1] = marker;
        segment[2] = (byte) ((length >> 8) & 0xFF);
        segment[3] = (byte) (length & 0xFF);
        System.arraycopy(bytes, 0, segment, 4, bytes.length);

        segments.add(segment);
        segmentOffsetMap.put(marker, offset);
    }

    /**
     * Retrieves the <code>byte[]</code> data of the first APP1 segment, including marker and
     * length field. The given segment type is not evaluated.
     *
     * @param segmentType One of the <code>SegmentDataPatcher.SEGMENT_</code> constants.
     * @return The <code>byte[]</code> of the APP1 segment, or <code>null</code>.
     */
    @Override
    public byte[] getSegment(byte segmentType) {
        // Returns the stored array itself, not a copy, so writes into it change what later calls
        // and getFullSegmentsData return.
        for (byte[] bytes : segments) {
            if (bytes[1] == SEGMENT_APP1) {
                return bytes;
            }
        }
        return null;
    }

    public byte[] getFullSegmentsData() {
        // Concatenates all segments with their headers in insertion order; e.g. arrays of 14 and
        // 24 bytes give 38 bytes, the second starting at index 14. With no segments the result is
        // empty.
        int length = 0;
        for (byte[] segment : segments) {
            length += segment.length;
        }

        byte[] segmentsData = new byte[length];
        int index = 0;
        for (byte[] segment : segments) {
            System.arraycopy(segment, 0, segmentsData, index, segment.length);
            index += segment.length;
        }
        return segmentsData;
    }

    public void patchExifSize(int newWidth, int newHeight) throws MetadataTransferException {
        // Both sizes are encoded as four-byte integers in the stored byte order; e.g. width 1920
        // (0x780) becomes 80 07 00 00 little-endian and 00 00 07 80 big-endian.
        byte[] widthBytes = new byte[4];
        byte[] heightBytes = new byte[4];

        if (intelByteOrder) {
            widthBytes[0] = (byte) (newWidth & 0xff);
            widthBytes[1] = (byte) ((newWidth >> 8) & 0xff);
            widthBytes[2] = (byte) ((newWidth >> 16) & 0xff);
            widthBytes[3] = (byte) ((newWidth >> 24) & 0xff);

            heightBytes[0] = (byte) (newHeight & 0xff);
            heightBytes[1] = (byte) ((newHeight >> 8) & 0xff);
            heightBytes[2] = (byte) ((newHeight >> 16) & 0xff);
            heightBytes[3] = (byte) ((newHeight >> 24) & 0xff);
        }else {
            widthBytes[0] = (byte) ((newWidth >> 24) & 0xff);
            widthBytes[1] = (byte) ((newWidth >> 16) & 0xff);
            widthBytes[2] = (byte) ((newWidth >> 8) & 0xff);
            widthBytes[3] = (byte) (newWidth & 0xff);

            heightBytes[0] = (byte) ((newHeight >> 24) & 0xff);
            heightBytes[1] = (byte) ((newHeight >> 16) & 0xff);
            heightBytes[2] = (byte) ((newHeight >> 8) & 0xff);
            heightBytes[3] = (byte) (newHeight & 0xff);
        }

        byte[] segment = getSegment(SegmentDataPatcher.SEGMENT_APP1);

        // Width and height are handled as a pair. If both are recorded, each recorded position of
        // each is overwritten. If only one is recorded, the method throws. If neither is, it only
        // logs.
        if (exifTagOffsetMap.containsKey(0xa002) && exifTagOffsetMap.containsKey(0xa003)) {
            ArrayList<Integer> offsets = exifTagOffsetMap.get(0xa002);
            writeAtOffsets(segment, offsets, widthBytes);

            offsets = exifTagOffsetMap.get(0xa003);
            writeAtOffsets(segment, offsets, heightBytes);
        } else if (exifTagOffsetMap.containsKey(0xa002) &&
                !exifTagOffsetMap.containsKey(0xa003)) {
            throw new MetadataTransferException("Exif segment contains only width, but no height " +
                    "tag");
        }  else if (!exifTagOffsetMap.containsKey(0xa002) &&
                exifTagOffsetMap.containsKey(0xa003)) {
            throw new MetadataTransferException("Exif segment contains only height, but no width " +
                    "tag");
        } else {
            Log.w(TAG, "No exif width and height tags found.");
        }

        // This pair is checked after the first has been written, so a throw here leaves the
        // 0xa002/0xa003 values already patched.
        if (exifTagOffsetMap.containsKey(0x1001) && exifTagOffsetMap.containsKey(0x1002)) {
            ArrayList<Integer> offsets = exifTagOffsetMap.get(0x1001);
            writeAtOffsets(segment, offsets, widthBytes);

            offsets = exifTagOffsetMap.get(0x1002);
            writeAtOffsets(segment, offsets, heightBytes);
        } else if (exifTagOffsetMap.containsKey(0x1001) &&
                !exifTagOffsetMap.containsKey(0x1002)) {
            throw new MetadataTransferException("Exif segment contains only related width, but no" +
                    " related length tag");
        }  else if (!exifTagOffsetMap.containsKey(0x1001) &&
                exifTagOffsetMap.containsKey(0x1002)) {
            throw new MetadataTransferException("Exif segment contains only related length, but no" +
                    " related width tag");
        } else {
            Log.w(TAG, "No related width and height tags found.");
        }
    }

    /**
     * Validates every offset before writing any byte, so a bad offset leaves this tag's values
     * untouched. Each offset must leave room for the whole value: with a 100-byte segment and four
     * bytes, 96 is the largest allowed. A null segment fails once the list holds an offset.
     */
    private static void writeAtOffsets(byte[] segment, ArrayList<Integer> offsets, byte[] value)
            throws MetadataTransferException {
        for (Integer offset : offsets) {
            if (segment == null || offset == null || offset < 0
                    || offset > segment.length - value.length) {
                throw new MetadataTransferException("Exif tag offset " + offset
                        + " lies outside of the APP1 segment");
            }
        }
        for (Integer offset : offsets) {
            System.arraycopy(value, 0, segment, offset, value.length);
        }
    }

    /**
     * Copies length bytes from offset, counted from the APP1 array's 0xFF byte, and decodes them
     * as ASCII. A missing APP1 segment or a range outside the array makes the copy throw.
     */
    public String getString(int offset, int length) throws UnsupportedEncodingException {

        byte[] segment = getSegment(SegmentDataPatcher.SEGMENT_APP1);
        byte[] bytes = new byte[length];

        System.arraycopy(segment, offset, bytes, 0, bytes.length);
        return new String(bytes, "ASCII");

    }

    /**
     * Returns null without an APP1 segment or unless both width and height tags were recorded,
     * even though only the width is read. Otherwise it reads the first recorded position as a
     * four-byte integer in the stored byte order.
     */
    public Integer getExifWidth() {
        if (!containsSegment(SEGMENT_APP1)) {
            return null;
        }
        if (exifTagOffsetMap.containsKey(0xa002) && exifTagOffsetMap.containsKey(0xa003)) {
            ArrayList<Integer> offsets = exifTagOffsetMap.get(0xa002);
            return SegmentReader.readInt32(getSegment(SegmentDataPatcher.SEGMENT_APP1),
                    offsets.get(0), intelByteOrder);
        } else {
            return null;
        }
    }

    /**
     * Same rules as getExifWidth, reading the first recorded position of 0xa003.
     */
    public Integer getExifHeight() {
        if (!containsSegment(SEGMENT_APP1)) {
            return null;
        }
        if (exifTagOffsetMap.containsKey(0xa002) && exifTagOffsetMap.containsKey(0xa003)) {
            ArrayList<Integer> offsets = exifTagOffsetMap.get(0xa003);
            return SegmentReader.readInt32(getSegment(SegmentDataPatcher.SEGMENT_APP1),
                    offsets.get(0), intelByteOrder);
        } else {
            return null;
        }
    }

    /**
     * Same pattern for the 0x1001/0x1002 pair, reading the first position of 0x1001.
     */
    public Integer getInteropWidth() {
        if (!containsSegment(SEGMENT_APP1)) {
            return null;
        }
        if (exifTagOffsetMap.containsKey(0x1001) && exifTagOffsetMap.containsKey(0x1002)) {
            ArrayList<Integer> offsets = exifTagOffsetMap.get(0x1001);
            return SegmentReader.readInt32(getSegment(SegmentDataPatcher.SEGMENT_APP1),
                    offsets.get(0), intelByteOrder);
        } else {
            return null;
        }
    }

    public Integer getInteropHeight() {
        if (!containsSegment(SEGMENT_APP1)) {
            return null;
        }
        if (exifTagOffsetMap.containsKey(0x1001) && exifTagOffsetMap.containsKey(0x1002)) {
            ArrayList<Integer> offsets = exifTagOffsetMap.get(0x1002);
            return SegmentReader.readInt32(getSegment(SegmentDataPatcher.SEGMENT_APP1),
                    offsets.get(0), intelByteOrder);
        } else {
            return null;
        }
    }

    /**
     * Verifies if an APP1 segment is defined within this metadata collection.
     *
     * @param segmentType One of the <code>SegmentDataPatcher.SEGMENT_</code> constants.
     * @return <code>true</code> if an APP1 segment is defined, otherwise
     * <code>false</code>.
     */
    @Override
    public boolean containsSegment(byte segmentType) {
        // True exactly when an APP1 segment was added, whatever type is passed, because getSegment
        // ignores its argument.
        return getSegment(segmentType) != null;
    }
}
