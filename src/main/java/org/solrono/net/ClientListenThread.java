package org.solrono.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.text.DateFormat;
import java.util.Date;

import org.solrono.doc.ErrorDialog;
import org.solrono.doc.Scanner;

public class ClientListenThread extends Thread {
	protected Socket listenSocket;

	// is the socket still open?
	protected boolean socketOpen = true;

	// should the client listen (saves time on cleaning up)
	protected boolean listening = true;

	// what can handle receives and sends
	protected Server server;

	// the send thread
	protected ClientSendThread sendThread;

	// the reader of the socket, kept from one receive to the next with the lines it has buffered
	protected BufferedReader in;

	//SendMethods inner class
    protected SendMethods sendMethodsInstance = new SendMethods();

	// the client-server association with each thread
	public ClientListenThread(Socket sSocket, Server s) {
		this.listenSocket = sSocket;
		this.server = s;
	}

	// when run, just receive and listen for new messages until disconnected
	public void run () {
		// Leaves when stopListening is called or when receive fails on an IO error.
		while(this.listening) {
			// keep receiving until a disconnect happens
			if(!this.receive()) {
				// stop listening
				break;
			}
		}

		this.disconnect();
	}

	// should the client listen for new messages
	public void stopListening() {
		this.listening = false;
	}

	// listen for messages to deal with from the client
	public synchronized boolean receive() {
		if(!this.listening) {
			return false;
		}

		try {
			if(this.in == null) this.in = new BufferedReader(new InputStreamReader(this.listenSocket.getInputStream(), "UTF-8"));
			String s = this.readLine(in);

			while(s != null) {
				// \n is \n not \r\n or \r since now using readLine
				Scanner scan = new Scanner(s, " \n", true);

				// The whole line, type prefix included, is passed on as msg.
				this.processMessage(scan.readInteger(), s);

				// Checked after each message so stopListening takes effect without another
				// blocking read.
				if(this.listening) {
					s = this.readLine(in);
				} else {
					s = null;
				}
			}

			// End of stream or stopListening: the connection is done, so run disconnects.
			return false;
		} catch (java.io.IOException e) {
			this.printMessage("Listen failed.");
			return false;
		} catch (java.lang.NumberFormatException e) {
			//an incorrect message was sent to the client listening thread
			printMessage("ClientListenThread received bad message state");

			// A line without a leading integer is dropped; the next call goes on with the same reader
			// and listening goes on.
			return true;	//a bad message shouldn't cause disconnect
		}
	}

	// a single readLine can be blocking so it makes sense to have it as a method that
	// can be interrupted in subclasses for a blocking take
	protected String readLine(BufferedReader in) throws IOException {

		return in.readLine();
	}

	// handle a message from the client
	public void processMessage(int type, String msg) {
		// Type 0 is sent back only through this thread; every other type is broadcast by the
		// server.
		switch(type) {
			default:
				this.server.broadcast(type, msg);
				break;
			case 0:
				this.server.send(type, msg, this);
				break;
		}
	}

	public boolean send(String s) {
		return this.sendMethodsInstance.send(s);
	}

	public boolean sendInBackground(String s) {
		return this.sendMethodsInstance.sendInBackground(s);
	}

	public void stopSendThread() {
		this.sendMethodsInstance.stopSendThread();
	}

    public class SendMethods {
		// queue a message, starting a new send thread if none is running
        synchronized public boolean send(String s) {
            //socket closed
            if(!socketOpen) return false;

            // A finished send thread cannot be restarted, so a new one is made once the old has
            // emptied its queues.
            if(sendThread == null || !sendThread.isRunning()) {
                sendThread = new ClientSendThread(listenSocket, s, ClientListenThread.this);
                sendThread.start();
            } else {
                sendThread.addMessage(s);
            }

            return true;
        }

        // queue a background message, starting a new send thread if none is running
        synchronized public boolean sendInBackground(String s) {
            //socket closed
            if(!socketOpen) return false;

            // The message is queued before start so the new thread's loop does not find both
            // queues empty and quit at once.
            if(sendThread == null || !sendThread.isRunning()) {
                sendThread = new ClientSendThread(listenSocket, ClientListenThread.this);
                sendThread.addBackgroundMessage(s);
                sendThread.start();
            } else {
                sendThread.addBackgroundMessage(s);
            }

            return true;
        }

        synchronized public void stopSendThread() {
            // Waits at most two seconds; messages still queued after that may be cut off when the
            // socket closes.
            if(ClientListenThread.this.sendThread != null && ClientListenThread.this.sendThread.isAlive()) {
                try {
                    //give the send thread up to two seconds to finish sending
                    ClientListenThread.this.sendThread.join(2000);
                } catch (InterruptedException e) {
                    System.out.println("Unable to join sendThread!");
                }
            }
        }
	}

	// disconnect the socket connection
	public synchronized boolean disconnect() {
		// The address is read before the socket is closed so it can still be logged afterwards.
		String address = this.listenSocket.getInetAddress().getHostAddress();

		printMessage("ClientListenThread disconnecting from: " + address + "...");

		this.sendMethodsInstance.stopSendThread();

		// Set before closing so no new send can start on a closing socket; restored if the close
		// fails.
		this.socketOpen = false;

		try {
			this.listenSocket.close();
		} catch(java.io.IOException e) {
			this.socketOpen = true;
			ErrorDialog.showError(e, "Could not close socket");

			return false;
		}

		printMessage("ClientListenThread disconnected from: " + address + "");

		return true;
	}

	public boolean isListening() {

		return listening;
	}

	public void printMessage(String message) {
		String dateTime = DateFormat.getDateTimeInstance().format(new Date());
		System.out.println(dateTime + " " + message);
	}
}
