package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * A simple layer subclass to handle the selections-menus that are necessary for this program.
 */
public final class MenuLayer extends Layer {
	/**
	 * Holds the selections in this menu layer.
	 */
	private String[] items;
	/**
	 * Selected item.
	 */
	private int selected;
	/**
	 * First item visible to the player.  Used to help scroll through the list.
	 */
	private int firstVisible;
	/**
	 * Alignment flags.
	 */
	private int flags;
	/**
	 * Whether or not this menu is cancelable.
	 */
	private boolean cancelable;
	/**
	 * Whether or not the menu needs re-drawing.
	 */
	private boolean dirty = true;
	/**
	 * The menu coordinates.
	 */
	private int menuX;
	private int menuY;
	/**
	 * The height of the menu.
	 */
	private int menuHeight;
	/**
	 * The maximum text width.
	 */
	private int maxTextWidth;
	/**
	 * The menu width.
	 */
	private int menuWidth;
	/**
	 * The font that we use to draw text.
	 */
	private Font font;
	/**
	 * Number of visible items.
	 */
	private int visibleCount;
	/**
	 * The time at which the button-hold is stopped.
	 */
	private long holdUntil = 0;
	/**
	 * Whether the menu movement, etc. is safe to use since the last menu-selection.
	 */
	private boolean inputReady = true;
	/**
	 * The page size.
	 */
	private int pageSize;
	/**
	 * Title drawn centered at the bottom of the screen.
	 */
	public String title = "";
	/**
	 * Dimensions.
	 */
	private int screenWidth;
	private int screenHeight;
	
	/**
	 * Constructor.
	 * @param selections The list of selections.
	 * @param alignmentFlags The alignment flags, bitmasked: 1 left, 2 right, 4 horizontal center,
	 *        0x10 top, 0x20 bottom, 8 vertical center.
	 */
	public MenuLayer(String[] selections, int alignmentFlags, int offsetX, int offsetY, int visibleItems, boolean useCancelButton, int screenWidth, int screenHeight) throws IllegalArgumentException {
		if (selections.length<=0) {
			throw new IllegalArgumentException();
		}
		items = selections;
		
		pageSize = visibleItems;
		
		cancelable = useCancelButton;
		
		// Reject conflicting alignment flags.
		if (((alignmentFlags&1)!=0 && (alignmentFlags&2)!=0) ||
			((alignmentFlags&1)!=0 && (alignmentFlags&4)!=0) ||
			((alignmentFlags&2)!=0 && (alignmentFlags&4)!=0) ||
			((alignmentFlags&0x10)!=0 && (alignmentFlags&0x20)!=0) ||
			((alignmentFlags&0x10)!=0 && (alignmentFlags&8)!=0) ||
			((alignmentFlags&0x20)!=0 && (alignmentFlags&8)!=0)) {
			throw new IllegalArgumentException();
		} else {
			flags = alignmentFlags;
		}
		
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		
		// Calculate menu size.
		visibleCount = Math.min(pageSize, items.length);
		menuHeight = font.getHeight()*visibleCount+2*(visibleCount+1) + 10 + 10; // Bottom is the same as the top in this case.
		int textWidth;
		maxTextWidth=0;
		for (int i=0; i<items.length; i++) {
			textWidth = font.stringWidth(items[i]);
			if (textWidth>maxTextWidth) {
				maxTextWidth = textWidth;
			}
		}
		menuWidth = maxTextWidth + 16;
		
		if ((flags&1)!=0) {
			menuX = 10 + offsetX; // 10px padding.
		} else if ((flags&2)!=0) {
			menuX = screenWidth - menuWidth - 10 - offsetX; // 10px padding.
		} else {
			menuX = (screenWidth - menuWidth)/2 + offsetX; // center.
		}
		
		if ((flags&0x10)!=0) {
			menuY = 10 + offsetY; // 10px padding.
		} else if ((flags&0x20)!=0) {
			menuY = screenHeight - menuHeight - 10 - offsetY; // 10px padding.
		} else {
			menuY = (screenHeight - menuHeight)/2 + offsetY; // center.
		}
		
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
	}
	
