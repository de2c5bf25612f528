/*
 * A screen that accepts every key state and never draws; both methods return fixed values.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class InfoScreen extends Screen {
    public final boolean handleKey(int keyState) throws ScreenException {
        return true;
    }

    public final boolean paint(Graphics g, boolean fullRepaint) {
        return false;
    }
}
