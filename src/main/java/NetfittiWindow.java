/*
 * Runs one document window of a shared drawing board. It builds a split pane with a drawing panel
 * and an info and chat panel, creates a game from the settings object, and starts a fixed-rate
 * loop thread that repaints the panels or renders fullscreen frames, and on a server also
 * broadcasts updates. Background content (plain or tiled images, PDF pages, movie frames, web
 * pages) is loaded through loadObject and cached in the settings object with its type, plus
 * backgroundObjectPath here; when no image results, the window asks its peer through the client or
 * the listen thread. Menu and download events arrive in actionPerformed, which dispatches on
 * command prefixes. Files hold a length-prefixed version string, the settings, the game and the
 * window bounds, in that order. The static images, sounds, clipboard and frontWindow are shared by
 * every window.
 */
import com.apple.eio.FileManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.PrintJob;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferStrategy;
import java.awt.image.FilteredImageSource;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.plaf.basic.BasicTextUI;
import javax.swing.text.View;

import org.solrono.application.Application;
import org.solrono.application.LaunchURL;
import org.solrono.application.OnlineRegisterDialog;
import org.solrono.application.RegisterDialog;
import org.solrono.doc.DocWindow;
import org.solrono.doc.ErrorDialog;
import org.solrono.doc.MessageDialog;
import org.solrono.doc.Scanner;
import org.solrono.game.EntityVector;
import org.solrono.game.Game;
import org.solrono.game.Sound;
import org.solrono.net.game.AutoBroadcastThread;
import org.solrono.net.game.ChatPanel;

