package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MessageScreen extends Screen {
	public final boolean handleKey(int keys) throws AppException {
		// Report the input as handled; a key press leaves this screen
		return true;
	}

	public final boolean paint(Graphics g, boolean forcePaint) {
		// do not update the display
		return false;
	}
}
