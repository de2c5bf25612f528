package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Stands for the Internet connection while it is opened.  It doesn't redraw or
 * handle input, and reports itself as done, so that the client connects.
 */
public final class ConnectScreen extends Layer {
	/**
	 * Handles the player's keypresses.  This one will ignore all presses.
	 * @param keymask The key-bitmask.
	 * @return Always false.
	 */
	public final boolean handleKey(int keymask) throws FatalError {
		return false;
	}
	
	/**
	 * Does nothing.
	 * @param g The graphics object.
	 * @param repaint Whether or not to re-draw everything.
	 * @return Always false.
	 */
	public final boolean paint(Graphics g, boolean repaint) {
		return false;
	}
}
