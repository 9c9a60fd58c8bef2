/*
 * Checks the PNG code against the JDK's ImageIO decoder in three ways. The first test encodes
 * seeded noise with DefaultPngWriter, decodes it and compares the pixels; it then walks the chunks
 * with PngInputStream to check CRCs, chunk order, IDAT sizes and pHYs. The second test builds a
 * PNG by hand whose rows use all five filter types, feeds it through PngReader and AlphaSplitter,
 * and compares the two outputs with the RGB and alpha samples. The third test checks that a
 * truncated header ends in EOFException.
 */
package de.zalreno.simplepng;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The PNG writers and reader against the JDK's own PNG decoder.
 */
public class PngTest {

	/**
	 * JUnit creates a fresh temporary folder for each test and deletes it afterwards, so the files
	 * the splitter test creates do not collide between runs.
	 */
	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	/** Noise, so that the deflated data does not fit into one IDAT chunk. */
	private static byte[] noise(final int length) {
		final byte[] data = new byte[length];
		// The fixed seed makes every run produce the same bytes, so a failure can be repeated;
		// only the top eight bits of each step are kept.
		long seed = 42;
		for(int i = 0; i < length; ++i) {
			seed = seed * 6364136223846793005L + 1442695040888963407L;
			data[i] = (byte) (seed >>> 56);
		}
		return data;
	}

	/** The samples of the image's raster (decoded by ImageIO) in PNG order, `bands` per pixel. */
	private static byte[] samples(final BufferedImage img, final int bands) {
		// The pixel buffer has as many bands as the raster, which may be more than `bands`; only
		// the first `bands` are copied, so an RGBA raster can be compared as RGB.
		final byte[] data = new byte[img.getWidth() * img.getHeight() * bands];
		final int[] pixel = new int[img.getRaster().getNumBands()];
		int i = 0;
		for(int y = 0; y < img.getHeight(); ++y) {
			for(int x = 0; x < img.getWidth(); ++x) {
				img.getRaster().getPixel(x, y, pixel);
				for(int b = 0; b < bands; ++b) {
					data[i++] = (byte) pixel[b];
				}
			}
		}
		return data;
	}

	@Test
	public void defaultPngWriterOutputDecodesToSamePixels() throws Exception {
		final int w = 256, h = 160, rowBytes = w * 4;
		final byte[] rgba = noise(w * h * 4);
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		try(PngWriter writer = new DefaultPngWriter(PngInfo.Builder.newBuilder().setWidth(w).setHeight(h).setDpi(300).build(), out, 6)) {
			// The second argument is a byte count taken from the start of the array, so this call
			// passes the first 100 rows and the next call the remaining 60, which tests rows
			// arriving over several calls.
			writer.writeImageRows(rgba, 100 * rowBytes);
			writer.writeImageRows(Arrays.copyOfRange(rgba, 100 * rowBytes, rgba.length), 60 * rowBytes);
		}
		final byte[] png = out.toByteArray();

		final BufferedImage img = ImageIO.read(new ByteArrayInputStream(png));
		assertEquals(w, img.getWidth());
		assertEquals(h, img.getHeight());
		assertArrayEquals(rgba, samples(img, 4));

		// Chunk order, CRCs, IDAT size limit and the DPI as pixels per metre.
		final List<String> names = new ArrayList<>();
		final PngInputStream in = new PngInputStream(new ByteArrayInputStream(png));
		// The loop reads each chunk's data and then its stored checksum, in that order, until
		// nextChunk returns null.
		for(String name; (name = in.nextChunk()) != null; ) {
			final byte[] data = new byte[in.getCurrentChunkLength()];
			in.readChunkData(data);
			final CRC32 crc = new CRC32();
			crc.update(name.getBytes(PngUtils.LATIN1));
			crc.update(data);
			// CRC32 returns the unsigned 32-bit value in a long, so the cast gives the same int
			// bits the stream reads.
			assertEquals(name, (int) crc.getValue(), in.readChunkChecksum());
			if(name.equals(PngUtils.CHUNK_IDAT)) {
				assertTrue(data.length <= PngUtils.MAX_IDAT_SIZE);
			} else if(name.equals(PngUtils.CHUNK_PHYS)) {
				// 300 dpi divided by 0.0254 metres per inch is 11811.02, stored truncated as
				// 11811; unit byte 1 marks metres.
				assertEquals(11811, PngUtils.readInt4FromBytes(data, 0));
				assertEquals(1, data[8]);
			}
			// Repeated names are collapsed, so several consecutive IDAT chunks count as one entry
			// when the order is checked.
			if(names.isEmpty() || !names.get(names.size() - 1).equals(name)) {
				names.add(name);
			}
		}
		assertEquals(Arrays.asList("IHDR", "pHYs", "IDAT", "IEND"), names);
		// Since the other chunks are small, more than twice the limit means the data needed at
		// least three IDAT chunks.
		assertTrue(png.length > 2 * PngUtils.MAX_IDAT_SIZE);
	}

	private static int paeth(final int a, final int b, final int c) {
		final int p = a + b - c, pa = Math.abs(p - a), pb = Math.abs(p - b), pc = Math.abs(p - c);
		// Ties go to a, then b. Example: a=10, b=20, c=15 gives p=15, pa=5, pb=5, pc=0, so c is
		// chosen.
		return pa <= pb && pa <= pc ? a : pb <= pc ? b : c;
	}

