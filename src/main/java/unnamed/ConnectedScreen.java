package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ConnectedScreen extends Screen {
	public final boolean handleKey(int keys) throws AppException {
		// Indicate that the input was handled, so the screen stays.
		return true;
	}

	public final boolean paint(Graphics g, boolean forcePaint) {
		// Return false to indicate that we did not update the display
		return false;
	}
}