	/**
	 * Handles the player's keypresses.
	 * @param keymask The key-bitmask.
	 * @return False once a selection or cancel has been made, true to keep the menu active.
	 */
	public final boolean handleKey(int keymask) {
		inputReady = false;
		
		if (keymask==0) {
			inputReady = true;
			
			return true;
		}
		
		if (canAcceptInput() && (keymask&GameCanvas.LEFT_PRESSED)!=0 && cancelable) {
			value = new Integer(-1); // -1 is the default cancel-value.
			return false;
		} else if ((canAcceptInput() && (keymask&GameCanvas.RIGHT_PRESSED)!=0) || ((keymask&GameCanvas.FIRE_PRESSED)!=0)) {
			value = new Integer(selected);
			return false;
		} else if (canAcceptInput() && (keymask&GameCanvas.UP_PRESSED)!=0 && selected>0) {
			selected--;
			
			// Page-turn.
			if (selected < firstVisible) {
				firstVisible--;
			}
		} else if (canAcceptInput() && (keymask&GameCanvas.DOWN_PRESSED)!=0 && selected<items.length-1) {
			selected++;
			
			// Page-turn.
			if (selected - pageSize >= firstVisible) {
				firstVisible++;
			}
		} else {
			return true;
		}
		dirty = true;
		holdUntil = System.currentTimeMillis() + 350; // .35 second gap between button-presses (when on a menu).
		return true; // Because we want to keep the canvas alive.
	}
	
	/**
	 * Paints the menu.
	 * @param g The graphics object.
	 * @param repaint Whether or not to re-draw everything.
	 * @return True if anything was re-drawn, false otherwise.
	 */
	public final boolean paint(Graphics g, boolean repaint) {
		if (repaint || dirty) {
			MoccatrollerCanvas.setColor(g, MoccatrollerCanvas.background);
			g.fillRect(0,0,screenWidth,screenHeight);
			
			
				// Draw the border.
				MoccatrollerCanvas.setColor(g, MoccatrollerCanvas.border);
				g.drawRect(menuX,menuY,menuWidth,menuHeight);
				g.fillRect(menuX+2,menuY+2,menuWidth-3,menuHeight-3);
				MoccatrollerCanvas.setColor(g, MoccatrollerCanvas.innerBorder);
				g.drawRect(menuX+1,menuY+1,menuWidth-2,menuHeight-2);
				
				if (firstVisible>0) {
					drawArrow(g, menuX+menuWidth-4-9, menuY+4, 1);
				}
				if (firstVisible+pageSize<items.length) {
					drawArrow(g, menuX+menuWidth-4-9, menuY+menuHeight-3-5, 2);
				}
				
				// Draw the menu items.
				g.setFont(font);
				for (int i=0; i<pageSize; i++) {
					if (firstVisible+i==selected) {
						MoccatrollerCanvas.setColor(g, MoccatrollerCanvas.highlight);
						g.fillRect(menuX+5, menuY+9+5+(i*(font.getHeight()+2)), menuWidth-5-4, font.getHeight());
						MoccatrollerCanvas.setColor(g, MoccatrollerCanvas.selectedText);
					} else {
						MoccatrollerCanvas.setColor(g, MoccatrollerCanvas.text);
					}
					g.drawString(items[firstVisible+i], menuX + menuWidth/2, menuY+9+5+(i*(font.getHeight()+2)), Graphics.HCENTER|Graphics.TOP);
					if (firstVisible+i+1<items.length) {
						continue;
					} else {
						break;
					}
				}
				
				
				// Surrounding title.
				MoccatrollerCanvas.drawText(g, title, screenWidth/2, screenHeight, Graphics.HCENTER|Graphics.BOTTOM, MoccatrollerCanvas.titleColor);
				
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Set the selection.
	 * @param newSelection The new selection.
	 */
	public final void setSelected(int newSelection) {
		selected = newSelection;
		
		// Page-turn.
		if (selected - pageSize >= firstVisible) {
			firstVisible = selected - (pageSize-1); // That is, this item should be the last item shown.
		} else if (selected < firstVisible) { // If the selection is trying to be displayed above the display-window...
			firstVisible = selected; // Make the selection, the top of the display-window.
		}
	}
	
	/**
	 * Draw an up or down arrow.
	 * @param g
	 * @param x
	 * @param y
	 * @param direction 1 for up, 2 for down.
	 */
	private static void drawArrow(Graphics g, int x, int y, int direction) {
			int xLeftEdge;
			int lineWidth;
			int xEdgeDelta;
			int widthDelta;
			if (direction==1) {
				xLeftEdge = x+4;
				lineWidth = 1;
				xEdgeDelta = -1;
				widthDelta = 2;
			} else {
				xLeftEdge=x;
				lineWidth=9;
				xEdgeDelta = 1;
				widthDelta = -2;
			}
			for (int i=0; i<5; i++) {
				g.drawLine(xLeftEdge,y, xLeftEdge+lineWidth, y);
				xLeftEdge+=xEdgeDelta;
				y+=1;
				lineWidth+=widthDelta;
			}
	}
	
	/**
	 * Whether or not it is safe to accept input directly from the menu.  This is
	 * to make sure no one ever presses two buttons at once if the button-presses
	 * are really close together in time.
	 * @return If it's safe.
	 */
	private boolean canAcceptInput() {
		if (inputReady || System.currentTimeMillis() >= holdUntil) {
			return true;
		}
		return false;
	}
	
}
