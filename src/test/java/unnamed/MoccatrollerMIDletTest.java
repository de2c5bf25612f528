/*
 * Starts the MIDlet and checks that it opens on the connection-type menu, drawn on the expected
 * background. It then probes the menu box's border, inner border and first-item highlight by pixel
 * colour.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class MoccatrollerMIDletTest {
	@Test
	public void startsOnTheConnectionTypeMenu() throws Exception {
		final MoccatrollerCanvas canvas = Phone.start();
		assertEquals(176, canvas.getWidth());
		Phone.await("the menu drawn", new Phone.Condition() {
			public boolean holds() {
				return Phone.pixel(2, 2) == Phone.rgb(MoccatrollerCanvas.background);
			}
		});
		assertSame(Phone.field("connectionTypeMenu"), Phone.field("currentScreen"));
		// The menu box: its border, and the first item's highlight in the middle.
		int x = canvas.getWidth() / 2;
		int y = 0;
		// Scans down the middle column past background pixels. The first other pixel is the outer
		// border, and the one below it is the inner border.
		while (Phone.pixel(x, y) == Phone.rgb(MoccatrollerCanvas.background)) {
			y++;
		}
		assertEquals(Phone.rgb(MoccatrollerCanvas.border), Phone.pixel(x, y));
		assertEquals(Phone.rgb(MoccatrollerCanvas.innerBorder), Phone.pixel(x, y + 1));
		assertEquals(Phone.rgb(MoccatrollerCanvas.highlight), Phone.pixel(x - 20, y + 15));
	}
}
