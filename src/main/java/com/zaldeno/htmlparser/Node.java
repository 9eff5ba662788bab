package com.zaldeno.htmlparser;

/**
 * A piece of a web page handed out by the Lexer: a tag, a run of text or a comment.
 */
public abstract class Node 
{
	/** The page the node is read from */
	protected Page page;
	/** The raw text the node was read from */
	protected String parsedToken;
	/** Position of the node in the page, counted by the Lexer */
	protected int index;
	
	/**
	 * Subclasses set page in their constructor; parse fills parsedToken.
	 */
	public Node ()
	{ }
	
	/**
	 * Reads the node from the page, starting at the page's cursor.
	 */
	public abstract void parse ();
}
