package com.zaldeno.htmlparser;

/**
 * Reads a YouTube (SBV) subtitle file into caption items. Each cue is a
 * "0:00:01.000,0:00:03.500" time line and text lines up to a blank line; the rest is read as
 * SrtParser reads SubRip.
 */
public class SbvParser extends SrtParser {
	
	/** Splits "0:00:01.000,0:00:03.500" into its two times; null when the line is not two times. */
	@Override
	protected String[] splitTimeLine(String strLine) {
		// The times hold no comma themselves, so exactly two parts means one time line.
		String[] times = strLine.split(",");
		return times.length == 2 ? times : null;
	}
}
