package com.zaldeno.htmlparser;

/**
 * A run of text between tags.
 * @see Node
 */
public class TextNode extends Node 
{
	public TextNode (Page page)
	{
		this.page = page;
	}
	
	/**
	 * Get the text as it stands in the page.
	 */
	public String getParsedText ()
	{
		return parsedToken;
	}
	
	/**
	 * Reads up to the next "<" or the end of the page. The first character is always taken, so a
	 * "<" that starts no tag is read as text.
	 */
	public void parse ()
	{
		StringBuffer t = new StringBuffer();
		
		t.append(page.getNextChar());
		
		// Stops before the "<", so the next node starts with it.
		while ((char) Page.EOF != page.getCurrentChar() && page.getCurrentChar() != '<') {
			t.append(page.getNextChar());
		}
		
		parsedToken = t.toString();
	}
}
