/*
 * Downloads a category document over HTTP, with an optional language query parameter, and streams
 * it through a namespace-aware XML pull parser. It builds a map from each category's term
 * attribute to its label. Only category elements that contain an assignable element are kept, and
 * two flags carry that state from a category's start tag to its end tag. Runtime errors during
 * parsing are logged, and the entries collected so far are returned.
 */
package com.zaldeno.movielist;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Categories {

	public static final String CATEGORY_ALL = "ALL";

	static private final String TAG = Categories.class.getSimpleName();
	static private final String YOUTUBECATEGORY = "http://gdata.youtube.com/schemas/2007/categories.cat";

	static public HashMap<String, String> executeGet(String hl)
			throws IOException, XmlPullParserException {

		HashMap<String, String> categories = new HashMap<String, String>();

		// A null hl leaves the query string off entirely. IOException and XmlPullParserException
		// reach the caller only after the stream is closed.
		String url = null;
		if (hl != null)
			url = YOUTUBECATEGORY + "?hl=" + hl;
		else
			url = YOUTUBECATEGORY;

		InputStream is = null;
		try {
			URL u = new URL(url);
			is = u.openStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is,
					"UTF-8"));

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);

			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(br);

			String term = null;

			// founded marks that the parser is inside a category. assignablefounded is set only
			// while founded is true, so an assignable element outside a category is ignored.
			boolean founded = false;
			boolean assignablefounded = false;

			String label = null;

			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					String element = xpp.getName();
					if (element.compareTo("category") == 0) {
						founded = true;
						// getAttributeValue returns null for an absent attribute, and HashMap
						// accepts null keys and values. A category without a term or label can
						// therefore store a null.
						term = xpp.getAttributeValue(null, "term");
						label = xpp.getAttributeValue(null, "label");
					} else if (element.compareTo("assignable") == 0) {
						if (founded)
							assignablefounded = true;
					}

				} else if (eventType == XmlPullParser.END_TAG) {
					String element = xpp.getName();
					if (element.compareTo("category") == 0) {
						// Example: a category with term A and label B that holds an assignable
						// child stores A to B. Without that child, nothing is stored. Both flags
						// are reset at each category end tag, so they never carry over to the next
						// category.
						if (founded == true && assignablefounded == true) {
							// this is a category
							categories.put(term, label);
						}
						founded = false;
						assignablefounded = false;
					}
				}
				eventType = xpp.next();
			}
		} catch (RuntimeException e) {
			Log.d(TAG, e.getMessage());
		} finally {
			// Runs on every path, including thrown exceptions.
			if (is != null)
				is.close();
		}

		return categories;
	}
}
