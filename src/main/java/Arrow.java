import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.ImageObserver;

import org.solrono.game.Entity;
import org.solrono.game.Sound;

/**
 * A scroll arrow at the edge of the canvas view, centred on its location. The image points up
 * and is turned by the direction (0 up, 2 right, 4 down, 6 left: 45 degrees a step).
 */
public class Arrow extends Entity {
	protected int direction = 0;

	public Arrow(int maxX, int maxY, Image[] imgs, Sound[] snds) {
		super(maxX, maxY, imgs, snds);
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	/**
	 * A hidden arrow takes no clicks.
	 */
	public boolean clickedInside(int x, int y) {
		// Compares doubled distances so half the size needs no division: width 20 at locX 100
		// takes x from 90 to 110, both ends included.
		return visible && Math.abs(x - locX) * 2 <= width && Math.abs(y - locY) * 2 <= height;
	}

	public void draw(Graphics g, ImageObserver io, int dx, int dy) {
		// Rotates a copy about the on-screen centre, so the arrow turns in place and the caller's
		// graphics never keep the turn; direction 2 turns 90 degrees.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.rotate(Math.PI / 4 * direction, locX + dx, locY + dy);
		super.draw(g2, io, dx, dy);
		g2.dispose();
	}
}
