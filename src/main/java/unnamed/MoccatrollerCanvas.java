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
import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;

/**
 * The Moccatroller client.
 */
public final class MoccatrollerCanvas extends GameCanvas implements Runnable, DiscoveryListener, CommandListener {

    public static final Color WHITE = new Color(255, 255, 255);
    public static final Color BLACK = new Color(  0,   0,   0);

    public static final Color TAN   = new Color(237, 189, 107);
    public static final Color BROWN = new Color(121,  83,  16);

    public static final Color HIGHLIGHT = WHITE;
    public static final Color SHADOW    = BLACK;

    public static final Color LIGHT_BACKGROUND = new Color(249, 212, 146);
    public static final Color TEXT_BACKGROUND  = LIGHT_BACKGROUND;

    // Menu and remote screen colours
    public static final Color background   = LIGHT_BACKGROUND;
    public static final Color border       = BROWN;
    public static final Color innerBorder  = TAN;
    public static final Color highlight    = LIGHT_BACKGROUND;
    public static final Color selectedText = BLACK;
    public static final Color text         = WHITE;
    public static final Color titleColor   = BLACK;

    public static int screenWidth  = 0;
    public static int screenHeight = 0;

    public MoccatrollerMIDlet midlet;
    private boolean running = false;
    private boolean paused  = false;

    private Graphics graphics;

    private Layer currentScreen;

    // Bluetooth menu
    private MenuLayer btServerMenu;
    private MenuLayer noServersMenu;
    private EmptyLayer helpScreen = new EmptyLayer();
    
    // Connection type menu
    private MenuLayer connectionTypeMenu;

    private Vector btServiceNames = new Vector();
    private Vector btServiceUrls  = new Vector();
    private Vector btServiceRecords = new Vector();

    private LocalDevice localDevice;

    private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    // Streams
    public  StreamConnection btConnection;
    public  static InputStream      inputStream  = null;
    public  static OutputStream     outputStream;
    public boolean connected = false;

    public static boolean mouseMode = true;

    // Remote Screen
    public MoviePlayerLayer remoteScreen;

    // Socket connection
    public SocketConnection socketConnection;

    // Commands
    private Command exitCommand;
    private Command sizeCommand;
    private Command okCommand;
    private Command fpsUpCommand;
    private Command fpsDownCommand;
    private Command colorCommand;
    private Command audioCommand;
    private Command tvModeCommand;
    private Command cursorCommand;
    private Command textCommand;
    private Command cancelCommand;

    // Internet command forms
    public Form internetForm;
    public TextField addressField;
    public TextField portField;
    public TextField passwordField;

    // Text command form
    public Form textForm;
    public TextField textInputField;
    public int menuMode;  // 0=internet form, 1=text form

    public  String  message    = null;
    public  boolean menuShown = false;
    public  static boolean cursorVisible = true;
    public  static boolean gifSupported = false;
    public  static boolean audioEnabled = false;

    // Some "synchronization"
    public boolean pendingDisplay = false;
    public boolean resizePending  = false;
    public byte[]  pendingBytes   = null;

    private static final int BT_MASK = DiscoveryAgent.GIAC;
    public Object inquiryLock = new Object();
    public Object serviceLock = new Object();
    private boolean inquiryDone, searchDone;

