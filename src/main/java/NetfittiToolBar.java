/*
 * Builds a docked toolbar of radio buttons, one per drawing tool, and turns each click into a
 * shape type stored in the shared NetfittiSettings. setupInterface selects the button matching
 * settings.curShapeType at startup. After that, actionPerformed maps the clicked button's action
 * command to a shape constant and calls settings.setShapeType. One shape button covers several
 * shapes: clicking it again cycles curShape and swaps its icon through changeButtonImage, while a
 * click on another tool ends the cycle.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JRadioButton;
import javax.swing.JToolBar;

/**
 * ToolBar for Netfitti.  Contains a collection of buttons to select drawing options.
 *
 */
public class NetfittiToolBar extends JToolBar implements ActionListener
{
	/**
	 * Read by setupInterface for the initial selection and written by actionPerformed through
	 * setShapeType.
	 */
	protected NetfittiSettings settings;
	
	/**
	 * Shape the shape button currently offers; it starts at RECTANGLESHAPE and changes only in
	 * actionPerformed, wrapping after OVALOUTLINESHAPE.
	 */
	protected int curShape = NetfittiProtocol.RECTANGLESHAPE;
	/**
	 * True only when the previous action event came from the shape button, so the next shape click
	 * cycles instead of just reselecting.
	 */
	protected boolean clickedShapeButton = false;
	
	protected JRadioButton shapeButton;
	
	/**
	 * Creates a new NetfittiToolBar interface object using the given settings object and
	 * given the desired title.
	 */
	public NetfittiToolBar(NetfittiSettings settings, String title) {
		super(title);
		
		this.settings = settings;
		setupInterface(settings);
	}
	
	/**
	 * Called within the constructor to create all necessary subcomponents.
	 */
	protected void setupInterface(NetfittiSettings settings) {
		JRadioButton b = null;
		// The ButtonGroup keeps at most one tool selected; if curShapeType matches none of the
		// checks below, no button starts selected.
		ButtonGroup group = new ButtonGroup();
		
		b = createButton("selector", "SELECTOR", "Select", "Select");
		group.add(b);
		add(b);
		b.setSelected(this.settings.curShapeType == NetfittiProtocol.SELECTOR);
						
		b = createButton("spraycan", "SPRAYCAN", "Draw with pencil", "SprayCan");
		group.add(b);
		add(b);
		b.setSelected(this.settings.curShapeType == NetfittiProtocol.SPRAYCAN);
		
		b = createButton("text", "TEXT", "Draw text", "Text");
		group.add(b);
		add(b);
		b.setSelected(this.settings.curShapeType == NetfittiProtocol.TEXT);
		
		b = createButton("rectangle", "SHAPE", "Add rectangle", "Rectangle");
		group.add(b);
		add(b);
		shapeButton = b;
		
		// The shape button stands for rectangle, oval and their outlined variants (4 to 7)
		shapeButton.setSelected(this.settings.curShapeType == NetfittiProtocol.RECTANGLESHAPE ||
								this.settings.curShapeType == NetfittiProtocol.OVALSHAPE ||
								this.settings.curShapeType == NetfittiProtocol.RECTANGLEOUTLINESHAPE ||
								this.settings.curShapeType == NetfittiProtocol.OVALOUTLINESHAPE);
		b = createButton("image", "IMAGESHAPE", "Add image", "Image");
		group.add(b);
		add(b);
		b.setSelected(this.settings.curShapeType == NetfittiProtocol.IMAGESHAPE);
		
		setFloatable(false);
		setRollover(true);
	}
	
	/**
	 * Creates one of the buttons in the ToolBar; name is the basic name that will be
	 * used to acquire the images for the button.
	 */
	protected JRadioButton createButton(String name, String actionCommand, String tttext,
													 					 String alttext) {
		// Images are looked up relative to the Netfitti class, e.g. name "oval" gives
		// Resources/oval.gif and Resources/ovalSel.gif.
		String imgLocation = "Resources/" + name + ".gif";
		String imgSelLocation = "Resources/" + name + "Sel.gif";

		URL imageURL = Netfitti.class.getResource(imgLocation);
		URL imageSelURL = Netfitti.class.getResource(imgSelLocation);
		JRadioButton button = new JRadioButton();
		button.setActionCommand(actionCommand);
		button.setToolTipText(tttext);
		button.addActionListener(this);
		
		if (imageURL != null) {
			button.setIcon(new ImageIcon(imageURL, alttext));
		} else {
			button.setText(alttext);
		}
		if (imageSelURL != null)
			button.setSelectedIcon(new ImageIcon(imageSelURL, alttext));
		return button;
	}
	
	/**
	 * Re-skins the button in place; its action command and listener stay as createButton set them,
	 * so the shape button keeps sending SHAPE.
	 */
	protected void changeButtonImage(JRadioButton button, String name, String tttext,
															 					 String alttext) {
		String imgLocation = "Resources/" + name + ".gif";
		String imgSelLocation = "Resources/" + name + "Sel.gif";

		URL imageURL = Netfitti.class.getResource(imgLocation);
		URL imageSelURL = Netfitti.class.getResource(imgSelLocation);
		button.setToolTipText(tttext);
		
		if (imageURL != null) {
			button.setIcon(new ImageIcon(imageURL, alttext));
		} else {
			button.setText(alttext);
		}
		if (imageSelURL != null)
			button.setSelectedIcon(new ImageIcon(imageSelURL, alttext));
	}
	
	public void actionPerformed(ActionEvent e) {
		
		// The shape button can change between various shapes
		if (clickedShapeButton && e.getActionCommand().startsWith("SHAPE")) {
			if (shapeButton.isSelected()) {
				curShape++;
				if (curShape > NetfittiProtocol.OVALOUTLINESHAPE)
					curShape = NetfittiProtocol.RECTANGLESHAPE;
					
				if (curShape == NetfittiProtocol.RECTANGLESHAPE) {	
					changeButtonImage(shapeButton, "rectangle", "Add rectangle", "Rectangle");
				} else if (curShape == NetfittiProtocol.OVALSHAPE) {
					changeButtonImage(shapeButton, "oval", "Add oval", "Oval");
				} else if (curShape == NetfittiProtocol.RECTANGLEOUTLINESHAPE) {
					changeButtonImage(shapeButton, "rectangleOutline", "Add rectangle outline", "Rectangle Outline");
				} else if (curShape == NetfittiProtocol.OVALOUTLINESHAPE) {
					changeButtonImage(shapeButton, "ovalOutline", "Add oval outline", "Oval Outline");
				}
			}
		}
		// Cleared before dispatch so any other tool's click breaks the cycle; the SHAPE branch
		// sets it again.
		clickedShapeButton = false;
		
		if(e.getActionCommand().startsWith("SELECTOR")) {
			settings.setShapeType(NetfittiProtocol.SELECTOR);
		}
		else if(e.getActionCommand().startsWith("SPRAYCAN")) {
			settings.setShapeType(NetfittiProtocol.SPRAYCAN);
		}
		else if(e.getActionCommand().startsWith("TEXT")) {
			settings.setShapeType(NetfittiProtocol.TEXT);
		}
		else if(e.getActionCommand().startsWith("SHAPE")) {
			settings.setShapeType(curShape);
			clickedShapeButton = true;
		}
		else if(e.getActionCommand().startsWith("IMAGESHAPE")) {
			settings.setShapeType(NetfittiProtocol.IMAGESHAPE);
		}
	}
}
