/*
 * Caption parsers implement this for CaptionManager: parse a file with a default charset, choose
 * among named caption classes, and fetch captions by index or by sync time.
 */
package com.zaldeno.htmlparser;

/**
 * What CaptionManager asks of a caption parser.
 */
public interface ICaptionParser 
{
	public int parse (String fileName, int defCharset);
	
	public int getClassCount ();
	
	public String [] getClasses ();
	
	public int getClassIndex ();
	
	public int setClass (String className);
	
	public void resetCaption ();
	
	public int getCaptionIndex (long sync);
	
	public String getCaption ();
	
	public String getCaption (int caption_idx);
	
	public CaptionItem getCaptionByIndex (int caption_idx);
	
	public int getCount ();
	
	public String getCaptionList (int classIndex);
}
