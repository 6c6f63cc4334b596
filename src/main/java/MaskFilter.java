import java.awt.Image;
import java.awt.image.PixelGrabber;
import java.awt.image.RGBImageFilter;

/**
 * Makes an image transparent where its mask is light: black in the mask is opaque, white clear,
 * greys between; outside the mask's region (x, y, w, h) everything is clear.
 */
public class MaskFilter extends RGBImageFilter {
	protected int[] mask;
	protected int x, y, w, h;

	public MaskFilter(Image maskImage, int x, int y, int w, int h) {
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
		// A negative width or height gives an empty mask rather than a failed allocation.
		mask = new int[Math.max(0, w * h)];
		try {
			// An interrupted grab leaves zeros, and a zero mask pixel makes its pixel clear.
			new PixelGrabber(maskImage, 0, 0, w, h, mask, 0, w).grabPixels();
		}
		catch (InterruptedException e) {
		}
		// The result depends on each pixel's position, so a colour table cannot be filtered in one
		// pass.
		canFilterIndexColorModel = false;
	}

	public int filterRGB(int px, int py, int rgb) {
		px -= x;
		py -= y;
		if (px < 0 || py < 0 || px >= w || py >= h) {
			// Outside the mask the pixel keeps its colour with alpha 0.
			return rgb & 0xFFFFFF;
		}
		int m = mask[py * w + px];
		// a transparent mask pixel counts as white
		int a = (255 - ((m >> 16 & 255) + (m >> 8 & 255) + (m & 255)) / 3) * (m >>> 24) / 255;
		// Combined with the image's own alpha: 127 over alpha 255 gives 127, over 0 stays 0.
		return (rgb & 0xFFFFFF) | (a * (rgb >>> 24) / 255) << 24;
	}
}
