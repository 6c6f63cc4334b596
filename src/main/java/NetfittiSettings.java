/*
 * Holds the drawing, background, screen and connection settings of a session, and reports each
 * change to the UI by firing an ActionEvent with a command string on actionListener.
 * setupConnection builds a NetfittiServer plus a local NetfittiClient when hosting, or a client
 * alone when joining. write and read save the fields in a fixed order; the leading version string
 * decides which later fields read expects. The background image is received row run by row run
 * through setBackgroundImage and then setBackgroundImageBlock, which counts pixels to tell when
 * loading is over.
 */
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URL;

import org.solrono.doc.ErrorDialog;
import org.solrono.doc.MessageDialog;
import org.solrono.net.game.GameSettings;
import org.solrono.net.game.Player;

/**
 * Netfitti settings containing all the default drawing settings.
 */
public class NetfittiSettings extends GameSettings {

    /**
     * Values for showBackground; TILEDIMAGE changes how image size and pixel blocks are handled.
     */
    public static final int NONE        = 0;
    public static final int IMAGE       = 1;
    public static final int TILEDIMAGE  = 2;
    public static final int PDF			= 3;
    public static final int QTIMAGE		= 4;
    public static final int QTMOVIE		= 5;
    public static final int WEBPAGE		= 6;

    ///// Dialog variables

    public static boolean showMessageDialogs = true;
    public        boolean showMessageDialog  = true;

    ///// Program variables

	protected String statusStr;
    /**
     * Set true after player, game, connection and screen changes.
     */
    public    boolean repaint         = true;
    /**
     * Pixels taken in by setBackgroundImageBlock since the last setBackgroundImage, compared with
     * the image or tile area to end loading.
     */
    public    int     pixelsReceived = 0;

	public NetfittiClientListenThread clientListenThread = null;

    ///// File variables

	public String fileVersion              = Netfitti.version;

	///// Background variables

    public String backgroundLocation    = "http://drawing-host.example/netfitti/sample.png";
    public Object backgroundObject;
    public int    backgroundObjectType;
    /**
     * Used without a null check by the image and shape setup methods.
     */
    public FittiPanel backgroundPanel;
    /**
     * setScreenSettings keeps this below numPages and otherwise sets it to 0.
     */
    public int    pageNum               = 0;
    public int    numPages              = 0;
    public double zoom                  = 1.0;
    public boolean playMusic            = true;
    public boolean sounds               = true;
    public boolean antiAliasing         = true;
    public boolean quality              = true;
    public int    showBackground        = NONE;
    public String loadGameName          = "NetfittiGame";
    public boolean gameLoaded           = false;
    public boolean hasPassword          = false;
    public String  passwordString       = "";
    public boolean blockConnections     = false;
    public boolean lectureMode          = false;
    public boolean workOffline          = false;

    ///// Draw variables

    public int    curShapeType          = NetfittiProtocol.SPRAYCAN;
    /**
     * Packed RGB int from Color.getRGB; the alpha used for drawing is held apart in shapeAlpha as
     * 0 to 255.
     */
    public int    shapeColor            = Color.black.getRGB();
    public int    shapeAlpha            = 255;
    public double shapeSize             = 5.0;

    /**
     * Sizes remembered per tool by setShapeSize.
     */
    public double defaultBrushSize      = 5.0;
    public int    defaultTextSize       = 12;

    ///// Screen variables

    public int width  = 640;
    public int height = 640;
    /**
     * Size of one tile, set only when a tiled background arrives.
     */
    public int tileWidth;
    public int tileHeight;

    ////////////////////////////////////////////////////////////////////////

    public NetfittiSettings() {
	    defaultPort = 3690;

    	port        = defaultPort;
    }

