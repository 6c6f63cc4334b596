/*
 * Decodes text commands for the drawing game and applies them to the settings, game or client.
 * processCommand picks a handler by numeric range: security from 200, data from 100, action from
 * 22, player from 19 plus 14, and the superclass for everything else. Each handler reads
 * space-separated tokens from one Scanner in a fixed order and calls NetfittiSettings,
 * NetfittiGame or NetfittiClient. The static helpers write images and single pixel rows as text,
 * with colors in radix 36 and at most 128 pixels per row. The two flush methods read binary data
 * from a DataInputStream and throw it away.
 */
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.IOException;

import org.solrono.doc.Scanner;
import org.solrono.game.EntityVector;
import org.solrono.game.Game;
import org.solrono.net.game.GameProtocol;
import org.solrono.net.game.GameSettings;

/**
 * A client/server communications protocol class enumerating client-side requests and
 * server-side responses, and processing this data for the game Netfitti.
 */
public class NetfittiProtocol extends GameProtocol {
  /*
   * *** Player commands *
   */
  /**
   * A command that handles the loading of a saved game. 
   */
  public static final int NETFITTIPLAYERCOMMANDS = 19;
  /**
   * Player commands begin here, so LOADGAME has the same value as NETFITTIPLAYERCOMMANDS, the
   * lower bound of the player range in processCommand.
   */
  public static final int LOADGAME = 19;
  /**
   * A command that starts a game.
   */
  public static final int RUNGAME = 20;
  /**
   * A command that issues a request to update the game screen settings.
   */
  public static final int SETSCREENSETTINGS = 21;
  
  /*
   * *** Server/client shared game action commands *
   */
  public static final int NETFITTIACTIONCOMMANDS = 22;
  /**
   * The action numbers are not contiguous: they run from 22 to 32 and from 41 to 50.
   * processCommand only tests the lower bound, so any value from 22 to 99 goes to
   * processActionCommand, and numbers without a case there go on to the superclass.
   */
  public static final int ADDDATAPOINTTOSHAPE = 22;
  public static final int REMOVEDATAPOINTFROMSHAPE = 47;
  public static final int PLACESHAPE = 23;
  public static final int ADDSHAPE = 24;
  public static final int REMOVESHAPE = 25;
  public static final int TRANSLOCATESHAPE = 46;
  public static final int SETSHAPECOLOR = 26;
  public static final int SETSHAPERADIUS = 27;
  public static final int SETSHAPEALPHA = 28;
  public static final int SETSHAPEDIMENSIONS = 48;
  public static final int SETIMAGESHAPEDIMENSIONS = 49;
  public static final int SETSHAPESOURCE = 50;
  public static final int SETBRUSHCOLOR = 29;
  public static final int SETBRUSHRADIUS = 30;
  public static final int SETBRUSHALPHA = 31;
  /**
   * A command that marks the game as completed.
   */
  public static final int COMPLETED = 32;
  
  public static final int MOVESHAPE = 41;
  public static final int BRINGSHAPESTOFRONT = 42;
  public static final int SENDSHAPESTOBACK = 43;
  public static final int ADDSHAPEVECTOR = 44;
  public static final int ALIGNSHAPES = 45;
  /**
   * Equals SETSHAPESOURCE, the highest action value.
   */
  public static final int LASTNETFITTIACTIONCOMMAND = 50;
    
  /*
   * *** Data commands *
   */
  public static final int DATACOMMANDS = 100;
  /**
   * REQUESTALL has the same value as DATACOMMANDS, the base that the data range test in
   * processCommand compares against.
   */
  public static final int REQUESTALL = 100;
  public static final int REQUESTSCREENSETTINGS = 101;
  public static final int REQUESTSHAPESVECTOR = 102;
  public static final int SHAPESVECTOR = 103;
  public static final int REQUESTIMAGE = 105;
  public static final int IMAGE = 106;
  public static final int IMAGEBLOCK = 107;
  public static final int DATASIZE = 108;
  public static final int REQUESTIMAGESHAPE = 109;
  public static final int IMAGESHAPEDATA = 110;
  public static final int IMAGESHAPEBLOCK = 111;
  
