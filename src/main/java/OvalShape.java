/*
 * Fills the oval inscribed in the bounding box that ShapeEntity.draw has already shifted, in the
 * brush colour and alpha.
 */
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.ImageObserver;

/**
 * A filled oval in its box.
 */
public class OvalShape extends ShapeEntity {
	public OvalShape() {
	}

	public OvalShape(int color, int alpha) {
		super(1, color, alpha);
	}

	protected void drawShape(Graphics2D g2, Rectangle r, ImageObserver io) {
		g2.fillOval(r.x, r.y, r.width, r.height);
	}
}
