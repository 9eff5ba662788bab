/* Stand-in for YouTube's servers, which can't be reached here: one HTTP server on 127.0.0.1:80 answering
 * Data API v3 (search, videos), video.google.com/timedtext, the gdata categories document,
 * get_video_info, thumbnails and stream files, each computed from the catalogue stubs/youtube/catalogue.txt. */
package com.zaldeno.stubs;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.youtube.model.PageInfo;
import com.google.api.services.youtube.model.ResourceId;
import com.google.api.services.youtube.model.SearchListResponse;
import com.google.api.services.youtube.model.SearchResult;
import com.google.api.services.youtube.model.SearchResultSnippet;
import com.google.api.services.youtube.model.Thumbnail;
import com.google.api.services.youtube.model.ThumbnailDetails;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoContentDetails;
import com.google.api.services.youtube.model.VideoListResponse;
import com.google.api.services.youtube.model.VideoSnippet;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

public class YouTubeStandIn {
	private static final File DIR = new File("stubs/youtube");
	private static final String STARTED = "youtube.standin.started";

	private static final Map<String, String[]> sCategories = new LinkedHashMap<String, String[]>();
	private static final Map<String, String> sChannels = new HashMap<String, String>();
	private static final List<Item> sVideos = new ArrayList<Item>();

	private static class Item {
		String[] f; // video|id|channel|category|published|duration|regions|thumb|title
		List<String[]> streams = new ArrayList<String[]>();
		List<String[]> tracks = new ArrayList<String[]>();
		Map<String[], List<String[]>> lines = new HashMap<String[], List<String[]>>();
	}

