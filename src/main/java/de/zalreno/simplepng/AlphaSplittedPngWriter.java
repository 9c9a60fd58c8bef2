package de.zalreno.simplepng;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Takes RGBA rows and writes them as two PNGs: the RGB samples to one, the alpha samples as a
 * grayscale image to the other. Both keep the size and DPI of the RGBA info.
 */
public final class AlphaSplittedPngWriter implements PngWriter {

	private final PngInfo mInfo;
	private final PngWriter mRgbWriter;
	private final PngWriter mAlphaWriter;
	private final byte[] mRgbRow;
	private final byte[] mAlphaRow;

	/**
	 * @param info        the description of the RGBA rows.
	 * @param compression the deflate level, -1 (default) to 9.
	 */
	public AlphaSplittedPngWriter(final PngInfo info, final OutputStream rgbOut, final OutputStream alphaOut, final int compression) throws IOException {
		mInfo = info;
		final int width = info.getWidth();
		mRgbWriter = new DefaultPngWriter(new PngInfo(width, info.getHeight(), false, false, info.getDpi()), rgbOut, compression);
		mAlphaWriter = new DefaultPngWriter(new PngInfo(width, info.getHeight(), true, false, info.getDpi()), alphaOut, compression);
		mRgbRow = new byte[width * 3];
		mAlphaRow = new byte[width];
	}

	@Override
	public PngInfo getInfo() {
		return mInfo;
	}

	@Override
	public void writeImageRows(final byte[] rows, final int length) throws IOException {
		writeRawImageRows(rows, length);
	}

	@Override
	public void writeRawImageRows(final byte[] rows, final int length) throws IOException {
		final int width = mInfo.getWidth();
		for(int offset = 0; offset < length; offset += width * 4) {
			for(int x = 0; x < width; ++x) {
				final int src = offset + x * 4;
				mRgbRow[x * 3] = rows[src];
				mRgbRow[x * 3 + 1] = rows[src + 1];
				mRgbRow[x * 3 + 2] = rows[src + 2];
				mAlphaRow[x] = rows[src + 3];
			}
			mRgbWriter.writeRawImageRows(mRgbRow, mRgbRow.length);
			mAlphaWriter.writeRawImageRows(mAlphaRow, mAlphaRow.length);
		}
	}

	@Override
	public void close() throws IOException {
		try {
			mRgbWriter.close();
		} finally {
			mAlphaWriter.close();
		}
	}
}
