import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Image;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JMenu;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.solrono.doc.DocWindow;


/** Tools and brush, Settings, full screen, Capture Screen and the Palette on a hosting window. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UiTest {
	static NetfittiWindow w;
	static NetfittiSettings s;
	static File home;

	@BeforeClass
	public static void host() throws Exception {
		// user.home points at a fresh temporary folder, so the preferences that Set as Default
		// writes land there and b_settings can read them back.
		home = Files.createTempDirectory("ui").toFile();
		System.setProperty("user.home", home.getPath());
		Netfitti.application = new Netfitti();
		EventQueue.invokeAndWait(Netfitti.application::newWindow); // the window and its connection dialog
		w = (NetfittiWindow)DocWindow.wVector.lastElement();
		s = (NetfittiSettings)w.settings;
		// Port 0 lets the system choose a free port. The socket is closed before connect, so the
		// host can bind that port.
		try(ServerSocket free = new ServerSocket(0)) {
			s.port = free.getLocalPort();
		}
		s.isServer = true; // Host, Start
		s.serverName = "ui";
		boolean[] connected = new boolean[1];
		// The flag is only ever set, never cleared, so a later action command cannot undo
		// CONNECTED. It lives in an array so the lambda can write to it.
		s.addActionListener(e -> connected[0] |= "CONNECTED".equals(e.getActionCommand()));
		s.connect();
		waitFor(() -> connected[0]);
		waitFor(() -> s.setPlayer("ui")); // Enter
		waitFor(() -> s.players.size() == 1);
		s.server.broadcast(14, "14 "); // Draw
		// The Palette acts on the front window, so the tests wait until w is the front window and
		// its game is set up.
		waitFor(() -> w.theGame != null && w.theGame.getStatus() == 2 && NetfittiWindow.frontWindow == w);
	}

	/**
	 * Polls up to 200 times at 50 ms, about 10 s. It checks once more at the end, so a condition
	 * that turns true on the last poll still passes.
	 */
	static void waitFor(BooleanSupplier c) throws InterruptedException {
		for(int i = 0; i < 200 && !c.getAsBoolean(); i++)
			Thread.sleep(50);
		assertTrue(c.getAsBoolean());
	}

	static AbstractButton find(Container c, Predicate<AbstractButton> p) {
		// A JMenu keeps its items in its popup, which getComponents does not return. The search is
		// depth first, gives the first match, and gives null when nothing matches.
		for(Component k : c instanceof JMenu ? ((JMenu)c).getMenuComponents() : c.getComponents()) {
			if(k instanceof AbstractButton && p.test((AbstractButton)k)) return (AbstractButton)k;
			AbstractButton b = k instanceof Container ? find((Container)k, p) : null;
			if(b != null) return b;
		}
		return null;
	}

	static AbstractButton named(Container c, String text) {
		return find(c, b -> text.equals(b.getText()));
	}

	static AbstractButton swatch(Container c, Color color) {
		// Only swatches whose icon is 10 wide match, so a Swatch icon of another size in the same
		// colour is skipped.
		return find(c, b -> b.getIcon() instanceof BrushPanel.Swatch && b.getIcon().getIconWidth() == 10
			&& ((BrushPanel.Swatch)b.getIcon()).color.equals(color));
	}

	static void click(AbstractButton b) throws Exception {
		EventQueue.invokeAndWait(b::doClick);
	}

	static void mouse(int id, int x, int y) throws Exception {
		FittiPanel p = w.theFittiPanel;
		// The coordinates are canvas coordinates. The panel's offset is added, so with an offset
		// of 15 by 10 the point 20,20 is sent at 35,30.
		Dimension o = p.getOffset();
		EventQueue.invokeAndWait(() -> p.dispatchEvent(new MouseEvent(p, id, System.currentTimeMillis(),
			InputEvent.BUTTON1_DOWN_MASK, x + o.width, y + o.height, 1, false, MouseEvent.BUTTON1)));
	}

	static void key(int code) throws Exception {
		FittiPanel p = w.theFittiPanel;
		EventQueue.invokeAndWait(() -> p.dispatchEvent(new KeyEvent(p, KeyEvent.KEY_PRESSED,
			System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED)));
	}

	/** The tool and colour picked beside the canvas draw the next shape; with a selection the colour recolours it. */
	@Test
	public void a_toolAndBrush() throws Exception {
		click(named(w.theInfoPanel, "Rectangle"));
		click(swatch(w.theInfoPanel, Color.red));
		int n = w.theGame.getShapes().size();
		mouse(MouseEvent.MOUSE_PRESSED, 20, 20);
		// The drag needs the shape to exist first, so the test waits until it is placed at x 20.
		waitFor(() -> w.theGame.getShapes().size() > n && ((ShapeEntity)w.theGame.getShapes().get(n)).getLocX() == 20); // placed
		mouse(MouseEvent.MOUSE_DRAGGED, 80, 60);
		mouse(MouseEvent.MOUSE_RELEASED, 80, 60);
		ShapeEntity shape = (ShapeEntity)w.theGame.getShapes().get(n);
		assertTrue(shape instanceof RectangleShape);
		// new Color(int) is opaque, so this compares RGB only, whatever the alpha of the shape's
		// colour.
		assertEquals(Color.red, new Color(shape.getColor().getRGB()));
		// 80 - 20 = 60.
		waitFor(() -> shape.getWidth() == 60);

		click(named(w.theInfoPanel, "Select"));
		// This point lies inside the rectangle, which spans 20..80 by 20..60.
		mouse(MouseEvent.MOUSE_PRESSED, 50, 40);
		mouse(MouseEvent.MOUSE_RELEASED, 50, 40);
		waitFor(() -> w.theGame.hasSelections());
		click(swatch(w.theInfoPanel, Color.blue));
		waitFor(() -> new Color(shape.getColor().getRGB()).equals(Color.blue));
	}

	/** Settings: OK applies size (from the chosen image), background and quality; Set as Default keeps them in the preferences. */
	@Test
	public void b_settings() throws Exception {
		File png = new File(home, "bg.png");
		ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", png);
		click(named(w.getJMenuBar(), "Settings"));
		NetfittiSettingsDialog d = null;
		for(Window k : Window.getWindows())
			if(k instanceof NetfittiSettingsDialog && k.isVisible()) d = (NetfittiSettingsDialog)k;
		ScreenSettingsPanel p = d.screenSettingsPanel;
		NetfittiSettingsDialog dialog = d;
		EventQueue.invokeAndWait(() -> {
			p.backgroundLocationField.setText(png.getPath());
			p.backgroundComboBox.setSelectedIndex(1);
			dialog.antiAliasingBox.setSelected(false);
			dialog.qualityBox.setSelected(false);
		});
		assertEquals(300, p.widthField.getValue());
		// Set as Default writes the preferences file that is read back at the end of this test.
		click(d.defaultButn);
		click(d.okButn);
		waitFor(() -> w.getWidth() == 230 + 300 && s.backgroundObject instanceof Image);
		assertFalse(s.antiAliasing);

		Netfitti.application.readSettings(new DataInputStream(new FileInputStream(new File(home, ".netfitti-prefs"))));
		// The height 200 comes from the image, because it was never typed in.
		assertEquals(200, Netfitti.settings.height);
		assertFalse(Netfitti.settings.quality);
	}

	/** F1 shows the canvas full screen with the status drawn over it; Escape comes back. */
	@Test
	public void c_fullScreen() throws Exception {
		key(KeyEvent.VK_F1);
		assertTrue(w.fullscreen);
		waitFor(() -> w.fullScreenChatBnds != null); // set once a frame with the overlay is drawn
		key(KeyEvent.VK_ESCAPE);
		assertFalse(w.fullscreen);
		assertTrue(w.isVisible());
	}

	/** Capture Screen puts the canvas on the clipboard as an image. Print opens the system's print dialog: not driven. */
	@Test
	public void d_capture() throws Exception {
		click(named(w.getJMenuBar(), "Capture Screen"));
		assertTrue(NetfittiWindow.clipboard.getContents(null).isDataFlavorSupported(DataFlavor.imageFlavor));
		// An empty task runs after every event queued before it, so the menu state has been
		// updated before it is checked.
		EventQueue.invokeAndWait(() -> {});
		assertFalse(named(w.getJMenuBar(), "Paste").isEnabled());
	}

	/** The Palette toggles from the Window menu and the Palette button, acts on the front window; its close box clears the check. */
	@Test
	public void e_palette() throws Exception {
		AbstractButton check = named(w.getJMenuBar(), "Palette");
		click(check);
		assertTrue(Netfitti.paletteDialog.isVisible() && check.isSelected());
		click(swatch(Netfitti.paletteDialog.getContentPane(), Color.green));
		assertEquals(Color.green.getRGB(), s.shapeColor);
		click(named(w.theInfoPanel, "Palette"));
		assertFalse(Netfitti.paletteDialog.isVisible() || check.isSelected());

		click(check);
		EventQueue.invokeAndWait(() -> Netfitti.paletteDialog.dispatchEvent(new WindowEvent(Netfitti.paletteDialog, WindowEvent.WINDOW_CLOSING)));
		assertFalse(Netfitti.paletteDialog.isVisible() || check.isSelected());
	}

	/** Commands are matched by prefix (DocWindow's Save by equals): none starts with another, Repaint is added once, registration is the literal. */
	@Test
	public void f_menuCommands() {
		((NetfittiMenuBar)w.getJMenuBar()).addViewRepaint(); // a new match sets the game up again
		List<String> commands = new ArrayList<>();
		// ArrayList.add always returns true, so the predicate is always false and find visits
		// every button, collecting every command.
		find(w.getJMenuBar(), b -> !(b instanceof JMenu) && !commands.add(b.getActionCommand()));
		for(String a : commands)
			for(String b : commands)
				assertTrue(a + " / " + b, a == b || b.equals("Save") || !a.startsWith(b));
		assertTrue(commands.contains("Repaint") && commands.contains("End match") && commands.contains("WINDOW 0"));
		// == holds only for the interned literal itself, not for an equal string built at run
		// time.
		assertTrue(commands.stream().anyMatch(c -> c == "Enter Registration..."));
	}

	/** Send Feedback posts the text to the maker's site (here its stand-in, reached as the proxy) and returns its reply. */
	@Test
	public void g_feedback() throws Exception {
		site.SiteStandIn site = new site.SiteStandIn(0, null);
		System.setProperty("http.proxyPort", "" + site.getPort());
		try {
			assertEquals("Thank you for your feedback.", new FeedbackDialog("").send("a b&c"));
		} finally {
			System.setProperty("http.proxyPort", "9");
			site.stop();
		}
		// The space and the & arrive intact after form encoding and decoding.
		assertEquals("[a b&c]", site.feedback.toString());
	}

	/** The Image dialog: the location's extension gives the file type and the image its size; OK loads it into the shape. */
	@Test
	public void h_imageShapeDialog() throws Exception {
		File png = new File(home, "shape.png");
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
		ImageShape shape = new ImageShape(5, 0, 255);
		EventQueue.invokeAndWait(() -> {
			ImageShapeDialog d = new ImageShapeDialog(shape, w);
			d.imagePanel.backgroundLocationField.setText(png.getPath());
			// Enter makes the dialog read the location, which gives the type and size before OK.
			d.imagePanel.backgroundLocationField.postActionEvent(); // Enter
			d.okButn.doClick();
		});
		assertEquals(1, shape.fileType);
		assertEquals(30, shape.getHeight());
		assertNotNull(shape.getImage());
	}
}
