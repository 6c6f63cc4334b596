import java.awt.image.BufferedImage;
import java.net.Socket;

import org.solrono.doc.Scanner;
import org.solrono.net.Server;
import org.solrono.net.game.GameClientListenThread;

/*!
 *  <file>
 *  <desc>
 *    Netfitti Listen Thread implementation
 *  </desc>
 */
public class NetfittiClientListenThread extends GameClientListenThread implements Sender
{
  /* ******************* START: Constructors ****************************** */
  /*!
   *
   *   @fn  NetfittiClientListenThread
   *   @brief Constructor
   *
   */
  public NetfittiClientListenThread(Socket passedClientSocket, Server mainServer)
  {
    super(passedClientSocket, mainServer);
  }//NetfittiClientListenThread

  /* ******************** END: Constructors ***************************** */

  /*!
   *
   *   @fn processMessage
   *   @brief Process a network message.
   *
   */
  public void processMessage(int commandNum, String messageString)
  {
    // Command 0 and messages from the server's own listen thread skip the password gate, as do
    // clients already accepted.
    if(commandNum != 0 && ((NetfittiServer) server).thisListenThread != this && passwordAccepted == false)
    {
      // With blockConnections on, only a correct PASSWORD command lets a client through. Anything
      // else is answered with "0 0" and dropped.
      if(((NetfittiSettings) ((NetfittiServer) server).getSettings()).blockConnections == true)
      {
        if(commandNum == NetfittiProtocol.PASSWORD)
        {
          Scanner scan = new Scanner(messageString, " \n", true);
          scan.readInteger();//pass over command number
          NetfittiSettings serverSettings = (NetfittiSettings) ((NetfittiServer) server).getSettings();
          // hasPassword is also required, so a blocked client is never admitted when no password
          // is set.
          if(serverSettings.hasPassword && scan.readString().equals(serverSettings.passwordString))
            passwordAccepted = true;
          else
            server.send(0, "0 0", this);//Block command 0 from user client 0
        }else
          server.send(0, "0 0", this);//Block command 0 from user client 0

        return;//ignore everything from blocked clients, until password is accepted
      }
      else if(((NetfittiSettings) ((NetfittiServer) server).getSettings()).hasPassword)
      {
        // Without blocking but with a password set, messages are held until the password is
        // accepted.
        processPassword(commandNum, messageString);
        return;
      }
    }//else if

    //Register the player's name in any case
    if(commandNum == 8)
    {
      // Name and location are the two strings after the command number, and they are kept for the
      // leave notice in disconnect.
      Scanner scan = new Scanner(messageString, " \n", true);
      scan.readInteger();//pass over command number
      playerName = scan.readString();
      playerLocation = scan.readString();
    }//if

    //Block certain public commands if the client is not an admin and the canvas is being displayed on a projector
    if(((NetfittiSettings) ((NetfittiServer) server).getSettings()).lectureMode && ((commandNum >= NetfittiProtocol.NETFITTIACTIONCOMMANDS && commandNum < NetfittiProtocol.LASTNETFITTIACTIONCOMMAND && commandNum != NetfittiProtocol.COMPLETED) || commandNum == NetfittiProtocol.SETSCREENSETTINGS))
    {
      // In lecture mode, drawing actions (except COMPLETED) and screen-setting changes are
      // accepted only from the server's own thread.
      if(this != ((NetfittiServer) server).thisListenThread)
      {
        return;
      }
    }//if

    //Since the graphics of LiveBack are being updated, lock the background so that the client doesn't get choked up with upstream traffic
    if(commandNum == NetfittiProtocol.SETSCREENSETTINGS)
    {
      // Queued 106 and 107 background image messages are dropped because the new screen settings
      // replace them.
      clearImageMessages();
      if(this != ((NetfittiServer) server).thisListenThread)
      {
        ((NetfittiSettings) ((NetfittiServer) server).getSettings()).backgroundPanel.setLoadingBackground(true);
        ((NetfittiSettings) ((NetfittiServer) server).getSettings()).clientListenThread = this;
      }//if
    }//if

    //Since the image update of LiveBackImage is being updated, lock the ImageShape that is being changed
    if(commandNum == NetfittiProtocol.SETSHAPESOURCE && this != ((NetfittiServer) server).thisListenThread)
    {
      Scanner scan = new Scanner(messageString, " \n", true);
      scan.readInteger();//pass over command number
      int shapeIndex = scan.readInteger();
      // The shape is marked as loading only if it is an image shape, but this thread is recorded
      // either way.
      ShapeEntity imageShape = ((NetfittiServer) server).itsGame.getShape(shapeIndex);

      if(imageShape instanceof ImageShape)
        ((ImageShape) imageShape).setLoading(true);
      ((NetfittiSettings) ((NetfittiServer) server).getSettings()).clientListenThread = this;
    }//if


    if(commandNum == NetfittiProtocol.REQUESTALL || commandNum == NetfittiProtocol.REQUESTSHAPESVECTOR || commandNum == NetfittiProtocol.REQUESTSCREENSETTINGS || commandNum == NetfittiProtocol.REQUESTIMAGE || commandNum == NetfittiProtocol.IMAGE || commandNum == NetfittiProtocol.IMAGEBLOCK || commandNum == NetfittiProtocol.REQUESTIMAGESHAPE || commandNum == NetfittiProtocol.IMAGESHAPEDATA || commandNum == NetfittiProtocol.IMAGESHAPEBLOCK)
    {
      // Requests and image transfers go to the server to be answered for this client. Everything
      // else goes to the base class.
      server.send(commandNum, messageString, this);
    }else
      super.processMessage(commandNum, messageString);
  }//processMessage

