package feedstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the agency's servers, which can't be had here. It serves, on this machine, the feeds the app reads
 * (http on port 80, https on 443), computed from the request and from the data files in stubs/server/data.
 * The JVM reaches it through -Djdk.net.hosts.file=stubs/hosts and trusts its certificate (made by the build with
 * keytool, target/feedstub.p12) through -Djavax.net.ssl.trustStore; the app's URLs stay as they are.
 * Each feed is routed by the last part of the URL's path (such as property_search.php); any image path answers
 * a plain one-colour picture, as {@link #image} tells. What the app posts is kept in {@link #received} for the
 * tests to read.
 */
public class FeedServer {

	public interface Feed {
		Response serve(Request request) throws Exception;
	}

	public static class Request {
		public String method, name;
		public Map<String, String> params = new LinkedHashMap<String, String>();
		public byte[] body;

		public String get(String key) {
			return params.get(key);
		}

		public String get(String key, String def) {
			String v = params.get(key);
			return v == null || v.isEmpty() ? def : v;
		}

		public int getInt(String key, int def) {
			try {
				return Integer.parseInt(params.get(key).trim());
			} catch (Exception e) {
				return def;
			}
		}
	}

	public static class Response {
		public int status = 200;
		public String type;
		public byte[] body;

		public Response(String type, byte[] body) {
			this.type = type;
			this.body = body;
		}

		public static Response xml(String xml) {
			return new Response("text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
		}

		public static Response text(String type, String text) {
			return new Response(type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
		}
	}

	/** routes: the last part of the path, such as "property_search.php", to its feed */
	public static final Map<String, Feed> routes = new LinkedHashMap<String, Feed>();
	/** every request answered, newest last */
	public static final List<Request> received = Collections.synchronizedList(new ArrayList<Request>());

	private static boolean started;

	public static synchronized void start() throws Exception {
		if (started) return;
		PropertyFeeds.register(routes);
		InfoFeeds.register(routes);
		CoreFeeds.register(routes);
		MortgageFeeds.register(routes);
		DetailFeeds.register(routes);
		int http = Integer.getInteger("feedstub.http", 80), https = Integer.getInteger("feedstub.https", 443);
		HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", http), 50);
		plain.createContext("/", FeedServer::handle);
		plain.start();
		HttpsServer secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", https), 50);
		secure.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		secure.createContext("/", FeedServer::handle);
		secure.start();
		started = true;
	}

	private static SSLContext sslContext() throws Exception {
		char[] pass = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "target/feedstub.p12"))) {
			ks.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	static void handle(HttpExchange ex) throws IOException {
		Request req = new Request();
		req.method = ex.getRequestMethod();
		String path = ex.getRequestURI().getPath();
		req.name = path.substring(path.lastIndexOf('/') + 1);
		req.body = ex.getRequestBody().readAllBytes();
		parse(ex.getRequestURI().getRawQuery(), req.params);
		String ctype = ex.getRequestHeaders().getFirst("Content-Type");
		if (ctype != null && ctype.startsWith("application/x-www-form-urlencoded"))
			parse(new String(req.body, StandardCharsets.UTF_8), req.params);
		received.add(req);
		Response res;
		try {
			Feed feed = routes.get(req.name);
			if (feed != null) res = feed.serve(req);
			else if (req.name.matches("(?i).*\\.(jpe?g|png|gif)")) res = image(req.name);
			else res = null;
			if (res == null) {
				res = Response.text("text/plain", "not found");
				res.status = 404;
			}
		} catch (Exception e) {
			e.printStackTrace();
			res = Response.text("text/plain", String.valueOf(e));
			res.status = 500;
		}
		ex.getResponseHeaders().set("Content-Type", res.type);
		ex.sendResponseHeaders(res.status, res.body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(res.body);
		}
	}

	static void parse(String query, Map<String, String> into) {
		if (query == null || query.isEmpty()) return;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	private static byte[] plain;
	private static final Set<String> failedOnce = Collections.synchronizedSet(new HashSet<String>());

	/** an image's answer, the plain picture; a name starting with "once" is not found the first time it is asked
	 * for, as a download that failed, and one starting with "slow" comes after 3 s, as over a slow network */
	static Response image(String name) throws Exception {
		if (name.startsWith("once") && failedOnce.add(name)) return null;
		if (name.startsWith("slow")) Thread.sleep(3000);
		return new Response("image/png", plainImage());
	}

	static synchronized byte[] plainImage() throws IOException {
		if (plain == null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
			int[] sand = new int[160 * 120];
			Arrays.fill(sand, 0xA1887F); // one plain colour that shows on the lists' white and the photo viewer's black
			image.setRGB(0, 0, 160, 120, sand, 0, 160);
			ImageIO.write(image, "png", out);
			plain = out.toByteArray();
		}
		return plain;
	}

	/** a data file of stubs/server/data */
	public static File data(String name) {
		return new File(System.getProperty("feedstub.data", "stubs/server/data"), name);
	}

	/** the records from start, count of them, in an &lt;rss&gt; root */
	public static Response rss(List<String> records, int start, int count) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<rss>\n");
		for (int i = Math.max(0, start); i < Math.min(records.size(), start + count); i++) sb.append(records.get(i));
		return Response.xml(sb.append("</rss>\n").toString());
	}

	/** one record: &lt;tag&gt; with an element for each name and value given, empty ones too */
	public static String rec(String tag, String... nameValues) {
		StringBuilder sb = new StringBuilder("<" + tag + ">\n");
		for (int i = 0; i < nameValues.length; i += 2)
			sb.append("<" + nameValues[i] + ">" + esc(nameValues[i + 1]) + "</" + nameValues[i] + ">\n");
		return sb.append("</" + tag + ">\n").toString();
	}

	/** escapes a value for an XML element */
	public static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
