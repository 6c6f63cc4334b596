import com.apple.eio.FileManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.solrono.application.Application;
import org.solrono.application.OnlineRegisterDialog;
import org.solrono.application.RegisterDialog;
import org.solrono.doc.AboutDialog;
import org.solrono.doc.DocWindow;
import org.solrono.doc.ErrorDialog;
import org.solrono.doc.MessageDialog;
import org.solrono.doc.Scanner;
import org.solrono.game.Sound;

import quicktime.QTSession;

/* ***************** START: Startup Code ******************************* */
/*!
 *
 *   @class  Netfitti
 *   @brief  The Netfitti application
 *
 */
public class Netfitti extends Application
{
  //Enable features
  public static boolean QUICKTIME = false;
  public static boolean WEBPAGEENABLED = false;

  /* ******************* START: Constructors ****************************** */
  /*!
   *
   *   @fn Netfitti()
   *   @brief
   *
   */
  public Netfitti()
  {
    // The icon goes through the overridden getImage below, so it is looked up under "Resources/".
    setupAppIcon(getImage("icon.png"));

    // The order is fixed here: index 0 arrow, 1 arrow mask, 2 chat, 3 background. Every window
    // receives this same array.
    images = loadImages();

    //manually add sizes of window border
    if(!MACOSX || WEBSTART)
    {
      // Outside a native Mac OS X launch, or under Web Start, the size grows by the frame border.
      // For example, 768x670 becomes 778x703.
      wHeight += 33;
      wWidth += 10;
    }
    exitDelay = 500L;
  }//Netfitti

  /* ******************** END: Constructors ***************************** */

  /*!
   *
   *   @fn setupVersion
   *   @brief Set the version of the application
   *
   */
  protected void setupVersion()
  {
    version = "1.0b26";
  }//setupVersion


  /*!
   *
   *   @fn setupAppName
   *   @brief Set the application name
   *
   */
  protected void setupAppName()
  {
    name = "Netfitti";
  }//setupAppName


  /* ******************* START: Resource loading functions ****************** */
  //Image files
  protected Image[] images;

  /*!
   *
   *   @fn loadImages()
   *   @brief
   *
   */
  public Image[] loadImages()
  {
    Image[] images = new Image[4];
    images[0] = getImage("arrow.gif");
    images[1] = getImage("arrowMask.gif");
    images[2] = getImage("chat.png");
    images[3] = getImage("background.png");
    return images;
  }//loadImages


  /*!
   *
   *   @fn getImage()
   *   @brief overrides super's getImage because resources should be in 'Resources/'
   *
   */
  public Image getImage(String fileName)
  {
    // Every image lookup is prefixed with "Resources/", so callers pass bare names such as
    // "icon.png".
    return super.getImage("Resources/"+fileName);
  }//getImage

  //Audio files
  protected Sound[] sounds;


  /*!
   *
   *   @fn getSound()
   *   @brief read in one sound
   *
   */
  public Sound getSound(String fileName)
  {
    String path = "Resources/"+fileName;
    try
    {
      // A missing resource is treated as a NullPointerException and reported in the dialog below.
      return new Sound(this.getClass().getResource(path));
    }catch(NullPointerException npe)
    {
      ErrorDialog.showError("Could not find the audio file: "+path, "This file might be misplaced!");
    }
    // Callers get null when the sound file cannot be found.
    return null;
  }//getSound


  /* ********************* END: Resource loading functions ********************** */

  /*!
   *
   *   @fn newWindow()
   *   @brief
   *
   */
  public void newWindow()
  {
    // New windows share this application's image and sound arrays and the static settings.
    DocWindow win = new NetfittiWindow(wWidth, wHeight, images, sounds);
    win.addActionListener(this);
    ((NetfittiWindow) win).setNetfittiSettings(settings);
    ((NetfittiWindow) win).init();
  }//newWindow


