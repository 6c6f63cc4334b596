import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.solrono.doc.MessageDialog;
import org.solrono.doc.Scanner;
import org.solrono.net.game.GameClient;

/* ***************** START: Netfitti Client ****************************** */
/*!
 *
 *   @class  NetfittiClient
 *   @brief  Client side of a Netfitti canvas connection
 *
 */
public class NetfittiClient extends GameClient implements Sender
{
  /* ******************* START: Constructors ****************************** */
  /*!
   *
   *   @fn  NetfittiClient
   *   @brief Constructor
   *
   */
  public NetfittiClient(NetfittiSettings passedSettings)
  {
    super(passedSettings);
  }//NetfittiClient

  /* ******************** END: Constructors ***************************** */

  /* ****************** START: NetfittiClient Support ******************* */

  /*!
   *
   *   @fn receive
   *   @brief  Function that continuously listens for messages from the server.
   *
   */
  public boolean receive()
  {
    if(!isConnected())
      return false;

    try
    {
      // Input is decoded as UTF-8, and each line starts with a command number.
      BufferedReader inStream = new BufferedReader(new InputStreamReader(serverConnectSocket.getInputStream(), "UTF-8"));
      int commandNum;
      Scanner inMessage;
      String messageString = readLine(inStream);

      //loop while connected to the server
      while((messageString != null) && connected)
      {
        // Blank lines are skipped.
        if(messageString.equals(""))
        {}//do nothing when blank line comes down the pipe
        else
        {
          //process the entry
          inMessage = new Scanner(messageString, " \n", true);
          commandNum = inMessage.readInteger();
          // A false result from processMessage ends the loop after this message.
          if(processMessage(commandNum, inMessage.getInput()) == false)
            connected = false;
        }//else

        // Reading continues only while connected. A null line (end of stream) also ends the loop.
        if(connected)
          messageString = readLine(inStream);
        
      }//while still listening for messages

      inStream.close();
    }catch(IOException ioe)
    {
      // An I/O error reports false. A normal end of stream or a disconnect returns true.
      printMessage("Listen failed.");
      return false;
    }//catch
    return true;
  }//receive


  public int numBytesRead = 0;
  public int loadingDataSize = 0;
  public int passwordAttemptsMade = 0;
  /*!
   *
   *   @fn readLine
   *   @brief  read a variable length command from the client
   *
   */
  public String readLine(BufferedReader reader) throws IOException
  {
    String result = "";
    // Reads one char at a time, and the newline is consumed but not returned. numBytesRead counts
    // chars including the newline, so "12 a\n" gives 5. End of stream at the start gives null; in
    // mid-line it gives the partial line.
    int nextByte = reader.read();
    numBytesRead = 1;
    if(nextByte == -1)
      return null;

    while((nextByte != -1) && ((char) nextByte != '\n'))
    {
      result += (char) nextByte;
      nextByte = reader.read();
      numBytesRead++;
    }//while not at end of command

    // Reset after every line.
    loadingDataSize = 0;

    return result;
  }//readLine


  /*!
   *
   *   @fn processMessage
   *   @brief  Process a command from the server.
   *
   */
  public boolean processMessage(int commandNum, String messageString)
  {
    boolean result = new NetfittiProtocol().processCommand(commandNum, messageString, settings, itsGame);
    // Only a non-server side reports the lost connection. It shows a dialog only if both the
    // instance flag and the global flag allow it, and prints to the console otherwise.
    if(result == false && !settings.isServer)
    {
      if((((NetfittiSettings) settings).showMessageDialog == true) && (NetfittiSettings.showMessageDialogs == true))
        MessageDialog.showMessage("Disconnected from server!", "This client is no longer able to draw.");
      else
        System.out.println("Disconnected from server!");

      if(actionListener != null)
        actionListener.actionPerformed(new ActionEvent(messageString, ActionEvent.ACTION_PERFORMED, "DISCONNECTED"));
    }
    return result;
  }//processMessage

  /* ****************** END: NetfittiClient Support ******************* */

  /* ******************** START: NetfittiClient protocol commands **************** */
  /*!
   *
   *   @fn setScreenSettings
   *   @brief  Set the screen size and background settings for a canvas.
   *
   */
  public void setScreenSettings(int width, int height, int showBackground, String backgroundLocation, int pageNum, int numPages)
  {
    // The background location is sent with its length first so the receiver can read it whole. For
    // example: "21 800 600 1 5 a.png 0 1".
    send("21 "+width+" "+height+" "+showBackground+" "+backgroundLocation.length()+" "+backgroundLocation+" "+pageNum+" "+numPages);
  }//setScreenSettings


