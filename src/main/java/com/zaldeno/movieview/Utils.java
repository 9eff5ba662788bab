package com.zaldeno.movieview;

import java.util.Formatter;
import java.util.Locale;

/**
 * Static helpers shared by the player, the caption parser and the lists.
 */
public class Utils {

	public static String stringForTime(long timeMs) {
		long totalSeconds = timeMs / 1000;

		long seconds = totalSeconds % 60;
		long minutes = (totalSeconds / 60) % 60;
		long hours = totalSeconds / 3600;

		Formatter formatter = new Formatter(new StringBuilder(), Locale.getDefault());
		if (hours > 0) {
			return formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
		} else {
			return formatter.format("%02d:%02d", minutes, seconds).toString();
		}
	}
}
