package quicktime.app.view;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.util.function.Supplier;

import quicktime.QTException;
import quicktime.qd.QDRect;

/**
 * Stand-in for QuickTime for Java, which is not served here: only what QTImage, QTMovie and Netfitti call, decoding
 * with the JDK's ImageIO. Produces the picture or movie frame, scaled to its size, as an AWT image; redraw takes the frame again.
 */
public class QTImageProducer implements ImageProducer
{
	private Supplier<BufferedImage> drawable;
	private Dimension size;
	private ImageProducer source;

	public QTImageProducer(GraphicsImporterDrawer drawer, Dimension size) throws QTException {
		this(drawer::frame, size);
	}

	public QTImageProducer(MoviePlayer player, Dimension size) throws QTException {
		this(player::frame, size);
	}

	private QTImageProducer(Supplier<BufferedImage> drawable, Dimension size) {
		this.drawable = drawable;
		this.size = size;
		redraw(null);
	}

	/**
	 * The region is ignored, and the whole frame is always redrawn.
	 */
	public void redraw(QDRect region) {
		BufferedImage image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
		Graphics g = image.getGraphics();
		g.drawImage(drawable.get(), 0, 0, size.width, size.height, null);
		g.dispose();
		source = image.getSource();
	}

	public void addConsumer(ImageConsumer ic) {
		source.addConsumer(ic);
	}

	public boolean isConsumer(ImageConsumer ic) {
		return source.isConsumer(ic);
	}

	public void removeConsumer(ImageConsumer ic) {
		source.removeConsumer(ic);
	}

	public void startProduction(ImageConsumer ic) {
		source.startProduction(ic);
	}

	public void requestTopDownLeftRightResend(ImageConsumer ic) {
		source.requestTopDownLeftRightResend(ic);
	}
}
