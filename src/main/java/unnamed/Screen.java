/*
 * handleKey returning false hands control to the canvas; paint returns whether it drew.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Screen {
	public Object result;
	public abstract boolean handleKey(int keys) throws AppException;
	public abstract boolean paint(Graphics g, boolean forcePaint);
}
