package com.zaldeno.htmlparser;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;

/**
 * Reads a SubRip (SRT) subtitle file into caption items. Each cue is a number line, a
 * "00:00:01,000 --> 00:00:03,500" time line and text lines up to a blank line.
 */
public class SrtParser extends CaptionParser {
	private static final String TAG_ARROW = "-->";
	
	/** End time of the last cue, in milliseconds; -1 until one is read. */
	private long mLastEndSync = -1;

	/**
	 * Opens the file twice: first to look for a byte order mark, then to read the cues.
	 */
	@Override
	public int parse(String strFileName, int defCharset) {
		try {
			InputStream is = openStream(strFileName);
			String encoding = null;
			
			byte[] buffer = new byte[4];
			// Files under 3 bytes skip the check; FF FE selects UTF-16 ("Unicode"), EF BB BF
			// selects UTF-8.
			if (is.read(buffer, 0, 3) >= 3) {
				if (buffer[0] == (byte) 0xFF && buffer[1] == (byte) 0xFE) {
					encoding = "Unicode";
				} else if (buffer[0] == (byte) 0xEF && buffer[1] == (byte) 0xBB && buffer[2] == (byte) 0xBF) {
					encoding = "UTF-8";
				}
			}
			is.close();
			
			if (encoding == null) {
				encoding = getCharSet(strFileName, defCharset);
				Log.i("Page", "CharSet = " + encoding);
			}
			
			is = openStream(strFileName);

			BufferedReader br = new BufferedReader(new InputStreamReader(is, encoding));
			String strLine = null;
			CaptionItem item = null;
			StringBuffer text = new StringBuffer();

			// Every cue goes in class 0, "ALL"; these formats carry no classes.
			addClass("ALL");
			
			while ((strLine = br.readLine()) != null) {
				// A UTF-8 byte order mark stays in the first line; it is dropped so the first
				// time line parses.
				strLine = strLine.replace("\uFEFF", "").trim();
				
				if (item == null) {
					// Number lines and anything else outside a cue are skipped.
					item = parseTimeLine(strLine);
					text.setLength(0);
				} else if (strLine.length() == 0) {
					// A blank line ends the cue; its lines are joined by <BR>, so "Hi" and "there"
					// give "Hi<BR>there".
					item.mCaption = text.toString();
					mItems.add(item);
					item = null;
				} else {
					if (text.length() > 0) {
						text.append("<BR>");
					}
					text.append(strLine);
				}
			}
			br.close();
			
			// A last cue with no blank line after it still counts.
			if (item != null) {
				item.mCaption = text.toString();
				mItems.add(item);
			}
			// the last cue is cleared at its end too
			if (mLastEndSync >= 0) {
				addBlank(mLastEndSync);
			}
			
			// Collections.sort is stable, so items with equal sync keep file order; cues written
			// out of time order are put in order.
			if (mItems.size() > 0) {
				Collections.sort(mItems);
			}
		} catch (IOException e) {
			// On a read error or a file too large for memory, the items read so far are kept and
			// counted.
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		
		// A count of 0 makes CaptionManager try the other parsers.
		return mItems.size();
	}
	
	/**
	 * Splits "00:00:01,000 --> 00:00:03,500" into its start and end times (anything after the end
	 * time is ignored); null when the line is no time line.
	 */
	protected String[] splitTimeLine(String strLine) {
		if (!strLine.contains(TAG_ARROW)) {
			return null;
		}
		String[] times = strLine.split(TAG_ARROW, 2);
		times[1] = times[1].trim().split("\\s+")[0];
		return times;
	}
	
	/**
	 * Starts a cue from a time line, adding a blank item at the previous cue's end when a gap lies
	 * before this one. Returns null when the line is no time line or the start time does not parse.
	 */
	private CaptionItem parseTimeLine(String strLine) {
		String[] times = splitTimeLine(strLine);
		if (times == null) {
			return null;
		}
		long beginTime = getTime(times[0]);
		// An end time that does not parse gives -1, which leaves out the next gap blank and the
		// final blank.
		long endTime = getTime(times[1]);
		
		if (beginTime < 0) {
			return null;
		}
		
		// Blank only across a gap: end 3500 and next start 4000 add a blank at 3500; touching or
		// overlapping cues get none.
		if (mLastEndSync >= 0 && mLastEndSync < beginTime) {
			addBlank(mLastEndSync);
		}
		mLastEndSync = endTime;
		
		CaptionItem item = new CaptionItem();
		item.mSync = beginTime;
		return item;
	}

	/** Adds an empty item at sync, which takes the line before it off the screen. */
	private void addBlank(long sync) {
		CaptionItem item = new CaptionItem();
		item.mSync = sync;
		item.mCaption = "";
		mItems.add(item);
	}

	/**
	 * Converts "hh:mm:ss,mmm" or "h:mm:ss.mmm" to milliseconds; -1 when it does not parse.
	 * Example: "01:02:03,450" gives 3,723,450.
	 */
	private long getTime(String strTime) {
		try {
			String[] tag_time = strTime.trim().split(":");
			if (tag_time.length != 3) {
				return -1;
			}
			
			// Seconds with no fraction, as "00:00:03", add 0 ms.
			String[] tag_sec_time = tag_time[2].split("[,.]");
			long nMilSec = 0;
			if (tag_sec_time.length >= 2) {
				nMilSec = Long.parseLong(tag_sec_time[1]);
			}
			
			return 3600 * 1000 * Long.parseLong(tag_time[0]) + 60 * 1000 * Long.parseLong(tag_time[1])
					+ 1000 * Long.parseLong(tag_sec_time[0]) + nMilSec;
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
