/*
 * Launches the MIDlet with the phone's Bluetooth off and collects the text of every message the
 * emulator would show. Starting must raise none, so the list stays empty.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class NoBluetoothStartTest {
	@Test
	public void withoutBluetoothTheMIDletEndsWithoutAnError() throws Exception {
		final Vector errors = new Vector();
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable throwable) {
				errors.addElement(text);
			}
		});
		Phone.launch(false); // The phone's Bluetooth is off: no local device.
		assertEquals("[]", errors.toString());
	}
}
