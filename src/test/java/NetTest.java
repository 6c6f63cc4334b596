/*
 * Drives real game windows over loopback sockets by finding Swing components by class and label
 * and clicking them, then polls the windows' settings, games and chat panels until the expected
 * state appears. host picks a free port and starts a server through the Host tab; join connects a
 * new window to that stored port, so a host must be made before a join on the same instance. Every
 * window opened is recorded and disconnected and disposed after each test. The static helpers edt,
 * until, find, click and window are also used by the other test classes.
 */
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.solrono.doc.DocWindow;

/** Hosting, joining, chat, passwords, participants, the server list (client side), matches and quitting over real sockets on loopback, and the network faults. */
public class NetTest {
	/**
	 * Every window made by open, disconnected and disposed in close after each test.
	 */
	List<NetfittiWindow> windows = new ArrayList<>();
	/**
	 * Port of the most recent host, read by join.
	 */
	int port;

	@BeforeClass
	public static void quiet() {
		NetfittiSettings.showMessageDialogs = false;
	}

	@After
	public void close() throws Exception {
		for (NetfittiWindow w : windows)
			edt(() -> { ((NetfittiSettings)w.settings).disconnect(); w.dispose(); });
	}

	static void edt(Runnable r) throws Exception {
		// Returns only once r has finished on the event thread, so the caller sees its effects.
		EventQueue.invokeAndWait(r);
	}

	static void until(String what, BooleanSupplier ok) throws Exception {
		// Polls up to 150 times with 100 ms sleeps, about 15 seconds, then fails with the message
		// what; a condition already true returns without sleeping.
		for (int i = 0; !ok.getAsBoolean(); i++) {
			assertTrue(what, i < 150);
			Thread.sleep(100);
		}
	}

	static <T> T find(Container c, Class<T> k, Predicate<T> p) {
		// Depth-first: a component is tested before its children, so the first match in component
		// order wins; null when nothing matches.
		for (Component x : c.getComponents()) {
			if (k.isInstance(x) && p.test(k.cast(x))) return k.cast(x);
			if (x instanceof Container) { T t = find((Container)x, k, p); if (t != null) return t; }
		}
		return null;
	}

	static AbstractButton button(Container c, String text) {
		// Labels are trimmed, so a button reading " Start " matches "Start".
		return find(c, AbstractButton.class, b -> text.equals(b.getText().trim()));
	}

	static void click(Container c, String text) throws Exception {
		until(text, () -> button(c, text) != null && button(c, text).isEnabled());
		// invokeLater, not invokeAndWait, so the test thread is not blocked when the click opens a
		// modal dialog it must then answer.
		EventQueue.invokeLater(() -> button(c, text).doClick());
	}

	static <T extends Window> T window(Class<T> k, Predicate<T> p) throws Exception {
		List<T> found = new ArrayList<>();
		until(k.getName(), () -> {
			for (Window w : Window.getWindows())
				if (k.isInstance(w) && w.isShowing() && p.test(k.cast(w))) found.add(k.cast(w));
			return !found.isEmpty();
		});
		return found.get(0);
	}

	static NetfittiGameSettingsDialog dialog(NetfittiWindow w) throws Exception {
		// Told apart from other windows' settings dialogs by its owner.
		return window(NetfittiGameSettingsDialog.class, d -> d.getOwner() == w);
	}

	/** Dismisses the message (or error) shown. */
	static void ok() throws Exception {
		// Any showing dialog that holds a JOptionPane, that is, the current message box.
		click(window(JDialog.class, d -> find(d, JOptionPane.class, o -> true) != null), "OK");
	}

	NetfittiWindow open() throws Exception {
		String[] n = {"arrow.gif", "arrowMask.gif", "chat.png", "background.png"};
		Image[] images = new Image[4];
		// The four images the window constructor takes, loaded from the Resources folder beside
		// this class.
		for (int i = 0; i < 4; i++) images[i] = Toolkit.getDefaultToolkit().getImage(getClass().getResource("Resources/" + n[i]));
		NetfittiWindow[] w = new NetfittiWindow[1];
		edt(() -> { w[0] = new NetfittiWindow(900, 700, images, null); w[0].init(); });
		windows.add(w[0]);
		return w[0];
	}

	static NetfittiSettings s(NetfittiWindow w) {
		return (NetfittiSettings)w.settings;
	}

	NetfittiGameSettingsDialog host(String name) throws Exception {
		return host(name, s -> {});
	}

