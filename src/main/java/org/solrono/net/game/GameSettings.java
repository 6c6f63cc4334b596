package org.solrono.net.game;

import java.awt.AWTEventMulticaster;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;

import javax.swing.SwingUtilities;

/**
 * The connection settings of a network game: host or join, the players, and this player. Also
 * serves as an entry of the server list.
 */
public class GameSettings {
	public static int defaultPort;
	public static String localAddress, internetAddress;

	public boolean isServer, isLocal, publiclyAccessible, autoServer, startedPlay;
	/**
	 * Read when the object is made, so defaultPort must be set before any GameSettings is created.
	 */
	public int port = defaultPort;
	/**
	 * The address is looked up once and then cached in localAddress.
	 */
	public String serverStr = getLocalHostAddress(), serverName;

	public GameClient client;
	public GameServer server;

	public PlayerVector players = new PlayerVector();
	public int thisPlayerIndex = -1;
	/**
	 * Empty when the user.name property is missing.
	 */
	public String thisPlayerName = System.getProperty("user.name", ""), thisPlayerLocation = getLocalHostAddress();

	// -1 while the server has no game
	public int gameStatus = -1;

	protected ActionListener actionListener;

	// the pending connect; cleared to drop its outcome
	private volatile Thread connectThread;

	// set once this player has entered a name
	private boolean entered;

	public GameSettings() {
	}

	// an entry of the server list
	public GameSettings(String serverStr, int port, String serverName, boolean isLocal) {
		this.serverStr = serverStr;
		this.port = port;
		this.serverName = serverName;
		this.isLocal = isLocal;
	}

	public String toString() {
		return serverStr + ":" + port + " " + serverName;
	}

	public void addActionListener(ActionListener listener) {
		actionListener = AWTEventMulticaster.add(actionListener, listener);
	}

	public void removeActionListener(ActionListener listener) {
		actionListener = AWTEventMulticaster.remove(actionListener, listener);
	}

	void fire(Object source, String command) {
		if (actionListener != null)
			actionListener.actionPerformed(new ActionEvent(source, ActionEvent.ACTION_PERFORMED, command));
	}

	/**
	 * Connects on a thread of its own, then fires CONNECTED or CONNECTFAILED on the event thread.
	 */
	public void connect() {
		connectThread = new Thread() {
			public void run() {
				boolean ok = false;

				try {
					ok = setupConnection();
				} catch (Exception e) { }

				// A later disconnect() or connect() replaces connectThread, so this outcome is
				// dropped and a connection it made is closed again.
				if (connectThread != this) {
					// interrupted meanwhile
					if (ok) disconnect();
					return;
				}

				final String command = ok ? "CONNECTED" : "CONNECTFAILED";

				// Listeners run on the event thread, as Swing requires.
				SwingUtilities.invokeLater(() -> fire(GameSettings.this, command));
			}
		};
		connectThread.start();
	}

	// starts the server and/or client; overridden by the game
	protected boolean setupConnection() {
		return false;
	}

	public void interruptConnection() {
		disconnect();
	}

	public void disconnect() {
		// Cleared first, so a connect still running drops its outcome.
		connectThread = null;
		removeAllPlayers();

		// The client is stopped before the server.
		if (client != null) client.stop();
		if (server != null) server.stop();

		client = null;
		server = null;
		startedPlay = false;
		gameStatus = -1;
	}

	/**
	 * Enters this player under the given name; false when the name is taken here or there is no
	 * connection.
	 */
	public boolean setPlayer(String name) {
		// The name is checked together with this location, because the same name at another
		// location is a different player.
		if (client == null || players.indexOf(name, thisPlayerLocation) != -1)
			return false;

		thisPlayerName = name;
		// From now on, assignPlayerIndex looks for this name.
		entered = true;

		// Ann at location home sends "8 3 Ann 4 home 0 0".
		return client.send("8 " + name.length() + " " + name + " " + thisPlayerLocation.length() + " " + thisPlayerLocation + " 0 0");
	}

	public void addPlayer(String name, String location, int score, int drawColor) {
		players.add(new Player(name, location, score, drawColor));
	}