  /*!
   *
   *   @fn openWindow()
   *   @brief
   *
   */
  public void openWindow()
  {
    FileDialog fileDialog = new FileDialog(new Frame(), "Open:", FileDialog.LOAD);
    fileDialog.setFilenameFilter( new FilenameFilter()
    {
      public boolean accept(File dir, String name)
      {
        // Files are matched by extension, ignoring case. On Mac OS X, a file without the extension
        // is also accepted if its type code is Ftti.
        boolean result = name.toLowerCase().endsWith(NetfittiWindow.fileExtension);
        try
        {
          if(!result && MACOSX && FileManager.getFileType(dir.getPath()+"/"+name) == 0x46747469) //Ftti
            result = true;
        }catch(IOException ioe)
        {
          // A file whose type code cannot be read is hidden instead of breaking the dialog.
          result = false;
        }

        return result;
      }//accept
    });
    fileDialog.setVisible(true);
    // The owner was a throwaway Frame made only for this dialog, so it is released once the dialog
    // returns.
    fileDialog.getOwner().dispose();
    String path = null;
    // getFile is null when the user cancels, and then no window is opened.
    if(fileDialog.getFile() != null)
    {
      path = fileDialog.getDirectory() + fileDialog.getFile();

      DocWindow win = new NetfittiWindow(wWidth, wHeight, images, sounds, path);
      win.addActionListener(this);
      ((NetfittiWindow) win).openInit();
    }//if get file
  }//openWindow

  /*!
   *
   *   @fn openWindow
   *   @brief  Open a file given from the command line
   *
   */
  public void openWindow(File file)
  {
    DocWindow win = new NetfittiWindow(wWidth, wHeight, images, sounds, file);
    win.addActionListener(this);
    ((NetfittiWindow) win).openInit();
  }//openWindow



  /*!
   *
   *   @fn removeHiddenWindows()
   *   @brief
   *
   */
  public synchronized void removeHiddenWindows()
  {
    // The loop runs backwards so that removeElementAt does not shift entries not yet visited.
    for(int i = DocWindow.wVector.size()-1; i >= 0; i--)
    {
      if(DocWindow.wVector.get(i) instanceof DocWindow)
      {
        // Every DocWindow here is cast to NetfittiWindow, and hidden ones with stayOpen set stay
        // registered. Other entries, such as the menu-bar frame, are plain JFrames and are dropped
        // once hidden.
        if(!((DocWindow) DocWindow.wVector.get(i)).isShowing() && !((NetfittiWindow) DocWindow.wVector.get(i)).stayOpen)
        {
          ((DocWindow) DocWindow.wVector.get(i)).removeActionListener(this);
          DocWindow.wVector.removeElementAt(i);
        }
      }else if(!((JFrame) DocWindow.wVector.get(i)).isShowing())
        DocWindow.wVector.removeElementAt(i);
    }//for
  }//removeHiddenWindows


  /*!
   *
   *   @fn dispose
   *   @brief  dispose of all windows
   *
   */
  public synchronized void dispose()
  {
    // Disposes every frame in the shared window vector, including the menu-bar frame.
    for(int i = DocWindow.wVector.size()-1; i >= 0; i--)
    {
      ((JFrame) DocWindow.wVector.get(i)).dispose();
    }//for i
  }//dispose

  /* ************************** START: Stuff for About and About Box ************ */

  /*!
   *
   *   @fn handleAbout
   *   @brief
   *
   */
  public static AboutDialog aboutDialog;

  public void handleAbout()
  {
    // The dialog is built once, so the registration text is fixed at first display and a later
    // registration does not change it.
    if(aboutDialog == null)
    {
      String auxText = "";
      if(Application.getRegistrationName() != null && !Application.getRegistrationName().equals(""))
        auxText = "Registered to: "+Application.getRegistrationName();
      else
        auxText = "Unregistered Version. Please register!";
      aboutDialog = new AboutDialog(auxText, "\u00A92008 Alex Morgan");
    }//if
    if(aboutDialog != null)
      aboutDialog.setVisible(true);
  }//handleAbout

  /* ************************** END: Stuff for About and About Box ************ */

  /*!
   *
   *   @fn handleFeedbackDialog
   *   @brief  Open the feedback dialog
   *
   */
  public void handleFeedbackDialog(String suggestion)
  {
    if(dummyWindow != null)
    {
      FeedbackDialog feedbackDialog = new FeedbackDialog(dummyWindow, suggestion);
      feedbackDialog.setVisible(true);
    }
    else
    {
      FeedbackDialog feedbackDialog = new FeedbackDialog("");
      feedbackDialog.setVisible(true);
    }
  }//handleFeedbackDialog

  /*!
   *
   *   @fn handleFeedbackRequest
   *   @brief  Request feedback from the user based on user statistics.
   *
   */
  public void handleFeedbackRequest(int launches)
  {
    String text = "<html><b><table style=\"width: 256px\" border=\"0\"><tbody><tr><td><b>You've launched Netfitti a total of "+launches+" times.</b></td></tr>";
    text += "<tr><td><small>Please provide feedback to improve this application!</small></td></tr></tbody></table></html>";
    Object[] choices = { "Send Feedback", "Cancel" };
    // The result is the button index, where 0 means Send Feedback. Cancel or closing the dialog
    // does nothing.
    int n = JOptionPane.showOptionDialog(new JFrame(), text, "", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, MessageDialog.applicationIcon, choices, choices[0]);
    switch(n)
    {
    case 0: handleFeedbackDialog("");
    }//switch
  }//handleFeedbackRequest