	/** Host tab: port, Start; then the name, Enter. */
	NetfittiGameSettingsDialog host(String name, Consumer<NetfittiSettings> setup) throws Exception {
		// Opening and closing a server socket on port 0 yields a port the system reported free,
		// which the host then listens on.
		try (ServerSocket ss = new ServerSocket(0)) { port = ss.getLocalPort(); }
		NetfittiWindow w = open();
		// setup runs before the dialog is filled, so a value such as publiclyAccessible reaches
		// the checkbox below.
		setup.accept(s(w));
		NetfittiGameSettingsDialog d = dialog(w);
		edt(() -> {
			// The port field is recognised by its default text "3690".
			find(d, JTextField.class, f -> "3690".equals(f.getText())).setText("" + port);
			button(d, "Publicly accessible").setSelected(s(w).publiclyAccessible);
		});
		click(d, "Start");
		if (s(w).publiclyAccessible) ok(); // "Behind a firewall?"
		enter(d, name);
		return d;
	}

	/** Join tab: address and port, Connect; then the name, Enter (null: no name). */
	NetfittiGameSettingsDialog join(String name) throws Exception {
		NetfittiGameSettingsDialog d = dialog(open());
		edt(() -> {
			JTabbedPane tabs = find(d, JTabbedPane.class, t -> true);
			tabs.setSelectedIndex(1);
			Container join = (Container)tabs.getComponentAt(1);
			// The first text field gets the address; the port field is then the first whose text
			// is not that address, so this order matters.
			find(join, JTextField.class, f -> true).setText("127.0.0.1");
			find(join, JTextField.class, f -> !f.getText().equals("127.0.0.1")).setText("" + port);
		});
		click(d, "Connect");
		if (name != null) enter(d, name);
		return d;
	}

	NetfittiWindow drawing(NetfittiGameSettingsDialog d) throws Exception {
		NetfittiWindow w = w(d);
		click(d, "Draw");
		until("running", () -> w.theGame != null && w.theGame.getStatus() == 2);
		return w;
	}

	/** A pencil stroke with the mouse, each step once the last has come back from the server. */
	static void draw(NetfittiWindow w, int x, int y) throws Exception {
		int n = shapes(w);
		edt(() -> w.theGame.select(x, y));
		// Waiting for the shape count to grow means the server's answer to the press has arrived
		// before the drag.
		until("stroke", () -> shapes(w) > n);
		edt(() -> w.theGame.drag(x + 40, y + 30));
		// The release is sent only once the stroke has a positive width.
		until("stroke", () -> ((ShapeEntity)w.theGame.getShapes().get(n)).getWidth() > 0);
		edt(() -> w.theGame.deSelect(x + 40, y + 30));
	}

	static int shapes(NetfittiWindow w) {
		return w.theGame.getShapes().size();
	}

	static void chat(NetfittiWindow w, String text) throws Exception {
		// postActionEvent fires the field's action as if Enter were pressed.
		edt(() -> { JTextField f = find(w.theChatPanel, JTextField.class, t -> true); f.setText(text); f.postActionEvent(); });
	}

	static String chatText(NetfittiWindow w) {
		return w.theChatPanel.getMessageArea().getText();
	}

	static boolean showing(Class<?> k) {
		for (Window x : Window.getWindows())
			if (k.isInstance(x) && x.isShowing()) return true;
		return false;
	}

	static void enter(NetfittiGameSettingsDialog d, String name) throws Exception {
		until("players view", () -> button(d, "Enter") != null);
		edt(() -> find(d, JTextField.class, f -> true).setText(name));
		click(d, "Enter");
	}

	static NetfittiWindow w(NetfittiGameSettingsDialog d) {
		return (NetfittiWindow)d.getOwner();
	}

	static String players(NetfittiWindow w) {
		// Both the players collection and its list model print bracketed names, so one player
		// gives "[Ann][Ann]".
		return s(w).players.toString() + s(w).players.listModel;
	}

	@Test
	public void hostStartsAServerWithItsOwnClient() throws Exception {
		NetfittiGameSettingsDialog d = host("Ann");
		until("Ann listed", () -> players(w(d)).equals("[Ann][Ann]"));
		assertTrue(s(w(d)).server.isConnecting() && s(w(d)).client.isConnected());
		NetfittiWindow w = drawing(d);
		int steps = w.theGame.getIterations();
		// Game steps keep advancing, more than three beyond the count first read.
		until("steps", () -> w.theGame.getIterations() > steps + 3);
	}