  /*!
   *
   *   @fn requestAllData
   *   @brief get a list of all the shapes
   *
   */
  public void requestAllData()
  {
    // Requests carry no arguments. The trailing space keeps the "number space" form.
    send("100 ");
  }//requestAllData

  public void requestShapesVector()
  {
    send("102 ");
  }//requestShapesVector

  /*!
   *
   *   @fn requestScreenSettings
   *   @brief  Get the screen settings from the server
   *
   */
  public void requestScreenSettings()
  {
    send("101 ");
  }//requestScreenSettings


  /*!
   *
   *   @fn requestImage
   *   @brief  Get the image from the server.
   *
   */
  public void requestImage()
  {
    send("105 ");
  }//requestImage

  /*!
   *
   *   @fn requestImageShape
   *   @brief  Get an image layer from the server.
   *
   */
  public void requestImageShape(int shapeIndex)
  {
    send("109 "+shapeIndex);
  }//requestImageShape

  protected SendImageThread sendImageThread;


  /*!
   *
   *   @fn startSendImageThread
   *   @brief  Create a new thread to send the image.
   *
   */
  public void startSendImageThread(BufferedImage imageToSend)
  {
    //add in a safety check to ensure that there is only one thread sending an image at a time
    if(sendImageThread != null)
    {
      sendImageThread.interrupt();
    }
    sendImageThread = new SendImageThread(this, imageToSend, (NetfittiSettings) settings);
    sendImageThread.start();
  }//startSendImageThread



  /*!
   *
   *   @fn startSendImageShapeThread
   *   @brief  Create a thread to send pieces of an image.
   *
   */
  public void startSendImageShapeThread(int shapeIndex)
  {
    ShapeEntity imageShape = ((NetfittiGame) itsGame).getShape(shapeIndex);
    // Indices that do not refer to an image shape, including missing ones, are ignored.
    if(imageShape == null || !(imageShape instanceof ImageShape))
      return;
    new SendImageShapeThread(this, (ImageShape) imageShape, shapeIndex).start();
  }//startSendImageShapeThread


  /*!
   *
   *   @fn sendInBackground
   *   @brief  Send a message in the background.
   *
   */
  public boolean sendInBackground(String message)
  {
    return send(message);
  }//sendInBackground



  /*!
   *
   *   @fn addDataPointToShape
   *   @brief  attach a point to the end of a shape
   *
   */
  public void addDataPointToShape(int x, int y, int shapeIndex)
  {
    send("22 "+shapeIndex+" "+x+" "+y);
  }//addDataPointToShape

  /*!
   *
   *   @fn removeDataPointFromShape()
   *   @brief  remove a point from a shape, do this when you're done drawing
   *
   */
  public void removeDataPointFromShape(int pointIndex, int shapeIndex)
  {
    // The trailing 0 pads the message to the three-value form also used by 25 to 28 and 41.
    send("47 "+shapeIndex+" "+pointIndex+" 0");
  }//removeDataPointFromShape

  /*!
   *
   *   @fn placeShape()
   *   @brief  place existing shape somewhere on screen, works for both vector and image drawings.
   *
   */
  public void placeShape(int xLoc, int yLoc, int shapeIndex)
  {
    send("23 "+shapeIndex+" "+xLoc+" "+yLoc);
  }//placeShape

  /*!
   *
   *   @fn translocateShape
   *   @brief  Takes an existing shape and moves it around the screen.
   *
   */
  public void translocateShape(int xLoc, int yLoc, int shapeIndex)
  {
    send("46 "+shapeIndex+" "+xLoc+" "+yLoc);
  }//translocateShape


  /*!
   *
   *   @fn addShape()
   *   @brief  add a new shape, basically draw a circle
   *
   */
  public void addShape(int size, int color, int alpha, int playerIndex, int shapeType)
  {
    // The wire order differs from the parameter order: the player index comes first.
    send("24 "+playerIndex+" "+size+" "+color+" "+alpha+" "+shapeType);
  }//addShape


  /*!
   *
   *   @fn removeShape()
   *   @brief  remove one of the shapes
   *
   */
  public void removeShape(int shapeIndex)
  {
    send("25 "+shapeIndex+" 0 0");
  }//removeShape

