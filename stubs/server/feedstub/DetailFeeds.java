package feedstub;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The stand-in's feeds for the listing detail screen and the map search, computed from data/property/listings.xml
 * and data/detail/detail.xml (each estate's place, each listing's webser and photo captions):
 * property_detail(_en).php (one listing by ref), property_map(_en).php (the estates with listings, and how many),
 * app_property_enquiry.php (the enquiry form) and app_property_uploadphoto.php (a photo, multipart).
 */
class DetailFeeds {

	static final String OK = "UPLOADCOMPLETE_200";

	static void register(Map<String, FeedServer.Feed> routes) {
		routes.put("property_detail.php", r -> detail(r, false));
		routes.put("property_detail_en.php", r -> detail(r, true));
		routes.put("property_map.php", r -> map(false));
		routes.put("property_map_en.php", r -> map(true));
		routes.put("app_property_enquiry.php", DetailFeeds::enquiry);
		routes.put("app_property_uploadphoto.php", DetailFeeds::upload);
	}

	static Document data() throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(FeedServer.data("detail/detail.xml"));
	}

	/** the element of detail.xml named tag whose attribute key is value, or null */
	static Element find(Document d, String tag, String key, String value) {
		NodeList ns = d.getElementsByTagName(tag);
		for (int i = 0; i < ns.getLength(); i++)
			if (((Element) ns.item(i)).getAttribute(key).equals(value)) return (Element) ns.item(i);
		return null;
	}

	static Map<String, String> listing(String ref) throws Exception {
		for (Map<String, String> l : PropertyFeeds.listings())
			if (l.get("ref").equals(ref)) return l;
		return null;
	}

	/** the listing as the search feed gives it, with its webser, photos and captions, and its estate's place */
	static FeedServer.Response detail(FeedServer.Request r, boolean en) throws Exception {
		Map<String, String> l = listing(r.get("ref", ""));
		if (l == null) return FeedServer.Response.xml("<rss></rss>");
		Document d = data();
		Element x = find(d, "listing", "ref", l.get("ref")), place = find(d, "estate", "cestate", l.get("cestate"));
		String result = PropertyFeeds.result(l, en);
		StringBuilder sb = new StringBuilder("<rss><item>").append(result, 8, result.length() - 9);
		sb.append("<webser>").append(x.getAttribute("webser")).append("</webser>");
		NodeList photos = x.getElementsByTagName("photo");
		for (int i = 0; i < photos.getLength(); i++)
			sb.append("<photo>https://imgs.listing-site.example/photos/").append(l.get("ref")).append('_').append(i + 1).append(".jpg</photo>");
		for (int i = 0; i < photos.getLength(); i++)
			sb.append("<caption>").append(FeedServer.esc(photos.item(i).getTextContent().split("\\|")[en ? 1 : 0])).append("</caption>");
		if (place != null) sb.append("<lat>").append(place.getAttribute("lat")).append("</lat><lng>").append(place.getAttribute("lng")).append("</lng>");
		return FeedServer.Response.xml(sb.append("</item></rss>").toString());
	}

	/** each estate with listings and a place: its name, place and number of listings */
	static FeedServer.Response map(boolean en) throws Exception {
		Map<String, Integer> count = new LinkedHashMap<String, Integer>();
		Map<String, String> name = new LinkedHashMap<String, String>();
		for (Map<String, String> l : PropertyFeeds.listings()) {
			count.merge(l.get("cestate"), 1, Integer::sum);
			name.put(l.get("cestate"), l.get(en ? "estate" : "cestate"));
		}
		Document d = data();
		StringBuilder sb = new StringBuilder("<rss>");
		for (String c : count.keySet()) {
			Element place = find(d, "estate", "cestate", c);
			if (place != null) sb.append("<item><estate>").append(FeedServer.esc(name.get(c))).append("</estate><lat>").append(place.getAttribute("lat"))
					.append("</lat><lng>").append(place.getAttribute("lng")).append("</lng><count>").append(count.get(c)).append("</count></item>");
		}
		return FeedServer.Response.xml(sb.append("</rss>").toString());
	}

	static String md5(String s) throws Exception {
		byte[] h = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
		return String.format("%32s", new BigInteger(1, h).toString(16)).replace(' ', '0');
	}

	/** true when ref is a listing and webser is its web serial */
	static boolean known(String ref, String webser) throws Exception {
		Element x = listing(ref) == null ? null : find(data(), "listing", "ref", ref);
		return x != null && x.getAttribute("webser").equals(webser);
	}

	/** the enquiry form: sent when it names a known listing, carries its key, a name, a phone or email, and a message or a viewing */
	static FeedServer.Response enquiry(FeedServer.Request r) throws Exception {
		String ref = r.get("ref", ""), webser = r.get("webser", "");
		boolean ok = r.method.equals("POST") && known(ref, webser)
				&& r.get("cid", "").equals(md5(ref + webser + r.get("sourceid", "") + r.get("sourcetype", "") + "ENQUIRY_SALT_PLACEHOLDER"))
				&& !r.get("contactname", "").isEmpty() && !(r.get("contacttel", "") + r.get("contactemail", "")).isEmpty()
				&& (!r.get("contactmsg", "").isEmpty() || r.get("contactview", "").equals("1"));
		return FeedServer.Response.text("text/plain", ok ? OK : "ERROR");
	}

	/** the photo upload: kept when it names a known listing and its key, and its part imgfile[] holds a JPEG */
	static FeedServer.Response upload(FeedServer.Request r) throws Exception {
		String ref = r.get("ref", ""), webser = r.get("webser", ""), op = r.get("op", "");
		String body = new String(r.body, StandardCharsets.ISO_8859_1);
		int part = body.indexOf("name=\"imgfile[]\"");
		boolean ok = r.method.equals("POST") && known(ref, webser) && (op.equals("upload_unit") || op.equals("upload_view"))
				&& r.get("cid", "").equals(md5(ref + webser + op + "UPLOAD_SALT_PLACEHOLDER"))
				&& part >= 0 && body.startsWith("\u00ff\u00d8", body.indexOf("\r\n\r\n", part) + 4);
		return FeedServer.Response.text("text/plain", (ok ? OK : "ERROR") + "\n");
	}
}
