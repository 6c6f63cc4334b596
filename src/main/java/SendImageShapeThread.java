import java.awt.Image;
import java.awt.image.BufferedImage;

/**
 * Streams an image shape's image as "110 idx w h" and "111 idx y x1 x2 c..." lines, once the
 * shape has finished loading.
 */
public class SendImageShapeThread extends SendImageThread {
	protected ImageShape shape;
	protected int shapeIndex;

	public SendImageShapeThread(Sender sender, ImageShape shape, int shapeIndex) {
		// The image is taken from the shape in run, once the shape has loaded.
		super(sender, null, null);
		this.shape = shape;
		this.shapeIndex = shapeIndex;
	}

	public void run() {
		try {
			// Polls every half second. An interrupt while waiting ends the thread without sending
			// anything.
			while (shape.isLoading())
				sleep(500);
		} catch (InterruptedException e) {
			return;
		}

		Image img = shape.getImage();

		// A missing or empty image sends nothing at all.
		if (img == null || img.getWidth(null) <= 0 || img.getHeight(null) <= 0) return;

		if (img instanceof BufferedImage)
			image = (BufferedImage)img;
		else {
			// Any other image is copied into an ARGB buffer so its pixels can be read.
			image = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_ARGB);
			image.getGraphics().drawImage(img, 0, 0, null);
		}

		send("110 " + shapeIndex + " ", "111 " + shapeIndex);
	}
}
