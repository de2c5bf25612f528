package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Pretty much a dummy class that pretends to be a real layer.  This one doesn't
 * do anything: it doesn't redraw or handle input, but stays active.
 */
public final class EmptyLayer extends Layer {
	/**
	 * Constructor.
	 */
	public EmptyLayer() {
		// Do nothing.
	}
	
	/**
	 * Handles the player's keypresses.  This one will ignore all presses.
	 * @param keymask The key-bitmask.
	 * @return False when the layer is done, true to keep it active.
	 */
	public final boolean handleKey(int keymask) throws FatalError {
		// Do nothing.
		return true;
	}
	
	/**
	 * Paints the layer.
	 * @param g The graphics object.
	 * @param repaint Whether or not to re-draw everything.
	 * @return True if anything was re-drawn, false otherwise.
	 */
	public final boolean paint(Graphics g, boolean repaint) {
		// Do nothing.
		return false;
	}
	
}
