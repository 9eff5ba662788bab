/*
 * Finds a subtitle source for a media file or URL, records its path and type, then builds the
 * matching parser and forwards caption queries to it. isCaptionFileExist has to run before parse,
 * because it sets the path and type that parse reads, and the query methods return real data only
 * after parse has created a parser. Local media are matched against files in the same directory,
 * and remote media by opening the URL with the extension swapped. YouTube media count as captioned
 * when a caption list is found for the video id.
 */
package com.zaldeno.htmlparser;

import android.net.Uri;
import android.util.Log;

import com.zaldeno.movieview.DownloadUrlParser;
import com.zaldeno.movieview.YoutubeCaption;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class CaptionManager {
	private static final String TAG = "CaptionManager";
	public static final int CAPTION_TYPE_NONE = 0;
	public static final int CAPTION_TYPE_SMI = 0x1;
	public static final int CAPTION_TYPE_SRT = 0x2;
	public static final int CAPTION_TYPE_YOUTUBE = 0x3;
        public static final int CAPTION_TYPE_SBV = 0x4;
        public static final int CAPTION_TYPE_ASS = 0x5;
	public static final int CAPTION_TYPE_TED = 0x6;
	/**
	 * Parser created by the last parse call. It is null before parse or after clear, and then the
	 * query methods return 0, null or -1.
	 */
	private ICaptionParser mCpation;
	private String mPath;
	private int nCapType = CAPTION_TYPE_NONE;
	
	/**
	 * Builds the wanted name by replacing the media extension with strIndexTitle, then looks in
	 * the media's directory for a file whose absolute path matches it, ignoring case. Example:
	 * Movie.MP4 with ".smi" matches Movie.SMI in the same folder. A name with no dot, or whose
	 * only dot is its first character, gives null.
	 */
	private static String findCaptionFile(String strBaseName, String strIndexTitle) {
		int index = strBaseName.lastIndexOf('.');
		if (index <= 0) {
			return null;
		}
		final String smifilelowcaseTitle = strBaseName.substring(0, index).toLowerCase() + strIndexTitle;

		File mFile = new File(strBaseName);
		File mFileDir = new File(mFile.getParent());

		File[] mFileList = mFileDir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				if (!file.isFile())
					return false;

				if (file.getAbsolutePath().compareToIgnoreCase(smifilelowcaseTitle) == 0) {
					return true;
				}

				return false;
			}
		});

		if (mFileList == null || mFileList.length < 1)
			return null;
		else
			return mFileList[0].getAbsolutePath();
	}
	
	/**
	 * Checks for a remote caption by opening a stream to the media URL with its extension
	 * replaced, so clip.mp4 becomes clip.smi. Any failure to open is logged and gives null.
	 */
	private static String findHttpFile(String strBaseName, String strIndexTitle) {
		boolean bFileExist = false;
		int index = strBaseName.lastIndexOf('.');
		if (index <= 0) {
			return null;
		}
		final String smiHttpTitle = strBaseName.substring(0, index) + strIndexTitle;
		InputStream is = null;
		try {
			is = new URL(smiHttpTitle).openStream();
			if (is != null) {
				bFileExist = true;
				is.close();
			}
		} catch (NullPointerException e) {
			Log.d(TAG, "findHttpFile fail : " + e.getMessage());
		} catch (MalformedURLException e) {
			Log.d(TAG, "findHttpFile fail : " + e.getMessage());
		} catch (IOException e) {
			Log.d(TAG, "findHttpFile fail : " + e.getMessage());
		}

		if (bFileExist) {
			return smiHttpTitle;
		} else {
			return null;
		}
	}
	
	/**
	 * Tries the extensions in a fixed order and returns the first caption found, so a .smi wins
	 * over an .srt of the same name. A null URL gives null.
	 */
	public static String getCaptionFile(String mediaUrl) {
		String strSrcFile = null;

		if (mediaUrl != null) {
			if (mediaUrl.startsWith("http")) {
				strSrcFile = findHttpFile(mediaUrl, ".smi");
				if (strSrcFile == null) {
					strSrcFile = findHttpFile(mediaUrl, ".smil");
				}
				if (strSrcFile == null) {
					strSrcFile = findHttpFile(mediaUrl, ".srt");
				}
				if (strSrcFile == null) {
					strSrcFile = findHttpFile(mediaUrl, ".sbv");
				}
				if (strSrcFile == null) {
				    strSrcFile = findHttpFile(mediaUrl, ".ass");
				}
				if (strSrcFile == null) {
				    strSrcFile = findHttpFile(mediaUrl, ".ssa");
				}
				if (strSrcFile == null) {
				    strSrcFile = findHttpFile(mediaUrl, ".ted");
				}

			} else {
				strSrcFile = findCaptionFile(mediaUrl, ".smi");
				if (strSrcFile == null) {
					strSrcFile = findCaptionFile(mediaUrl, ".smil");
				}
				if (strSrcFile == null) {
					strSrcFile = findCaptionFile(mediaUrl, ".srt");
				}
				if (strSrcFile == null) {
					strSrcFile = findCaptionFile(mediaUrl, ".sbv");
				}
				if (strSrcFile == null) {
				    strSrcFile = findCaptionFile(mediaUrl, ".ass");
				}
				if (strSrcFile == null) {
				    strSrcFile = findCaptionFile(mediaUrl, ".ssa");
				}
				if (strSrcFile == null) {
				    strSrcFile = findCaptionFile(mediaUrl, ".ted");				    
				}
			}
		}
		return strSrcFile;
	}

	/**
	 * Each call resets the type first, so a failed lookup leaves NONE. A null mediaUrl throws
	 * NullPointerException.
	 */
	public int isCaptionFileExist(String mediaUrl) {
		nCapType = CAPTION_TYPE_NONE;

		// For YouTube media the media URL itself is stored as the path, and parse hands it to the
		// YouTube parser.
		if (mediaUrl.toLowerCase().startsWith("vnd.youtube")) {
			mPath = mediaUrl;
			nCapType = checkYouTubeCaption(mediaUrl);
		} else if (mediaUrl.toLowerCase().startsWith("http")
				&& DownloadUrlParser.isYouTubeUrl(mediaUrl)) {
			mPath = mediaUrl;
			nCapType = checkYouTubeCaption(mediaUrl);
		} else {
			mPath = getCaptionFile(mediaUrl);
			if (mPath != null) {
				if (mPath.toLowerCase().endsWith(".smi") || mPath.toLowerCase().endsWith(".smil")) {
					nCapType = CAPTION_TYPE_SMI;
				} else if (mPath.toLowerCase().endsWith(".sbv")) {
				    nCapType = CAPTION_TYPE_SBV;
				} else if (mPath.toLowerCase().endsWith(".ass") || mPath.toLowerCase().endsWith(".ssa")) {
				    nCapType = CAPTION_TYPE_ASS;
				} else if (mPath.toLowerCase().endsWith(".ted")) {
				    nCapType = CAPTION_TYPE_TED;				    
				} else {
					// Only .srt reaches this branch, because getCaptionFile searches no other
					// extension.
					nCapType = CAPTION_TYPE_SRT;
				}
			}
		}

		return nCapType;
	}

	/**
	 * For a vnd.youtube URI, the video id is the scheme-specific part with any leading "//"
	 * removed; other YouTube URLs go to DownloadUrlParser. The type is YOUTUBE only when the
	 * caption list has at least one entry.
	 */
	private int checkYouTubeCaption(String youtubeFile) {
		String videoId = null;
		if (youtubeFile.toLowerCase().startsWith("vnd.youtube")) {
			Uri theURI = Uri.parse(youtubeFile);
			videoId = theURI.getEncodedSchemeSpecificPart();
			if (videoId.startsWith("//")) {
				videoId = videoId.replaceFirst("//", "");
			}
		} else {
			videoId = DownloadUrlParser.getVideoIDFromURL(youtubeFile);
		}

		if (videoId != null) {
			YoutubeCaption mCap = new YoutubeCaption(videoId);
			mCap.requestCaptionListInfo();
			ArrayList<YoutubeCaption.CaptionInfo> alist = mCap.getCapInfoList();
			if (alist != null && alist.size() > 0) {
				return CAPTION_TYPE_YOUTUBE;
			}
		}

		return CAPTION_TYPE_NONE;
	}

	/**
	 * Creates the parser for the stored type, parses mPath with it and returns the number of
	 * captions read.
	 */
	public int parse(int defCharset) {
		int nCount = 0;
		if (nCapType == CAPTION_TYPE_YOUTUBE) {
			mCpation = new YouTubeCaptionParser();
			if (mCpation != null) {
				nCount = mCpation.parse(mPath, defCharset);
			}
		} else if (nCapType == CAPTION_TYPE_SMI) {
			mCpation = new SmiParser();
			if (mCpation != null) {
				nCount = mCpation.parse(mPath, defCharset);
			}
		} else if (nCapType == CAPTION_TYPE_SBV) {
		    mCpation = new SbvParser();
		    if (mCpation != null) {
                nCount = mCpation.parse(mPath, defCharset);
            }
		} else if (nCapType == CAPTION_TYPE_ASS) {
		    mCpation = new AssParser();
		    if (mCpation != null) {
                nCount = mCpation.parse(mPath, defCharset);
            }
		} else if (nCapType == CAPTION_TYPE_TED) {
		    mCpation = new TedParser();
		    if (mCpation != null) {
		        nCount = mCpation.parse(mPath, defCharset);
		    }
		}

		//for another subtitle file
		if (nCapType != CAPTION_TYPE_YOUTUBE && nCount == 0) {
		    mCpation = new SrtParser();
		    if (mCpation != null) {
		        nCount = mCpation.parse(mPath, defCharset);
		    }
		    //try smi parser
		    if (nCount == 0) {
	            mCpation = new SmiParser();
	            if (mCpation != null) {
	                nCount = mCpation.parse(mPath, defCharset);
	            }
                    }
		}

		return nCount;
	}

	/**
	 * Drops the parser, so later queries return their empty defaults until parse runs again.
	 */
	public void clear() {
		if (mCpation != null) {
			mCpation = null;
		}
	}

	public int getClassCount() {
		if (mCpation != null)
			return mCpation.getClassCount();
		else
			return 0;
	}

	public String[] getClasses() {
		if (mCpation != null)
			return mCpation.getClasses();
		else
			return null;
	}

	public int getClassIndex() {
		if (mCpation != null)
			return mCpation.getClassIndex();
		else
			return -1;
	}

	public int setClass(String szClass) {
		if (mCpation != null)
			return mCpation.setClass(szClass);
		else
			return -1;
	}

	public void resetCaption() {
		if (mCpation != null)
			mCpation.resetCaption();
	}

	public int getCaptionIndex(long nPos) {
		if (mCpation != null)
			return mCpation.getCaptionIndex(nPos);
		return -1;		
	}
	
	public String getCaption() {
		if (mCpation != null)
			return mCpation.getCaption();
		else
			return null;
	}

	public String getCaption(int nPos) {
		if (mCpation != null)
			return mCpation.getCaption(nPos);
		else
			return null;
	}
	
	public CaptionItem getCaptionByIndex(int nPos) {
		if (mCpation != null)
			return mCpation.getCaptionByIndex(nPos);
		else
			return null;
    }
	
	public int getCount() {
		if (mCpation != null)
			return mCpation.getCount();
		else
			return 0;
	}

	public String getCaptionList(int nPos) {
		if (mCpation != null)
			return mCpation.getCaptionList(nPos);
		else
			return null;
	}
	/**
	 * Path found by the last isCaptionFileExist call: the media URL itself for YouTube, or null
	 * when nothing was found.
	 */
	public String getCaptionFile() {
		return mPath;
	}
}
