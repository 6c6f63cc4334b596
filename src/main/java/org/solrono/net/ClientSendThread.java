package org.solrono.net;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.SocketException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Vector;

/**
Thread that sends queued messages over a socket. */
public class ClientSendThread extends Thread {
	// the socket used to stream chars with the client
	protected Socket sendSocket;

	// the messages to send
	protected Vector messages = new Vector();

	// messages to send in the background
	protected Vector backgroundMessages = new Vector();

	// what sends and handles receives
	protected ClientListenThread itsOwner;

	// is the send thread running?
	protected boolean running = true;

	public ClientSendThread(Socket sSocket, ClientListenThread co) {
		this.sendSocket = sSocket;
		this.itsOwner = co;
	}

	// the client-server association with each thread
	public ClientSendThread(Socket sSocket, String s, ClientListenThread co) {
		// a message can be given via the constructor to trigger the thread
		this.sendSocket = sSocket;
		this.addMessage(s);
		this.itsOwner = co;
	}

	// return the running state
	public boolean isRunning() {
		return this.running;
	}

	// when run, just send all messages and then quit
	public void run () {
		// The thread quits as soon as both queues are empty; a message added after that needs a
		// new thread. Emptiness is decided under the owner's send lock, which queues a message
		// here only while running is set, so no message is left behind.
		while (true) {
			String message;

			synchronized(this.itsOwner.sendMethodsInstance) {
				if(this.messages.size() == 0 && this.backgroundMessages.size() == 0) {
					this.running = false;
					return;
				}
			}

			// Normal messages always go before any background message.
			if(this.messages.size() > 0) {
				// keep sending until everything is sent
				synchronized(this.messages) {
					// removeAllMessages may have emptied the queue since the check above
					if(this.messages.isEmpty()) continue;
					message = (String)this.messages.elementAt(0);
					this.messages.removeElementAt(0);
				}
			} else {
				synchronized(this.backgroundMessages) {
					if(this.backgroundMessages.isEmpty()) continue;
					message = (String)this.backgroundMessages.elementAt(0);
					this.backgroundMessages.removeElementAt(0);
				}
			}

			this.send(message);
		}
	}

	// 1 short of the socket's send buffer size
	public int getBufferSize() throws SocketException {
		// A send buffer of 8192 gives chunks of 8191 chars.
		return this.sendSocket.getSendBufferSize() - 1;
	}

	// add a message to be sent to the client
	public void addMessage(String s) {
		synchronized(this.messages) {
			this.messages.add(this.messages.size(), s);
		}
	}

	// add a background message to be sent to the client
	public void addBackgroundMessage(String s) {
		synchronized(this.backgroundMessages) {
			this.backgroundMessages.add(this.backgroundMessages.size(), s);
		}
	}

	// kill all the messages before sending (or any remaining)
	public void removeAllMessages() {
		synchronized(this.messages) {
			this.messages.removeAllElements();
		}

		synchronized(this.backgroundMessages) {
			this.backgroundMessages.removeAllElements();
		}
	}

	// remove all background messages with the given prefix
	public void removeBackgroundMessages(String prefix) {
		this.removeMessages(this.backgroundMessages, prefix);
	}

	// remove message list based on a prefix
	protected void removeMessages(Vector mv, String prefix) {
		synchronized(mv) {
			// Walks backwards so removing an element does not shift those still to be checked.
			for(int i = mv.size() - 1; i >= 0; --i) {
				if(((String)mv.elementAt(i)).startsWith(prefix)) {
					mv.removeElementAt(i);
				}
			}
		}
	}

	// send a message directly
	protected boolean send(String s) {
		try {
			BufferedWriter out = new BufferedWriter(new OutputStreamWriter(this.sendSocket.getOutputStream(), "UTF-8"));

			int bufSize = this.getBufferSize();

			// Long messages are written in buffer-sized chunks, and only the last piece gets the
			// newline, so the receiver sees a single line.
			while(bufSize < s.length()) {
				String tmpStr = s.substring(0, bufSize);

				out.write(tmpStr, 0, tmpStr.length());
				out.flush();

				s = s.substring(bufSize);
			}

			out.write(s + "\n", 0, s.length() + 1);

			out.flush();

			return true;
		} catch (java.io.IOException e) {
			// Only the first 36 chars of a failed message are logged.
			if(s.length() < 36) {
				this.printMessage(s + " " + e.getMessage() + ": Send failed.");
			} else {
				this.printMessage(s.substring(0, 36) + " " + e.getMessage() + ": Send failed.");
			}

			return false;
		}
	}

	public void printMessage(String message) {
		String dateTime = DateFormat.getDateTimeInstance().format(new Date());
		System.out.println(dateTime + " " + message);
	}
}
