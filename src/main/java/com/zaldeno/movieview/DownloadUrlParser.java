package com.zaldeno.movieview;

import android.net.Uri;

import java.util.List;

/**
 * Tells YouTube video addresses apart and takes the video id out of them.
 */
public class DownloadUrlParser {
	/**
	 * A YouTube address is one that a video id can be taken from.
	 */
	public static boolean isYouTubeUrl(String url) {
		return getVideoIDFromURL(url) != null;
	}

	public static boolean isYouTubeUrl(Uri uri) {
		return uri != null && isYouTubeUrl(uri.toString());
	}

	/**
	 * Returns the video id of "vnd.youtube:<id>", "vnd.youtube://<id>", or a youtube.com or
	 * youtu.be address of the forms watch?v=<id>, youtu.be/<id>, embed/<id> and v/<id>; null when
	 * there is none.
	 */
	public static String getVideoIDFromURL(String url) {
		if (url == null) {
			return null;
		}

		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		String host = uri.getHost();
		String id = null;

		if ("vnd.youtube".equalsIgnoreCase(scheme)) {
			id = uri.getEncodedSchemeSpecificPart();
			if (id != null && id.startsWith("//")) {
				id = id.substring(2);
			}
		} else if (host != null) {
			host = host.toLowerCase();
			List<String> segments = uri.getPathSegments();

			if (host.equals("youtu.be")) {
				if (segments.size() > 0) {
					id = segments.get(0);
				}
			} else if (host.equals("youtube.com") || host.endsWith(".youtube.com")) {
				id = uri.getQueryParameter("v");
				if (id == null && segments.size() > 1
						&& (segments.get(0).equals("embed") || segments.get(0).equals("v"))) {
					id = segments.get(1);
				}
			}
		}

		if (id != null && id.length() == 0) {
			id = null;
		}
		return id;
	}
}