    /**
     * Creates a Moccatroller client.
     * @throws IOException If the local Bluetooth device is unavailable.
     */
    public MoccatrollerCanvas() throws IOException, FatalError {
        super(false);

        // Initialize the canvas
        setFullScreenMode(false);
        setCommandListener(this);
        graphics     = getGraphics();
        screenWidth  = getWidth();
        screenHeight = getHeight();

        // Initialize menus
        String[] noServersItems  = { "Retry", "Help", "Exit" };
        String[] connectionItems = { "Bluetooth", "Internet", "Exit" };
        try {
            noServersMenu = new MenuLayer(noServersItems, 12,
                                          0, 0, noServersItems.length, false, screenWidth, screenHeight);
            noServersMenu.title = "No servers found...";
            connectionTypeMenu = new MenuLayer(connectionItems, 12,
                                               0, 0, connectionItems.length, false, screenWidth, screenHeight);
            connectionTypeMenu.title = "Connection Type";
        } catch (IllegalArgumentException e) {
            throw new FatalError("Menu error");
        }

        // Commands
        exitCommand = new Command("Exit", Command.EXIT, 1);
        okCommand   = new Command("OK", Command.ITEM, 2);
        sizeCommand = new Command("Size", Command.ITEM, 2);
        fpsUpCommand= new Command("FPS +", Command.ITEM, 2);
        fpsDownCommand= new Command("FPS -", Command.ITEM, 2);
        colorCommand = new Command("Color", Command.ITEM, 2);
        audioCommand = new Command("Audio", Command.ITEM, 2);
        tvModeCommand = new Command("TV Mode", Command.ITEM, 2);
        cursorCommand = new Command("Cursor", Command.ITEM, 2);
        textCommand = new Command("Text", Command.ITEM, 2);
        cancelCommand = new Command("Cancel", Command.ITEM, 2);

        // Get a reference to the local Bluetooth device.
        localDevice = LocalDevice.getLocalDevice();
        currentScreen = connectionTypeMenu;

        // Check for GIF support
        String[] supportedContentTypes = Manager.getSupportedContentTypes("file");
        for (int i=0; i<supportedContentTypes.length; i++) {
            if (supportedContentTypes[i].equals("image/gif")) {
                gifSupported = true;
                break;
            }
        }
    }

    /**
     * Starts the client.
     * @param midlet The MIDlet.
     */
    public final void start(final MoccatrollerMIDlet midlet) {
        this.midlet = midlet;
        running = true;
        new Thread(this).start();
    }

