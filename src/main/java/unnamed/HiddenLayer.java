package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Pretty much a dummy class that pretends to be a real layer.  This one doesn't
 * do anything: it doesn't redraw or handle input, and reports itself as done.
 */
public final class HiddenLayer extends Layer {
	/**
	 * Constructor.
	 */
	public HiddenLayer() {
		// Do nothing.
	}
	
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