  /* ********************** START: Password Support ********************* */
  /*!
   *
   *   @fn     processPassword
   *
   *   @brief  Require password if message isn't a 201
   *
   */
  protected boolean passwordAccepted = false;
  protected int numPasswordAttempts = 0;
  protected static final int MAXPASSWORDATTEMPTS = 3;
  protected void processPassword(int commandNum, String messageString)
  {
    if(commandNum == NetfittiProtocol.PASSWORD)
    {
      // Every PASSWORD command counts as an attempt, right or wrong.
      numPasswordAttempts++;

      //get password
      Scanner scan = new Scanner(messageString, " \n", true);
      scan.readInteger();//pass over command number
      String sentPassword = scan.readString();
      passwordAccepted = sentPassword.equals(((NetfittiSettings) ((NetfittiServer) server).getSettings()).passwordString);

      if(passwordAccepted == true)
      {
        // Held messages are replayed through processMessage, which now passes them through the
        // gate.
        releaseWithHeldMessages();
        return;
      }
    }//if correct command received

    // After 3 attempts, every further message is answered with "0 0" and nothing more is held.
    if(numPasswordAttempts >= MAXPASSWORDATTEMPTS)
      server.send(0, "0 0", this);
    else
    {
      if(commandNum != NetfittiProtocol.PASSWORD)
        withHeldMessages.add(messageString);
      //ask once: on the first held message, and again after a wrong password
      if(commandNum == NetfittiProtocol.PASSWORD || withHeldMessages.size() == 1)
        send("200");
    }
  }//processPassword


  /*!
   *
   *    releaseWithHeldMessages
   *    @brief  Process the messages held back until the password was accepted
   *
   */
  protected StringVector withHeldMessages = new StringVector();
  protected void releaseWithHeldMessages()
  {
    // Each held message re-reads its own command number. The list is cleared only after all of
    // them have been replayed.
    for(int i = 0; i < withHeldMessages.size(); i++)
    {
      //process the entry
      String messageString = withHeldMessages.get(i);
      Scanner inMessage = new Scanner(messageString, " \n", true);
      int commandNum = inMessage.readInteger();
      processMessage(commandNum, messageString);
    }
    withHeldMessages.removeAllElements();
  }//releaseWithHeldMessages


  /*!
   *
   *   @fn     startSendImageThread
   *
   *   @brief  Create a new thread to send the image.
   *
   */
  protected SendImageThread sendImageThread;
  public void startSendImageThread(BufferedImage imageToSend, NetfittiSettings settings)
  {
    if(sendImageThread != null)
    {
      sendImageThread.interrupt();
    }
    sendImageThread = new SendImageThread(this, imageToSend, settings);
    sendImageThread.start();
  }//startSendImageThread

  /*!
   *
   *   @fn startSendImageShapeThread
   *   @brief  Create a thread to send pieces of an image.
   *
   */
  public void startSendImageShapeThread(ImageShape sourceImageShape, int shapeIndex)
  {
    new SendImageShapeThread(this, sourceImageShape, shapeIndex).start();
  }//startSendImageShapeThread


  /*!
   *
   *   @fn     clearImageMessages
   *
   *   @brief  Drop queued background image messages
   *
   */
  protected void clearImageMessages()
  {
    if(sendThread != null && sendThread.isAlive())
    {
      // Drops queued messages with these command prefixes, but only while the send thread is
      // running.
      sendThread.removeBackgroundMessages("107");
      sendThread.removeBackgroundMessages("106");
    }
  }//clearImageMessages

  /* ****************************** END: Password Support ****************************** */

  /* ************************** START: To send a message to all users when one disconnects ************** */
  public synchronized boolean disconnect()
  {
    // A "18" leave message with length-prefixed name and location is sent only for a listed
    // player. The base disconnect then runs in every case.
    if(playerName != null && playerLocation != null && ((NetfittiServer) server).getSettings().players.indexOf(playerName, playerLocation) != -1)
    {
      ((NetfittiServer) server).getSettings().client.send("18 "+playerName.length()+" "+playerName+" "+playerLocation.length()+" "+playerLocation);
    }//if non-null user badge
    return super.disconnect();
  }//disconnect

  protected String playerName;
  protected String playerLocation;
  /* ************************** END: To send a message to all users when one disconnects ************** */
}//class NetfittiClientListenThread