  /*
   * *** Security-oriented commands *
   */
  public static final int SECURITYCOMMANDS = 200;
  /**
   * Any command of 200 or more counts as a security command, so these two values are the only ones
   * with their own case.
   */
  public static final int REQUESTPASSWORD = 200;
  public static final int PASSWORD = 201;
  
  /** Largest number of pixels to send in 1 line of data. */
  public static final int MAXBLOCKWIDTH = 128;
  /** Minimum number of same color pixels in a row to use repeat format. */
  public static final int MINREPEATS = 8;
  
  /**
   * Small type codes from 0 to 7. They are separate from the command numbers and processCommand
   * never compares against them.
   */
  public static final int SPRAYCAN = 0;
  public static final int TEXT = 1;
  public static final int IMAGESHAPE = 2;
  public static final int SELECTOR = 3;
  public static final int RECTANGLESHAPE = 4;
  public static final int OVALSHAPE = 5;
  public static final int RECTANGLEOUTLINESHAPE = 6;
  public static final int OVALOUTLINESHAPE = 7;
  
  /**
   * @see GameProtocol#processCommand(int, String, GameSettings, org.solrono.game.Game) 
   */
  public boolean processCommand(int command, String str, GameSettings settings, Game game) {
    // One Scanner is built for the whole payload and passed to the chosen handler, which reads
    // tokens from it in order. The superclass fallback gets the raw string instead.
    Scanner scanner = new Scanner(str, " \n", true);
    
    if(command == 0) { // no command
      return false;
    }
    // The tests go from the highest base down because the ranges are open-ended upward. For
    // example, 201 would also pass the test against 100 if that came first.
    if(command >= SECURITYCOMMANDS) { // security command
      return processSecurityCommand(command, scanner, (NetfittiSettings) settings, 
                                    (NetfittiGame) game);
    }
    else if(command >= DATACOMMANDS) { // data command
      return processDataCommand(command, scanner, (NetfittiSettings) settings, 
                                (NetfittiGame) game);
    }
    else if(command >= ADDDATAPOINTTOSHAPE) { // action command
      return processActionCommand(command, scanner, game);
    }
    else if((command >= NETFITTIPLAYERCOMMANDS) || (command == 14)) { // player command (14 = start play)
      return processPlayerCommand(command, scanner, settings, game);
    }
    else {
      return super.processCommand(command, str, settings, game); // general command
    }
  }
  
  /**
   * @see GameProtocol#processPlayerCommand(int, Scanner, GameSettings, Game)
   */
  public boolean processPlayerCommand(int command, Scanner scanner, GameSettings settings,
                                      Game game)
    throws IndexOutOfBoundsException, NumberFormatException {
    // A null settings object returns false, while a null game in processActionCommand returns
    // true.
    if(settings == null)
      return false;
    switch(command) {
      case 14: { // start play
        // The start-play payload is a string followed by a long seed, read in that order.
        String str = scanner.readString();
        long gameseed = scanner.readLong();
        ((NetfittiSettings) settings).startPlay(str, gameseed);
        return true;
      }
      case LOADGAME: {
        String gameName = scanner.readString();
        // width and height are read but not used
        scanner.readInt();
        scanner.readInt();
        
        ((NetfittiSettings) settings).loadGame(gameName);
        return true;
      }
      // Returns true even when there is no game to run.
      case RUNGAME:
        if(game != null)
          game.run();
        return true;
      case SETSCREENSETTINGS: {
        // Tokens must arrive in this order: width, height, background flag, background location,
        // page number, page count.
        int width = scanner.readInt();
        int height = scanner.readInt();
        int showBackground = scanner.readInt();
        String backgroundLocation = scanner.readString();
        int pageNum = scanner.readInt();
        int numPages = scanner.readInt();
        
        ((NetfittiSettings) settings).setScreenSettings(width, height, showBackground, 
                                                        backgroundLocation, pageNum, numPages);
        return true;
      }
      default:
        // The superclass version takes no game argument.
        return super.processPlayerCommand(command, scanner, settings);
    }
  }
  
