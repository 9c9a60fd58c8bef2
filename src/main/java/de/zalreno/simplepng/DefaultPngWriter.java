package de.zalreno.simplepng;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes one PNG: signature, IHDR, pHYs when the info has a DPI, the rows deflated into IDAT chunks
 * of at most PngUtils.MAX_IDAT_SIZE bytes (each row with filter type None), and IEND on close.
 */
public final class DefaultPngWriter implements PngWriter {

	private static final byte[] FILTER_NONE = new byte[]{0};

	private final PngInfo mInfo;
	private final OutputStream mOut;
	private final Deflater mDeflater;
	private final byte[] mIdat = new byte[PngUtils.MAX_IDAT_SIZE];
	private int mIdatLength = 0;

	/**
	 * Writes the signature and the header chunks at once.
	 *
	 * @param compression the deflate level, -1 (default) to 9.
	 */
	public DefaultPngWriter(final PngInfo info, final OutputStream out, final int compression) throws IOException {
		mInfo = info;
		mOut = out;
		mDeflater = new Deflater(compression);

		mOut.write(PngUtils.PNG_SIG);
		final byte[] ihdr = new byte[13];
		PngUtils.writeInt4toBytes(info.getWidth(), ihdr, 0);
		PngUtils.writeInt4toBytes(info.getHeight(), ihdr, 4);
		ihdr[8] = (byte) info.getBitDepth();
		ihdr[9] = (byte) info.getColorType();
		// Compression, filter method and interlace are all 0.
		writeChunk(PngUtils.CHUNK_IHDR, ihdr, ihdr.length);
		if(info.getDpi() != -1) {
			// Pixels per metre on both axes, unit 1 (metre): 300 dpi gives 11811.
			final int ppm = Math.round(info.getDpi() / 0.0254f);
			final byte[] phys = new byte[9];
			PngUtils.writeInt4toBytes(ppm, phys, 0);
			PngUtils.writeInt4toBytes(ppm, phys, 4);
			phys[8] = 1;
			writeChunk(PngUtils.CHUNK_PHYS, phys, phys.length);
		}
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
		final int bytesPerRow = mInfo.getBytesPerRow();
		for(int offset = 0; offset < length; offset += bytesPerRow) {
			deflate(FILTER_NONE, 0, 1);
			deflate(rows, offset, bytesPerRow);
		}
	}

	private void deflate(final byte[] data, final int offset, final int length) throws IOException {
		mDeflater.setInput(data, offset, length);
		while(!mDeflater.needsInput()) {
			drain();
		}
	}

	/**
	 * Moves deflated bytes into the IDAT buffer and writes it as a chunk once it is full.
	 */
	private void drain() throws IOException {
		mIdatLength += mDeflater.deflate(mIdat, mIdatLength, mIdat.length - mIdatLength);
		if(mIdatLength == mIdat.length) {
			writeChunk(PngUtils.CHUNK_IDAT, mIdat, mIdatLength);
			mIdatLength = 0;
		}
	}

	private void writeChunk(final String name, final byte[] data, final int length) throws IOException {
		final byte[] nameBytes = name.getBytes(PngUtils.LATIN1);
		final CRC32 crc = new CRC32();
		crc.update(nameBytes);
		crc.update(data, 0, length);
		mOut.write(PngUtils.convertToBytes(length));
		mOut.write(nameBytes);
		mOut.write(data, 0, length);
		mOut.write(PngUtils.convertToBytes((int) crc.getValue()));
	}

	@Override
	public void close() throws IOException {
		try {
			mDeflater.finish();
			while(!mDeflater.finished()) {
				drain();
			}
			if(mIdatLength > 0) {
				writeChunk(PngUtils.CHUNK_IDAT, mIdat, mIdatLength);
				mIdatLength = 0;
			}
			writeChunk(PngUtils.CHUNK_END, mIdat, 0);
			mOut.flush();
		} finally {
			mDeflater.end();
		}
	}
}
