/*
 * Runs the dialog for hosting or joining a networked match, and once connected switches the same
 * window to a player list. Two views take turns in the content pane. The connect view is a tabbed
 * pane holding a host ConnectPanel and a join ConnectPanel, and the players view has a name row, a
 * live player list and the Stop/Disconnect and Play buttons. The dialog registers as an action
 * listener on the shared GameSettings and moves between views on its CONNECTED and DISCONNECTED
 * commands. The join panel runs a polling thread, merges incoming server lists by address and
 * port, and a background lookup adds the machine's internet address.
 */
package org.solrono.net.game;

import java.awt.AWTEventMulticaster;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.text.ParseException;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.MaskFormatter;

import org.solrono.application.Application;
import org.solrono.doc.DocWindow;
import org.solrono.doc.ErrorDialog;
import org.solrono.doc.MessageDialog;
import org.solrono.doc.StandardDialog;
import org.solrono.doc.panel.StandardPanel;

/**
 *
 * <p>Description: This is the dialog that pops up when the user wants to host, or
 * join a server
 * </p>
 *
 * @see GameSettings
 * @see org.solrono.doc.StandardDialog
 */
public class GameSettingsDialog extends StandardDialog implements ChangeListener
{
  /**
   * Shared connection state; every connect, disconnect and player action goes through it, and it
   * reports back through actionPerformed.
   */
  protected GameSettings settings;
  protected String title;
  /**
   * cancelButn and connectButn belong to the connect view, while enterButn, disconnectButn and
   * playButn stay null until the players view is first built.
   */
  protected JButton cancelButn, connectButn, enterButn, disconnectButn, playButn;
  protected JLabel messageLabel;
  protected String playButnName = "Play";
  protected JTabbedPane tabbedPane;
  protected ConnectPanel clientPanel;
  protected JTextField nameField;
  protected JList playersList;
  /**
   * True from a Start/Connect click until CONNECTED or CONNECTFAILED arrives; while true,
   * connectButn interrupts the attempt instead of starting one.
   */
  protected boolean connecting = false;
  /**
   * When true, the host panel gets a "Publicly accessible" check box and actionPerformed reads it,
   * so the flag must match what was built.
   */
  protected boolean publicOptions = false;
  /**
   * Same rule as publicOptions, for the automatic server check box.
   */
  protected boolean autoServerOptions = false;
  /**
   * Set by disconnectPlayer when the row being removed is this player, and consumed by
   * removePlayer to unlock name entry again.
   */
  protected boolean removingThisPlayer = false;
  /**
   * Tab indexes; they match the order in which setupTabbedPane adds the host and join tabs.
   */
  protected int SERVER = 0;
  protected int CLIENT = 1;
  protected String autoServerString = "Automatic server";

  /**
   * The title must be stored before setupInterface reads it, and settings before the panels are
   * built, because the join panel seeds its list from settings.serverStr.
   */
  public GameSettingsDialog(GameSettings settings, DocWindow ddw, String title, boolean modal)
  {
    super(300, 250, ddw, false, title, modal);
    this.settings = settings;
    this.settings.addActionListener(this);
    this.title = title;
    setupInterface(this.settings);
    setupGetServersInfoThread();
  }

  public GameSettingsDialog(int width, int height, GameSettings settings, DocWindow ddw, String title, boolean modal)
  {
    super(width, height, ddw, false, title, modal);
    this.settings = settings;
    this.settings.addActionListener(this);
    this.title = title;
    setupInterface(this.settings);
    setupGetServersInfoThread();
  }

  /**
   * Builds the connect view. Constraints in c are shared and mutated step by step, so each widget
   * takes whatever c holds when it is created and reordering lines changes the layout.
   */
  protected void setupInterface(GameSettings settings)
  {
    setTitle(title+" Connection Settings");
    setupTabbedPane();
    c.weighty = 0;
    c.anchor = GridBagConstraints.CENTER;
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.fill = GridBagConstraints.NONE;
    // The first build creates the gray status label. Later builds follow a removeAll, so the
    // existing label is re-added with the constraints just set and keeps its text.
    if (messageLabel == null)
    {
      messageLabel = super.createLabel(" ");
      messageLabel.setForeground(Color.GRAY);
    }
    else
    {
      gridBag.setConstraints(messageLabel, c);
      getContentPane().add(messageLabel);
    }
    c.anchor = GridBagConstraints.SOUTHWEST;
    c.weighty = c.weightx = 0;
    // Cancel takes the next-to-last cell and Start ends the row with REMAINDER, putting them at
    // opposite corners.
    c.gridwidth = GridBagConstraints.RELATIVE;
    c.fill = GridBagConstraints.NONE;
    cancelButn = createButton("Cancel");
    c.anchor = GridBagConstraints.SOUTHEAST;
    c.gridwidth = GridBagConstraints.REMAINDER;
    connectButn = createButton("Start");
    // Corrects the label to "Connect" when the join tab is the one selected, for example on a
    // rebuild after disconnecting.
    setupConnectButn(tabbedPane.getSelectedIndex() == SERVER, true);
    // Pressing Enter anywhere in the dialog triggers connect.
    getRootPane().setDefaultButton(connectButn);
    requestFocusInWindow();
  }

