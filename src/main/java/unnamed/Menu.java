package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class Menu extends Screen {
	private String[] items;
	private int selected;
	private int scrollOffset; // where to start display of screen
	
	private int flags;
	private boolean cancelable;
	private boolean dirty = true;

	private int menuX;
	private int menuY;
	private int menuHeight;
	private int maxTextWidth;
	private int menuWidth;
	private Font font;
	private int visibleRows;

	private long repeatDeadline = 0;
	private boolean justOpened = true;
	
	private int pageSize;

	public String title = "";
	
	private int screenWidth, screenHeight;

	/** Creates and constructs a Menu object:
	 *@param items Array with text for all items
	 *@param flags Flags for menu placement: 1 left, 2 right, 4 horizontally centered,
	 *             16 top, 32 bottom, 8 vertically centered.
	 *@param offsetX Offset the X position by the amount.
	 *@param offsetY Offset the Y position by the amount.
	 *@param pageSize Number of items shown on the screen before scrolling.
	 *@param cancelable If true then pressing left leaves the menu with a result of -1.
	 *@param screenWidth The width of the screen; needed for placment calculations.
	 *@param screenHeight The height of the screen; needed for placment calculations.
	 */
	public Menu(String[] items, int flags, int offsetX, int offsetY, int pageSize, boolean cancelable, int screenWidth, int screenHeight) throws IllegalArgumentException {
		// must have at least one item
		if(items.length <= 0)
			throw new IllegalArgumentException();

		this.items = items;
		this.pageSize = pageSize;
		this.cancelable = cancelable;

		// check flags
		if(((flags & 1) != 0) && ((flags & 2) != 0) ||
		   ((flags & 1) != 0) && ((flags & 4) != 0) ||
		   ((flags & 2) != 0) && ((flags & 4) != 0) ||
		   ((flags & 0x10) != 0) && ((flags & 0x20) != 0) ||
		   (flags & 0x10) != 0 && (flags & 8) != 0 ||
		   (flags & 0x20) != 0 && (flags & 8) != 0)
			throw new IllegalArgumentException();

		this.flags = flags;

		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
				
		visibleRows = Math.min(this.pageSize, this.items.length);
		menuHeight = (visibleRows * (font.getHeight()) + (visibleRows + 1) * 2 + 10) + 10; // offset a little

		maxTextWidth = 0;
		for(int i = 0; i < this.items.length; ++i) {
			int w = font.stringWidth(this.items[i]);
			if(w > maxTextWidth)
				maxTextWidth = w;
		}
		menuWidth = maxTextWidth + 16;

		if((this.flags & 1) != 0)
			menuX = 10 + offsetX;
		else if((this.flags & 2) != 0)
			menuX = screenWidth - menuWidth - 10 - offsetX;
		else
			menuX = (screenWidth - menuWidth) / 2 + offsetX;

		if((this.flags & 0x10) != 0)
			menuY = 10 + offsetY;
		else if((this.flags & 0x20) != 0)
			menuY = screenHeight - menuHeight - 10 - offsetY;
		else
			menuY = (screenHeight - menuHeight) / 2 + offsetY;
		
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
	}

	public final boolean handleKey(int keys) {
		justOpened = false;
		if(keys == 0) {
			justOpened = true;
			return true; // always handle zero
		}

		// if the menu is in a ready state then check for the key input
		if(isReady()) {
			if((keys & GameCanvas.LEFT_PRESSED) != 0 && cancelable) {
				result = new Integer(-1);
				return false;
			}
		}
		
		if(isReady() && (keys & GameCanvas.RIGHT_PRESSED) != 0 || (keys & GameCanvas.FIRE_PRESSED) != 0) {
			result = new Integer(selected);
			return false;
		} else if(isReady() && (keys & GameCanvas.UP_PRESSED) != 0 && selected > 0) {
			--selected;
			if(selected < scrollOffset)
				--scrollOffset;
		} else if(isReady() && (keys & GameCanvas.DOWN_PRESSED) != 0 && selected < items.length - 1) {
			++selected;
			if((selected - pageSize) >= scrollOffset)
				++scrollOffset;
		} else {
			// Any event type not handled above. Are we in ready state?
			// If not then eat the event.
			return true;
		}
		dirty = true;
		// put a delay on future events (until the next non zero event)
		repeatDeadline = System.currentTimeMillis() + 350;

		return true;
	}

	public final boolean paint(Graphics g, boolean forcePaint) {
		if(!forcePaint && !dirty)
			return false;

		// clear the screen
		BluetoothCanvas.setColor(g, BluetoothCanvas.BACKGROUND);
		g.fillRect(0, 0, screenWidth, screenHeight);

		// draw drop shadow
		BluetoothCanvas.setColor(g, BluetoothCanvas.SHADOW);
		g.drawRect(menuX, menuY, menuWidth, menuHeight);
		g.fillRect(menuX + 2, menuY + 2, menuWidth - 3, menuHeight - 3);

		BluetoothCanvas.setColor(g, BluetoothCanvas.BORDER);
		g.drawRect(menuX + 1, menuY + 1, menuWidth - 2, menuHeight - 2);

		if(scrollOffset > 0)
			drawArrow(g, menuX + menuWidth - 4 - 9, menuY + 4, 1);
		if(scrollOffset + pageSize < items.length)
			drawArrow(g, menuX + menuWidth - 4 - 9, menuY + menuHeight - 3 - 5, 2);

		// Draw the items in the menu
		g.setFont(font);
		for(int i = 0; i < pageSize; ++i) {
			if(scrollOffset + i == selected) {
				// draw the selected item background
				BluetoothCanvas.setColor(g, BluetoothCanvas.HIGHLIGHT);
				g.fillRect(menuX + 5, menuY + 9 + 5 + i * (font.getHeight() + 2), menuWidth - 9, font.getHeight());
				BluetoothCanvas.setColor(g, BluetoothCanvas.SELECTED_TEXT);
			} else {
				BluetoothCanvas.setColor(g, BluetoothCanvas.ITEM_TEXT);
			}
			g.drawString(items[scrollOffset + i], (menuX + menuWidth / 2), menuY + 9 + 5 + i * (font.getHeight() + 2), Graphics.TOP|Graphics.HCENTER);
			if(scrollOffset + i + 1 >= items.length)
				break;
		}
		BluetoothCanvas.drawText(g, title, screenWidth / 2, screenHeight, Graphics.BOTTOM|Graphics.HCENTER, BluetoothCanvas.BLACK);		
		return true;
	}

	public final void setSelected(int position) {
		selected = position;
		if((selected - pageSize) >= scrollOffset)
			scrollOffset = position - (pageSize - 1);
		else if(selected < scrollOffset)
			scrollOffset = position;
	}

	// direction 1 draws an upward arrow, anything else a downward one
	private static void drawArrow(Graphics g, int x, int y, int direction) {
		int dx = 0, dlen = 0, length = 0;
		if(direction == 1) {
			dx = -1;
			dlen = 2;
			x += 4;
			length = 1;
		} else {
			dx = 1;
			dlen = -2;
			length = 9; 
		}
		for(int i = 0; i < 5; ++i) {
			g.drawLine(x, y, x + length, y);
			x += dx;
			++y;
			length += dlen;
		}
	}

	private boolean isReady() {
		if(!justOpened && System.currentTimeMillis() < repeatDeadline)
			return false;
		return true;
	}
}