	@Test
	public void joinerSeesShapesBackgroundAndParticipants() throws Exception {
		BufferedImage img = new BufferedImage(640, 640, BufferedImage.TYPE_INT_RGB);
		Random r = new Random(3);
		for (int y = 0; y < 640; y++)
			for (int x = 0; x < 640; x++)
				img.setRGB(x, y, y < 300 ? y * 999 : y < 305 ? r.nextInt() : x / 5 * 4321 + x / 137);
		File f = File.createTempFile("net", ".png");
		f.deleteOnExit();
		ImageIO.write(img, "png", f);
		NetfittiWindow h = drawing(host("Ann", s -> { s.showBackground = 1; s.backgroundLocation = f.getPath(); }));
		draw(h, 100, 100);
		NetfittiWindow j = drawing(join("Bob"));
		until("participants", () -> players(j).equals("[Ann, Bob][Ann, Bob]") && players(h).equals(players(j)));
		until("shapes", () -> shapes(j) == 1);
		// a joiner that cannot load the background asks for it: the host streams it (106/107)
		BufferedImage old = j.theFittiPanel.getLoadingBackgroundImage(), hb = h.theFittiPanel.getBackgroundImage();
		edt(() -> ((NetfittiClient)s(j).client).requestImage());
		until("background", () -> {
			BufferedImage jb = j.theFittiPanel.getLoadingBackgroundImage();
			for (int y = 0; y < 640; y++)
				for (int x = 0; x < 640; x++)
					if (jb == old || (jb.getRGB(x, y) ^ hb.getRGB(x, y)) << 8 != 0) return false;
			return true;
		});
		draw(j, 300, 300);
		until("draws along", () -> shapes(h) == 2 && shapes(j) == 2);
	}

	@Test
	public void chatReachesEveryone() throws Exception {
		NetfittiWindow h = w(host("Ann")), j = w(join("Bob"));
		// thisPlayerIndex 1 shows the joiner has been given the second slot.
		until("entered", () -> s(h).players.size() == 2 && s(j).thisPlayerIndex == 1);
		s(h).server.broadcast(15, "15 x"); // a bad line does not end the connection
		s(j).client.send("x\n15 1 first"); // nor loses the line that follows it
		chat(j, "hello all");
		until("Bob's line", () -> chatText(h).contains("first") && chatText(h).contains("hello all"));
		chat(h, "hi Bob");
		// one's own line on the right, name last
		until("chat", () -> chatText(h).contains("Bob hello all\nhi Bob Ann") && chatText(j).contains("hello all Bob\nAnn hi Bob"));
	}

	@Test
	public void passwordBlockAndLectureMode() throws Exception {
		NetfittiWindow h = drawing(host("Ann", s -> { s.hasPassword = true; s.passwordString = "pw"; }));
		NetfittiGameSettingsDialog bd = join(null);
		// The password is answered before the name is entered.
		answer("pw", false);
		enter(bd, "Bob");
		until("Bob in", () -> players(h).equals("[Ann, Bob][Ann, Bob]"));
		// Half a second gives a second prompt time to appear; the client must report exactly one
		// attempt.
		Thread.sleep(500);
		assertFalse("one prompt", showing(PasswordDialog.class));
		assertEquals(1, ((NetfittiClient)s(w(bd)).client).passwordAttemptsMade);

		NetfittiWindow k = w(join(null));
		answer("no", false);
		answer("", true); // "Incorrect password": Disconnect
		// A refused join leaves the client null.
		until("refused", () -> s(k).client == null);

		s(h).hasPassword = false;
		// The host's settings are changed directly between joins.
		s(h).blockConnections = true;
		NetfittiWindow b = w(join(null));
		until("blocked", () -> s(b).client == null);

		s(h).blockConnections = false;
		s(h).lectureMode = true;
		NetfittiWindow c = drawing(join("Cy"));
		until("greeting", () -> chatText(c).contains("lecture mode"));
		// A whole stroke on the event thread; a second later neither canvas may hold a shape.
		edt(() -> { c.theGame.select(50, 50); c.theGame.drag(90, 80); c.theGame.deSelect(90, 80); });
		Thread.sleep(1000);
		assertEquals(0, shapes(h) + shapes(c));
	}

	static void answer(String password, boolean cancel) throws Exception {
		PasswordDialog p = window(PasswordDialog.class, x -> true);
		// "" + getText turns a null label text into "null" instead of throwing.
		if (cancel) assertNotNull(find(p, JLabel.class, l -> ("" + l.getText()).startsWith("Incorrect")));
		edt(() -> find(p, JPasswordField.class, t -> true).setText(password));
		click(p, cancel ? "Disconnect" : "OK");
		// Waiting for the close keeps the next answer from finding this same prompt.
		until("prompt closed", () -> !p.isShowing());
	}

	@Test
	public void participantsRemovedAndQuitting() throws Exception {
		NetfittiGameSettingsDialog hd = host("Ann"), bd = join("Bob"), cd = join("Cy");
		NetfittiWindow h = w(hd);
		for (NetfittiGameSettingsDialog d : new NetfittiGameSettingsDialog[] {hd, bd, cd})
			until("list", () -> players(w(d)).equals("[Ann, Bob, Cy][Ann, Bob, Cy]"));
		// Index 2 is Cy, third in the list.
		edt(() -> find(hd, JList.class, l -> true).setSelectedIndex(2));
		click(hd, "Disconnect");
		// Removing a participant also ends that participant's client.
		until("Cy removed", () -> players(h).equals("[Ann, Bob][Ann, Bob]") && s(w(cd)).client == null);
		click(bd, "Stop");
		until("Bob gone", () -> players(h).equals("[Ann][Ann]"));
	}