    /**
     * Runs the client game loop.
     */
    public final void run() {
        // The main loop
        while (running) {
            if (paused) {
                try {
                    Thread.sleep(1);
                } catch (Exception e) {
                }
                continue;
            }

            // Update the world state
            if (currentScreen != null) {
                updateState();
            }

            // Draw everything
            if (currentScreen != null) {
                render();
            }

            // Yield briefly to other threads
            try {
                Thread.sleep(1);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Updates the state of the world.
     */
    private void updateState() {
        // Handling screen requests
        if (pendingDisplay) {
            Display.getDisplay(midlet).setCurrent(this);
            if (menuMode == 0) {
                currentScreen = new ConnectScreen();
            }
            pendingDisplay = false;
        }
        // Sending resize requests
        if (resizePending) {
            sendResize();
            resizePending = false;
        }
        // Sending byte codes to the server
        if (pendingBytes != null) {
            try { sendBytes(pendingBytes); } catch (Exception e) {}
            pendingBytes = null;
        }
        // Handle the menu
        int keyState   = getKeyStates();
        boolean result = false;
        try {
            result = currentScreen.handleKey(keyState);
        } catch (FatalError e) {
            System.err.println("FatalError: " + e);
        }
        if (!result) {
            showStatus("");
            // Pause briefly for the user to read the status
            long now = System.currentTimeMillis();
            while (System.currentTimeMillis() < now + 350L) {}
            // Handle the connection type selection
            if (currentScreen == connectionTypeMenu) {
                if (!menuShown) {
                    int selected = ((Integer) currentScreen.value).intValue();
                    if (selected >= 0) {
                        if (selected == 0) {
                            currentScreen = new HiddenLayer();
                        } else if (selected == 1) {
                            // Display the form for the IP and port
                            menuMode = 0;
                            internetForm = new Form("Internet Connection");
                            addressField = new TextField("Address", "socket://", 200, TextField.ANY);
                            portField = new TextField("Port", "8008", 10, TextField.NUMERIC);
                            passwordField = new TextField("Password", "", 10, TextField.PASSWORD);
                            internetForm.append(addressField);
                            internetForm.append(portField);
                            internetForm.append(passwordField);
                            internetForm.addCommand(okCommand);
                            internetForm.addCommand(exitCommand);
                            internetForm.setCommandListener(this);
                            Display.getDisplay(midlet).setCurrent(internetForm);
                            paused = true;
                        } else {
                            currentScreen = null;
                        }
                    }
                    menuShown = true;
                }
            } 
            // Handle the socket connection
            else if (currentScreen instanceof ConnectScreen) {
                try {
                    addCommands();
                    // Open the socket connection
                    socketConnection = (SocketConnection) Connector.open(addressField.getString() + ":" + portField.getString());
                    socketConnection.setSocketOption(SocketConnection.KEEPALIVE, 1);
                    socketConnection.setSocketOption(SocketConnection.LINGER, 5);
                    outputStream = socketConnection.openDataOutputStream();
                    inputStream = socketConnection.openDataInputStream();
                    // Send the password
                    int response = 0;
                    try {
                        byte[] passwordBytes = passwordField.getString().getBytes();
                        sendBytes(new byte[]{ (byte) passwordBytes.length });
                        sendBytes(passwordBytes);
                        response = inputStream.read();
                    } catch (Exception e) {
                        midlet.exit();
                        return;
                    }
                    remoteScreen = new MoviePlayerLayer(inputStream, screenWidth, screenHeight);
                    currentScreen = remoteScreen;
                    if (response == 1) {
                        showStatus("Connected...");
                    } else {
                        showStatus("Wrong password");
                        // The PC refused the session: release it and stay on the status
                        inputStream.close();
                        outputStream.close();
                        socketConnection.close();
                        currentScreen = new EmptyLayer();
                        return;
                    }
                    connected = true;
                    // Send screen resolution
                    try {
                        outputStream.write((screenWidth >> 0)  & 0xFF);
                        outputStream.write((screenWidth >> 8)  & 0xFF);
                        outputStream.write((screenWidth >> 16) & 0xFF);
                        outputStream.write((screenWidth >> 24) & 0xFF);
                        outputStream.write((screenHeight >> 0)  & 0xFF);
                        outputStream.write((screenHeight >> 8)  & 0xFF);
                        outputStream.write((screenHeight >> 16) & 0xFF);
                        outputStream.write((screenHeight >> 24) & 0xFF);
                        outputStream.flush();
                    } catch (Exception e) {
                        midlet.exit();
                    }
                } catch (Exception e) {
                    midlet.exit();
                }
            }
            // Transition to the menu screen.
            else if (currentScreen instanceof HiddenLayer) {
                if (discoverServers(1) <= 0) {
                    currentScreen = noServersMenu;
                } else {
                    currentScreen = btServerMenu;
                }
            }
            // Transition to the player screen.
            else if (currentScreen == btServerMenu) {
                int selected = ((Integer) currentScreen.value).intValue();
                if (selected >= 0) {
                    if (!connectToServer(selected)) {
                        currentScreen = btServerMenu;
                    } else {
                        // We're connected, it seems
                        showStatus("Connected...");
                        addCommands();
                        remoteScreen = new MoviePlayerLayer(inputStream, screenWidth, screenHeight);
                        currentScreen = remoteScreen;
                        // Send screen resolution
                        try {
                            outputStream.write((screenWidth >> 0)  & 0xFF);
                            outputStream.write((screenWidth >> 8)  & 0xFF);
                            outputStream.write((screenWidth >> 16) & 0xFF);
                            outputStream.write((screenWidth >> 24) & 0xFF);
                            outputStream.write((screenHeight >> 0)  & 0xFF);
                            outputStream.write((screenHeight >> 8)  & 0xFF);
                            outputStream.write((screenHeight >> 16) & 0xFF);
                            outputStream.write((screenHeight >> 24) & 0xFF);
                            outputStream.flush();
                        } catch (Exception e) {
                            midlet.exit();
                        }
                    }
                }
            }
            // Exit the menu if requested.
            else if (currentScreen == noServersMenu) {
                int selected = ((Integer) currentScreen.value).intValue();
                switch (selected) {
                    case 0:
                        if (discoverServers(1) <= 0) {
                            currentScreen = noServersMenu;
                        } else {
                            currentScreen = btServerMenu;
                        }
                        break;
                    case 1:
                        showStatus("Press any key to return...");
                        drawText(graphics, "Get the", screenWidth/2, 20,                   Graphics.TOP | Graphics.HCENTER, BLACK);
                        drawText(graphics, "PC app at", screenWidth/2, 20+font.getHeight(),   Graphics.TOP | Graphics.HCENTER, BLACK);
                        drawText(graphics, "downloads.example", screenWidth/2, 20+font.getHeight()*2, Graphics.TOP | Graphics.HCENTER, BLACK);
                        flushGraphics();
                        currentScreen = helpScreen;
                        break;
                    case 2:
                        currentScreen = null;
                        break;
                }
            }
            // Exit to the menu if requested.
            else if (currentScreen instanceof MoviePlayerLayer) {
                currentScreen = null;
            }
            // Exit if requested.
            if (currentScreen == null) {
                midlet.exit();
            }
        }
    }

    /**
     * Paints the Layer.
     */
    private void render() {
        if (currentScreen.paint(graphics, false)) {
            // Draw any messages
            if (message != null) {
                graphics.drawString(message, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            flushGraphics();
        }
    }

    /**
     * Pauses the client.
     */
    public final void pause() {
        paused = true;
    }

    /**
     * Resumes the client, continuing the game loop.
     */
    public final void resume() {
        paused = false;
    }

    /**
     * Stops the client, ending the game loop.
     */
    public final void stop() {
        running = false;
        // Release the connection: its streams hold it open
        if (connected) {
            try {
                inputStream.close();
                outputStream.close();
                if (btConnection != null) {
                    btConnection.close();
                } else {
                    socketConnection.close();
                }
            } catch (IOException e) {
            }
        }
    }

    // ==========================
    //  Drawing Helper Functions
    // ==========================

    public static void setColor(Graphics g, Color c) {
        g.setColor(c.red, c.green, c.blue);
    }

    public static void drawText(Graphics g, String s, int x, int y, int anchor, Color color)
    {
        setColor(g, color);
        g.drawString(s, x, y, anchor);
    }

    /**
     * Clears the screen and draws the status centered at the bottom.
     * @param  s New string to display as status.
     */
    private void showStatus(String s) {
        setColor(graphics, LIGHT_BACKGROUND);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        drawText(graphics, s, screenWidth/2, screenHeight, Graphics.BOTTOM | Graphics.HCENTER, BLACK);
        flushGraphics();
    }

    // ===============================
    //  Bluetooth Discovery Functions
    // ===============================

    /**
     * @param retries The number of times to retry the inquiry.
     * @return  The number of devices found.
     */
    private int discoverServers(int retries) {
        showStatus("Searching for servers...");
        // Clear the vector for a new search.
        btServiceNames.removeAllElements();
        btServiceUrls.removeAllElements();
        // Start the device inquiry.
        DiscoveryAgent agent = localDevice.getDiscoveryAgent();
        
        // Start the search
        boolean searchStarted;
        inquiryDone = false;
        try {
            searchStarted = agent.startInquiry(BT_MASK, this);
        } catch (BluetoothStateException e) {
            return 0;
        }

        // Wait for the search to complete
        if (searchStarted) {
            try {
                synchronized(inquiryLock) {
                    while (!inquiryDone) {
                        inquiryLock.wait();
                    }
                }
            } catch (Exception e) {
            }
        } else {
            return 0;
        }

        // Check to see if any devices were found
        if (btServiceNames.size() <= 0) {
            if (retries > 0) {
                retries--;
                return discoverServers(retries);
            } else {
                return 0;
            }
        }

        // We have some servers, so build the menu
        String[] items = new String[btServiceNames.size()];
        for (int i=0; i<btServiceNames.size(); i++) {
            items[i] = (String) btServiceNames.elementAt(i);
        }
        btServerMenu = new MenuLayer(items, 12,
                                     0, 0, items.length, false, screenWidth, screenHeight);
        btServerMenu.title = "Select computer's name...";
        return btServiceNames.size();
    }

    /**
     * Called when a device is found during an inquiry.  The device is searched
     * for the Moccatroller service; if found, its name and connection URL are
     * stored.
     * <p>
     * @param  remoteDevice    Remote device found during the Bluetooth inquiry.
     * @param  deviceClass     Class of the device (e.g. phone, PC, etc.).
     */
    public final void deviceDiscovered(RemoteDevice remoteDevice, DeviceClass deviceClass) {
        try {
            // Empty out any old leftover records
            btServiceRecords.removeAllElements();
            searchDone = false;
            // Search for the service on the remote device.
            localDevice.getDiscoveryAgent().searchServices(null,
                                                           new UUID[] { new UUID(80087355L) },
                                                           remoteDevice, this);
            // Wait for completion...
            try {
                synchronized(serviceLock) {
                    while (!searchDone) {
                        serviceLock.wait();
                    }
                }
            } catch (Exception e) {
            }
            // Save the service if we have one
            if (btServiceRecords.size() > 0) {
                String friendlyName = remoteDevice.getFriendlyName(true);
                showStatus("Found " + friendlyName);
                btServiceNames.addElement(friendlyName);
                // Pick the first service records found.
                ServiceRecord[] records = (ServiceRecord[]) btServiceRecords.elementAt(0);
                ServiceRecord service = records[0];
                String url = service.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
                btServiceUrls.addElement(url);
            }
        } catch (IOException e) {
        }
    }

    /**
     * Notifies that the inquiry has completed.
     * <p>
     * This method implementation informs the caller of the Bluetooth device
     * inquiry that it is complete.
     * <p>
     * @param  discType    Type of inquiry that completed.
     */
    public final void inquiryCompleted(int discType) {
        // Notify the discoverServers() method that the inquiry has completed.
        synchronized(inquiryLock) {
            inquiryDone = true;
            inquiryLock.notify();
        }
    }

    /**
     * Develop a list of service records found as a result of the service
     * search query.
     * <p>
     * @param  transID      A transaction ID identifying the request, which is
     *                      the same as that returned by
     *                      <code>DiscoveryAgent.searchServices</code>.
     * @param  servRecord   A list of service records that have been
     *                      discovered.
     */
    public final void servicesDiscovered(int transID, ServiceRecord[] servRecord) {
        btServiceRecords.addElement(servRecord);
    }

    /**
     * Notifies that a service search has completed.
     * <p>
     * This method implementation informs the caller of the Bluetooth device
     * service search that it is complete by notifying the waiting object.
     * <p>
     * @param  transID      The transaction ID identifying the request.
     * @param  respCode     The response code that indicates the status
     *                      of the transaction.
     */
    public final void serviceSearchCompleted(int transID, int respCode) {
        // Notify the deviceDiscovered() method that the search has completed.
        synchronized(serviceLock) {
            searchDone = true;
            serviceLock.notify();
        }
    }
    
    // Sends the server command for a pressed or repeated key.
    private void handleKeyCode(int keyCode) throws IOException {
        if (keyCode > 0) {
            switch (keyCode) {
                case Canvas.KEY_NUM0:
                    mouseMode = !mouseMode;
                    if (mouseMode) {
                        showStatus("Mouse Mode ON");
                    } else {
                        showStatus("Mouse Mode OFF");
                    }
                    break;
                case Canvas.KEY_NUM1:
                    sendBytes(new byte[]{ 0x01, '1', 0 });
                    break;
                case Canvas.KEY_NUM2:
                    sendBytes(new byte[]{ 0x01, '2', 0 });
                    break;
                case Canvas.KEY_NUM3:
                    sendBytes(new byte[]{ 0x01, '3', 0 });
                    break;
                case Canvas.KEY_NUM4:
                    sendBytes(new byte[]{ 0x01, '4', 0 });
                    break;
                case Canvas.KEY_NUM5:
                    sendBytes(new byte[]{ 0x01, '5', 0 });
                    break;
                case Canvas.KEY_NUM6:
                    sendBytes(new byte[]{ 0x01, '6', 0 });
                    break;
                case Canvas.KEY_NUM7:
                    sendBytes(new byte[]{ 0x01, '7', 0 });
                    break;
                case Canvas.KEY_NUM8:
                    sendBytes(new byte[]{ 0x01, '8', 0 });
                    break;
                case Canvas.KEY_NUM9:
                    sendBytes(new byte[]{ 0x01, '9', 0 });
                    break;
                case Canvas.KEY_STAR:
                    if (!mouseMode) {
                        sendBytes(new byte[]{ 0x01, '*', 0 });
                    }
                    break;
                case Canvas.KEY_POUND:
                    if (!mouseMode) {
                        sendBytes(new byte[]{ 0x01, '#', 0 });
                    }
                    break;
            }
        } else {
            int gameCommand = getGameAction(keyCode);
            // Scan the list of actions for the ones that the application handles.
            if (gameCommand == GameCanvas.FIRE) {
                sendBytes(new byte[]{ 0x01, GameCanvas.FIRE, 0 });
            }
            if (!mouseMode) {
                if (gameCommand == GameCanvas.UP) {
                    sendBytes(new byte[]{ 0x01, GameCanvas.UP, 0 });
                }
                if (gameCommand == GameCanvas.RIGHT) {
                    sendBytes(new byte[]{ 0x01, GameCanvas.RIGHT, 0 });
                }
                if (gameCommand == GameCanvas.DOWN) {
                    sendBytes(new byte[]{ 0x01, GameCanvas.DOWN, 0 });
                }
                if (gameCommand == GameCanvas.LEFT) {
                    sendBytes(new byte[]{ 0x01, GameCanvas.LEFT, 0 });
                }
            } else {
                if (gameCommand == GameCanvas.UP) {
                    sendBytes(new byte[]{ 0x02, GameCanvas.UP, 0 });
                } else if (gameCommand == GameCanvas.RIGHT) {
                    sendBytes(new byte[]{ 0x02, GameCanvas.RIGHT, 0 });
                } else if (gameCommand == GameCanvas.DOWN) {
                    sendBytes(new byte[]{ 0x02, GameCanvas.DOWN, 0 });
                } else if (gameCommand == GameCanvas.LEFT) {
                    sendBytes(new byte[]{ 0x02, GameCanvas.LEFT, 0 });
                }
            }
        }
    }

    /**
     * Handle a key press event.
     * @param keyCode The key that was pressed.
     */
    public final void keyPressed(int keyCode) {
        if (paused) {
            return;
        }
        // Transition back to the menu: the game loop searches again, off the event thread
        if (currentScreen == helpScreen) {
            noServersMenu.setSelected(0);
            currentScreen = new HiddenLayer();
        }
        if (!connected) {
            return;
        }
        try {
            handleKeyCode(keyCode);
            // Handle mouse clicks
            if (mouseMode && keyCode > 0) {
                switch ((char) keyCode) {
                    case '*':
                        sendBytes(new byte[]{ 0x04, 0, 0 });
                        break;
                    case '#':
                        sendBytes(new byte[]{ 0x04, 1, 0 });
                        break;
                }
            }
        } catch (IOException e) {
            midlet.exit();
        }
    }
    
    /**
     * Handle a key repeat event.
     * @param keyCode The key that was pressed.
     */
    public final void keyRepeated(int keyCode) {
        if (paused) {
            return;
        }
        if (!connected) {
            return;
        }
        try {
            handleKeyCode(keyCode);
        } catch (IOException e) {
            midlet.exit();
        }
    }

    /**
     * Handle a key release event.
     * @param keyCode The key that was released.
     */
    public final void keyReleased(int keyCode) {
        if (paused) {
            return;
        }
        if (!connected) {
            return;
        }
        // Handle mouse clicks
        try {
            if (mouseMode && keyCode > 0) {
                switch ((char) keyCode) {
                    case '*':
                        sendBytes(new byte[]{ 0x04, 0, 1 });
                        break;
                    case '#':
                        sendBytes(new byte[]{ 0x04, 1, 1 });
                        break;
                }
            }
        } catch (IOException e) {
            midlet.exit();
        }
    }

    /**
     * Connects to the server pane.
     * @param  device    Index of the server in the bluetooth server array/vector.
     * @return           True on successful connect, or false otherwise.
     */
    private boolean connectToServer(int device) {
        try {
            btConnection = (StreamConnection) Connector.open((String) btServiceUrls.elementAt(device));
            inputStream  = btConnection.openInputStream();
            outputStream = btConnection.openOutputStream();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        connected = true;
        return true;
    }

    /**
     * Write a buffer to the output stream.
     * @param arr Sequence of bytes to write.
     * @throws IOException  If the write fails.
     */
    private static void sendBytes(byte[] arr) throws IOException {
        outputStream.write(arr);
        outputStream.flush();
    }

    /**
     * Sends a resize request and marks the remote screen for clearing.
     */
    private void sendResize() {
        try {
            sendBytes(new byte[]{ 0x05, 0, 0 });
        } catch (Exception e) {}
        if (currentScreen instanceof MoviePlayerLayer) {
            ((MoviePlayerLayer) currentScreen).needsClear = true;
        }
    }

    /**
     * Called when an action should be handled
     * @param c Command object representing the command type
     * @param d The Displayable on which this event has occurred.
     */
    public final void commandAction(Command c, Displayable d) {
        if (c == exitCommand) {
            midlet.exit();
        } else if (c == sizeCommand) {
            resizePending = true;
        } else if (c == okCommand) {
            if (menuMode == 0) {
                pendingDisplay = true;
            } else if (menuMode == 1) {
                String text = textInputField.getString();
                try {
                    byte[] textBytes = text.getBytes();
                    byte lengthLow   = (byte) ((textBytes.length >> 0) & 0xFF);
                    byte lengthHigh  = (byte) ((textBytes.length >> 8) & 0xFF);
                    sendBytes(new byte[]{ 0x08, lengthLow, lengthHigh });
                    sendBytes(textBytes);
                } catch (Exception e) {}
                Display.getDisplay(midlet).setCurrent(this);
            }
        } else if (c == fpsUpCommand || c == fpsDownCommand) {
            int direction;
            if (c == fpsUpCommand) {
                direction = 0;
            } else {
                direction = 1;
            }
            pendingBytes = new byte[]{ 0x03, (byte) direction, 0 };
        } else if (c == colorCommand) {
            pendingBytes = new byte[]{ 0x06, 0, 0 };
        } else if (c == audioCommand) {
            pendingBytes = new byte[]{ 0x07, 0, 0 };
            audioEnabled = !audioEnabled;
        } else if (c == tvModeCommand) {
            pendingBytes = new byte[]{ 0x09, 0, 0 };
        } else if (c == cursorCommand) {
            cursorVisible = !cursorVisible;
        } else if (c == textCommand) {
            menuMode = 1;
            textForm = new Form("Enter text:");
            textInputField = new TextField("Text", "", 512, TextField.ANY);
            textForm.append(textInputField);
            textForm.addCommand(okCommand);
            textForm.addCommand(cancelCommand);
            textForm.setCommandListener(this);
            Display.getDisplay(midlet).setCurrent(textForm);
        } else if (c == cancelCommand && menuMode == 1) {
            Display.getDisplay(midlet).setCurrent(this);
        }
        paused = false;
    }

    /**
     * Add commands to the screen.
     */
    private void addCommands() {
        addCommand(exitCommand);
        addCommand(sizeCommand);
        addCommand(fpsUpCommand);
        addCommand(fpsDownCommand);
        addCommand(colorCommand);
        addCommand(audioCommand);
        addCommand(tvModeCommand);
        addCommand(cursorCommand);
        addCommand(textCommand);
    }

}

// end of file
