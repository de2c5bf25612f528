package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class MoviePlayerLayerTest {
	@BeforeClass
	public static void startPhone() throws Exception {
		Phone.start();
		MoccatrollerCanvas.cursorVisible = false;
	}

	/** A frame as the PC sends it: type 0, byte count, width, height, bits per pixel, data. */
	static byte[] frame(int width, int height, int bits, byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0);
		int[] ints = { data.length, width, height };
		for (int i = 0; i < ints.length; i++) {
			for (int shift = 0; shift < 32; shift += 8) {
				out.write(ints[i] >> shift);
			}
		}
		out.write(bits);
		out.write(data, 0, data.length);
		return out.toByteArray();
	}

	/** Paints the one frame through a new layer, and returns the screen. */
	static Image show(byte[] frame) {
		MoviePlayerLayer layer = new MoviePlayerLayer(new ByteArrayInputStream(frame), 176, 176);
		Image screen = Image.createImage(176, 176);
		assertTrue(layer.paint(screen.getGraphics(), false));
		return screen;
	}

	/** The frame's pixels, read back from the screen where the layer centres it. */
	static int[] shown(Image screen, int width, int height) {
		int[] rgb = new int[width * height];
		screen.getRGB(rgb, 0, width, 88 - width / 2, 88 - height / 2, width, height);
		for (int i = 0; i < rgb.length; i++) {
			rgb[i] &= 0xFFFFFF;
		}
		return rgb;
	}

	@Test
	public void paintsRunLengthCodedFramesOfOneTwoAndFourBits() {
		// 1 bit, 16x2: a white row (one run of two 0xFF), then alternating pixels, low bit first.
		int[] one = shown(show(frame(16, 2, 1, new byte[] { 2, (byte) 0xFF, 2, 0x55 })), 16, 2);
		assertEquals(0xFFFFFF, one[0]);
		assertEquals(0xFFFFFF, one[15]);
		assertEquals(0xFFFFFF, one[16]);
		assertEquals(0x000000, one[17]);
		// 2 bits, 4x1: the four grey levels 0, 1, 2, 3.
		int[] two = shown(show(frame(4, 1, 2, new byte[] { 1, (byte) 0xE4 })), 4, 1);
		assertEquals(0x000000, two[0]);
		assertEquals(0x555555, two[1]);
		assertEquals(0xAAAAAA, two[2]);
		assertEquals(0xFFFFFF, two[3]);
		// 4 bits, 2x2: indices 1, 2, 3, 15, then the 16-colour palette, entry i = (16i, 255-16i, i).
		byte[] coded = new byte[2 * 50];
		for (int i = 0; i < 50; i++) {
			coded[2 * i] = 1;
			coded[2 * i + 1] = i == 0 ? 0x21 : i == 1 ? (byte) 0xF3 : (byte) ((i - 2) % 3 == 0 ? 16 * ((i - 2) / 3) : (i - 2) % 3 == 1 ? 255 - 16 * ((i - 2) / 3) : (i - 2) / 3);
		}
		int[] four = shown(show(frame(2, 2, 4, coded)), 2, 2);
		assertEquals(0x10EF01, four[0]);
		assertEquals(0x20DF02, four[1]);
		assertEquals(0x30CF03, four[2]);
		assertEquals(0xF00F0F, four[3]);
	}

	@Test
	public void decodesEightBitGifFramesInterlacedOrNot() throws Exception {
		// Enough colours and pixels for the LZW codes to grow past 9 bits.
		BufferedImage image = new BufferedImage(60, 37, BufferedImage.TYPE_BYTE_INDEXED);
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				image.setRGB(x, y, (x * 4) << 16 | (y * 6) << 8 | ((x * y) % 7) * 36);
			}
		}
		int[] expected = image.getRGB(0, 0, 60, 37, null, 0, 60);
		for (int i = 0; i < expected.length; i++) {
			expected[i] &= 0xFFFFFF;
		}
		int[] modes = { ImageWriteParam.MODE_DISABLED, ImageWriteParam.MODE_DEFAULT };
		for (int m = 0; m < modes.length; m++) {
			ImageWriter writer = (ImageWriter) ImageIO.getImageWritersByFormatName("gif").next();
			ImageWriteParam param = writer.getDefaultWriteParam();
			param.setProgressiveMode(modes[m]);
			ByteArrayOutputStream gif = new ByteArrayOutputStream();
			MemoryCacheImageOutputStream out = new MemoryCacheImageOutputStream(gif);
			writer.setOutput(out);
			writer.write(null, new IIOImage(image, null, null), param);
			out.close();
			byte[] bytes = gif.toByteArray();
			assertEquals(java.util.Arrays.toString(expected), java.util.Arrays.toString(shown(show(frame(60, 37, 8, bytes)), 60, 37)));
		}
	}

	/** An audio chunk as the PC sends it: type 1, the last-chunk flag, byte count, data. */
	static void chunk(ByteArrayOutputStream out, boolean last, String data) {
		out.write(1);
		out.write(last ? 1 : 0);
		out.write(data.length());
		out.write(0);
		out.write(0);
		out.write(0);
		out.write(data.getBytes(), 0, data.length());
	}

	@Test
	public void buffersAudioChunksAndSwapsBuffersAtTheLastChunk() {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		chunk(stream, false, "#!AMR\n");
		chunk(stream, true, "||");
		chunk(stream, false, "#!AMR\n|");
		MoviePlayerLayer layer = new MoviePlayerLayer(new ByteArrayInputStream(stream.toByteArray()), 176, 176);
		Image screen = Image.createImage(176, 176);
		layer.paint(screen.getGraphics(), false);
		assertEquals("#!AMR\n", layer.audioBuffers[0].toString());
		layer.paint(screen.getGraphics(), false);
		// The whole clip went to the player (the emulated phone has none), and the other buffer fills next.
		assertEquals(1, layer.bufferIndex);
		assertEquals("#!AMR\n||", layer.audioBuffers[0].toString());
		layer.paint(screen.getGraphics(), false);
		assertEquals("#!AMR\n|", layer.audioBuffers[1].toString());
		assertEquals(false, layer.failed);
	}

	@Test
	public void showsTheErrorBarForAFrameThatFails() {
		// Four 1-bit pixels want a byte; the run-length data holds none.
		assertEquals(0xFFFF00, Phone.pixel(show(frame(2, 2, 1, new byte[0])), 175, 0));
	}
}
