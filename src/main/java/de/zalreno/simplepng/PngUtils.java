/*
 * Shared constants and big-endian int conversions for the PNG classes: the signature, chunk names,
 * a maximum IDAT size and Latin-1 for chunk names.
 */
package de.zalreno.simplepng;

import java.nio.charset.Charset;

final class PngUtils {
	
	/**
	 * Compared byte for byte with the first 8 bytes of every stream PngInputStream opens.
	 */
	static final byte[] PNG_SIG = new byte[]{
		(byte) 0x89,
		(byte) 0x50,
		(byte) 0x4E,
		(byte) 0x47,
		(byte) 0x0D,
		(byte) 0x0A,
		(byte) 0x1A,
		(byte) 0x0A
	};
	
	static final String CHUNK_IHDR = "IHDR";
    static final String CHUNK_IDAT = "IDAT";
    static final String CHUNK_PHYS = "pHYs";
    static final String CHUNK_END = "IEND";

    static final int MAX_IDAT_SIZE = 0x10000;

	/**
	 * Latin-1 maps each byte to one char, so a 4-byte chunk name always gives a 4-char string.
	 */
	static final Charset LATIN1 = Charset.forName("ISO-8859-1");
	
	/**
	 * Writes the most significant byte first, as PNG stores integers, so 0x0000000D becomes 00 00
	 * 00 0D.
	 */
	static void writeInt4toBytes(int i, byte[] buffer, int offset) {
		buffer[offset] = (byte) ((i >> 24) & 0xFF);
		buffer[offset+1] = (byte) ((i >> 16) & 0xFF);
		buffer[offset+2] = (byte) ((i >> 8) & 0xFF);
		buffer[offset+3] = (byte) (i & 0xFF);
	}

	/**
	 * Masking with 0xFF stops sign extension, which would otherwise turn byte 0x89 into 0xFFFFFF89
	 * before the shift.
	 */
	static int readInt4FromBytes(byte[] bytes, int offset) {
		return ((bytes[offset] & 0xFF) << 24) |
				((bytes[offset+1] & 0xFF) << 16) |
				((bytes[offset+2] & 0xFF) << 8) |
				(bytes[offset+3] & 0xFF);
	}
	
	static byte[] convertToBytes(final int i) {
		final byte[] intBuffer = new byte[4];
		intBuffer[0] = (byte) ((i >> 24) & 0xFF);
		intBuffer[1] = (byte) ((i >> 16) & 0xFF);
		intBuffer[2] = (byte) ((i >> 8) & 0xFF);
		intBuffer[3] = (byte) (i & 0xFF);
		return intBuffer;
	}
	
	static int convertToInt(final byte[] bytes) {
		return readInt4FromBytes(bytes, 0);
	}
	
	private PngUtils() {
		super();
	}

}
