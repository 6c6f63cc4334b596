/*
 * An image filter that makes every pixel of the mask colour transparent.
 */
import java.awt.Color;
import java.awt.image.RGBImageFilter;

/**
 * Makes the pixels of one colour transparent.
 */
public class ColorFilter extends RGBImageFilter {
	protected int mask;

	public ColorFilter(Color mask) {
		this.mask = mask.getRGB() & 0xFFFFFF;
		canFilterIndexColorModel = true;
	}

	public int filterRGB(int x, int y, int rgb) {
		// Returning mask keeps that colour's RGB with alpha 0, whatever alpha the pixel had.
		return (rgb & 0xFFFFFF) == mask ? mask : rgb;
	}
}
