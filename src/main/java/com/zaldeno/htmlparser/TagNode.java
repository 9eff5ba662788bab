package com.zaldeno.htmlparser;

import java.util.Hashtable;

/**
 * A tag in a web page (&lt;NAME attr=value ...&gt; or &lt;/NAME&gt;).
 * @see Node
 */
public class TagNode extends Node 
{
	/** Tag name without the "/" of a closing tag */
	private String tagName = "";
	/** Set for a closing tag (&lt;/NAME&gt;) */
	private boolean closedTag = false;
	/** Attribute values without quotes, by name as written; null when there are none */
	private Hashtable<String, String> attrs = null;
	
	/**
	 * Every character consumed, kept as the tag's raw text.
	 */
	private StringBuffer t = new StringBuffer();
	
	public TagNode (Page page)
	{
		this.page = page;
	}
	
	public String getTagName ()
	{
		return tagName;
	}
	
	public boolean isClosedTag ()
	{
		return closedTag;
	}
	
	public Hashtable<String, String> getAttrs ()
	{
		return attrs;
	}
	
	/**
	 * All reads go through here, so parsedToken holds exactly what was consumed.
	 */
	private char next ()
	{
		char character = page.getNextChar();
		
		t.append(character);
		return character;
	}
	
	private boolean isEnd (char character)
	{
		return character == (char) Page.EOF || character == '>';
	}
	
	private void skipSpace ()
	{
		while (Character.isWhitespace(page.getCurrentChar())) next();
	}
	
	/**
	 * Reads from the "<" to the matching ">". Example: "<SYNC Start=1000>" gives the name "SYNC"
	 * and the attribute Start = "1000"; "</P>" gives "P", closed.
	 */
	public void parse ()
	{
		StringBuffer s = new StringBuffer();
		
		// Consumes the "<".
		next();
		if (page.getCurrentChar() == '/') {
			next();
			closedTag = true;
		}
		
		// The name ends at ">", "/", space or the end of the page, so "<BR/>" gives "BR".
		while (!isEnd(page.getCurrentChar()) && page.getCurrentChar() != '/'
				&& !Character.isWhitespace(page.getCurrentChar())) {
			s.append(next());
		}
		tagName = s.toString();
		
		// Slashes between attributes, as in "<BR />", are skipped like spaces.
		while (true) {
			while (Character.isWhitespace(page.getCurrentChar()) || page.getCurrentChar() == '/') next();
			
			if (isEnd(page.getCurrentChar())) break;
			
			StringBuffer key = new StringBuffer();
			StringBuffer value = new StringBuffer();
			
			// The first character is taken unchecked, so a key is never empty.
			key.append(next());
			while (!isEnd(page.getCurrentChar()) && page.getCurrentChar() != '=' && page.getCurrentChar() != '/'
					&& !Character.isWhitespace(page.getCurrentChar())) {
				key.append(next());
			}
			
			skipSpace();
			// An attribute without "=", as in "<OPTION selected>", gets the value "".
			if (page.getCurrentChar() == '=') {
				next();
				skipSpace();
				
				char quote = page.getCurrentChar();
				if (quote == '"' || quote == '\'') {
					next();
					// A quoted value may hold spaces and ">"; only the same quote ends it.
					while (page.getCurrentChar() != (char) Page.EOF && page.getCurrentChar() != quote) {
						value.append(next());
					}
					// Consumes the closing quote, or EOF when the page ends inside the value.
					next();
				} else {
					while (!isEnd(page.getCurrentChar()) && !Character.isWhitespace(page.getCurrentChar())) {
						value.append(next());
					}
				}
			}
			
			if (attrs == null) attrs = new Hashtable<String, String>();
			// A repeated name keeps its last value.
			attrs.put(key.toString(), value.toString());
		}
		// Consumes the ">".
		next();
		
		parsedToken = t.toString();
	}
}
