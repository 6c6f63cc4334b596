import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.GridBagConstraints;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.text.NumberFormat;

import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.text.NumberFormatter;

import org.solrono.doc.panel.StandardPanel;

/**
 * Source, page and size of an image: an image shape's, or (in ScreenSettingsPanel, which builds
 * its own fields) the background's. The file type follows the location's extension.
 */
public class ImageSettingsPanel extends StandardPanel implements ActionListener {
	protected NetfittiWindow window;
	protected ImageShape shape;

	protected JLabel locationLabel, pageNumLabel, numPagesLabel, widthLabel, heightLabel;
	protected JTextField backgroundLocationField;
	protected JButton changeLocationButn;
	protected JFormattedTextField pageNumField, widthField, heightField;

	/**
	 * Builds nothing: the subclass lays out its own fields.
	 */
	public ImageSettingsPanel(NetfittiWindow theWindow) {
		window = theWindow;
	}

	public ImageSettingsPanel(ImageShape shape, NetfittiWindow theWindow) {
		this(theWindow);
		this.shape = shape;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = 1;
		locationLabel = createLabel("Location:");
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
		// Takes all cells but the last, which the Choose button fills.
		c.gridwidth = GridBagConstraints.RELATIVE;
		backgroundLocationField = createTextField(shape.getSourceLocation(), 10);
		backgroundLocationField.addActionListener(this);
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		changeLocationButn = createButton("Choose...");
		changeLocationButn.addActionListener(this);
		c.gridwidth = 1;
		pageNumLabel = createLabel("Page:");
		// pageNum counts from 0; the field shows pages from 1.
		pageNumField = createNumberField(shape.pageNum + 1);
		c.gridwidth = GridBagConstraints.REMAINDER;
		numPagesLabel = createLabel("");
		c.gridwidth = 1;
		widthLabel = createLabel("Width:");
		// A shape drawn leftward or upward has a negative size; the field shows its magnitude, and
		// gatherSettingsInfo restores the sign.
		widthField = createNumberField(Math.abs(shape.getWidth()));
		heightLabel = createLabel("Height:");
		c.gridwidth = GridBagConstraints.REMAINDER;
		heightField = createNumberField(Math.abs(shape.getHeight()));
		setScreenPanelEnabled(shape.fileType != NetfittiSettings.PDF && shape.fileType != NetfittiSettings.QTMOVIE);
	}

	protected JFormattedTextField createNumberField(int value) {
		NumberFormatter formatter = new NumberFormatter(NumberFormat.getIntegerInstance());
		// The formatter rejects 0 and negatives.
		formatter.setMinimum(Integer.valueOf(1));
		JFormattedTextField field = new JFormattedTextField(formatter);
		// A value below 1 starts as 1, e.g. a page count of 0.
		field.setValue(Integer.valueOf(Math.max(1, value)));
		field.setColumns(4);
		field.setMinimumSize(field.getPreferredSize());
		gridBag.setConstraints(field, c);
		add(field);
		return field;
	}

	/**
	 * The background kind (NetfittiSettings.IMAGE ...) of a location by its extension, -1 if
	 * unknown. Web pages only while they are enabled.
	 */
	public int getFileType(String location) {
		// Without a dot the whole location is taken as the extension and gives -1. Case is
		// ignored: "A.JPG" is an image.
		String ext = location.substring(location.lastIndexOf('.') + 1).toLowerCase();
		// matches needs the whole extension, so "jpg" and "jpeg" pass but "jpgx" does not.
		if (ext.matches("gif|jpe?g|png")) return NetfittiSettings.IMAGE;
		if (ext.equals("pdf")) return NetfittiSettings.PDF;
		if (ext.matches("tiff?|bmp|psd|pict?|pct|tga")) return NetfittiSettings.QTIMAGE;
		if (ext.matches("mov|qt|mp4|m4v|avi|mpe?g|dv|3gp")) return NetfittiSettings.QTMOVIE;
		if (Netfitti.WEBPAGEENABLED && ext.matches("html?")) return NetfittiSettings.WEBPAGE;
		return -1;
	}

	public int setPDFDocInfo(String location) {
		return setDocInfo(window.loadObject(NetfittiSettings.PDF, location, true));
	}

	public int setQTMovieInfo(String location) {
		return setDocInfo(window.loadObject(NetfittiSettings.QTMOVIE, location, true));
	}