  /**
   * Processes game action commands read from a scanner.
   */
  public boolean processActionCommand(int command, Scanner scanner, Game game)
    throws IndexOutOfBoundsException, NumberFormatException {
    // Without a game, every action command is consumed and reported as handled.
    if(game == null) return true;

    switch(command) {
      // Java evaluates arguments left to right, so the five integers are read in the same order as
      // addShape's parameters.
      case ADDSHAPE: 
        ((NetfittiGame) game).addShape(scanner.readInteger(), scanner.readInteger(), 
                                       scanner.readInteger(), scanner.readInteger(), 
                                       scanner.readInteger());
        return true;
      case ADDSHAPEVECTOR:
        // Any exception while parsing the vector is printed and swallowed, and the command still
        // returns true.
        try {
          if(game != null) {
            EntityVector shapes = 
              ((NetfittiGame) game).fromStringEntityVector(scanner);
            // The trailing player index is optional. A null or empty token gives -1, which matches
            // no player index. If the sender writes 2 and the local thisPlayerIndex is 2,
            // addShapes receives true.
            String tok = scanner.readNextToken();
            int exclude;
            if(tok == null || tok.equals(""))
              exclude = -1;
            else
              exclude = Integer.valueOf(tok).intValue();
            ((NetfittiGame) game).addShapes(shapes, (exclude == ((NetfittiGame) game).getSettings().thisPlayerIndex));
          }
        }
        catch(Exception e) {
          System.out.println(e.getMessage() +": Problems reading NetfittiProtocol shapes vector data command!");
        }
        return true;
      case BRINGSHAPESTOFRONT:
        ((NetfittiGame) game).bringShapesToFront(getIndicies(scanner));
        return true;
      case SENDSHAPESTOBACK:
        ((NetfittiGame) game).sendShapesToBack(getIndicies(scanner));
        return true;
      // Two integers come before the trailing index list.
      case ALIGNSHAPES:
        ((NetfittiGame) game).alignShapes(scanner.readInteger(), scanner.readInteger(), 
                                          getIndicies(scanner));
        return true;
      case SETSHAPEDIMENSIONS:
        ((NetfittiGame) game).setShapeDimensions(scanner.readInteger(), scanner.readInteger(),
                                                 scanner.readInteger());
        return true;
      case SETIMAGESHAPEDIMENSIONS:
        ((NetfittiGame) game).setImageShapeDimensions(scanner.readInteger(), scanner.readInteger(),
                                                      scanner.readInteger(), scanner.readInteger(),
                                                      scanner.readInteger());
        return true;
      case SETSHAPESOURCE:
        ((NetfittiGame) game).setShapeSource(scanner.readInteger(), scanner.readString());
        return true;
      default:
        return super.processActionCommand(command, scanner, game);
    }
  }
  
  /**
   * Retrieves the shape indicies a command usually gives at the end.
   */
  protected int[] getIndicies(Scanner scanner) {
    // A count of zero or less returns null, not an empty array.
    int n = scanner.readInteger();
    if(n <= 0)
      return null;
    // grow the array as values arrive rather than trusting the announced count
    int[] tmp = new int[Math.min(n, MAXBLOCKWIDTH)];
    for(int i=0;i<n;i++) {
      if(i == tmp.length) {
        // The long arithmetic keeps 2 * length from overflowing int before the cap at n is
        // applied.
        int[] larger = new int[(int) Math.min((long) n, 2L * tmp.length)];
        System.arraycopy(tmp, 0, larger, 0, tmp.length);
        tmp = larger;
      }
      tmp[i] = scanner.readInteger();
    }
    return tmp;
  }
  
