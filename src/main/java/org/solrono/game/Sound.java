package org.solrono.game;

import java.net.URL;
import java.util.Objects;

/**
 * A sound resource of a game; the flags tell whether sounds play and music loops.
 */
public class Sound {
	/**
	 * Static, so one setting holds for every sound at once.
	 */
	public static boolean loopSounds, playSounds;

	/**
	 * Throws NullPointerException for a missing file (a null URL), which the loader reports.
	 */
	public Sound(URL url) {
		Objects.requireNonNull(url);
	}
}
