/*
 * Turns the phone into a keypad and mouse for a computer over Bluetooth. It finds nearby devices
 * offering one service, lets the user pick one from a menu, connects, sends the screen size, then
 * forwards key events as byte messages and draws the images the computer streams back. A thread
 * started by start runs the loop. In it, updateState feeds the current Screen the key states and
 * moves the flow on when the screen declines them, renderScreen paints, the loop throttles itself,
 * and it polls the input stream. Discovery callbacks arrive on Bluetooth threads and reach the
 * waiting loop through volatile done flags and two index-aligned vectors.
 */
package unnamed;

import ca.mimevan.MoccatrollerMobile.MoccatrollerMIDlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class BluetoothCanvas extends GameCanvas implements Runnable, DiscoveryListener {
	/**
	 * Shared by Menu for its drawing; HIGHLIGHT reuses BACKGROUND, so the selected row looks cut
	 * out of the menu box.
	 */
	public static final Color WHITE = new Color(255, 255, 255);
	public static final Color BLACK = new Color(0, 0, 0);
	public static final Color BORDER = new Color(237, 189, 107);
	public static final Color SHADOW = new Color(121, 83, 16);
	public static final Color ITEM_TEXT = WHITE;
	public static final Color SELECTED_TEXT = BLACK;
	public static final Color BACKGROUND = new Color(249, 212, 146);
	public static final Color HIGHLIGHT = BACKGROUND;
	
	private int screenWidth, screenHeight;
	private MoccatrollerMIDlet midlet;
	private boolean running = false;
	private boolean paused = false;
	private Graphics graphics;
	private Screen currentScreen;

	private Menu serverMenu;
	private Menu mainMenu;
	private MessageScreen helpScreen = new MessageScreen();

	/**
	 * Kept parallel with serviceUrls: the menu index of a name is also the index of its connection
	 * URL.
	 */
	private Vector serverNames = new Vector();
	private Vector serviceUrls = new Vector();

	private Vector serviceRecords = new Vector();
	/**
	 * Volatile because Bluetooth callback threads set them while other threads poll them in sleep
	 * loops.
	 */
	private volatile boolean inquiryDone, searchDone;

	private LocalDevice localDevice;

	private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	
	public StreamConnection connection;
	/**
	 * Static so that the static sendBytes can write to output; input stays null until connectTo
	 * succeeds, which keeps the loop from reading.
	 */
	public static InputStream input = null;
	public static OutputStream output;
	
	public boolean connected = false;
	public static boolean mouseMode = true;
	
	public BluetoothCanvas() throws IOException, AppException {
		// Passing false keeps keyPressed, keyRepeated and keyReleased events coming alongside
		// getKeyStates polling.
		super(false);
		setFullScreenMode(false);

		graphics = getGraphics();
		screenWidth = getWidth();
		screenHeight = getHeight();

		String[] mainMenuList = {"Retry", "Help", "Exit"};
		try {
			// 12: centered horizontally and vertically
			mainMenu = new Menu(mainMenuList, 12, 0, 0, mainMenuList.length, false, screenWidth, screenHeight);
			mainMenu.title = "No servers found...";
		} catch(IllegalArgumentException ex) {
			// The Menu constructor throws IllegalArgumentException for no items or conflicting
			// placement flags; it is rethrown as the application's own exception.
			throw new AppException("Menu error");
		}

		// initiate Bluetooth code
		localDevice = LocalDevice.getLocalDevice();
		// SearchScreen declines every input, so the first loop pass starts a device search.
		currentScreen = new SearchScreen();
	}

	/**
	 * Must be called once after construction; the stored midlet is what every failure path uses to
	 * exit.
	 */
	public final void start(MoccatrollerMIDlet midlet) {
		this.midlet = midlet;
		running = true;

		new Thread(this).start();
	}

	public final void run() {
		long startTime = 0, endTime = 0;
		while(running) {
			// If paused then give up the processor and sleep
			if(paused) {
				try {
					Thread.sleep(500);
				} catch(InterruptedException ex) {/*ignore*/}
				continue;
			}

			// Measure how long the update and rendering took, so we can limit
			// the number of frames
			startTime = System.currentTimeMillis(); 

			// Handle the input and switch screens when needed
			if(currentScreen != null) {
				updateState();
			}

			// If we have a current screen then render it
			if(currentScreen != null) {
				renderScreen();
			}

			// Limit the number of rendered frames
			endTime = System.currentTimeMillis();
			// Example: if updating and rendering took 40 ms, the thread sleeps 126 ms, so each
			// pass lasts at least 166 ms, about six passes a second.
			int delta = (int)(endTime - startTime);
			if(delta < 166) {
				try {
					Thread.sleep(166 - delta);
				} catch(InterruptedException ex) {
					// An interrupted sleep ends the loop through stop, which also closes any open
					// connection.
					stop();
				}
			}
			try {
				// Images are only read when bytes are already waiting, so the loop never blocks
				// here before any data arrives.
				if (input != null && input.available() > 0) {
					receiveImage();
				}
			} catch (Exception ex) {}
		}
	}

	private void updateState() {
		int keys = getKeyStates();
		boolean eventHandled = false;
		try {
			// A false return means the screen wants the canvas to act: a search, a menu choice or
			// leaving.
			eventHandled = currentScreen.handleKey(keys);
		} catch(AppException ex) {
			System.err.println("FatalError: " + ex);
		}
		// anything not handled by Screen, handle here
		if(!eventHandled) {
			showMessage("");
			// put in a short delay
			long waitFor = System.currentTimeMillis() + 350;
			while(System.currentTimeMillis() < waitFor) {}

			int selected = 0;
			if(currentScreen instanceof SearchScreen) {
				if(findServers(1) <= 0)
					// no servers were found
					currentScreen = mainMenu;
				else
					currentScreen = serverMenu;
			}
			
			// server menu screen
			else if(currentScreen == serverMenu) {
				// Menu stores its choice in result before returning false.
				selected = ((Integer)currentScreen.result).intValue();
				if(selected >= 0) {
					if(!connectTo(selected))
						currentScreen = serverMenu;
					else {
						showMessage("Connected...");
						currentScreen = new ConnectedScreen();
						try {
							// Sends width then height as 4-byte little-endian ints, for example
							// width 240 becomes F0 00 00 00 and height 320 becomes 40 01 00 00.
							output.write((screenWidth >> 0) & 0xFF);
							output.write((screenWidth >> 8) & 0xFF);
							output.write((screenWidth >> 16) & 0xFF);
							output.write((screenWidth >> 24) & 0xFF);
							
							output.write((screenHeight >> 0) & 0xFF);
							output.write((screenHeight >> 8) & 0xFF);
							output.write((screenHeight >> 16) & 0xFF);
							output.write((screenHeight >> 24) & 0xFF);
						} catch (Exception ex) {
							// Write failures leave the application.
							midlet.exit();
						}
					}
				}
			}

			// main menu screen
			else if(currentScreen == mainMenu) {
				// Case numbers follow mainMenuList order: Retry, Help, Exit.
				switch(((Integer)currentScreen.result).intValue()) {
				case 0: // Retry
					if(findServers(1) <= 0)
						currentScreen = mainMenu;
					else
						currentScreen = serverMenu;
					break;
				case 1: // Help
					// The help text is drawn straight onto the canvas; helpScreen paints nothing,
					// so the text stays until keyPressed leaves it.
					showMessage("Press any key to return...");
					drawText(graphics, "Get the", screenWidth / 2, 20, Graphics.TOP | Graphics.HCENTER, BLACK);
					drawText(graphics, "PC app at", screenWidth / 2, 20 + font.getHeight(), Graphics.TOP | Graphics.HCENTER, BLACK);
					drawText(graphics, "http://downloads.example", screenWidth / 2, 20 + font.getHeight() * 2, Graphics.TOP | Graphics.HCENTER, BLACK);
					flushGraphics();
					currentScreen = helpScreen;
					break;
				case 2:
					// A null screen reaches the midlet.exit call below.
					currentScreen = null;
					break;
				}
			}
			else if (currentScreen instanceof ConnectedScreen) {
				currentScreen = null;
			}

			// close application
			if(currentScreen == null)
			midlet.exit();
		}
	}

	private void renderScreen() {
		// Flushes only when the screen reports that it drew, so screens that paint nothing leave
		// messages and received images on display.
		boolean flush = currentScreen.paint(graphics, false);
		if(flush)
			flushGraphics();
	}

	public final void pause() {
		paused = true;
	}

	public final void resume() {
		paused = false;
	}

	public final void stop() {
		running = false;
		// release the connection: its streams hold it open
		if(connected)
			try {
				input.close();
				output.close();
				connection.close();
			} catch(IOException ex) {}
	}

	public static void setColor(Graphics g, Color c) {
		g.setColor(c.red, c.green, c.blue);
	}

	public static void drawText(Graphics g, String text, int x, int y, int anchor, Color c) {
		setColor(g, c);
		g.drawString(text, x, y, anchor);
	}

	/**
	 * Clears the whole canvas and shows the message bottom-centred at once; deviceDiscovered also
	 * calls it, from a Bluetooth thread.
	 */
	private void showMessage(String message) {
		setColor(graphics, BACKGROUND);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		drawText(graphics, message, screenWidth / 2, screenHeight, Graphics.BOTTOM | Graphics.HCENTER, BLACK);
		flushGraphics();
	}

	/**
	 * Returns the number of servers found and rebuilds serverMenu; retry is the number of extra
	 * inquiries allowed, so findServers(1) runs at most two.
	 */
	private int findServers(int retry) {
		showMessage("Searching for servers...");
		inquiryDone = false;
		// Both lists are emptied together so their indices stay aligned for the new search.
		serverNames.removeAllElements();
		serviceUrls.removeAllElements();

		DiscoveryAgent agent = localDevice.getDiscoveryAgent();

		// start a general device inquiry
		boolean inquiring = false;
		try {
			// GIAC asks for every discoverable device; results arrive through the
			// DiscoveryListener callbacks below.
			inquiring = agent.startInquiry(DiscoveryAgent.GIAC, this);
		} catch(BluetoothStateException ex) {
			return 0;
		}

		if(inquiring == false)
			return 0;

		// wait for find to complete
		while(!inquiryDone)
			try {
				Thread.sleep(1);
			} catch(InterruptedException ex) {}
		
		if(serverNames.size() <= 0) {
			if(retry > 0) {
				--retry;
				return findServers(retry);
			} else {
				return 0;
			}
		}

		String[] servers = new String[serverNames.size()];
		for(int i = 0; i < serverNames.size(); ++i)
			servers[i] = (String)serverNames.elementAt(i);
		
		// Page size equals the number of servers, so the menu shows all of them; flag 12 centres
		// it.
		serverMenu = new Menu(servers, 12, 0, 0, servers.length, false, screenWidth, screenHeight);
		serverMenu.title = "Select computer's name...";
		// return the number of servers found
		return serverNames.size();
	}

	// implementation of DiscoveryListener methods

	/**
	 * This call back hook is called when a device is found. The implementation
	 * gets the service records for the new device.
	 */
	public final void deviceDiscovered(RemoteDevice remoteDevice, DeviceClass deviceClass) {
		try {
			// Each device gets its own service search, and this callback thread waits below until
			// serviceSearchCompleted sets searchDone.
			searchDone = false;
			serviceRecords.removeAllElements();

			// look for the server's service on the remote device
			DiscoveryAgent agent = localDevice.getDiscoveryAgent();
			UUID[] uuids = {new UUID(80087355L)};
			// Passing null for the attribute set asks only for the default service attributes.
			agent.searchServices(null, uuids, remoteDevice, this);
			while(!searchDone)
				try {
					Thread.sleep(1);
				} catch(InterruptedException ex) {}

			if(serviceRecords.size() > 0) {
				// Display the device and add it to the list
				String friendly = remoteDevice.getFriendlyName(true);
				showMessage("Found " + friendly);
				serverNames.addElement(friendly);
				// Save the found service
				ServiceRecord[] records = (ServiceRecord[])serviceRecords.elementAt(0);
				ServiceRecord sr = records[0];
				// The false argument lets the connection open without this device having to be
				// master.
				String url = sr.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);				
				serviceUrls.addElement(url);
			}

		} catch(IOException ex) {}
	}

	/**
	 * This call back method gets called when service records for a service are
	 * found. We will add them to the list.
	 */
	public final void servicesDiscovered(int transactionID, ServiceRecord[] servRecord) {
		// This may be called more than once per search; each batch of records is kept as its own
		// array.
		serviceRecords.addElement(servRecord);
	}

	/**
	 * This call back method signals that service search has completed.
	 */
	public final void serviceSearchCompleted(int transID, int respCode) {
		searchDone = true;
	}

	/**
	 * This call back method signals that inquiry has completed.
	 */
	public final void inquiryCompleted(int discType) {
		// The half-second pause delays the done flag before findServers reads the lists.
		try {
			Thread.sleep(500);
		} catch(InterruptedException ex) {}
		inquiryDone = true;
	}
	
	/**
	 * Positive codes are keypad characters; negative codes are device-specific and are mapped
	 * through getGameAction.
	 */
	private void handleKeyCode(int keyCode) throws IOException {
		if(keyCode > 0) {
			switch(keyCode) {
				case KEY_POUND:
					if(mouseMode)
						break;
					sendBytes(new byte[] {});
					break;
				case KEY_STAR:
					if(!mouseMode) {
						sendBytes(new byte[] {});
						break;
					}
					break;
				case KEY_NUM0:
					// Toggling only changes local behaviour; no bytes are sent for this key.
					mouseMode = !mouseMode;
					if(mouseMode)
						showMessage("Mouse Mode ON");
					else
						showMessage("Mouse Mode OFF");
					break;
				case KEY_NUM1:
					sendBytes(new byte[] {});
					break;
				case KEY_NUM2:
					sendBytes(new byte[] {});
					break;
				case KEY_NUM3:
					sendBytes(new byte[] {});
					break;
				case KEY_NUM4:
					sendBytes(new byte[] {});
					break;
				case KEY_NUM5:
					sendBytes(new byte[] {});
					break;
				case KEY_NUM6:
					sendBytes(new byte[] {});
					break;
				case KEY_NUM7:
					sendBytes(new byte[] {});
					break;
				case KEY_NUM8:
					sendBytes(new byte[] {});
					break;
				case KEY_NUM9:
					sendBytes(new byte[] {});
					break;
			}
		} else {
			int gameAction = getGameAction(keyCode);
			// FIRE is sent in both modes, before the direction checks.
			if(gameAction == FIRE) {
				sendBytes(new byte[] {});
			}
			// In mouse mode one direction is sent per event; otherwise every matching direction
			// test sends its own message.
			if(mouseMode) {
				if(gameAction == LEFT) {
					sendBytes(new byte[] {});
					return;
				}
				if(gameAction == RIGHT) {
					sendBytes(new byte[] {});
					return;
				}
				if(gameAction == UP) {
					sendBytes(new byte[] {});
					return;
				}
				if(gameAction == DOWN) {
					sendBytes(new byte[] {});
					return;
				}
			} else {
				if(gameAction == LEFT) {
					sendBytes(new byte[] {});
				}
				if(gameAction == RIGHT) {
					sendBytes(new byte[] {});
				}
				if(gameAction == UP) {
					sendBytes(new byte[] {});
				}
				if(gameAction == DOWN) {
					sendBytes(new byte[] {});
				}
			}
		}
	}

	public final void keyPressed(int keyCode) {
		// back from the help: the game loop searches again, off the event thread
		if(currentScreen == helpScreen) {
			mainMenu.setSelected(0);
			currentScreen = new SearchScreen();
		}
		if(!connected)
			return;
		try {
			handleKeyCode(keyCode);
			// KEY_STAR and KEY_POUND equal '*' and '#', so in mouse mode these presses send a
			// message here and a matching one from keyReleased.
			if(mouseMode) {
				if(keyCode > 0) {
					switch((char)keyCode) {
						case '*':
							sendBytes(new byte[] {});
							break;
						case '#':
							sendBytes(new byte[] {});
							break;
					}
				}
			}
		} catch(IOException ex) {
			midlet.exit();
		}
	}
	
	public final  void keyRepeated(int keyCode) {
		if(!connected)
			return;
		try {
			handleKeyCode(keyCode);
		} catch(IOException ex) {
			midlet.exit();
		}
	}

	public final void keyReleased(int keyCode) {
		try {
			if(mouseMode) {
				if(keyCode > 0) {
					switch((char)keyCode) {
						case '*':
							sendBytes(new byte[] {});
							break;
						case '#':
							sendBytes(new byte[] {});
							break;
					}
				}
			}
		} catch(IOException ex) {
			midlet.exit();
		}
	}
	
	private boolean connectTo(int service) {
		try {
			// service indexes serviceUrls, which follows the server menu's order.
			connection = (StreamConnection)Connector.open((String)serviceUrls.elementAt(service));
			
			// open input and output streams
			input = connection.openInputStream();
			output = connection.openOutputStream();
		} catch (IOException ex) {
			ex.printStackTrace();
			return false;
		}
		// Set only after both streams open, so key handlers never use a null output.
		connected = true;
		return true;
	}
	
	private static void sendBytes(byte[] bytes) throws IOException {
		output.write(bytes);
		// Flushing sends each key message at once instead of leaving it buffered.
		output.flush();
	}
	
	private void receiveImage() {
		try {
			// Reads a 4-byte little-endian length, for example 10 27 00 00 gives 0x2710, or 10000
			// image bytes.
			int size = input.read() | (input.read() << 8) | (input.read() << 16) | (input.read() << 24);
			byte[] imageBuffer = new byte[size];
			// read may return fewer bytes than asked, so it loops until size bytes are filled.
			for (int read = 0; read < size; read += input.read(imageBuffer, read, size - read)) {}
			Image image = Image.createImage(imageBuffer, 0, imageBuffer.length);
			graphics.drawImage(image, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
			
			// Draws a 17-pixel crosshair at the centre, first in black shifted one pixel down and
			// right as a shadow, then in white on top.
			graphics.setColor(0, 0, 0);
			graphics.drawLine(screenWidth / 2 - 8 + 1, screenHeight / 2 + 1, screenWidth / 2 + 8 + 1, screenHeight / 2 + 1);
			graphics.drawLine(screenWidth / 2 + 1, screenHeight / 2 - 8 + 1, screenWidth / 2 + 1, screenHeight / 2 + 8 + 1);
			
			graphics.setColor(255, 255, 255);
			graphics.drawLine(screenWidth / 2 - 8, screenHeight / 2, screenWidth / 2 + 8, screenHeight / 2);
			graphics.drawLine(screenWidth / 2, screenHeight / 2 - 8, screenWidth / 2, screenHeight / 2 + 8);
			
			flushGraphics();
		} catch (Exception ex) {}
	}
}
