package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A screen of the client: it handles the keys and paints itself each frame.
 */
public abstract class Layer {
	/**
	 * The item chosen on this layer, once it is done.
	 */
	public Object value;
	
	/**
	 * Handles the player's keypresses.
	 * @param keymask The key-bitmask.
	 * @return False when the layer is done, true to keep it active.
	 */
	public abstract boolean handleKey(int keymask) throws FatalError;
	
	/**
	 * Paints the layer.
	 * @param g The graphics object.
	 * @param repaint Whether or not to re-draw everything.
	 * @return True if anything was re-drawn, false otherwise.
	 */
	public abstract boolean paint(Graphics g, boolean repaint);
}
