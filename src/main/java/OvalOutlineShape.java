import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.ImageObserver;

/**
 * An oval outlined in the brush size; an OvalShape so it is resized the same way.
 */
public class OvalOutlineShape extends OvalShape {
	public OvalOutlineShape() {
	}

	/**
	 * The brush size starts at 1, as OvalShape sets it; setSize can change it later.
	 */
	public OvalOutlineShape(int color, int alpha) {
		super(color, alpha);
	}

	protected void drawShape(Graphics2D g2, Rectangle r, ImageObserver io) {
		g2.drawOval(r.x, r.y, r.width, r.height);
	}
}
