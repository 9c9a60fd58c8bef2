/*
 * Reads a PNG byte stream chunk by chunk. The constructor checks the 8-byte signature. nextChunk
 * skips what is left of the previous chunk's data and checksum, then reads the next length and
 * name. readChunkData stays within the chunk's bounds, and readChunkChecksum reads the trailing
 * checksum once all data is consumed. The cursor fields are shared state kept by synchronized
 * methods, and the IdatInputStream built on this object is closed along with it.
 */
package de.zalreno.simplepng;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

final class PngInputStream implements Closeable {

	private final InputStream mIn;
	private final IdatInputStream mIdatIn;
	
	/**
	 * -1 means no chunk has been opened yet, and readChunkData refuses to run in that state.
	 */
	private int mCurrentChunkLength = -1;
	private int mCurrentChunkRead = 0;
	/**
	 * Starts true because no checksum is pending before the first chunk.
	 */
	private boolean mCurrentChecksumRead = true;
	private String mCurrentChunkName;

	PngInputStream(final InputStream in) throws IOException {
		mIn = in;
		mIdatIn = new IdatInputStream(this);
		
		checkSignature();
	}

	public IdatInputStream getIdatInputStream() {
		return mIdatIn;
	}

	private void checkSignature() throws IOException {
		final byte[] buffer = new byte[8];
		readFully(buffer);
		if(!Arrays.equals(buffer, PngUtils.PNG_SIG)) {
			throw new IOException("Invalid PNG header.");
		}
	}
	
	public synchronized String nextChunk() throws IOException {
		// Math.max keeps the skip at zero before the first chunk, while the length is still -1.
		skip(Math.max(mCurrentChunkLength, 0) - mCurrentChunkRead);
		if(!mCurrentChecksumRead) {
			skip(4);
		}
		mCurrentChecksumRead = false;
		
		final byte[] buffer = new byte[4];
		try {
			readFully(buffer);
		} catch(final EOFException e) {
			return null;
		}

		mCurrentChunkLength = PngUtils.convertToInt(buffer);
		mCurrentChunkRead = 0;
		
		readFully(buffer);
		mCurrentChunkName = new String(buffer, PngUtils.LATIN1);
		return mCurrentChunkName;
	}
	
	public String getCurrentChunkName() {
		return mCurrentChunkName;
	}
	
	public int getCurrentChunkLength() {
		return mCurrentChunkLength;
	}

	public synchronized int readChunkData(byte[] b) throws IOException {
		return readChunkData(b, 0, b.length);
	}

	public synchronized int readChunkData(final byte[] b, final int off, final int len) throws IOException {
		if(mCurrentChunkLength == -1) {
			throw new IOException("Invalid chunk. Call nextChunk first.");
		}
		
		// Returns 0, not -1, once the chunk's data is used up.
		if(mCurrentChunkLength == mCurrentChunkRead) {
			return 0;
		}
		
		final int dataRead = mIn.read(b, off, Math.min(len, mCurrentChunkLength-mCurrentChunkRead));
		if(dataRead == -1) {
			throw new EOFException("Chunk data ends early: name=" + mCurrentChunkName);
		}
		mCurrentChunkRead += dataRead;
		return dataRead;
	}

	public synchronized int readChunkChecksum() throws IOException {
		if(mCurrentChunkLength != mCurrentChunkRead) {
			throw new IOException("Unable to read checksum. Read chunk data first.");
		}
		
		mCurrentChecksumRead = true;
		final byte[] buffer = new byte[4];
		readFully(buffer);
		return PngUtils.convertToInt(buffer);
	}

	private void readFully(final byte[] buffer) throws IOException {
		final int length = buffer.length;
		int offset = 0;
		int readBytes;
		
		// A read returning 0 or -1 ends the loop, and a buffer left short is reported as EOF.
		while(offset < length && (readBytes = mIn.read(buffer, offset, length-offset)) > 0) {
			offset += readBytes;
		}
		
		if(offset < length) {
			throw new EOFException("Cannot fill buffer: length=" + length);
		}
	}

	private void skip(final int bytes) throws IOException {
		int skipped = 0;
		// InputStream.skip may skip fewer bytes than asked, so it is repeated. It returns 0 at the
		// end of the stream too; then one byte is read to tell the end from a stall.
		while(skipped < bytes) {
			final long n = mIn.skip(bytes-skipped);
			if(n > 0) {
				skipped += n;
			} else if(mIn.read() == -1) {
				throw new EOFException("Cannot skip: bytes=" + bytes);
			} else {
				skipped++;
			}
		}
	}
	
	@Override
	public synchronized void close() throws IOException {
		// The finally block closes the underlying stream even if closing the IDAT stream throws.
		try {
			mIdatIn.close();
		} finally {
			mIn.close();
		}
	}
}
