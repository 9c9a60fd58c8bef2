package de.zalreno.simplepng;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a non-interlaced PNG of 8 bits per sample (gray, RGB, gray with alpha, RGBA) row by row.
 * The header is read on construction; the rows come with their filters undone.
 */
public final class PngReader implements Closeable {

	private final PngInputStream mIn;
	private final PngInfo mInfo;
	private final byte[] mFilterByte = new byte[1];
	private byte[] mPrevRow;
	private byte[] mRow;

	public PngReader(final InputStream in) throws IOException {
		mIn = new PngInputStream(in);
		int width = 0;
		int height = 0;
		int dpi = -1;
		byte[] ihdr = null;
		String chunk;
		// The chunks before the first IDAT give the info; the IDAT stream starts at that chunk.
		while((chunk = mIn.nextChunk()) != null && !chunk.equals(PngUtils.CHUNK_IDAT)) {
			if(chunk.equals(PngUtils.CHUNK_IHDR)) {
				ihdr = readChunkData();
				width = PngUtils.readInt4FromBytes(ihdr, 0);
				height = PngUtils.readInt4FromBytes(ihdr, 4);
			} else if(chunk.equals(PngUtils.CHUNK_PHYS)) {
				final byte[] phys = readChunkData();
				// Unit 1 is the metre: 11811 pixels per metre give 300 dpi.
				if(phys[8] == 1) {
					dpi = Math.max(1, Math.round(PngUtils.readInt4FromBytes(phys, 0) * 0.0254f));
				}
			}
		}
		if(ihdr == null || chunk == null) {
			throw new IOException("Missing IHDR or IDAT chunk.");
		}
		final int colorType = ihdr[9];
		if(ihdr[8] != 8 || ihdr[12] != 0 || (colorType != 0 && colorType != 2 && colorType != 4 && colorType != 6)) {
			throw new IOException("Unsupported PNG: bit depth " + ihdr[8] + ", color type " + colorType + ", interlace " + ihdr[12] + ".");
		}
		mInfo = new PngInfo(width, height, (colorType & 2) == 0, (colorType & 4) != 0, dpi);
		mPrevRow = new byte[mInfo.getBytesPerRow()];
		mRow = new byte[mInfo.getBytesPerRow()];
	}

	private byte[] readChunkData() throws IOException {
		final byte[] data = new byte[mIn.getCurrentChunkLength()];
		int offset = 0;
		while(offset < data.length) {
			final int read = mIn.readChunkData(data, offset, data.length - offset);
			if(read <= 0) {
				throw new EOFException("Truncated chunk " + mIn.getCurrentChunkName() + ".");
			}
			offset += read;
		}
		return data;
	}

	public PngInfo getInfo() {
		return mInfo;
	}

	/**
	 * A buffer of one row's bytes, for readImageRowWithNoFilterByte.
	 */
	public byte[] obtainImageRowBuffer() {
		return new byte[mInfo.getBytesPerRow()];
	}

	/**
	 * Reads the next row into row: its samples with the row's filter undone, without the filter
	 * byte.
	 */
	public void readImageRowWithNoFilterByte(final byte[] row) throws IOException {
		final IdatInputStream in = mIn.getIdatInputStream();
		readFully(in, mFilterByte);
		readFully(in, mRow);
		final int bpp = mInfo.getBytesPerPixel();
		for(int i = 0; i < mRow.length; ++i) {
			// a: the byte one pixel to the left, b: above, c: above left (0 outside the image).
			final int a = i >= bpp ? mRow[i - bpp] & 0xFF : 0;
			final int b = mPrevRow[i] & 0xFF;
			final int c = i >= bpp ? mPrevRow[i - bpp] & 0xFF : 0;
			final int predictor;
			switch(mFilterByte[0]) {
				case 0: predictor = 0; break;
				case 1: predictor = a; break;
				case 2: predictor = b; break;
				case 3: predictor = (a + b) / 2; break;
				case 4: predictor = paeth(a, b, c); break;
				default: throw new IOException("Invalid filter type " + mFilterByte[0] + ".");
			}
			mRow[i] = (byte) (mRow[i] + predictor);
		}
		System.arraycopy(mRow, 0, row, 0, mRow.length);
		final byte[] prev = mPrevRow;
		mPrevRow = mRow;
		mRow = prev;
	}

	private static int paeth(final int a, final int b, final int c) {
		final int p = a + b - c;
		final int pa = Math.abs(p - a);
		final int pb = Math.abs(p - b);
		final int pc = Math.abs(p - c);
		if(pa <= pb && pa <= pc) {
			return a;
		}
		return pb <= pc ? b : c;
	}

	private static void readFully(final InputStream in, final byte[] buffer) throws IOException {
		int offset = 0;
		while(offset < buffer.length) {
			final int read = in.read(buffer, offset, buffer.length - offset);
			if(read == -1) {
				throw new EOFException("Image data ends before the last row.");
			}
			offset += read;
		}
	}

	@Override
	public void close() throws IOException {
		mIn.close();
	}
}
