/*
 * Reads an ASS/SSA subtitle file or HTTP stream and turns each Dialogue line of its Events section
 * into caption items, each holding a start time and text with SMI-style markup. parse first checks
 * for a byte-order mark to choose the encoding, then reopens the source and reads it line by line
 * while tracking the current section. A Format line rebuilds the column map that parserDialogue
 * uses to find the start, end and text columns. parseText, parseDecoTag and convertDecoToSmiTag
 * rewrite override blocks into tags, and gaps between captions become empty items.
 */
package com.zaldeno.htmlparser;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;

public class AssParser extends CaptionParser {
	private static final String TAG = "AssParser";

	/**
	 * Column types for the Events section. The values are also the column positions of the default
	 * ten-column layout, and 10 marks a column name that is not recognized.
	 */
	private static final int DEFAULT_FORMAT_LAYER = 0;
	private static final int DEFAULT_FORMAT_START = 1;
	private static final int DEFAULT_FORMAT_END = 2;
	private static final int DEFAULT_FORMAT_STYLE = 3;
	private static final int DEFAULT_FORMAT_NAME = 4;
	private static final int DEFAULT_FORMAT_MARGINL = 5;
	private static final int DEFAULT_FORMAT_MARGINR = 6;
	private static final int DEFAULT_FORMAT_MARGINV = 7;
	private static final int DEFAULT_FORMAT_EFFECT = 8;
	private static final int DEFAULT_FORMAT_TEXT = 9;
	private static final int DEFAULT_FORMAT_UNKOWN = 10;

	public static final int ASS_SECTION_NOT_START = 0;
	public static final int ASS_SECTION_SCRIPT_INFO = 1;
	public static final int ASS_SECTION_STYLES = 2;
	public static final int ASS_SECTION_EVENTS = 3;
	
	private static final String TAG_SECTION_SCRIPT_INFO = "[Script Info]";
	private static final String TAG_SECTION_V4_STYLES = "[V4 Styles]";
	private static final String TAG_SECTION_V4P_STYLES = "[V4+ Styles]";
	private static final String TAG_SECTION_EVENTS = "[Events]";
	
	private static final String TAG_FORMAT = "Format:";
	private static final String TAG_DIALOGUE = "Dialogue:";
	
	private static final String TAG_FORMAT_LAYER = "Layer";
	private static final String TAG_FORMAT_START = "Start";
	private static final String TAG_FORMAT_END = "End";
	private static final String TAG_FORMAT_STYLE = "Style";
	private static final String TAG_FORMAT_NAME = "Name";
	private static final String TAG_FORMAT_MARGINL = "MarginL";
	private static final String TAG_FORMAT_MARGINR = "MarginR";
	private static final String TAG_FORMAT_MARGINV = "MarginV";
	private static final String TAG_FORMAT_EFFECT = "Effect";
	private static final String TAG_FORMAT_TEXT = "Text";
	
	/**
	 * Number of columns declared by the current Format line; parserDialogue reads no more columns
	 * than this.
	 */
	private int mFieldCount;
	/**
	 * Maps a column position to its column type. The map is static, so all instances share it; the
	 * constructor resets positions 0 to 9 to the default layout, and parseFormat overwrites
	 * entries for each file.
	 */
	private static final HashMap<Integer, Integer> sFormatIndexer = new HashMap<Integer, Integer>();
	/**
	 * End time in ms of the last Dialogue line that had a parsable end, or -1 before any; it is
	 * used to insert blank captions into gaps.
	 */
	private long mLastEndSync = -1;

