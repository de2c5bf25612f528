/*
 * Checks the bytes the canvas sends for keys, menu commands and text by calling its handlers
 * directly on a canvas marked as connected, with its output caught in memory. Before each test,
 * connect() starts the phone and swaps in the memory stream, and sent() reads what reached memory
 * and then clears it. Key handlers are checked right after the call, while menu commands are
 * awaited through sentByTheLoop. Every message seen here starts with three bytes, and the first
 * byte differs with the kind of command.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

import org.junit.Before;
import org.junit.Test;

public class CommandsTest {
	static ByteArrayOutputStream pc;
	static MoccatrollerCanvas canvas;

	/** The canvas as if connected; what it sends goes through a buffer that only a flush empties. */
	@Before
	public void connect() throws Exception {
		canvas = Phone.start();
		pc = new ByteArrayOutputStream();
		// The buffer lets bytes reach pc only on a flush, or once its default 8192 bytes fill. So
		// an exact match right after a handler call shows that the handler flushed.
		MoccatrollerCanvas.outputStream = new BufferedOutputStream(pc);
		// Set by hand so the handlers send as if a session were open, without any connection being
		// made.
		canvas.connected = true;
	}

	/**
	 * Resetting after the read means each assertion sees only the bytes sent since the previous
	 * one.
	 */
	static String sent() {
		String bytes = java.util.Arrays.toString(pc.toByteArray());
		pc.reset();
		return bytes;
	}

	static void command(String name) throws Exception {
		// Passing the canvas as the source matches a command picked from the canvas's own menu.
		// The Command object is looked up by its field name.
		canvas.commandAction((Command) Phone.field(name), canvas);
	}

	/** Waits for the game loop to send what a menu command left pending. */
	static String sentByTheLoop() throws Exception {
		// pc.size() counts only flushed bytes, so this holds once the loop has flushed.
		Phone.await("the command sent", new Phone.Condition() {
			public boolean holds() {
				return pc.size() > 0;
			}
		});
		return sent();
	}

	@Test
	public void keysSendMouseAndKeyCommandsInEachMode() {
		// getKeyCode turns game actions into this phone's key codes, so the test hard-codes none
		// of them.
		int up = canvas.getKeyCode(Canvas.UP);
		int fire = canvas.getKeyCode(Canvas.FIRE);
		// Mouse mode, the start: arrows move the pointer, * and # press and release the buttons.
		assertTrue(MoccatrollerCanvas.mouseMode);
		canvas.keyPressed(up);
		// Up sends [2, 1, 0] and left sends [2, 2, 0], so the second byte tells the direction.
		assertEquals("[2, 1, 0]", sent());
		canvas.keyPressed(canvas.getKeyCode(Canvas.LEFT));
		assertEquals("[2, 2, 0]", sent());
		canvas.keyPressed(fire);
		assertEquals("[1, 8, 0]", sent());
		canvas.keyPressed(Canvas.KEY_NUM7);
		// Number keys carry their character code: KEY_NUM7 is 55, the code of '7'.
		assertEquals("[1, 55, 0]", sent());
		canvas.keyPressed(Canvas.KEY_STAR);
		canvas.keyReleased(Canvas.KEY_STAR);
		canvas.keyPressed(Canvas.KEY_POUND);
		canvas.keyReleased(Canvas.KEY_POUND);
		// Each button sends a press and a release. The second byte picks star's button (0) or
		// pound's (1), and the third byte is 0 on press and 1 on release.
		assertEquals("[4, 0, 0, 4, 0, 1, 4, 1, 0, 4, 1, 1]", sent());
		// 0 toggles keyboard mode: arrows, * and # are keys, and a held key repeats.
		canvas.keyPressed(Canvas.KEY_NUM0);
		assertFalse(MoccatrollerCanvas.mouseMode);
		// Switching modes sends nothing.
		assertEquals("[]", sent());
		canvas.keyPressed(up);
		canvas.keyRepeated(up);
		canvas.keyPressed(canvas.getKeyCode(Canvas.RIGHT));
		// The repeat sends up again as [1, 1, 0], and right is [1, 5, 0].
		assertEquals("[1, 1, 0, 1, 1, 0, 1, 5, 0]", sent());
		canvas.keyPressed(Canvas.KEY_STAR);
		canvas.keyReleased(Canvas.KEY_STAR);
		canvas.keyPressed(Canvas.KEY_POUND);
		// In keyboard mode only presses send, so the star release adds nothing. Star and pound
		// carry their character codes, 42 and 35.
		assertEquals("[1, 42, 0, 1, 35, 0]", sent());
		canvas.keyPressed(Canvas.KEY_NUM0);
		assertTrue(MoccatrollerCanvas.mouseMode);
	}

	@Test
	public void menuCommandsSendTheirCommands() throws Exception {
		command("sizeCommand");
		assertEquals("[5, 0, 0]", sentByTheLoop());
		command("fpsUpCommand");
		assertEquals("[3, 0, 0]", sentByTheLoop());
		command("fpsDownCommand");
		assertEquals("[3, 1, 0]", sentByTheLoop());
		command("colorCommand");
		assertEquals("[6, 0, 0]", sentByTheLoop());
		command("audioCommand");
		assertEquals("[7, 0, 0]", sentByTheLoop());
		// The audio command also flips the static flag, which is checked once its message has
		// arrived.
		assertTrue(MoccatrollerCanvas.audioEnabled);
		command("tvModeCommand");
		assertEquals("[9, 0, 0]", sentByTheLoop());
		command("cursorCommand");
		assertFalse(MoccatrollerCanvas.cursorVisible);
		command("cursorCommand");
		assertTrue(MoccatrollerCanvas.cursorVisible);
		// The cursor toggles change only local state: even after a pause that gives the loop time,
		// nothing was sent.
		Thread.sleep(100);
		assertEquals("[]", sent());
	}

	@Test
	public void textIsSentWithItsLengthAndCancelSendsNothing() throws Exception {
		command("textCommand");
		// The text command shows a form instead of sending anything.
		awaitCurrent(canvas.textForm);
		canvas.textInputField.setString("hello");
		canvas.commandAction((Command) Phone.field("okCommand"), canvas.textForm);
		// Text goes out as 8, then the length as 5 and 0, then one byte per character: 104 is 'h'
		// in ASCII.
		assertEquals("[8, 5, 0, 104, 101, 108, 108, 111]", sent());
		command("textCommand");
		// The field is empty again, so OK sends a zero length and no characters.
		canvas.commandAction((Command) Phone.field("okCommand"), canvas.textForm);
		assertEquals("[8, 0, 0]", sent());
		command("textCommand");
		canvas.textInputField.setString("not sent");
		canvas.commandAction((Command) Phone.field("cancelCommand"), canvas.textForm);
		// Cancel drops the typed text, sends nothing and shows the canvas again.
		assertEquals("[]", sent());
		awaitCurrent(canvas);
	}

	static void awaitCurrent(final Object shown) throws Exception {
		Phone.await(shown + " shown", new Phone.Condition() {
			public boolean holds() {
				return Display.getDisplay(Phone.midlet).getCurrent() == shown;
			}
		});
	}
}
