import java.awt.Graphics;
import java.awt.image.ImageObserver;

import org.solrono.game.Entity;

/**
 * The rubber band of the selector tool, dragged out from where the mouse went down.
 */
public class Selector extends Entity {
	public Selector(int x, int y) {
		place(x, y);
	}

	public void draw(Graphics g, ImageObserver io, int dx, int dy) {
		// Only the bounding box is drawn, with no fill.
		drawBoundingBox(g, dx, dy);
	}
}
