package unnamed;

import java.lang.reflect.Field;
import java.net.ServerSocket;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs the MIDlet in MicroEmulator, in-process and without a window,
 * on BlueCove's emulated Bluetooth air, and lets a test press keys and read the screen.
 */
public final class Phone {
	public static MIDlet midlet;
	public static MoccatrollerCanvas canvas;

	/** Starts the MIDlet on the air, once a JVM; the air's port is free, so that test JVMs don't meet. */
	public static MoccatrollerCanvas start() throws Exception {
		if (canvas == null) {
			launch(true);
			midlet = MIDletBridge.getCurrentMIDlet();
			await("the canvas shown", new Condition() {
				public boolean holds() {
					return Display.getDisplay(midlet).getCurrent() != null;
				}
			});
			canvas = (MoccatrollerCanvas) Display.getDisplay(midlet).getCurrent();
		}
		return canvas;
	}

	/** Runs the MIDlet in MicroEmulator; with air, on BlueCove's emulated air, else on a port where no air is. */
	static void launch(boolean air) throws Exception {
		ServerSocket free = new ServerSocket(0);
		System.setProperty("bluecove.emu.rmiRegistryPort", String.valueOf(free.getLocalPort()));
		free.close();
		System.setProperty("java.awt.headless", "true");
		System.setProperty("bluecove.stack", "emulator");
		System.setProperty("bluecove.emu.rmiRegistry", String.valueOf(air));
		Headless.main(new String[] { "--rms", "memory", "--impl", "BtsppExtension", "--appclassloader", "system",
				"ca.mimevan.MoccatrollerMobile.MoccatrollerMIDlet" });
	}

	public static void press(int keyCode) {
		DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		display.keyPressed(keyCode);
		display.keyReleased(keyCode);
	}

	/** Presses the key of a game action: the menus read it from the key states. */
	public static void pressGame(int gameAction) {
		press(canvas.getKeyCode(gameAction));
	}

	/** What the canvas shows. */
	public static Image screen() {
		Image screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
		canvas.paint(screen.getGraphics());
		return screen;
	}

	/** Reads the pixel of the canvas's screen at x, y, as 0xRRGGBB. */
	public static int pixel(int x, int y) {
		return pixel(screen(), x, y);
	}

	/** Reads the pixel of an image at x, y, as 0xRRGGBB. */
	public static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	public static int rgb(Color c) {
		return (c.red << 16) | (c.green << 8) | c.blue;
	}

	/** Reads a private field of the canvas: which layer is current, what it is connected to. */
	public static Object field(String name) throws Exception {
		Field field = MoccatrollerCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(canvas);
	}

	/** Waits up to 20 seconds for a condition of the running MIDlet. */
	public static void await(String what, Condition condition) throws Exception {
		long until = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > until) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	public interface Condition {
		boolean holds() throws Exception;
	}
}
