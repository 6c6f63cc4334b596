/*
 * Wraps a QuickTime graphics importer for a picture file, or for a temporary copy of a URL's
 * content. The session is opened only while the shared Netfitti.QUICKTIME flag is unset, as
 * QTMovie also does. getSize gives the natural bounds; draw renders the picture at w by h and
 * paints it at the top-left of dst.
 */
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.ImageIcon;

import quicktime.QTSession;
import quicktime.app.view.GraphicsImporterDrawer;
import quicktime.app.view.QTImageProducer;
import quicktime.io.QTFile;
import quicktime.qd.QDRect;
import quicktime.std.image.GraphicsImporter;

/**
 * A picture read by QuickTime for Java, drawn into an image at a given size.
 *
 */
public class QTImage
{
	protected GraphicsImporter importer;

	public QTImage(File file) throws Exception {
		if (!Netfitti.QUICKTIME) {
			QTSession.open();
			Netfitti.QUICKTIME = true;
		}
		importer = new GraphicsImporter(new QTFile(file));
	}

	/**
	 * Copies the picture to a temporary file first.
	 */
	public QTImage(URL url) throws Exception {
		this(copy(url));
	}

	private static File copy(URL url) throws Exception {
		File file = File.createTempFile("netfitti", null);
		// The copy stays on disk until the JVM exits, so the importer can keep reading it.
		file.deleteOnExit();
		try (InputStream in = url.openStream()) {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return file;
	}

	public Dimension getSize() throws Exception {
		QDRect r = importer.getNaturalBounds();
		return new Dimension(r.getWidth(), r.getHeight());
	}

	public void draw(Image dst, int w, int h, ImageObserver observer) throws Exception {
		QTImageProducer producer = new QTImageProducer(new GraphicsImporterDrawer(importer), new Dimension(w, h));
		// ImageIcon waits for the produced image to load before it is painted.
		dst.getGraphics().drawImage(new ImageIcon(Toolkit.getDefaultToolkit().createImage(producer)).getImage(), 0, 0, observer);
	}
}
