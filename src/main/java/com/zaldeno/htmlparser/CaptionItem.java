package com.zaldeno.htmlparser;

/**
 * One caption line: its sync time in ms, its marked-up text and its class index (0 is "ALL").
 * Items are ordered by sync time.
 */
public class CaptionItem implements Comparable<CaptionItem>
{
	public long		mSync;
	public String	mCaption;
	public int		mClass;
	
	public CaptionItem ()
	{ }
	
	/**
	 * Compares sync time only, so equal times compare equal whatever the caption or class.
	 */
	public int compareTo (CaptionItem another)
	{
		if (mSync < another.mSync) return -1;
		if (mSync > another.mSync) return 1;
		return 0;
	}
}
