/*
 * Holds the timed caption items and caption class names that a subclass's parse fills in, and
 * finds which caption to show at a playback time. Callers pass the current time to
 * getCaptionIndex, then call getCaption to get the text, possibly merged across classes; the two
 * share mCurrentPos and m_lastDrawSync. setClass filters which class is shown and restarts the
 * scan. Static helpers open a local path or an http address and guess its character set.
 */
package com.zaldeno.htmlparser;

import android.text.Html;

import com.ibm.icu.text.CharsetDetector;
import com.ibm.icu.text.CharsetMatch;
import com.zaldeno.movieview.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

abstract public class CaptionParser implements ICaptionParser 
{
	private static final String TAG = "CaptionParser";
		
	protected ArrayList<String>		mClassNames	= new ArrayList<String>();	// Classnames
	protected int					mCurrentClass = -1;						// Current class index (-1:ALL 0~:class index)
	
	protected ArrayList<CaptionItem>	mItems = new ArrayList<CaptionItem>();
	/**
	 * Index of the last caption found by getCaptionIndex, or -1 so that the next scan starts from
	 * the first item.
	 */
	protected int mCurrentPos = -1;

	/**
	 * Sync of the caption last returned by getCaption; getCaptionIndex compares it with the
	 * requested time to detect a backward seek.
	 */
	protected long		m_lastDrawSync;
	
	public CaptionParser () 
	{ }
	
	public int getClassCount ()
	{
		synchronized (mClassNames) {
			return mClassNames.size();
		}
	}
	
	public String [] getClasses ()
	{
		synchronized (mClassNames) {
			if (mClassNames.size() > 0) {
				String [] classList = new String[mClassNames.size()];
				
				mClassNames.toArray(classList);
				return classList;
			} else return null;
		}
	}
	
	public int getClassIndex ()
	{
		return mCurrentClass;
	}
	
	/**
	 * Adding a name that is already present returns its existing index and adds no duplicate.
	 */
	public int addClass (String className)
	{
		synchronized (mClassNames) {
			int index = mClassNames.indexOf(className);
			
			if (index < 0) {
				mClassNames.add(className);
				index = mClassNames.size()-1;
			}
			
			return index;
		}
	}
	
	/**
	 * An unknown name also falls back to -1, which is the same as "ALL".
	 */
	public int setClass (String className)
	{
		if (className.compareToIgnoreCase("ALL") == 0) {
			mCurrentClass = -1;
		} else {
			int index;

			synchronized (mClassNames) {
				index = mClassNames.indexOf(className);
				if (index < 0) index = -1;
			}
			
			mCurrentClass = index;
		}

		mCurrentPos = -1;
		return mCurrentClass;
	}
	
	public void resetCaption ()
	{
		mCurrentPos = -1;
	}
	
	public int getCaptionIndex(long sync) 
	{
		// The scan relies on mItems being in ascending mSync order, since it stops at the first
		// later item. Example: syncs 0, 1000, 2000, with no position yet and sync 1500, gives 1.
		// With nothing newer than the current position it returns -1 and leaves mCurrentPos
		// unchanged.
		int next = (mCurrentPos >= 0) ? mCurrentPos + 1 : 0;
		int found = -1;
		int iSize = 0;

		// The shown caption is later than the requested time, meaning the player seeked backward,
		// so the scan restarts from the start.
		if (m_lastDrawSync > sync) next = 0;

		iSize = mItems.size();

		for (int i = next; i < iSize; i++) {
			CaptionItem item = mItems.get(i);

			if (item != null && item.mSync > sync) break;

			found = i;
		}
		
		if (found >= 0) mCurrentPos = found;
		
		return found;
	}
	
	public String getCaption () 
	{
		return getCaption (mCurrentPos);
	}
	