    /**
     * Hosting makes a server and, while it is connecting, a local client; only then is the server
     * posted, and any error from that post is ignored. Joining starts a client and at once asks
     * for the player list and game status. The result is whether the server or client is
     * connecting or connected.
     */
    protected boolean setupConnection() {
    	if (isServer) {
            server = new NetfittiServer(port, this);

            if (server != null) server.addActionListener(actionListener);

            serverStr = getLocalHostAddress();

            if (server.isConnecting()) {
           	    client = new NetfittiClient(this);

                client.addActionListener(actionListener);
        	    client.start();

			    try {
	        	    if (publiclyAccessible) postServerInfoToWebPage(new URL("http://drawing-host.example/netfitti/addserver.pl"));
				} catch (Exception e) { }
		    }
		    else
           	    client = null;
            
            return server.isConnecting();
    	}
    	else {
    		client = new NetfittiClient(this);

		    client.addActionListener(actionListener);
        	client.start();

            client.requestPlayerList();
            client.requestGameStatus();

		    return client.isConnected();
		}
    }

    public void disconnect() {
		try {
	        // The removal is posted while server is still set, before super.disconnect runs.
	        if (publiclyAccessible && (server != null)) postServerInfoToWebPage(new URL("http://drawing-host.example/netfitti/removeserver.pl"));
		} catch (Exception e) { }

		super.disconnect();

		repaint = true;
    }

    public void addPlayer(String name, String location, int score, int drawColor) {
        Player player = new Player(name, location, score, drawColor);

        players.insertElementAt(player, players.size());

        if (actionListener != null) actionListener.actionPerformed(new ActionEvent(player, ActionEvent.ACTION_FIRST, "ADDPLAYER"));

    	repaint = true;
    }

    public void removePlayer(String name, String location) {
        // indexOf gives -1 when no player matches; then nothing is removed and no REMOVEPLAYER
        // event fires, but the index is still reassigned.
        int index = players.indexOf(name, location);

        if (index != -1) players.removeElementAt(index);

		assignPlayerIndex();

		// A client that no longer finds itself in the list sends its name and location again, each
		// length-prefixed.
		if ((thisPlayerIndex == -1) && (!isServer)) {
    		client.send("0 " + thisPlayerName.length() + " " + thisPlayerName + " " + thisPlayerLocation.length() + " " + thisPlayerLocation + " 1");
		}

        if ((actionListener != null) && (index != -1)) actionListener.actionPerformed(new ActionEvent(new Integer(index), ActionEvent.ACTION_FIRST, "REMOVEPLAYER"));

    	repaint = true;
    }

	public void startPlay(String gameName, long otherApplicationRegistrationNumber) {
		// Runs once; later calls return while startedPlay is set.
		if (startedPlay) return;
	    
	    if (!isServer) {
	    	// With a gameStatus other than -1 the client asks for all data, else only for the
	    	// screen settings.
	    	if (gameStatus != -1) ((NetfittiClient)client).requestAllData();
	    	else ((NetfittiClient)client).requestScreenSettings();
	    }
	    
	    this.loadGameName = gameName;
	    
	    // True only when this copy has a nonzero registration number, the peer's equals it, and
	    // the server address differs from this host; for two copies both at 1234 on different
	    // hosts it is true, on the same host false.
	    dupReg = Netfitti.getRegistrationNumber() != 0 && !isConnectedToSameLocation() && otherApplicationRegistrationNumber == Netfitti.getRegistrationNumber();
	    
	    super.startPlay();
	}
	
	public final boolean getDupReg() {
		return dupReg;
	}
	
	private boolean dupReg = false;
	
	public boolean isConnectedToSameLocation() {
		String localAddress = getLocalHostAddress();
		
		return serverStr.equals(localAddress);
	}

    public void write(DataOutputStream out) throws IOException {
	    // The version goes first so read can check it before any other field; the order below must
	    // match read.
	    writeString(out, Netfitti.version);
    	super.write(out);

        writeString(out, backgroundLocation);
        out.writeBoolean(playMusic);
        out.writeBoolean(sounds);
        out.writeBoolean(antiAliasing);
        out.writeBoolean(quality);
        out.writeInt(showBackground);
        // The size is narrowed to a float.
        out.writeFloat((float)shapeSize);
        out.writeInt(shapeAlpha);
        out.writeInt(shapeColor);
        out.writeInt(width);
        out.writeInt(height);
        out.writeInt(pageNum);
        out.writeBoolean(hasPassword);
        writeString(out, passwordString);
        out.writeBoolean(blockConnections);
        out.writeBoolean(lectureMode);
        out.writeBoolean(workOffline);
    }

