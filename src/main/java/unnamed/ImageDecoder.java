package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Decodes the first image of a GIF, for phones that can't create an image from
 * GIF data themselves.
 */
public final class ImageDecoder {
	/**
	 * The decoded image.
	 */
	private Image image;
	
	/**
	 * Reads a GIF and decodes its first image.
	 * @param in The GIF data.
	 * @throws IOException If the data isn't a GIF or ends too soon.
	 */
	public final void load(InputStream in) throws IOException {
		byte[] header = readBytes(in, 13); // Signature, version and logical screen descriptor.
		if (header[0] != 'G' || header[1] != 'I' || header[2] != 'F') {
			throw new IOException("Not a GIF");
		}
		byte[] colorTable = null;
		if ((header[10] & 0x80) != 0) {
			colorTable = readBytes(in, 3 * (2 << (header[10] & 7)));
		}
		int block;
		while ((block = in.read()) == 0x21) {
			in.read(); // The extension's label; its data is skipped.
			readSubBlocks(in);
		}
		if (block != 0x2C) {
			throw new IOException("No image in GIF");
		}
		byte[] descriptor = readBytes(in, 9);
		int width = (descriptor[4] & 0xFF) | ((descriptor[5] & 0xFF) << 8);
		int height = (descriptor[6] & 0xFF) | ((descriptor[7] & 0xFF) << 8);
		if ((descriptor[8] & 0x80) != 0) {
			colorTable = readBytes(in, 3 * (2 << (descriptor[8] & 7)));
		}
		if (colorTable == null || width <= 0 || height <= 0) {
			throw new IOException("Bad GIF image");
		}
		int codeSize = in.read();
		if (codeSize < 1 || codeSize > 11) {
			throw new IOException("Bad GIF code size");
		}
		byte[] indices = decodeLZW(readSubBlocks(in), codeSize, width * height);
		
		// Interlaced rows come in four passes: every 8th row from 0, every 8th from 4, every 4th from 2, every 2nd from 1.
		boolean interlaced = (descriptor[8] & 0x40) != 0;
		int[] passStart = { 0, 4, 2, 1 };
		int[] passStep = { 8, 8, 4, 2 };
		int pass = 0;
		int row = 0;
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			if (interlaced) {
				while (row >= height) {
					pass++;
					row = passStart[pass];
				}
			} else {
				row = y;
			}
			for (int x = 0; x < width; x++) {
				int color = 3 * (indices[y * width + x] & 0xFF);
				if (color + 2 < colorTable.length) {
					pixels[row * width + x] = 0xFF000000 | ((colorTable[color] & 0xFF) << 16) | ((colorTable[color+1] & 0xFF) << 8) | (colorTable[color+2] & 0xFF);
				}
			}
			if (interlaced) {
				row += passStep[pass];
			}
		}
		image = Image.createRGBImage(pixels, width, height, false);
	}
	
	/**
	 * @return The decoded image, or null before an image was loaded.
	 */
	public final Image getImage() {
		return image;
	}
	
	/**
	 * Expands GIF LZW codes into colour indices.
	 * @param data The codes, packed low bits first.
	 * @param minCodeSize The code size given before the data.
	 * @param count The number of indices in the image.
	 * @return The colour indices, in the order the image gives them; missing ones are 0.
	 */
	private static byte[] decodeLZW(byte[] data, int minCodeSize, int count) {
		int clear = 1 << minCodeSize;
		int end = clear + 1;
		int codeSize = minCodeSize + 1;
		int next = clear + 2;
		short[] prefix = new short[4096];
		byte[] suffix = new byte[4096];
		byte[] stack = new byte[4097];
		for (int i = 0; i < clear; i++) {
			suffix[i] = (byte) i;
		}
		byte[] indices = new byte[count];
		int pixel = 0;
		int old = -1;
		int first = 0;
		int bits = 0;
		int datum = 0;
		int offset = 0;
		while (pixel < count) {
			while (bits < codeSize && offset < data.length) {
				datum |= (data[offset++] & 0xFF) << bits;
				bits += 8;
			}
			if (bits < codeSize) {
				break;
			}
			int code = datum & ((1 << codeSize) - 1);
			datum >>>= codeSize;
			bits -= codeSize;
			if (code == clear) {
				codeSize = minCodeSize + 1;
				next = clear + 2;
				old = -1;
				continue;
			} else if (code == end) {
				break;
			} else if (old == -1) {
				indices[pixel++] = suffix[code];
				old = first = code;
				continue;
			}
			int top = 0;
			int walk = code;
			if (code >= next) {
				// The code being defined: the previous string and its own first index.
				stack[top++] = (byte) first;
				walk = old;
			}
			while (walk >= clear) {
				stack[top++] = suffix[walk];
				walk = prefix[walk];
			}
			first = suffix[walk] & 0xFF;
			stack[top++] = (byte) first;
			if (next < 4096) {
				prefix[next] = (short) old;
				suffix[next] = (byte) first;
				next++;
				if (next == (1 << codeSize) && codeSize < 12) {
					codeSize++;
				}
			}
			old = code;
			while (top > 0 && pixel < count) {
				indices[pixel++] = stack[--top];
			}
		}
		return indices;
	}
	
	/**
	 * Reads a run of sub-blocks, each a length byte and that many bytes, up to an empty one.
	 * @param in The GIF data.
	 * @return The bytes of the sub-blocks, joined.
	 */
	private static byte[] readSubBlocks(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int length;
		while ((length = in.read()) > 0) {
			out.write(readBytes(in, length));
		}
		if (length < 0) {
			throw new EOFException();
		}
		return out.toByteArray();
	}
	
	/**
	 * Reads exactly the given number of bytes.
	 * @param in The GIF data.
	 * @param length The number of bytes to read.
	 * @return The bytes read.
	 */
	private static byte[] readBytes(InputStream in, int length) throws IOException {
		byte[] bytes = new byte[length];
		int offset = 0;
		while (offset < length) {
			int n = in.read(bytes, offset, length - offset);
			if (n < 0) {
				throw new EOFException();
			}
			offset += n;
		}
		return bytes;
	}
}