	public void removePlayer(String name, String location) {
		int index = players.indexOf(name, location);

		if (index != -1) players.removeElementAt(index);
	}

	public void removeAllPlayers() {
		players.removeAllElements();
		thisPlayerIndex = -1;
		entered = false;
	}

	public void assignPlayerIndex() {
		// Stays -1 until this player has entered, even if an entry matches the name and location.
		thisPlayerIndex = entered ? players.indexOf(thisPlayerName, thisPlayerLocation) : -1;
	}

	// sends a chat line as this player
	public boolean setMessage(String text) {
		// Nothing is sent without an index from assignPlayerIndex, or for empty text.
		if (client == null || thisPlayerIndex < 0 || text.equals(""))
			return false;

		return client.send("15 " + thisPlayerIndex + " " + text);
	}

	// fires STARTPLAY on the calling thread, so the game is set up before the next message
	public void startPlay() {
		startedPlay = true;

		// Only the server sets the status here; a client learns it from command 11.
		if (isServer) gameStatus = 1;

		fire(this, "STARTPLAY");
	}

	// this machine's address, a site-local one if there is any
	public static String getLocalHostAddress() {
		if (localAddress == null) {
			// Used if the lookup throws.
			localAddress = "127.0.0.1";
			try {
				// Kept when no interface has a site-local IPv4 address.
				localAddress = InetAddress.getLocalHost().getHostAddress();

				// The first site-local IPv4 address wins and stays cached for later calls.
				for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
					for (InetAddress a : Collections.list(ni.getInetAddresses()))
						if (a instanceof Inet4Address && a.isSiteLocalAddress())
							return localAddress = a.getHostAddress();
			} catch (Exception e) { }
		}

		return localAddress;
	}

	// the first global (IPv4) address of this machine's interfaces, or ""
	public static String getInternetAddress() {
		// Not cached: each call walks the interfaces again.
		internetAddress = "";
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
				for (InetAddress a : Collections.list(ni.getInetAddresses()))
					if (a instanceof Inet4Address && !a.isLoopbackAddress() && !a.isLinkLocalAddress() && !a.isSiteLocalAddress())
						return internetAddress = a.getHostAddress();
		} catch (Exception e) { }

		return internetAddress;
	}

	/**
	 * Posts this server's name, address and port to the site (add or remove, by URL).
	 */
	public void postServerInfoToWebPage(URL url) throws IOException {
		// Falls back to serverStr when no global address is known.
		String address = internetAddress != null && !internetAddress.equals("") ? internetAddress : serverStr;
		// For example, name "My game" and port 2000 give "name=My+game&address=...&port=2000".
		byte[] body = ("name=" + URLEncoder.encode(serverName == null ? "" : serverName, "UTF-8") + "&address=" + URLEncoder.encode(address, "UTF-8") + "&port=" + port).getBytes("UTF-8");
		HttpURLConnection c = (HttpURLConnection)url.openConnection();

		c.setConnectTimeout(5000);
		c.setReadTimeout(5000);
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		c.getOutputStream().write(body);
		c.getOutputStream().close();
		// Reading the response code completes the request; the code itself is not looked at.
		c.getResponseCode();
		c.disconnect();
	}

	/**
	 * read expects the fields in this order: port, then name.
	 */
	public void write(DataOutputStream out) throws IOException {
		out.writeInt(port);
		writeString(out, thisPlayerName);
	}

	public void read(DataInputStream in) throws IOException {
		port = in.readInt();
		thisPlayerName = readString(in);
	}

	public static void writeString(DataOutputStream out, String s) throws IOException {
		// The length counts chars, then each char takes two bytes, so "Ann" takes 4 + 6 = 10
		// bytes.
		out.writeInt(s.length());
		out.writeChars(s);
	}

	public static String readString(DataInputStream in) throws IOException {
		// A length of zero or less gives an empty string.
		int length = in.readInt();
		StringBuffer s = new StringBuffer();

		for (int i = 0; i < length; i++)
			s.append(in.readChar());

		return s.toString();
	}
}
