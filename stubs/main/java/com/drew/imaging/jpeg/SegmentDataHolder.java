/*
 * Stand-in for com.drew.imaging.jpeg.SegmentDataHolder of the metadata-extractor variant the project was built
 * with (no registry serves it): the receiver of the segments a JpegSegmentReader reads.
 */
package com.drew.imaging.jpeg;

/**
 * Receives the segments of a JPEG file in the order they occur.
 */
public interface SegmentDataHolder {

    /**
     * Adds one segment.
     * @param marker The segment marker (the byte after 0xFF).
     * @param bytes The segment payload, without marker and length field.
     * @param offset The file offset of the segment's 0xFF marker byte.
     */
    void addSegment(byte marker, byte[] bytes, long offset);

    /**
     * @param segmentType The segment marker.
     * @return The segment of the type, or <code>null</code>.
     */
    byte[] getSegment(byte segmentType);

    /**
     * @param segmentType The segment marker.
     * @return <code>true</code> if a segment of the type was added.
     */
    boolean containsSegment(byte segmentType);
}
