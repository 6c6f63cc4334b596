/*
 * Edits display settings and, on a server, security settings in a tabbed panel, then writes them
 * back into the shared NetfittiSettings. The Display tab holds background type, location and page
 * controls plus width and height fields. The Security tab holds password, connection blocking and
 * lecture mode. Listeners enable or disable dependent controls as choices change, and a new
 * location can switch the background type through getFileType. gatherSettingsInfo copies the
 * controls back into settings and then calls updateListeners, skipping security controls that were
 * never built.
 */
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.NumberFormat;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.text.NumberFormatter;

import org.solrono.doc.panel.StandardPanel;

/**
 * Panel for the display and security settings.  It
 * contains functionality to change the current background settings.
 *
 */
public class ScreenSettingsPanel extends ImageSettingsPanel
														implements ItemListener, ActionListener
{
	/**
	 * Read while building the controls; written only by gatherSettingsInfo and the page-count
	 * setters.
	 */
	protected NetfittiSettings settings;
	protected JComboBox backgroundComboBox, screenSizeComboBox;
	
	protected JTabbedPane tabbedPane;
	protected JCheckBox passwordBox, blockBox, lectureModeBox;
	protected JPasswordField passwordField;
	protected JLabel passwordLabel;
	
	/**
	 * Screen dimensions captured when the screen panel is built and used for the full screen
	 * choice.
	 */
	protected Dimension screenSize;
	
	/**
	 * Creates a new ScreenSettingsPanel for the given settings object.
	 */
	public ScreenSettingsPanel(NetfittiSettings settings, NetfittiWindow theWindow) {
		super(theWindow);
		this.settings = settings;
	
		setupInterface(this.settings);
	}
	
	/**
	 * Sets up interface for this panel.
	 */
	protected void setupInterface(NetfittiSettings settings) {
		defaultSetupInterface();
		
		c.anchor = GridBagConstraints.WEST;
		c.weighty = 1.0;
		tabbedPane = new JTabbedPane();
		tabbedPane.addTab("Display", createDisplayPanel(settings));
		// Without this tab, passwordBox, blockBox, lectureModeBox, passwordField and passwordLabel
		// stay null.
		if (settings.isServer) {
			tabbedPane.addTab("Security", createSecurityPanel(settings));
		}
		c.fill = GridBagConstraints.BOTH;
		gridBag.setConstraints(tabbedPane, c);
		add(tabbedPane);
	}
	
	/** 
	 * Adds a new tab to the tabbed interface at the bottom of the panel.
	 */
	public void addPanelToTabbedPane(String name, StandardPanel panel) {
		// Does nothing if the tabbed pane has not been created yet.
		if (tabbedPane != null)
			tabbedPane.addTab(name, panel);
	}
	
	/**
	 * Create the security panel for the window.
	 *
	 */
	protected StandardPanel createSecurityPanel(NetfittiSettings settings) {
		StandardPanel panel = new StandardPanel();
		panel.defaultSetupInterface();
		
		panel.getConstraints().anchor = GridBagConstraints.WEST;
		panel.getConstraints().weightx = 0.0;
		panel.getConstraints().gridwidth = 1;
		// Each row is a checkbox followed by its label. The password row also carries the field,
		// which, like its label, is enabled only while a password is required.
		passwordBox = panel.createCheckBox("", settings.hasPassword);
		passwordBox.addActionListener(this);
		passwordLabel = panel.createLabel("Require password:");
		passwordLabel.setEnabled(settings.hasPassword);
		passwordField = new JPasswordField(settings.passwordString);
		panel.getConstraints().gridwidth = GridBagConstraints.REMAINDER;
		panel.getConstraints().fill = GridBagConstraints.HORIZONTAL;
		((GridBagLayout) panel.getLayout()).setConstraints(passwordField, panel.getConstraints());
		passwordField.setEnabled(settings.hasPassword);
		panel.add(passwordField);
		
		panel.getConstraints().gridwidth = 1;
		blockBox = panel.createCheckBox("", settings.blockConnections);
		panel.getConstraints().gridwidth = GridBagConstraints.REMAINDER;
		panel.createLabel("Block incoming connections");
		
		panel.getConstraints().gridwidth = 1;
		lectureModeBox = panel.createCheckBox("", settings.lectureMode);
		panel.getConstraints().gridwidth = GridBagConstraints.REMAINDER;
		panel.createLabel("Lecture mode");
		
		//Create a filler panel in the bottom
		panel.createSpacerPanel(200, 1);
		
		return panel;
	}
	
	/**
	 * Creates the panel for changing the current display parameters.
	 *
	 */
	protected StandardPanel createDisplayPanel(NetfittiSettings settings) {
		StandardPanel panel = new StandardPanel();
		
		StandardPanel backgroundPanel = createBackgroundPanel(settings);
		StandardPanel screenPanel = createScreenPanel(settings);
		panel.defaultSetupInterface();
		
		panel.getConstraints().weightx = 1.0;
		panel.getConstraints().weighty = 1.0;
		panel.getConstraints().fill = GridBagConstraints.BOTH;
		((GridBagLayout) panel.getLayout()).setConstraints(backgroundPanel, panel.getConstraints());
		panel.add(backgroundPanel);
		((GridBagLayout) panel.getLayout()).setConstraints(screenPanel, panel.getConstraints());
		panel.add(screenPanel);
		
		//Create a filler panel in the bottom
		panel.createSpacerPanel(200, 1);
		
		return panel;
	}
	
	protected StandardPanel createBackgroundPanel(NetfittiSettings settings) {
		StandardPanel panel = new StandardPanel();
		
		panel.defaultSetupInterface();
		panel.getConstraints().anchor = GridBagConstraints.WEST;
		panel.getConstraints().gridwidth = GridBagConstraints.REMAINDER;
		panel.getConstraints().weightx = 1.0;
		panel.getConstraints().gridwidth = GridBagConstraints.RELATIVE;
		panel.createLabel("Background:");
		
		panel.getConstraints().gridwidth = GridBagConstraints.REMAINDER;
		// The combo box index is stored directly as showBackground and compared with the
		// NetfittiSettings constants, so showBackground must be a valid index into this list,
		// including the optional web page entry.
		backgroundComboBox = panel.createComboBox(new String[] {"none", "image", "tiled image", "pdf", "QuickTime image", "Quicktime Movie"});
		if (Netfitti.WEBPAGEENABLED)
			backgroundComboBox.addItem("web page");
		backgroundComboBox.setSelectedIndex(settings.showBackground);
		// The listener is added after the initial selection, so no itemStateChanged fires here;
		// that handler touches the width and height controls, which createScreenPanel has not
		// built yet.
		backgroundComboBox.addItemListener(this);
		
		// Index 0 means no background
		locationLabel = panel.createLabel("Location:");
		locationLabel.setEnabled(settings.showBackground != NetfittiSettings.NONE);
		
		// Use a separate panel so as to not mess up the constraints
		// of the main panel.
		StandardPanel subPanel = new StandardPanel();
		subPanel.defaultSetupInterface();
		subPanel.getConstraints().anchor = GridBagConstraints.WEST;
		subPanel.getConstraints().weightx = 1.0;
		subPanel.getConstraints().fill = GridBagConstraints.HORIZONTAL;
		subPanel.getConstraints().gridwidth = GridBagConstraints.RELATIVE;
		backgroundLocationField = subPanel.createTextField(settings.backgroundLocation, 0, 10);
		backgroundLocationField.setFont(new Font("DialogInput", Font.PLAIN, 9));
		backgroundLocationField.setEnabled(settings.showBackground != NetfittiSettings.NONE);
		backgroundLocationField.addActionListener(this);
		subPanel.getConstraints().weightx = 0.0;
		subPanel.getConstraints().gridwidth = GridBagConstraints.REMAINDER;
		subPanel.getConstraints().gridwidth = GridBagConstraints.REMAINDER;
		changeLocationButn = subPanel.createButton("Choose...");
		changeLocationButn.addActionListener(this);
		changeLocationButn.setFont(new Font("Dialog", Font.PLAIN, 9));
		panel.getConstraints().fill = GridBagConstraints.HORIZONTAL;
		panel.getConstraints().gridwidth = GridBagConstraints.REMAINDER;
		((GridBagLayout) panel.getLayout()).setConstraints(subPanel, panel.getConstraints());
		panel.add(subPanel);
				
		// An Integer minimum also makes the formatter produce Integer values, which the casts in
		// gatherSettingsInfo depend on; with no known page count the upper bound stays open.
		NumberFormatter integerFormatter = new NumberFormatter(NumberFormat.getIntegerInstance());
		integerFormatter.setMinimum(new Integer(1));
		if (settings.numPages > 0) {
			integerFormatter.setMaximum(new Integer(settings.numPages));
		}
		panel.getConstraints().gridwidth = 1;
		
		pageNumLabel = panel.createLabel("Page: ");
		
		pageNumField = new JFormattedTextField(integerFormatter);
		// pageNum is zero-based but shown one-based, e.g. pageNum 0 appears as 1.
		pageNumField.setValue(new Integer(settings.pageNum+1));
		pageNumField.setColumns(3);
		panel.getConstraints().gridwidth = 1;
															
		((GridBagLayout) panel.getLayout()).setConstraints(pageNumField, panel.getConstraints());
		panel.add(pageNumField);

		panel.getConstraints().gridwidth = GridBagConstraints.REMAINDER;
		if (settings.numPages > 0) {
			numPagesLabel = panel.createLabel(" of " + settings.numPages);
		} else {
			numPagesLabel = panel.createLabel("");
		}
		
		//Create a filler panel in the bottom
		panel.createSpacerPanel(200, 1);
		
		return panel;
	}
	
	protected StandardPanel createScreenPanel(NetfittiSettings settings) {
		StandardPanel panel = new StandardPanel();
		panel.defaultSetupInterface();
		panel.getConstraints().anchor = GridBagConstraints.WEST;

		NumberFormatter integerFormatter = new NumberFormatter(NumberFormat.getIntegerInstance());
		// The width and height fields share this formatter, so neither accepts a size below 1.
		integerFormatter.setMinimum(new Integer(1));
		
		panel.getConstraints().gridwidth = 1;
		widthLabel = panel.createLabel("Width:");
		widthField = new JFormattedTextField(integerFormatter);
		widthField.setValue(new Integer(settings.width));
		widthField.setColumns(3);
		((GridBagLayout) panel.getLayout()).setConstraints(widthField, panel.getConstraints());
		panel.add(widthField);
		
		heightLabel = panel.createLabel(" Height:");
		heightField = new JFormattedTextField(integerFormatter);
		heightField.setValue(new Integer(settings.height));
		heightField.setColumns(3);
		((GridBagLayout) panel.getLayout()).setConstraints(heightField, panel.getConstraints());
		panel.add(heightField);
		
		screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		panel.getConstraints().gridwidth = GridBagConstraints.REMAINDER;
		screenSizeComboBox = panel.createComboBox(new String[] {"default", "640x640", "full screen"});
		screenSizeComboBox.setFont(new Font("Dialog", Font.PLAIN, 9));
		screenSizeComboBox.addItemListener(this);
		
		// Screen size can't be changed for pdf (3) and movie (5) backgrounds
		setScreenPanelEnabled(settings.showBackground != NetfittiSettings.PDF &&
											settings.showBackground != NetfittiSettings.QTMOVIE);
		
		//Create a filler panel in the bottom
		panel.createSpacerPanel(200, 1);
		
		return panel;
	}
	
	/**
	 * Runs for both the deselect and the select event of one change; each pass reads the current
	 * selection, so the outcome is the same.
	 */
	public void itemStateChanged(ItemEvent evt) {
		if (evt.getSource() == backgroundComboBox) {
			boolean visible = (backgroundComboBox.getSelectedIndex() != NetfittiSettings.NONE);
			backgroundLocationField.setEnabled(visible);
			locationLabel.setEnabled(visible);
			changeLocationButn.setEnabled(visible);
			
			// Only the image type refreshes the screen panel here; passing false skips re-deriving
			// the type from the location text.
			if (backgroundComboBox.getSelectedIndex() == NetfittiSettings.IMAGE) {
				updateScreenPanel(false);
			}
			
			setScreenPanelEnabled((backgroundComboBox.getSelectedIndex() !=
								NetfittiSettings.PDF && backgroundComboBox.getSelectedIndex() !=
								NetfittiSettings.QTMOVIE));

		} else if (evt.getSource() == screenSizeComboBox) {
			int width, height;
			
			int defaultWidth = 640, defaultHeight = 640;
			
			// Index 1 gives 640 by 640, index 2 the captured screen size (e.g. 1920 and 1080 on
			// such a display), and index 0 restores the stored width and height. Only the fields
			// change; settings follow in gatherSettingsInfo.
			switch (screenSizeComboBox.getSelectedIndex()) {
				case 1:
					width = defaultWidth;
					height = defaultHeight;
					break;
				case 2:
					width = (int) screenSize.getWidth();
					height = (int) screenSize.getHeight();
					break;
				default:
					width = settings.width;
					height = settings.height;
			}
			
			widthField.setValue(new Integer(width));
			heightField.setValue(new Integer(height));
		}
	}
	
	protected void setScreenPanelEnabled(boolean enable) {	
		widthField.setEnabled(enable);
		heightField.setEnabled(enable);
		widthLabel.setEnabled(enable);
		heightLabel.setEnabled(enable);
		screenSizeComboBox.setEnabled(enable);
		super.setScreenPanelEnabled(enable);
	}
	
	protected void updateScreenPanel(boolean userEntered) {
		// For a typed or chosen location, the type is first re-derived from the file name, which
		// may fire itemStateChanged through the combo box.
		if (userEntered)
			updateBackgroundComboBox(backgroundLocationField.getText());
		
		updateScreenPanel(backgroundComboBox.getSelectedIndex());
	}
	
	protected void updateBackgroundComboBox(String st) {
		int index = getFileType(st);
		
		// A result of -1 from getFileType leaves the current selection untouched.
		if (index != -1) {
			backgroundComboBox.setSelectedIndex(index);
		}
	}
	
	/**
	 * Both setters keep the page count from the superclass in settings.numPages as well as
	 * returning it.
	 */
	public int setPDFDocInfo(String st) {
		settings.numPages = super.setPDFDocInfo(st);
		return settings.numPages;
	}
	
	public int setQTMovieInfo(String st) {
		settings.numPages = super.setQTMovieInfo(st);
		return settings.numPages;
	}

	public void actionPerformed(ActionEvent evt) {
		if (evt.getSource() == passwordBox) {
			passwordLabel.setEnabled(passwordBox.isSelected());
			passwordField.setEnabled(passwordBox.isSelected());
		} else if (evt.getSource() == changeLocationButn) {
				String location = chooseLocation();
				// A cancelled or empty choice leaves the location field and background type as
				// they were.
				if (location != null && !location.equals("")) {
					backgroundLocationField.setText(location);
					updateScreenPanel(true);
				}
		} else if (evt.getSource() == backgroundLocationField) {
			// Pressing Enter in the location field re-derives the type the same way a chosen file
			// does.
			updateScreenPanel(true);
		}
	}
	
	protected void gatherSettingsInfo() {
		settings.showBackground = backgroundComboBox.getSelectedIndex();
		String st = backgroundLocationField.getText();
		// An empty location field keeps the previous backgroundLocation.
		if (st != null && st.length() > 0) {
			settings.backgroundLocation = st;
		}
		
		settings.width = ((Integer)widthField.getValue()).intValue();
		settings.height = ((Integer)heightField.getValue()).intValue();
	
		// Turns the one-based field back into the zero-based pageNum, e.g. 3 becomes 2.
		settings.pageNum = ((Integer)pageNumField.getValue()).intValue() - 1;
	
		// The null checks cover non-server settings. With the box cleared, hasPassword becomes
		// false but the old passwordString is kept.
		if (passwordBox != null) {
			settings.hasPassword = passwordBox.isSelected();
			if (passwordBox.isSelected()) {
				settings.passwordString = new String(passwordField.getPassword());
			}
		}
		
		if (blockBox != null)
			settings.blockConnections = blockBox.isSelected();

		if (lectureModeBox != null)
			settings.lectureMode = lectureModeBox.isSelected();
		
		// Listeners are notified last, so they see every field already updated.
		settings.updateListeners();

	}
}
