/*
 * Stand-in for the video sites (www.youtube.com, www.dailymotion.com, www.xvideos.com, xhamster.com)
 * and the update server (updates.example) that the app talks to on port 80. It is not any of those
 * services: it serves search pages, result pages, thumbnails and video files made from
 * stubs/catalogue.tsv, in the markup that the app's VideoSearch and utils read, and answers the
 * update check from a setting. stubs/hosts points those names at 127.0.0.1.
 *
 * Run alone: java stubs/SiteStub.java   (settings: -Dstub.dir=stubs -Dstub.newestVersion=2.4 -Dstub.dropAfter=N -Dstub.delayMs=N -Dstub.noRange=true)
 * Tests and the launcher call SiteStub.start().
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public final class SiteStub {
	/** Results on one search page. */
	public static final int PAGE_SIZE = 3;
	// Settings are system properties, read at each request, so every class loader sees the same ones:
	// stub.newestVersion, the newest app version that the update check knows (default 2.4), and
	// stub.dropAfter, when set, the byte count after which a whole-file video transfer is cut, as a
	// dropped connection, and stub.delayMs, a wait before each answer and after each 4 KB of a
	// video transfer, as a slow link; stub.noRange, when true, makes video transfers ignore Range.

	/** Every request: host, path and query, then the Range header when one was sent. */
	public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	static final class Entry {
		String site, id, title, duration, views, date, description;
		long size;
	}

	private static HttpServer server;
	private static final List<Entry> catalogue = new ArrayList<Entry>();

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("stand-in listening on 127.0.0.1:80");
	}

	public static synchronized void start() throws IOException {
		if (server != null) return;
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
		} catch (java.net.BindException e) {
			return; // a copy loaded by another class loader already serves
		}
		for (String line : Files.readAllLines(Paths.get(System.getProperty("stub.dir", "stubs"), "catalogue.tsv"))) {
			String[] f = line.split("\t");
			if (line.startsWith("#") || f.length < 8) continue;
			Entry e = new Entry();
			e.site = f[0]; e.id = f[1]; e.title = f[2]; e.duration = f[3];
			e.views = f[4]; e.date = f[5]; e.description = f[6]; e.size = Long.parseLong(f[7]);
			catalogue.add(e);
		}
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stand-in");
			t.setDaemon(true);
			return t;
		}));
		server.createContext("/", SiteStub::handle);
		server.start();
	}

	private static void handle(HttpExchange x) throws IOException {
		try {
			String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceFirst(":.*", "");
			String path = x.getRequestURI().getPath();
			Map<String, String> q = query(x.getRequestURI().getRawQuery());
			String range = x.getRequestHeaders().getFirst("Range");
			requests.add(host + x.getRequestURI() + (range == null ? "" : " " + range));
			pause();
			if (path.startsWith("/thumb/")) {
				thumbnail(x, path.substring(7).replace(".png", ""));
			} else if (path.startsWith("/files/")) {
				video(x, find(path.substring(7).replaceFirst("\\..*", "")), range);
			} else if (host.equals("updates.example")) {
				update(x, path, q);
			} else if (host.equals("www.youtube.com") && path.equals("/results")) {
				send(x, 200, youtube(search("youtube", q.get("search_query"), q.get("page"))));
			} else if (host.equals("www.dailymotion.com") && path.startsWith("/en/relevance/search/")) {
				String[] p = path.substring(21).split("/");
				send(x, 200, dailymotion(search("dailymotion", p[0], p.length > 1 ? p[1] : "1")));
			} else if (host.equals("www.xvideos.com") && path.equals("/") && q.containsKey("k")) {
				send(x, 200, xvideos(search("xvideos", q.get("k"), q.get("p"))));
			} else if (host.equals("www.xvideos.com") && find(path.replaceFirst("^/video", "xv").replaceFirst("/.*", "")) != null) {
				String id = path.replaceFirst("^/video", "xv").replaceFirst("/.*", "");
				String file = "http://www.xvideos.com/files/" + id + ".mp4";
				send(x, 200, "<html><body><embed flashvars=\"id_video=" + id + "&amp;flv_url="
						+ file.replace(":", "%3A").replace("/", "%2F").replace(".", "%2E") + "&amp;url_bigthumb=x\"></body></html>\n");
			} else if (host.equals("xhamster.com") && path.equals("/search.php")) {
				send(x, 200, xhamster(search("xhamster", q.get("q"), q.get("page"))));
			} else if (host.equals("xhamster.com") && path.startsWith("/movies/") && find(path.split("/")[2]) != null) {
				send(x, 200, "<html><body><video><source type='video/mp4' file=\"http://xhamster.com/files/"
						+ path.split("/")[2] + ".mp4\"></video></body></html>\n");
			} else {
				send(x, 404, "not found\n");
			}
		} catch (IOException e) {
			// the client went away or the transfer was cut on purpose
		} finally {
			x.close();
		}
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		if (raw == null) return m;
		for (String kv : raw.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) m.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
		}
		return m;
	}

	private static Entry find(String id) {
		for (Entry e : catalogue) if (e.id.equals(id)) return e;
		return null;
	}

	/** The page's share of this site's entries whose titles hold every word of the query. */
	private static List<Entry> search(String site, String words, String page) {
		List<Entry> hits = new ArrayList<Entry>();
		String[] ws = URLDecoder.decode(words == null ? "" : words, StandardCharsets.UTF_8).toLowerCase(Locale.ROOT).trim().split("\\s+");
		for (Entry e : catalogue) {
			boolean all = e.site.equals(site);
			for (String w : ws) all &= e.title.toLowerCase(Locale.ROOT).contains(w);
			if (all) hits.add(e);
		}
		int from = (page == null ? 0 : Integer.parseInt(page) - 1) * PAGE_SIZE;
		return hits.subList(Math.min(from, hits.size()), Math.min(from + PAGE_SIZE, hits.size()));
	}

	private static String youtube(List<Entry> es) {
		StringBuilder b = new StringBuilder("<html><body><ol id=\"search-results\">\n");
		for (Entry e : es) {
			b.append("<li><div class=\"yt-lockup clearfix yt-lockup-tile yt-lockup-video\">\n")
			 .append("<a href=\"/watch?v=").append(e.id).append("\"><img src=\"//www.youtube.com/thumb/").append(e.id).append(".png\"></a>\n")
			 .append("<span class=\"video-time\">").append(e.duration).append("</span>\n")
			 .append("<h3><a class=\"yt-uix-tile-link\" title=\"").append(e.title).append("\" href=\"/watch?v=").append(e.id).append("\">")
			 .append(e.title).append("</a></h3>\n")
			 .append("<ul data-context-item-views=\"").append(e.views).append("\"><li><span class=\"metadata-separator\">-</span> ")
			 .append(e.date).append(" <span class=\"metadata-separator\"></span></li></ul>\n")
			 .append("<div class=\"yt-lockup-description\" dir=\"ltr\">").append(e.description).append("</div>\n</div></li>\n");
		}
		// the parser needs a marker after the last block
		return b.append("<li><div class=\"yt-lockup clearfix yt-lockup-end\"></div></li>\n</ol></body></html>\n").toString();
	}

	private static String dailymotion(List<Entry> es) {
		StringBuilder b = new StringBuilder("<html><body>\n");
		for (Entry e : es) {
			b.append("<div class=\"dmpi_video_item dmpi_video_listitem\">\n")
			 .append("<a href=\"/video/").append(e.id).append("\"><img data-src=\"http://www.dailymotion.com/thumb/").append(e.id).append(".png\"></a>\n")
			 .append("<a class=\"dmpi_video_title\" href=\"/video/").append(e.id).append("\" >").append(e.title).append("</a>\n")
			 .append("<div class=\"description foreground\"><div>").append(e.description).append("</div></div>\n")
			 .append("<span class=\"duration\">").append(e.duration).append("</span>\n")
			 .append("<span class=\"video_views_value\">").append(e.views).append("</span>\n")
			 .append("<span class=\"dmco_date\">").append(e.date).append("</span>\n</div>\n");
		}
		// the parser needs a marker after the last block
		return b.append("<div class=\"dmpi_video_item dmpi_video_listitem end\"></div>\n</body></html>\n").toString();
	}

	private static String xvideos(List<Entry> es) {
		StringBuilder b = new StringBuilder("<html><body>\n");
		for (Entry e : es) {
			String link = "/video" + e.id.substring(2) + "/" + e.title.toLowerCase(Locale.ROOT).replace(' ', '_');
			b.append("<div id=\"video_").append(e.id).append("\" class=\"thumb-block\">\n")
			 .append("<a href=\"").append(link).append("\"><img src=\"http://www.xvideos.com/thumb/").append(e.id).append(".png?a=1&amp;b=2\"></a>\n")
			 .append("<p><a href=\"").append(link).append("\">").append(e.title).append("</a></p>\n")
			 .append("<p class=\"metadata\"><span class=\"duration\">(").append(e.duration).append(")</span>")
			 .append(" <span class=\"quality\">Porn quality</span></p>\n</div>\n");
		}
		return b.append("</body></html>\n").toString();
	}

	private static String xhamster(List<Entry> es) {
		StringBuilder b = new StringBuilder("<html><body>\n");
		for (Entry e : es) {
			b.append("<div class='video'>\n")
			 .append("<a href='http://xhamster.com/movies/").append(e.id).append("/clip.html'>")
			 .append("<img src='http://xhamster.com/thumb/").append(e.id).append(".png' title=\"").append(e.title).append("\"></a>\n")
			 .append("<b>").append(e.duration).append("</b>\n")
			 .append("<div class='hRate'></div>\n</div>\n");
		}
		return b.append("</body></html>\n").toString();
	}

	private static void update(HttpExchange x, String path, Map<String, String> q) throws IOException {
		if (path.equals("/setup.php")) {
			send(x, 200, "ok\n");
		} else if (path.equals("/needUpdate.php")) {
			send(x, 200, newer(System.getProperty("stub.newestVersion", "2.4"), String.valueOf(q.get("version"))) ? "1" : "0");
		} else if (path.equals("/app/XDownloader.apk")) {
			// a plain file, no signed archive: the app's signature check refuses it
			send(x, 200, "stand-in update\n");
		} else {
			send(x, 404, "not found\n");
		}
	}

	private static boolean newer(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int p = i < x.length ? num(x[i]) : 0, r = i < y.length ? num(y[i]) : 0;
			if (p != r) return p > r;
		}
		return false;
	}

	private static int num(String s) {
		String d = s.replaceAll("\\D", "");
		return d.isEmpty() ? 0 : Integer.parseInt(d);
	}

	/** Byte i of every video file is i % 251, so a copy can be checked anywhere. */
	public static byte videoByte(long i) {
		return (byte) (i % 251);
	}

	private static void video(HttpExchange x, Entry e, String range) throws IOException {
		if (e == null) {
			send(x, 404, "not found\n");
			return;
		}
		// Only the start of a bytes=N- range is read. An end offset is ignored and the rest of the
		// file is sent, and a range starting at 0 gets a plain 200 with the whole file; a server
		// that honours HTTP Range would send only the span asked for, with 206.
		long from = range != null && range.startsWith("bytes=") && !Boolean.getBoolean("stub.noRange") ? Long.parseLong(range.substring(6).replaceFirst("-.*", "")) : 0;
		x.getResponseHeaders().set("Content-Type", "video/mp4");
		if (from > 0) {
			x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (e.size - 1) + "/" + e.size);
		}
		x.sendResponseHeaders(from > 0 ? 206 : 200, e.size - from);
		// A dropAfter cut applies only to transfers from byte 0; resumed transfers always run to
		// the end.
		long cut = from == 0 ? Long.getLong("stub.dropAfter", e.size) : e.size;
		OutputStream out = x.getResponseBody();
		byte[] buf = new byte[4096];
		for (long i = from; i < Math.min(cut, e.size); ) {
			int n = (int) Math.min(buf.length, Math.min(cut, e.size) - i);
			for (int k = 0; k < n; k++) buf[k] = videoByte(i + k);
			out.write(buf, 0, n);
			out.flush();
			i += n;
			pause();
		}
		if (cut < e.size) {
			// drop the connection without sending the rest
			throw new IOException("cut");
		}
	}

	private static void pause() {
		try {
			Thread.sleep(Long.getLong("stub.delayMs", 0));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static void thumbnail(HttpExchange x, String id) throws IOException {
		// Every thumbnail is a 16 by 12 PNG of one colour taken from the id's hash, so two ids
		// only differ in hue, unlike a real site's picture of the video.
		BufferedImage img = new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((id.hashCode() & 0xff) / 255f, 0.6f, 0.8f);
		for (int i = 0; i < 16; i++) for (int j = 0; j < 12; j++) img.setRGB(i, j, rgb);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		x.getResponseHeaders().set("Content-Type", "image/png");
		x.sendResponseHeaders(200, png.size());
		x.getResponseBody().write(png.toByteArray());
	}

	private static void send(HttpExchange x, int status, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		x.sendResponseHeaders(status, b.length);
		x.getResponseBody().write(b);
	}
}
