/*
 * Reads a JSON transcript from an http address or a local file path into the inherited caption
 * list, and returns how many caption entries that list holds. parse opens the source once to sniff
 * a byte order mark for the charset, then opens it again and walks the top-level object. It hands
 * the subtitle array to readSubtitleArray, which uses readCaptionArray to turn each caption object
 * into a start entry and a blank end entry. Each language block is tagged with a class index from
 * addClass, entries are shifted by the intro duration, and the list is sorted at the end.
 */
package com.zaldeno.htmlparser;

import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TedParser extends CaptionParser {
    private static final String TAG = "com.zaldeno.htmlparser.TedParser";
    /**
     * Offset in the same units as startTime, read from introDuration and added to every entry's
     * sync after reading; e.g. an intro of 11820 moves a caption at 1000 to 12820.
     */
    private long mIntroDuration;
    
    @Override
    public int parse(String address, int defCharset) {
        InputStream is = null;
        JsonReader reader = null;
        try {
            
            // Any address beginning with http is fetched as a URL, and everything else is treated
            // as a file path; a malformed URL becomes an IOException so the outer catch handles it
            // like any other read failure.
            if (address.startsWith("http")) {
                try {
                    URL url = new URL(address);
                    is = url.openStream();
                } catch (MalformedURLException e) {
                    throw new IOException();
                }
            } else {
                is = new FileInputStream(new File(address));
            }
            
            if (is == null) {
                throw new IOException();
            }
            
            // Only the first three bytes are sniffed, and the stream is closed right after, which
            // is why the source is opened a second time below for the real read.
            byte[] buffer = new byte[4];
            int charSetLen = 3;
            String charSet = null;
            
            // detect the charset from the byte order mark
            int count;
            try {
                count = is.read(buffer, 0, charSetLen);
            } finally {
                is.close();
            }
            // FF FE selects the charset name Unicode and EF BB BF selects UTF-8; a read shorter
            // than three bytes, or any other leading bytes, leaves charSet null so it falls to the
            // UTF-8 default.
            if (count >= charSetLen) {
                if (buffer[0] == (byte) 0xFF && buffer[1] == (byte) 0xFE) {
                    charSet = "Unicode";
                } else if (buffer[0] == (byte) 0xEF && buffer[1] == (byte) 0xBB && buffer[2] == (byte) 0xBF) {
                    charSet = "UTF-8";
                }
            }
            
            if (charSet == null) {
                charSet = "UTF-8"; // default
                Log.i("Page", "CharSet = " + charSet);
            }
            
            if (address.startsWith("http")) {
                try {
                    URL url = new URL(address);
                    is = url.openStream();
                } catch (MalformedURLException e) {
                    throw new IOException();
                }
            } else {
                is = new FileInputStream(new File(address));
            }
            
            if (is == null) {
                throw new IOException();
            }
            
            InputStreamReader isReader = new InputStreamReader(is, charSet);
            
            // Registered before the JSON is read, so it comes before every language class that
            // readSubtitleArray adds.
            addClass("ALL");
            
            reader = new JsonReader(isReader);
            try {
                reader.beginObject();
                while (reader.hasNext()) {
                    String key = reader.nextName();
                    // Top-level keys other than introDuration and a non-null subtitle are skipped
                    // whole, so unknown fields and a null subtitle do not break the walk.
                    if (key.equals("introDuration")) {
                        mIntroDuration = reader.nextLong();
                    } else if (key.equals("subtitle") && reader.peek() != JsonToken.NULL) {
                        readSubtitleArray(reader);
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
            } finally {
                reader.close();
            }
            
            if (mItems.size() > 0) {
                // The shift is applied only for a positive intro duration, and before sorting, so
                // the sort sees the shifted times.
                if (mIntroDuration > 0) {
                    for (int i = 0; i < mItems.size(); i++) {
                        CaptionItem lineItem = mItems.get(i);
                        lineItem.mSync += mIntroDuration;
                        mItems.set(i, lineItem);
                    }
                }
                
                Collections.sort(mItems);   
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A transcript that breaks off part way gives no captions.
            mItems.clear();
        } catch (OutOfMemoryError e) {
            // Running out of memory keeps whatever entries were already added and still returns
            // their count.
            e.printStackTrace();
        }
        
        return mItems.size();
    }
    
    /**
     * Each array element is one language object whose captions are tagged with the index addClass
     * returns for langDisplayName, or 0 when the name is missing, then appended to mItems. A
     * language with a missing or empty caption list adds nothing and registers no class.
     */
    public void readSubtitleArray(JsonReader reader) throws IOException {
        reader.beginArray();

        while (reader.hasNext()) {
            // read lang object
            String langTitle = null;
            List<CaptionItem> captions = null;
            
            reader.beginObject();
            while (reader.hasNext()) {
                String key = reader.nextName();
                if (key.equals("lang")) {
                    // The language code is consumed only to advance the reader; the display name
                    // alone decides the class.
                    reader.nextString();
                } else if (key.equals("langDisplayName")) {
                    langTitle = reader.nextString();
                } else if (key.equals("captions") && reader.peek() != JsonToken.NULL) {
                    captions = readCaptionArray(reader);
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            
            if (captions != null && captions.size() > 0) {
                int langIndex = 0;
                if (langTitle != null) {
                    langIndex = addClass(langTitle);
                } 
                
                for (int i = 0; i < captions.size(); i++) {
                    CaptionItem captionItem = captions.get(i);  
                    captionItem.mClass = langIndex;
                    mItems.add(captionItem);
                }
            }
        }
        
        reader.endArray();
    }
    
    /**
     * Turns each caption object into two entries: one at startTime carrying the content, and one
     * at startTime + duration with an empty caption. For example, startTime 1000 and duration 2500
     * give entries at 1000 and 3500. Objects whose content is missing or empty are dropped.
     */
    public List<CaptionItem> readCaptionArray(JsonReader reader) throws IOException {
        List<CaptionItem> captions = new ArrayList<CaptionItem>();
        
        reader.beginArray();
        
        // Declared outside the loop, so an object lacking startTime or duration reuses the value
        // from the previous object.
        long startTime = 0;
        long duration = 0;
        
        while (reader.hasNext()) {
            CaptionItem startItem = new CaptionItem();
            CaptionItem endItem = new CaptionItem();
            
            reader.beginObject();
            while (reader.hasNext()) {
                String key = reader.nextName();
                if (key.equals("startTime")) {
                    startTime = reader.nextLong();
                } else if (key.equals("duration")) {
                    duration = reader.nextLong();
                } else if (key.equals("content")) {
                    startItem.mCaption = reader.nextString();
                } else if (key.equals("startOfParagraph")) {
                    // Read only to advance the reader; paragraph starts have no effect on the
                    // entries.
                    reader.nextBoolean();
                } else {
                    reader.skipValue();         
                }
            }
            reader.endObject();
            
            if (startItem.mCaption != null && startItem.mCaption.length() > 0) {
                startItem.mSync  = startTime;
                endItem.mSync =  startTime + duration;
                endItem.mCaption = "";
                
                captions.add(startItem);
                captions.add(endItem);
            }
        }
        
        reader.endArray();  
        
        return captions;
    }
    
    /**
     * Converts an h:m:s,ms string to milliseconds; e.g. 01:02:03,450 gives 3600000 + 120000 + 3000
     * + 450 = 3723450. Fields are taken from the left, so 5 alone means five hours, and the part
     * after the comma is read as a plain number, so ,45 adds 45 rather than 450. Any non-numeric
     * part, including an empty string, returns -1.
     */
    private long getTime(String textTime) {
        long time = -1;
        
        try {
            String[] tes = textTime.trim().split(":");
            // String.split drops trailing empty strings, so input made only of colons yields no
            // fields and returns -1.
            if (tes.length == 0) return time;
            
            long hours = 0;
            if (tes.length >= 1) {
                hours = Long.parseLong(tes[0]);
            }
            
            long mins = 0;
            if (tes.length >= 2) {
                mins = Long.parseLong(tes[1]);
            }
            
            long secs = 0;
            long millis = 0;    // 밀리
            if (tes.length >= 3) {
                String[] subTimes = tes[2].split(",");
                if (subTimes.length >= 1) {
                    secs = Long.parseLong(subTimes[0]);
                }
                if (subTimes.length >= 2) {
                     millis = Long.parseLong(subTimes[1]);   
                }
            }
            
            time = millis + secs * 1000 + mins * 60 * 1000 + hours * 60 * 60 * 1000;
        } catch (NumberFormatException e) {
        }
        
        return time;
    }
}
