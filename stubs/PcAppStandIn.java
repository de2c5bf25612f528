/*
 * Stand-in for the PC app that the MIDlet remote-controls (the real one is not here).
 * It offers the MIDlet's service in BlueCove's emulated Bluetooth air and on TCP port 8008
 * (password from the command line), streams a plain drawn desktop as frames, and prints and
 * acts on the commands that the MIDlet sends back.
 * Usage: java -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryPort=8090 PcAppStandIn PASSWORD
 */
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.imageio.ImageIO;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import com.intel.bluetooth.MicroeditionConnector;

public class PcAppStandIn {
	static final int DESKTOP_WIDTH = 480;
	static final int DESKTOP_HEIGHT = 360;
	static final int[] PALETTE = { 0x000000, 0x800000, 0x008000, 0x808000, 0x000080, 0x800080, 0x008080, 0xC0C0C0,
			0x808080, 0xFF0000, 0x00FF00, 0xFFFF00, 0x0000FF, 0xFF00FF, 0x00FFFF, 0xFFFFFF };

	public static void main(String[] args) throws Exception {
		final String password = args.length > 0 ? args[0] : "";
		new Thread(new Runnable() {
			public void run() {
				serveBluetooth();
			}
		}).start();
		ServerSocket server = new ServerSocket(8008);
		System.out.println("Internet: listening on port 8008");
		while (true) {
			Socket socket = server.accept();
			System.out.println("Internet: client " + socket.getRemoteSocketAddress());
			try {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				byte[] given = new byte[in.readUnsignedByte()];
				in.readFully(given);
				boolean right = Arrays.equals(given, password.getBytes("ISO-8859-1"));
				System.out.println("Internet: password " + (right ? "right" : "wrong"));
				socket.getOutputStream().write(right ? 1 : 0);
				if (right) {
					new PcAppStandIn().serve(in, socket.getOutputStream());
				}
			} catch (IOException e) {
				System.out.println("Internet: " + e);
			}
			socket.close();
			System.out.println("Internet: client gone");
		}
	}

	static void serveBluetooth() {
		try {
			LocalDevice device = LocalDevice.getLocalDevice();
			device.setDiscoverable(DiscoveryAgent.GIAC);
			StreamConnectionNotifier notifier = (StreamConnectionNotifier) MicroeditionConnector
					.open("btspp://localhost:" + new UUID(80087355L) + ";name=Remote");
			System.out.println("Bluetooth: offering the service as " + device.getFriendlyName());
			while (true) {
				StreamConnection connection = notifier.acceptAndOpen();
				System.out.println("Bluetooth: client connected");
				try {
					new PcAppStandIn().serve(connection.openInputStream(), connection.openOutputStream());
				} catch (IOException e) {
					System.out.println("Bluetooth: " + e);
				}
				connection.close();
				System.out.println("Bluetooth: client gone");
			}
		} catch (IOException e) {
			System.out.println("Bluetooth: " + e);
		}
	}

	volatile boolean gone;
	volatile int framesPerSecond = 5;
	volatile int bitsPerPixel = 8;
	volatile boolean halfSize;
	volatile boolean audio;
	volatile int pointerX = DESKTOP_WIDTH / 2;
	volatile int pointerY = DESKTOP_HEIGHT / 2;
	volatile String typed = "";

