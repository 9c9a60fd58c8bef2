package de.zalreno.simplepng;

import java.io.Closeable;
import java.io.IOException;

/**
 * Writes a PNG image row by row; close() ends the image but leaves the output stream open.
 */
public interface PngWriter extends Closeable {

	/**
	 * The description of the rows handed to the writer.
	 */
	PngInfo getInfo();

	/**
	 * Writes whole image rows: the first length bytes of rows, each row getInfo()'s samples of
	 * every pixel (8 bits each, RGBA order), without a filter byte.
	 */
	void writeImageRows(byte[] rows, int length) throws IOException;

	/**
	 * Writes whole image rows as a PngReader reads them (filters undone, no filter byte); the
	 * layout is that of writeImageRows.
	 */
	void writeRawImageRows(byte[] rows, int length) throws IOException;
}
