/*
 * Parses a SAMI subtitle file into timed CaptionItem entries that are appended to the inherited
 * mItems list. The file is tokenized twice with Lexer. The first pass only checks whether any
 * closing FONT tag exists. The second pass opens a new item at each SYNC with a usable START time
 * and collects its text and a fixed set of formatting tags into a shared buffer. FONT tags are
 * rewritten with a normalized color. Each item is stored when the next SYNC arrives or the input
 * ends, and the list is then sorted and its size returned.
 */
package com.zaldeno.htmlparser;

import android.util.Log;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Relies on the mItems list and the addClass method from CaptionParser, so items from earlier
 * parse calls stay in the list.
 */
public class SmiParser extends CaptionParser {
	private static final String TAG = "SmiParser";
	
	/**
	 * Attribute keys are matched with compareToIgnoreCase, so "start", "Start" and "START" all
	 * match.
	 */
	private static final String ATTR_START = "START";
	private static final String ATTR_CLASS = "CLASS";
	private static final String ATTR_COLOR = "color";
	
	/**
	 * Tag names are compared case-insensitively against getTagName(); opening and closing forms
	 * are listed separately.
	 */
	private static final String TAG_SAMI_END = "/SAMI";
	private static final String TAG_BODY_END = "/BODY";
	private static final String TAG_SYNC = "SYNC";
	private static final String TAG_P = "P";
	private static final String TAG_FONT = "FONT";
	private static final String TAG_I_START = "I";
	private static final String TAG_I_END = "/I";
	private static final String TAG_BOLD_START = "B";
	private static final String TAG_BOLD_END = "/B";
	private static final String TAG_UNDERLINE_START = "U";
	private static final String TAG_UNDERLINE_END = "/U";
	private static final String TAG_BR = "BR";
	
	private static final String TAG_RUBY_START = "RUBY";
	private static final String TAG_RUBY_END = "/RUBY";
	private static final String TAG_RT_START = "RT";
	private static final String TAG_RT_END = "/RT";
	
	/**
	 * Complete tag strings; parse writes TAG_FULL_FONT_END whenever it closes a FONT in a caption.
	 */
	public static final String TAG_FULL_FONT_END = "</FONT>";
	public static final String TAG_FULL_BR = "<BR>";
	
	public static final String TAG_FULL_RUBY_START = "<RUBY>";
	public static final String TAG_FULL_RUBY_END = "</RUBY>";
	public static final String TAG_FULL_RT_START = "<RT>";
	public static final String TAG_FULL_RT_END = "</RT>";
	
	/**
	 * Static and shared by every instance; keys are lowercase because convertColor lowercases its
	 * input before lookup.
	 */
	private static final HashMap<String, String> sColorConvertMap = new HashMap<String, String>();
		
	/**
	 * Returns the START attribute as a number, or -1 when the tag has no attributes, no START key,
	 * or a value that is not a number. For example, START="1500" gives 1500, and START="abc"
	 * prints a stack trace and gives -1.
	 */
	private long parseSync(TagNode tag) {
		long sync = -1;
		
		Hashtable<String, String> attrs = tag.getAttrs();
		if (attrs == null) {
			return sync;
		}
		
		Enumeration<String> keys = attrs.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			if (key.compareToIgnoreCase(ATTR_START) == 0) {
				String value = attrs.get(key);
				if (value != null) {					
					try {
						sync = Long.parseLong(value);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
				// Stops at the first key that matches, even if its value cannot be parsed.
				// Hashtable enumeration order is unspecified, so keys that differ only in case
				// have no defined winner.
				break;
			}
		}
		
		return sync;
	}
	
	/**
	 * Returns whatever addClass gives for the CLASS value, or 0 when there are no attributes or no
	 * CLASS key. There is no break, so the last matching key enumerated decides the result.
	 */
	private int parseClass(TagNode tag) {
		int idx = 0;
		
		Hashtable<String, String> attrs = tag.getAttrs();
		if (attrs == null) {
			return idx;
		}
		
		Enumeration<String> keys = attrs.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			if (key.compareToIgnoreCase(ATTR_CLASS) == 0) {
				String value = attrs.get(key);
				idx = addClass(value);			
			}
		}
		
		return idx;
	}
	
