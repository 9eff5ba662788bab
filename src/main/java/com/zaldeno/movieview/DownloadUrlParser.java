package com.zaldeno.movieview;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Tells YouTube video addresses apart and takes the video id out of them; ParseDownloadURL reads
 * a video's title and stream addresses from its video-info document.
 */
public class DownloadUrlParser {
	public static class YouTubePlayInfo {
		public String title;
		public List<YouTubePlayUrl> urlList = new ArrayList<YouTubePlayUrl>();
	}

	public static class YouTubePlayUrl {
		public String url;
		/** the label the resolution dialog shows, e.g. "hd720 1280x720 video/mp4" */
		public String resolution;
		/** width times height, compared with the last chosen one */
		public int widthXheight;
		public boolean b3D;
	}

	/**
	 * Reads the video-info document of the url's video: its title and one YouTubePlayUrl per entry
	 * of its stream map, in the document's order. Null when the url has no video id, the status
	 * is not ok or no stream has a url.
	 */
	public static YouTubePlayInfo ParseDownloadURL(String url) throws IOException {
		String id = getVideoIDFromURL(url);
		if (id == null)
			return null;
		// A system property can point the request at another host, e.g. a test server.
		String root = System.getProperty("youtube.info.root", "http://www.youtube.com");
		HttpURLConnection conn = (HttpURLConnection) new URL(root + "/get_video_info?video_id="
				+ Uri.encode(id)).openConnection();
		HashMap<String, String> info;
		try {
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			// read returns -1 at the end of the stream, which ends the loop.
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			in.close();
			// The document is form-encoded: key=value pairs joined by '&', with values
			// URL-encoded.
			info = parseForm(out.toString("UTF-8"));
		} finally {
			conn.disconnect();
		}
		if (!"ok".equals(info.get("status")))
			return null;

		YouTubePlayInfo playInfo = new YouTubePlayInfo();
		playInfo.title = info.get("title");
		String map = info.get("url_encoded_fmt_stream_map");
		if (map == null)
			return null;
		// The map is a comma-separated list whose entries are form-encoded themselves, so each
		// entry is parsed again. Entries without a url are skipped.
		for (String entry : map.split(",")) {
			HashMap<String, String> stream = parseForm(entry);
			if (stream.get("url") == null)
				continue;
			YouTubePlayUrl playUrl = new YouTubePlayUrl();
			playUrl.url = stream.get("url");
			playUrl.b3D = "1".equals(stream.get("stereo3d"));
			String size = stream.get("size");
			String label = stream.get("quality");
			if (size != null) {
				String[] wh = size.split("x");
				if (wh.length == 2)
					playUrl.widthXheight = Integer.parseInt(wh[0].trim()) * Integer.parseInt(wh[1].trim());
				label = label + " " + size;
			}
			if (stream.get("type") != null)
				label = label + " " + stream.get("type").split(";")[0];
			if (playUrl.b3D)
				label = label + " 3D";
			playUrl.resolution = label;
			playInfo.urlList.add(playUrl);
		}
		return playInfo.urlList.isEmpty() ? null : playInfo;
	}

	private static HashMap<String, String> parseForm(String form) throws IOException {
		HashMap<String, String> values = new HashMap<String, String>();
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			// eq > 0 skips pairs with no '=' or an empty key. The value runs from the first '=',
			// so it may itself contain '='.
			if (eq > 0)
				values.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
						URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return values;
	}
	/**
	 * A YouTube address is one that a video id can be taken from.
	 */
	public static boolean isYouTubeUrl(String url) {
		// Accepts exactly the forms getVideoIDFromURL understands.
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
			// Scheme and host are compared without case, but the path segments "embed" and "v"
			// must be lower case.
			host = host.toLowerCase();
			List<String> segments = uri.getPathSegments();

			if (host.equals("youtu.be")) {
				if (segments.size() > 0) {
					id = segments.get(0);
				}
			} else if (host.equals("youtube.com") || host.endsWith(".youtube.com")) {
				// A v parameter wins over an embed/ or v/ path.
				id = uri.getQueryParameter("v");
				if (id == null && segments.size() > 1
						&& (segments.get(0).equals("embed") || segments.get(0).equals("v"))) {
					id = segments.get(1);
				}
			}
		}

		// An empty id counts as none, e.g. "vnd.youtube:" or "watch?v=".
		if (id != null && id.length() == 0) {
			id = null;
		}
		return id;
	}
}
