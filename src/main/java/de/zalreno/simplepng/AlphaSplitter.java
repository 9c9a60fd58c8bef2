/*
 * Copies an image read through PngReader into two files, one for the RGB data and one for the
 * alpha channel. Each raw row is passed to an AlphaSplittedPngWriter. Compression must be between
 * -1 and 9, and the three-argument split passes -1.
 */
package de.zalreno.simplepng;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class AlphaSplitter {
	
	public static void split(final PngReader reader, final File rgbFile, final File alphaFile) throws IllegalArgumentException, IOException {
		split(reader, rgbFile, alphaFile, -1);
	}
	
	public static void split(final PngReader reader, final File rgbFile, final File alphaFile, final int compression) throws IllegalArgumentException, IOException {
		if(reader == null) throw new IllegalArgumentException("The reader is null.");
		if(rgbFile == null) throw new IllegalArgumentException("The RGB file is null.");
		if(alphaFile == null) throw new IllegalArgumentException("The alpha channel file is null.");
		if(compression < -1) throw new IllegalArgumentException("The compression is less than -1.");
		if(compression > 9) throw new IllegalArgumentException("The compression is greater than 9.");
		
		try(final OutputStream rgbOut = new FileOutputStream(rgbFile)) {
			try(final FileOutputStream alphaOut = new FileOutputStream(alphaFile)) {
				// The nested try blocks close the writer first, while both file streams are still
				// open, and then the alpha and RGB streams in turn.
				try(final PngWriter writer = new AlphaSplittedPngWriter(reader.getInfo(), rgbOut, alphaOut, compression)) {
					final int height = reader.getInfo().getHeight();
					final byte[] srcRow = reader.obtainImageRowBuffer();
					for(int y = 0; y < height; ++y) {
						// The same srcRow buffer is refilled on each pass, and its whole length
						// goes to the writer.
						reader.readImageRowWithNoFilterByte(srcRow);
						writer.writeRawImageRows(srcRow, srcRow.length);
					}
				}
			}
		}
	}
	
	private AlphaSplitter() {}
}