public class NetfittiWindow extends DocWindow
			implements Runnable, PropertyChangeListener, ClipboardOwner, DownloadListener {
    /**
     * Set by setAsFrontWindow when a window is activated or goes fullscreen; it is static, so it
     * holds the last such window across all windows.
     */
    public static NetfittiWindow frontWindow;
    /**
     * Added to saved paths by appendExtension, but only on platforms other than macOS.
     */
    public static String fileExtension=".ftt";
    /**
     * Created once by the first window's setupInterface and reused by the rest: the system
     * clipboard, or a private Clipboard when the security manager refuses access.
     */
    protected static Clipboard clipboard;

    /**
     * Path of the object cached as the background. loadObject and loadBackgroundObject compare it
     * with the requested path to skip reloading.
     */
    protected String backgroundObjectPath;
    
    /**
     * Cleared by dispose when the window really closes, as opposed to a fullscreen switch.
     */
    public boolean stayOpen=true;  
    protected int fittiWidth,fittiHeight;
    /**
     * The panel's view size, passed to FittiPanel together with fittiWidth and fittiHeight;
     * setupInterface sets all four to 640.
     */
    protected int vFittiWidth,vFittiHeight;
    /**
     * statusWidth is added to the board width in setupWindowSizing to size the frame; chatWidth
     * copies its starting value.
     */
    protected int statusWidth=230,statusHeight=64;
    protected int chatWidth=statusWidth,chatHeight=128;
    protected JSplitPane mainSplitPane;
    protected FittiPanel theFittiPanel;
    protected StatusPanel theStatusPanel;
    protected InfoPanel theInfoPanel;
    /**
     * Holds StatusPanel's shared background colour while fullscreen swaps it to black;
     * restoreScreen puts it back.
     */
    protected Color oldStatusPanelColor=new Color(200,255,200);
    protected ChatPanel theChatPanel;
    /**
     * Chat area used in fullscreen. It is computed on the first overlay frame of renderFullscreen
     * and reset to null by restoreScreen, so the next fullscreen session computes it again.
     */
    protected Rectangle fullScreenChatBnds=null;    
    /**
     * Processed image set shared by all windows, built once by setupImages from the first window's
     * raw images; index 2 serves as the placeholder background throughout the window.
     */
    protected static Image[] images;
    /**
     * Raw images from the constructor. They are kept only while the static set is unbuilt, and
     * setupImages nulls its entries once processed.
     */
    protected Image[] tempImages;
    /**
     * Static, so each new window's constructor replaces the sounds for every window.
     */
    protected static Sound[] sounds;
    
    /**
     * Toggled by the Repaint command; while true, mainLoop skips both the windowed repaint and the
     * fullscreen render.
     */
    protected boolean noRepaint=false;
    protected MediaTracker tracker;
    
    //Level Fields
    protected int curLevel=1;
    protected int levels=2;
    
    //Game Fields
    protected NetfittiGame theGame;

    //Runtime fields
    protected Thread theThread;
    /**
     * Milliseconds per loop pass, set by init or openInit from fps; the default 16 fps gives
     * 1000/16 = 62 under integer division.
     */
    protected int delay;
    protected int fps=16;
    
    /**
     * Creates an untitled window. The game itself is built later by setupGame; the given images
     * are only kept as tempImages if no window has processed the shared set yet.
     */
    public NetfittiWindow(int width, int height, Image[] images, Sound[] sounds) {
        // Use the super class to initialize the NetfittiWindow 
        super(width, height);
        
        // Initialize member variables
        name="Untitled";
        // Numbers the title from the window list size: with three entries in wVector the name
        // becomes "Untitled 2".
        if(wVector.size()>2) name+=" "+(wVector.size()-1);
        if(NetfittiWindow.images==null)
             tempImages = images;
        // Initialize the sound references
        NetfittiWindow.sounds = sounds;
    }

    /**
     * Convenience form that wraps the file name in a File and delegates.
     */
    public NetfittiWindow(int width, int height, 
        Image[] images, Sound[] sounds, String filename) {
        this(width,height,images,sounds,new File(filename));
    }
    
    /**
     * Opens a saved board. It marks the window saved and clean before reading, and readFile
     * creates the game, which setupGame later reuses instead of creating a new one.
     */
    public NetfittiWindow(int width, int height, Image[] images, Sound[] sounds, File file) {
        // Use the super class to initialize the NetfittiWindow 
        super(width, height);        
        
        // Reset window specific information
        name = file.getName();
        setTitle(name);
        directory = file.getParentFile();
        saved = true;
        dirty = false;

        // Initialize the images
        if (NetfittiWindow.images==null)
             tempImages = images;
             
        // Initialize the sound references
        NetfittiWindow.sounds = sounds;

        // Finally read the file 
        readFile( file );
    }

    /**
     * Creates the GUI components for the applications user interface.
     */
    public void setupInterface() {        
        // Builds the panels and layout. It casts settings to NetfittiSettings and registers the
        // chat panel on it, so the settings object must already exist when this runs.
        super.setupInterface();
        
        // create a clipboard
        try {
            // Only the first window asks the toolkit; later windows reuse the static clipboard.
            if (clipboard == null) 
                clipboard = getToolkit().getSystemClipboard();
        } catch (SecurityException e) {
            ErrorDialog.showError(e,"Clipboard security problems! Check security settings.");
            // A private clipboard keeps cut, copy and paste working inside the application even
            // without system clipboard access.
            clipboard = new Clipboard("NetfittiWindow");
        }

        // Paste is offered whenever some clipboard exists, even an empty one; paste itself returns
        // when there is nothing to read.
        NetfittiMenuBar.setPasteEnabled(clipboard!=null);
                
        // Fixed starting board size; setupGame and setupFittiPanel later resize the panel to the
        // settings width and height through setMaxSize.
        vFittiWidth = 640;
        vFittiHeight = 640;
        fittiWidth  = 640;
        fittiHeight = 640;
        
        theFittiPanel = new FittiPanel(vFittiWidth, vFittiHeight, fittiWidth, fittiHeight);
        theFittiPanel.requestFocusInWindow();
        theFittiPanel.setAntiAliasing( true );
        theFittiPanel.setRenderQuality( true );
        
        ((NetfittiSettings)settings).backgroundPanel = theFittiPanel;
        theStatusPanel = new StatusPanel(statusWidth, statusHeight);
        theStatusPanel.setAntiAliasing( true );
        theStatusPanel.setRenderQuality( true );
        
        theChatPanel=new ChatPanel(chatWidth,chatHeight,(NetfittiSettings)settings);
        
        // The chat panel receives the settings' action events, just as this window does after
        // setupSettings.
        settings.addActionListener(theChatPanel);
        
        // The info panel wraps the chat panel, which is why the split pane only needs the drawing
        // panel and the info panel.
        theInfoPanel=new InfoPanel((NetfittiSettings)settings,theChatPanel);
     
       mainSplitPane = new JSplitPane(
                           JSplitPane.HORIZONTAL_SPLIT,
                           theFittiPanel,theInfoPanel);
       mainSplitPane.setOneTouchExpandable(true);
       // Places the divider at the board width so the drawing panel starts fully visible and the
       // info panel takes what is left.
       mainSplitPane.setDividerLocation(vFittiWidth);                    
       
       // c and gridBag are inherited layout fields; the split pane takes the whole row and
       // stretches in both directions with the window.
       c.insets = new Insets(0,0,0,0);
       c.anchor = GridBagConstraints.CENTER;
       c.weightx=1.0;
       c.weighty=1.0;
       c.gridheight=1;
       c.fill=GridBagConstraints.BOTH;
       c.gridwidth=GridBagConstraints.REMAINDER;
       gridBag.setConstraints(mainSplitPane, c);       
       getContentPane().add(mainSplitPane);
   
       // Activating the window makes it the front window so the shared menu bars act on it.
       this.addWindowListener(new NetfittiWindowAdapter());
    }
    
    public Object getBackgroundObject() {
        return ((NetfittiSettings)settings).backgroundObject;
    }
    
    /**
     * Returns the cached background object when both type and path match the current background.
     * Otherwise it loads by type without caching the result; unknown types or failed loads give
     * null. The blocking flag reaches only the URL loads of PDF documents and movies. The cache
     * check dereferences backgroundObjectPath, so that path must already be set.
     */
    public Object loadObject(int type, String path, boolean blocking) {
        Object object=null;
        if(((NetfittiSettings)settings).backgroundObjectType==type && backgroundObjectPath.equals(path))
            return ((NetfittiSettings)settings).backgroundObject;
       
        switch(type) {
            case NetfittiSettings.IMAGE:
            case NetfittiSettings.TILEDIMAGE:
                object=loadImage( path );
                break;
            case NetfittiSettings.PDF:
                // On macOS a PDF is first opened as a QTMovie, and the Pdf reader is used only
                // when that returns null.
                if(Application.MACOSX) {
                    object=loadQTMovie(path,blocking);
                    if(object==null) object=loadPDFDocument(path,blocking);
                }
                else
                    object=loadPDFDocument(path,blocking);
                break;
            case NetfittiSettings.QTIMAGE:
                object=loadQTImage( path );
                break;
            case NetfittiSettings.QTMOVIE:
                object=loadQTMovie(path,blocking);
                break;
            case NetfittiSettings.WEBPAGE:
                object=loadURL(path);
                break;
        }
        return object;
    }
    
    /**
     * Only Pdf and QTMovie backgrounds have downloads to stop; any other background type, or none,
     * is left alone.
     */
    public void stopBackgroundObjectDownloading() {        
        if(((NetfittiSettings)settings).backgroundObject!=null) {
            if(((NetfittiSettings)settings).backgroundObject instanceof Pdf)
                    ((Pdf)(((NetfittiSettings)settings).backgroundObject)).stopDownloading();
            else if(((NetfittiSettings)settings).backgroundObject instanceof QTMovie)
                    ((QTMovie)(((NetfittiSettings)settings).backgroundObject)).stopDownloading();
        }
    }
    
    /**
     * Makes the requested content the current background. The panel is flagged as loading even
     * when the cache is hit. Otherwise any running download of the old object is stopped before
     * the new object is loaded blocking, so two downloads never compete for the background slot.
     */
    public Object loadBackgroundObject(int type, String path) {
        if(theFittiPanel!=null)
            theFittiPanel.setLoadingBackground(true);
            
        if(((NetfittiSettings)settings).backgroundObjectType==type &&
          backgroundObjectPath.equals(path))
            return ((NetfittiSettings)settings).backgroundObject;
       
        stopBackgroundObjectDownloading();
       
        Object object=loadObject(type,path,true);
        
        // Single-page types reset the page count and index to zero. PDF and movie types keep their
        // values, and their callers set the count from the loaded document.
        switch(type) {
            case NetfittiSettings.IMAGE:
                ((NetfittiSettings)settings).numPages=0;
                ((NetfittiSettings)settings).pageNum=0;
                break;
            case NetfittiSettings.TILEDIMAGE:
                ((NetfittiSettings)settings).numPages=0;
                ((NetfittiSettings)settings).pageNum=0;
                break;
            case NetfittiSettings.QTIMAGE:
                ((NetfittiSettings)settings).numPages=0;
                ((NetfittiSettings)settings).pageNum=0;
                break;
            case NetfittiSettings.WEBPAGE:
                ((NetfittiSettings)settings).numPages=0;
                ((NetfittiSettings)settings).pageNum=0;
                break;
        }
        ((NetfittiSettings)settings).backgroundObject=object;
        ((NetfittiSettings)settings).backgroundObjectType=type;
        backgroundObjectPath=path;
        return ((NetfittiSettings)settings).backgroundObject;
    }
    
    public Object loadImage( String location ) {
		Image image=null;
		if(!location.startsWith("http://"))
        	image = Toolkit.getDefaultToolkit().getImage( location );
        if(image==null) {
			try { 
				// Try to read the image as a url
				java.net.URL url = new URL(location);
				image = Toolkit.getDefaultToolkit().getImage(url); 
		    }
			catch (java.net.MalformedURLException e) {
				image=null;
			}
        }
        if(image!=null) {
            // Blocks until the image has fully loaded or failed, so the size check below sees
            // final dimensions.
            MediaTracker tracker=new MediaTracker(this);
            tracker.addImage(image,0);
			try { tracker.waitForAll(); }
			catch(InterruptedException ie) {}
            // After the wait, a width or height of -1 means the image could not be loaded, so null
            // is returned instead of a broken image.
            if(image.getWidth(this)<0||image.getHeight(this)<0)
                image=null;
        }
        return image;
    }

    /**
     * Loads a web page into a read-only JEditorPane and returns the pane, never null, even when
     * the URL is malformed or unreadable. The page is turned into an image later, in
     * propertyChange.
     */
    public Object loadURL( String location ) {
        JEditorPane bgPane=null;
        bgPane=new JEditorPane();
        bgPane.setEditable(false);
        // This window listens to the pane, so the "page" property change fired by setPage reaches
        // propertyChange, which renders the page into the background.
        bgPane.addPropertyChangeListener(this);

        URL url=null;
        try {
    		if(!location.startsWith("http://"))
    			location="file:"+location;
            url=new URL(location);
            }
		catch (java.net.MalformedURLException e) {
		    System.err.println("Malformed URL: "+location);
		}
		if(url!=null) {
            try {
        		bgPane.setPage(url);
                }
    		catch (java.io.IOException e) {
    		    // On a read error the board shows the tiled placeholder while the empty pane is
    		    // still returned.
    		    if(theFittiPanel!=null) theFittiPanel.setBackground(images[2],true,true);
    		    System.err.println("Attempted to read a bad URL: " + url);
    		}
        }
        return bgPane;
    }

    /**
     * Opens a PDF. A local path that does not exist gives null at once. An http location is opened
     * as a URL with the blocking flag, and this window becomes its action listener, so
     * BYTESDOWNLOADED and DOWNLOADED commands from it reach actionPerformed. A missing renderer
     * class, signalled either by NoClassDefFoundError or by an exception message naming the
     * renderer class, shows the install prompt; other errors are logged. Every failure returns
     * null.
     */
    public Object loadPDFDocument( String location, boolean blocking ) {
        Pdf bgPdfDocument=null;
		try {
    		if(!location.startsWith("http://")) {
        		File file = new File(location); 
    		    if(!file.exists())
                    return null;
        		bgPdfDocument=new Pdf(file);        
    		}
    		else {
                bgPdfDocument=new Pdf(new URL(location),blocking);
                bgPdfDocument.addActionListener(this);
                }
		}
		catch(NoClassDefFoundError e) {
			showPDFError();
			bgPdfDocument=null;	
		}
		catch(Exception e) {
		    if(e.getMessage()!=null) {
    		    if(e.getMessage().contains("com.sun.pdfview.PDFFile"))
    		        showPDFError();
    			else
    			    System.err.println("Unable to load PDF: "+location
    			                            +" Error: "+e.getMessage());
    		}
            else
                System.err.println("Unable to load PDF: " + location);
            bgPdfDocument=null;
		}
        return bgPdfDocument;
    }
    
    /**
     * Same pattern as loadPDFDocument for QTMovie. An exception message containing "QTSession" is
     * treated like a missing library and shows the QTMovie install prompt instead of a log line.
     */
    public Object loadQTMovie( String location, boolean blocking ) {
        QTMovie bgMovieDocument=null;

		try {
    		if(!location.startsWith("http://")) {
        		File file = new File(location); 
    		    if(!file.exists())
                    return null;
        		bgMovieDocument=new QTMovie(file);        
    		}
    		else {
                bgMovieDocument=new QTMovie(new URL(location),blocking);
                bgMovieDocument.addActionListener(this);
                }
		}
		catch(NoClassDefFoundError e) {
			showQTError();
			bgMovieDocument=null;
		}
		catch(Exception e) {
		    if(e.getMessage()!=null) {
    		    if(e.getMessage().contains("QTSession")) {
    		        showQTError();
    		    }
    		    else {
    			    System.err.println("Unable to load QuickTime movie: " + location+" Error: "+e.getMessage());
    			}
    		}
    		else {
			    System.err.println("Unable to load QuickTime movie: " + location);
    		}
            bgMovieDocument=null;
		}
        return bgMovieDocument;
    }
    
    /**
     * Opens a QTImage from a file or URL and draws it into an AWT image through createQTImage.
     * When construction fails, the null document is still passed on; createQTImage catches the
     * resulting exception and returns null.
     */
    public Image loadQTImage( String location ) {
        QTImage bgMediaDocument=null;

		try {
    		if(!location.startsWith("http://")) {
        		File file = new File(location); 
    		    if(!file.exists())
                    return null;
        		bgMediaDocument=new QTImage(file);        
    		}
    		else
                bgMediaDocument=new QTImage(new URL(location));
		}
		catch(NoClassDefFoundError e) {
			showQTError();
			bgMediaDocument=null;
		}
		catch(Exception e) {
		    if(e.getMessage()!=null) {
    		    if(e.getMessage().contains("QTSession")) {
    		        showQTError();
    		    }
    		    else {
    			    System.err.println("Unable to load QuickTime image: " + location+" Error: "+e.getMessage());
    			}
    		}
    		else {
			    System.err.println("Unable to load QuickTime image: " + location);
    		}
            bgMediaDocument=null;
		}
		return createQTImage(bgMediaDocument);
    }

    /**
     * Routes a plain image through loadBackgroundObject, so it becomes the cached background; the
     * cast relies on IMAGE loads yielding an Image or null.
     */
    public Image loadURLImage( String location ) {
        return (Image)loadBackgroundObject( NetfittiSettings.IMAGE, location );
    }

    /**
     * Only installs the pane as the background; the visible image arrives later through
     * propertyChange. The placeholder is shown only when no pane comes back.
     */
    public void loadURLPageImage( String location ) {
        JEditorPane bgPane=(JEditorPane)loadBackgroundObject(NetfittiSettings.WEBPAGE, location );
        
        if(bgPane==null&&theFittiPanel!=null) 
            theFittiPanel.setBackground(images[2],true,true);
    }
    
    /**
     * Loads a PDF, or on macOS possibly a QTMovie, as the background and renders one page. The
     * page count goes into settings, and an out-of-range page is reset to 0 both locally and in
     * settings: with 5 pages, page 7 or -1 becomes 0. When the rendered size is known the panel's
     * maximum size follows it. Returns null when nothing loaded, when the object is neither type,
     * or on error.
     */
    public Image loadPDFPageImage( String location, int pageNum, double zoom ) {
        Pdf bgPdfDocument=null;
        Image image=null;

		try {
	        Object object=loadBackgroundObject(NetfittiSettings.PDF,location);
    		if(object==null) return null;
    		if(object instanceof Pdf) {
                bgPdfDocument=(Pdf)object;
    		    ((NetfittiSettings)settings).numPages=bgPdfDocument.getNumPages();
    		}
    		else if(object instanceof QTMovie) {
                QTMovie bgQTDocument=(QTMovie)object;
    		    ((NetfittiSettings)settings).numPages=bgQTDocument.getNumPages();
    		}
    		else
    		    return null;
		    if(pageNum>=((NetfittiSettings)settings).numPages||pageNum<0) {
		        pageNum=0;
		        if(settings!=null) ((NetfittiSettings)settings).pageNum=0;
		    }
            
            image=createPDFPageImage(pageNum,zoom,object);
            if(image!=null) {
                int x=-1,y=-1,w=image.getWidth(this),h=image.getHeight(this);
                // A width or height of -1 means the image dimensions are not known yet, so the
                // panel keeps its current maximum size.
                if(w!=-1&&h!=-1) theFittiPanel.setMaxSize(w,h);
            }
		}
		catch(NoClassDefFoundError e) {
		    // A missing renderer class also leaves the placeholder on the board before the install
		    // prompt appears.
		    if(theFittiPanel!=null) theFittiPanel.setBackground(images[2],true,true);
			showPDFError();
		}
		catch(Exception e) {
		    if(e.getMessage()!=null) {
                if(e.getMessage().contains("com.sun.pdfview.PDFFile")) {
                    showPDFError();
                }
        		else {
        			System.err.println("Unable to load PDF: "+location
        			                            +" Error: "+e.getMessage());
        			}
    		}
    		else {
			    System.err.println("Unable to load PDF: "+location);
    		}
		}
		return image;
    }


    /**
     * Movie counterpart of loadPDFPageImage: loads the movie as the background, records and clamps
     * the page, renders it at zoom 1 and sizes the panel to the frame. Errors are caught and
     * logged, and null is returned.
     */
    public Image loadQTMoviePageImage( String location, int pageNum ) {
        QTMovie bgMovieDocument=null;
        Image image=null;

		try {
	        Object object=loadBackgroundObject(NetfittiSettings.QTMOVIE,location);
    		if(object==null) return null;
    		
			bgMovieDocument=(QTMovie)object;
		 	((NetfittiSettings)settings).numPages=bgMovieDocument.getNumPages();
		    if(pageNum>=((NetfittiSettings)settings).numPages||pageNum<0) {
		        pageNum=0;
		        if(settings!=null) ((NetfittiSettings)settings).pageNum=0;
		    }
            
            image=createQTMoviePageImage(pageNum,1,bgMovieDocument);
            int x=-1,y=-1,w=image.getWidth(this),h=image.getHeight(this);
            if(w!=-1&&h!=-1) theFittiPanel.setMaxSize(w,h);
		}
		catch(NoClassDefFoundError e) {
			showQTError();
		}
		catch(Exception e) {
		    if(e.getMessage()!=null) {
                if(e.getMessage().contains("QTSession")) {
                    showQTError();
                }
        		else {
        			System.err.println("Unable to load QuickTime Movie: "+location
        			                            +" Error: "+e.getMessage());
        			}
    		}
    		else {
			    System.err.println("Unable to load QuickTime Movie: "+location);
    		}
		}
		return image;
    }
    
    /**
     * Gets the picture for an image shape without replacing the background. loadObject still
     * returns the cached background when type and path match, so a shape using the board's
     * background source shares that object. QTIMAGE ignores the loaded object and is loaded again
     * by loadQTImage. When no image results, a client asks the server for this shape's image by
     * index, while a server sends the "109 " request with the index through its listen thread.
     */
    protected Image loadImageForImageShape(ImageShape shape,
                                    int fileType, int pageNum, String location) {
        Image image=null;
        Object object=loadObject(fileType,location,true);
        switch(fileType) {
            case NetfittiSettings.IMAGE:
            case NetfittiSettings.TILEDIMAGE:
                image=(Image)object;
                break;
            case NetfittiSettings.PDF:
                image=loadPDFPageImage(object,pageNum,1);
                break;
            case NetfittiSettings.QTIMAGE:
                image=loadQTImage(location);
                break;
            case NetfittiSettings.QTMOVIE:
                image=loadQTMoviePageImage(object,pageNum);
                break;
        }
        if(image==null) {
            // The shape's index in the game is how the peer identifies which shape needs an image.
            int shapeCode=theGame.getShapeIndex(shape);
            if(((NetfittiSettings)settings).isServer == false)
				((NetfittiClient)(((NetfittiSettings)settings).client)).
								requestImageShape(shapeCode);
           	else if(((NetfittiSettings)settings).clientListenThread!=null)
				((NetfittiSettings)settings).clientListenThread.send(
					"109 " + shapeCode);
        }
        return image;
    }
        
	/**
	 * Renders a page from an already loaded document and leaves the settings untouched. An object
	 * that is neither Pdf nor QTMovie gives a page count of 0, so any page becomes 0 and
	 * createPDFPageImage returns null for it.
	 */
	public Image loadPDFPageImage( Object object, int pageNum, double zoom ) {
        Pdf bgPdfDocument=null;
        Image image=null;

		try {
		    int numPages=0;
    		if(object instanceof Pdf) {
                bgPdfDocument=(Pdf)object;
    		    numPages=bgPdfDocument.getNumPages();
    		}
    		else if(object instanceof QTMovie) {
                QTMovie bgQTDocument=(QTMovie)object;
    		    numPages=bgQTDocument.getNumPages();
    		}
		    if(pageNum>=numPages||pageNum<0) {
		        pageNum=0;
		    }
            image=createPDFPageImage(pageNum,zoom,object);
		}
		catch(NoClassDefFoundError e) {
			showPDFError();
		}
		catch(Exception e) {
		    if(e.getMessage()!=null) {
                if(e.getMessage().contains("com.sun.pdfview.PDFFile")) {
                    showPDFError();
                }
        		else {
        			System.err.println("Unable to load PDF. Error: "
        			                            +e.getMessage());
        			}
    		}
    		else {
			    System.err.println("Unable to load PDF");
    		}
		}
		return image;
    }

    /**
     * Renders a frame from an already loaded movie, with page clamping as in loadPDFPageImage. An
     * object of another type throws a ClassCastException, which is caught and logged, and null is
     * returned.
     */
    public Image loadQTMoviePageImage( Object object, int pageNum ) {
        QTMovie bgMovieDocument=null;
        Image image=null;

		try {
			bgMovieDocument=(QTMovie)object;
		    if(pageNum>=bgMovieDocument.getNumPages()||pageNum<0)
		        pageNum=0;
            image=createQTMoviePageImage(pageNum,1,bgMovieDocument);
		}
		catch(NoClassDefFoundError e) {
			showQTError();
		}
		catch(Exception e) {
		    if(e.getMessage()!=null) {
                if(e.getMessage().contains("QTSession")) {
                    showQTError();
                }
        		else {
        			System.err.println("Unable to load QuickTime Movie. Error: "+e.getMessage());
        			}
    		}
    		else {
			    System.err.println("Unable to load QuickTime Movie");
    		}
		}
		return image;
    }

    /**
     * Reacts only to "page" events from the pane that is currently the background, so events from
     * replaced panes are ignored. It renders the page at the settings' board size and installs it
     * as a non-tiled background.
     */
    public void propertyChange(PropertyChangeEvent e) {
        if(e.getSource()==((NetfittiSettings)settings).backgroundObject) {
            if(((NetfittiSettings)settings).backgroundObject instanceof JEditorPane) {
                if(e.getPropertyName().equals( "page" )) {
                    theFittiPanel.setBackground(
                        createURLPageImage(((NetfittiSettings)settings).width,
                        ((NetfittiSettings)settings).height,
                        ((JEditorPane)(((NetfittiSettings)settings).backgroundObject))),false,true);
                }
            }
        }
    }
    
    /**
     * Paints a text pane's root view into an offscreen image of the given size. createImage
     * returns null while the window is not displayable; getGraphics then throws and the method
     * returns null. Sizing the root view to the target makes the page lay out at the board width
     * before painting.
     */
    public Image createURLPageImage(int width, int height, JEditorPane documentPane) {
        Image image=null;
        Graphics bufferContext=null;
		try {
		    image=createImage(width,height);
	   	    bufferContext = image.getGraphics();       
		}
		catch(Exception e) {
		    return null;
        }
        
   	    Graphics2D bufferContext2D = (Graphics2D) bufferContext;       

        View root = ((BasicTextUI)documentPane.getUI()).getRootView(documentPane);
        root.setSize(width,height);
        
        // The clip keeps painting inside the image even when the view's content is taller than the
        // board.
        bufferContext2D.setClip(0,0,width,height);
        
        root.paint(bufferContext2D, new Rectangle(0,0,width,height));    
        return image;
    }
    
    /**
     * Renders a page of a Pdf, or delegates to createQTMoviePageImage for a QTMovie. The Pdf page
     * size is scaled by zoom and truncated: 612 x 792 at zoom 1.5 gives 918 x 1188. Any other
     * object, or any error, gives null; a missing renderer class also shows the install prompt.
     */
    public Image createPDFPageImage(int pageNum, double zoom, Object documentPDF ) {
        Image image=null;
        
        if(documentPDF instanceof Pdf || documentPDF instanceof QTMovie) {
            try {
                if(documentPDF instanceof QTMovie) 
        		    image=createQTMoviePageImage(pageNum,zoom,(QTMovie)documentPDF);
                else if(documentPDF instanceof Pdf) {
                    Point2D.Float size =
                		((Pdf)documentPDF).getPageSize(pageNum);
            	    int w=(int)(size.getX()*zoom);
            	    int h=(int)(size.getY()*zoom);
            	    
                    image=((Pdf)documentPDF).
                         getPageImage(pageNum,w,h,theFittiPanel);
                }
            }
    		catch(NoClassDefFoundError e) {
    			showPDFError();
    			return null;
    		}
            catch(Exception e) {
    		    return null;
            }
        }
		return image;
    }

	/**
	 * Draws one movie frame into a new image of the movie's own size, with this window as the
	 * drawing observer. A missing library shows the prompt and any other error logs a line; both
	 * return null.
	 */
	public Image createQTMoviePageImage(int pageNum, double zoom, QTMovie document) {
        Image image=null;
        
        try {
    	    Dimension size = document.getSize();
    	    image=createImage(size.width,size.height);

		    document.drawPage(pageNum, image, size.width, size.height, this);              

        }
		catch(NoClassDefFoundError e) {
			showQTError();
			return null;
		}
        catch(Exception e) {
		    System.out.println("Unable to load QuickTime movie image");
		    return null;
        }

        return image;
    }
    
    /**
     * Draws a QTImage into a new AWT image of its size. Any exception, including one from a null
     * argument, returns null.
     */
    public Image createQTImage(QTImage image) {
        Image qtImage=null;
        try {
    	    Dimension size = image.getSize();
    	    qtImage=createImage(size.width,size.height);

		    image.draw(qtImage,size.width,size.height,this);              
        }
		catch(NoClassDefFoundError e) {
			showQTError();
			return null;
		}
        catch(Exception e) {
		    return null;
        }
        return qtImage;
	}
	
    
    /**
     * Moves the drawing panel into the given fullscreen frame; a Swing component has only one
     * parent, so this takes it out of the split pane. Repaint events are ignored because mainLoop
     * draws fullscreen frames itself through renderFullscreen. Message dialogs are turned off and
     * the status colour is switched to black, keeping the old one in oldStatusPanelColor.
     */
    public void setupFullScreenInterface(JFrame mainWindow) {
        NetfittiSettings.showMessageDialogs=false;
        
        setupTitle();
        
        theFittiPanel.setIgnoreRepaint(true);
        theFittiPanel.setFullScreen(true);
        mainWindow.getContentPane().add(theFittiPanel);
                
        oldStatusPanelColor=StatusPanel.backgrndColor;
        StatusPanel.backgrndColor=Color.black;
        
        setAsFrontWindow();
    }

	/**
	 * Reverses setupFullScreenInterface. The panel goes back into the split pane and the dialogs
	 * come back before the device check, so the windowed layout returns even when false is
	 * returned because no fullscreen device is set. With a device, fullscreen is released, the
	 * frame is disposed and the divider, colour and focus are restored.
	 */
	public boolean restoreScreen() {
        NetfittiSettings.showMessageDialogs=true;

        theFittiPanel.setIgnoreRepaint(false);
        theFittiPanel.setFullScreen(false);
        mainSplitPane.add(theFittiPanel);
      
        fullscreen=false;
   
		if(device==null) return false;
		
	    device.setFullScreenWindow(null);
		fullscreenFrame.dispose();
		// The divider sits 4 pixels past the board width, as in setupWindowSizing.
		mainSplitPane.setDividerLocation(((NetfittiSettings)settings).width+4);
		setVisible(true);
        
        StatusPanel.backgrndColor=oldStatusPanelColor;
        
		theFittiPanel.requestFocusInWindow();
        fullScreenChatBnds=null;
        return true;
	}
	
    
    /**
     * Creates the menubar for this application.
     */
    public void setupMenuBar() {
        // The menu bar receives this window, and true for its second argument when not running as
        // an applet.
        mb = new NetfittiMenuBar(this, !inApplet);
        setJMenuBar(mb);
    }

    /**
     * Creates the title for this application.
     */
    public void setupTitle() {
        // With no server name, the title is the base title plus the window number: a window list
        // of 4 gives index 3. With a server "host" on port 5000, a client reads "Connection to:
        // host:5000"; a saved board adds " - " and its name, and off macOS the application name is
        // appended too.
        String title="Netfitti";
        if(settings==null||settings.serverName==null
                ||settings.serverName.equals("")) {
            int index=wVector.size()-1;
            if(index>1) title=title+" "+index;
        }
        else {
            String name=settings.serverName;
            title=name+":"+settings.port;
            if(!settings.isServer) title="Connection to: "+title;
            if(saved) title=title+" - "+this.name;
            if(!Application.MACOSX) title=title+" - Netfitti";
        }
        setTitle(title);
    }

    /**
     * Creates the game settings for a Netfitti window.
     */
    public void setupSettings() {
        // Each window owns its settings object and listens to its action events, which
        // actionPerformed handles.
        settings = new NetfittiSettings();
        settings.addActionListener(this);
    }
    
    /**
     * Prepares and starts play. Server-only menu items are enabled and images are processed before
     * any game is created, because createGame hands it the shared image set. An existing game,
     * such as one from readFile, only gets fresh resources. The game is then given to the client,
     * the server and all three panels, and the window is sized before the background is loaded.
     */
    protected void setupGame() {
        ((NetfittiMenuBar)mb).setServerOptionsEnabled(settings.isServer);
        if(settings.isServer)
            ((NetfittiMenuBar)mb).addViewRepaint();

        // Preprocess the images before handing them to the game
        setupImages();

        // A game read from a file is kept and given the processed images and sounds; otherwise a
        // new one is built from the settings.
        if(theGame == null)
            theGame = createGame( ((NetfittiSettings)settings).loadGameName );
        else theGame.setResources( images, sounds );
    
        theGame.start();

        if(((NetfittiSettings)settings).client != null)
            ((NetfittiSettings)settings).client.setGame( theGame );

        if(((NetfittiSettings)settings).server != null)
             ((NetfittiServer)(((NetfittiSettings)settings).server)).setGame( theGame );
        
        theFittiPanel.setGame( theGame );
        theStatusPanel.setGame( theGame );
        theInfoPanel.setGame(theGame);
        
        setupWindowSizing();
        theFittiPanel.setMaxSize(((NetfittiSettings)settings).width,((NetfittiSettings)settings).height);
        setVisible(true);
        
        if(theGame!=null)
            setBackground(((NetfittiSettings)settings).showBackground,((NetfittiSettings)settings).backgroundLocation);
    }
    
    protected NetfittiGame createGame( String gameName ) {
        return new NetfittiGame( ((NetfittiSettings)settings).width,
                    ((NetfittiSettings)settings).height, images, sounds,(NetfittiSettings)settings);
    }
    
    /**
     * Builds the shared image set once per process; later windows find it already set and skip
     * this. The raw references are cleared afterwards, and the tracker waits because filtered
     * images are produced asynchronously and would otherwise report unknown sizes.
     */
    protected void setupImages() {
        if(images==null) {
            images = processImages( tempImages );
            for(int i=0; i<tempImages.length;i++) tempImages[i]=null;

            // Wait for media to be loaded
            tracker = new MediaTracker(this);
            for (int i = 0; i < images.length; i++)
                tracker.addImage(images[i], 0);
            try { tracker.waitForAll(); }
            catch(InterruptedException ie) {}
        }
    }
    
    /**
     * Applies changed screen settings to the panel: new maximum size, and the background reloaded
     * when a game exists. The relayout and repaint make the new size take effect right away.
     */
    protected void setupFittiPanel() {
        if(theFittiPanel!=null) {
            theFittiPanel.setMaxSize(((NetfittiSettings)settings).width,((NetfittiSettings)settings).height);
            if(theGame!=null)
                setBackground(((NetfittiSettings)settings).showBackground,
                                  ((NetfittiSettings)settings).backgroundLocation);
            theFittiPanel.revalidate();
            if(mainSplitPane!=null) mainSplitPane.repaint();
        }
    }
    
    /**
     * Sizes the frame to fit the board plus the status column and title space. For a 640 x 480
     * board off macOS: width 230 + 640 = 870, height 28 + 480 + 33 = 541. The size is applied only
     * when both are over 100 and smaller than the screen; otherwise the window keeps its size.
     * Fullscreen windows are not resized.
     */
    protected void setupWindowSizing() {
        if(fullscreen) return;
            
        int width = statusWidth+((NetfittiSettings)settings).width;
        int height = 28+((NetfittiSettings)settings).height;
        

        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        
         if(!Netfitti.MACOSX||Netfitti.WEBSTART)
            height+=33;
            
        if(width>100 && height>100 && width<screen.width && height<screen.height) {
            setSize( width , height );
            validate();
            center();
            mainSplitPane.setDividerLocation(((NetfittiSettings)settings).width+4);
        }
    }
    
    /**
     * Copies rendering flags into this window's settings and panels. Screen settings go through
     * the client when connected, so the server learns of them; otherwise they are applied to the
     * local settings directly.
     */
    public void setNetfittiSettings(NetfittiSettings s) {
        ((NetfittiSettings)settings).antiAliasing=s.antiAliasing;
        ((NetfittiSettings)settings).quality=s.quality;
        ((NetfittiSettings)settings).backgroundPanel=theFittiPanel;
        theFittiPanel.setAntiAliasing( s.antiAliasing );
        theFittiPanel.setRenderQuality( s.quality );
        if(((NetfittiSettings)settings).client!=null)
        ((NetfittiClient)(((NetfittiSettings)settings).client)).setScreenSettings(
                       s.width,s.height,s.showBackground,
                       s.backgroundLocation,s.pageNum,s.numPages);
        else
        ((NetfittiSettings)settings).setScreenSettings(s.width,s.height,s.showBackground,
                       s.backgroundLocation,s.pageNum,s.numPages);
        
        theStatusPanel.setAntiAliasing( s.antiAliasing );
        theStatusPanel.setRenderQuality( s.quality );
    }
    
    /**
     * A source counts as new when its location, page or file type differs. Only then are the
     * fields updated and the image loaded at once; the loading flag stays set when no image
     * results, and updateImageShapes retries later. A connected client always sends the
     * dimensions, and sends the source only when it changed.
     */
    public void setImageShapeSettings(ImageShape shape,int fileType, 
                int pageNum, int width, int height, String location) {
        boolean newSource=!(location.equals(shape.getSourceLocation())
                    &&shape.pageNum==pageNum&&shape.fileType==fileType);

        if(newSource) {
            shape.setSourceLocation(location);
            shape.fileType=fileType;
            shape.pageNum=pageNum;

            shape.setWidth(width);
            shape.setHeight(height);
                       
            shape.setLoading(true);
            shape.setImage(loadImageForImageShape(shape,fileType,pageNum,location));
            if(shape.getImage()!=null) shape.setLoading(false);
        }
        if(((NetfittiSettings)settings).client!=null) {
            int shapeCode=theGame.getShapeIndex(shape);
            ((NetfittiClient)(((NetfittiSettings)settings).client)).setImageShapeDimensions(
                               width,height,shape.defaultWidth,shape.defaultHeight,shapeCode);
            if(newSource)
                ((NetfittiClient)(((NetfittiSettings)settings).client)).setShapeSource(
                                                location,shapeCode);
        }
    }
    
    /**
     * Nothing is sent when the text is unchanged; otherwise a connected client forwards the new
     * text under the shape's index.
     */
    public void setTextShapeSettings(Text shape, String text) {
        boolean newText=!(text.equals(shape.getText()));
        if(newText) {  
            shape.setText(text);
            if(((NetfittiSettings)settings).client!=null) {
                int shapeCode=theGame.getShapeIndex(shape);
                ((NetfittiClient)(((NetfittiSettings)settings).client)).setShapeSource(text,shapeCode);
            }
        }
    }
    
    /**
     * Loads the background of the given type and shows it on the panel. When no image results, a
     * client asks the server for it, a server with a listen thread sends "105 " through it, and
     * otherwise the tiled placeholder is shown. Web pages are handled asynchronously by
     * loadURLPageImage, and unknown types show the placeholder.
     */
    public void setBackground(int type, String location) {
        if(theFittiPanel==null)
            return;
            
        Image image;
        switch(type) {
            case NetfittiSettings.IMAGE:
            case NetfittiSettings.TILEDIMAGE:
                image=loadURLImage(location);
                if(image!=null)
                    theFittiPanel.setBackground(image,NetfittiSettings.TILEDIMAGE==type,true);
    			else if(((NetfittiSettings)settings).isServer == false)
                    ((NetfittiClient)(((NetfittiSettings)settings).client)).requestImage();
    			else if(((NetfittiSettings)settings).clientListenThread != null)
					((NetfittiSettings)settings).clientListenThread.send("105 "); 
                else if(theFittiPanel!=null)
                    theFittiPanel.setBackground(images[2],true,true);
                break;
            case NetfittiSettings.PDF:
                image=loadPDFPageImage(location,
                        ((NetfittiSettings)settings).pageNum,((NetfittiSettings)settings).zoom);
                if(image!=null)
                    theFittiPanel.setBackground(image,false,true);
    			else if(((NetfittiSettings)settings).isServer == false)
                    ((NetfittiClient)(((NetfittiSettings)settings).client)).requestImage();
    			else if(((NetfittiSettings)settings).clientListenThread != null)
					((NetfittiSettings)settings).clientListenThread.send("105 "); 
                else {
                    // For a PDF with no image yet, the placeholder gets false as its last argument
                    // only while a Pdf or QTMovie background is still downloading.
                    boolean downloading=false;
                    if(((NetfittiSettings)settings).backgroundObject!=null) {
                        if(((NetfittiSettings)settings).backgroundObject instanceof Pdf)
                            downloading=((Pdf)((NetfittiSettings)settings).backgroundObject).isDownloading();
                        else if(((NetfittiSettings)settings).backgroundObject instanceof QTMovie)
                            downloading=((QTMovie)((NetfittiSettings)settings).backgroundObject).isDownloading();
                    }
                    theFittiPanel.setBackground(images[2],true,
                            ((NetfittiSettings)settings).backgroundObject==null||downloading==false);
                }
                break;
            case NetfittiSettings.QTIMAGE:
                image=loadQTImage(location);
                // TILEDIMAGE never equals QTIMAGE here, so QuickTime images are always shown
                // untiled.
                if(image!=null)
                    theFittiPanel.setBackground(image,NetfittiSettings.TILEDIMAGE==type,true);
    			else if(((NetfittiSettings)settings).isServer == false)
                    ((NetfittiClient)(((NetfittiSettings)settings).client)).requestImage();
    			else if(((NetfittiSettings)settings).clientListenThread != null)
					((NetfittiSettings)settings).clientListenThread.send("105 "); 
                else if(theFittiPanel!=null)
                    theFittiPanel.setBackground(images[2],true,true);
                break;
            case NetfittiSettings.QTMOVIE:
                image=loadQTMoviePageImage( location, ((NetfittiSettings)settings).pageNum  );
                if(image!=null)
                    theFittiPanel.setBackground(image,false,true);
    			else if(((NetfittiSettings)settings).isServer == false)
                    ((NetfittiClient)(((NetfittiSettings)settings).client)).requestImage();
    			else if(((NetfittiSettings)settings).clientListenThread != null)
					((NetfittiSettings)settings).clientListenThread.send("105 "); 
                else
                    theFittiPanel.setBackground(images[2],true,
                        ((NetfittiSettings)settings).backgroundObject==null||
                        ((QTMovie)(((NetfittiSettings)settings).backgroundObject)).isDownloading()==false);
                break;
            case NetfittiSettings.WEBPAGE:
                loadURLPageImage(location);
                break;
            default:
                theFittiPanel.setBackground(images[2],true,true);                
        }
    }
    
    /**
     * Replaces the current game: the loop is stopped and joined, the game detached, and start
     * builds a new one. The join is skipped when called from the loop thread itself, since a
     * thread joining itself would wait forever.
     */
    public void loadGame( String gameName ) {
        Thread loopThread = theThread;
        stop();  
        // The loop's current pass still uses the game that removeGame drops, so it ends first.
        if(loopThread != null && loopThread != Thread.currentThread())
            try { loopThread.join(); } catch(InterruptedException e) {}
        removeGame();
        start();
    }
    
    /**
     * Detaches the game from the client and both panels, then repaints them so the old drawing
     * disappears.
     */
    protected void removeGame() {   
        theGame = null;        
        if(((NetfittiSettings)settings).client != null)
            ((NetfittiSettings)settings).client.setGame( null );
        theFittiPanel.setGame( null );
        theFittiPanel.repaint();
        theStatusPanel.setGame( null );
        theStatusPanel.repaint();
    }
              
    /**
     * Computes the loop delay and shows the non-modal game settings dialog; fps 0 would give a 100
     * ms delay instead of dividing by zero.
     */
    public void init() {
    	delay = (fps > 0) ? (1000 / fps) : 100;
        NetfittiGameSettingsDialog psd=new 
                    NetfittiGameSettingsDialog((NetfittiSettings)settings,this,getTitle(),false);
        psd.center();
        psd.setVisible(true);    
    }

    /**
     * Same as init, but the dialog's client-connect choice is disabled.
     */
    public void openInit() {
    	delay = (fps > 0) ? (1000 / fps) : 100;
        NetfittiGameSettingsDialog psd=new 
                    NetfittiGameSettingsDialog((NetfittiSettings)settings,this,getTitle(),false);
        psd.center();
        psd.enableClientConnect(false);
        psd.setVisible(true);    
    }

    /**
     * Closes the window. A server with another player, or with any player while this window plays
     * none (thisPlayerIndex -1), asks first, outside applets; only Cancel, option 1, keeps it
     * open, and closing the dialog continues. A real close stops the loop, disconnects and stops
     * listening to the settings. During a fullscreen switch those steps are skipped, leaving the
     * session running.
     */
    public synchronized void dispose() {
        if(switchingScreen==false
                    && ((NetfittiSettings)settings).isServer)  {
            if(!inApplet&&(((NetfittiSettings)settings).players.size()>1||
               ((NetfittiSettings)settings).players.size()>=1&&
               ((NetfittiSettings)settings).thisPlayerIndex==-1)) {
                String message="<html><b><table style=\"width: 256px\" border=\"0\">"+
                               "<tbody><tr><td><b>Are you sure you want to close this server?</b></td></tr>"+
                               "<tr><td><small>All clients will be disconnected!</small></td></tr></tbody></table></html>";
                Object[] options = {"Disconnect", "Cancel"};
                if(JOptionPane.showOptionDialog(this,
        			message,"",
        			JOptionPane.OK_CANCEL_OPTION,
        			JOptionPane.WARNING_MESSAGE,
        			MessageDialog.applicationIcon,
        			options,options[0])==1) {
                    return;    
                }
            }
        }
        ((NetfittiSettings)settings).showMessageDialog=false;
        if(!switchingScreen) {
            stayOpen=false;
            stop();
            ((NetfittiSettings)settings).disconnect(); 
            ((NetfittiSettings)settings).removeActionListener(this);
        }
        stopBackgroundObjectDownloading();
        NetfittiMenuBar.removeWindowFromMenubars(this);
        super.dispose();
    }

   	// Waits for all images, masks the first image with the second
	// and copies the remaining two unchanged
    public Image[] processImages( Image[] tempImages ) {
        // Needs at least four input images; the result is the first image masked by the second,
        // then inputs 2 and 3, so output 2 (the placeholder) is input 3.
        MediaTracker tracker = new MediaTracker(this);
     
        for (int i = 0; i<tempImages.length;i++) 
            tracker.addImage(tempImages[i],0);
		// Waiting here lets filterImage read the mask's real size; an unloaded mask would report
		// -1.
		try { tracker.waitForAll(); }
		catch (InterruptedException e) {}

		Image[] images = new Image[3];
		int count = 0;
		// masked images
		for (int i = 0; i < 1; i+=2)
	    	images[count++] = filterImage(tempImages[i], tempImages[i+1]);
		// unmasked images
		for (int i = 2; i <= 3; ++i)
	    	images[count++] = tempImages[i];

		return images;
    }

    /**
     * Applies the mask over the mask image's full size. The mask must already be loaded, or its
     * size reads as -1.
     */
    public Image filterImage(Image unfilteredImage, Image maskImage) {
		int width = maskImage.getWidth( this );
		int height = maskImage.getHeight( this );
    
		MaskFilter mf = new MaskFilter(maskImage, 0,0, width,height);
		return createImage(new FilteredImageSource(unfilteredImage.getSource(), mf));
    }
    
    /**
     * Filters an image through a ColorFilter built from the given colour; the result is produced
     * asynchronously like the masked variant.
     */
    public Image filterImage(Image unfilteredImage, Color mask) {
		ColorFilter cf = new ColorFilter(mask);
		return createImage(new FilteredImageSource(unfilteredImage.getSource(), cf));
    }
    
    /**
     * Lowers the calling thread's priority, then blocks it in 5-second sleeps while an auto
     * server's broadcast thread runs. After that it sets up the game and starts the loop thread,
     * creating a new one when stop has cleared the old.
     */
    public void start() {
        setupTitle();
        NetfittiMenuBar.addWindowToMenubars(this);
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        
        while(settings.autoServer && 
            settings.server.autoBroadcastThreadRunning) {
            try { Thread.currentThread().sleep(5000); }
            catch(InterruptedException e) {}
        }
            
        setupGame();
        if(theThread == null) theThread = new Thread(this);
        theThread.start();
    }
    
    /**
     * Clearing theThread makes the loop's identity check fail on its next pass, so the current
     * pass still finishes; loadGame joins the thread for that reason.
     */
    public void stop() {
        theThread = null;
    }
    
    
    public void run() {
        mainLoop();
    }

    /**
     * Starts a 5-second auto-broadcast thread chosen by game status 1, 3 or 5, each with its own
     * protocol command and message; any other status starts nothing. The running flag is set
     * before the thread starts so mainLoop does not launch a second one on its next pass.
     */
    public void autoBroadcast() {
        AutoBroadcastThread broadcastThread = null;
        
        switch(theGame.getStatus()) {
            case 1:
                broadcastThread = new AutoBroadcastThread(5000,theGame.getStatus(),
                                NetfittiProtocol.RUNGAME,
                                "20 12 NetfittiGame 0 0 ",
                                settings.server,theGame);
                break;
            case 3:
                broadcastThread = new AutoBroadcastThread(5000,theGame.getStatus(),
                                NetfittiProtocol.LOADGAME,
                                "19 12 NetfittiGame 0 0 ",
                                settings.server,theGame);
                break;
            case 5:
                broadcastThread = new AutoBroadcastThread(5000,theGame.getStatus(),
                                3,
                                "3 ",
                                settings.server,theGame);
                break;
        }
        if(broadcastThread!=null) {
            settings.server.autoBroadcastThreadRunning=true;
            broadcastThread.start();
        }
    }
    
    public void mainLoop() {
        // Fixed-rate loop: each pass is scheduled delay milliseconds after the previous one
        long startTime = System.currentTimeMillis();
		Thread currentThread = Thread.currentThread();
        // Starting one below the current iteration count makes the first server pass in status 2
        // broadcast immediately.
        int lastIterations=theGame.iterations-1;
        boolean performWarning=false;
        
		// The server's buffer is flushed once before the first pass.
		if(settings.isServer)
                settings.server.flushBuffer();

		while (currentThread == theThread) {
            if(theGame.getStatus()==0) {
                // While status is 0 the loading animation index cycles from 0 to fps-1 and
                // requests a repaint every fourth step: at 16 fps and 62 ms, about every 248 ms.
                theFittiPanel.loadingTimeIndex+=1;
                if(theFittiPanel.loadingTimeIndex>=fps) theFittiPanel.loadingTimeIndex=0;
                if(theFittiPanel.loadingTimeIndex%4==0)
                    theFittiPanel.setRepaint(true);
            }

			// Update game variables for server
			if(settings.isServer && theGame != null) {
				// At most one update broadcast per new game iteration while status is 2.
				if (lastIterations<theGame.iterations&&theGame.getStatus()==2) {
					lastIterations=theGame.iterations;
					settings.server.broadcastWithBuffer( 1, "1 " );
				}
				else if(!settings.server.autoBroadcastThreadRunning&&theThread!=null) {
				    autoBroadcast();
				}
			}
            // Image shapes flagged by the game are loaded on this thread, so a slow load delays
            // this pass.
            if(theGame.updateImageShapes) updateImageShapes();

            if(noRepaint == false) {
                // Update repaint buffers for windows/fullscreen; fullscreen skips a frame when behind schedule
                if(fullscreen) {
                    if(performWarning == false)
                        renderFullscreen();
                }
                else {
                    updateMenuBar();
                    repaintPanels();    
                }
            }
            
			// The target time advances by delay from the previous target, not from now, so
			// lateness does not pile up. With delay 62 and an 80 ms pass, remTime is -18: no
			// sleep, and performWarning skips the next fullscreen frame. An interrupt ends the
			// loop.
			try {
            	startTime += delay;
            	long remTime = (startTime - System.currentTimeMillis());
                performWarning=remTime<0;
				Thread.sleep(Math.max(0, remTime));    
			} catch (InterruptedException e) {
				break;
			}
		}
	}
	
	/**
	 * Enables edit items from the game's state: cut and copy need selections, clear and select all
	 * need shapes, ordering items need selections that can move that way, and align needs at least
	 * two selected shapes.
	 */
	protected void updateMenuBar() {
        boolean hasGraphics=theGame.hasShapes(), hasSelections=theGame.hasSelections();
        
        ((NetfittiMenuBar)mb).setCutEnabled( hasSelections );
        ((NetfittiMenuBar)mb).setCopyEnabled( hasSelections );
        ((NetfittiMenuBar)mb).setClearEnabled( hasGraphics );
        ((NetfittiMenuBar)mb).setSelectAllEnabled( hasGraphics );
        ((NetfittiMenuBar)mb).setBringForwardEnabled( hasSelections && theGame.canMoveSelections(1) );
	    ((NetfittiMenuBar)mb).setSendBackwardEnabled( hasSelections && theGame.canMoveSelections(-1) );
	    ((NetfittiMenuBar)mb).setBringToFrontEnabled( hasSelections && theGame.canMoveSelections(1) );
	    ((NetfittiMenuBar)mb).setSendToBackEnabled( hasSelections && theGame.canMoveSelections(-1) );
	    ((NetfittiMenuBar)mb).setAlignEnabled( theGame.numSelections() > 1 );
	}
	
	public void setGameRepaint(boolean state) {
        theGame.repaint=state;
	}
	   
    /**
     * Reads the panel and game repaint flags, then clears them and the settings flag before
     * repainting, so any request raised after this point waits for the next pass; the panel
     * repaints only when the panel or the game asked.
     */
    protected void repaintPanels() {
        boolean fittiPanelRepaint = theFittiPanel.needsRepaint();
        boolean gameRepaint=theGame!=null?theGame.repaint:false;
        boolean settingsRepaint=settings!=null?((NetfittiSettings)settings).repaint:false;
        
        theFittiPanel.setRepaint(false);
        theGame.repaint=false;
        ((NetfittiSettings)settings).repaint=false;
        if(fittiPanelRepaint||gameRepaint) {
            theFittiPanel.repaint();
        }
     
    }
    
    /**
     * Walks the shapes from last to first and loads images for image shapes that lack one but have
     * a valid source. A failed load leaves the shape marked as loading, and the next flagged pass
     * retries it. Afterwards the flag is cleared and a repaint requested.
     */
    protected void updateImageShapes() {
        if(theGame==null) return;
        
        EntityVector shapes=theGame.getShapes();
        ShapeEntity shape;
        for(int i=shapes.size()-1;i>=0;i--) {
            shape=(ShapeEntity)shapes.get(i);
            if(shape instanceof ImageShape) {
                if(((ImageShape)shape).getImage()==null&&
                        ((ImageShape)shape).hasValidSourceLocation()) {
                    ((ImageShape)shape).setLoading(true);
                    Image image=loadImageForImageShape((ImageShape)shape,
                                    ((ImageShape)shape).fileType,
                                    ((ImageShape)shape).pageNum,
                                    ((ImageShape)shape).getSourceLocation());
                    ((ImageShape)shape).setImage(image);
                    if(image!=null) ((ImageShape)shape).setLoading(false);
                }
            }
            
        }
        theGame.updateImageShapes=false;
        theGame.repaint=true;
    }
    
    /**
     * Draws one fullscreen frame through the frame's buffer strategy: black fill, the board, then
     * the status and chat overlay. The frame is shown only when the game stepped or its status is
     * not 2, so a running game shows one frame per step. Any exception drops the frame, and the
     * graphics are always disposed.
     */
    public synchronized void renderFullscreen() {
        BufferStrategy strategy=fullscreenFrame.getBufferStrategy();
        Graphics bufferContext=null;
        try {
	   	    bufferContext = strategy.getDrawGraphics();
	   	    if(bufferContext==null) return;
	  	    bufferContext.setColor(Color.black);
            bufferContext.fillRect(0, 0, fullscreenFrame.getWidth(), fullscreenFrame.getHeight());
            theFittiPanel.paintComponent(bufferContext);
            
            if(theGame != null && (theGame.stepped || 
                            theGame.getStatus() != 2)) {
                Dimension panelOffset = theFittiPanel.getOffset();
                Rectangle  panelVisibleBnds = theFittiPanel.getVisible();
                int alpha;
                
                // The overlay sits 5 pixels inside the board; if it would fall off screen it is
                // clamped and drawn with alpha 0. A board offset height of 20 gives y = 15,
                // clamped to 32 with alpha 0.
                int x=5 + panelOffset.width;
                int y=-5 + panelOffset.height;
                int w=-128+panelVisibleBnds.width;
                alpha=255;
                if(x<0) { x=0; alpha=0; }
                if(y<32) { y=32; alpha=0; }
                // Colour and the global Game alpha are saved and restored around the overlay so
                // board drawing is not affected.
                java.awt.Color oldColor = bufferContext.getColor();
                int oldAlpha=Game.getAlpha();
                bufferContext.setColor(Color.white);
                Game.setAlpha(alpha);
                theStatusPanel.drawRunningInfo(bufferContext, panelOffset.width
                                        + panelVisibleBnds.width - 5, 
                      y,w, 14, 3);
                y=theStatusPanel.drawPlayers(bufferContext,x,y,w,4,true);
                theStatusPanel.drawTitle(bufferContext,x,y,w,4);
                
                x=5 + panelOffset.width;
                y=5 + panelOffset.height + panelVisibleBnds.height;
                if(x<0) x=0;
                // Keeps at least 64 pixels for messages: with a 768-pixel frame, y = 740 is
                // lowered to 704.
                if(y>fullscreenFrame.getHeight()-64) y=fullscreenFrame.getHeight()-64;
               // Chat bounds are fixed on the first overlay frame and handed to the panel;
               // restoreScreen clears them for the next session.
               if(fullScreenChatBnds==null) {
                    fullScreenChatBnds=new Rectangle(x,y,panelVisibleBnds.width-10+2,
                                    fullscreenFrame.getHeight()-y+5);
                    theFittiPanel.setFullScreenChatBnds(fullScreenChatBnds);
                }
                bufferContext.setColor(Color.red);
                y=theFittiPanel.drawMessageBuffer(bufferContext,x,y,panelVisibleBnds.width-10,12,0);
                bufferContext.setColor(Color.white);
                theChatPanel.drawMessageArea(bufferContext,x,y,
                  panelVisibleBnds.width-10,fullscreenFrame.getHeight()-y-5,0);
                bufferContext.setColor(oldColor);
                Game.setAlpha(oldAlpha);
                
                strategy.show();
                // Clearing stepped means a running game shows no further frame until it steps
                // again.
                theGame.stepped = false;
            }
        } catch(Exception e) { return; }
        finally {
           if(bufferContext!=null)
    	       bufferContext.dispose();
        }
    }

	/**
	 * Records this window as the front window and lets every menu bar update to it.
	 */
	protected void setAsFrontWindow() {
        frontWindow = this;
        NetfittiMenuBar.updateWindowsState(this);
	}
	
    class NetfittiWindowAdapter extends WindowAdapter {
        public void windowActivated(WindowEvent e) {
            setAsFrontWindow();
        }
    }

    /**
     * Dispatches commands by prefix from top to bottom, so a command matching an earlier prefix
     * never reaches a later branch. Download events come from Pdf or QTMovie sources, shape setup
     * events carry the shape as source, and unmatched commands go to the superclass.
     */
    public void actionPerformed(ActionEvent e) {
	    if(e.getActionCommand().startsWith("LOADGAME"))
	        loadGame(((NetfittiSettings)settings).loadGameName);
        else if(e.getActionCommand().startsWith("BYTESDOWNLOADED")) {
            theFittiPanel.setRepaint(true);
	    }
        else if(e.getActionCommand().startsWith("DOWNLOADED")) {
            // On a finished download the page count is taken from the source, zero when a QTMovie
            // fails, and the page index is reset to 0 when out of range.
            Object object=e.getSource();
            if(object instanceof Pdf)
        		    ((NetfittiSettings)settings).numPages=((Pdf)object).getNumPages();
            else if(object instanceof QTMovie) {
        	    try {
        		    ((NetfittiSettings)settings).numPages=((QTMovie)object).getNumPages();
        		}
        		catch(Exception excep) {
        		    ((NetfittiSettings)settings).numPages=0;
        		}
	        }
		    if(((NetfittiSettings)settings).pageNum>=((NetfittiSettings)settings).numPages
		                    ||((NetfittiSettings)settings).pageNum<0) {
		        ((NetfittiSettings)settings).pageNum=0;
		        if(settings!=null) ((NetfittiSettings)settings).pageNum=0;
		    }
		    Image image=null;
	        if(object instanceof Pdf)
		       image=createPDFPageImage(((NetfittiSettings)settings).pageNum,
		                                                ((NetfittiSettings)settings).zoom,object);
            else if(object instanceof QTMovie)
		       image=createQTMoviePageImage(((NetfittiSettings)settings).pageNum,
		                                                0,(QTMovie)object);
		    if(image!=null) {
                int x=-1,y=-1,w=image.getWidth(this),h=image.getHeight(this);
                // A known image size becomes the board size, sent through the client when
                // connected and applied locally otherwise, so peers see the document's real page
                // size.
                if(w!=-1&&h!=-1) {
                    theFittiPanel.setMaxSize(w,h);
                    ((NetfittiSettings)settings).width=w;
                    ((NetfittiSettings)settings).height=h;
            
                    if(((NetfittiSettings)settings).client!=null)
                        ((NetfittiClient)(((NetfittiSettings)settings).client)).setScreenSettings(
                           ((NetfittiSettings)settings).width,((NetfittiSettings)settings).height,
                           ((NetfittiSettings)settings).showBackground,((NetfittiSettings)settings).backgroundLocation,
                           ((NetfittiSettings)settings).pageNum,((NetfittiSettings)settings).numPages);
                    else
                        ((NetfittiSettings)settings).setScreenSettings(((NetfittiSettings)settings).width,
                           ((NetfittiSettings)settings).height,((NetfittiSettings)settings).showBackground,
                           ((NetfittiSettings)settings).backgroundLocation,
                           ((NetfittiSettings)settings).pageNum,((NetfittiSettings)settings).numPages);
                }
                theFittiPanel.setBackground(image,false,true);
            }
            else
                theFittiPanel.setBackground(images[2],true,true);
            ((NetfittiSettings)settings).updateListeners();
	    }
        else if(e.getActionCommand().startsWith("SETUPIMAGESHAPE")) {
            ImageShapeDialog isd=new ImageShapeDialog((ImageShape)e.getSource(),this);
            isd.center();
            isd.setVisible(true);
	    } else if(e.getActionCommand().startsWith("SETUPTEXTSHAPE")) {
            TextShapeDialog tsd=new TextShapeDialog((Text)e.getSource(),this);
            tsd.center();
            tsd.setVisible(true);
	    } else if(e.getActionCommand().startsWith("SETSCREENSETTINGS")) {
            setupWindowSizing();
            setupFittiPanel();
        }
        else if(e.getActionCommand().startsWith("SETBACKGROUNDIMAGEBLOCK")) {
            theGame.repaint=true;
        }
        else if(e.getActionCommand().startsWith("Capture Screen")) {
            captureScreen();
        }
        else if(e.getActionCommand().startsWith("Settings")) {
            NetfittiSettingsDialog settingsDialog =
                new NetfittiSettingsDialog((NetfittiSettings)settings,this,"Settings",false);
            settingsDialog.setVisible(true);
        }
        else if(e.getActionCommand().startsWith("About Netfitti")) {
            super.actionPerformed(e);
        }
        else if(e.getActionCommand().startsWith("Print")) {
            printFile();
        }
	    else if(e.getActionCommand().startsWith("End match")) {
			// Ends the match by broadcasting the message "6 0 0 0 " to all clients with command 6.
			settings.server.broadcast(6, "6 0 0 0 ");
        }
        else if(e.getActionCommand().startsWith("DESELECTALL")) {
            theGame.deSelectAll();
        }
        else if(e.getActionCommand().startsWith("Cut")) {
            cut();
        }
        else if(e.getActionCommand().startsWith("Copy")) {
            copy();
        }
        else if(e.getActionCommand().startsWith("Paste")) {
            paste();
        }
        else if(e.getActionCommand().startsWith("Clear")) {
            clear();
        }
        else if(e.getActionCommand().startsWith("Select All")) {
            selectAll();
        }
        else if(e.getActionCommand().startsWith("Bring Forward")) {
            if(theGame.hasSelections())
                theGame.moveSelections( 1 );
        }
        else if(e.getActionCommand().startsWith("Send Backward")) {
            if(theGame.hasSelections())
                theGame.moveSelections(-1);
        }
        else if(e.getActionCommand().startsWith("Bring to Front")) {
            if(theGame.hasSelections())
                theGame.bringSelectionsToFront();
        }
        else if(e.getActionCommand().startsWith("Send to Back")) {
            if(theGame.hasSelections())
                theGame.sendSelectionsToBack();
        }
        else if(e.getActionCommand().startsWith("Left")) {
    	    // Alignment codes are passed to the game as they stand; Both applies -1 and then -2.
    	    if(theGame.hasSelections())
             theGame.alignSelections( 2 );
        }
        else if(e.getActionCommand().startsWith("Right")) {
    	    if(theGame.hasSelections())
             theGame.alignSelections( 6 );
        }
        else if(e.getActionCommand().startsWith("Top")) {
    	    if(theGame.hasSelections())
             theGame.alignSelections( 0 );
        }
        else if(e.getActionCommand().startsWith("Bottom")) {
    	    if(theGame.hasSelections())
             theGame.alignSelections( 4 );
        }
    	else if (e.getActionCommand().startsWith("Both")) {
    	    if(theGame.hasSelections()) {
        		theGame.alignSelections( -1 );
        		theGame.alignSelections( -2 );
            }
    	}
    	else if (e.getActionCommand().startsWith("Horizontal")) {
    	    if(theGame.hasSelections())
        		theGame.alignSelections( -1 );
    	}
        else if(e.getActionCommand().startsWith("Vertical")) {
    	    if(theGame.hasSelections())
                theGame.alignSelections( -2 );
        }
        else if(e.getActionCommand().startsWith("Settings")) {
            frontWindow=this;
            super.actionPerformed(e);
        }
        else if(e.getActionCommand().startsWith("Repaint")) {
            // Toggles whether mainLoop repaints at all.
            noRepaint=!noRepaint;
        }
        else if(e.getActionCommand().startsWith("Send Feedback")) {
            FeedbackDialog fd = new FeedbackDialog(this,"");
            fd.setVisible( true );
        }
        else if(e.getActionCommand()=="Enter Registration...") {
            if(Netfitti.WEBSTART)
                new OnlineRegisterDialog(Netfitti.registerPath,
                        "Please enter your registration for "+Application.name+":",
                        this,Netfitti.application,true).setVisible(true);
            else
                new RegisterDialog(
                    "Please enter your registration for "+Application.name+":",
                    this,Netfitti.application,true).setVisible(true);
        }
        else
            super.actionPerformed(e);
    }
    
	/**
	 * Off macOS "board" becomes "board.ftt", while "board.ftt" stays as it is; on macOS the path
	 * is never changed.
	 */
	protected String appendExtension( String path ) {
        if(!Application.MACOSX && !path.endsWith( fileExtension ))
            path = path + fileExtension;
        return path;
	}
	    
	/**
	 * Writes the board file: the version string, the settings, the game when one exists, then four
	 * window ints. Errors show a dialog instead of propagating.
	 */
	public void writeFile(File file) {
		try (DataOutputStream out =
				new DataOutputStream(new FileOutputStream(file))) {
			writeString(out, "version: " + Netfitti.version);
			settings.write(out);
			if(theGame!=null)
			    theGame.write( out );
			writeWindowInfo( out );
			// The stream is closed before the macOS file type is set so the file is complete on
			// disk when it is tagged.
			out.close();
			if(Netfitti.MACOSX) 
    		    FileManager.setFileTypeAndCreator(file.getPath(), 0x46747469, 0x4E657466); /* type 'Ftti', creator 'Netf' */
		}
		catch (IOException e) {
            ErrorDialog.showError(e,"Problems writing file!",this);
		}
	}

	/**
	 * Reads the file in the order writeFile writes it and builds the game here, so setupGame later
	 * only hands it resources. An error shows a dialog and leaves whatever was read so far in
	 * place.
	 */
	public void readFile( File file ) {
		try (DataInputStream in =
				new DataInputStream(new FileInputStream(file))) {
			String version =readString(in);
		    ((NetfittiSettings)settings).fileVersion = version.substring(9);
			settings.read(in);
			theGame = createGame( ((NetfittiSettings)settings).loadGameName );
            theGame.read( in );
			readWindowInfo( in );
			in.close();
		}
		catch (IOException e) {
            ErrorDialog.showError(e,"Problems reading file!",this);
		}
	}

	/**
	 * Stores an int length followed by 2-byte UTF-16 chars: "abc" takes 4 + 6 = 10 bytes.
	 */
	public static void writeString(DataOutputStream out, String s) throws IOException {
		out.writeInt(s.length());
		out.writeChars(s);
	}

	/**
	 * Reads the length written by writeString, then exactly that many chars.
	 */
	public static String readString(DataInputStream in) throws IOException {
		int length = in.readInt();
		String s = "";
		for (int i = 0; i < length; ++i) {
	    	s += in.readChar();
		}
		return new String(s);
	}

	/**
	 * Saves the window's location and size as four ints: x, y, width, height.
	 */
	public void writeWindowInfo( DataOutputStream out ) throws IOException {
		out.writeInt(getLocation().x);
		out.writeInt(getLocation().y);

		out.writeInt(getSize().width);
		out.writeInt(getSize().height);
	}

	/**
	 * The saved location is used only when it lies strictly inside the screen, so a window saved
	 * at x = 0 opens at its default place; the saved size is always applied.
	 */
	protected void readWindowInfo( DataInputStream in ) throws IOException {
        int x = in.readInt();
    	int y = in.readInt();

        int w = in.readInt();
    	int h = in.readInt();

        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        if(x > 0 && x < screen.width && y > 0 && y < screen.height)
            setLocation(x, y);
        setSize(w, h);
	}
	
    // ClipboardOwner method
    public void lostOwnership(Clipboard clipboard, Transferable contents) {
    }

    /**
     * Cut the selected objects and place a copy of them on the clipboard.
     */
    public void cut() {
        // Does nothing without selections; since selections exist, clear then runs without its
        // confirmation dialog.
        if( !theGame.hasSelections())
            return;
        copy();
        clear();
    }
       
    /**
     * Copy the selected objects and place a copy of them on the clipboard.
     */
    public void copy() {
        // Serialises the selections to text and parses that text back into a separate vector,
        // which is trimmed and placed on the clipboard as a string. A parse failure shows an error
        // and leaves the clipboard unchanged. Listeners receive a COPY event, and paste is
        // enabled.
        EntityVector eVector=null;
        try {
		   eVector=theGame.fromStringEntityVector(new Scanner(theGame.getSelections().toString()," \n",true));
        }
        catch(Exception e) {
            ErrorDialog.showError("Unable to copy to the clipboard!", "The data may be formatted incorrectly.");
            return;
        }
        
		eVector.trim();
        String s=eVector.toString();
        
		if(clipboard != null && s != null) 
            clipboard.setContents(new StringSelection(s), this);

        if(actionListener != null)
            actionListener.actionPerformed( new ActionEvent( this,
               ActionEvent.ACTION_PERFORMED, "COPY" ));

        NetfittiMenuBar.setPasteEnabled(true);
    }

    /**
     * Returns the clipboard text, or null when there is no clipboard, no contents or no string
     * flavour; a transfer error shows a dialog and also gives null.
     */
    public static String getClipboardContents() {
        Transferable clipboardContent=null;
        if(clipboard!=null)
            clipboardContent=clipboard.getContents(null);
    
        if(clipboardContent==null)
            return null;
            
        String clipboardString=null;
        if(clipboardContent.isDataFlavorSupported(DataFlavor.stringFlavor)) {
            try {
                clipboardString=(String)clipboardContent.getTransferData(DataFlavor.stringFlavor);    
            }
            catch( Exception e ) {
                ErrorDialog.showError(e,"Problems getting shapes from clipboard!");
            }
        }
        return clipboardString;
    }
    
    /**
     * Paste the clipboard contents as shapes; plain text becomes a new Text shape.
     */
    public void paste() {
        String clipboardContents = getClipboardContents();
        if(clipboardContents==null)
            return;
            
        EntityVector eVector=null;
        try {
		   eVector=theGame.fromStringEntityVector(new Scanner(clipboardContents," \n",true));
        }
        catch(Exception e) {
            eVector=null;
        }
        
        if(eVector==null) {
            EntityVector tempVector=new EntityVector();
            tempVector.add(new Text((int)((NetfittiSettings) settings).shapeSize,
                 ((NetfittiSettings) settings).shapeColor,
                 ((NetfittiSettings) settings).shapeAlpha,
                 clipboardContents));
            clipboardContents=tempVector.toString();
        }
        
        if(((NetfittiSettings)settings).client!=null)
            ((NetfittiClient)(((NetfittiSettings)settings).client)).send(
               "44 " +
               clipboardContents + " " +
               ((NetfittiSettings)settings).thisPlayerIndex);
    }

    /**
     * With selections the game clears without asking; with none it asks, and only option 0, Clear,
     * erases the board.
     */
    public void clear() {
        if( theGame.hasSelections()) {
            theGame.clear();
        }
	    else {
	        String message="<html><b><table style=\"width: 256px\" border=\"0\">"+
	            "<tbody><tr><td><b>Are you sure you want to clear this board?</b></td></tr>"+
	            "<tr><td><small>All drawings will be erased!</small></td></tr></tbody></table></html>";
            Object[] options = {"Clear", "Cancel"};
            if(JOptionPane.showOptionDialog(this,
    			message,"",
    			JOptionPane.OK_CANCEL_OPTION,
    			JOptionPane.WARNING_MESSAGE,
    			MessageDialog.applicationIcon,
    			options,options[0])==0) {
                    theGame.clear();    
    	    }
    	}
    }
    
    public void selectAll() {
        theGame.selectAll();
    }
    
    /**
     * Puts the panel's image on the clipboard as an image transferable and disables paste, since
     * the clipboard no longer holds shape text.
     */
    public void captureScreen() {
        if(clipboard != null) {
			Image image = theFittiPanel.getPanelImage();
            clipboard.setContents(
                new ImageTransferable(image), this);
            NetfittiMenuBar.setPasteEnabled(false);
		}
    }

    /**
     * getPrintJob returns null when the print dialog is cancelled; otherwise the panel image is
     * drawn at the page origin and the job is ended.
     */
    public void printFile() {
        PrintJob pjob=getToolkit().getPrintJob(this,name,null);
        if(pjob==null) return;
        Graphics pg=pjob.getGraphics();
        pg.drawImage(theFittiPanel.getPanelImage(),0,0,this);
        pg.dispose();
        pjob.end();
    }

    /**
     * Explains where the PDF renderer library belongs on this platform, and starts
     * downloadPDFRenderer if the first option is chosen.
     */
    public void showPDFError() {
        String message="<b>PDF Renderer</b> is not installed.";
        if(Application.MACOSX) message+=" The file <b><i>PDFRenderer.jar</i></b> should be located in <b><i>/Library/Java/Extensions</i></b>.";
        else message+=" The file <b><i>PDFRenderer.jar</i></b> should be located in the Java library extension directory.";
        if(MessageDialog.showConfirm(0,0,
				"PDF Renderer is not available!",message+" Would you like Netfitti to download and install it?",
				this)==0) {
			downloadPDFRenderer();
		}
    }

    /**
     * Offers to open a web browser at the download page when the first option is chosen; the
     * location hint is shown only off macOS.
     */
    public void showQTError() {
        String message="<b>Quicktime for Java</b> is not installed.";
        if(!Application.MACOSX) message+=" The file <b><i>QTJava.zip</i></b> should be located in the Java library extension directory.";
        if(MessageDialog.showConfirm(0,0,
				"Quicktime is not available!",message+" Would you like open a web browser to download Quicktime?",
				this)==0) {
			new LaunchURL().launchURL("http://www.apple.com/quicktime/download/");
		}
	}

	/**
	 * Installs the renderer into the first Java extension directory. With "/a:/b" and ":" as the
	 * separator the target is "/a"; a separator at index 0 or no separator uses the whole value. A
	 * file separator and the jar name are appended. An existing download shows a notice; otherwise
	 * the download thread starts with this window as its listener.
	 */
	public void downloadPDFRenderer() {
		File file;
		String javaExtensionDirectoryPath = System.getProperty("java.ext.dirs");
		String seperator = System.getProperty("path.separator");
		String targetPath = null;
		DownloadDataThread downloader=null;
		
		int firstSeperatorIndex = javaExtensionDirectoryPath.indexOf(seperator);
		if (firstSeperatorIndex > 0) 
			targetPath = javaExtensionDirectoryPath.substring(0, firstSeperatorIndex);
		
		if(targetPath == null) 
			targetPath = javaExtensionDirectoryPath;

		seperator = System.getProperty("file.separator");

		if (targetPath.endsWith(seperator) == false) 
			targetPath = targetPath + seperator;

		targetPath =  targetPath + "PDFRenderer.jar";
		file = new File(targetPath);

		try {
			URL url=new URL("https://pdf-renderer.dev.java.net/demos/latest/PDFRenderer.jar");
		
			downloader=new DownloadDataThread(url,file,this);
		
			if(downloader.alreadyDownloaded()) {
					String message="<b>PDF Renderer</b> already installed!";
					if(Application.MACOSX) message+=" It appears that the file <b><i>PDFRenderer.jar</i></b> is already installed in <b><i>/Library/Java/Extensions</i></b>.";
					else message+=" It appears that the file <b><i>PDFRenderer.jar</i></b> is already installed in the Java library extension directory.";
					MessageDialog.showMessage(0, "PDF Renderer already installed!",
					                message+" Please check to make sure it is in the right place and restart Netfitti.",this);
			}
			else downloader.start();
		}
		catch(MalformedURLException e) {
			ErrorDialog.showError(e,"Unable to access PDFRenderer site!");
		}
		catch(IOException ie) {
			ErrorDialog.showError(ie,"Unable to install PDFRenderer!");
		}
	}
	
	/**
	 * Reports success only when the downloaded file exists; nothing is shown otherwise.
	 */
	public void downloadCompleted(File file) {
		if(file!=null && file.exists())
			MessageDialog.showMessage(1, "PDF Renderer successfully installed!",
					                "Please quit <b>Netfitti</b> and restart to open PDF files.",this);
	}
	/**
	 * Download progress is ignored.
	 */
	public void downloadedBytes(int amt) {}

}
