import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JPanel;

import org.solrono.game.Game;
import org.solrono.net.game.Player;

/**
 * The status shown over the full-screen canvas: running time, participants and title. Lines are
 * drawn in the graphics' colour at the game's alpha; align 4 stacks them upwards from y, 3 draws
 * right-aligned above y, anything else downwards.
 */
public class StatusPanel extends JPanel {
	public static Color backgrndColor = new Color(200, 255, 200);

	protected NetfittiGame game;
	protected boolean antiAliasing, quality;
	protected long startTime;

	public StatusPanel(int w, int h) {
		setPreferredSize(new Dimension(w, h));
	}

	public void setAntiAliasing(boolean state) {
		antiAliasing = state;
	}

	public void setRenderQuality(boolean state) {
		quality = state;
	}

	public void setGame(Game game) {
		this.game = (NetfittiGame)game;
		// The running time restarts whenever a game is set.
		startTime = System.currentTimeMillis();
	}

	protected int drawLine(Graphics g, String s, Font f, int x, int y, int w, int align) {
		Graphics2D g2 = (Graphics2D)g;
		// Both hints are set on the caller's graphics and left there.
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, antiAliasing ?
			RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		g2.setRenderingHint(RenderingHints.KEY_RENDERING, quality ?
			RenderingHints.VALUE_RENDER_QUALITY : RenderingHints.VALUE_RENDER_SPEED);
		Color old = g.getColor();
		// Keeps the caller's colour but swaps its alpha for the game's; the original is restored
		// after drawing.
		g.setColor(new Color(old.getRed(), old.getGreen(), old.getBlue(), Game.getAlpha()));
		// Maps align 4 to drawMessage code 5, 3 to 3, and anything else to 7.
		int h = (int)Game.drawMessage(g, Game.trim(s, g, f, w), f, x, y, align == 4 ? 5 : align == 3 ? 3 : 7).getHeight();
		g.setColor(old);
		// Aligns 4 and 3 move the next line up by the drawn height; the others move it down.
		return align == 4 || align == 3 ? y - h : y + h;
	}

	/**
	 * The time since the game started, after the connection status if there is one.
	 */
	public void drawRunningInfo(Graphics g, int x, int y, int w, int h, int align) {
		if (game == null) return;
		String s = FittiPanel.getTimeString(System.currentTimeMillis() - startTime);
		// A null status string shows only the time.
		if (game.getSettings().getStatusStr() != null) s = game.getSettings().getStatusStr() + "  " + s;
		drawLine(g, s, new Font("Serif", Font.PLAIN, h), x, y, w, align);
	}

	/**
	 * One line a participant; with colors, a swatch of the colour the participant draws with.
	 * Returns the y for the next line.
	 */
	public int drawPlayers(Graphics g, int x, int y, int w, int align, boolean colors) {
		if (game == null) return y;
		Font f = new Font("Serif", Font.PLAIN, 14);
		// A snapshot, so the loop does not read the collection while it changes.
		Object[] players = game.getPlayers().toArray();
		for (int i = 0; i < players.length; i++) {
			// The name moves 14 pixels right to leave room for the 10-pixel swatch. The width
			// loses 14 whether or not swatches are drawn.
			int next = drawLine(g, ((Player)players[i]).getName(), f, colors ? x + 14 : x, y, w - 14, align);
			if (colors) {
				Color old = g.getColor();
				// The low 24 bits of the score are the colour, with the game's alpha in the top
				// byte. true keeps that alpha.
				g.setColor(new Color((((Player)players[i]).getScore() & 0xFFFFFF) | Game.getAlpha() << 24, true));
				// Centres the swatch between y and next in either direction. For y 100 and next
				// 80, the swatch's top is at 85.
				g.fillRect(x, Math.min(y, next) + Math.abs(next - y) / 2 - 5, 10, 10);
				g.setColor(old);
			}
			y = next;
		}
		return y;
	}

	/**
	 * The server name and port, or Netfitti when there is no connection.
	 */
	public void drawTitle(Graphics g, int x, int y, int w, int align) {
		if (game == null) return;
		NetfittiSettings s = game.getSettings();
		// A null or empty server name shows "Netfitti" without a port.
		String title = s.serverName == null || s.serverName.equals("") ? "Netfitti" : s.serverName + ":" + s.port;
		drawLine(g, title, new Font("Serif", Font.BOLD, 16), x, y, w, align);
	}
}