	/**
	 * Writes a chunk as length, name, data and then a CRC taken over the name and data only.
	 */
	private static void chunk(final OutputStream out, final String name, final byte[] data) throws IOException {
		final CRC32 crc = new CRC32();
		crc.update(name.getBytes(PngUtils.LATIN1));
		crc.update(data);
		out.write(PngUtils.convertToBytes(data.length));
		out.write(name.getBytes(PngUtils.LATIN1));
		out.write(data);
		out.write(PngUtils.convertToBytes((int) crc.getValue()));
	}

	@Test
	public void alphaSplitterSplitsPngWhoseRowsUseEachFilter() throws Exception {
		final int w = 9, h = 10, rowBytes = w * 4;
		final byte[] rgba = noise(w * h * 4);
		// Row y is filtered with type y % 5: None, Sub, Up, Average, Paeth.
		final ByteArrayOutputStream filtered = new ByteArrayOutputStream();
		for(int y = 0; y < h; ++y) {
			final int type = y % 5;
			filtered.write(type);
			for(int i = 0; i < rowBytes; ++i) {
				final int pos = y * rowBytes + i;
				// a is the byte one pixel to the left (4 bytes back), b the byte above, c the one
				// above-left; each is 0 outside the image.
				final int a = i >= 4 ? rgba[pos - 4] & 0xFF : 0;
				final int b = y > 0 ? rgba[pos - rowBytes] & 0xFF : 0;
				final int c = i >= 4 && y > 0 ? rgba[pos - rowBytes - 4] & 0xFF : 0;
				final int[] predictors = {0, a, b, (a + b) / 2, paeth(a, b, c)};
				// write(int) keeps the low eight bits, so the difference wraps modulo 256 as the
				// filters require.
				filtered.write(rgba[pos] - predictors[type]);
			}
		}
		final ByteArrayOutputStream idat = new ByteArrayOutputStream();
		try(DeflaterOutputStream deflater = new DeflaterOutputStream(idat)) {
			deflater.write(filtered.toByteArray());
		}
		final byte[] zlib = idat.toByteArray();
		final byte[] ihdr = new byte[13];
		PngUtils.writeInt4toBytes(w, ihdr, 0);
		PngUtils.writeInt4toBytes(h, ihdr, 4);
		// Bit depth 8 and colour type 6 (RGBA); the zero bytes that follow select the standard
		// compression and filter methods and no interlacing.
		ihdr[8] = 8;
		ihdr[9] = 6;
		final byte[] phys = new byte[9];
		PngUtils.writeInt4toBytes(11811, phys, 0);
		PngUtils.writeInt4toBytes(11811, phys, 4);
		phys[8] = 1;
		final File source = mTmp.newFile("source.png");
		try(OutputStream out = new FileOutputStream(source)) {
			out.write(PngUtils.PNG_SIG);
			chunk(out, "IHDR", ihdr);
			chunk(out, "pHYs", phys);
			// The zlib stream spans two IDAT chunks.
			chunk(out, "IDAT", Arrays.copyOfRange(zlib, 0, zlib.length / 2));
			chunk(out, "IDAT", Arrays.copyOfRange(zlib, zlib.length / 2, zlib.length));
			chunk(out, "IEND", new byte[0]);
		}

		final File rgbFile = mTmp.newFile("rgb.png"), alphaFile = mTmp.newFile("alpha.png");
		try(PngReader reader = new PngReader(new FileInputStream(source))) {
			// The 11811 pixels per metre written above must come back as 300 dpi.
			assertEquals(300, reader.getInfo().getDpi());
			AlphaSplitter.split(reader, rgbFile, alphaFile);
		}

		final byte[] rgb = new byte[w * h * 3], alpha = new byte[w * h];
		for(int p = 0; p < w * h; ++p) {
			System.arraycopy(rgba, p * 4, rgb, p * 3, 3);
			alpha[p] = rgba[p * 4 + 3];
		}
		final BufferedImage rgbImg = ImageIO.read(rgbFile), alphaImg = ImageIO.read(alphaFile);
		assertEquals(3, rgbImg.getRaster().getNumBands());
		assertArrayEquals(rgb, samples(rgbImg, 3));
		assertEquals(1, alphaImg.getRaster().getNumBands());
		assertArrayEquals(alpha, samples(alphaImg, 1));
	}

	/**
	 * The timeout fails the test if the reader loops or blocks on the short input instead of
	 * ending.
	 */
	@Test(timeout = 30000)
	public void truncatedPngEndsInEofException() throws Exception {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(PngUtils.PNG_SIG);
		chunk(out, "IHDR", new byte[13]);
		// The file ends inside the header's checksum, which the reader skips.
		try {
			// Cutting 2 bytes leaves the IHDR checksum incomplete, so the constructor must hit the
			// end of the stream.
			new PngReader(new ByteArrayInputStream(Arrays.copyOf(out.toByteArray(), out.size() - 2)));
			fail("A truncated PNG was read.");
		} catch(EOFException expected) {
		}
	}
}
