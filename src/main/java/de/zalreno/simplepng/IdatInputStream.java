package de.zalreno.simplepng;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.InflaterInputStream;

/**
 * The data of consecutive IDAT chunks, starting at the PngInputStream's current chunk, inflated as
 * the one zlib stream they hold together.
 */
final class IdatInputStream extends InputStream {

	private final PngInputStream mPngIn;
	private final InputStream mIn;
	private boolean mIdatEnded = false;

	IdatInputStream(final PngInputStream pngIn) {
		mPngIn = pngIn;
		mIn = new InflaterInputStream(new InputStream() {
			@Override
			public int read() throws IOException {
				final byte[] b = new byte[1];
				return read(b, 0, 1) == -1 ? -1 : b[0] & 0xFF;
			}

			@Override
			public int read(final byte[] b, final int off, final int len) throws IOException {
				return readIdatData(b, off, len);
			}
		});
	}

	/**
	 * Reads the raw data of the current IDAT chunk, going on to the next chunk when it is used up;
	 * -1 once a chunk of another name (or the end of the file) follows.
	 */
	private int readIdatData(final byte[] b, final int off, final int len) throws IOException {
		while(!mIdatEnded && PngUtils.CHUNK_IDAT.equals(mPngIn.getCurrentChunkName())) {
			final int read = mPngIn.readChunkData(b, off, len);
			if(read != 0) {
				return read;
			}
			if(!PngUtils.CHUNK_IDAT.equals(mPngIn.nextChunk())) {
				mIdatEnded = true;
			}
		}
		return -1;
	}

	@Override
	public int read() throws IOException {
		return mIn.read();
	}

	@Override
	public int read(final byte[] b, final int off, final int len) throws IOException {
		return mIn.read(b, off, len);
	}

	@Override
	public void close() throws IOException {
		mIn.close();
	}
}