  public void actionPerformed(ActionEvent ae)
  {
    // Commands are matched by prefix, so menu labels must keep these leading words.
    if(ae.getActionCommand().startsWith("New"))
      launch = true;
    else if(ae.getActionCommand().startsWith("Send Feedback"))
      handleFeedbackDialog("");
    else if(ae.getActionCommand() == "Enter Registration...")
    {
      JFrame auxWindow = dummyWindow != null ? dummyWindow : new JFrame();
      if(Application.WEBSTART)
        new OnlineRegisterDialog(registerPath, "Please enter your registration for "+name+":", auxWindow, this, true).setVisible(true);
      else
        new RegisterDialog("Please enter your registration for "+name+":", auxWindow, this, true).setVisible(true);
    }else if(ae.getActionCommand().startsWith("About "+name))
      handleAbout();
    else if(ae.getActionCommand().startsWith("Palette"))
    {
      if(paletteDialog == null)
        paletteDialog = new PaletteDialog("Palette", false);
      // Each Palette command toggles the dialog and keeps the menu state in step with it.
      paletteDialog.setVisible(!paletteDialog.isVisible());
      NetfittiMenuBar.setWindowPaletteState(paletteDialog.isVisible());
    }else if(ae.getActionCommand().startsWith("WINDOW"))
    {
      // With no front window there is no window list to look up.
      if(NetfittiWindow.frontWindow == null)
        return;
      // The command has the form "WINDOW <index>", where the index points into the front window's
      // menu-bar list. Out-of-range or non-frame entries are ignored.
      Scanner scan = new Scanner(ae.getActionCommand(), " ", true);
      scan.readNextToken();
      int index = scan.readInt();
      Vector windowBox = ((NetfittiMenuBar) NetfittiWindow.frontWindow.getJMenuBar()).getWindows();
      if((index < windowBox.size()) && (index >= 0) && (windowBox.get(index) instanceof JFrame))
        ((JFrame) windowBox.get(index)).toFront();

    }else
      super.actionPerformed(ae);
  }//actionPerformed


  /*!
   *
   *   @fn setPrefFileInfo
   *   @brief Set any file info. ex. creator and type codes (on OS X for example).
   *
   */
  protected void setPrefFileInfo(File file) throws IOException
  {
    //set the type and creator codes of the preferences file
    if(Application.MACOSX)
      FileManager.setFileTypeAndCreator(file.getPath(), 0x70726566, 0x4e657466); //pref Netf
  }
  
  /*!
   *
   *   @fn setSettings
   *   @brief set the application settings
   *
   */
  public void setSettings(NetfittiSettings newSettings)
  {
    // New settings are saved to preferences at once and pushed to the global Sound switches.
    settings = newSettings;
    writePrefs();
    Sound.loopSounds = settings.playMusic;
    Sound.playSounds = settings.sounds;
  }//setSettings



  /*!
   *
   *   @fn writeSettings
   *   @brief  Write out some application settings
   *
   */
  protected void writeSettings(DataOutputStream dos) throws IOException
  {
    // This field order must match readSettings: the settings block, then the launch count.
    settings.write(dos);
    dos.writeInt(timesLaunched);
  }//writeSettings

  /*!
   *
   *   @fn readSettings
   *   @brief  Read some application settings
   *
   */
  protected void readSettings(DataInputStream dis) throws IOException
  {
    // Reading replaces the settings object instead of updating it, and reapplies the sound
    // switches.
    settings = new NetfittiSettings();
    settings.read(dis);
    timesLaunched = dis.readInt();
    Sound.loopSounds = settings.playMusic;
    Sound.playSounds = settings.sounds;
  }//readSettings

  /*!
   *
   *   @fn writeString
   *   @brief  Utility function to write a string.
   *
   */
  public static void writeString(RandomAccessFile raf, String s) throws IOException
  {
    // The format is an int count followed by two bytes per char, which readString reverses. For
    // example, "ab" takes 4 + 4 = 8 bytes.
    raf.writeInt(s.length());
    raf.writeChars(s);
  }//writeString


