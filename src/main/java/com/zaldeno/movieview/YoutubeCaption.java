/*
 * Fetches caption data for one video over HTTP from a timed-text service and parses each XML
 * response with DOM. A YoutubeCaption is built with a video ID. requestCaptionListInfo then
 * fetches that video's track list and appends one CaptionInfo per track element to a list that
 * getCapInfoList exposes. getCaption requests a single track by its language code and name, and
 * reads each text element's start and duration in milliseconds through timeToMs. Both requests go
 * through getDocument, which returns null instead of throwing when a request fails.
 */
package com.zaldeno.movieview;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class YoutubeCaption {
	private static final String TAG = YoutubeCaption.class.getSimpleName();
	/**
	 * Entries accumulate across calls to requestCaptionListInfo, and nothing here clears the list.
	 */
	private ArrayList<CaptionInfo> mCapInfoList;
	private String mVideoID;
	private static final String CONSTANT_TRUE= "true";
	public static final String YOUTUBE_CAPTION_URL ="http://video.google.com/timedtext";

	public ArrayList<CaptionInfo> getCapInfoList() {
		return mCapInfoList;
	}

	public YoutubeCaption(String videoId){
		mVideoID = videoId;
		mCapInfoList = new ArrayList<CaptionInfo>();
	}
	
	/**
	 * If httpClient is null, a DefaultHttpClient is created for this single request and shut down
	 * afterwards; a client passed in is left open. The result is null when the status is not 200,
	 * or when the request or the parse throws, since exceptions are logged rather than rethrown.
	 */
	public static Document getDocument(HttpClient httpClient, String urlToRequest) {
		Document document=null;
		DefaultHttpClient newClient = null;
		try {
			HttpResponse response;
			if (httpClient == null) {
				newClient = new DefaultHttpClient();
				response = newClient.execute(
						new HttpGet(urlToRequest));				
			} else {
				response = httpClient.execute(new HttpGet(urlToRequest));				
			}
			int status = response.getStatusLine().getStatusCode();
			Log.d(TAG, "getDocument : " + status);
			if (status==HttpStatus.SC_OK) {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.
                newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				InputStream response_stream = response.getEntity().getContent();
				// Parsing runs inside the try block, so the stream is read in full before the
				// finally block shuts down a client created here.
				document = db.parse(response_stream);	

			} 
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {
			// A client made here is shut down, which closes its connection and the response.
			if (newClient != null) newClient.getConnectionManager().shutdown();
		}
		return document;
	}

	
	public void requestCaptionListInfo(){
		try {
			if (mVideoID==null){
				return;
			}
			// The video ID is joined into the query string without URL encoding.
			Document doc = getDocument(null, YOUTUBE_CAPTION_URL +"?v="
					+ mVideoID + "&type=list");						
			
			if (doc!=null) {
				NodeList trancript_list = doc.getElementsByTagName("transcript_list");
				if (trancript_list!=null) {
					// Only the first transcript_list element is read, and item(0) returns null
					// when there is none, which the next check handles.
					Element transcript = (Element) trancript_list.item(0);
					if (transcript!=null) {
						NodeList track_lst = transcript.getElementsByTagName("track");
						if (track_lst!=null) {
							for (int i=0; i<track_lst.getLength(); i++) {
								Node track = track_lst.item(i);
								if (track!=null) {
									// A track whose attributes are missing still produces an
									// entry, with those fields left null and lang_default left
									// false.
									CaptionInfo ci = new CaptionInfo();
									NamedNodeMap attr = track.getAttributes();
									if (attr != null) {
										String id, name, lang_code, lang_original,lang_translated;
										Node id_attr = attr.getNamedItem("id");
										if (id_attr!=null) {
											id = id_attr.getNodeValue();
											ci.id = id;
										}
										Node name_attr = attr.getNamedItem("name");
										if (name_attr!=null) {
											name = name_attr.getNodeValue();
											ci.name = name;
										}
										Node lang_code_attr = attr.getNamedItem("lang_code");
										if (lang_code_attr!=null) {
											lang_code = lang_code_attr.getNodeValue();
											ci.lang_code = lang_code;
										}
										Node lang_original_attr = attr.getNamedItem("lang_original");
										if (lang_original_attr!=null) {
											lang_original = lang_original_attr.getNodeValue();
											ci.lang_original = lang_original;
										}
										Node lang_translated_attr = attr.getNamedItem("lang_translated");
										if (lang_translated_attr!=null) {
											lang_translated = lang_translated_attr.getNodeValue();
											ci.lang_translated = lang_translated;
										}
										Node lang_default_attr = attr.getNamedItem("lang_default");
										if (lang_default_attr!=null) {
											String lang_default = lang_default_attr.getNodeValue();
											// The comparison ignores case, so "true" and "TRUE"
											// both give true, and any other value, such as "1",
											// gives false.
											if (CONSTANT_TRUE.equalsIgnoreCase(lang_default)) {
												ci.lang_default = true;
											} else {
												ci.lang_default = false;
											}
										}
										mCapInfoList.add(ci);
									}
								}
							}
						}
					}
				}
			}
			
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}
	
	public void getCaption(String videoId, CaptionInfo capInfo){
		if (videoId==null || capInfo == null){
			return;
		}
		// Only the name is passed through URLEncoder.encode; the language code is appended as it
		// stands.
		Document doc = getDocument(null, YOUTUBE_CAPTION_URL +"?v="
				+ videoId + "&lang=" + capInfo.lang_code + "&name=" + URLEncoder.encode(capInfo.name));
		
		if (doc!=null) {
			NodeList transcript_list = doc.getElementsByTagName("transcript");
			if (transcript_list!=null) {
				Element transcript = (Element) transcript_list.item(0);
				if (transcript!=null) {
					
					NodeList	text_list = transcript.getElementsByTagName("text");
					if (text_list!=null) {
						for (int i=0; i<text_list.getLength(); i++) {
							Node textNode = text_list.item(i);
							if (textNode!=null) {
								NamedNodeMap attrs = textNode.getAttributes();
								if (attrs!=null) {
									Node 	sAttr = attrs.getNamedItem("start");
									// A missing start or dur attribute leaves the value at 0.
									long start=0; 
									if (sAttr!=null) {
										start = timeToMs(sAttr.getNodeValue());
									}
									Node 	dAttr = attrs.getNamedItem("dur");
									long duration=0; 
									if (dAttr!=null) {
										duration = timeToMs(dAttr.getNodeValue());
									}	
								}									
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Converts a seconds string to milliseconds, truncating toward zero: "1.5" gives 1500, and
	 * "2.0004" gives 2000.4, which becomes 2000. A string that cannot be parsed as a number is
	 * logged and gives 0.
	 */
	public static long timeToMs(String time) {
		double temp;
		try {
			temp = Double.parseDouble(time) * 1000;
		} catch (NumberFormatException e) {
			Log.d(TAG, e.toString());
			temp = 0;
		}
		return (long) temp;
	}
	
	/**
	 * The class is inner and non-static, so each instance needs an enclosing YoutubeCaption;
	 * requestCaptionListInfo creates them that way.
	 */
	public class CaptionInfo {
		public String id;
		public String name;
		public String lang_code;
		public String lang_original;
		public String lang_translated;
		public boolean lang_default;		
	} 
}