	public AssParser() {
		sFormatIndexer.put(DEFAULT_FORMAT_LAYER, DEFAULT_FORMAT_LAYER);
		sFormatIndexer.put(DEFAULT_FORMAT_START, DEFAULT_FORMAT_START);
		sFormatIndexer.put(DEFAULT_FORMAT_END, DEFAULT_FORMAT_END);
		sFormatIndexer.put(DEFAULT_FORMAT_STYLE, DEFAULT_FORMAT_STYLE);
		sFormatIndexer.put(DEFAULT_FORMAT_NAME, DEFAULT_FORMAT_NAME);
		sFormatIndexer.put(DEFAULT_FORMAT_MARGINL, DEFAULT_FORMAT_MARGINL);
		sFormatIndexer.put(DEFAULT_FORMAT_MARGINR, DEFAULT_FORMAT_MARGINR);
		sFormatIndexer.put(DEFAULT_FORMAT_MARGINV, DEFAULT_FORMAT_MARGINV);
		sFormatIndexer.put(DEFAULT_FORMAT_EFFECT, DEFAULT_FORMAT_EFFECT);
		sFormatIndexer.put(DEFAULT_FORMAT_TEXT, DEFAULT_FORMAT_TEXT);
	}

	@Override
	public int parse(String strFileName, int defCharset) {
		// Using the map size as the column count lets a file with no Format line be read with the
		// default layout.
		mFieldCount = sFormatIndexer.size();
		
		try {
			InputStream is = null;
			String encoding = null;
			
			if (strFileName.startsWith("http")) {
				try {
					is = new URL(strFileName).openStream();
				} catch (MalformedURLException e) {
					throw new IOException();
				}
			} else {
				is = new FileInputStream(new File(strFileName));
			}

			if (is == null) {
				throw new IOException();
			}
			
			// Only the first three bytes are checked: FF FE selects the charset named "Unicode"
			// and EF BB BF selects UTF-8. A source shorter than three bytes also leaves the
			// encoding null.
			byte[] buffer = new byte[4];
			if (is.read(buffer, 0, 3) >= 3) {
				if (buffer[0] == (byte) 0xFF && buffer[1] == (byte) 0xFE) {
					encoding = "Unicode";
				} else if (buffer[0] == (byte) 0xEF && buffer[1] == (byte) 0xBB && buffer[2] == (byte) 0xBF) {
					encoding = "UTF-8";
				} else {
					encoding = null;
				}
			}
			is.close();
			
			// With no mark, getCharSet chooses the encoding from the name and the caller's default
			// charset.
			if (encoding == null) {
				encoding = getCharSet(strFileName, defCharset);
				Log.i("Page", "CharSet = " + encoding);
			}
			
			if (strFileName.startsWith("http")) {
				try {
					is = new URL(strFileName).openStream();
				} catch (MalformedURLException e) {
					throw new IOException();
				}
			} else {
				is = new FileInputStream(new File(strFileName));
			}

			if (is == null) {
				throw new IOException();
			}

			InputStreamReader isr = new InputStreamReader(is, encoding);
			BufferedReader br = new BufferedReader(isr);
			
			int nSection = ASS_SECTION_NOT_START;
			String strLine = null;

			addClass("ALL");
			
			while ((strLine = br.readLine()) != null) {
				strLine = strLine.trim();
				
				if (strLine.length() == 0) {
					continue;
				}
				
				// Headers are matched with contains, so a header still matches when a byte-order
				// mark character comes before it, because trim does not remove that character.
				if (strLine.contains(TAG_SECTION_SCRIPT_INFO)) {
					nSection = ASS_SECTION_SCRIPT_INFO;
				} else if (strLine.contains(TAG_SECTION_V4_STYLES) || strLine.contains(TAG_SECTION_V4P_STYLES)) {
					nSection = ASS_SECTION_STYLES;
				} else if (strLine.contains(TAG_SECTION_EVENTS)) {
					nSection = ASS_SECTION_EVENTS;
					
				} else if (nSection == ASS_SECTION_EVENTS) {
					// A Format line has to come before the Dialogue lines it describes, because it
					// replaces the map those lines are read with. Lines in Script Info and Styles
					// are ignored.
					if (strLine.startsWith(TAG_FORMAT)) {
						mFieldCount = parseFormat(strLine);
					} else if (strLine.startsWith(TAG_DIALOGUE)) {
						parserDialogue(strLine);
					}
				}				
			}
			br.close();
			
			// Sorting uses CaptionItem's natural order, because blank gap items and out-of-order
			// Dialogue lines are appended in the order they are met.
			if (mItems.size() > 0) {
				Collections.sort(mItems);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}		
		
		return mItems.size();
	}

	/**
	 * Example: "Format: Layer, Start, End, Style, Text" maps positions 0 to 4 to types 0, 1, 2, 3
	 * and 9 and returns 5. Names match case-insensitively after trimming, and an unknown name maps
	 * to type 10, which no switch case in parserDialogue handles.
	 */
	private int parseFormat(String strLine) {
		String[] MyStr = strLine.substring(TAG_FORMAT.length()).split(",");
		for (int i = 0; i < MyStr.length; i++) {
			int formatType = DEFAULT_FORMAT_UNKOWN;
			String formatStr = MyStr[i].trim();
			if (TAG_FORMAT_LAYER.compareToIgnoreCase(formatStr) == 0) {
				formatType = DEFAULT_FORMAT_LAYER;
			} else if (TAG_FORMAT_START.compareToIgnoreCase(formatStr) == 0) {
				formatType = DEFAULT_FORMAT_START;
			} else if (TAG_FORMAT_END.compareToIgnoreCase(formatStr) == 0) {
				formatType = DEFAULT_FORMAT_END;
			} else if (TAG_FORMAT_STYLE.compareToIgnoreCase(formatStr) == 0) {
				formatType = DEFAULT_FORMAT_STYLE;
			} else if (TAG_FORMAT_NAME.compareToIgnoreCase(formatStr) == 0) {
				formatType = DEFAULT_FORMAT_NAME;
			} else if (TAG_FORMAT_MARGINL.compareToIgnoreCase(formatStr) == 0) {
				formatType = DEFAULT_FORMAT_MARGINL;
			} else if (TAG_FORMAT_MARGINR.compareToIgnoreCase(formatStr) == 0) {
				formatType = DEFAULT_FORMAT_MARGINR;
			} else if (TAG_FORMAT_MARGINV.compareToIgnoreCase(formatStr) == 0) {
				formatType = DEFAULT_FORMAT_MARGINV;
			} else if (TAG_FORMAT_EFFECT.compareToIgnoreCase(formatStr) == 0) {
				formatType = DEFAULT_FORMAT_EFFECT;
			} else if (TAG_FORMAT_TEXT.compareToIgnoreCase(formatStr) == 0) {
				formatType = DEFAULT_FORMAT_TEXT;
			}
			
			sFormatIndexer.put(i, formatType);
		}

		return MyStr.length;
	}

	/**
	 * Start and End give times through getTime, and the Text column gives the caption. A line with
	 * no valid start or no text adds no item but can still move mLastEndSync.
	 */
	private void parserDialogue(String strLine) {
		String[] MyStr = strLine.substring(TAG_DIALOGUE.length()).split(",");
		int fieldCount = mFieldCount;
		
		if (MyStr.length < fieldCount) {
			fieldCount = MyStr.length;
		}

		long beginTime = -1;
		String subtitle = null;
		long endTime = -1;
		
		for (int i = 0; i < fieldCount; i++) {
			String formatStr = MyStr[i].trim();
			int formatType = sFormatIndexer.get(i);
			switch (formatType) {
			case DEFAULT_FORMAT_LAYER:
				break;
				
			case DEFAULT_FORMAT_START:
				beginTime = getTime(formatStr);
				break;
				
			case DEFAULT_FORMAT_END:
				endTime = getTime(formatStr);
				break;
				
			case DEFAULT_FORMAT_STYLE:
				break;
				
			case DEFAULT_FORMAT_NAME:
				break;
				
			case DEFAULT_FORMAT_MARGINL:
				break;
				
			case DEFAULT_FORMAT_MARGINR:
				break;
				
			case DEFAULT_FORMAT_MARGINV:
				break;
				
			case DEFAULT_FORMAT_EFFECT:
				break;
				
			case DEFAULT_FORMAT_TEXT:
				// The text takes the rest of the line, commas included
				StringBuffer strTemp = new StringBuffer();
				// The loop moves the outer index to the end, so no column after Text is read.
				// Example: the fields "Hi" and " there" give "Hi, there", and setLength drops the
				// trailing comma.
				for (; i < MyStr.length; i++) {
					strTemp.append(MyStr[i]);
					strTemp.append(",");
				}
				strTemp.setLength(strTemp.length() - 1);
				subtitle = parseText(strTemp.toString());
				break;
			}
		}
		
		if (beginTime >= 0 && subtitle != null) {
			// A blank caption at the previous end time clears the screen during the gap. Example:
			// a line ending at 2,500 ms followed by one starting at 4,000 ms gives a blank item at
			// 2,500 ms.
			if (mLastEndSync >= 0 && mLastEndSync < beginTime) {
				CaptionItem item = new CaptionItem();
				item.mSync = mLastEndSync;
				item.mCaption = "";
				mItems.add(item);
			}
			
			CaptionItem item = new CaptionItem();
			item.mSync = beginTime;
			item.mCaption = subtitle;
			mItems.add(item);
		}
		
		if (endTime >= 0) {
			mLastEndSync = endTime;
		}
	}
	
	/**
	 * Each piece after a "{" is an override block followed by text. Example: "{\i1}Hello\Nworld"
	 * gives "<i>Hello<BR>world". In text, \N and \n become <BR> and \h is removed.
	 */
	private String parseText(String strLine) {
		StringBuffer strTemp = new StringBuffer();

		String[] MyStr = strLine.split("\\{");
		for (int i = 0; i < MyStr.length; i++) {
			if (MyStr[i].length() == 0) {
				continue;
			}

			String[] MyStr2 = MyStr[i].split("\\}");
			if (MyStr2.length == 0) {
				continue;
			}
			
			if (MyStr2.length > 1) {
				if (MyStr2[0].length() > 0) {
					String strTag = parseDecoTag(MyStr2[0]);
					if (strTag.length() > 0) {
						strTemp.append(strTag);
					}
				}
				
				if (MyStr2[1].length() > 0) {
					MyStr2[1] = MyStr2[1].replace("\\N", "<BR>");
					MyStr2[1] = MyStr2[1].replace("\\n", "<BR>");
					MyStr2[1] = MyStr2[1].replace("\\h", "");
					strTemp.append(MyStr2[1]);
				}
				
			} else {
				// A single piece is either text with no block before it or a block at the end of
				// the line, whose closing brace is lost in the split; a leading backslash tells
				// the two apart.
				if (MyStr2[0].length() == 0) {
					continue;
				}
				
				if (MyStr2[0].startsWith("\\")) {
					String strTag = parseDecoTag(MyStr2[0]);
					if (strTag.length() > 0) {
						strTemp.append(strTag);
					}
				} else {
					MyStr2[0] = MyStr2[0].replace("\\N", "<BR>");
					MyStr2[0] = MyStr2[0].replace("\\n", "<BR>");
					MyStr2[0] = MyStr2[0].replace("\\h", "");
					strTemp.append(MyStr2[0]);
				}
			}
		}
		return strTemp.toString();
	}

	/**
	 * Each backslash starts a tag, the letters after it form the tag name, and everything from the
	 * first non-letter up to the next backslash forms the parameter. Text before the first
	 * backslash is ignored. Example: "\b1\c&H0000FF&" gives tag b with "1" and tag c with
	 * "&H0000FF&", which produce "<b><font color=#FF0000>".
	 */
	private String parseDecoTag(String strLine) {
		StringBuffer strTemp = new StringBuffer();
		String strTag = "";
		String strParam = "";

		int nStep = 0;
		int nOffset = 0;

		for (int i = 0; i < strLine.length(); i++) {
			char ch = strLine.charAt(i);
			if (ch == '\\') {
				if (strTag.length() > 0) {
					String strResult = convertDecoToSmiTag(strTag, strParam);
					if (strResult != null && strResult.length() > 0) {
						strTemp.append(strResult);
					}
					strTag = "";
					strParam = "";
				}

				nStep = 1;
				nOffset = 0;

			} else if (nStep == 1) {
				if (nOffset == 0 && Character.isLetterOrDigit(ch)) {
					strTag = strTag + ch;
				} else if (Character.isLetter(ch)) {
					strTag = strTag + ch;
				} else {
					strParam = strParam + ch;
					nStep = 2;
				}
			} else if (nStep == 2) {
				strParam = strParam + ch;
			}

			nOffset++;
		}

		// The last tag has no backslash after it, so it is flushed here.
		if (strTag.length() > 0) {
			String strResult = convertDecoToSmiTag(strTag, strParam);
			if (strResult != null && strResult.length() > 0) {
				strTemp.append(strResult);
			}
		}
		
		return strTemp.toString();
	}

	// Maps an ASS override tag and its parameter to the matching SMI markup
	private String convertDecoToSmiTag(String strTag, String strParam) {
		if (strTag.compareToIgnoreCase("i") == 0) {
			if (strParam.compareTo("0") == 0) {
				return "</i>";
			} else if (strParam.compareTo("1") == 0) {
				return "<i>";
			}
		} else if (strTag.compareToIgnoreCase("b") == 0) {
			if (strParam.compareTo("0") == 0) {
				return "</b>";
			} else if (strParam.compareTo("1") == 0) {
				return "<b>";
			} else if (strParam.length() > 0) {
				// A numeric weight of 100 or more turns bold on, and a smaller weight or one that
				// is not a number adds nothing.
				try {
					int nValue = Integer.parseInt(strParam);
					if (nValue >= 100) {
						return "<b>";
					}
				} catch (NumberFormatException e) {
				}
			}
		} else if (strTag.compareToIgnoreCase("u") == 0) {
			if (strParam.compareTo("0") == 0) {
				return "</u>";
			} else if (strParam.compareTo("1") == 0) {
				return "<u>";
			}
		} else if (strTag.compareToIgnoreCase("c") == 0) {
			if (strParam.length() > 2) {
				// Drops the first two characters and the last one, and turns the blue-green-red
				// order (leading zeros may be left out) into red-green-blue. Example: "&H0000FF&"
				// gives "FF0000".
				String bgr = "000000" + strParam.substring(2, strParam.length() - 1);
				int n = bgr.length();
				return "<font color=#" + bgr.substring(n - 2) + bgr.substring(n - 4, n - 2)
						+ bgr.substring(n - 6, n - 4) + ">";
			}
		}

		// Any other tag or parameter gives null, which parseDecoTag treats as nothing to append.
		return null;
	}

	/**
	 * Converts "h:mm:ss.cc" (cc in hundredths of a second) to milliseconds. Missing parts count as
	 * 0, and any non-numeric part gives -1. Example: "1:02:03.45" gives 3,600,000 + 120,000 +
	 * 3,000 + 450 = 3,723,450.
	 */
	private long getTime(String strLine) {
		long nHour = -1;
		long nMinute = -1;
		long nSecond = -1;
		long nMilSec = -1;
		
		try {
			String[] tag_time = strLine.trim().split(":");
			if (tag_time.length == 0) {
				return -1;
			}
			
			if (tag_time.length >= 1) {
				nHour = Long.parseLong(tag_time[0]);
			} else {
				nHour = 0;
			}
			
			if (tag_time.length >= 2) {
				nMinute = Long.parseLong(tag_time[1]);
			} else {
				nMinute = 0;
			}
			
			if (tag_time.length >= 3) {
				String[] tag_sec_time = tag_time[2].split("\\.");
				if (tag_sec_time.length >= 1) {
					nSecond = Long.parseLong(tag_sec_time[0]);
				} else {
					nSecond = 0;
				}
				
				if (tag_sec_time.length >= 2) {
					nMilSec = Long.parseLong(tag_sec_time[1]) * 10;
				} else {
					nMilSec = 0;
				}
			} else {
				nSecond = 0;
				nMilSec = 0;
			}
			
		} catch (NumberFormatException e) {
			return -1;
		}
		
		return 3600 * 1000 * nHour + 60 * 1000 * nMinute + 1000 * nSecond + nMilSec;
	}
}