  /*!
   *
   *   @fn readString
   *   @brief  A utility function to read a bunch of characters.
   *
   */
  public static String readString(RandomAccessFile raf) throws IOException
  {
    String s = "";      //empty string
    // Reads exactly the count written by writeString. A count of zero gives an empty string.
    int len = raf.readInt();
    for(int i = 0; i < len; i++)
      s += raf.readChar();
    return new String(s);
  }//readString


  /*!
   *
   *   @fn run
   *   @brief  Override the run-loop for something like setting up an OSX menu.
   *
   */
  protected JFrame dummyWindow;
  /**
   * Kept across launches through readSettings and writeSettings.
   */
  public static int timesLaunched = 0;
  public void run()
  {

    //create a dummy 1x1 pixel window and make it transparent for the sole purpose of showing the mac menu.
    if(MACOSX && !Application.WEBSTART)
    {
      // This hidden frame carries the menu bar on Mac OS X.
      dummyWindow = new JFrame();
      dummyWindow.addWindowListener(new WindowAdapter()
      {
        public void windowActivated(WindowEvent e)
        {
          Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
          // On every activation the frame is pushed back to a 1x1 spot past the screen's corner,
          // so it stays out of view.
          e.getWindow().setBounds(screenSize.width, screenSize.height, 1, 1);
        }//windowActivated
      });

      NetfittiMenuBar menuBar = new NetfittiMenuBar(this, true, true);
      dummyWindow.setJMenuBar(menuBar);
      // It is registered in the shared vector, so dispose and removeHiddenWindows treat it as a
      // plain JFrame.
      DocWindow.wVector.add(dummyWindow);
      dummyWindow.setUndecorated(true);
      dummyWindow.setBackground(new Color(0,0,0,0));
      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      dummyWindow.setBounds(screenSize.width, screenSize.height, 1, 1);
      dummyWindow.setVisible(true);
      dummyWindow.toBack();
    }//if
    // The count includes this launch, and the feedback prompt appears only on the 5th and 100th
    // launch.
    timesLaunched++;
    if(timesLaunched == 5 || timesLaunched == 100)
      handleFeedbackRequest(timesLaunched);
    super.run();
  }//run


  /*!
   *
   *   @fn stop
   *   @brief Stop routine to run before just returning to main
   *
   */
  public void stop()
  {
    // Saves preferences, including the updated launch count, before the base class stops.
    writePrefs();
    super.stop();
  }//stop


  /* ********************  START: main() *********************** */
  /*!
   *
   *   @fn main()
   *   @brief Main Netfitti start function
   *
   */
  public static void main(String[] passedArgs)
  {

    String javaVersion = System.getProperty("java.version");
    if(javaVersion.compareTo("1.1.3") < 0)    //true only when javaVersion is before 1.1.3
    {
      ErrorDialog errorDialog = new ErrorDialog("Netfitti "+version+" requires versions of Java 1.1 and higher.");
      errorDialog.setVisible(true);
      while(errorDialog.isVisible())
      {}
      // exit application
      System.exit(0);
    }//if


    //Read in file passed from the command line as a document to open
    if(passedArgs != null && passedArgs.length > 0)
    {
      // Only the first argument becomes the start-up document. The remaining arguments each get a
      // window after start returns.
      File temp = new File(passedArgs[0]);
      if(temp != null)
        openFile = temp;
    }//if


    //THIS IS WHERE NETFITTI GETS INITIATED!
    application = new Netfitti();
    application.start();

    //create new windows for extra files passed to the command line
    if(passedArgs != null && passedArgs.length > 1)
    {
      // Starts at 1 because the first argument was already handed over as openFile.
      for(int i = 1; i < passedArgs.length; i++)
      {
        File temp = new File(passedArgs[i]);
        if(temp != null)
          application.openWindow(temp);
      }//for i

    }//if


    if(QUICKTIME)
      QTSession.close();


  }//main
  /* ********************  end:  main() *********************** */



  /*!
   *   @var    application
   *   @brief  The running application
   */
  public static Netfitti application;

  /*!
   *   @var    wWitdh
   *   @brief  Width of window
   */
  protected int wWidth = 768;

  /*!
   *   @var    wHeight
   *   @brief  Height of window
   */
  protected int wHeight = 670;

  /*!
   *   @var    settings
   *   @brief  The application settings
   */
  public static NetfittiSettings settings = new NetfittiSettings();

  /*!
   *
   *   @var
   *   @brief  Registration path used for online registration
   *
   */
  public static String registerPath = "http://register.example/netfitti/register.html";

  /*!
   *
   *   @var
   *   @brief  Palette dialog
   *
   */
  public static PaletteDialog paletteDialog;

}//class Netfitti
