package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SearchScreen extends Screen {
	public final boolean handleKey(int keys) throws AppException {
		// Indicate that we did not process the input. This will result in the
		// event being process outside of the display loop.
		return false;
	}

	public final boolean paint(Graphics g, boolean forcePaint) {
		// Return false to indicate that we did not update the display
		return false;
	}
}
