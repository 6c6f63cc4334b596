package org.solrono.net.game;

import java.awt.AWTEventMulticaster;
import java.awt.event.ActionListener;
import java.util.Vector;

import org.solrono.net.ClientListenThread;
import org.solrono.net.Server;

/**
 * A game server: answers the player list (9) and game status (10) requests to the asker only,
 * and sends the buffered commands ahead of a step or resume.
 */
public class GameServer extends Server {
	protected GameSettings settings;

	// commands held back until the next broadcastWithBuffer
	protected Vector messageBuffer = new Vector();

	// set while an AutoBroadcastThread waits
	public volatile boolean autoBroadcastThreadRunning;

	protected ActionListener actionListener;

	public GameServer(int port, GameSettings settings) {
		super(port);
		this.settings = settings;
	}

	public GameSettings getSettings() {
		return settings;
	}

	public void addActionListener(ActionListener listener) {
		actionListener = AWTEventMulticaster.add(actionListener, listener);
	}

	/**
	 * Sends the buffered commands, one line each, and then the given command to every connection
	 * as a single message, so every client applies them in the same order before it.
	 */
	public synchronized void broadcastWithBuffer(int command, String data) {
		// With "1" and "2" buffered and data "3 x", each connection gets "1\n2\n3 x".
		String s = "";

		for (int i = 0; i < messageBuffer.size(); i++)
			s += messageBuffer.get(i) + "\n";

		// Emptied before sending, under the same lock as flushBuffer, so each buffered line goes
		// out once.
		messageBuffer.removeAllElements();

		Object[] threads = listenThreads.toArray();

		// Every connection gets the same text.
		for (int i = 0; i < threads.length; i++)
			send(command, s + data, (ClientListenThread)threads[i]);
	}

	// drops the buffered commands: they refer to the shapes of the game being replaced
	public synchronized void flushBuffer() {
		messageBuffer.removeAllElements();
	}

	public void send(int command, String data, ClientListenThread thread) {
		if (command == 9) {
			// one 8 line per player, in the order of the list
			String s = "";

			for (int i = 0; i < settings.players.size(); i++) {
				Player p = (Player)settings.players.get(i);

				// Same form as setPlayer: Ann at location home with score 3 gives "8 3 Ann 4 home
				// 3 0". The colour is always sent as 0.
				s += (i > 0 ? "\n" : "") + "8 " + p.getName().length() + " " + p.getName() + " " + p.getLocation().length() + " " + p.getLocation() + " " + p.getScore() + " 0";
			}

			// With no players, nothing is sent.
			if (s.length() > 0)
				thread.send(s);
		}
		else if (command == 10)
			thread.send("11 " + settings.gameStatus);
		else
			super.send(command, data, thread);
	}
}
