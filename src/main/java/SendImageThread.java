import java.awt.image.BufferedImage;

/**
 * Streams a background image: "106 w h", then one "107 y x1 x2 c..." line per block, row by
 * row. A run of at least MINREPEATS equal pixels goes as a repeat block (its colour once); other
 * pixels in blocks of at most MAXBLOCKWIDTH. Stops when interrupted.
 */
public class SendImageThread extends Thread {
	protected Sender sender;
	protected BufferedImage image;

	public SendImageThread(Sender sender, BufferedImage image, NetfittiSettings settings) {
		this.sender = sender;
		this.image = image;
	}

	public void run() {
		send("106 ", "107");
	}

	// head precedes the size, block precedes each block's " y x1 x2 c..."
	protected void send(String head, String block) {
		if (image == null) return;

		int w = image.getWidth();

		// The header with the size goes out before any block.
		sender.sendInBackground(head + NetfittiProtocol.toStringImage(image));

		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < w; ) {
				// Checked before each block, so an interrupt can stop the stream partway through a
				// row.
				if (isInterrupted()) return;

				// r+1 is the length of the run of pixels equal to the one at x, capped at
				// MAXBLOCKWIDTH. For example, if pixels 10 to 14 match, r is 4, the block covers
				// 10 to 14, and the next x is 15.
				int r = NetfittiProtocol.numRepeats(y, Math.min(w, x + NetfittiProtocol.MAXBLOCKWIDTH), x, image);

				if (r + 1 >= NetfittiProtocol.MINREPEATS) {
					sender.sendInBackground(block + NetfittiProtocol.toStringRepeatImageBlock(image, y, x, x + r));
					x += r + 1;
				}
				else {
					// end the block before the next long run, or at MAXBLOCKWIDTH
					int e = x + r + 1;

					while (e < w && e - x < NetfittiProtocol.MAXBLOCKWIDTH) {
						r = NetfittiProtocol.numRepeats(y, Math.min(w, e + NetfittiProtocol.MAXBLOCKWIDTH), e, image);
						if (r + 1 >= NetfittiProtocol.MINREPEATS) break;
						e += r + 1;
					}
					// The last short run can overshoot the limit, so the block is cut back to
					// MAXBLOCKWIDTH pixels.
					e = Math.min(e, x + NetfittiProtocol.MAXBLOCKWIDTH);
					// The block's end is inclusive, hence e - 1.
					sender.sendInBackground(block + NetfittiProtocol.toStringImageBlock(image, y, x, e - 1));
					x = e;
				}
			}
	}
}
