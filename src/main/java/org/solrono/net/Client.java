package org.solrono.net;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.text.DateFormat;
import java.util.Date;

import org.solrono.doc.ErrorDialog;
import org.solrono.doc.Scanner;

public class Client implements Runnable {
	// default port and server
	private int port = 4444;
	private String server = "";

	// socket to connect to the server
	protected Socket serverConnectSocket;

	// listens in the background to server connect messages
	protected Thread listenThread;

	protected volatile boolean connected = false;

	public Client(int p, String s) {
		// An empty server makes createSocket fail, so start never connects.
		this.port = p;
		this.server = s;
	}

	// get the server address that this client is/was connected to
	public String getServer() {
		return server;
	}

	// start the client
	public void start() {
		// Does nothing if already connected; the listen thread is only started after a successful
		// connect.
		if(!this.connected) {
			if(this.connect()) {
				// run a thread listening in the background to deal with returned
				// server messages
				this.listenThread = new Thread(this);
				this.listenThread.start();
			}
		}
	}

	public void run () {
		// keep receiving until a disconnect happens
		while(this.receive());

		// Disconnect runs once receive returns false, on a failed read or after connected was
		// cleared.
		this.disconnect();
	}

	// stop the client
	public void stop() {
		this.connected = false;
	}

	// connect to the server
	public boolean connect() {
		this.printMessage("Client connecting...");

		if(this.createSocket()) {
			// connected to the server
			this.printMessage("Client connected");

			this.connected = true;

			// setup the socket for communication with the server
			this.setupSocket();
		} else {
			// unable to connect to the server
			this.printMessage("Client unable to connect");
		}

		return this.connected;
	}

	public boolean disconnect() {
		this.connected = false;

		if(this.serverConnectSocket == null) {
			return true;
		}

		this.printMessage("Client disconnecting...");

		try {
			this.serverConnectSocket.close();

			this.printMessage("Client disconnected");

			return true;
		} catch(IOException e) {
			ErrorDialog.showError(e, "Could not close socket.");
		}

		return false;
	}

	public boolean createSocket() {
		// no created socket unless we have a server
		if("".equals(this.server)) {
			return false;
		}

		try {
			// create a socket to the specified server on the specified port
			this.serverConnectSocket = new Socket(server, port);

			return true;
		} catch (java.io.IOException e) {
			// The timeout text is matched on the exception message to advise about firewall
			// settings.
			if(e.getMessage().startsWith("Operation timed out")) {
				ErrorDialog.showError(e, "Could not create socket on port: " + this.port + ".", "Check firewall settings, or try another port or server.");
			} else {
				ErrorDialog.showError(e, "Could not create socket on port: " + this.port + ".", "Try another port or server");
			}

			return false;
		}
	}

	// after a socket is created, add anything needed to communicate with the
	// server
	public boolean setupSocket() {
		if(this.serverConnectSocket == null) {
			return false;
		}

		return true;
	}

	public boolean send(String s) {
		if(!this.isConnected()) {
			return false;
		}

		try {
			BufferedWriter out = new BufferedWriter(new OutputStreamWriter(this.serverConnectSocket.getOutputStream(), "UTF-8"));

			// The newline terminates the message, since the reader splits messages with readLine.
			out.write(s + "\n", 0, s.length() + 1);

			out.flush();
			return true;
		} catch (java.io.IOException e) {
			this.printMessage("Send failed.");
			return false;
		}
	}

	// listen for messages to deal with from the server
	public boolean receive() {
		if(!this.isConnected()) {
			return false;
		}

		try {
			// A fresh reader is made on each call; any bytes it buffered beyond the lines read are
			// lost when it is dropped.
			BufferedReader in = new BufferedReader(new InputStreamReader(this.serverConnectSocket.getInputStream(), "UTF-8"));
			String s = this.readLine(in);

			this.printMessage("Client received: " + s);

			// Stop clears connected, and the loop checks it before each message; a blocking
			// readLine still waits for input first.
			while(s != null && this.connected) {
				// \n is \n not \r\n or \r since now using readLine
				Scanner scan = new Scanner(s, " \n", true);

				// The leading integer is the message type; processMessage returning false ends the
				// connection.
				if(!this.processMessage(scan.readInteger(), scan.getInput())) {
					this.connected = false;
				} else {
					s = this.readLine(in);
				}
			}

			// Closing the reader also closes the socket's input stream.
			in.close();

			return true;
		} catch (java.io.IOException e) {
			this.printMessage("Listen failed.");
			return false;
		}
	}

	// a single readLine can be blocking so it makes sense to have it as a method that
	// can be interrupted in subclasses for a blocking take
	protected String readLine(BufferedReader in) throws IOException {

		return in.readLine();
	}

	// handle a message from the server; return false to disconnect
	public boolean processMessage(int type, String msg) {
		// Type 0 asks the client to disconnect; all other types keep the connection open.
		switch(type) {
			case 0:
				return false;
		}

		return true;
	}

	public boolean isConnected() {
		return this.connected;
	}

	public void printMessage(String message) {
		String dateTime = DateFormat.getDateTimeInstance().format(new Date());
		System.out.println(dateTime + " " + message);
	}
};