	/**
	 * Shows the page count and page size of a Pdf or QTMovie; returns the count, 0 when it is
	 * not known (yet).
	 */
	protected int setDocInfo(Object doc) {
		int n = 0;
		try {
			if (doc instanceof Pdf) {
				n = ((Pdf)doc).getNumPages();
				// The size shown is that of the first page.
				Point2D.Float size = ((Pdf)doc).getPageSize(0);
				setSizeFields((int)size.x, (int)size.y);
			}
			else if (doc instanceof QTMovie) {
				n = ((QTMovie)doc).getNumPages();
				Dimension size = ((QTMovie)doc).getSize();
				setSizeFields(size.width, size.height);
			}
		}
		catch (Exception e) {}
		// Any failure while reading leaves n at 0: no count is shown and the page limit is lifted.
		numPagesLabel.setText(n > 0 ? " of " + n : "");
		((NumberFormatter)pageNumField.getFormatter()).setMaximum(n > 0 ? Integer.valueOf(n) : null);
		return n;
	}

	protected void setSizeFields(int width, int height) {
		// Both sides must be known: an image still loading reports -1, and the fields then keep
		// their values.
		if (width > 0 && height > 0) {
			widthField.setValue(Integer.valueOf(width));
			heightField.setValue(Integer.valueOf(height));
		}
	}

	/**
	 * Reads the source at the location for its size (and pages); pages apply to PDFs and movies
	 * only.
	 */
	protected void updateScreenPanel(int fileType) {
		String location = backgroundLocationField.getText();
		if (fileType == NetfittiSettings.IMAGE || fileType == NetfittiSettings.QTIMAGE) {
			Image image = fileType == NetfittiSettings.IMAGE ? (Image)window.loadImage(location) : window.loadQTImage(location);
			if (image != null) setSizeFields(image.getWidth(null), image.getHeight(null));
		}
		else if (fileType == NetfittiSettings.PDF)
			setPDFDocInfo(location);
		else if (fileType == NetfittiSettings.QTMOVIE)
			setQTMovieInfo(location);
		// Types without a reader here, including -1, leave the fields as they are.
		setScreenPanelEnabled(fileType != NetfittiSettings.PDF && fileType != NetfittiSettings.QTMOVIE);
	}

	/**
	 * true means the source has no pages: the page controls get the opposite and are disabled.
	 */
	protected void setScreenPanelEnabled(boolean enable) {
		pageNumLabel.setEnabled(!enable);
		pageNumField.setEnabled(!enable);
		numPagesLabel.setEnabled(!enable);
	}

	/**
	 * A file picked by the user, or null.
	 */
	public String chooseLocation() {
		FileDialog fileDialog = new FileDialog(window, "Choose:", FileDialog.LOAD);
		fileDialog.setVisible(true);
		return fileDialog.getFile() == null ? null : fileDialog.getDirectory() + fileDialog.getFile();
	}

	public String getBackgroundLocationFieldText() {
		return backgroundLocationField.getText();
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == changeLocationButn) {
			String location = chooseLocation();
			// Cancelling the chooser keeps the location and reads nothing.
			if (location == null) return;
			backgroundLocationField.setText(location);
		}
		// Enter in the location field also lands here and rereads the typed location.
		updateScreenPanel(getFileType(backgroundLocationField.getText()));
	}

	/**
	 * Applies the fields to the image shape. An empty location keeps the source; a type that
	 * cannot be told keeps the shape's; the size keeps the direction the shape was drawn in.
	 */
	protected void gatherSettingsInfo() {
		String location = backgroundLocationField.getText();
		if (location == null || location.length() == 0) location = shape.getSourceLocation();
		int fileType = getFileType(location);
		// Only types from IMAGE to QTMOVIE are applied; anything else, such as -1 for an unknown
		// extension, keeps the shape's type.
		if (fileType < NetfittiSettings.IMAGE || fileType > NetfittiSettings.QTMOVIE) fileType = shape.fileType;
		int width = ((Number)widthField.getValue()).intValue();
		int height = ((Number)heightField.getValue()).intValue();
		// The page goes back to counting from 0, and each side keeps the shape's old sign: old
		// width -40 with field 60 gives -60.
		window.setImageShapeSettings(shape, fileType, ((Number)pageNumField.getValue()).intValue() - 1,
			shape.getWidth() < 0 ? -width : width, shape.getHeight() < 0 ? -height : height, location);
	}
}