  /**
   * @see GameProtocol#executeActionCommand
   */
  public void executeActionCommand(int commandNum, int action, int shapeIndex,
                                   int backgroundmode, Game g) {
    // Maps a command number to a NetfittiGame call. action is the first argument to every call,
    // and numbers without a case here go to the superclass.
    switch(commandNum) {
      case ADDDATAPOINTTOSHAPE:
        ((NetfittiGame) g).addDataPointToShape(action, shapeIndex, backgroundmode);
        break;
      case REMOVEDATAPOINTFROMSHAPE:
        ((NetfittiGame) g).removeDataPointFromShape(action, shapeIndex);
        break;
      case PLACESHAPE:
        ((NetfittiGame) g).placeShape(action, shapeIndex, backgroundmode);
        break;
      case REMOVESHAPE:
        ((NetfittiGame) g).removeShape(action);
        break;
      case TRANSLOCATESHAPE:
        ((NetfittiGame) g).translocateShape(action, shapeIndex, backgroundmode);
        break;
      case SETSHAPECOLOR:
        ((NetfittiGame) g).setShapeColor(action, shapeIndex);
        break;
      case SETSHAPERADIUS:
        ((NetfittiGame) g).setShapeSize(action, shapeIndex);
        break;
      case SETSHAPEALPHA:
        ((NetfittiGame) g).setShapeAlpha(action, shapeIndex);
        break;
      case SETBRUSHCOLOR:
        ((NetfittiGame) g).setBrushColor(action);
        break;
      case SETBRUSHRADIUS:
        ((NetfittiGame) g).setBrushSize(action);
        break;
      case SETBRUSHALPHA:
        ((NetfittiGame) g).setBrushAlpha(action);
        break;
      case COMPLETED:
        ((NetfittiGame) g).complete();
        break;
      case MOVESHAPE:
        ((NetfittiGame) g).moveShape(action, shapeIndex);
        break;
      default:
        super.executeActionCommand(commandNum, action, shapeIndex, backgroundmode, g);
        break;
    }
  }
  