  /*!
   *
   *   @fn changeColor()
   *   @brief   Change the drawing color of the selections.
   *
   */
  public void changeColor(int colorIndex)
  {
    ((NetfittiGame) itsGame).setSelectionsColor(colorIndex);
  }//changeColor

  /*!
   *
   *   @fn changeRadius
   *   @brief  Change the brush radius of the selections
   *
   */
  public void changeRadius(int newRadius)
  {
    ((NetfittiGame) itsGame).setSelectionsRadius(newRadius);
  }//changeRadius

  /*!
   *
   *   @fn changeAlpha
   *   @brief  Change the transparency of a brush stroke.
   *
   */
  public void changeAlpha(int newAlpha)
  {
    ((NetfittiGame) itsGame).setSelectionsAlpha(newAlpha);
  }//changeAlpha

  /*!
   *
   *   @fn setShapeColor
   *   @brief  Set the color of a shape, works for image and vector shapes
   *
   */
  public void setShapeColor(int newColor, int shapeIndex)
  {
    send("26 "+shapeIndex+" "+newColor+" 0");
  }//setShapeColor


  /*!
   *
   *   @fn setShapeRadius
   *   @brief  Sets the radius of the drawing tool, works for vector and image shapes.
   *
   */
  public void setShapeRadius(int newRadius, int shapeIndex)
  {
    send("27 "+shapeIndex+" "+newRadius+" 0");
  }//setShapeRadius

  /*!
   *
   *   @fn setShapeAlpha
   *   @brief  Set the transparency of the drawing tool for vector and image shapes.
   *
   */
  public void setShapeAlpha(int newAlpha, int shapeIndex)
  {
    send("28 "+shapeIndex+" "+newAlpha+" 0");
  }//setShapeAlpha


  /*!
   *
   *   @fn setShapeDimensions
   *   @brief  Sets the dimensions of an image shape.
   *
   */
  public void setShapeDimensions(int width, int height, int shapeIndex)
  {
    send("48 "+shapeIndex+" "+width+" "+height);
  }//setShapeDimensions


  /*!
   *
   *   @fn setImageShapeDimensions
   *   @brief  Sets the size and default size of an image shape.
   *
   */
  public void setImageShapeDimensions(int width, int height, int defaultWidth, int defaultHeight, int shapeIndex)
  {
    send("49 "+shapeIndex+" "+width+" "+height+" "+defaultWidth+" "+defaultHeight);
  }//setImageShapeDimensions


  /*!
   *
   *   @fn setShapeSource
   *   @brief  If the shape is an image shape, set the image source.
   *
   */
  public void setShapeSource(String sourceName, int shapeIndex)
  {
    // The source name is length-prefixed, like the background location.
    send("50 "+shapeIndex+" "+sourceName.length()+" "+sourceName);
  }//setShapeSource


  /*!
   *
   *   @fn moveShape
   *   @brief  Move the depth order of a shape.
   *
   */
  public void moveShape(int moveAmount, int shapeIndex)
  {
    send("41 "+shapeIndex+" "+moveAmount+" 0");
  }//moveShape

  /*!
   *
   *   @fn bringShapesToFront
   *   @brief  Bring a list of shapes to the front of the display
   *
   */
  public void bringShapesToFront(int[] shapeIndicies)
  {
    // List commands send the count and then each index, so {3, 7} gives "42 2 3 7" and an empty
    // array gives "42 0".
    String send = ""+shapeIndicies.length;
    for(int i = 0; i < shapeIndicies.length; i++)
      send += " "+shapeIndicies[i];
    send("42 "+send);
  }//bringShapesToFront


  /*!
   *
   *   @fn sendShapesToBack
   *   @brief  Send a list of shapes to the back of the display
   *
   */
  public void sendShapesToBack(int[] shapeIndicies)
  {
    String send = ""+shapeIndicies.length;
    for(int i = 0; i < shapeIndicies.length; i++)
      send += " "+shapeIndicies[i];
    send("43 "+send);
  }//sendShapesToBack

  /*!
   *
   *   @fn alignShapes
   *   @brief  Align shapes.
   *
   */
  public void alignShapes(int alignment, int coordinate, int[] shapeIndicies)
  {
    String send = ""+shapeIndicies.length;
    for(int i = 0; i < shapeIndicies.length; i++)
      send += " "+shapeIndicies[i];
    // Alignment and coordinate come before the count and the index list.
    send("45 "+alignment+" "+coordinate+" "+send);
  }//alignShapes

  /* ****************** END: Netfitti protocol commands **************** */
}//class NetfittiClient