	/** Starts the server once per JVM (the flag is a system property, so sandboxed class loaders share it). */
	public static synchronized void start() {
		if (Boolean.getBoolean(STARTED))
			return;
		try {
			load();
			HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
			server.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "YouTubeStandIn");
				t.setDaemon(true);
				return t;
			}));
			server.createContext("/", YouTubeStandIn::serve);
			server.start();
			System.setProperty(STARTED, "true");
		} catch (IOException e) {
			throw new IllegalStateException("YouTube stand-in", e);
		}
	}

	private static void load() throws IOException {
		Item item = null;
		String[] track = null;
		for (String line : Files.readAllLines(new File(DIR, "catalogue.txt").toPath(), StandardCharsets.UTF_8)) {
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			String[] f = line.split("\\|", -1);
			switch (f[0]) {
			case "category": sCategories.put(f[1], f); break;
			case "channel": sChannels.put(f[1], f[2]); break;
			case "video": item = new Item(); item.f = f; sVideos.add(item); break;
			case "stream": item.streams.add(f); break;
			case "track": track = f; item.tracks.add(f); item.lines.put(f, new ArrayList<String[]>()); break;
			case "line": item.lines.get(track).add(f); break;
			default: throw new IOException("catalogue: " + line);
			}
		}
	}

	private static void serve(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = new HashMap<String, String>();
			String raw = ex.getRequestURI().getRawQuery();
			if (raw != null)
				for (String p : raw.split("&")) {
					int i = p.indexOf('=');
					if (i > 0)
						q.put(decode(p.substring(0, i)), decode(p.substring(i + 1)));
				}
			String host = "http://" + ex.getRequestHeaders().getFirst("Host");
			// No branch reads the key parameter, whereas the Data API refuses requests that lack a
			// valid key.
			if (path.equals("/youtube/v3/search"))
				json(ex, search(q, host));
			else if (path.equals("/youtube/v3/videos"))
				json(ex, videos(q, host));
			else if (path.equals("/timedtext"))
				timedText(ex, q);
			else if (path.equals("/schemas/2007/categories.cat"))
				categoriesDocument(ex, q);
			else if (path.equals("/get_video_info"))
				videoInfo(ex, q, host);
			else if (path.startsWith("/vi/") && find(path.split("/")[2]) != null)
				file(ex, find(path.split("/")[2]).f[7], "image/png");
			else if (path.equals("/videoplayback"))
				stream(ex, q);
			else
				send(ex, 404, "text/plain", "not found");
		} catch (IllegalArgumentException e) {
			// The error body holds only code and message, without the errors array that the Data
			// API adds.
			send(ex, 400, "application/json", "{\"error\":{\"code\":400,\"message\":\"" + e.getMessage() + "\"}}");
		} catch (RuntimeException e) {
			send(ex, 500, "text/plain", e.toString());
		} finally {
			ex.close();
		}
	}

	private static SearchListResponse search(Map<String, String> q, String host) {
		Item related = find(q.get("relatedToVideoId"));
		List<Item> found = new ArrayList<Item>();
		for (Item v : sVideos) {
			// A video matches only if every word occurs in its title or channel title. Results
			// keep catalogue order whatever order parameter is given, where the Data API ranks
			// them by relevance by default.
			if (q.get("q") != null && !hasWords(v, q.get("q")))
				continue;
			if (q.get("channelId") != null && !v.f[2].equals(q.get("channelId")))
				continue;
			// Related videos are the other catalogue videos of the same category, in catalogue
			// order.
			if (q.get("relatedToVideoId") != null && (related == null || related == v || !related.f[3].equals(v.f[3])))
				continue;
			if (q.get("videoCategoryId") != null && !v.f[3].equals(q.get("videoCategoryId")))
				continue;
			found.add(v);
		}
		SearchListResponse r = new SearchListResponse().setKind("youtube#searchListResponse");
		List<SearchResult> items = new ArrayList<SearchResult>();
		// Only videos are returned, and no type filter is read, while the Data API also returns
		// channels and playlists unless type=video is given.
		for (Item v : page(found, q, r))
			items.add(new SearchResult().setKind("youtube#searchResult")
					.setId(new ResourceId().setKind("youtube#video").setVideoId(v.f[1]))
					.setSnippet(new SearchResultSnippet().setPublishedAt(DateTime.parseRfc3339(v.f[4]))
							.setChannelId(v.f[2]).setChannelTitle(sChannels.get(v.f[2])).setTitle(v.f[8])
							.setThumbnails(thumbnails(v, host))));
		return r.setItems(items);
	}

	private static VideoListResponse videos(Map<String, String> q, String host) {
		String ids = q.get("id");
		if (ids == null && !"mostPopular".equals(q.get("chart")))
			throw new IllegalArgumentException("chart: " + q.get("chart"));
		String region = q.get("regionCode");
		List<Item> found = new ArrayList<Item>();
		for (Item v : sVideos) {
			if (ids != null && !Arrays.asList(ids.split(",")).contains(v.f[1]))
				continue;
			if (region != null && !region.isEmpty() && !Arrays.asList(v.f[6].split(",")).contains(region))
				continue;
			found.add(v);
		}
		VideoListResponse r = new VideoListResponse().setKind("youtube#videoListResponse");
		List<Video> items = new ArrayList<Video>();
		for (Item v : page(found, q, r))
			items.add(new Video().setKind("youtube#video").setId(v.f[1])
					.setSnippet(new VideoSnippet().setPublishedAt(DateTime.parseRfc3339(v.f[4]))
							.setChannelId(v.f[2]).setChannelTitle(sChannels.get(v.f[2])).setTitle(v.f[8])
							.setCategoryId(v.f[3]).setThumbnails(thumbnails(v, host)))
					.setContentDetails(new VideoContentDetails().setDuration(v.f[5])));
		return r.setItems(items);
	}

	/** One page of maxResults (default 5) from the offset that pageToken names, with pageInfo and the tokens. */
	private static List<Item> page(List<Item> all, Map<String, String> q, GenericJson r) {
		int max = q.get("maxResults") != null ? Integer.parseInt(q.get("maxResults")) : 5;
		String token = q.get("pageToken");
		if (max < 0 || max > 50 || token != null && !token.matches("p\\d+"))
			throw new IllegalArgumentException("invalid maxResults or pageToken");
		// Page tokens are p followed by an offset, and only nextPageToken is ever set; the Data
		// API uses opaque tokens and also sets prevPageToken.
		int from = Math.min(all.size(), token != null ? Integer.parseInt(token.substring(1)) : 0);
		int to = Math.min(all.size(), from + max);
		if (to < all.size())
			r.set("nextPageToken", "p" + to);
		r.set("pageInfo", new PageInfo().setTotalResults(all.size()).setResultsPerPage(max));
		return all.subList(from, to);
	}

	private static ThumbnailDetails thumbnails(Item v, String host) {
		return new ThumbnailDetails().setDefault(new Thumbnail().setUrl(host + "/vi/" + v.f[1] + "/default.png"));
	}

	private static boolean hasWords(Item v, String words) {
		String text = (v.f[8] + " " + sChannels.get(v.f[2])).toLowerCase(Locale.US);
		for (String w : words.toLowerCase(Locale.US).split("\\s+"))
			if (!w.isEmpty() && !text.contains(w))
				return false;
		return true;
	}

	private static void timedText(HttpExchange ex, Map<String, String> q) throws IOException {
		Item v = find(q.get("v"));
		if (v == null) {
			send(ex, 404, "text/plain", "no video");
			return;
		}
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\" ?>");
		if ("list".equals(q.get("type"))) {
			sb.append("<transcript_list docid=\"").append(v.f[1]).append("\">");
			for (int i = 0; i < v.tracks.size(); i++) {
				String[] t = v.tracks.get(i);
				sb.append("<track id=\"").append(i).append("\" name=\"").append(xml(t[5])).append("\" lang_code=\"")
						.append(t[1]).append("\" lang_original=\"").append(xml(t[2])).append("\" lang_translated=\"")
						.append(xml(t[3])).append("\"").append("true".equals(t[4]) ? " lang_default=\"true\"" : "")
						.append("/>");
			}
			send(ex, 200, "text/xml; charset=utf-8", sb.append("</transcript_list>").toString());
			return;
		}
		String name = q.get("name") != null ? q.get("name") : "";
		for (String[] t : v.tracks)
			if (t[1].equals(q.get("lang")) && t[5].equals(name)) {
				sb.append("<transcript>");
				for (String[] l : v.lines.get(t))
					sb.append("<text start=\"").append(l[1]).append("\" dur=\"").append(l[2]).append("\">")
							.append(xml(l[3])).append("</text>");
				send(ex, 200, "text/xml; charset=utf-8", sb.append("</transcript>").toString());
				return;
			}
		send(ex, 404, "text/plain", "no track");
	}

	private static void categoriesDocument(HttpExchange ex, Map<String, String> q) throws IOException {
		String lang = q.get("hl") != null ? q.get("hl") : "en-US";
		StringBuilder sb = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?>"
				+ "<app:categories xmlns:app='http://www.w3.org/2007/app' xmlns:atom='http://www.w3.org/2005/Atom'"
				+ " xmlns:yt='http://gdata.youtube.com/schemas/2007' fixed='yes'"
				+ " scheme='http://gdata.youtube.com/schemas/2007/categories.cat'>");
		for (String[] c : sCategories.values())
			sb.append("<atom:category term='").append(c[1]).append("' label='").append(xml(c[3]))
					.append("' xml:lang='").append(xml(lang)).append("'>")
					.append("yes".equals(c[2]) ? "<yt:assignable/>" : "").append("</atom:category>");
		send(ex, 200, "application/atomcat+xml; charset=UTF-8", sb.append("</app:categories>").toString());
	}

	/** get_video_info: the form-encoded document with the video's streams, each entry itself form-encoded. */
	private static void videoInfo(HttpExchange ex, Map<String, String> q, String host) throws IOException {
		Item v = find(q.get("video_id"));
		String type = "application/x-www-form-urlencoded";
		if (v == null) {
			send(ex, 200, type, "status=fail&errorcode=100&reason=" + encode("This video is unavailable."));
			return;
		}
		List<String> entries = new ArrayList<String>();
		for (String[] s : v.streams)
			entries.add("itag=" + s[1] + "&url=" + encode(host + "/videoplayback?id=" + v.f[1] + "&itag=" + s[1])
					+ "&quality=" + s[2] + "&type=" + encode(s[3]) + "&size=" + s[4]
					+ (s.length > 6 && "3d".equals(s[6]) ? "&stereo3d=1" : ""));
		send(ex, 200, type, "status=ok&title=" + encode(v.f[8]) + "&url_encoded_fmt_stream_map="
				+ encode(String.join(",", entries)));
	}

	private static void stream(HttpExchange ex, Map<String, String> q) throws IOException {
		Item v = find(q.get("id"));
		if (v != null)
			for (String[] s : v.streams)
				if (s[1].equals(q.get("itag"))) {
					file(ex, s[5], s[3]);
					return;
				}
		send(ex, 404, "text/plain", "no stream");
	}

	private static Item find(String id) {
		for (Item v : sVideos)
			if (v.f[1].equals(id))
				return v;
		return null;
	}

	private static void json(HttpExchange ex, GenericJson body) throws IOException {
		send(ex, 200, "application/json; charset=UTF-8", JacksonFactory.getDefaultInstance().toString(body));
	}

	private static void file(HttpExchange ex, String name, String type) throws IOException {
		send(ex, 200, type, Files.readAllBytes(new File(DIR, name).toPath()));
	}

	private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}

	private static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;");
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
