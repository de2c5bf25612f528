package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * A simple layer for handling the movie data needed to play back a movie.
 */
public final class MoviePlayerLayer extends Layer {
	/**
	 * The input stream.
	 */
	private InputStream input;
	/**
	 * Whether or not the canvas needs to be cleared.
	 */
	public boolean needsClear = false;
	/**
	 * The audio buffer.
	 */
	public ByteArrayOutputStream[] audioBuffers = new ByteArrayOutputStream[2]; // Double-buffered audio data.
	/**
	 * The current audio buffer.
	 */
	public int bufferIndex = 0;
	/**
	 * The audio player.
	 */
	public Player player = null;
	/**
	 * Whether or not we failed.
	 */
	public boolean failed = false;
	/**
	 * The error text.
	 */
	public String errorText;
	
	public MoviePlayerLayer(InputStream stream, int screenWidth, int screenHeight) {
		input = stream;
		audioBuffers[0] = new ByteArrayOutputStream();
	}
	
	/**
	 * Handles the player's keypresses.
	 * @param keymask The key-bitmask.
	 * @return False when the layer is done, true to keep it active.
	 */
	public final boolean handleKey(int keymask) throws FatalError {
		return true;
	}
	
	/**
	 * Reads and shows the next movie frame or audio chunk from the stream.
	 * @param g The graphics object.
	 * @param repaint Whether or not to re-draw everything.
	 * @return True if anything was re-drawn, false otherwise.
	 */
	public final boolean paint(Graphics g, boolean repaint) {
		try {
			if (input!=null && input.available()>0) {
				
				int frameType;
				if ((frameType=input.read())==0) {
					int imageBytes = input.read() | (input.read() << 8) | (input.read() << 16) | (input.read() << 24);
					int imageWidth = input.read() | (input.read() << 8) | (input.read() << 16) | (input.read() << 24);
					int imageHeight = input.read() | (input.read() << 8) | (input.read() << 16) | (input.read() << 24);
					int bitsPerPixel = input.read();
					
					byte[] imageBuffer = readFully(input, imageBytes);
					
					Image frameImage;
					if (bitsPerPixel==8) {
						if (MoccatrollerCanvas.gifSupported) {
							frameImage = Image.createImage(imageBuffer, 0, imageBuffer.length);
						} else {
							// Decode the GIF ourselves.
							ImageDecoder imageDecoderGIF = new ImageDecoder();
							imageDecoderGIF.load(new ByteArrayInputStream(imageBuffer));
							frameImage = imageDecoderGIF.getImage();
						}
					} else {
						byte[] colorData = Decompressor.decompress(imageBuffer);
						if (imageWidth <= 0 || imageHeight <= 0 || (long) imageWidth * imageHeight > Integer.MAX_VALUE) {
							throw new IOException("Invalid frame size");
						}
						if (bitsPerPixel==1 || bitsPerPixel==2 || bitsPerPixel==4) {
							long pixelCount = (long) imageWidth * imageHeight;
							long neededBytes = (pixelCount * bitsPerPixel + 7) / 8;
							if (bitsPerPixel==4 && pixelCount / 2 + 48 > neededBytes) {
								neededBytes = pixelCount / 2 + 48;
							}
							if (colorData == null || colorData.length < neededBytes) {
								throw new IOException("Truncated frame data");
							}
						}
						frameImage = Image.createImage(imageWidth, imageHeight);
						Graphics frameGraphics = frameImage.getGraphics();
						int[] imagePixels = new int[imageWidth * imageHeight];
						if (bitsPerPixel==1) {
							int offset = 0;
							int byteIndex = 0;
							int bit = 0;
							int stop = imageWidth * imageHeight;
							while (bit<stop) {
								byte b = colorData[byteIndex++];
								for (int j = 0; j < 8 && bit < stop; j++, bit++) {
									if (((b >> j) & 1)==0) {
										imagePixels[offset++] = 0x00000000;
									} else {
										imagePixels[offset++] = 0xFFFFFFFF;
									}
								}
							}
						} else if (bitsPerPixel==2) {
							int offset = 0;
							int byteIndex = 0;
							int bit = 0;
							int stop = imageWidth * imageHeight;
							while (bit<stop) {
								byte b = colorData[byteIndex++];
								for (int j = 0; j < 8 && bit < stop; j+=2, bit++) {
									int colorIndex=(b >> j)&3;
									if (colorIndex==0) {
										imagePixels[offset++] = 0x00000000;
									} else if (colorIndex==1) {
										imagePixels[offset++] = 0xFF555555;
									} else if (colorIndex==2) {
										imagePixels[offset++] = 0xFFAAAAAA;
									} else {
										imagePixels[offset++] = 0xFFFFFFFF;
									}
								}
							}
						} else if (bitsPerPixel==4) {
							int offset = 0;
							int byteIndex = 0;
							int bit = 0;
							int stop = imageWidth * imageHeight;
							byte[][] colorTable = new byte[3][16];
							// The 16-entry RGB palette follows the packed pixel data.
							int pixel = imageWidth * imageHeight / 2;
							for (int entry = 0; entry < 16; entry++) {
								for (int j = 0; j < 3; j++) {
									colorTable[j][entry] = colorData[pixel++];
								}
							}
							while (bit < stop) {
								byte b = colorData[byteIndex++];
								for (int j = 0; j < 8 && bit < stop; j+=4, bit++) {
									int colorIndex=(b >> j)&0x0F;
									int rgbValue = 0xFF000000 | ((colorTable[0][colorIndex] & 0xFF) << 16) | ((colorTable[1][colorIndex] & 0xFF) << 8) | (colorTable[2][colorIndex] & 0xFF);
									imagePixels[offset++] = rgbValue;
								}
							}
						}
						frameGraphics.drawRGB(imagePixels, 0, imageWidth, 0, 0, imageWidth, imageHeight, false);
					}
					g.drawImage(frameImage, MoccatrollerCanvas.screenWidth/2, MoccatrollerCanvas.screenHeight/2, Graphics.VCENTER|Graphics.HCENTER); // Centered on screen.
					
					// Handle cursor.
					if (MoccatrollerCanvas.cursorVisible) {
						// Black drop-shadow, then the white crosshair on top.
						g.setColor(0x000000);
						g.drawLine(MoccatrollerCanvas.screenWidth/2-8+1,MoccatrollerCanvas.screenHeight/2+1,MoccatrollerCanvas.screenWidth/2+8+1,MoccatrollerCanvas.screenHeight/2+1);
						g.drawLine(MoccatrollerCanvas.screenWidth/2+1,MoccatrollerCanvas.screenHeight/2-8+1,MoccatrollerCanvas.screenWidth/2+1,MoccatrollerCanvas.screenHeight/2+8+1);
						g.setColor(0xFFFFFF);
						g.drawLine(MoccatrollerCanvas.screenWidth/2-8,MoccatrollerCanvas.screenHeight/2,MoccatrollerCanvas.screenWidth/2+8,MoccatrollerCanvas.screenHeight/2);
						g.drawLine(MoccatrollerCanvas.screenWidth/2,MoccatrollerCanvas.screenHeight/2-8,MoccatrollerCanvas.screenWidth/2,MoccatrollerCanvas.screenHeight/2+8);
					}
					return true;
				} else if (frameType==1) {
					int audioTermination = input.read();
					int audioBytes = input.read() | (input.read() << 8) | (input.read() << 16) | (input.read() << 24);
					byte[] audioData = readFully(input, audioBytes);
					
					audioBuffers[bufferIndex].write(audioData);
					
					if (audioTermination==1) { // Start playing.
						// First, stop whatever was there.
						if (player!=null) {
							try {
								player.stop();
							} catch (Exception e) {
								// Do nothing.
							}
							try {
								player.deallocate();
							} catch (Exception e) {
								// Do nothing.
							}
							try {
								player.close();
							} catch (Exception e) {
								// Do nothing.
							}
							player = null;
						}
						
						ByteArrayInputStream audioStream = new ByteArrayInputStream(audioBuffers[bufferIndex].toByteArray());
						
						try {
							player = Manager.createPlayer(audioStream, "audio/amr");
						} catch (Exception e) {
						}
						try {
							player.realize();
						} catch (Exception e) {
						}
						try {
							player.prefetch();
						} catch (Exception e) {
						}
						try {
							player.start();
						} catch (Exception e) {
						}
						audioStream.close();
						bufferIndex++;
						bufferIndex%=2;
						
						if (audioBuffers[bufferIndex]!=null) {
							audioBuffers[bufferIndex].close();
						}
						audioBuffers[bufferIndex] = new ByteArrayOutputStream();
						
					}
				}
			}
		} catch (Exception e) {
			failed = true;
			errorText = e.toString();
		}
		
		
		// Clear the display.
		if (needsClear) {
			g.setColor(MoccatrollerCanvas.background.red, MoccatrollerCanvas.background.green, MoccatrollerCanvas.background.blue);
			g.fillRect(0, 0, MoccatrollerCanvas.screenWidth, MoccatrollerCanvas.screenHeight);
			
			needsClear = false;
			return true;
		} else if (failed) {
			// Draw an error message on-screen.
			g.setColor(0xFFFF00);
			g.fillRect(0,0,MoccatrollerCanvas.screenWidth,16);
			
			g.setColor(0x000000);
			g.drawString(errorText, 0,0,Graphics.TOP|Graphics.LEFT);
			
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Reads exactly the given number of bytes from the stream.
	 * @param in The input stream.
	 * @param length The number of bytes to read.
	 * @return The bytes read.
	 */
	private static byte[] readFully(InputStream in, int length) throws IOException {
		if (length < 0) {
			throw new IOException("Invalid chunk size");
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 4096));
		byte[] chunk = new byte[4096];
		int remaining = length;
		while (remaining > 0) {
			int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
			if (n < 0) {
				throw new EOFException();
			}
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}
}
