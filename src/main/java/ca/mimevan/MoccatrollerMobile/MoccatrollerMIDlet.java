/*
 * Creates the canvas on the first start and exits if it cannot be built; each start then resumes
 * the canvas and shows it, while pause and destroy pass on to it.
 */
package ca.mimevan.MoccatrollerMobile;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.FatalError;
import unnamed.MoccatrollerCanvas;

public class MoccatrollerMIDlet extends MIDlet {
	private MoccatrollerCanvas canvas;

	public void startApp() {
		if (canvas==null) {
			try {
				canvas = new MoccatrollerCanvas();
				canvas.start(this);
			} catch (IOException e) {
				System.out.println(e);
			} catch (FatalError e) {
				System.out.println(e);
			}
			// Only a throwing constructor leaves canvas null; if start fails after construction,
			// the canvas is still resumed and shown.
			if (canvas == null) {
				exit();
				return;
			}
		}
		canvas.resume();
		Display.getDisplay(this).setCurrent(canvas);
	}

	public void pauseApp() {
		canvas.pause();
	}

	public void destroyApp(boolean unconditional) {
		if (canvas!=null) {
			canvas.stop();
		}
	}

	public void exit() {
		// The platform does not call destroyApp after notifyDestroyed, so the canvas is stopped
		// here first.
		this.destroyApp(true);
		this.notifyDestroyed();
	}
}
