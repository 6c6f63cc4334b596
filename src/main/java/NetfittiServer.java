/*
 * Runs the drawing-game server side: it accepts sockets, starts a NetfittiClientListenThread for
 * each, and answers or relays client commands. The first thread accepted is kept as
 * thisListenThread. Drawing-action commands in the protocol's action range are queued in
 * messageBuffer instead of going through the base broadcast. Requests for screen settings, the
 * whole drawing or an image are answered to the asking thread alone, using the shared
 * NetfittiSettings and the game set through setGame. Image data commands are applied to that same
 * game.
 */
import java.net.Socket;

import org.solrono.application.Application;
import org.solrono.doc.Scanner;
import org.solrono.net.ClientListenThread;
import org.solrono.net.game.GameServer;

/**
* A server that supports drawing games over the Internet.
*/

public class NetfittiServer extends GameServer {

	protected NetfittiGame itsGame = null;
	
	public ClientListenThread thisListenThread;

	public NetfittiServer(int port, NetfittiSettings settings) {
		super(port, settings);
	}

	/**
	 * Returns false when there is no listening socket or no client socket could be made; on
	 * success the socket is set up and its thread is started and recorded before returning true.
	 */
	public boolean connect() {
		if (serverSocket == null)
			return false;

		Socket newSocket = createSocket();
		
		if (newSocket != null) {
			setupSocket(newSocket);

			ClientListenThread thread = createThread(newSocket);
			
			// Only the first thread accepted, when the list is still empty, becomes
			// thisListenThread.
			if (listenThreads.size() == 0)
				thisListenThread = thread;
			
			listenThreads.add(thread);

			return true;
		}

		return false;
	}

	public ClientListenThread createThread(Socket newSocket) {
		ClientListenThread thread = new NetfittiClientListenThread(newSocket, this);

		// The thread is started here, so it may already be reading before connect adds it to
		// listenThreads.
		thread.start();
		
		return thread;
	}
	
	/**
	 * Synchronized so broadcasts from several client threads append to messageBuffer one at a time
	 * and keep their order.
	 */
	public synchronized void broadcast(int command, String data) {
		// Shape data commands are queued in the message buffer
		if (command >= NetfittiProtocol.NETFITTIACTIONCOMMANDS && command <= NetfittiProtocol.LASTNETFITTIACTIONCOMMAND)
			messageBuffer.insertElementAt(data, messageBuffer.size());
		else
			super.broadcast(command, data);
	}

	public void send(int command, String data, ClientListenThread thread) {
		if (command == 14)
			thread.send("14 " + ((NetfittiSettings)settings).loadGameName.length() + " " + ((NetfittiSettings)settings).loadGameName + " " + Application.getRegistrationNumber() + " ");
		else if (command == NetfittiProtocol.REQUESTIMAGE)
			((NetfittiClientListenThread)thread).startSendImageThread(((NetfittiSettings)settings).backgroundPanel.getBackgroundImage(), (NetfittiSettings)settings);
		else if (command == NetfittiProtocol.REQUESTIMAGESHAPE) {
			Scanner scanner = new Scanner(data, " \n", true);
			// The first integer in the data is skipped; the second is the shape id.
			scanner.readInteger();
			int id = scanner.readInteger();
			ShapeEntity entity = itsGame.getShape(id);
			
			// An id with no shape, or with a shape that is not an image, gets no reply.
			if (!(entity instanceof ImageShape))
				return;

			((NetfittiClientListenThread)thread).startSendImageShapeThread((ImageShape)entity, id);
		}
		else if (command == NetfittiProtocol.IMAGE || command == NetfittiProtocol.IMAGEBLOCK ||
				 command == NetfittiProtocol.IMAGESHAPEDATA || command == NetfittiProtocol.IMAGESHAPEBLOCK) {
			Scanner scanner = new Scanner(data, " \n", true);
			// The first integer is skipped before the rest of the data is applied to this server's
			// own game.
			scanner.readInteger();

			new NetfittiProtocol().processDataCommand(command, scanner, (NetfittiSettings)settings, itsGame);
		}
		else if (command == NetfittiProtocol.REQUESTSCREENSETTINGS)
			handleRequestScreenSettings(thread);
		else if (command == NetfittiProtocol.REQUESTALL)
			handleRequestAll(thread);
		else
			super.send(command, data, thread);
	}

	public void handleRequestScreenSettings(ClientListenThread thread) {
		// Any exception while sending only prints a message, so the client gets no screen
		// settings.
		try {
			thread.send("21 " + ((NetfittiSettings)settings).width           + " " + 
								((NetfittiSettings)settings).height          + " " + 
								((NetfittiSettings)settings).showBackground  + " " +
								((NetfittiSettings)settings).backgroundLocation.length() + 
								" " + ((NetfittiSettings)settings).backgroundLocation   + " " + 
								((NetfittiSettings)settings).pageNum + " " + 
								((NetfittiSettings)settings).numPages);
		}
		catch (Exception e) {
			System.out.println("Could not handle request screen settings command!");
		}
	}

	public void handleRequestAll(ClientListenThread thread) {
		try {
			String screenSettings;
			String shapesData;
			
			// Same screen-settings line as in handleRequestScreenSettings, ended with a newline so
			// the shape lines can follow in the same send.
			screenSettings = "21 " + ((NetfittiSettings)settings).width           + " " + 
						    ((NetfittiSettings)settings).height          + " " + 
						    ((NetfittiSettings)settings).showBackground  + " " +
						    ((NetfittiSettings)settings).backgroundLocation.length() + 
						    " " + ((NetfittiSettings)settings).backgroundLocation   + " " + 
						    ((NetfittiSettings)settings).pageNum + " " + 
						    ((NetfittiSettings)settings).numPages + "\n";
			
			String str = itsGame.getShapes().toString();
			
			// The shape text's length goes in its own line ahead of the shapes line.
			shapesData = "108 " + str.length() + "\n";
			shapesData += "103 " + str + "\n";
			
			thread.send(screenSettings + shapesData);
			
			if (itsGame.getStatus() == 2)
				thread.send("20 " + itsGame.settings.loadGameName.length() + " " + itsGame.settings.loadGameName + " 0 0 ");
				
			if (itsGame.settings.lectureMode)
				thread.send("15 -1 Welcome! This server is in lecture mode. Only the lecturer can make changes.");
		}
		catch (Exception e) {
			System.out.println("Could not handle request all command!");
		}
	}

	public void setGame(NetfittiGame game) {
		itsGame = game;
	}
}
