package com.zaldeno.htmlparser;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Splits a web page (a SAMI caption file) into tags, text and comments, in page order.
 */
public class Lexer 
{
	private Page mPage;
	/** Number of nodes handed out so far */
	private int mCount = 0;
	/** Set between &lt;STYLE&gt; or &lt;SCRIPT&gt; and its closing tag */
	private boolean mInStyle = false;
	
	/**
	 * Reads the whole file or URL in the charset CaptionParser.getCharSet picks for it.
	 */
	public Lexer (String fileName, int defCharset) throws IOException
	{
		InputStream is;
		// The charset is chosen before the stream is opened, from the name and the default.
		String charSet = CaptionParser.getCharSet(fileName, defCharset);
		
		Log.i("Page", "CharSet = " + charSet);
		
		is = CaptionParser.openStream(fileName);
		
		InputStreamReader isr = new InputStreamReader(is, charSet);
		StringBuffer text = new StringBuffer();
		char[] buffer = new char[4096];
		int count;
		
		try {
			// Stops at the end of the stream, where read returns -1.
			while ((count = isr.read(buffer)) > 0) {
				text.append(buffer, 0, count);
			}
		} finally {
			isr.close();
		}
		
		mPage = new Page(text.toString());
	}
	
	/**
	 * Returns the next node, or null at the end of the page. A comment inside a STYLE or SCRIPT
	 * block is read with CommentTagNode, so quoted text in it cannot end it.
	 */
	public Node getNextToken ()
	{
		int cursor = mPage.getCursor();
		char character = mPage.getCurrentChar();
		// Peeks without moving; past the end this is EOF, so a "<" last in the page reads as text.
		char next = mPage.getChar(cursor + 1);
		Node node;
		
		// Null marks the end of the page; the cursor no longer moves.
		if (character == (char) Page.EOF) return null;
		
		if (character == '<' && next == '!') {
			if (mInStyle && mPage.getChar(cursor + 2) == '-' && mPage.getChar(cursor + 3) == '-') {
				node = new CommentTagNode(mPage);
			} else {
				node = new CommentNode(mPage);
			}
		} else if (character == '<' && (Character.isLetter(next) || next == '/')) {
			node = new TagNode(mPage);
		} else {
			node = new TextNode(mPage);
		}
		
		// Numbered before parse, in hand-out order from 0.
		node.index = mCount++;
		node.parse();
		
		if (node instanceof TagNode) {
			TagNode tag = (TagNode) node;
			
			if (tag.getTagName().compareToIgnoreCase("STYLE") == 0
					|| tag.getTagName().compareToIgnoreCase("SCRIPT") == 0) {
				// An opening STYLE or SCRIPT tag sets the flag; its closing tag clears it.
				mInStyle = !tag.isClosedTag();
			}
		}
		
		return node;
	}
}
