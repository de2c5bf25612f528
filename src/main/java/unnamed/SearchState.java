/*
 * A screen whose key handler and painter do nothing and both return false for any input.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SearchState extends Screen {
    public final boolean handleKey(int keyState) throws ScreenException {
        return false;
    }

    public final boolean paint(Graphics g, boolean fullRepaint) {
        return false;
    }
}
