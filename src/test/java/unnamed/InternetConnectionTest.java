/*
 * Runs the Internet path end to end against a PC thread on loopback. The PC thread reads a
 * length-prefixed password and answers 1 or 0. On 1 it reads eight bytes of screen size, sends a
 * white frame, and holds a black frame back until told to send it. connect() starts that thread,
 * walks the menu to the form, fills it, sends OK and waits for the outcome screen. The test then
 * checks the size, the first frame and that pausing stops painting until restart. assertStatus is
 * shared with InternetWrongPasswordTest.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class InternetConnectionTest {
	/**
	 * These are shared between the PC thread and the test thread, and are volatile so that each
	 * sees the other's writes.
	 */
	static volatile String given;
	static volatile byte[] screenSize;
	static volatile boolean sendBlack;

	/**
	 * Chooses Internet, fills the form as a user does and presses OK; a PC on loopback
	 * takes the password "secret" and sends a white frame.
	 */
	static void connect(String password) throws Exception {
		// Port 0 lets the system pick a free port, which is read back for the form. The backlog of
		// 1 serves the single client.
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Thread pc = new Thread(new Runnable() {
			public void run() {
				try {
					Socket socket = server.accept();
					DataInputStream in = new DataInputStream(socket.getInputStream());
					// The first byte is the password's length, so the password can hold at most
					// 255 bytes.
					byte[] bytes = new byte[in.read()];
					in.readFully(bytes);
					given = new String(bytes);
					OutputStream out = socket.getOutputStream();
					// 1 admits the client; 0 refuses it and closes the socket.
					out.write(given.equals("secret") ? 1 : 0);
					if (!given.equals("secret")) {
						socket.close();
						return;
					}
					byte[] size = new byte[8];
					// These are two little-endian ints of 176: 0xB0 read as a signed byte is -80,
					// hence [-80, 0, 0, 0, -80, 0, 0, 0].
					in.readFully(size);
					screenSize = size;
					// A white 1-bit frame of 176x176: 3872 bytes of 0xFF, in runs of 242; then a black one.
					byte[] white = new byte[32];
					byte[] black = new byte[32];
					// Counts sit at even offsets and values at odd ones. The black frame's values
					// stay 0 from the new array.
					for (int i = 0; i < white.length; i += 2) {
						white[i] = black[i] = (byte) 242;
						white[i + 1] = (byte) 0xFF;
					}
					out.write(MoviePlayerLayerTest.frame(176, 176, 1, white));
					out.flush();
					// The black frame waits until the test has paused the MIDlet, so seeing it
					// later proves the loop resumed.
					while (!sendBlack) {
						Thread.sleep(20);
					}
					out.write(MoviePlayerLayerTest.frame(176, 176, 1, black));
					out.flush();
					// Keeps the socket open, blocking until the MIDlet closes its end.
					in.read(); // Until the MIDlet goes.
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// A daemon thread, so a PC still waiting doesn't keep the test JVM alive.
		pc.setDaemon(true);
		pc.start();
		final MoccatrollerCanvas canvas = Phone.start();
		// DOWN moves from the first item to the Internet entry. The sleep outlasts the menu's 360
		// ms gap between moves, so FIRE is taken.
		Phone.pressGame(GameCanvas.DOWN);
		Thread.sleep(400);
		Phone.pressGame(GameCanvas.FIRE);
		Phone.await("the Internet form", new Phone.Condition() {
			public boolean holds() {
				return canvas.internetForm != null && Display.getDisplay(Phone.midlet).getCurrent() == canvas.internetForm;
			}
		});
		canvas.addressField.setString("socket://localhost");
		canvas.portField.setString(String.valueOf(server.getLocalPort()));
		canvas.passwordField.setString(password);
		// OK goes through the emulator's display access instead of a direct call on the canvas.
		MIDletBridge.getMIDletAccess(Phone.midlet).getDisplayAccess().commandAction((Command) Phone.field("okCommand"), canvas.internetForm);
		// Either screen ends the wait, so connect serves both an accepted and a refused password.
		Phone.await("the remote screen, or the status of a refused session", new Phone.Condition() {
			public boolean holds() throws Exception {
				return Phone.field("currentScreen") instanceof MoviePlayerLayer || Phone.field("currentScreen") instanceof EmptyLayer;
			}
		});
	}

	@Test
	public void theRightPasswordEndsOnTheRemoteScreen() throws Exception {
		connect("secret");
		Phone.await("the screen size at the PC", new Phone.Condition() {
			public boolean holds() {
				return screenSize != null;
			}
		});
		assertEquals("[-80, 0, 0, 0, -80, 0, 0, 0]", java.util.Arrays.toString(screenSize));
		Phone.await("the PC's frame", new Phone.Condition() {
			public boolean holds() {
				// Pixel (10, 10) turns white once the PC's first frame is painted; the colour is
				// compared without alpha.
				return Phone.pixel(10, 10) == 0xFFFFFF;
			}
		});
		// Minimised, the MIDlet is paused: the loop stops, and goes on where it was once restored.
		MIDletAccess access = MIDletBridge.getMIDletAccess(Phone.midlet);
		// The black frame is released only while the MIDlet is paused, and half a second later the
		// screen must still be white.
		access.pauseApp();
		sendBlack = true;
		Thread.sleep(500);
		assertEquals(0xFFFFFF, Phone.pixel(10, 10));
		// After the restart, the waiting black frame reaches the screen, so the pixel becomes 0.
		access.startApp();
		Phone.await("the next frame", new Phone.Condition() {
			public boolean holds() {
				return Phone.pixel(10, 10) == 0;
			}
		});
	}

	/** Asserts that the canvas shows nothing but a status line. */
	static void assertStatus(String status) {
		// The expected image is the light background over 176x176, with the status drawn in black
		// at the bottom centre (x 88, y 176). Any pixel that differs from the phone's screen fails
		// the assertion.
		Image expected = Image.createImage(176, 176);
		Graphics g = expected.getGraphics();
		MoccatrollerCanvas.setColor(g, MoccatrollerCanvas.LIGHT_BACKGROUND);
		g.fillRect(0, 0, 176, 176);
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL)); // As the menu left it.
		MoccatrollerCanvas.drawText(g, status, 88, 176, Graphics.BOTTOM | Graphics.HCENTER, MoccatrollerCanvas.BLACK);
		int[] want = new int[176 * 176];
		expected.getRGB(want, 0, 176, 0, 0, 176, 176);
		int[] got = new int[176 * 176];
		Phone.screen().getRGB(got, 0, 176, 0, 0, 176, 176);
		assertTrue("the screen shows " + status, java.util.Arrays.equals(want, got));
	}
}
