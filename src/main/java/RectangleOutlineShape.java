import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.ImageObserver;

/**
 * A rectangle outlined in the brush size; a RectangleShape so it is resized the same way.
 */
public class RectangleOutlineShape extends RectangleShape {
	public RectangleOutlineShape() {
	}

	public RectangleOutlineShape(int size, int color, int alpha) {
		super(size, color, alpha);
	}

	protected void drawShape(Graphics2D g2, Rectangle r, ImageObserver io) {
		// draw strokes the outline with the brush's stroke, so the line width follows the brush
		// size.
		g2.draw(r);
	}
}