  /**
   * Only the join panel is kept in a field; the host panel is reached through
   * tabbedPane.getSelectedComponent(). Rebuilds reuse the existing pane, so its selected tab, list
   * contents and typed text survive.
   */
  protected void setupTabbedPane()
  {
    if (tabbedPane == null)
    {
      tabbedPane = new JTabbedPane();
      tabbedPane.addTab("Host Match", new ConnectPanel(width, height-25, false));
      // Mnemonic indexes depend on the host tab being added first, which makes SERVER 0 and CLIENT
      // 1.
      tabbedPane.setMnemonicAt(SERVER, KeyEvent.VK_H);
      clientPanel = new ConnectPanel(width, height-25, true);
      tabbedPane.addTab("Join Match", clientPanel);
      tabbedPane.setMnemonicAt(CLIENT, KeyEvent.VK_J);
      // Only a new tabbed pane is listened to: the connect view is rebuilt on every disconnect.
      tabbedPane.addChangeListener(this);
    }
    c.fill = GridBagConstraints.BOTH;
    c.anchor = GridBagConstraints.NORTH;
    c.weighty = c.weightx = 1;
    gridBag.setConstraints(tabbedPane, c);
    getContentPane().add(tabbedPane);
  }

  /**
   * Logs the update and, only while the join tab is showing, puts the status text in the dialog.
   * The join panel's polling loop also calls it.
   */
  protected void setupGetServersInfoThread()
  {
    System.out.println("Updating server list...");
    if (tabbedPane != null && tabbedPane.getSelectedComponent() == clientPanel)
      messageLabel.setText("Updating server list...");
  }

  /**
   * Builds the players view after CONNECTED. The title names the server when one is known.
   */
  protected void setupPlayersInterface(GameSettings settings)
  {
    if (this.settings != null && this.settings.serverStr != null)
      setTitle(title+" Connection ("+this.settings.serverStr+")");
    getContentPane().setLayout(gridBag);
    c.anchor = GridBagConstraints.WEST;
    c.weighty = 0;
    createLabel("Name:");
    // RELATIVE lets the name field stretch across the middle, and the Enter button closes the row.
    c.gridwidth = GridBagConstraints.RELATIVE;
    c.weightx = 1;
    nameField = createTextField(0);
    nameField.setText(settings.thisPlayerName);
    nameField.addActionListener(this);
    c.weightx = 0;
    c.fill = GridBagConstraints.NONE;
    c.gridwidth = GridBagConstraints.REMAINDER;
    enterButn = createButton("Enter");
    getRootPane().setDefaultButton(enterButn);
    // The list is bound to the players' model, so players added or removed there appear without
    // any code in this dialog.
    playersList = new JList(settings.players.listModel);
    c.weighty = c.weightx = 1;
    c.fill = GridBagConstraints.BOTH;
    // Lets a click on an already selected player clear the selection, which turns the disconnect
    // button back into a full disconnect.
    playersList.setSelectionModel(new ToggleSelectionModel());
    gridBag.setConstraints(playersList, c);
    getContentPane().add(playersList);
    c.weighty = 0;
    c.anchor = GridBagConstraints.CENTER;
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.fill = GridBagConstraints.NONE;
    if (messageLabel == null)
      messageLabel = super.createLabel(" ");
    else
    {
      gridBag.setConstraints(messageLabel, c);
      getContentPane().add(messageLabel);
    }
    c.anchor = GridBagConstraints.WEST;
    c.weighty = c.weightx = 0;
    c.gridwidth = GridBagConstraints.RELATIVE;
    if (tabbedPane.getSelectedIndex() == CLIENT)
      disconnectButn = createButton("Stop");
    else
      disconnectButn = createButton("Disconnect");
    c.anchor = GridBagConstraints.EAST;
    c.gridwidth = GridBagConstraints.REMAINDER;
    playButn = createButton(playButnName);
    // A player list can start empty, so Play starts enabled only for an automatic server;
    // otherwise ADDPLAYER or GAMESTATUS enables it later.
    playButn.setEnabled(this.settings.autoServer);
    enterButn.requestFocusInWindow();
  }

