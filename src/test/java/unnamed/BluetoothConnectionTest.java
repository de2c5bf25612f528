package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.Map;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;
import javax.microedition.lcdui.game.GameCanvas;

import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.MicroeditionConnector;

public class BluetoothConnectionTest {
	static volatile byte[] screenSize;
	static volatile String peerName;

	@Test
	public void findsNoServerThenThePeerAndSendsItTheScreenSize() throws Exception {
		MoccatrollerCanvas canvas = Phone.start();
		// The search ends before the game thread waits for it: held here until both stand at the lock,
		// HotSpot then hands it to the one that came last, the search's end.
		synchronized (canvas.inquiryLock) {
			Phone.pressGame(GameCanvas.FIRE); // Bluetooth
			awaitBlockedIn("discoverServers");
			awaitBlockedIn("inquiryCompleted");
		}
		awaitScreen("noServersMenu");
		Thread.sleep(400);
		Phone.pressGame(GameCanvas.DOWN);
		Thread.sleep(400);
		Phone.pressGame(GameCanvas.FIRE); // Help
		awaitScreen("helpScreen");

		// The MIDlet's stack stays the default of its threads; the peer's thread gets a stack of its own.
		BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
		Thread peer = new Thread(new Runnable() {
			public void run() {
				try {
					BlueCoveImpl.useThreadLocalBluetoothStack();
					LocalDevice device = LocalDevice.getLocalDevice();
					device.setDiscoverable(DiscoveryAgent.GIAC);
					peerName = device.getFriendlyName();
					StreamConnectionNotifier notifier = (StreamConnectionNotifier) MicroeditionConnector
							.open("btspp://localhost:" + new UUID(80087355L) + ";name=Peer");
					StreamConnection connection = notifier.acceptAndOpen();
					byte[] size = new byte[8];
					new DataInputStream(connection.openInputStream()).readFully(size);
					screenSize = size;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		peer.setDaemon(true);
		peer.start();
		Phone.await("the peer in the air", new Phone.Condition() {
			public boolean holds() {
				return peerName != null;
			}
		});
		Thread.sleep(1000);
		// Any key returns from the help and searches again; the peer's service search ends before it is waited for.
		synchronized (canvas.serviceLock) {
			Phone.press(GameCanvas.KEY_NUM5);
			awaitBlockedIn("deviceDiscovered");
			awaitBlockedIn("serviceSearchCompleted");
		}
		awaitScreen("btServerMenu");
		assertEquals(peerName, ((java.util.Vector) Phone.field("btServiceNames")).elementAt(0));
		Thread.sleep(400);
		Phone.pressGame(GameCanvas.FIRE);
		Phone.await("the screen size at the peer", new Phone.Condition() {
			public boolean holds() {
				return screenSize != null;
			}
		});
		assertEquals("[-80, 0, 0, 0, -80, 0, 0, 0]", java.util.Arrays.toString(screenSize));
		assertTrue(Phone.field("currentScreen") instanceof MoviePlayerLayer);
	}

	/** Waits until a thread stands blocked at a lock in the canvas's method. */
	static void awaitBlockedIn(final String method) throws Exception {
		Phone.await(method + " at its lock", new Phone.Condition() {
			public boolean holds() {
				for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
					for (StackTraceElement frame : thread.getValue()) {
						if (thread.getKey().getState() == Thread.State.BLOCKED && frame.getMethodName().equals(method)) {
							return true;
						}
					}
				}
				return false;
			}
		});
	}

	static void awaitScreen(final String name) throws Exception {
		Phone.await(name, new Phone.Condition() {
			public boolean holds() throws Exception {
				return Phone.field(name) != null && Phone.field("currentScreen") == Phone.field(name);
			}
		});
	}
}
