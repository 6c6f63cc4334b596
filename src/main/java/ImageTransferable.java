import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * An image for the clipboard (Capture Screen).
 */
public class ImageTransferable implements Transferable {
	protected Image image;

	public ImageTransferable(Image image) {
		this.image = image;
	}

	public DataFlavor[] getTransferDataFlavors() {
		// Only imageFlavor is offered, in a new array each call.
		return new DataFlavor[] {DataFlavor.imageFlavor};
	}

	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return DataFlavor.imageFlavor.equals(flavor);
	}

	/**
	 * Throws when asked for another flavour, or when there is no image yet.
	 */
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		// A missing image is reported as an unsupported flavour, the only checked exception this
		// method may throw.
		if (image == null || !isDataFlavorSupported(flavor)) {
			throw new UnsupportedFlavorException(flavor);
		}
		return image;
	}
}
