import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.JList;
import javax.swing.JTabbedPane;

import org.solrono.doc.panel.StandardPanel;
import org.solrono.net.game.GameSettings;
import org.solrono.net.game.GameSettingsDialog;
import org.solrono.net.game.GetServersInfoThread;

/**
 * A generic network game setup dialog class that uses Swing.
 */
public class NetfittiGameSettingsDialog extends GameSettingsDialog {
  /**
   * Should the interface to set up client-side connections be enabled? (default on)
   */
  protected boolean useClientPanel = true;
  /**
   * Panel for setting up the game screen/background.
   */
  protected ScreenSettingsPanel screenSettingsPanel;

  /**
   * Constructs an empty NetfittiGameSettingsDialog.
   */
  public NetfittiGameSettingsDialog(NetfittiSettings settings, NetfittiWindow parent,
                                    String title, boolean showAllOptions) {
    // The dialog is 330 by 300, and each connect tab is built 25 pixels shorter than that height.
    super(330, 300, settings, parent, title, showAllOptions);
  }

  /**
   * Sets up the user interface.
   */
  protected void setupInterface(GameSettings settings) {
    // These fields are assigned before super.setupInterface so they already hold these values
    // while it runs.
    playButnName = "Draw";
    publicOptions = true;
    autoServerOptions = false;

    super.setupInterface(settings);
  }

  /**
   * Gives the ability to disable the ability to connect to other computers hosting
   * servers.
   */
  protected void enableClientConnect(boolean enable) {
    // indexOfComponent returns -1 if clientPanel is not in the pane, and JTabbedPane.setEnabledAt
    // then throws IndexOutOfBoundsException, so the tabs must be built first.
    tabbedPane.setEnabledAt(tabbedPane.indexOfComponent(clientPanel), enable);
  }

  /**
   * Sets up the hosting and connecting tabbed pane interface.
   */
  protected void setupTabbedPane() {
    autoServerString = "Lecture mode";
    
    // The tabs are built only on the first call, but every call adds the pane to the content pane
    // again with the current constraints.
    if (tabbedPane == null) {
      tabbedPane = new JTabbedPane();
      // The Host tab is added first and Join second, so the mnemonic calls rely on SERVER and
      // CLIENT being those two tab indices.
      tabbedPane.addTab("Host", new ConnectPanel(width, height-25, false));
      tabbedPane.setMnemonicAt(SERVER, KeyEvent.VK_H);
      clientPanel = new ConnectPanel(width, height-25, true);
      tabbedPane.addTab("Join", clientPanel);
      tabbedPane.setMnemonicAt(CLIENT, KeyEvent.VK_J);
      // Switching tabs notifies this dialog as a ChangeListener.
      tabbedPane.addChangeListener(this);
    }
    // c is a shared constraints object, so every field the pane needs is set here before it is
    // applied.
    c.fill = GridBagConstraints.BOTH;
    c.anchor = GridBagConstraints.NORTH;
    c.weighty = c.weightx = 1.0;
    gridBag.setConstraints(tabbedPane, c);
    getContentPane().add(tabbedPane);
  }

  /**
   * Sets up the tabbed pane with the connected players' list and the screen settings.
   */
  protected void setupConnectedServerTabbedPane(NetfittiSettings settings) {
    JTabbedPane pane = new JTabbedPane();
    
    StandardPanel panel = new StandardPanel();
    panel.defaultSetupInterface();
    
    // Your name: CCCCC EEEE
    panel.getConstraints().anchor = GridBagConstraints.WEST;
    panel.getConstraints().weighty = 0.0;
    panel.createLabel("Name:");
    panel.getConstraints().gridwidth = GridBagConstraints.RELATIVE;
    panel.getConstraints().weightx = 1.0;
    nameField = panel.createTextField(0);
    nameField.setText(settings.thisPlayerName);
    nameField.addActionListener(this);
    panel.getConstraints().weightx = 0.0;
    panel.getConstraints().fill = GridBagConstraints.NONE;
    panel.getConstraints().gridwidth = GridBagConstraints.REMAINDER;
    enterButn = panel.createButton("Enter");
    enterButn.addActionListener(this);
    // Pressing Enter anywhere in the window fires the Enter button.
    getRootPane().setDefaultButton(enterButn);
    
    // Connected participants.
    playersList =  new JList(settings.players.listModel);
    panel.getConstraints().weightx = panel.getConstraints().weighty = 1.0;
    panel.getConstraints().fill = GridBagConstraints.BOTH;
    playersList.setSelectionModel(new ToggleSelectionModel());
    ((GridBagLayout) panel.getLayout()).setConstraints(playersList, panel.getConstraints());
    panel.add(playersList);
    
    pane.addTab("Participants", panel);
    // Indices 0 and 1 follow the order in which the two tabs are added.
    pane.setMnemonicAt(0, KeyEvent.VK_P);
    
    // Screen settings.
    screenSettingsPanel = new ScreenSettingsPanel(settings, (NetfittiWindow) parent);
    pane.addTab("Settings", screenSettingsPanel);
    pane.setMnemonicAt(1, KeyEvent.VK_S);
    
    c.fill = GridBagConstraints.BOTH;
    c.anchor = GridBagConstraints.NORTH;
    c.weighty = c.weightx = 1.0;
    gridBag.setConstraints(pane, c);
    getContentPane().add(pane);
  }
  
