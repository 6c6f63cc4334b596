package org.solrono.net.game;

import org.solrono.doc.Scanner;
import org.solrono.game.Game;

/**
 * The general commands of a network game, as a client receives them (arguments only):
 * 0 disconnect, 1 step, 2 pause, 3 resume, 6 end of match, 8 add player, 9 player list request
 * (answered with 8 lines), 10 game status request, 11 game status reply, 15 chat, 18 remove
 * player. A parse error is reported and the connection goes on.
 */
public class GameProtocol {
	public boolean processCommand(int command, String str, GameSettings settings, Game game) {
		// Zero is the only command that returns false, and its arguments are never read.
		if (command == 0)
			return false;

		try {
			Scanner scanner = new Scanner(str, " \n", true);

			switch (command) {
				case 1:
					// Without a game, play commands are dropped.
					if (game != null) game.step();
					break;
				case 2:
					if (game != null) game.pause();
					break;
				case 3:
					if (game != null) game.resume();
					break;
				case 6:
					processActionCommand(command, scanner, game);
					break;
				case 11:
					if (settings != null) {
						// Stored before the event fires, so listeners can read it from settings.
						settings.gameStatus = scanner.readInt();
						settings.fire(Integer.valueOf(settings.gameStatus), "GAMESTATUS");
					}
					break;
				default:
					// Numbers the switch does not know also land here, and processPlayerCommand
					// ignores them.
					if (settings != null) processPlayerCommand(command, scanner, settings);
			}
		} catch (RuntimeException e) {
			// Only runtime errors are caught, so one malformed command does not end the
			// connection.
			System.out.println(e + ": bad GameProtocol command " + command);
		}

		return true;
	}

	public boolean processPlayerCommand(int command, Scanner scanner, GameSettings settings) {
		switch (command) {
			case 8: {
				// 8 <len> name <len> location score drawColor
				String name = scanner.readString();
				String location = scanner.readString();

				// A player already listed is not added twice, and its score and colour are then
				// left unread.
				if (settings.players.indexOf(name, location) == -1)
					settings.addPlayer(name, location, scanner.readInt(), scanner.readInt());

				// Recomputed after every 8, so thisPlayerIndex finds this player once its own
				// entry arrives.
				settings.assignPlayerIndex();
				break;
			}
			case 15: {
				// 15 playerIndex text; -1 is the server
				int index = scanner.readInt();
				// The rest of the line is the text, spaces included.
				String text = scanner.getInput();

				if (index == -1)
					settings.fire(text, "SERVERMESSAGE");
				else {
					// An index outside the list throws, and processCommand reports it.
					Player p = (Player)settings.players.get(index);

					p.setMessage(text);
					if (index == settings.thisPlayerIndex)
						settings.fire(p, "ADDOWNMESSAGE");
					else
						settings.fire(p, "ADDMESSAGE");
				}
				break;
			}
			case 18:
				// Java evaluates arguments left to right, so the name is read before the location.
				settings.removePlayer(scanner.readString(), scanner.readString());
				break;
		}

		return true;
	}

	// reads the three integers of an action command (a missing one counts as 0)
	public boolean processActionCommand(int command, Scanner scanner, Game game) {
		if (game == null) return true;

		int[] v = new int[3];

		for (int i = 0; i < 3; i++)
			try {
				// A failed read leaves its value at 0; for example "4" alone gives 4, 0, 0.
				v[i] = scanner.readInt();
			} catch (RuntimeException e) { }

		try {
			executeActionCommand(command, v[0], v[1], v[2], game);
		} catch (RuntimeException e) {
			System.out.println(e + ": bad GameProtocol action command " + command);
		}

		return true;
	}

	public void executeActionCommand(int command, int action, int shapeIndex, int backgroundmode, Game game) {
		// Only command 6 does anything here.
		if (command == 6)
			game.complete();
	}
}