	@Test
	public void quitWithCancelKeepsTheHostRunning() throws Exception {
		NetfittiWindow h = w(host("Ann")), j = w(join("Bob"));
		until("Bob in", () -> s(h).players.size() == 2);
		DocWindow.wVector.retainAll(List.of(h)); // the host's program holds only its own window
		Netfitti app = new Netfitti();
		// Posted with invokeLater because Quit shows a modal confirmation that the next line
		// answers.
		EventQueue.invokeLater(() -> app.actionPerformed(new ActionEvent(h, ActionEvent.ACTION_PERFORMED, "Quit")));
		click(window(JDialog.class, d -> find(d, JOptionPane.class, o -> true) != null), "Cancel");
		Thread.sleep(1000);
		assertTrue(h.isDisplayable() && s(j).client != null && s(h).players.size() == 2);
	}

	@Test
	public void pauseResumeEndOfMatchAndNewMatch() throws Exception {
		NetfittiWindow h = drawing(host("Ann")), j = drawing(join("Bob"));
		edt(() -> j.theGame.keyPressed(KeyEvent.VK_SPACE));
		// Space on the joiner pauses both games to status 5; space on the host brings both back to
		// status 2.
		until("paused", () -> h.theGame.getStatus() == 5 && j.theGame.getStatus() == 5);
		edt(() -> h.theGame.keyPressed(KeyEvent.VK_SPACE));
		until("resumed", () -> h.theGame.getStatus() == 2 && j.theGame.getStatus() == 2);
		// Kept to detect that the joiner's game object is replaced when the new match starts.
		Object g = j.theGame;
		edt(() -> h.actionPerformed(new ActionEvent(h, ActionEvent.ACTION_PERFORMED, "End match")));
		until("match over", () -> h.theGame.getStatus() == 3 && j.theGame.getStatus() == 3);
		until("new match", () -> j.theGame != g && j.theGame != null && j.theGame.getStatus() == 2);
	}

	@Test
	public void publicServerListedAndDropped() throws Exception {
		site.SiteStandIn site = new site.SiteStandIn(0, null);
		// http.proxyPort is pointed at the local site's port; the finally block sets it back to 9.
		System.setProperty("http.proxyPort", "" + site.getPort());
		try {
			NetfittiSettings hs = s(w(host("Lab", s -> s.publiclyAccessible = true)));
			// The site's server map prints its last entry as " port=name}".
			assertTrue(site.servers.toString().endsWith(" " + port + "=" + hs.serverName + "}"));
			NetfittiGameSettingsDialog jd = join("Bob");
			click(jd, "Stop"); // back in the connection view, the Join tab keeps its list current
			edt(hs::disconnect);
			// Disconnecting the public host removes its entry at once.
			assertTrue(site.servers.isEmpty());
			hs = s(w(host("Lab", s -> s.publiclyAccessible = true)));
			String entry = ":" + port + " " + hs.serverName;
			JList list = find(jd, JList.class, l -> true);
			until("listed", () -> {
				for (int i = 0; i < list.getModel().getSize(); i++)
					if (list.getModel().getElementAt(i).toString().endsWith(entry)) return true;
				return false;
			});
		} finally {
			System.setProperty("http.proxyPort", "9");
			site.stop();
		}
	}

	@Test
	public void failedJoinKeepsTheConnectButton() throws Exception {
		// Port of a closed socket, so nothing listens there and Connect fails.
		try (ServerSocket ss = new ServerSocket(0)) { port = ss.getLocalPort(); }
		NetfittiGameSettingsDialog d = join(null);
		ok(); // "Could not create socket"
		until("Connect again", () -> button(d, "Connect") != null);
	}

	@Test
	public void imageShapeSourceMarksTheNamedShapeLoading() throws Exception {
		NetfittiSettings s = new NetfittiSettings();
		NetfittiServer server = new NetfittiServer(0, s);
		NetfittiGame g = new NetfittiGame(640, 640, null, null, s);
		ImageShape a = new ImageShape(), b = new ImageShape();
		g.shapes.add(a);
		g.shapes.add(b);
		server.setGame(g);
		// An unconnected Socket and port 0: the message goes straight to processMessage with no
		// network traffic.
		new NetfittiClientListenThread(new Socket(), server).processMessage(50, "50 1 5 a.png");
		// Only b, the shape at index 1, may be marked loading.
		assertTrue(b.isLoading() && !a.isLoading());
		server.stop();
	}
}