    public void read(DataInputStream in) throws IOException {
    	try {
    		// If the version cannot be read, an error is shown and fileVersion keeps its earlier
    		// value.
    		fileVersion = readString(in);
    	}
    	catch (IOException e) { ErrorDialog.showError(e, "The settings for this document might be corrupted!"); }

        // Versions are compared as plain strings, a one-digit beta such as 1.0b9 as 1.0b09. Files at
        // "2.0.0" or later are not read: their fields are unknown here.
        String version = fileVersion.replaceFirst("b(\\d)$", "b0$1");
        if (version.compareTo("2.0.0") >= 0) {
            MessageDialog.showMessage("This file is too new for this version of Netfitti. Please open the file in Netfitti 2.0 or greater.");
            throw new IOException("Settings of version " + fileVersion);
        }
    
        else super.read(in);

		backgroundLocation = readString(in);
        playMusic          = in.readBoolean();
        sounds             = in.readBoolean();
        antiAliasing       = in.readBoolean();
        quality            = in.readBoolean();
        showBackground     = in.readInt();
        shapeSize          = in.readFloat();
        shapeAlpha         = in.readInt();
        shapeColor         = in.readInt();
        width              = in.readInt();
        height             = in.readInt();
        pageNum            = in.readInt();

		// Older files lack the later fields, which then keep their current values: a file at
		// 1.0b24 reads the password and block fields but not lectureMode or workOffline, and one
		// at 1.0b9, compared as 1.0b09, reads none of them.
		if (version.compareTo("1.0b23") >= 0) {
        	hasPassword      = in.readBoolean();
        	passwordString   = readString(in);
        	blockConnections = in.readBoolean();
        
        	if (version.compareTo("1.0b25") >= 0) {
	        	lectureMode      = in.readBoolean();
	        	workOffline      = in.readBoolean();
        	}
		}

        // Listeners hear about the change once, after every field is read.
        updateListeners();
    }

