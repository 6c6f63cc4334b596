package quicktime.app.view;

import java.awt.image.BufferedImage;

import quicktime.QTException;
import quicktime.std.image.GraphicsImporter;

/**
 * Stand-in for QuickTime for Java, which is not served here: only what QTImage, QTMovie and Netfitti call, decoding
 * with the JDK's ImageIO. Shows a GraphicsImporter's picture through a QTImageProducer.
 */
public class GraphicsImporterDrawer
{
	private GraphicsImporter importer;

	public GraphicsImporterDrawer(GraphicsImporter importer) throws QTException {
		this.importer = importer;
	}

	BufferedImage frame() {
		return importer.image;
	}
}
