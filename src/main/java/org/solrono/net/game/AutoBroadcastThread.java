package org.solrono.net.game;

import org.solrono.game.Game;

/**
 * Waits, broadcasts a command if the game is still in the given status, then clears the
 * server's autoBroadcastThreadRunning.
 */
public class AutoBroadcastThread extends Thread {
	protected int delay, status, command;
	protected String message;
	protected GameServer server;
	protected Game game;

	public AutoBroadcastThread(int delay, int status, int command, String message, GameServer server, Game game) {
		this.delay = delay;
		this.status = status;
		this.command = command;
		this.message = message;
		this.server = server;
		this.game = game;
	}

	public void run() {
		try {
			// An interrupt only cuts the wait short; the status check still runs.
			sleep(delay);
		} catch (InterruptedException e) { }

		// If the game has moved to another status during the wait, nothing is sent.
		if (game.getStatus() == status)
			server.broadcast(command, message);

		// Cleared whether or not anything was sent.
		server.autoBroadcastThreadRunning = false;
	}
}