  /**
   * Setup the interface when we are the server and the configuration is otherwise complete.
   */
  protected void setupPlayersInterface(GameSettings settings) {
    // Only the server gets the participants and settings tabs; clients keep the inherited layout.
    if(!this.settings.isServer) {
      super.setupPlayersInterface(settings);
      return;
    }
    
    // Automatically update title.
    if(this.settings != null && this.settings.serverStr != null)
      setTitle(title +" Connection ("+ this.settings.serverStr +")");
    
    getContentPane().setLayout(gridBag);
    
    // Connected participants & screen settings.
    setupConnectedServerTabbedPane((NetfittiSettings) settings);
    
    // describe connection: "..."
    c.weighty = 0.0;
    c.anchor = GridBagConstraints.CENTER;
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.fill = GridBagConstraints.NONE;
    // On the first call the label is only created; later calls add the existing label again with
    // the current constraints.
    if(messageLabel == null) {
      messageLabel = super.createLabel(" ");
    }
    else {
      gridBag.setConstraints(messageLabel, c);
      getContentPane().add(messageLabel);
    }
    
    c.anchor = GridBagConstraints.WEST;
    c.weighty = c.weightx = 0.0;
    
    // [Disconnect]  [Play]
    c.gridwidth = GridBagConstraints.RELATIVE;
    // The button reads "Stop" when the Join tab is selected and "Disconnect" otherwise.
    if(tabbedPane.getSelectedIndex() == CLIENT)
      disconnectButn = createButton("Stop");
    else
      disconnectButn = createButton("Disconnect");
    c.anchor = GridBagConstraints.EAST;
    c.gridwidth = GridBagConstraints.REMAINDER;
    playButn = createButton(playButnName);
    // Play is enabled only when autoServer is set.
    playButn.setEnabled(this.settings.autoServer);
    enterButn.requestFocusInWindow();
  }
  
  /**
   * @see GameSettingsDialog#setupGetServersInfoThread
   */
  protected void setupGetServersInfoThread() {
    super.setupGetServersInfoThread();
    
    GetServersInfoThread getServersInfoThread =
      new GetServersInfoThread("http://servers.example/netfitti/servers.html");
    // The cast holds only while the component at CLIENT is the ConnectPanel created in
    // setupTabbedPane.
    getServersInfoThread.addActionListener((ConnectPanel)tabbedPane.getComponentAt(CLIENT));
    getServersInfoThread.start();
  }
  
  /**
   * Perform the last steps in the process of starting a multiplayer game.
   */
  public void startPlay() {
    // The inherited start steps run before the simulation starts.
    super.startPlay();
    ((NetfittiWindow) parent).start(); // start up simulation
  }
  
  /**
   * Process GUI events.
   */
  public void actionPerformed(ActionEvent e) {
    // Cancel closes the parent window as well as this dialog.
    if(e.getSource() == cancelButn) {
      dispose();
      parent.dispose();
    }
    else if(e.getSource() == playButn) { // play (perform final steps to complete setup)
      if(settings.isServer) {
        // Screen settings are gathered before the start command goes out to the players.
        screenSettingsPanel.gatherSettingsInfo();
        // 14 is the start play command
        settings.server.broadcast(14, 
                                  (14 + " "));
      }
      else {
        settings.client.send(14 +" ");
      }
    }
    else {
      super.actionPerformed(e);
    }
  }
}
