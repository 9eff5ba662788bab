package com.zaldeno.htmlparser;

/**
 * A comment in a web page (&lt;!-- ... --&gt;) whose parsing respects quoted text.
 * @see Node
 */
public class CommentTagNode extends Node 
{
    /** Comment text */
	private String commentString = "";
    
    public CommentTagNode (Page page)
    {
    	this.page = page;
    }
    
    /**
     * Get the text of the comment tag.
     * @return The comment text without the comment delimiters.
     */
    public String getCommentString ()
    {
        return commentString;
    }
    
	/**
	 * Like CommentNode, but "<", ">" and "-" inside single or double quotes are kept as text, so a
	 * quoted "-->" does not end the comment.
	 */
	public void parse ()
	{
		StringBuffer s = new StringBuffer();
		StringBuffer t = new StringBuffer();
		char character;
		boolean qautSing = false;
		boolean qautDouble = false;
		
		while ((char) Page.EOF != (character = page.getNextChar())) {
		    
			t.append(character);
			
			if (character=='<') {
				if (!qautSing && !qautDouble) {
					if (page.getCurrentChar()=='!') {
						page.getNextChar();
						// Skips an inner "<!--" opener, including any run of dashes, without
						// adding it to the text.
						while (page.getCurrentChar()=='-') page.getNextChar();
					} else {
						s.append (character);
					}
				} else {
					s.append (character);
				}
			} else if (character == '\'') {
				qautSing = !qautSing;
				s.append(character);
			} else if (character == '"') {
				qautDouble = !qautDouble;
				s.append(character);
			} else if (character == '>') {
                if (!qautSing && !qautDouble) {
                	if (page.getChar(page.getCursor() - 2)=='-' && page.getChar(page.getCursor() - 3)=='-') {
                		commentString = s.toString();
                		break;
                	} else s.append (character);
                } else {
                	s.append(character);
                }
			} else if (character == '-') {
				if (!qautSing && !qautDouble) {
					int curPos = page.getCursor();

					// Same rule as CommentNode: the two dashes of the closing "-->" are left out.
					if (page.getChar(curPos)=='-' && page.getChar(curPos + 1)=='>'
							|| page.getChar(curPos)=='>' && page.getChar(curPos - 2)=='-') {
						continue;
					} else s.append(character);
				} else s.append (character);
			} else
				s.append (character);				
		}
		
		parsedToken = t.toString();
		commentString = s.toString();	
	}
	
	public String toString() 
	{
		String result = "[TAG:" + index + "] COMMENT TAG /";
		
		result += commentString;
		
		return result;
	}
}
