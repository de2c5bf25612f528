package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuLayerTest {
	static final String[] ITEMS = { "Bluetooth", "Internet", "Exit" };

	@BeforeClass
	public static void startPhone() throws Exception {
		Phone.start();
	}

	/** Presses a key and lets it go, after the gap that the menu keeps between moves. */
	static boolean press(MenuLayer menu, int keymask) throws InterruptedException {
		Thread.sleep(360);
		boolean stays = menu.handleKey(keymask);
		menu.handleKey(0);
		return stays;
	}

	@Test
	public void movesDownAndUpWithinTheItemsAndChooses() throws Exception {
		MenuLayer menu = new MenuLayer(ITEMS, 12, 0, 0, ITEMS.length, false, 176, 176);
		assertTrue(press(menu, GameCanvas.UP_PRESSED)); // Already at the top.
		press(menu, GameCanvas.DOWN_PRESSED);
		// A second move within the gap is not taken.
		assertTrue(menu.handleKey(GameCanvas.DOWN_PRESSED));
		press(menu, GameCanvas.DOWN_PRESSED);
		press(menu, GameCanvas.DOWN_PRESSED); // Already at the bottom.
		press(menu, GameCanvas.UP_PRESSED);
		assertFalse(menu.handleKey(GameCanvas.FIRE_PRESSED));
		assertEquals(new Integer(1), menu.value);
	}

	@Test
	public void turnsThePageBelowTheLastVisibleItem() throws Exception {
		MenuLayer menu = new MenuLayer(ITEMS, 12, 0, 0, 2, false, 176, 176);
		press(menu, GameCanvas.DOWN_PRESSED);
		press(menu, GameCanvas.DOWN_PRESSED);
		// "Exit" is now the second of the two visible rows, highlighted.
		Image screen = Image.createImage(176, 176);
		assertTrue(menu.paint(screen.getGraphics(), false));
		Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		int menuHeight = font.getHeight() * 2 + 2 * 3 + 20;
		int menuX = (176 - font.stringWidth("Bluetooth") - 16) / 2;
		int row0 = (176 - menuHeight) / 2 + 14 + 1;
		int row1 = row0 + font.getHeight() + 2;
		assertEquals(Phone.rgb(MoccatrollerCanvas.border), Phone.pixel(screen, menuX + 6, row0));
		assertEquals(Phone.rgb(MoccatrollerCanvas.highlight), Phone.pixel(screen, menuX + 6, row1));
		assertFalse(menu.handleKey(GameCanvas.FIRE_PRESSED));
		assertEquals(new Integer(2), menu.value);
	}
}
