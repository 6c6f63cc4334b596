/*
 * Shows a settings dialog: the ScreenSettingsPanel tabs plus a Drawing tab with antialiasing and
 * quality check boxes. OK copies the controls into the shared NetfittiSettings, hands it to the
 * owning window and closes; Set as Default copies them and stores them as the application's
 * settings but stays open; Cancel only closes.
 */
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;

import org.solrono.doc.StandardDialog;
import org.solrono.doc.panel.StandardPanel;

public class NetfittiSettingsDialog extends StandardDialog {

	protected NetfittiSettings	settings;
	protected NetfittiWindow		owner;

	protected JButton			okButn;
	protected JButton			defaultButn;
	protected JButton			cancelButn;

	protected JCheckBox		soundsBox;
	protected JCheckBox		antiAliasingBox;
	protected JCheckBox		qualityBox;
    
    protected ScreenSettingsPanel screenSettingsPanel;

	////////////////////////////////////////////////////////////////////////

	public NetfittiSettingsDialog(NetfittiSettings settings, NetfittiWindow owner, String title, boolean modal) {
		super(310, 250, owner, title, modal);
		
		this.owner    = owner;
		this.settings = settings;

		setupInterface(this.settings);
	}

	protected void setupInterface(NetfittiSettings settings) {
        // c and gridBag come from StandardDialog; the tab panel gets weighty 2 against the
        // buttons' 1, so it takes more of the height.
        c.anchor = GridBagConstraints.WEST;
        c.weightx     = 1;
        c.weighty     = 2;
		c.fill = GridBagConstraints.BOTH;

        screenSettingsPanel = new ScreenSettingsPanel(settings, owner);
        screenSettingsPanel.addPanelToTabbedPane("Drawing", createDrawPanel(settings));
        
		gridBag.setConstraints(screenSettingsPanel, c);
	    getContentPane().add(screenSettingsPanel);
	    
		c.fill = GridBagConstraints.NONE;
		
		c.anchor = GridBagConstraints.SOUTHWEST;
		c.weightx     = 1;
		c.weighty     = 1;
		c.gridwidth = 1;
		// Cancel, Set as Default and OK sit left, centre and right on one row; REMAINDER on OK
		// ends that row.
		cancelButn  = createButton("Cancel");
		c.anchor = GridBagConstraints.SOUTH;
		defaultButn  = createButton("Set as Default");
		c.anchor = GridBagConstraints.SOUTHEAST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		okButn  = createButton("  OK  ");

		// Enter presses OK.
		getRootPane().setDefaultButton(okButn);
	}

	/**
	 * Builds a titled panel with one check box preset from settings.sounds and adds it to the
	 * content pane with the current constraints.
	 */
	protected void setupSoundPanel(NetfittiSettings settings) {
		StandardPanel panel = new StandardPanel();
		
		panel.setBorder(BorderFactory.createTitledBorder("Sound:"));
		panel.defaultSetupInterface();
		panel.getConstraints().anchor = GridBagConstraints.WEST;
		
		soundsBox    = panel.createCheckBox("Sounds on", settings.sounds);
		
		gridBag.setConstraints(panel, c);
		getContentPane().add(panel);
	}

	protected StandardPanel createDrawPanel(NetfittiSettings settings) {
		StandardPanel panel = new StandardPanel();
		
		panel.defaultSetupInterface();
		panel.getConstraints().anchor = GridBagConstraints.WEST;
		
		// Check boxes start from the current settings, so OK with no change keeps them.
		antiAliasingBox = panel.createCheckBox("Antialiasing", settings.antiAliasing);
		qualityBox      = panel.createCheckBox("High quality", settings.quality);

		panel.createSpacerPanel(200, 1);
		
		return panel;
	}
	
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == okButn) {
			// The panel's field text is read before the settings are gathered.
			screenSettingsPanel.getBackgroundLocationFieldText();
			gatherSettingsInfo();
			
			// The window gets the settings only after all controls are copied in.
			owner.setNetfittiSettings(settings);
			
			dispose();
		}
		else if (e.getSource() == defaultButn) {
			gatherSettingsInfo();
			
			if (Netfitti.application != null) Netfitti.application.setSettings(settings);
		}
		else if (e.getSource() == cancelButn) {
			dispose();
		}
		else
	    super.actionPerformed(e);
	}

	protected void gatherSettingsInfo() {
	    // Reads the two check boxes, then lets the screen settings panel write its own fields into
	    // settings.
	    settings.antiAliasing    = antiAliasingBox.isSelected();
	    settings.quality         = qualityBox.isSelected();
        
        screenSettingsPanel.gatherSettingsInfo();
	}
}
