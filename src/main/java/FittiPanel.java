/*
 * Paints a scrolling game view: a centred or tiled background image, the game's own drawing,
 * status overlays picked by the game's status code, and four edge arrows that scroll the view.
 * Backgrounds go through setBackground, which renders into backgrndImg and raises
 * loadingBackground until imageUpdate or the bufferPage argument clears it; getBackgroundImage
 * blocks while that flag is set. In full-screen mode paintComponent renders into the offscreen
 * buffer itself and adds a one-line chat entry; otherwise the superclass paints. Key and mouse
 * handlers change the scroll velocity, chat text, page and zoom settings. Many methods cast
 * itsGame to NetfittiGame, so the game must be of that type.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.KeyEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;

import org.solrono.application.Application;
import org.solrono.application.LaunchURL;
import org.solrono.game.Entity;
import org.solrono.game.EntityVector;
import org.solrono.game.Game;
import org.solrono.game.ScrollingPanel;
import org.solrono.net.game.Player;
import org.solrono.net.game.PlayerVector;

public class FittiPanel extends ScrollingPanel {
  protected Image backgrndImg, tileImg;
  protected EntityVector dragArrows;
  public boolean showAbout = false;
  public boolean repaint = true;
  protected PlayerVector players;
  /**
   * Number of game iterations over which drawTransition fades the veil: at 0 iterations alpha is
   * 128, at 7 it is 128-59=69, at 15 it is 0.
   */
  protected final int transitionDelay = 15;

  protected boolean fullScreen = false;
  protected Rectangle fullScreenChatBnds = null;
  protected boolean typingMessage = false;
  /**
   * Text typed in the full-screen chat line; typedKey sends it through settings.setMessage on
   * Enter and then empties it.
   */
  protected String messageBuffer = "";
  /**
   * Caret blink counter cycling 0..15; the caret is drawn while it is below 10, so it shows for 10
   * of every 16 frames.
   */
  protected int blinkCount = 0;
  protected boolean mouseOverFullScreenChatBnds = false;

  protected Chat chatBubble;

  /**
   * Starts true so that getBackgroundImage waits until a first background has been set and
   * reported complete.
   */
  protected boolean loadingBackground = true;

  public FittiPanel(int x, int y, int width, int height) {
    super(x, y, width, height);
  }
  public FittiPanel(int x, int y, int width, int height, Game itsGame) {
    super(x, y, width, height, itsGame);
  }
  /**
   * Get the current buffered image of the panel
   */
  public BufferedImage getBackgroundImage() {
    // Polls every two seconds until imageUpdate or setBackground clears the flag; an interrupt
    // ends the wait early and returns whatever backgrndImg holds at that moment.
    while (loadingBackground)
      try {Thread.sleep(2000);} catch (InterruptedException e) {return (BufferedImage) backgrndImg;}
    // In tiled mode the single tile is returned rather than the tiled page; a tile that is not
    // already a BufferedImage is copied into a new image of the tile's own size.
    if (((NetfittiGame) itsGame).settings.showBackground == NetfittiSettings.TILEDIMAGE && tileImg != null) {
      if (tileImg instanceof BufferedImage)
        return (BufferedImage) tileImg;
      else {
        BufferedImage bImg = (BufferedImage) createImage(tileImg.getWidth(this), tileImg.getHeight(this));
        bImg.getGraphics().drawImage(tileImg, 0, 0, this);
        return bImg;
      }
    } else
      return (BufferedImage) backgrndImg;
  }
  /**
   * Get the current buffered image of the panel (used for cases where we want to return an image
   * without waiting for it to be completely loaded, which may take a while if downloading)
   */
  public BufferedImage getLoadingBackgroundImage() { return (BufferedImage) backgrndImg; }
  public void setLoadingBackground(boolean loadingBackground) { this.loadingBackground = loadingBackground; }

  public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
    // A finished frame, a complete image and a load error all end the loading state, so a failed
    // image does not leave getBackgroundImage waiting forever.
    if (img == backgrndImg && (infoflags & (ImageObserver.FRAMEBITS | ImageObserver.ALLBITS | ImageObserver.ERROR)) != 0)
      loadingBackground = false;
    return super.imageUpdate(img, infoflags, x, y, width, height);
  }
  public void setBackground(Image newImg, boolean tile, boolean bufferPage) {
    if (newImg == null) return;
    int imgWidth = newImg.getWidth(this);
    int imgHeight = newImg.getHeight(this);
    // A width or height of -1 means the image is not yet known to the observer, so nothing changes.
    if (imgWidth > 0 && imgHeight > 0) {
      // Raised before drawing so drawBackground shows the download percent and veil; it is cleared
      // at once only when bufferPage is true, otherwise imageUpdate clears it when backgrndImg
      // finishes.
      loadingBackground = true;
      if (tile)
        tileImage(imgWidth, imgHeight, newImg);
      else { //centered image
        // For PDF and QTMOVIE backgrounds the buffer takes the image's size; every other centred
        // mode uses the panel's full content size.
        if (itsGame != null && (((NetfittiGame) itsGame).settings.showBackground == NetfittiSettings.PDF || (((NetfittiGame) itsGame).settings.showBackground == NetfittiSettings.QTMOVIE)))
          backgrndImg = createImage(imgWidth, imgHeight); //keep the image's own size
        else
          backgrndImg = createImage(width, height);
        // Component.createImage returns null when the component is not displayable, in which case
        // nothing is drawn.
        if (backgrndImg != null) {
          // Offsets centre against the panel content size; a 400x300 image in an 800x600 panel
          // lands at (200,150), and an image larger than the panel gets negative offsets and is
          // cropped evenly.
          int x = (width-imgWidth)/2;
          int y = (height-imgHeight)/2;
          backgrndImg.getGraphics().drawImage(newImg, x, y, this);
        }
      }
      if (bufferPage) loadingBackground = false;
      repaint = true;
      revalidate();
    }
  }
  /**
   * Changes the scrollable content size, optionally resizes the game to match, and pulls the
   * visible origin back inside. With width dropping to 1000, visible.x of 1200 and visible.width
   * of 640, x becomes 360; if the content is narrower than the view, x ends at 0.
   */
  public synchronized void setMaxSize(int width, int height) {
    this.width = width; this.height = height;
    if (itsGame != null && adjustGameBounds) itsGame.setBounds(width, height);
    if (visible.x >= this.width) visible.x = this.width-visible.width;
    if (visible.x < 0) visible.x = 0;
    if (visible.y >= this.height) visible.y = this.height-visible.height;
    if (visible.y < 0) visible.y = 0;
    // Dropping the buffer makes paintComponent build a new one at the new size on its next
    // full-screen pass.
    offscreen = null;
  }
  public void setBounds(int x, int y, int width, int height) {
    super.setBounds(x, y, width, height);
    // Arrow positions are computed from the visible size, so arrows that already exist are rebuilt
    // after a resize; they are still created lazily when none exist.
    if (dragArrows != null)
      dragArrows = createDragArrows();
  }
  public Image getPanelImage() { return offscreenImg; }
  public synchronized void setRepaint(boolean repaint) { this.repaint = repaint; }
  /**
   * True while the view scrolls in either axis or while a repaint has been requested.
   */
  public synchronized boolean needsRepaint() { return vx != 0 || vy != 0 || repaint; }
  /**
   * Keeps the tile for getBackgroundImage and fills a panel-sized buffer with copies of it. A
   * 600-pixel-high panel and a 256-pixel tile give ceil(2.34)=3 rows, the last one clipped by the
   * buffer edge.
   */
  public void tileImage(int tileWidth, int tileHeight, Image tileImg) {
    this.tileImg = tileImg;
    backgrndImg = createImage(width, height);
    Graphics g = backgrndImg.getGraphics();
    int rows = (int) Math.ceil(((float) height)/tileHeight);
    int cols = (int) Math.ceil(((float) width)/tileWidth);
    for (int row = 0; row < rows; row++)
      for (int col = 0; col < cols; col++)
        g.drawImage(this.tileImg, col*tileWidth, row*tileHeight, this);
  }
  public synchronized void paintComponent(Graphics g) {
    if (!fullScreen)
      super.paintComponent(g);
    else {
      if (renderHints != null)
        ((Graphics2D) g).setRenderingHints(renderHints);
      // The caller's clip is saved here and restored at the end, so the clip set for the visible
      // window does not leak into later drawing.
      Shape s = g.getClip();
      g.setClip(offset.width, offset.height, visible.width, visible.height);
      // Advances scrolling by one step before the frame is built, so background and game are drawn
      // at the new position.
      move(1.0);
      if (offscreen == null) createOffscreen();
      if (offscreen != null) {
        if (renderHints != null)
          ((Graphics2D) offscreen).setRenderingHints(renderHints);
        // The background and game are drawn into the offscreen buffer in content coordinates, then
        // only the visible.x/visible.y window of it is copied to the screen at the panel offset.
        drawBackground(offscreen);
        if (itsGame != null) itsGame.draw(offscreen, this);
        g.drawImage(offscreenImg, offset.width, offset.height, offset.width+visible.width, offset.height+visible.height, visible.x, visible.y, visible.x+visible.width, visible.y+visible.height, this);
      }
      // Status overlays are drawn straight onto the screen graphics after the copy, so they stay
      // fixed while the content scrolls.
      drawTextInfo(g);
      g.setClip(s);
    }
  }
  public synchronized void drawBackground(Graphics g) {
    drawBackground(g, visible.x, visible.y);
  }
  /**
   * Copies the part of backgrndImg at the visible origin into the target at (x,y). With no image,
   * or with showBackground set to NONE, the area is filled with backgroundColor instead, restoring
   * the previous colour afterwards; a null game still shows the image.
   */
  public synchronized void drawBackground(Graphics g, int x, int y) {
    if (backgrndImg != null &&
      (itsGame == null || ((NetfittiGame) itsGame).settings.showBackground != NetfittiSettings.NONE))
      g.drawImage(backgrndImg, x, y,
        x+visible.width, y+visible.height,
        visible.x, visible.y,
        visible.x+visible.width, visible.y+visible.height,
        this);
    else {
      Color c = g.getColor();
      g.setColor(backgroundColor);
      g.fillRect(x, y, visible.width, visible.height);
      g.setColor(c);
    }

    // While a background is loading, the download percent and a translucent veil are drawn over
    // it.
    if (loadingBackground) {
      drawLoadingBackgroundInfo(g);
      drawTransparentScreen(g);
    }
  }
  public synchronized void drawTransition(Graphics g) {
    Color c = g.getColor();
    g.setColor(backgroundColor);
    // The alpha falls linearly from 128 to 0 as the game's iteration count goes from 0 to
    // transitionDelay.
    drawTransparentScreen(g, 128-(int)(128*((double)(((NetfittiGame) itsGame).getIterations())/transitionDelay)));
    g.setColor(c);
  }
  public synchronized void drawTextInfo(Graphics g) {
    if (itsGame != null) {
      // Status -1 shows the disabled screen, 0 a veil with loading text, 1 and 3 a veil (3 also
      // the player scores), 2 and 4 nothing, 5 the paused text, and any other value the game's own
      // message centred in the view.
      switch (itsGame.getStatus()) {
        case -1 : drawDisabledInfo(g);
                  break;
        case 0 : drawTransparentScreen(g);
                 drawLoadingInfo(g);
                 break;
        case 1 : drawTransparentScreen(g);
                 break;
        case 2 :
        case 4 : break;
        case 3 : drawTransparentScreen(g);
                 drawCompletedInfo(g);
                 break;
        case 5 : drawPausedInfo(g);
                 break;
        default : Game.drawMessage(g, itsGame.getMessage(), visible.width/2, visible.height/2);
      }
    } else
      drawLoadingInfo(g);
    // Arrows are shown only in status 2; they are built on first need, and each one marked visible
    // by fixToBounds is drawn at the panel offset.
    if (itsGame != null && itsGame.getStatus() == 2) {
      if (dragArrows == null) dragArrows = createDragArrows();
      for (int i = 0; i < dragArrows.size(); i++)
        if (((Entity) dragArrows.get(i)).isVisible())
          ((Entity) dragArrows.get(i)).draw(g, null, offset.width, offset.height);
    }
  }
  /**
   * Veils the whole content size from the origin in backgroundColor, unlike the overload below,
   * which covers only the visible window at the offset with a given alpha.
   */
  public void drawTransparentScreen(Graphics g) {
    Color c = g.getColor();
    g.setColor(backgroundColor);
    Game.drawTransparentRect(g, 0, 0, this.width, this.height);
    g.setColor(c);
  }
  public void drawTransparentScreen(Graphics g, int alpha) {
    Game.drawTransparentRect(g, alpha, offset.width, offset.height, visible.width, visible.height);
  }
  public void drawLoadingInfo(Graphics g) {
    // The percent appears only while the client reports a non-negative byte count; 3000 of 12000
    // bytes shows 25.
    drawLoadingInfo(g, "Loading");
    if (itsGame != null && ((NetfittiGame) itsGame).settings.client != null
        && ((NetfittiClient) ((NetfittiGame) itsGame).settings.client).numBytesRead >= 0) {
      int total = ((NetfittiClient) ((NetfittiGame) itsGame).settings.client).loadingDataSize;
      int amount = ((NetfittiClient) ((NetfittiGame) itsGame).settings.client).numBytesRead;
      // A zero total would make the ratio infinite or undefined, so no percent is drawn.
      if (total == 0) return;
      amount = (int) (100*(((float) amount) / total));
      drawLoadingPercent(g, amount, visible.width/2, visible.height/2+36);
    }
  }
  public void drawLoadingBackgroundInfo(Graphics g) {
    // Only a Pdf or QTMovie background object that reports it is downloading gets a percent; a
    // fraction of 0.42 shows 42.
    if ((((NetfittiGame) itsGame).settings.backgroundObject instanceof Pdf) && ((Pdf) ((NetfittiGame) itsGame).settings.backgroundObject).isDownloading()) {
      int amount = (int) (100*((Pdf) ((NetfittiGame) itsGame).settings.backgroundObject).getFractionDownloaded());
      drawLoadingPercent(g, amount, visible.width/2, visible.height/2);
    } else if ((((NetfittiGame) itsGame).settings.backgroundObject instanceof QTMovie) && ((QTMovie) ((NetfittiGame) itsGame).settings.backgroundObject).isDownloading()) {
      int amount = (int) (100*((QTMovie) ((NetfittiGame) itsGame).settings.backgroundObject).getFractionDownloaded());
      drawLoadingPercent(g, amount, visible.width/2, visible.height/2);
    }
  }
  /**
   * Each 4 units of this counter add one dot after the loading text; a value of 9 gives two dots.
   */
  public int loadingTimeIndex = 0;
  public void drawLoadingInfo(Graphics g, String s) {
    String additional = "";
    int divisor = 4;
    for (int i = 0; i < loadingTimeIndex/divisor; i++)
      additional += ".";
    Rectangle2D bnds = Game.drawMessage(g, s, new Font("Serif", Font.BOLD, 36), visible.width/2+offset.width, visible.height/2+offset.height);
    // The dots start 2 pixels past the right edge of the centred text, found from the bounds
    // drawMessage returns for it.
    int x = (int) (bnds.getWidth()/2+visible.width/2+offset.width)+2;
    Game.drawMessage(g, additional, new Font("Serif", Font.BOLD, 36), x, visible.height/2+offset.height, 6);
  }
  public void drawLoadingPercent(Graphics g, float amount, int x, int y) {
    Color c = g.getColor();
    g.setColor(Color.gray);
    // Nothing is drawn when the settings have no client; the amount is truncated, so 99.9 shows as
    // 99.
    if (((NetfittiGame) itsGame).settings.client == null) return;
    Game.drawMessage(g, ((int) amount)+"%", new Font("Serif", Font.BOLD, 24), x+offset.width, y+offset.height);
    g.setColor(c);
  }
  public void drawAboutInfo(Graphics g) {
    // The three header lines stack from 48 pixels below the top, 30, 20 and 16 pixels apart; the
    // registration line is then pinned 48 pixels above the bottom of the view.
    int cx = visible.width/2+offset.width;
    int cy = 48+offset.height;
    Color c = g.getColor();
    g.setColor(Color.red);
    Game.drawMessage(g, "Netfitti " + Application.version, new Font("Serif", Font.BOLD, 30), cx, cy);
    cy += 30;
    Game.drawMessage(g, "Art/Design/Programming:", new Font("Serif", Font.BOLD, 20), cx, cy);
    cy += 20;
    Game.drawMessage(g, "Dana Whitcombe", new Font("Serif", Font.PLAIN, 16), cx, cy);
    cy += 16;
    String name = Application.getRegistrationName();
    String regStatus;
    // An empty or null registration name counts as unregistered.
    if (name == null || name.equals(""))
      regStatus = "Unregistered Version. Please support development of this application and register!";
    else
      regStatus = "Registered to: "+Application.getRegistrationName();
    cy = offset.height+visible.height-48;
    Game.drawMessage(g, regStatus, new Font("Serif", Font.PLAIN, 16), cx, cy);
    g.setColor(c);
  }
  public void drawDisabledInfo(Graphics g) {
    int x = visible.width/2+offset.width;
    int y = visible.height/2+offset.height;
    if (showAbout) drawAboutInfo(g);
    Game.drawMessage(g, "Game Temporarily Disabled", x, y);
    y += 36;
    Game.drawMessage(g, "Please wait for the next game", new Font("Serif", Font.PLAIN, 16), x, y);
    y += 36;
    String registrationName = Application.getRegistrationName();
    // The registration prompt shows when no name is registered or the settings report a duplicate
    // registration. Under web start it invites a click, which clickedMouse turns into opening the
    // registration path; otherwise the path itself is printed.
    if (registrationName == null || registrationName.equals("") || ((NetfittiGame) itsGame).settings.getDupReg()) {
      Game.drawMessage(g, "While you're waiting, why not register?", new Font("Serif", Font.ITALIC, 16), x, y);
      y += 16;
      if (Application.WEBSTART)
        Game.drawMessage(g, "Click to register online...", new Font("Serif", Font.PLAIN, 16), x, y);
      else
        Game.drawMessage(g, Netfitti.registerPath, new Font("Serif", Font.PLAIN, 16), x, y);
    }
  }
  public synchronized void drawPausedInfo(Graphics g) {
    if (showAbout) drawAboutInfo(g);
    Game.drawMessage(g, "Paused", offset.width+visible.width/2, offset.height+visible.height/2);
    // The second line depends on the role: the server is told to press space, a client with a
    // connection is told to wait, and one with neither is told it is disconnected.
    if (((NetfittiGame) itsGame).settings.isServer)
      Game.drawMessage(g, "Press the space bar to continue", new Font("Serif", Font.PLAIN, 16), offset.width+visible.width/2, offset.height+visible.height/2+36);
    else if (((NetfittiGame) itsGame).settings.client != null)
      Game.drawMessage(g, "Please wait for the server side to unpause", new Font("Serif", Font.PLAIN, 16), offset.width+visible.width/2, offset.height+visible.height/2+36);
    else
      Game.drawMessage(g, "Disconnected from server", new Font("Serif", Font.PLAIN, 16), offset.width+visible.width/2, offset.height+visible.height/2+36);
  }
  public synchronized void drawCompletedInfo(Graphics g) {
    int x = visible.width/2+offset.width;
    int y = visible.height/2+offset.height;
    // The shared game background colour is cleared while the scores are drawn and restored at the
    // end, so later drawing keeps its colour.
    Color c = Game.getBackgroundColor();
    Game.setBackgroundColor(null);
    // A client refreshes the player list from the settings each time; without a client the list
    // last stored in players is drawn.
    if (((NetfittiGame) itsGame).settings.client != null) //get player info from the client
      players = ((NetfittiGame) itsGame).getSettings().players;
    y += 16;
    y = drawPlayerInfo(g, x, y);
    y += 16;
    if (!((NetfittiGame) itsGame).getSettings().isServer) {
      if (((NetfittiGame) itsGame).settings.client != null)
        Game.drawMessage(g, "Waiting for server", new Font("Serif", Font.PLAIN, 16), x, y);
      else
        Game.drawMessage(g, "Disconnected from server", new Font("Serif", Font.PLAIN, 16), x, y);
    }
    Game.setBackgroundColor(c);
  }
  /**
   * Draws one name-and-score line per player, 16 pixels apart, and returns the y below the last
   * line; a null list returns y unchanged.
   */
  protected int drawPlayerInfo(Graphics g, int x, int y) {
    if (players != null)
      for (int i = 0; i < players.size(); i++) {
        Player p = (Player) players.get(i);
        Game.drawMessage(g, p.getName()+": "+p.getScore(), new Font("Serif", Font.PLAIN, 16), x, y);
        y += 16;
      }
    return y;
  }
  public int drawMessageBuffer(Graphics g, int x, int y, int width, int lineHeight, int align) {
    // An align of 4 becomes 3 for the drawn text; every other value becomes 1.
    int newalign = align == 4 ? 3 : 1;
    if (typingMessage) { //draw text entry
      Font f = new Font("Serif", Font.PLAIN, 12);
      if (blinkCount < 10)
        Game.drawMessage(g, "|", f, x+width+2, y, newalign);
      blinkCount++;
      if (blinkCount >= 16) blinkCount = 0;
      // The typed text is trimmed to fit the width and drawn ending at x+width, with the caret 2
      // pixels past that edge.
      String s = Game.trim(messageBuffer, g, f, width);
      Game.drawMessage(g, s, f, x+width, y, newalign);
    } else {
      // The chat bubble comes from the game's factory index 1, is built once, and is enabled only
      // while the mouse is over the chat bounds.
      if (chatBubble == null && itsGame != null)
        chatBubble = (Chat) ((NetfittiGame) itsGame).create(1);
      if (chatBubble != null) {
        chatBubble.place(x+width-4, y+6);
        chatBubble.setEnabled(mouseOverFullScreenChatBnds);
        chatBubble.draw(g, null);
      }
    }
    // The returned y is 14 pixels lower whichever branch ran, so callers can lay out the next
    // line.
    y += 14;
    return y;
  }
  /**
   * Builds one Arrow per edge from the game's factory index 0, using direction codes 0, 2, 4 and 6
   * and storing each at index code/2: 0 top, 1 right, 2 bottom, 3 left, the order setScrollingAt,
   * fixToBounds and setScrolling rely on.
   */
  public synchronized EntityVector createDragArrows() {
    EntityVector arrows = new EntityVector();
    for (int i = 0; i < 7; i += 2) {
      Arrow arrow = (Arrow) ((NetfittiGame) itsGame).create(0);
      double arrowx = 0, arrowy = 0;
      switch (i) {
        case 0 : //top arrow
          // Offsets are measured from the view centre and then shifted back at placement; with a
          // 480-high view and a 32-high arrow the top arrow lands at y=32-240+240=32.
          arrowy = arrow.getHeight()-visible.height/2;
          break;
        case 2 : //right arrow
          arrowx = visible.width/2-arrow.getWidth();
          break;
        case 4 : //bottom arrow
          arrowy = visible.height/2-arrow.getHeight();
          break;
        case 6 : //left arrow
          arrowx = arrow.getWidth()-visible.width/2;
          break;
      }
      arrow.place(arrowx+visible.width/2, arrowy+visible.height/2);
      arrow.setDirection(i);
      arrows.add(i/2, arrow);
      // New arrows start hidden and unhighlighted; fixToBounds makes them visible and mouse
      // movement or scrolling enables them.
      arrow.setVisible(false);
      arrow.setEnabled(false);
    }
    return arrows;
  }
  /**
   * Clamps the visible origin to the content and shows every arrow except the ones pointing at an
   * edge already reached; returns true when any edge was hit.
   */
  public boolean fixToBounds() {
    boolean outsideBounds = false;
    if (dragArrows != null)
      for (int i = 0; i < dragArrows.size(); i++)
        ((Entity) dragArrows.get(i)).setVisible(true);
    if (visible.x <= 0) {
      visible.x = 0; outsideBounds = true;
      if (dragArrows != null)
        ((Entity) dragArrows.get(3)).setVisible(false);
    }
    if (visible.y <= 0) {
      visible.y = 0; outsideBounds = true;
      if (dragArrows != null)
        ((Entity) dragArrows.get(0)).setVisible(false);
    }
    if (visible.x >= this.width-visible.width) {
      // When the content is narrower than the view this value is zero or negative, for example
      // 500-640=-140, so the left arrow is hidden as well; the same holds vertically at 406.
      visible.x = this.width-visible.width;
      outsideBounds = true;
      if (dragArrows != null) {
        ((Entity) dragArrows.get(1)).setVisible(false);
        if (visible.x <= 0)
          ((Entity) dragArrows.get(3)).setVisible(false);
      }
    }
    if (visible.y >= this.height-visible.height) {
      visible.y = this.height-visible.height; outsideBounds = true;
      if (dragArrows != null) {
        ((Entity) dragArrows.get(2)).setVisible(false);
        if (visible.y <= 0)
          ((Entity) dragArrows.get(0)).setVisible(false);
      }
    }
    return outsideBounds;
  }
  /**
   * Entering or leaving full screen resets the view to the top-left corner; leaving also drops the
   * chat bounds so clicks and hovers no longer hit them.
   */
  public void setFullScreen(boolean fullScreen) {
    this.fullScreen = fullScreen;
    if (!this.fullScreen)
      this.fullScreenChatBnds = null;
    visible.x = visible.y = 0;
  }
  public void setFullScreenChatBnds(Rectangle fullScreenChatBnds) { this.fullScreenChatBnds = fullScreenChatBnds; }
  /**
   * All four arrows are dimmed and then only those matching the current velocity signs are
   * enabled; vx>0 lights the right arrow and vy<0 the top one.
   */
  public void setScrolling(boolean scrolling) {
    super.setScrolling(scrolling);
    if (dragArrows == null) return;
    for (int i = 0; i < 4; i++)
      ((Arrow) dragArrows.get(i)).setEnabled(false);
    if (this.scrolling) {
      if (vx > 0)
        ((Arrow) dragArrows.get(1)).setEnabled(true);
      else if (vx < 0)
        ((Arrow) dragArrows.get(3)).setEnabled(true);
      if (vy > 0)
        ((Arrow) dragArrows.get(2)).setEnabled(true);
      else if (vy < 0)
        ((Arrow) dragArrows.get(0)).setEnabled(true);
    }
  }
  public synchronized boolean pressedKey(int key) {
    // While typing in full screen, space is refused here and backspace deletes the last typed
    // character before the superclass sees the key.
    if (fullScreen && key == KeyEvent.VK_SPACE && typingMessage)
      return false;
    else if (fullScreen && key == KeyEvent.VK_BACK_SPACE && typingMessage) {
      if (messageBuffer.length() > 0)
        messageBuffer = messageBuffer.substring(0, messageBuffer.length()-1);
      return true;
    }
    if (super.pressedKey(key)) return true;
    NetfittiSettings settings = ((NetfittiGame) itsGame).settings;
    switch (key) {
      // Z and A act only on a PDF background with pages, multiplying or dividing the zoom by 1.1
      // (1.0 becomes 1.1 or about 0.909) within fixed limits, then reapplying the screen settings
      // so the page is redrawn.
      case KeyEvent.VK_Z : if (settings.showBackground == NetfittiSettings.PDF && settings.numPages != 0) {
        settings.zoom *= 1.1;
        if (settings.zoom > 2.14) settings.zoom = 2.1435888 ;
        settings.setScreenSettings(settings.width, settings.height, settings.showBackground, settings.backgroundLocation, settings.pageNum, settings.numPages);
      } else return false;
      break;
      case KeyEvent.VK_A : if (settings.showBackground == NetfittiSettings.PDF && settings.numPages != 0) {
        settings.zoom /= 1.1;
        if (settings.zoom < .23) settings.zoom = .23939205;
        settings.setScreenSettings(settings.width, settings.height, settings.showBackground, settings.backgroundLocation, settings.pageNum, settings.numPages);
      } else return false;
      break;
      // Escape leaves full screen when active; otherwise it enters full screen only when the
      // MACOSX flag is set, and is refused elsewhere.
      case KeyEvent.VK_ESCAPE : if (NetfittiWindow.frontWindow.fullscreen) {
        NetfittiWindow.frontWindow.restoreScreen();
      } else if (Application.MACOSX) {
        NetfittiWindow.frontWindow.setupFullScreen();
      } else return false;
      break;
      case KeyEvent.VK_F1 :
        if (NetfittiWindow.frontWindow.fullscreen) {
          NetfittiWindow.frontWindow.restoreScreen();
        } else {
          NetfittiWindow.frontWindow.setupFullScreen();
        }
      break;
      case KeyEvent.VK_F3 :
        Netfitti.WEBPAGEENABLED = !Netfitti.WEBPAGEENABLED;
      break;
      case KeyEvent.VK_F2 :
        // F2 toggles chat typing only in full screen, but the key counts as handled either way.
        if (fullScreen) {
          typingMessage = !typingMessage;
        }
      break;
      case KeyEvent.VK_BACK_SPACE :
        if (messageBuffer.length() > 0)
          messageBuffer = messageBuffer.substring(0, messageBuffer.length()-1);
      break;
      default : return false;
    }
    return true;
  }
  public synchronized boolean releasedKey(int key) {
    // Releasing space clears the about text, except while typing in full screen, where space
    // belongs to the message.
    if (fullScreen && key == KeyEvent.VK_SPACE && typingMessage)
      return false;
    if (key == KeyEvent.VK_SPACE)
      showAbout = false;
    if (super.releasedKey(key)) return true;
    return false;
  }
  public synchronized boolean typedKey(int key) {
    // The superclass gets the first chance; then full-screen typing, then the game's own handler,
    // then page keys.
    if (super.typedKey(key)) return true;
    if (fullScreen && typingMessage) {
      switch (key) {
        case KeyEvent.VK_ENTER :
          ((NetfittiGame) itsGame).getSettings().setMessage(messageBuffer);
          messageBuffer = "";
        break;
        // Backspace is ignored here because pressedKey already removed the character.
        case KeyEvent.VK_BACK_SPACE : break;
        default :
          if (key != KeyEvent.CHAR_UNDEFINED)
            messageBuffer += (char) key;
          else
            return false;
      }
    } else if (((NetfittiGame) itsGame).keyTyped(key))
      return true;
    else {
      NetfittiSettings settings = ((NetfittiGame) itsGame).settings;
      switch (key) {
        case KeyEvent.VK_EQUALS :
        case KeyEvent.VK_MINUS :
        case KeyEvent.VK_F1 :
          // The page keys act only on PDF or QTMOVIE backgrounds with pages, refusing the key
          // otherwise.
          if (settings.showBackground != NetfittiSettings.PDF &&
              settings.showBackground != NetfittiSettings.QTMOVIE)
            return false;
          if (settings.numPages != 0) {
            int pageNum = settings.pageNum;
            if (key == KeyEvent.VK_MINUS)
              pageNum--;
            else
              pageNum++;
            // Paging wraps: with 5 pages, stepping forward from page 4 gives 0 and stepping back
            // from 0 gives 4.
            if (pageNum >= settings.numPages)
              pageNum = 0;
            else if (pageNum < 0)
              pageNum = settings.numPages-1;
            // A client sends the new page through its connection; without one the local settings
            // change directly.
            if (settings.client != null) {
              ((NetfittiClient) settings.client).setScreenSettings(settings.width, settings.height, settings.showBackground, settings.backgroundLocation, pageNum, settings.numPages);
            } else {
              settings.setScreenSettings(settings.width, settings.height, settings.showBackground, settings.backgroundLocation, pageNum, settings.numPages);
            }
          } else
            return false;
          break;
        case KeyEvent.VK_A :
        case KeyEvent.VK_Z :
        // A, Z and every other key fall through and count as handled.
        default :
          break;
      }
    }
    return true;
  }
  public synchronized boolean pressedMouse(int x, int y) {
    // Takes keyboard focus and stores the press point before anything else; a press on an arrow
    // starts scrolling and is not passed to the superclass.
    requestFocusInWindow();
    prevX = x; prevY = y;
    int arrow = getArrowIndexAt(x, y);
    if (arrow >= 0) {
      setScrollingAt(arrow);
      return true;
    }
    return super.pressedMouse(x, y);
  }
  public synchronized boolean clickedMouse(int x, int y, int numClicks) {
    if (fullScreen) {
      // Click points are shifted by the panel offset before testing the chat bounds; a click
      // inside starts typing and any other full-screen click stops it.
      if (fullScreenChatBnds != null && fullScreenChatBnds.contains(x+offset.width, y+offset.height)) {
        typingMessage = true;
        return true;
      } else
        typingMessage = false;
    }
    if (itsGame != null) {
      switch (itsGame.getStatus()) {
        case -1 :
        case 4 : //launch registration site
          String registrationName = Application.getRegistrationName();
          // In status -1 or 4 a click opens the registration path, but only under web start and
          // only when no name is registered or a duplicate registration is reported.
          if (Application.WEBSTART && (registrationName == null || registrationName.equals("") || ((NetfittiGame) itsGame).settings.getDupReg()))
            launch(Netfitti.registerPath);
          break;
        default: break;
      }
      return super.clickedMouse(x, y, numClicks);
    } else
      return super.clickedMouse(x, y, numClicks);
  }
  protected void launch(String url) {
    // Full screen is left before the URL is opened.
    if (fullScreen)
      NetfittiWindow.frontWindow.restoreScreen();
    LaunchURL launcher = new LaunchURL();
    launcher.launchURL(url);
  }
  public synchronized boolean movedMouse(int x, int y) {
    // During auto-scroll no arrow or chat hover handling happens.
    if (autoScroll) return super.movedMouse(x, y);
    int arrow = getArrowIndexAt(x, y);
    if (arrow >= 0) {
      ((Arrow) dragArrows.get(arrow)).setEnabled(true);
      repaint = true;
      return true;
    } else if (fullScreen && fullScreenChatBnds != null && fullScreenChatBnds.contains(x+offset.width, y+offset.height)) {
      mouseOverFullScreenChatBnds = true;
      repaint = true;
      return true;
    } else if (fullScreen) {
      mouseOverFullScreenChatBnds = false;
    }
    // Any arrow still lit is dimmed, and a repaint is requested only when one actually changed.
    if (dragArrows != null)
      for (int i = 0; i < 4; i++)
        if (((Arrow) dragArrows.get(i)).getEnabled()) {
          ((Arrow) dragArrows.get(i)).setEnabled(false);
          repaint = true;
        }
    return super.movedMouse(x, y);
  }
  protected void setScrollingAt(int arrow) {
    // Only one axis is set per arrow, so a press on the right arrow keeps any vertical velocity
    // already present.
    if (arrow >= 0) {
      switch (arrow) {
        case 0 : vy = -vmag; break; //top
        case 1 : vx = vmag; break; //right
        case 2 : vy = vmag; break; //bottom
        case 3 : vx = -vmag; break; //left
      }
      setScrolling(true);
    }
  }
  /**
   * Returns the index of the arrow under (x,y), the highest matching index winning, or -1 when
   * none matches or no arrows exist yet.
   */
  protected int getArrowIndexAt(int x, int y) {
    int arrow = -1;
    if (dragArrows != null)
      for (int i = 0; i < dragArrows.size(); i++)
        if (((Entity) dragArrows.get(i)).clickedInside(x, y))
          arrow = i;
    return arrow;
  }
  /**
   * Formats milliseconds as zero-padded minutes and seconds; 125000 gives 2 minutes and 5 seconds,
   * "02:05". Minutes are not capped, so 6000000 gives "100:00".
   */
  public static String getTimeString(long time) {
    int mins = (int) (time/(1000*60));
    int rem = (int) ((time-mins*1000*60)/1000);
    String displayTime = "";
    if (mins < 10) displayTime += "0";
    displayTime += mins+":";
    if (rem < 10) displayTime += "0";
    displayTime += rem;
    return displayTime;
  }
  public synchronized boolean draggedMouse(int x, int y) { //x, y are relative to panel, not visible rectangle
    // Adds the visible origin to turn panel coordinates into content coordinates; a drag is
    // consumed even when the game refuses input, and returns false only when there is no game or
    // input propagation is off.
    if (itsGame != null && propagateInputEvents) {
      if (itsGame.acceptsInput())
        return itsGame.drag(x+visible.x, y+visible.y);
      else
        return true;
    } else
      return false;
  }
}