  /**
   * Processes commands that account for data loading.
   */
  public boolean processDataCommand(int command, Scanner scanner, NetfittiSettings settings,
                                    NetfittiGame game) {
    // Every case returns true. Parse failures inside the try blocks are printed, not rethrown.
    switch(command) {
      case SHAPESVECTOR:
        try {
          if(game != null)
            game.setShapes(game.fromStringEntityVector(scanner));
        }
        catch(NumberFormatException e) {
          System.out.println(e.getMessage());
        }
        catch(Exception e) {
          System.out.println(e.getMessage() +": Problems reading NetfittiProtocol shapes vector data command!");
        }
        break;
      case REQUESTIMAGE:
        // Only starts sending when a background panel exists and already holds an image.
        if((settings != null) && (settings.backgroundPanel != null) &&
            (settings.backgroundPanel.getBackgroundImage() != null))
          ((NetfittiClient) settings.client).
            startSendImageThread(settings.backgroundPanel.getBackgroundImage());
        break;
      case IMAGE:
        try {
          // fromStringImage gives a blank image of the sent size, or null if reading fails, and
          // setBackgroundImage receives either one.
          if(settings != null)
            settings.setBackgroundImage(fromStringImage(scanner));
        }
        catch(Exception e) {
          System.out.println("Problems reading NetfittiProtocol image data command!");
        }
        break;
      case IMAGEBLOCK:
        try {
          if(settings != null) {
            // Payload: row y, then columns x1 to x2 inclusive, then the pixel tokens. An
            // IllegalArgumentException from processImageBlock for a bad width lands in the catch
            // below.
            int y = scanner.readInt();
            int x1 = scanner.readInt();
            int x2 = scanner.readInt();
            settings.setBackgroundImageBlock(y, x1, processImageBlock(y, x1, x2, scanner));
          }
        }
        catch(Exception e) {
          System.out.println("Problems reading NetfittiProtocol image block data command!");
        }
        break;
      // Stores the announced size on the client. There is no try block here, so a read failure
      // propagates.
      case DATASIZE:
        if(settings.client != null)
          ((NetfittiClient) settings.client).loadingDataSize = scanner.readInt();
        break;
      case REQUESTIMAGESHAPE:
        try {
          int shapeIndex = scanner.readInt();
          ((NetfittiClient) settings.client).startSendImageShapeThread(shapeIndex);
        }
        catch(Exception e) {
          System.out.println("Problems reading NetfittiProtocol request image shape data command!");
        }
        break;
      case IMAGESHAPEDATA:
        try {
          int shapeIndex = scanner.readInt();
          game.setImageShape(shapeIndex, fromStringImage(scanner));
        }
        catch(Exception e) {
          System.out.println("Problems reading NetfittiProtocol image shape data command!");
        }
        break;
      // Same layout as IMAGEBLOCK, with the shape index first.
      case IMAGESHAPEBLOCK:
        try {
          int shapeIndex = scanner.readInt();
          int y = scanner.readInt();
          int x1 = scanner.readInt();
          int x2 = scanner.readInt();
          game.setImageShapeBlock(shapeIndex, y, x1, processImageBlock(y, x1, x2, scanner));
        }
        catch(Exception e) {
          System.out.println("Problems reading NetfittiProtocol image shape block data command!");
        }
        break;
      // Any value in the data range without a case above ends up here.
      default:
        System.out.println("Bad NetfittiProtocol data command");
        break;
    }
    return true;
  }
    
  /**
   * Processes security commands for passwords.
   */
  public boolean processSecurityCommand(int command, Scanner scanner, NetfittiSettings settings,
                                        NetfittiGame game) {
    switch(command) {
      case REQUESTPASSWORD:
        // Opens a password dialog bound to the client with no owner frame. The PASSWORD case does
        // nothing.
        new PasswordDialog(null, (NetfittiClient)settings.client).setVisible(true);
        break;
      case PASSWORD:
        break;
      default:
        System.out.println("Bad NetfittiProtocol security command");
        break;
    }
    return true;
  }
    
  /** Processes a section of an image scanned in. */
  protected int[] processImageBlock(int y, int x1, int x2, Scanner scanner) {
    // The width is worked out in long so that extreme values cannot wrap. With x1 = 0, x2 = 127
    // gives 128 pixels and is accepted, while x2 = 128 gives 129 and is rejected.
    if((x2 < x1) || ((long) x2 - (long) x1 + 1L > MAXBLOCKWIDTH))
      throw new IllegalArgumentException("Bad image block specifications!");
    int[] tmp = new int[x2-x1 + 1];
    String tok = scanner.readNextToken();
    // The first token is required. An empty token here makes Integer.valueOf throw
    // NumberFormatException.
    int first = Integer.valueOf(tok, Character.MAX_RADIX).intValue();
    
    // Example: for columns 0 to 3 with tokens "a" and then "", the result is 10, 10, 10, 10. This
    // is how a block written by toStringRepeatImageBlock expands.
    for(int x=0;x<tmp.length;x++) {
      // a missing value repeats the first color
      if((x==0) || tok.equals(""))
        tmp[x] = first;
      else
        tmp[x] = Integer.valueOf(tok, Character.MAX_RADIX).intValue();
      // Tokens stop being read after the first empty one, and no token is read past the last
      // column.
      if((!tok.equals(""))&&(x<(tmp.length-1)))
        tok = scanner.readNextToken();
    }
    return tmp;
  }
    
