package org.solrono.net.game;

import java.awt.AWTEventMulticaster;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.solrono.game.Game;
import org.solrono.net.Client;

/**
 * A game's client connection to a GameServer.
 */
public class GameClient extends Client {
	protected GameSettings settings;
	protected Game itsGame;
	protected ActionListener actionListener;

	public GameClient(GameSettings settings) {
		super(settings.port, settings.serverStr);
		this.settings = settings;
	}

	public void addActionListener(ActionListener listener) {
		// Each listener added joins the chain, and all of them get every event.
		actionListener = AWTEventMulticaster.add(actionListener, listener);
	}

	public void setGame(Game game) {
		itsGame = game;
	}

	public void requestPlayerList() {
		send("9 ");
	}

	public void requestGameStatus() {
		send("10 ");
	}

	// several threads send through this client
	public synchronized boolean send(String s) {
		// Only one thread at a time reaches super.send on this client.
		return super.send(s);
	}

	// closes the socket too, so a blocked read ends
	public void stop() {
		super.stop();
		try {
			// Any exception here, including one from a socket that was never opened, is ignored.
			serverConnectSocket.close();
		} catch (Exception e) { }
	}

	/**
	 * Leaving the loop with connected still set means the server is gone (end of stream or a
	 * failed read), which is told as DISCONNECTED.
	 */
	public void run() {
		while (receive() && connected);

		if (connected) {
			connected = false;
			if (actionListener != null)
				actionListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "DISCONNECTED"));
		}

		// Runs on both paths, after the listener has been told.
		disconnect();
	}
}
