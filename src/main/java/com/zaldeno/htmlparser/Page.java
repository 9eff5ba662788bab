package com.zaldeno.htmlparser;

/**
 * The text of a web page with a read cursor.
 */
public class Page 
{
	/** Returned, cast to char, past the end of the page */
	public static final int EOF = -1;
	
	private String mText;
	/** Index of the next character to read */
	private int mCursor = 0;
	
	public Page (String text)
	{
		mText = text;
	}
	
	/**
	 * Returns the character at the cursor and moves past it.
	 */
	public char getNextChar ()
	{
		char character = getChar(mCursor);
		
		// The cursor stops at the text length, so reads past the end keep giving EOF.
		if (mCursor < mText.length()) mCursor++;
		
		return character;
	}
	
	/**
	 * Returns the character at the cursor without moving.
	 */
	public char getCurrentChar ()
	{
		return getChar(mCursor);
	}
	
	/**
	 * Returns the character at an absolute index, or EOF outside the page.
	 */
	public char getChar (int index)
	{
		// Reads before the start or past the end give EOF, so callers need no range checks.
		if (index < 0 || index >= mText.length()) return (char) EOF;
		
		return mText.charAt(index);
	}
	
	public int getCursor ()
	{
		return mCursor;
	}
}