	/** Reads the screen size, then streams frames while a second thread reads the commands. */
	void serve(InputStream input, OutputStream out) throws IOException {
		final DataInputStream in = new DataInputStream(input);
		int width = Integer.reverseBytes(in.readInt());
		int height = Integer.reverseBytes(in.readInt());
		System.out.println("screen size " + width + "x" + height);
		Thread reader = new Thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						command(in);
					}
				} catch (IOException e) {
					gone = true;
				}
			}
		});
		reader.start();
		long audioDue = 0;
		while (!gone) {
			int w = halfSize ? width / 2 : width;
			int h = halfSize ? height / 2 : height;
			int bits = bitsPerPixel;
			byte[] data = encode(desktop(w, h), bits);
			ByteArrayOutputStream frame = new ByteArrayOutputStream();
			frame.write(0);
			writeInt(frame, data.length);
			writeInt(frame, w);
			writeInt(frame, h);
			frame.write(bits);
			frame.write(data);
			out.write(frame.toByteArray());
			if (audio && System.currentTimeMillis() >= audioDue) {
				// One second of silence as an AMR stream, in two chunks: the second is the last.
				byte[] silence = new byte[25];
				Arrays.fill(silence, (byte) 0x7C);
				ByteArrayOutputStream first = new ByteArrayOutputStream();
				first.write("#!AMR\n".getBytes("ISO-8859-1"));
				first.write(silence);
				writeAudio(out, first.toByteArray(), false);
				writeAudio(out, silence, true);
				audioDue = System.currentTimeMillis() + 1000;
			}
			out.flush();
			try {
				Thread.sleep(1000 / framesPerSecond);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** Reads one command, prints it and acts on it. */
	void command(DataInputStream in) throws IOException {
		int op = in.readUnsignedByte();
		int a = in.readUnsignedByte();
		int b = in.readUnsignedByte();
		switch (op) {
		case 0x01:
			String key = keyName(a);
			System.out.println("key " + key);
			type(key.length() == 1 ? key : "[" + key + "]");
			break;
		case 0x02:
			String direction = keyName(a);
			System.out.println("mouse " + direction);
			int step = 8;
			pointerX += "left".equals(direction) ? -step : "right".equals(direction) ? step : 0;
			pointerY += "up".equals(direction) ? -step : "down".equals(direction) ? step : 0;
			pointerX = Math.max(0, Math.min(DESKTOP_WIDTH - 1, pointerX));
			pointerY = Math.max(0, Math.min(DESKTOP_HEIGHT - 1, pointerY));
			break;
		case 0x03:
			framesPerSecond = Math.max(1, Math.min(30, framesPerSecond + (a == 0 ? 1 : -1)));
			System.out.println("fps " + (a == 0 ? "+" : "-") + ": " + framesPerSecond + " frames a second");
			break;
		case 0x04:
			System.out.println((a == 0 ? "left" : "right") + " button " + (b == 0 ? "down" : "up"));
			break;
		case 0x05:
			halfSize = !halfSize;
			System.out.println("size: " + (halfSize ? "half" : "full") + " frames");
			break;
		case 0x06:
			bitsPerPixel = bitsPerPixel == 8 ? 1 : bitsPerPixel * 2;
			System.out.println("color: " + bitsPerPixel + " bits a pixel");
			break;
		case 0x07:
			audio = !audio;
			System.out.println("audio " + (audio ? "on" : "off"));
			break;
		case 0x08:
			byte[] text = new byte[a | (b << 8)];
			in.readFully(text);
			System.out.println("text: " + new String(text, "ISO-8859-1"));
			type(new String(text, "ISO-8859-1"));
			break;
		case 0x09:
			System.out.println("tv mode");
			break;
		default:
			System.out.println("unknown command " + op + " " + a + " " + b);
		}
	}

	static String keyName(int key) {
		switch (key) {
		case 1:
			return "up";
		case 2:
			return "left";
		case 5:
			return "right";
		case 6:
			return "down";
		case 8:
			return "fire";
		default:
			return String.valueOf((char) key);
		}
	}

	void type(String s) {
		typed = typed + s;
		if (typed.length() > 28) {
			typed = typed.substring(typed.length() - 28);
		}
	}

	/** Draws the part of the desktop around the pointer, with the pointer at the centre. */
	BufferedImage desktop(int w, int h) {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.translate(w / 2 - pointerX, h / 2 - pointerY);
		for (int y = 0; y < DESKTOP_HEIGHT; y += 40) {
			for (int x = 0; x < DESKTOP_WIDTH; x += 40) {
				g.setColor(((x + y) / 40) % 2 == 0 ? new java.awt.Color(0, 96, 160) : new java.awt.Color(200, 220, 240));
				g.fillRect(x, y, 40, 40);
			}
		}
		// A window that shows what was typed, around the pointer's first place.
		g.setColor(java.awt.Color.WHITE);
		g.fillRect(160, 110, 200, 60);
		g.setColor(java.awt.Color.RED);
		g.fillRect(160, 110, 200, 14);
		g.setColor(java.awt.Color.BLACK);
		g.drawRect(160, 110, 200, 60);
		g.drawString(typed, 166, 150);
		g.setColor(java.awt.Color.YELLOW);
		g.fillOval(380, 260, 60, 60);
		Polygon arrow = new Polygon(new int[] { 0, 0, 4, 7, 9, 6, 11 }, new int[] { 0, 15, 11, 18, 17, 10, 10 }, 7);
		arrow.translate(pointerX, pointerY);
		g.setColor(java.awt.Color.WHITE);
		g.fillPolygon(arrow);
		g.setColor(java.awt.Color.BLACK);
		g.drawPolygon(arrow);
		g.dispose();
		return image;
	}

	/** Encodes a frame: 8 bits as a GIF, fewer as packed pixels, low bits first, run-length coded. */
	static byte[] encode(BufferedImage image, int bits) throws IOException {
		if (bits == 8) {
			BufferedImage indexed = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_INDEXED);
			indexed.getGraphics().drawImage(image, 0, 0, null);
			ByteArrayOutputStream gif = new ByteArrayOutputStream();
			ImageIO.write(indexed, "gif", gif);
			return gif.toByteArray();
		}
		int count = image.getWidth() * image.getHeight();
		byte[] packed = new byte[(count * bits + 7) / 8 + (bits == 4 ? 48 : 0)];
		for (int i = 0; i < count; i++) {
			int rgb = image.getRGB(i % image.getWidth(), i / image.getWidth());
			int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
			int value = bits == 4 ? nearest(r, g, b) : (r * 30 + g * 59 + b * 11) / 100 >> (8 - bits);
			packed[i * bits / 8] |= value << (i * bits % 8);
		}
		if (bits == 4) {
			for (int entry = 0; entry < 16; entry++) {
				for (int j = 0; j < 3; j++) {
					packed[count / 2 + entry * 3 + j] = (byte) (PALETTE[entry] >> (16 - 8 * j));
				}
			}
		}
		ByteArrayOutputStream coded = new ByteArrayOutputStream();
		for (int i = 0; i < packed.length;) {
			int run = 1;
			while (run < 255 && i + run < packed.length && packed[i + run] == packed[i]) {
				run++;
			}
			coded.write(run);
			coded.write(packed[i]);
			i += run;
		}
		return coded.toByteArray();
	}

	static int nearest(int r, int g, int b) {
		int best = 0, bestDistance = Integer.MAX_VALUE;
		for (int i = 0; i < 16; i++) {
			int dr = r - (PALETTE[i] >> 16 & 0xFF), dg = g - (PALETTE[i] >> 8 & 0xFF), db = b - (PALETTE[i] & 0xFF);
			int distance = dr * dr + dg * dg + db * db;
			if (distance < bestDistance) {
				best = i;
				bestDistance = distance;
			}
		}
		return best;
	}

	static void writeAudio(OutputStream out, byte[] chunk, boolean last) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bytes.write(1);
		bytes.write(last ? 1 : 0);
		writeInt(bytes, chunk.length);
		bytes.write(chunk);
		out.write(bytes.toByteArray());
	}

	static void writeInt(OutputStream out, int value) throws IOException {
		for (int shift = 0; shift < 32; shift += 8) {
			out.write(value >> shift);
		}
	}
}
