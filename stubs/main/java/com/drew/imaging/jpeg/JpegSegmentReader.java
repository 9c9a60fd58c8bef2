/*
 * Stand-in for com.drew.imaging.jpeg.JpegSegmentReader of the metadata-extractor variant the project was built
 * with (no registry serves it): reads the segments of a JPEG file up to the image data and hands each to a
 * SegmentDataHolder.
 */
package com.drew.imaging.jpeg;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the segments of a JPEG file, from the start of image up to the start of scan (SOS) or the end of image
 * (EOI), handing each to the holder with its marker, payload and file offset.
 */
public class JpegSegmentReader {

    private static final int MARKER_SOI = 0xD8;
    private static final int MARKER_EOI = 0xD9;
    private static final int MARKER_SOS = 0xDA;

    /**
     * Reads the file's segments into the holder.
     * @param file The JPEG file.
     * @param holder The holder receiving the segments.
     * @throws JpegProcessingException if the file is no JPEG or cannot be read.
     */
    public JpegSegmentReader(final File file, final SegmentDataHolder holder) throws JpegProcessingException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            if (in.readUnsignedByte() != 0xFF || in.readUnsignedByte() != MARKER_SOI) {
                throw new JpegProcessingException("Not a JPEG file: " + file);
            }
            long offset = 2;
            while (true) {
                if (in.readUnsignedByte() != 0xFF) {
                    throw new JpegProcessingException("No segment marker at offset " + offset + ": " + file);
                }
                long markerOffset = offset;
                int marker = in.readUnsignedByte();
                offset += 2;
                // 0xFF bytes before a marker are fill bytes
                while (marker == 0xFF) {
                    markerOffset++;
                    marker = in.readUnsignedByte();
                    offset++;
                }
                if (marker == MARKER_SOS || marker == MARKER_EOI) {
                    return;
                }
                int length = in.readUnsignedShort();
                if (length < 2) {
                    throw new JpegProcessingException("Invalid segment length at offset " + offset + ": " + file);
                }
                byte[] payload = new byte[length - 2];
                in.readFully(payload);
                offset += length;
                holder.addSegment((byte) marker, payload, markerOffset);
            }
        } catch (EOFException e) {
            throw new JpegProcessingException("Unexpected end of JPEG file: " + file, e);
        } catch (IOException e) {
            throw new JpegProcessingException("Error while reading JPEG file: " + file, e);
        }
    }
}