	public String getCaption(int caption_idx)
	{
		if (caption_idx >= 0 && caption_idx < mItems.size()) {
			
			int nClasses = 0;
				
			synchronized(mClassNames) {		
				// The class list starts with "ALL", so this is the number of real classes; the
				// backward scan stops once that many classes are collected.
				nClasses = mClassNames.size()-1;
			}
			
			CaptionItem item = mItems.get(caption_idx);
			
			// The item's own text is kept, and the newest earlier caption of each other class is
			// added to it. Lower class indexes go below it and higher ones above it, each joined
			// with <BR>, and blank captions are skipped.
			if (mCurrentClass == -1) {
				ArrayList<Integer> usedClassIdx = new ArrayList<Integer>();
				StringBuffer caption = new StringBuffer(item.mCaption);
				
				usedClassIdx.add(item.mClass);
				
				for (int i = caption_idx - 1; i >= 0; i--) {
					
					CaptionItem item2 = mItems.get(i);
					
					if (item2.mClass != item.mClass && !usedClassIdx.contains(item2.mClass)) {
						
						usedClassIdx.add(item2.mClass);
						
						if (item2.mClass < item.mClass) {
							if ((item2.mCaption).trim().length() > 0) {
								caption.append("<BR>");
								caption.append(item2.mCaption);
							}
						} else {
							if ((item2.mCaption).trim().length() > 0) {
								caption.insert(0, item2.mCaption+"<BR>");
							}
						}
					}
			
					if (usedClassIdx.size() >= nClasses) break;
										
				}
				
				m_lastDrawSync = item.mSync;
				return caption.toString();
				
			} else {
				
				// When the item at this index belongs to another class, the newest earlier item of
				// the chosen class is shown instead. If there is none, null is returned.
				boolean match = mCurrentClass == item.mClass;
			
				if (!match) {
	
					for (int i = caption_idx - 1; i >= 0; i--) {
					
						CaptionItem item2 = mItems.get(i);

						if ((mCurrentClass == item2.mClass)) {
							item = item2;
							match = true;
							break;
						}
				
					}
				}
			
				if (match == true) {
					
					m_lastDrawSync = item.mSync;
					
					return item.mCaption;
				}
			}
		}

		return null;
	}
	
	public CaptionItem getCaptionByIndex(int caption_idx)
	{
		if (caption_idx >= 0 && caption_idx< mItems.size()) {
			return mItems.get(caption_idx);			
		}

		return null;
	}
	
	public int getCount () {
		return mItems.size();
	}

    /** Opens an "http..." address as a URL, anything else as a file. */
    static InputStream openStream(String fileName) throws IOException {
    	if (fileName.startsWith("http")) {
    		try {
    			return new URL(fileName).openStream();
    		} catch (MalformedURLException e) {
    			// A malformed address is reported as a plain IOException with no message.
    			throw new IOException();
    		}
    	}
    	return new FileInputStream(new File(fileName));
    }

    public static String getCharSet(String fileName, int defChar) throws IOException {

    	InputStream dataStream;

    	if (fileName.startsWith("http")){
    		try {
    			URL url = new URL(fileName);

    			dataStream = url.openStream();
    		} catch (MalformedURLException e) {
    			throw new IOException();
        	}
    	} else {
    		File file_in = new File(fileName);
    		dataStream = new FileInputStream(file_in);
    	}
    	
    	// The ICU detector reads ahead and then resets the stream, which needs mark support, so
    	// the stream is buffered.
    	BufferedInputStream bis = new BufferedInputStream(dataStream);
    	CharsetDetector cd = new CharsetDetector();
    	
    	cd.setText(bis);
    	CharsetMatch[] cm = cd.detectAll();
    	bis.close();

    	if (cm.length > 0) {
    		if (defChar == 0) {
        		// Uses the country part of the locale when there is one, otherwise the language.
        		// For example, "ko_KR" gives "KR", which matches a detected name such as "EUC-KR".
        		String localeLang[] = Locale.getDefault().toString().split("_");
        		String locLang = localeLang[0];

        		if (localeLang.length > 1) locLang = localeLang[1];
        		
    			for (int i=0; i<cm.length; i++) {
    				String charSet = cm[i].getName();
    				
    				if (charSet.contains(locLang)) return cm[i].getName();  				
    			}
    		}
    		
    		// Falls back to the match with the highest confidence.
    		return cm[0].getName();
    	} else {
    		return "EUC-KR";
    	}

    }
    
    public String getCaptionList(int classIndex)
    {
		StringBuffer text = new StringBuffer();

    	for (int j = 0; j < mItems.size(); j++) {
			CaptionItem item = mItems.get(j);
			
			// A negative classIndex lists every class. Each non-blank caption becomes a time line,
			// its text with HTML stripped, and a blank line.
			if (classIndex < 0 || classIndex == item.mClass) {				
				if (item.mCaption.trim().length() > 0) {
					text.append(Utils.stringForTime(item.mSync));
					text.append("\r\n");
					text.append(Html.fromHtml(item.mCaption).toString());
					text.append("\r\n\r\n");
				}
			}
		}
    	
    	return text.toString();
    }
    
    public abstract int parse(String fileName, int defCharset);

}
