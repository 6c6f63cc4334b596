package org.solrono.net.game;

import java.net.Socket;

import org.solrono.net.ClientListenThread;
import org.solrono.net.Server;

/**
 * A game server's connection: the requests (9 player list, 10 game status, 14 start play) are
 * answered to this connection only; everything else goes the ClientListenThread way.
 */
public class GameClientListenThread extends ClientListenThread {
	public GameClientListenThread(Socket socket, Server server) {
		super(socket, server);
	}

	public void processMessage(int type, String msg) {
		// The server builds the reply, and passing this as the target keeps it away from the other
		// connections.
		if (type == 9 || type == 10 || type == 14)
			server.send(type, msg, this);
		else
			super.processMessage(type, msg);
	}
}