	/**
	 * Known color names are looked up case-insensitively, for example "Red" gives "#ff0000". Any
	 * other value gets a leading '#' unless it already has one, so "ff0000" gives "#ff0000" and
	 * "foo" gives "#foo". The value comes from a Hashtable, which cannot hold null values, so
	 * toLowerCase is never called on null.
	 */
	private String convertColor(String in) {
		String out = sColorConvertMap.get(in.toLowerCase());
		if (out != null) {
			return out;
		}
		
		if (!in.startsWith("#")) {
			out = "#" + in;
		}
		else {
			out = in;
		}
		
		return out;
	}
	
	/**
	 * Writes a FONT open tag that keeps only the color and drops every other attribute, then
	 * returns true. It returns false and writes nothing when there is no color key, and parse
	 * keeps that result to decide whether a later FONT must close this one.
	 */
	private boolean parseFont(TagNode tag, StringBuffer sb) {
		Hashtable<String, String> attrs = tag.getAttrs();
		if (attrs == null) {
			return false;
		}
		
		Enumeration<String> keys = attrs.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			if (key.compareToIgnoreCase(ATTR_COLOR) == 0) {
				String value = attrs.get(key);
				value = convertColor(value);
				sb.append("<FONT COLOR=\"" + value + "\">");
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Filling the static map here means each construction puts the same entries again; the values
	 * never change.
	 */
	public SmiParser() {
		sColorConvertMap.put("black", "#000000");
		sColorConvertMap.put("darkslategray", "#2f4f4f");
		sColorConvertMap.put("slategray", "#708090");
		sColorConvertMap.put("lightslategray", "#778899");
		sColorConvertMap.put("dimgray", "#696969");
		sColorConvertMap.put("gray", "#808080");
		sColorConvertMap.put("darkgray", "#a9a9a9");
		sColorConvertMap.put("silver", "#c0c0c0");
		sColorConvertMap.put("lightgrey", "#d3d3d3");
		sColorConvertMap.put("gainsboro", "#dcdcdc");
		sColorConvertMap.put("white", "#ffffff");
		sColorConvertMap.put("seashell", "#fff5ee");
		sColorConvertMap.put("snow", "#fffafa");
		sColorConvertMap.put("ghostwhite", "#f8f8ff");
		sColorConvertMap.put("floralwhite", "#fffaf0");
		sColorConvertMap.put("whitesmoke", "#f5f5f5");
		sColorConvertMap.put("aliceblue", "#f0f8ff");
		sColorConvertMap.put("azure", "#f0ffff");
		sColorConvertMap.put("oldlace", "#fdf5e6");
		sColorConvertMap.put("mintcream", "#f5fffa");
		sColorConvertMap.put("papayawhip", "#ffefd5");
		sColorConvertMap.put("peachpuff", "#ffdab9");
		sColorConvertMap.put("linen", "#faf0e6");
		sColorConvertMap.put("palegoldenrod", "#eee8aa");
		sColorConvertMap.put("mistyrose", "#ffe4e1");
		sColorConvertMap.put("moccasin", "#ffe4b5");
		sColorConvertMap.put("navajowhite", "#ffdead");
		sColorConvertMap.put("tan", "#d2b48c");
		sColorConvertMap.put("wheat", "#f5deb3");
		sColorConvertMap.put("lightgoldenrodyellow", "#fafad2");
		sColorConvertMap.put("lightyellow", "#ffffe0");
		sColorConvertMap.put("cornsilk", "#fff8dc");
		sColorConvertMap.put("antiquewhite", "#faebd7");
		sColorConvertMap.put("beige", "#f5f5dc");
		sColorConvertMap.put("lemonchiffon", "#fffacd");
		sColorConvertMap.put("ivory", "#fffff0");
		sColorConvertMap.put("khaki", "#f0e68c");
		sColorConvertMap.put("lavender", "#e6e6fa");
		sColorConvertMap.put("lavenderblush", "#fff0f5");
		sColorConvertMap.put("bisque", "#ffe4c4");
		sColorConvertMap.put("blanchedalmond", "#ffebcd");
		sColorConvertMap.put("burlywood", "#deb887");
		sColorConvertMap.put("peru", "#cd853f");
		sColorConvertMap.put("darkturquoise", "#00ced1");
		sColorConvertMap.put("deepskyblue", "#00bfff");
		sColorConvertMap.put("aquamarine", "#7fffd4");
		sColorConvertMap.put("dodgerblue", "#1e90ff");
		sColorConvertMap.put("cyan", "#00ffff");
		sColorConvertMap.put("honeydew", "#f0fff0");
		sColorConvertMap.put("lightskyblue", "#87cefa");
		sColorConvertMap.put("paleturquoise", "#afeeee");
		sColorConvertMap.put("lightcyan", "#e0ffff");
		sColorConvertMap.put("lightblue", "#add8e6");
		sColorConvertMap.put("lightsteelblue", "#b0c4de");
		sColorConvertMap.put("turquoise", "#40e0d0");
		sColorConvertMap.put("mediumturquoise", "#48d1cc");
		sColorConvertMap.put("aqua", "#00ffff");
		sColorConvertMap.put("mediumslateblue", "#7b68ee");
		sColorConvertMap.put("midnightblue", "#191970");
		sColorConvertMap.put("cornflowerblue", "#6495ed");
		sColorConvertMap.put("mediumblue", "#0000cd");
		sColorConvertMap.put("slateblue", "#6a5acd");
		sColorConvertMap.put("steelblue", "#4682b4");
		sColorConvertMap.put("blue", "#0000ff");
		sColorConvertMap.put("darkslateblue", "#483d8b");
		sColorConvertMap.put("cadetblue", "#5f9ea0");
		sColorConvertMap.put("skyblue", "#87ceeb");
		sColorConvertMap.put("royalblue", "#4169e1");
		sColorConvertMap.put("powderblue", "#b0e0e6");
		sColorConvertMap.put("navy", "#000080");
		sColorConvertMap.put("darkblue", "#00008b");
		sColorConvertMap.put("blueviolet", "#8a2be2");
		sColorConvertMap.put("darkmagenta", "#8b008b");
		sColorConvertMap.put("darkorchid", "#9932cc");
		sColorConvertMap.put("darkviolet", "#9400d3");
		sColorConvertMap.put("magenta", "#ff00ff");
		sColorConvertMap.put("fuchsia", "#ff00ff");
		sColorConvertMap.put("mediumvioletred", "#c71585");
		sColorConvertMap.put("mediumorchid", "#ba55d3");
		sColorConvertMap.put("mediumpurple", "#9370db");
		sColorConvertMap.put("crimson", "#dc143c");
		sColorConvertMap.put("deeppink", "#ff1493");
		sColorConvertMap.put("lightpink", "#ffb6c1");
		sColorConvertMap.put("hotpink", "#ff69b4");
		sColorConvertMap.put("pink", "#ffc0cb");
		sColorConvertMap.put("plum", "#dda0dd");
		sColorConvertMap.put("purple", "#800080");
		sColorConvertMap.put("violet", "#ee82ee");
		sColorConvertMap.put("thistle", "#d8bfd8");
		sColorConvertMap.put("orchid", "#da70d6");
		sColorConvertMap.put("indigo", "#4b0082");
		sColorConvertMap.put("brown", "#a52a2a");
		sColorConvertMap.put("darksalmon", "#e9967a");
		sColorConvertMap.put("lightcoral", "#f08080");
		sColorConvertMap.put("indianred", "#cd5c5c");
		sColorConvertMap.put("lightsalmon", "#ffa07a");
		sColorConvertMap.put("palevioletred", "#db7093");
		sColorConvertMap.put("sandybrown", "#f4a460");
		sColorConvertMap.put("salmon", "#fa8072");
		sColorConvertMap.put("tomato", "#ff6347");
		sColorConvertMap.put("orangered", "#ff4500");
		sColorConvertMap.put("red", "#ff0000");
		sColorConvertMap.put("maroon", "#800000");
		sColorConvertMap.put("darkred", "#8b0000");
		sColorConvertMap.put("firebrick", "#b22222");
		sColorConvertMap.put("chocolate", "#d2691e");
		sColorConvertMap.put("saddlebrown", "#8b4513");
		sColorConvertMap.put("sienna", "#a0522d");
		sColorConvertMap.put("rosybrown", "#bc8f8f");
		sColorConvertMap.put("coral", "#ff7f50");
		sColorConvertMap.put("darkorange", "#ff8c00");
		sColorConvertMap.put("orange", "#ffa500");
		sColorConvertMap.put("darkgoldenrod", "#b8860b");
		sColorConvertMap.put("gold", "#ffd700");
		sColorConvertMap.put("yellow", "#ffff00");
		sColorConvertMap.put("chartreuse", "#7fff00");
		sColorConvertMap.put("lawngreen", "#7cfc00");
		sColorConvertMap.put("lime", "#00ff00");
		sColorConvertMap.put("limegreen", "#32cd32");
		sColorConvertMap.put("springgreen", "#00ff7f");
		sColorConvertMap.put("mediumseagreen", "#3cb371");
		sColorConvertMap.put("greenyellow", "#adff2f");
		sColorConvertMap.put("darkseagreen", "#8fbc8f");
		sColorConvertMap.put("lightgreen", "#90ee90");
		sColorConvertMap.put("palegreen", "#98fb98");
		sColorConvertMap.put("yellowgreen", "#9acd32");
		sColorConvertMap.put("seagreen", "#2e8b57");
		sColorConvertMap.put("mediumspringgreen", "#00fa9a");
		sColorConvertMap.put("lightseagreen", "#20b2aa");
		sColorConvertMap.put("mediumaquamarine", "#66cdaa");
		sColorConvertMap.put("forestgreen", "#228b22");
		sColorConvertMap.put("darkcyan", "#008b8b");
		sColorConvertMap.put("teal", "#008080");
		sColorConvertMap.put("darkgreen", "#006400");
		sColorConvertMap.put("darkolivegreen", "#556b2f");
		sColorConvertMap.put("green", "#008000");
		sColorConvertMap.put("olive", "#808000");
		sColorConvertMap.put("olivedrab", "#6b8e23");
		sColorConvertMap.put("darkkhaki", "#bdb76b");
		sColorConvertMap.put("goldenrod", "#daa520");
	}

	@Override
	public int parse(String fileName, int defCharset) {
		if (fileName == null) {
			return mItems.size();
		}
		
		try {			
			StringBuffer sb = new StringBuffer();			
			CaptionItem item = null;
			
			// true when the caption contains any closing FONT tag
			boolean fontClosed = false;
			// First pass: it ends with fontClosed true as soon as a closing FONT is seen, and with
			// false if the file has none.
			Lexer lexer = new Lexer(fileName, defCharset);		
			while (true) {
				Node node = lexer.getNextToken();
				if (node == null) {
					break;
				}
				
				if (node instanceof TagNode) {
					TagNode tag = (TagNode) node;
					if (tag.getTagName().compareToIgnoreCase(TAG_FONT) == 0) {
						if (tag.isClosedTag()) {
							fontClosed = true;
						}
						else {
							fontClosed = false;
						}
					}
					
					// One closing FONT is enough to settle the flag, so the rest of the file is
					// not scanned.
					if (fontClosed) {
						break;
					}
				}				
			}
			
			// Called once, before the second pass, so it happens before any CLASS value from a P
			// tag is passed to addClass.
			addClass("ALL");
			// A new Lexer is needed because the first pass may have stopped partway through the
			// file.
			lexer = new Lexer(fileName, defCharset);
			
			item = null;
			// hasSync is true while an item is being collected. hasOpenedFont records whether the
			// most recent FONT in the current item wrote an open tag.
			boolean hasSync = false;
			boolean hasOpenedFont = false;
			while (true) {
				Node node = lexer.getNextToken();
				if (node == null) {
					break;
				}
					
				if (node instanceof TagNode) {
					TagNode tag = (TagNode) node;
					if (tag.getTagName().compareToIgnoreCase(TAG_SYNC) == 0) {
						if (tag.isClosedTag()) {
							continue;
						}
						
						// A new SYNC ends the previous caption, so the buffer is turned into that
						// item's text before a new item is created.
						if (hasSync && item != null) {
							if (item.mSync >= 0) {
								item.mCaption = sb.toString();
								// "&nbsp;" must be replaced before "&nbsp". In the other order,
								// "a&nbsp;b" would become "a ;b" instead of "a b".
								item.mCaption = item.mCaption.replace("&nbsp;", " ");
								item.mCaption = item.mCaption.replace("&nbsp", " ");
								// Clearing the buffer keeps the next caption from inheriting this
								// text.
								sb.setLength(0);
								mItems.add(item);
							}
							
							hasSync = false;
						}
						
						// A SYNC without a valid START leaves hasSync false. All text and tags up
						// to the next valid SYNC are then dropped.
						long start = parseSync(tag);
						if (start >= 0) {
							item = new CaptionItem();
							item.mSync = start;
							hasSync = true;
						}
						
						// Reset at every SYNC so that a FONT opened in one caption is never closed
						// inside the next.
						hasOpenedFont = false;
					}
					else if (tag.getTagName().compareToIgnoreCase(TAG_P) == 0) {
						if (tag.isClosedTag()) {
							continue;
						}
						
						if (!hasSync || item == null) {
							continue;
						}
						
						// If a caption has several P tags, the class of the last one is kept.
						item.mClass = parseClass(tag);
					}
					else if (tag.getTagName().compareToIgnoreCase(TAG_FONT) == 0) {
						if (!hasSync || item == null) {
							continue;
						}
						
						// When the source closes its FONT tags itself, each closing tag is copied
						// through.
						if (tag.isClosedTag()) {
							sb.append(TAG_FULL_FONT_END);
							continue;
						}
						
						// without closing FONT tags, close the previous FONT before opening a new one
						if (!fontClosed && hasOpenedFont) {
							sb.append(TAG_FULL_FONT_END);
						}
						
						// A FONT without a color returns false, so the next FONT will not write a
						// close tag for it.
						hasOpenedFont = parseFont(tag, sb);
					}
					else if (tag.getTagName().compareToIgnoreCase(TAG_I_START) == 0 || 
							tag.getTagName().compareToIgnoreCase(TAG_I_END) == 0 ||
							tag.getTagName().compareToIgnoreCase(TAG_BOLD_START) == 0 ||
							tag.getTagName().compareToIgnoreCase(TAG_BOLD_END) == 0 ||
							tag.getTagName().compareToIgnoreCase(TAG_UNDERLINE_START) == 0 ||
							tag.getTagName().compareToIgnoreCase(TAG_UNDERLINE_END) == 0) {
						if (!hasSync || item == null) {
							continue;
						}
						
						// Rebuilt in uppercase without attributes, for example <i> gives "<I>" and
						// a closed i gives "</I>".
						sb.append("<");
						
						if (tag.isClosedTag()) {
							sb.append("/");
						}
						
						sb.append(tag.getTagName().toUpperCase());
						sb.append(">");						
					}
					else if (tag.getTagName().compareToIgnoreCase(TAG_BR) == 0 ||
							tag.getTagName().compareToIgnoreCase(TAG_RUBY_START) == 0 ||
							tag.getTagName().compareToIgnoreCase(TAG_RUBY_END) == 0 ||
							tag.getTagName().compareToIgnoreCase(TAG_RT_START) == 0 ||
							tag.getTagName().compareToIgnoreCase(TAG_RT_END) == 0) {
						if (!hasSync || item == null) {
							continue;
						}
						
						// BR, RUBY and RT pass through the same way as I, B and U, as bare
						// uppercase tags.
						sb.append("<");
						
						if (tag.isClosedTag()) {
							sb.append("/");
						}
						
						sb.append(tag.getTagName().toUpperCase());
						sb.append(">");				
					}
					else if (tag.getTagName().compareToIgnoreCase(TAG_BODY_END) == 0 ||
							tag.getTagName().compareToIgnoreCase(TAG_SAMI_END) == 0) {
						// End tags are only logged. They do not close the current item; that
						// happens after the loop.
						Log.i(TAG, "TagName = " + tag.getTagName());
					}
				}
				else if (node instanceof TextNode) {
					TextNode txt = (TextNode) node;
					// hasSync is true only while an item exists. Text before the first valid SYNC
					// is therefore discarded.
					if (hasSync) {
						// Text is appended as the lexer's parsed text; only &nbsp is turned into a
						// space, when the item is stored.
						sb.append(txt.getParsedText());
					}
				}
			}
			
			// No SYNC follows the final caption, so it is flushed here with the same &nbsp
			// handling as inside the loop.
			if (hasSync && item != null && item.mSync >= 0) {
				item.mCaption = sb.toString();
				item.mCaption = item.mCaption.replace("&nbsp;", " ");
				item.mCaption = item.mCaption.replace("&nbsp", " ");
				sb.setLength(0);
				mItems.add(item);
			}
			
			if (mItems.size() > 0) {
				// Sorted by CaptionItem's natural ordering, so items from a file with SYNC times
				// out of order still come back in that order.
				Collections.sort(mItems);
			}
		}
		catch (IOException e) {
			// After an I/O failure, items added before it stay in mItems and are counted in the
			// return value.
			e.printStackTrace();
		}
		catch (OutOfMemoryError e) {
			// OutOfMemoryError is caught as well, so a very large file gives a partial item list
			// instead of an error for the caller.
			e.printStackTrace();
		}
		
		return mItems.size();
	}

}
