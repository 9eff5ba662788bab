package com.zaldeno.htmlparser;

/**
 * A comment in a web page (&lt;!-- ... --&gt;).
 * @see Node
 */
public class CommentNode extends Node 
{
	/** Set when a "&lt;!" declaration not followed by a dash is found inside the comment */
	private boolean isTag = false;
    /** Comment text */
	private String commentString = "";
    
    public CommentNode (Page page)
    {
    	this.page = page;
    }
    
    /**
     * Get the text of the comment.
     * @return The comment text without the comment delimiters.
     */
    public String getCommentString ()
    {
        return commentString;
    }
    
	/**
	 * Reads up to the comment end, keeping the raw text in parsedToken and the comment body in
	 * commentString. A "<" not starting "<!" ends the comment early.
	 */
	public void parse ()
	{
		StringBuffer s = new StringBuffer();
		StringBuffer t = new StringBuffer();
		char character;
		
		while ((char) Page.EOF != (character = page.getNextChar())) {
		    
			t.append(character);
			/*
			 * State Changing Characters.
			 */
			if (character=='<') {
					if (page.getCurrentChar()=='!') {
                        page.getNextChar();
                        if (page.getCurrentChar()=='-') {
                            while (page.getCurrentChar()=='-') page.getNextChar();
                        } else {
                            // A "<!" declaration not followed by a dash switches the end rule so
                            // the next ">" closes the comment.
                            isTag = true;
                        }
					} else {
						break;
					}
			} else if (character == '\'')
				s.append(character);
			else if (character == '"')
				s.append(character);
			else if (character == '>') {
                if(isTag) {
                    break;
                } else if (page.getChar(page.getCursor() - 2)=='-' && page.getChar(page.getCursor() - 3)=='-') {
                    break;	
                } else s.append(character);
			} else if (character == '-') {
                int curPos = page.getCursor();

                // The two dashes of the closing "-->" are dropped from the text.
                if (page.getChar(curPos)=='-' && page.getChar(curPos + 1)=='>'
                        || page.getChar(curPos)=='>' && page.getChar(curPos - 2)=='-') {
                    continue;
                } else s.append(character);
			} else
				s.append (character);
		}
		
		parsedToken = t.toString();
		commentString = s.toString();	
	}
	
	public String toString() 
	{
		String result = "[TAG:" + index + "] COMMENT /";
		
		result += commentString;
		
		return result;
	}
}
