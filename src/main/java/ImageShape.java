import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.ImageObserver;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.solrono.doc.Scanner;

/**
 * An image in a box, loaded from its source location (file or URL) by each participant, or
 * streamed from the host; the pixels are never saved or sent with the shape.
 */
public class ImageShape extends ShapeEntity {
	public int fileType = NetfittiSettings.IMAGE;	// as the backgrounds: 1 image, 2 tiled, 3 PDF, 4 QuickTime image, 5 movie
	public int pageNum = 0;
	/**
	 * Changed only by setImage, and only once the image knows its width.
	 */
	public int defaultWidth, defaultHeight;	// the image's own size
	/**
	 * A running count; nothing here resets it.
	 */
	public int pixelsReceived = 0;
	protected String sourceLocation = "";
	protected Image image;
	protected boolean loading = false;

	public ImageShape() {
	}

	public ImageShape(int size, int color, int alpha) {
		super(size, color, alpha);
	}

	public String getSourceLocation() {
		return sourceLocation;
	}

	public void setSourceLocation(String location) {
		sourceLocation = location;
	}

	public boolean hasValidSourceLocation() {
		// A location of only spaces counts as none.
		return sourceLocation != null && sourceLocation.trim().length() > 0;
	}

	public void setLoading(boolean loading) {
		this.loading = loading;
	}

	public boolean isLoading() {
		return loading;
	}

	/**
	 * A known image size becomes the default size.
	 */
	public void setImage(Image image) {
		this.image = image;
		// getWidth(null) is -1 while the image is still loading; the old default size then stays.
		if (image != null && image.getWidth(null) > 0) {
			defaultWidth = image.getWidth(null);
			defaultHeight = image.getHeight(null);
		}
	}

	public Image getImage() {
		return image;
	}

	public void addPixelsReceived(int n) {
		pixelsReceived += n;
	}

	public int getPixelsReceived() {
		return pixelsReceived;
	}

	/**
	 * The image scaled into the box at the alpha (in part while it arrives); a frame without one.
	 */
	protected void drawShape(Graphics2D g2, Rectangle r, ImageObserver io) {
		if (image == null) {
			g2.setStroke(new BasicStroke(1));
			g2.draw(r);
			return;
		}
		// alpha runs from 0 to 255 and is scaled to 0..1: 128 draws at about half strength.
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha / 255f));
		// Scaled to the box; the observer is called again as more of the image arrives.
		g2.drawImage(image, r.x, r.y, r.width, r.height, io);
	}

	/**
	 * The ShapeEntity fields, then "len source fileType pageNum defaultWidth defaultHeight".
	 */
	public String toString() {
		// fromString reads in this order; a change here needs the same change there.
		return super.toString() + " " + sourceLocation.length() + " " + sourceLocation + " " + fileType
			+ " " + pageNum + " " + defaultWidth + " " + defaultHeight;
	}

	public void fromString(Scanner s) {
		super.fromString(s);
		sourceLocation = s.readString();
		fileType = s.readInt();
		pageNum = s.readInt();
		defaultWidth = s.readInt();
		defaultHeight = s.readInt();
	}

	/**
	 * The order must match read(). writeUTF throws for a location over 65535 encoded bytes.
	 */
	public void write(DataOutputStream ds) throws IOException {
		super.write(ds);
		ds.writeUTF(sourceLocation);
		ds.writeInt(fileType);
		ds.writeInt(pageNum);
		ds.writeInt(defaultWidth);
		ds.writeInt(defaultHeight);
	}

	public void read(DataInputStream ds) throws IOException {
		super.read(ds);
		sourceLocation = ds.readUTF();
		fileType = ds.readInt();
		pageNum = ds.readInt();
		defaultWidth = ds.readInt();
		defaultHeight = ds.readInt();
	}
}
