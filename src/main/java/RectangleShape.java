import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.ImageObserver;

/**
 * A filled rectangle, dragged out from its anchor.
 */
public class RectangleShape extends ShapeEntity {
	public RectangleShape() {
	}

	public RectangleShape(int size, int color, int alpha) {
		super(size, color, alpha);
	}

	protected void drawShape(Graphics2D g2, Rectangle r, ImageObserver io) {
		// fill ignores the stroke, so the brush size does not change a filled rectangle.
		g2.fill(r);
	}
}
