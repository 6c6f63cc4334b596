package org.solrono.net.game;

/**
 * A participant: name and location (together they tell players apart), score and last chat line.
 */
public class Player {
	/**
	 * message stays null until setMessage is called.
	 */
	protected String name, location, message;
	/**
	 * score is 0 unless given.
	 */
	protected int score;

	public Player(String name, String location) {
		this.name = name;
		this.location = location;
	}

	public Player(String name, String location, int score, int drawColor) {
		this(name, location);
		this.score = score;
	}

	public String getName() {
		return name;
	}

	public String getLocation() {
		return location;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	/**
	 * Lists show players by name only.
	 */
	public String toString() {
		return name;
	}
}
