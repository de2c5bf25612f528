/*
 * A bordered, scrollable selection list drawn over a full-screen background. The constructor
 * checks the alignment bits, measures every item with a small proportional font and fixes the box
 * size and position once. handleKey turns game-key bit states into selection and scroll moves, or
 * stores the chosen index (or -1 on cancel) in result and returns false. paint draws the visible
 * window of items. A 350 ms delay after each move throttles held keys, and setSelected can place
 * the selection programmatically.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class ListMenu extends Screen {
    
    public String title = "";

    /**
     * pageSize is the requested row count; visibleRows is that count capped at items.length and
     * sets only the box height.
     */
    private String[] items;
    private int selected;
    private int scrollOffset;
    private int flags;
    private boolean cancelable;

    private boolean dirty = true;
    private int left;
    private int top;
    private int height;
    private int textWidth;
    private int width;
    private Font font;
    private int pageSize;
    private int visibleRows;
    private int screenWidth;
    private int screenHeight;

    /**
     * Time before which held direction keys are ignored after a move, so a held key steps about
     * every 350 ms.
     */
    private long repeatUntil = 0;

    /**
     * True until a key event arrives, and again after an all-released state, letting the first
     * press act without waiting.
     */
    private boolean initial = true;

    /** Create a new ListMenu.
     * @param items
     * Menu items to display
     * @param alignment
     * Bit mask: 1 left, 2 right, 0x10 top, 0x20 bottom; an axis without one of these is centered.
     * Only one of 1, 2 and 4 and only one of 0x10, 0x20 and 8 may be set.
     * @param offsetX
     * Positive or negative X offset added after alignment
     * @param offsetY
     * Positive or negative Y offset added after alignment
     * @param visibleItems
     * Amount of visible menu items
     * @param cancelable
     * If true, the menu can be left with the left key
     * @param screenWidth
     * Width of screen in pixels
     * @param screenHeight
     * Height of screen in pixels
     * @throws IllegalArgumentException
     * If more than one vertical or horizontal alignment was specified, or "items" was empty.
     */
    public ListMenu(String[] items, int alignment, int offsetX, int offsetY,
            int visibleItems, boolean cancelable, int screenWidth, int screenHeight)
            throws IllegalArgumentException {
        if (items.length <= 0) {
            throw new IllegalArgumentException();
        }
        this.items = items;
        this.pageSize = visibleItems;
        // Each pair of mutually exclusive bits is tested: 1/2/4 horizontally and 0x10/0x20/8
        // vertically; 4 and 8 matter only here and otherwise fall through to centering.
        if ((((alignment & 1) != 0) && ((alignment & 2) != 0))
                || (((alignment & 1) != 0) && ((alignment & 4) != 0))
                || (((alignment & 2) != 0) && ((alignment & 4) != 0))
                || (((alignment & 0x10) != 0) && ((alignment & 0x20) != 0))
                || (((alignment & 0x10) != 0) && ((alignment & 8) != 0))
                || (((alignment & 0x20) != 0) && ((alignment & 8) != 0))) {
            throw new IllegalArgumentException();
        }

        this.cancelable = cancelable;
        flags = alignment;
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                Font.SIZE_SMALL);
        final int ROW_PADDING = 2;
        final int EDGE_PADDING = 5;
        final int BORDER = 10;
        visibleRows = Math.min(pageSize, items.length);
        // With four visible rows and a 12-pixel font: 48 + 5*2 + 10 + 10 = 78 pixels.
        height = (visibleRows * font.getHeight() //
                + (visibleRows + 1) * ROW_PADDING + 2 * EDGE_PADDING) //
                + BORDER;
        textWidth = 0;
        for (int i = 0; i < items.length; i++) {
            int width;
            if ((width = font.stringWidth(items[i])) > textWidth) {
                textWidth = width;
            }
        }
        // Sixteen pixels beyond the widest item leave room for the side padding and the scroll
        // arrows.
        width = textWidth + 16;

        if ((flags & 1) != 0) {
            left = BORDER + offsetX;
        } else if ((flags & 2) != 0) {
            // Right and bottom alignment subtract the offset, so a positive offset moves the box
            // inward from that edge.
            left = screenWidth - width - BORDER - offsetX;
        } else {
            left = (screenWidth - width) / 2 + offsetX;
        }

        if ((flags & 0x10) != 0) {
            top = BORDER + offsetY;
        } else if ((flags & 0x20) != 0) {
            top = screenHeight - height - BORDER - offsetY;
        } else {
            top = (screenHeight - height) / 2 + offsetY;
        }
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
    }

    public final boolean handleKey(int keyState) {
        initial = false;

        // An all-released state clears the throttle, so the next press is handled immediately.
        if (keyState == 0) {
            initial = true;
            return true;
        }
        if (isInputReady() && (keyState & GameCanvas.LEFT_PRESSED) != 0 && cancelable) {
            result = new Integer(-1);
            return false;
        }
        // Fire is accepted even inside the repeat delay; left, right, up and down all wait for
        // isInputReady.
        if ((isInputReady() && (keyState & GameCanvas.RIGHT_PRESSED) != 0)
                || (keyState & GameCanvas.FIRE_PRESSED) != 0) {
            result = new Integer(selected);
            return false;
        }
        if (isInputReady() && (keyState & GameCanvas.UP_PRESSED) != 0 && selected > 0) {
            selected--;
            if (selected < scrollOffset) {
                scrollOffset--;
            }
        } else {
            // Nothing changed, so dirty and the repeat timer are left as they were.
            if (!isInputReady() || (keyState & GameCanvas.DOWN_PRESSED) == 0
                    || selected >= items.length - 1) {
                return true;
            }
            selected++;
            // With pageSize 3 and scrollOffset 0, moving from 2 to 3 gives 3-3 >= 0, so the window
            // shifts to rows 1..3.
            if (selected - pageSize >= scrollOffset) {
                scrollOffset++;
            }
        }
        dirty = true;
        repeatUntil = System.currentTimeMillis() + 350L;
        return true;
    }

    public final boolean paint(Graphics g, boolean fullRepaint) {
        // Returns false without drawing when neither a full repaint is requested nor dirty is set.
        if (!fullRepaint && !dirty) {
            return false;
        }

        BluetoothCanvas.setColor(g, BluetoothCanvas.BACKGROUND);
        g.fillRect(0, 0, screenWidth, screenHeight);

        final int EDGE_PADDING = 5;
        BluetoothCanvas.setColor(g, BluetoothCanvas.SHADOW);
        g.drawRect(left, top, width, height);
        g.fillRect(left + 2, top + 2, width - 3, height - 3);
        BluetoothCanvas.setColor(g, BluetoothCanvas.BORDER);
        g.drawRect(left + 1, top + 1, width - 2, height - 2);
        if (scrollOffset > 0) {
            // The up arrow sits in the top-right corner when rows exist above the window, the down
            // arrow at the bottom when rows exist below.
            drawArrow(g, left + width - 4 - 9, top + 4, 1);
        }
        if (scrollOffset + pageSize < items.length) {
            drawArrow(g, left + width - 4 - 9, top + height - 3 - 5,
                    2);
        }
        g.setFont(font);
        final int ROW_PADDING = 2;
        int y;
        for (int i = 0; i < pageSize; i++) {
            // Rows start 9 pixels plus edge padding below the box top and are spaced by font
            // height plus row padding.
            y = top + 9 + EDGE_PADDING + i * (font.getHeight() + ROW_PADDING);
            if (scrollOffset + i == selected) {
                BluetoothCanvas.setColor(g, BluetoothCanvas.HIGHLIGHT);
                g.fillRect(left + EDGE_PADDING, y, width - 9,
                        font.getHeight());
                BluetoothCanvas.setColor(g, BluetoothCanvas.SELECTED_TEXT);
            } else {
                BluetoothCanvas.setColor(g, BluetoothCanvas.ITEM_TEXT);
            }
            g.drawString(items[scrollOffset + i], left + width / 2, y, //
                    Graphics.TOP | Graphics.HCENTER);
            // Stops after the last item, so a list shorter than pageSize draws only its own rows.
            if (scrollOffset + i + 1 >= items.length) {
                break;
            }
        }

        BluetoothCanvas.drawText(g, title, screenWidth / 2, screenHeight, Graphics.BOTTOM | Graphics.HCENTER, BluetoothCanvas.BLACK);
        return true;
    }
    
    /**
     * The caller must pass an index within the items. With pageSize 3, scrollOffset 0 and index 7,
     * 7-3 >= 0 sets scrollOffset to 5, showing rows 5..7 with the selection last.
     */
    public final void setSelected(int index) {
        selected = index;
        if (selected - pageSize >= scrollOffset) {
            scrollOffset = selected - (pageSize - 1);
        } else if (selected < scrollOffset) {
            scrollOffset = selected;
        }
    }

    // Draws a scroll arrow; direction 1 points up, anything else points down
    private static void drawArrow(Graphics g, int x, int y, int direction) {
        int xStep;
        int step;
        int width;
        // Up draws widths 1,3,5,7,9 starting 4 pixels right and moving left a pixel per row, an
        // apex-up triangle; down draws 9,7,5,3,1 moving right.
        if (direction == 1) {
            xStep = -1;
            step = 2;
            width = 1;
            x += 4;
        } else {
            xStep = 1;
            step = -2;
            width = 9;
        }
        final int ARROW_ROWS = 5;
        for (int i = 0; i < ARROW_ROWS; i++) {
            g.drawLine(x, y, x + width, y);
            x += xStep;
            y++;
            width += step;
        }
    }

    private boolean isInputReady() {
        // Ready on the first event or once the delay set by the last move has passed.
        if (initial || System.currentTimeMillis() >= repeatUntil) {
            return true;
        } else {
            return false;
        }
    }
}
