/*
 * Fetches every caption track listed for a YouTube video, merges them into the inherited caption
 * list, and returns its size. parse extracts the video id, asks YoutubeCaption for the track list,
 * registers an ALL class, calls getCaption once per track, and sorts the combined entries at the
 * end. getCaption downloads one track's XML transcript. It adds a start entry for each text
 * element, plus a blank entry where a gap follows a line, all tagged with that track's class
 * index.
 */
package com.zaldeno.htmlparser;

import android.net.Uri;

import com.zaldeno.movieview.DownloadUrlParser;
import com.zaldeno.movieview.YoutubeCaption;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class YouTubeCaptionParser extends CaptionParser {
    private static final String TAG = "YouTubeCaptionParser";
    
    public int parse(String videoUrl, int defCharset) {        
        String videoId = null;
        // A vnd.youtube URI carries the id as its scheme-specific part, e.g. vnd.youtube:abc123
        // gives abc123; other addresses go through DownloadUrlParser.
        if (videoUrl.toLowerCase().startsWith("vnd.youtube")) {
            Uri videoUri = Uri.parse(videoUrl);
            videoId = videoUri.getEncodedSchemeSpecificPart();  
        } else {
            videoId = DownloadUrlParser.getVideoIDFromURL(videoUrl);
        }
        
        if (videoId != null) {
            YoutubeCaption youtubeCaption = new YoutubeCaption(videoId);
            youtubeCaption.requestCaptionListInfo();
            ArrayList<YoutubeCaption.CaptionInfo> captionInfos = youtubeCaption.getCapInfoList();
            // Without a track list, no class is registered and no entries are added.
            if (captionInfos != null) {
                addClass("ALL");
                for (int i = 0; i < captionInfos.size(); i++) {
                    getCaption(videoId, captionInfos.get(i));
                }
                
                if (mItems.size() > 0) {
                    Collections.sort(mItems);   
                }
            }
        }
        
        return mItems.size();
    }
    
    public void getCaption(String videoId, YoutubeCaption.CaptionInfo captionInfo) {
        if (videoId == null || captionInfo == null) {
            return;
        }
        
        // The track is picked by its language code and its URL-encoded name, passed as query
        // parameters.
        String captionUrl = YoutubeCaption.YOUTUBE_CAPTION_URL + "?v=" 
        + videoId + "&lang=" + captionInfo.lang_code+"&name="+URLEncoder.encode(captionInfo.name);
        
        Document doc = YoutubeCaption.getDocument(null, captionUrl);
        if (doc != null) {   
            // Every entry from this track is tagged with the class index returned for its
            // translated language name; the class is registered even if the transcript element
            // turns out to be missing.
            int captionIndex =  addClass(captionInfo.lang_translated);
            
            NodeList rootList = doc.getElementsByTagName("transcript");   //기본노드인 transcript 서쳐함
            if(rootList == null) 
                return;
            Element rootElement = (Element) rootList.item(0);
            if(rootElement == null)
                return;
            
         
            long startTime;
            long duration;
            
            CaptionItem endLineItem = null;
            
            NodeList textList = rootElement.getElementsByTagName("text");
            if (textList != null) {
                for (int i = 0; i < textList.getLength(); i++) {
                    // Reset for each element, so a missing start or dur attribute counts as 0
                    // rather than the previous element's value.
                    startTime = 0;
                    duration = 0;
                    
                    org.w3c.dom.Node textNode = textList.item(i);
                    if (textNode == null) continue;
                    
                    NamedNodeMap attrMap =  textNode.getAttributes();
                    if (attrMap != null) {
                        org.w3c.dom.Node attrNode = null;
                        
                        attrNode = attrMap.getNamedItem("start");
                        if (attrNode != null) {
                            startTime = YoutubeCaption.timeToMs(attrNode.getNodeValue());
                        }
                        attrNode = attrMap.getNamedItem("dur");
                        if (attrNode != null) {
                            duration = YoutubeCaption.timeToMs(attrNode.getNodeValue());
                        }
                    }
                
                    // close the previous line only if there is a gap before this one
                    if (endLineItem != null && endLineItem.mSync < startTime) {
                        endLineItem.mCaption = "";
                        mItems.add(endLineItem);
                    }
                    
                    // The end entry for this line is held back until the next element shows
                    // whether a gap follows. For example, a line at 1000 lasting 2000 ends at
                    // 3000; a next line at 3000 adds no blank, while one at 4000 first adds the
                    // blank at 3000.
                    endLineItem = new CaptionItem();
                    endLineItem.mSync = startTime + duration;
                    endLineItem.mClass = captionIndex;
                    
                    // YouTube may send empty caption CaptionItem. 
                    CaptionItem startLineItem = new CaptionItem();
                    startLineItem.mSync = startTime;
                    startLineItem.mClass = captionIndex;
                    
                    // A text element with no child node still produces an entry, with an empty
                    // caption.
                    if (textNode.getFirstChild() != null) {
                        startLineItem.mCaption =  textNode.getFirstChild().getNodeValue();
                    } else {
                        startLineItem.mCaption = "";
                    }
                    
                    mItems.add(startLineItem);
                }
            }
        }
    }
}
