package org.solrono.net;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import org.solrono.doc.ErrorDialog;

/**
 * Listens on a port and gives each accepted connection its own ClientListenThread. The
 * socket is bound by the constructor, so isConnecting() tells at once whether it listens.
 */
public class Server implements Runnable {
	protected ServerSocket serverSocket;

	// the ClientListenThread of every accepted connection
	protected Vector listenThreads = new Vector();

	public Server(int port) {
		try {
			this.serverSocket = new ServerSocket(port);

			// The accept loop runs on its own thread, so the constructor returns once the port is
			// bound.
			new Thread(this).start();
		} catch (IOException e) {
			ErrorDialog.showError(e, "Could not listen on port: " + port + ".", "Try another port.");
		}
	}

	// accept connections until the server socket closes
	public void run() {
		while(this.connect());
	}

	// accept one connection; false once the server socket is closed
	public boolean connect() {
		Socket s = this.createSocket();

		if(s == null) {
			return false;
		}

		this.setupSocket(s);
		this.listenThreads.add(this.createThread(s));

		return true;
	}

	public Socket createSocket() {
		try {
			return this.serverSocket.accept();
		} catch (Exception e) {
			// Any failure of accept, including the one caused by the close in stop, ends the
			// accept loop.
			return null;
		}
	}

	public void setupSocket(Socket s) {
		try {
			// Short command lines then go out at once instead of waiting to be joined with later
			// ones.
			s.setTcpNoDelay(true);
		} catch (IOException e) { }
	}

	// the thread is started here
	public ClientListenThread createThread(Socket s) {
		ClientListenThread thread = new ClientListenThread(s, this);

		thread.start();

		return thread;
	}

	public boolean isConnecting() {
		// Null when binding failed, and set to null again by stop.
		return this.serverSocket != null;
	}

	// Goes through send for each connection, so subclasses can adapt a command per connection.
	public synchronized void broadcast(int command, String data) {
		// A snapshot, so a connection accepted meanwhile does not disturb the loop.
		Object[] threads = this.listenThreads.toArray();

		for(int i = 0; i < threads.length; i++) {
			this.send(command, data, (ClientListenThread)threads[i]);
		}
	}

	public void send(int command, String data, ClientListenThread thread) {
		thread.send(data);
	}

	/**
	 * Stops accepting, tells every connection to disconnect (0), lets its queue drain and closes
	 * it; each listen thread then disconnects itself.
	 */
	public void stop() {
		try {
			this.serverSocket.close();
		} catch (Exception e) { }

		// Cleared before the broadcast, so isConnecting() is false from here on.
		this.serverSocket = null;

		this.broadcast(0, "0 0");

		Object[] threads = this.listenThreads.toArray();

		for(int i = 0; i < threads.length; i++) {
			ClientListenThread t = (ClientListenThread)threads[i];

			t.stopListening();
			t.stopSendThread();

			try {
				t.listenSocket.close();
			} catch (IOException e) { }
		}
	}
}