    public void updateListeners() {
        if (actionListener != null) actionListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_FIRST, "CHECKSCREENSETTINGS"));
    }

    public void loadGame() {
		loadGame("NetfittiGame");
    }

    public void loadGame(String name) {
		// gameLoaded makes this run once; each player's score is set to 0 before the LOADGAME
		// event.
		if (gameLoaded) return;

		gameLoaded = true;

		for (int i = 0; i < players.size(); i++)
			((Player)players.get(i)).setScore(0);

		loadGameName = name;

        if (actionListener != null) actionListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_FIRST, "LOADGAME"));

		repaint = true;
    }

	public void setStatusStr(String str) {
		statusStr = str;

		updateListeners();
	}

	public String getStatusStr() {
		return statusStr;
	}

    public void setPlayerScore(int index, int score) {
        ((Player)players.get(index)).setScore(score);

        if (actionListener != null) actionListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_FIRST, "SETPLAYERSCORE"));
    }

    public void setShapeSize(double size) {
        // Type 0 is the brush, type 1 is text
        switch (curShapeType) {
            case NetfittiProtocol.SPRAYCAN: defaultBrushSize = size; break;
            case NetfittiProtocol.TEXT: defaultTextSize  = (int)size; break;
        }

        shapeSize = size;

        if (actionListener != null) actionListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_FIRST, "SETSHAPESIZE"));
    }

    public void setShapeColor(int color) {
        shapeColor = color;

        if (actionListener != null) actionListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_FIRST, "SETSHAPECOLOR"));
    }

    public void setShapeAlpha(int alpha) {
        shapeAlpha = alpha;

        if (actionListener != null) actionListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_FIRST, "SETSHAPEALPHA"));
    }

    public void setShapeType(int type) {
        curShapeType = type;

        // DESELECTALL fires before SETSHAPETYPE.
        if (actionListener != null) actionListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_FIRST, "DESELECTALL"));
        if (actionListener != null) actionListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_FIRST, "SETSHAPETYPE"));
    }

    public void setScreenSettings(int width, int height, int showBackground, String backgroundLocation, int pageNum, int numPages) {
    	// The panel is marked as loading before any value changes.
    	if (backgroundPanel != null) backgroundPanel.setLoadingBackground(true);
    
    	// A negative width or height keeps the current value.
    	if (width  >= 0) this.width  = width;
    	if (height >= 0) this.height = height;

        this.showBackground     = showBackground;
        this.backgroundLocation = backgroundLocation;
        this.numPages           = numPages;

		// A page past the last one becomes page 0; with numPages 0, pageNum is always 0.
		if (pageNum >= this.numPages)
	        this.pageNum = 0;
		else
	        this.pageNum = pageNum;

        if (actionListener != null) actionListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_FIRST, "SETSCREENSETTINGS"));

		repaint = true;
    }

	public void setupImageShape(ImageShape shape) {
		// In full-screen mode no setup event fires.
		if (actionListener != null && !backgroundPanel.fullScreen)
			actionListener.actionPerformed(new ActionEvent(shape, ActionEvent.ACTION_FIRST, "SETUPIMAGESHAPE"));
	}

	public void setupTextShape(Text shape) {
		if (actionListener != null && !backgroundPanel.fullScreen)
			actionListener.actionPerformed(new ActionEvent(shape, ActionEvent.ACTION_FIRST, "SETUPTEXTSHAPE"));
	}

    public void setBackgroundImage(BufferedImage image) {
    	// A tiled image sets only the tile size and keeps the canvas size; any other image sets
    	// the canvas to its own size.
    	if (showBackground == TILEDIMAGE) {
    		tileWidth = image.getWidth();
    		tileHeight  = image.getHeight();
    	}
    	else {
        	width  = image.getWidth();
	        height = image.getHeight();
	    }
	    
		// Starts a new pixel count for the blocks that follow.
		pixelsReceived = 0;

        backgroundPanel.setBackground(image, showBackground==TILEDIMAGE, false);

        if (actionListener != null) actionListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_FIRST, "SETBACKGROUNDIMAGE"));
    }

    /**
     * data is a run of pixels starting at column col of row row. For a tiled background the run is
     * written into the same place of every tile copy; with width 640 and tileWidth 200, iterX is
     * ceil(3.2) = 4, so copies start at x 0, 200, 400 and 600 and pixels at 640 or past it are
     * skipped.
     */
    public void setBackgroundImageBlock(int row, int col, int[] data) {
    	BufferedImage image = backgroundPanel.getLoadingBackgroundImage();
    	
	    if (image == null) return;

	    if (showBackground == TILEDIMAGE && tileHeight > 0 && tileWidth > 0) {
	    	int iterY = (int)Math.ceil((float)height/tileHeight);
	    	int iterX = (int)Math.ceil((float)width/tileWidth);

			for (int i = 0; i < iterY; i++) {
		    	for (int j = 0; j < iterX; j++) {
					for (int k = 0; k < data.length; k++) {
			    		int locX = j*tileWidth  + col + k;
			    		int locY = i*tileHeight + row;

						if ((locX < width) && (locY < height) && isInImage(image, locX, locY))
				        	image.setRGB(locX, locY, data[k]);
					}
				}
			}
	    }
	    else {
			// A non-tiled run is written straight into the image, dropping pixels outside it.
			for (int i = 0; i < data.length; i++)
				if (isInImage(image, col + i, row))
		        	image.setRGB(col + i, row, data[i]);
	    }
    
	    pixelsReceived += data.length;

        if (actionListener != null) actionListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_FIRST, "SETBACKGROUNDIMAGEBLOCK"));

		// Loading is over when a run reaches the last row and last column; with width 640 and
		// height 480, a run at row 479, col 600 of 40 pixels ends at 639 and counts. The pixel
		// count reaching the tile or canvas area also ends it.
		boolean doneLoading = false;
		
		if (showBackground == TILEDIMAGE)
			doneLoading = row == (tileHeight - 1) && (col + data.length - 1) >= tileWidth - 1;  
		else
			doneLoading = row == (height - 1) && (col + data.length - 1) >= width - 1;
		
		if (doneLoading || (showBackground == TILEDIMAGE && pixelsReceived >= tileWidth*tileHeight) || pixelsReceived >= width*height)
		    backgroundPanel.setLoadingBackground(false);
    }
    
    private static boolean isInImage(BufferedImage image, int x, int y) {
    	return x >= 0 && y >= 0 && x < image.getWidth() && y < image.getHeight();
    }

    public void showPalette() {
		if (actionListener != null) actionListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_FIRST, "Palette"));
    }
}