  /**
   * Read an enitity vector of shapes from a stream.
   */
  protected void flushEntityVector(DataInputStream stream)
    throws IOException {
    (new EntityVector()).read(stream);
  }
    
  /**
   * Read information about player's links.
   */
  protected void flushPlayersLinks(DataInputStream stream)
    throws IOException {
    // Layout: a count n, then n groups, each a count m followed by m ints. For n = 2 with m = 1
    // and m = 0, four ints are read in all.
    int n = stream.readInt();
    for(int i=0;i<n;i++) {
      int m = stream.readInt();
      for(int j=0;j<m;j++) {
        stream.readInt();
      }
    }
  }
  
  /**
   * Returns an image read from a scanner.
   */
  public static BufferedImage fromStringImage(Scanner scanner) {
    BufferedImage image = null;
    try {
      int w = scanner.readInt();
      int h = scanner.readInt();
      // The image is blank; only its size comes from the text. A non-positive width or height
      // makes the constructor throw, and the catch then leaves null.
      image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    }
    catch(Exception e) {
      System.out.println("Unable to read image from string!");
    }
    return image;
  }
  
  /**
   * Returns a String of all image data from a BufferedImage.
   */
  public static String toStringImage(BufferedImage image) {
    int w = image.getWidth();
    int h = image.getHeight();
    
    // Writes "w h", the two tokens fromStringImage reads back.
    return ""+ w +" "+ h;
  }
  
  /**
   * Returns a String of all pixel data for an image block.
   */
  public static String toStringImageBlock(BufferedImage image, int y, int x1, int x2) {
    int w = image.getWidth();
    // Out-of-range or reversed bounds return null rather than throwing.
    if((y >= image.getHeight()) || (y < 0) ||
        (x1 >= w) || (x1 < 0) || (x2 >= w) || (x2 < 0) ||
        (x2 < x1)) {
      System.out.println("Bad image block specifications!");
      return null;
    }
    
    // The leading space lets the line follow a command number directly. The field order y, x1, x2
    // matches what IMAGEBLOCK parses.
    String tmp = " "+ y +" "+ x1 +" "+ x2; // line prefix
    
    for(int x=x1;x<=x2;x++) {
      // getRGB returns an ARGB int, which is often negative. Integer.toString keeps the minus
      // sign, and Integer.valueOf with the same radix turns it back into the same int.
      tmp += " "+ Integer.toString(image.getRGB(x, y), Character.MAX_RADIX);
    }
    return tmp;
  }
  
  /**
   * Returns a String of image data to repeat the same consecutive colors in an image line.
   */
  public static String toStringRepeatImageBlock(BufferedImage image, int y, int x1, int x2) {
    int w = image.getWidth();
    if((y >= image.getHeight()) || (y < 0) ||
        (x1 >= w) || (x1 < 0) || (x2 >= w) || (x2 < 0) ||
        (x2 < x1)) {
      System.out.println("Bad image block specifications!");
      return null;
    }
    
    String tmp = " "+ y +" "+ x1 +" "+ x2; // line prefix
    // Sends only the first column's color. processImageBlock uses it for column x1 and repeats it
    // for the rest once it meets an empty token.
    tmp += " "+ Integer.toString(image.getRGB(x1, y), Character.MAX_RADIX);
    return tmp;
  }
  
  /**
   * Returns the number of pixels in a row in a BufferedImage that would be the same color.
   */
  public static int numRepeats(int y, int x2, int x1, BufferedImage image) {
    // Note the parameter order: x2 comes before x1.
    int x = x1;
    int color = image.getRGB(x1, y);
    
    // Compares columns up to x2 - 1 against the color at x1. Example: x1 = 4, x2 = 10, all one
    // color, gives x = 9 and a result of 5. If column 5 differs, the result is 0.
    while((x < x2-1) && (color == image.getRGB(x+1, y))) {
      x++;
    }
    return x-x1;
  }
}
