import java.awt.Image;

import org.solrono.game.Entity;
import org.solrono.game.Sound;

/**
 * The chat bubble of the full screen chat line, centred on its location; dimmed unless the mouse
 * is over the chat area.
 */
public class Chat extends Entity {
	/**
	 * Adds nothing to Entity; its images and sounds decide its look.
	 */
	public Chat(int maxX, int maxY, Image[] imgs, Sound[] snds) {
		super(maxX, maxY, imgs, snds);
	}
}
