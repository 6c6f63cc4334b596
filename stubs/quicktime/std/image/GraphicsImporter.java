package quicktime.std.image;

import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;

import quicktime.QTException;
import quicktime.io.QTFile;
import quicktime.qd.QDRect;

/**
 * Stand-in for QuickTime for Java, which is not served here: only what QTImage, QTMovie and Netfitti call, decoding
 * with the JDK's ImageIO. A picture read from a file.
 */
public class GraphicsImporter
{
	/** The picture (stand-in only). */
	public final BufferedImage image;

	public GraphicsImporter(QTFile file) throws QTException {
		BufferedImage read = null;
		try {
			read = ImageIO.read(file);
		}
		catch (IOException e) {
		}
		if (read == null) throw new QTException("Cannot read the picture " + file);
		image = read;
	}

	public QDRect getNaturalBounds() throws QTException {
		return new QDRect(image.getWidth(), image.getHeight());
	}
}