  /**
   * One class serves both tabs, and isClientPanel chooses its widgets. The join instance also
   * serves as the Runnable for its own polling thread.
   */
  public class ConnectPanel extends StandardPanel implements ActionListener, ListSelectionListener, KeyListener,
                                                             Runnable
  {
    protected JList serversList;
    public JTextField serverNameField, portField;
    public JCheckBox publicCheckBox, autoServerCheckBox, updateCheckBox;
    protected JTextField serverField;
    protected JLabel internetAddressTitleLabel, internetAddressLabel;
    protected boolean isClientPanel;
    /**
     * Created only on the join panel; the host panel leaves it null, which valueChanged checks.
     */
    protected DefaultListModel serversInfo = null;
    /**
     * Token for the current polling thread. run keeps looping only while this field still refers
     * to the running thread.
     */
    protected Thread serversThread;
    /**
     * Set when a server list arrives, so the loop sends the next request only after the previous
     * one was answered.
     */
    protected boolean serversUpdateNeeded = false;
    /**
     * The first five requests go out 5000 ms apart, after which the delay becomes 30000 ms. For
     * example, the fifth request raises serversUpdates to 5 and switches serversUpdateDelay to
     * LONGSERVERSUPDATES.
     */
    protected static final int MAXSHORTSERVERSUPDATES = 5;
    protected static final long SHORTSERVERSUPDATES = 5000,
                                LONGSERVERSUPDATES = 30000;
    protected long serversUpdateDelay = SHORTSERVERSUPDATES;
    protected int serversUpdates = 0;

    public ConnectPanel(int width, int height, boolean isClientPanel)
    {
      super(width, height);
      this.isClientPanel = isClientPanel;
      setupInterface(isClientPanel);
    }

    /**
     * The scroll pane, not the list, is added to the panel and fills the rest of the row. The list
     * is returned so the caller can attach listeners.
     */
    public JList createList(ListModel model)
    {
      JList list = new JList(model);
      list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      list.setLayoutOrientation(JList.VERTICAL);
      list.setVisibleRowCount(-1);

      JScrollPane listScroller = new JScrollPane(list,
                                                 ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                                                 ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
      c.weighty = c.weightx = 1;
      c.fill = GridBagConstraints.BOTH;
      c.gridwidth = GridBagConstraints.REMAINDER;
      gridBag.setConstraints(listScroller, c);
      add(listScroller);
      return list;
    }

    protected void setupInterface(boolean isClientPanel)
    {
      setupConstraints();
      c.gridheight = 1;
      c.weighty = 1;
      c.anchor = GridBagConstraints.WEST;
      if (isClientPanel)
      {
        serversInfo = new DefaultListModel();
        // add server on this machine as the first selection
        GameSettings gs = new GameSettings(GameSettingsDialog.this.settings.serverStr, GameSettings.defaultPort,
                                           "(local)", true);
        serversInfo.addElement(gs);
        StandardPanel sp = new StandardPanel();
        sp.defaultSetupInterface();
        sp.getConstraints().anchor = GridBagConstraints.NORTHEAST;
        sp.createLabel("Servers: ");
        updateCheckBox = sp.createCheckBox("Update", true);
        updateCheckBox.addActionListener(this);
        c.gridwidth = 1;
        c.weightx = 0;
        c.anchor = GridBagConstraints.NORTHEAST;
        gridBag.setConstraints(sp, c);
        add(sp);
        c.anchor = GridBagConstraints.WEST;
        serversList = createList(serversInfo);
        serversList.addListSelectionListener(this);
        c.gridwidth = 1;
        c.weighty = .1;
        createLabel("Address: ");
        c.gridwidth = GridBagConstraints.REMAINDER;
        serverField = createTextField(0);
        serverField.addKeyListener(this);
        serverField.addActionListener(this);
      }
      else
      {
        Font boldFont = new Font("Dialog", Font.BOLD, 12);
        c.gridwidth = 1;
        createLabel("Server name: ");
        c.gridwidth = GridBagConstraints.REMAINDER;
        // Default name shown to others; setupInternetAddress replaces it once the internet address
        // is known.
        serverNameField = createTextField(Application.name+" Server", 0);
        c.gridwidth = GridBagConstraints.RELATIVE;
        createLabel("Local address: ");
        c.gridwidth = GridBagConstraints.REMAINDER;
        createLabel(GameSettings.getLocalHostAddress(), boldFont);
        c.gridwidth = GridBagConstraints.RELATIVE;
        internetAddressTitleLabel = createLabel("Internet address: ");
        // Stays hidden until the background lookup returns an address that differs from the local
        // one.
        internetAddressTitleLabel.setVisible(false);
        c.gridwidth = GridBagConstraints.REMAINDER;
        internetAddressLabel = createLabel(" ", boldFont);
        internetAddressLabel.setVisible(false);
      }
      c.gridwidth = 1;
      createLabel("Port: ");
      c.gridwidth = GridBagConstraints.REMAINDER;
      portField = createTextField(4);
      portField.addKeyListener(this);
      portField.addActionListener(this);
      if (!isClientPanel)
      {
        c.weighty = 2;
        setupCheckBoxInterface();
        // Only the host port is prefilled; the join port stays empty until a list entry is chosen
        // or the user types one.
        portField.setText(String.valueOf(GameSettingsDialog.this.settings.port));
      }
      // Runs for each panel, so two lookups run, one for the host tab and one for the join tab.
      setupGetInternetAddressThread();
    }

    public void setupCheckBoxInterface()
    {
      StandardPanel sp = new StandardPanel(GameSettingsDialog.this.width, 15);
      sp.defaultSetupInterface();
      if (publicOptions)
        publicCheckBox = sp.createCheckBox("Publicly accessible", true);
      if (autoServerOptions)
        autoServerCheckBox = sp.createCheckBox(autoServerString, false);
      c.anchor = GridBagConstraints.CENTER;
      gridBag.setConstraints(sp, c);
      add(sp);
    }

    protected void setupGetInternetAddressThread()
    {
      GetInternetAddressThread thread = new GetInternetAddressThread();
      thread.addActionListener(this);
      thread.start();
    }

    /**
     * Returns null after showing an error dialog if the mask cannot be parsed.
     */
    protected MaskFormatter createFormatter(String maskStr)
    {
      MaskFormatter maskFormatter = null;
      try
      {
        maskFormatter = new MaskFormatter(maskStr);
      }
      catch(ParseException e)
      {
        ErrorDialog.showError(e, "Bad formatter!");
      }
      return maskFormatter;
    }

    /**
     * Right-aligns the label against its field, then restores WEST so the field that follows stays
     * left-aligned.
     */
    public JLabel createLabel(String s)
    {
      c.anchor = GridBagConstraints.EAST;
      JLabel label = super.createLabel(s);
      c.anchor = GridBagConstraints.WEST;
      return label;
    }

    /**
     * Merges an incoming list by address and port. A match is replaced in place, and a new entry
     * is inserted at the top. An entry whose name is not wrapped in parentheses marks its row for
     * selection, and the last such row wins. For example, with [(local) A:5000] and incoming [Game
     * B:5000], B goes to row 0 and is selected, which through valueChanged fills the address and
     * port fields.
     */
    protected synchronized void addServersInfo(Vector moreServersInfo)
    {
      int newServerIdx = -1;
      if (moreServersInfo != null)
        for (int i = 0; i < moreServersInfo.size(); i++)
        {
          // see if this server already exists in the servers info list
          int found = 0;
          for (int j = serversInfo.size()-1; j >= 0 && found == 0; j--)
          {
            found = ((GameSettings)moreServersInfo.get(i)).serverStr.equals(((GameSettings)serversInfo.get(j)).serverStr) &&
                    ((GameSettings)moreServersInfo.get(i)).port == ((GameSettings)serversInfo.get(j)).port ? 1 : 0;
            if (found != 0)
            {
              serversInfo.setElementAt(moreServersInfo.get(i), j);
              if (!((GameSettings)moreServersInfo.get(i)).serverName.startsWith("(") ||
                  !((GameSettings)moreServersInfo.get(i)).serverName.endsWith(")"))
                newServerIdx = j;
            }
          }
          // if we didn't find the server in the given list, add it
          if (found == 0)
          {
            serversInfo.add(0, moreServersInfo.get(i));
            if (!((GameSettings)moreServersInfo.get(i)).serverName.startsWith("(") ||
                !((GameSettings)moreServersInfo.get(i)).serverName.endsWith(")"))
              newServerIdx = 0;
          }
        }
      if (newServerIdx >= 0)
        serversList.setSelectedIndex(newServerIdx);
    }

    /**
     * Walks backwards so removeElementAt does not skip the next row. A null list removes nothing.
     * An empty list removes everything except the local and internet entries on the default port,
     * which are kept and given back their placeholder names.
     */
    protected synchronized void removeServersInfo(Vector moreServersInfo)
    {
      if (moreServersInfo != null)
        for (int i = serversInfo.size()-1; i >= 0; i--)
        {
          // keep this server if it's in the new list
          int record = 0;
          for (int j = 0; j < moreServersInfo.size() && record == 0; j++)
            record = ((GameSettings)moreServersInfo.get(j)).serverStr.equals(((GameSettings)serversInfo.get(i)).serverStr) && ((GameSettings)moreServersInfo.get(j)).port ==
                          ((GameSettings)serversInfo.get(i)).port ? 1 : 0;
          // always keep local address server even if we haven't checked with the server
          // on our localhost yet
          if (((GameSettings)serversInfo.get(i)).serverStr.equals(GameSettings.localAddress) &&
              ((GameSettings)serversInfo.get(i)).port == GameSettings.defaultPort)
          {
            record = 1;
            ((GameSettings)serversInfo.get(i)).serverName = "(local)";
          }
          else
          // always keep internet address server even if we haven't checked with it yet
          if (((GameSettings)serversInfo.get(i)).serverStr.equals(GameSettings.internetAddress) &&
              ((GameSettings)serversInfo.get(i)).port == GameSettings.defaultPort)
          {
            record = 1;
            ((GameSettings)serversInfo.get(i)).serverName = "(internet)";
          }
          // if the server is not in the new list, remove it
          if (record == 0)
            serversInfo.removeElementAt(i);
        }
    }

    /**
     * Switching tabs shows and hides the tab panels, so polling starts when the join tab appears
     * with Update checked and stops when it is hidden.
     */
    public void setVisible(boolean yes)
    {
      super.setVisible(yes);
      if (isClientPanel)
      {
        if (yes)
          // start updating the list if we should otherwise stop it
        {
          if (updateCheckBox.isSelected())
            start();
        }
        else
          stop();
      }
    }

    /**
     * Resets the short-delay count, so every restart begins again at 5000 ms. Any older thread
     * exits once it wakes and sees it is no longer current.
     */
    public void start()
    {
      serversUpdates = 0;
      serversUpdateDelay = SHORTSERVERSUPDATES;
      serversThread = new Thread(this);
      serversThread.start();
    }

    /**
     * Ends only when this thread is no longer the current serversThread (after stop() or a newer
     * start()) or the panel is hidden; a thread still current then clears the field with stop().
     */
    public void run()
    {
      // The local variable hides the field, so the loop compares its own thread with whatever the
      // field now holds.
      Thread serversThread = Thread.currentThread();
      while(serversThread == this.serversThread && isVisible())
      {
        if (serversUpdateNeeded)
        {
          serversUpdateNeeded = false;
          setupGetServersInfoThread();
          serversUpdates++;
          if (serversUpdates >= MAXSHORTSERVERSUPDATES)
            serversUpdateDelay = LONGSERVERSUPDATES;
        }
        try
        {
          // stop() does not interrupt this sleep, so a stopped thread can stay alive for up to one
          // full delay before it exits.
          Thread.sleep(serversUpdateDelay);
        }
        catch(InterruptedException e)
        {}
      }
      if (serversThread == this.serversThread)
        stop();
    }

    public void stop()
    {
      serversThread = null;
    }

    public void actionPerformed(ActionEvent ae)
    {
      // Only the join panel has updateCheckBox, and the check box controls the join panel's
      // polling.
      if (ae.getSource() == updateCheckBox && clientPanel != null)
      {
        if (updateCheckBox.isSelected())
          clientPanel.start();
        else
          clientPanel.stop();
      }
      else
      if (ae.getActionCommand().equals("ADDSERVERSINFO"))
      {
        if (ae.getSource() != null && ae.getSource() instanceof Vector)
        {
          Vector moreServersInfo = (Vector)ae.getSource();
          // Stale entries are removed before the merge, and the received list re-arms the next
          // request in the polling loop.
          removeServersInfo(moreServersInfo);
          addServersInfo(moreServersInfo);
          serversUpdateNeeded = true;
          if (tabbedPane.getSelectedComponent() == clientPanel)
            messageLabel.setText(" ");
        }
      }
      else
      if (ae.getActionCommand().equals("INTERNETADDRESS") && ae.getSource() != null)
        setupInternetAddress((String)ae.getSource());
      else
      if (isClientPanel && (ae.getSource() == serverField || ae.getSource() == portField))
        serversList.clearSelection();
    }

    public void keyPressed(KeyEvent ke)
    {}

    public void keyReleased(KeyEvent ke)
    {}

    public void keyTyped(KeyEvent ke)
    {
      if (isClientPanel && (ke.getSource() == serverField || ke.getSource() == portField))
      {
        // Deselecting does not touch the fields, because valueChanged ignores index -1.
        serversList.clearSelection();
        // keyTyped fires before the typed character is inserted, so validity is checked once the
        // field holds it.
        SwingUtilities.invokeLater(() -> connectButn.setEnabled(connectFieldsValid()));
      }
    }

    public boolean connectFieldsValid()
    {
      String addr = serverField.getText();
      int port = (int)GameSettingsDialog.this.longFromField(portField);
      return addr != null && !addr.equals("") && port > 0;
    }

    /**
     * Copies the chosen entry's port and address into the fields that connect reads; a cleared
     * selection (-1) leaves them as they are.
     */
    public void valueChanged(ListSelectionEvent e)
    {
      if (e.getSource() == serversList && serversInfo != null)
      {
        int selected = serversList.getSelectedIndex();
        if (selected >= 0 && selected < serversInfo.size())
        {
          GameSettings gs = (GameSettings)serversInfo.get(selected);
          portField.setText(String.valueOf(gs.port));
          serverField.setText(gs.serverStr);
        }
      }
    }

    /**
     * An empty result, or one equal to the local address, means there is no separate internet
     * address, so nothing changes.
     */
    protected void setupInternetAddress(String s)
    {
      if (s == null || s.equals("") || GameSettings.localAddress.equals(s))
        return;
      if (isClientPanel)
      {
        Vector gsVect = new Vector();
        // Added with a placeholder name on the default port, so it is listed but never
        // auto-selected.
        gsVect.add(new GameSettings(s, GameSettings.defaultPort, "(internet)", false));
        addServersInfo(gsVect);
      }
      else
      {
        internetAddressTitleLabel.setVisible(true);
        internetAddressLabel.setText(s);
        internetAddressLabel.setVisible(true);
        serverNameField.setText(s);
      }
    }
  }

  /**
   * isServer selects the host or join wording, and isIdle selects whether the button offers to
   * start or to stop.
   */
  protected void setupConnectButn(boolean isServer, boolean isIdle)
  {
    if (isIdle)
    {
      if (isServer)
        connectButn.setText("Start");
      else
        connectButn.setText("Connect");
    }
    else
    {
      if (isServer)
        connectButn.setText("Stop");
      else
        connectButn.setText("Disconnect");
    }
  }

  /**
   * Turns a click on a selected row into a deselect. gestureStarted makes only the first call of a
   * press-and-drag toggle, and it resets once adjusting ends.
   */
  public class ToggleSelectionModel extends DefaultListSelectionModel
  {
    boolean gestureStarted = false;

    public void setSelectionInterval(int index0, int index1)
    {
      if (isSelectedIndex(index0) && !gestureStarted)
        super.removeSelectionInterval(index0, index1);
      else
        super.setSelectionInterval(index0, index1);
      gestureStarted = true;
    }

    public void setValueIsAdjusting(boolean isAdjusting)
    {
      if (isAdjusting == false)
        gestureStarted = false;
    }
  }

  /**
   * A tab switch clears the status text and relabels connectButn for the new tab.
   */
  public void stateChanged(ChangeEvent e)
  {
    if (e.getSource() == tabbedPane)
    {
      messageLabel.setText(" ");
      setupConnectButn(tabbedPane.getSelectedIndex() == SERVER, true);
    }
  }

  public void actionPerformed(ActionEvent ae)
  {
    if (ae.getSource() == cancelButn)
      dispose();
    else if (ae.getSource() == connectButn)
    {
      if (connecting)
      {
        // A second click while connecting cancels the attempt and restores the idle label.
        settings.interruptConnection();
        setupConnectButn(settings.isServer, true);
        connecting = false;
      }
      else
      {
        // The selected tab decides the role, and the port is always read from that tab's panel.
        settings.isServer = tabbedPane.getSelectedIndex() == SERVER;
        settings.port = (int)longFromField(((ConnectPanel)tabbedPane.getSelectedComponent()).portField);
        if (!settings.isServer)
        {
          settings.serverStr = ((ConnectPanel)tabbedPane.getSelectedComponent()).serverField.getText();
          settings.serverName = settings.serverStr;
          if (settings.serverStr == null || settings.serverStr.equals(""))
          {
            MessageDialog.showMessage("Server address not specified!", "Please enter a server address (e.g. 128.0.0.64 or server.domain.com).", this);
            return;
          }
          else
          if (settings.port <= 0)
          {
            MessageDialog.showMessage("Bad port number!", "Please enter a valid port number (0 to 65535).", this);
            return;
          }
          // A selected list entry supplies its locality and display name; an address typed by hand
          // keeps the address as the name.
          GameSettings gs = (GameSettings)((ConnectPanel)tabbedPane.getSelectedComponent()).serversList.getSelectedValue();
          if (gs != null)
          {
            settings.isLocal = gs.isLocal;
            settings.serverName = gs.serverName;
          }
        }
        if (publicOptions && settings.isServer)
        {
          settings.publiclyAccessible = ((ConnectPanel)tabbedPane.getSelectedComponent()).publicCheckBox.isSelected();
          // Warns when a public host's address is not the detected internet address.
          if (settings.publiclyAccessible && !settings.serverStr.equals(GameSettings.internetAddress))
            MessageDialog.showMessage("Behind a firewall?<br>Sharing an internet connection?",
                                      "Be sure to allow incoming data on port "+settings.port+" and/or enable port fowarding!", this);
          settings.serverName = ((ConnectPanel)tabbedPane.getSelectedComponent()).serverNameField.getText();
        }
        if (autoServerOptions && settings.isServer)
          settings.autoServer = ((ConnectPanel)tabbedPane.getSelectedComponent()).autoServerCheckBox.isSelected();
        // The button shows Stop or Disconnect until CONNECTED or CONNECTFAILED resets connecting.
        settings.connect();
        setupConnectButn(settings.isServer, false);
        connecting = true;
      }
    } else
      if (ae.getSource() == disconnectButn)
      {
        // When hosting with a player row selected, only that player is removed; otherwise the
        // whole connection closes and the connect view returns.
        int index = playersList.getSelectedIndex();
        if (settings.isServer && index >= 0 && index < settings.players.size())
          disconnectPlayer(index);
        else
        {
          settings.disconnect();
          settings.serverStr = GameSettings.getLocalHostAddress();
          changeToConnectInterface();
        }
      }
    else
      if (ae.getSource() == enterButn || ae.getSource() == nameField)
      {
        // setPlayer fails when the same name and location is already present. On success the name
        // is locked, and Play is enabled unless the game status is -1.
        if (settings.setPlayer(nameField.getText()))
        {
          enterButn.setEnabled(false);
          nameField.setEnabled(false);
          if (settings.gameStatus != -1)
            playButn.setEnabled(true);
          getRootPane().setDefaultButton(playButn);
        }
        else
          ErrorDialog.showError("A player with the same name and location already exists!", "Please enter a different name");
      }
    else
      if (ae.getSource() == playButn)
      {
        // Sends the same command text to every client when hosting, or to the server when joining.
        if (settings.isServer)
          settings.server.broadcast(14, "14 ");
        else
          settings.client.send("14 ");
      }
    else
      if (ae.getSource() == settings && ae.getActionCommand().equals("CONNECTED"))
      {
        changeToPlayersInterface();
        connecting = false;
      } else
        if (ae.getSource() == settings && ae.getActionCommand().equals("CONNECTFAILED"))
        {
          // Buttons are reset from the selected tab.
          setupConnectButn(tabbedPane.getSelectedIndex() == SERVER, true);
          connecting = false;
        } else
          if (ae.getActionCommand().equals("DISCONNECTED"))
          {
            // Accepted from any source. It drops both connection ends and all players before
            // rebuilding the connect view.
            settings.client = null;
            settings.server = null;
            settings.removeAllPlayers();
            changeToConnectInterface();
          } else
            if (ae.getActionCommand().equals("GAMESTATUS"))
            {
              // The playButn null check also guards enterButn, because both are created together
              // in setupPlayersInterface.
              if ((Integer)ae.getSource() != -1 && playButn != null && !enterButn.isEnabled())
                playButn.setEnabled(true);
            } else
              if (ae.getActionCommand().equals("ADDPLAYER"))
                addPlayer((Player)ae.getSource());
              else if (ae.getActionCommand().equals("REMOVEPLAYER"))
                    removePlayer((Integer)ae.getSource());
                  else if (ae.getSource() == settings &&
                           ae.getActionCommand().equals("STARTPLAY"))
                      startPlay();
                    else if (ae.getSource() instanceof String &&
                             ae.getActionCommand().equals("UPDATEMESSAGE"))
                        messageLabel.setText((String) ae.getSource());
                      else
                        super.actionPerformed(ae);
  }

  /**
   * removeAll does not hide the join panel, so its polling loop would keep running unless stopped
   * here first.
   */
  protected void changeToPlayersInterface()
  {
    if (clientPanel != null)
      clientPanel.stop();
    getContentPane().removeAll();
    setupPlayersInterface(settings);
    // Validation is needed after swapping the components, or the new view is not laid out.
    getContentPane().validate();
    repaint();
  }

  protected void changeToConnectInterface()
  {
    getContentPane().removeAll();
    setupInterface(settings);
    // the polling stopped in changeToPlayersInterface starts again if the Join tab shows
    if (tabbedPane.getSelectedComponent() == clientPanel)
      clientPanel.setVisible(true);
    getContentPane().validate();
    repaint();
  }

  public void startPlay()
  {
    dispose();
  }

  /**
   * Unregisters from settings so later connection events do not reach a closed dialog.
   */
  public void dispose()
  {
    if (clientPanel != null)
      clientPanel.stop();
    settings.removeActionListener(this);
    super.dispose();
  }

  /**
   * When hosting, any arriving player enables Play and makes it the default button.
   */
  protected void addPlayer(Player p)
  {
    if (settings.isServer)
    {
      playButn.setEnabled(true);
      getRootPane().setDefaultButton(playButn);
    }
  }

  protected void removePlayer(int index)
  {
    // An automatic server keeps Play enabled even with no players left.
    if (settings.isServer && settings.players.size() == 0 && !settings.autoServer)
      playButn.setEnabled(false);
    if (removingThisPlayer)
    {
      enterButn.setEnabled(true);
      nameField.setEnabled(true);
      removingThisPlayer = false;
    }
  }

  protected void disconnectPlayer(int index)
  {
    // The removal request goes through settings.client, even when hosting, so nothing is sent
    // while there is no client connection.
    if (settings != null && settings.client != null && settings.players != null &&
        index >= 0 && index < settings.players.size())
    {
      Player p = (Player)settings.players.get(index);
      String playerName = p.getName();
      String locationName = p.getLocation();
      removingThisPlayer = playerName.equals(settings.thisPlayerName) &&
                           locationName.equals(settings.thisPlayerLocation);
      // Each field is preceded by its length. For example, name "Ann" at location "home" gives "18
      // 3 Ann 4 home", so the length marks where each field ends.
      settings.client.send("18 "+
                           playerName.length()+" "+playerName+
                           " "+locationName.length()+" "+locationName);
    }
  }

  /**
   * Gives each dialog label a single unstretched cell, leaving the caller to set the constraints
   * of the field beside it.
   */
  protected JLabel createLabel(String s)
  {
    c.gridwidth = 1;
    c.weightx = 0;
    return super.createLabel(s);
  }

  /**
   * Looks up the internet address in the background at minimum priority. The result is delivered
   * on the event dispatch thread, and only when it is non-empty.
   */
  public class GetInternetAddressThread extends Thread
  {
    /**
     * Read once inside run, so listeners must be added before start(), as
     * setupGetInternetAddressThread does.
     */
    protected ActionListener actionListener;

    public void run()
    {
      setPriority(MIN_PRIORITY);
      String s = GameSettings.getInternetAddress();
      if (s != null && !s.equals("") && actionListener != null)
        SwingUtilities.invokeLater(() -> actionListener.actionPerformed(new ActionEvent(s, ActionEvent.ACTION_PERFORMED, "INTERNETADDRESS")));
    }

    public void addActionListener(ActionListener listener)
    {
      // The multicaster allows several listeners and accepts a null starting value.
      actionListener = AWTEventMulticaster.add(actionListener, listener);
    }

    public void removeActionListener(ActionListener listener)
    {
      actionListener = AWTEventMulticaster.remove(actionListener, listener);
    }
  }
}
