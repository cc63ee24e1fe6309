package feedstub;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The stand-in's feeds for the app's property screens, computed from data/property/listings.xml:
 * property_search(_en).php (filters, sort, paging), property_search2v(_en).php (favourites by ref)
 * and hotlist9.php (the estates with most listings in each district).
 */
public class PropertyFeeds {

	/** the districts of the hot list's columns 1..8, in the order of the app's prop_district_list */
	static final String[] DISTRICTS = {"KWT", "KDH", "KNC", "KWH", "KSP", "KKB", "KKC", "KLT"};
	static final Map<String, String> FLOORS = Map.of("低層", "Low Floor", "中層", "Middle Floor", "高層", "High Floor", "地下", "G/F", "地庫", "Basement");
	static final String[] OUT = {"ref", "thumbnail", "address", "gross", "saleable", "price", "oldprice", "floor", "rent",
			"update", "rooms", "cestate", "greenform", "hosprice"};

	static void register(Map<String, FeedServer.Feed> routes) {
		routes.put("property_search.php", r -> search(r, false));
		routes.put("property_search_en.php", r -> search(r, true));
		routes.put("property_search2v.php", r -> favourites(r, false));
		routes.put("property_search2v_en.php", r -> favourites(r, true));
		routes.put("hotlist9.php", PropertyFeeds::hotlist);
	}

	/** each listing of the data file as its child elements, and its thumbnail, in file order */
	public static List<Map<String, String>> listings() throws Exception {
		List<Map<String, String>> all = new ArrayList<Map<String, String>>();
		NodeList ls = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(FeedServer.data("property/listings.xml")).getElementsByTagName("listing");
		for (int i = 0; i < ls.getLength(); i++) {
			Map<String, String> m = new LinkedHashMap<String, String>();
			for (Node n = ls.item(i).getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof Element) m.put(n.getNodeName(), n.getTextContent().trim());
			m.put("thumbnail", "https://imgs.listing-site.example/photos/" + m.get("ref") + ".jpg");
			all.add(m);
		}
		return all;
	}

	static double num(Map<String, String> l, String key) {
		String v = l.get(key);
		return v == null || v.isEmpty() ? -1 : Double.parseDouble(v);
	}

	static boolean in(double v, FeedServer.Request r, String lo, String hi, double scale) {
		String a = r.get(lo), b = r.get(hi);
		if ((a != null && !a.isEmpty()) || (b != null && !b.isEmpty())) {
			if (v < 0) return false;
			if (a != null && !a.isEmpty() && v < Double.parseDouble(a) * scale - 1e-6) return false;
			if (b != null && !b.isEmpty() && v > Double.parseDouble(b) * scale + 1e-6) return false;
		}
		return true;
	}

	static boolean matches(Map<String, String> l, FeedServer.Request r) {
		String d = r.get("district", "");
		if (!d.isEmpty() && !d.equals(l.get("district"))) return false;
		String u = r.get("usage", "");
		if (!u.isEmpty() && !u.equals(l.get("usage"))) return false;
		String room = r.get("room", "");
		if (!room.isEmpty()) {
			int want = Integer.parseInt(room), has = Integer.parseInt(l.get("rooms"));
			if (want >= 4 ? has < 4 : has != want) return false;
		}
		// price1/price2 in HK$ millions, the data in HK$10,000; price1=0.001 alone asks for listings for sale
		if (!in(num(l, "price"), r, "price1", "price2", 100)) return false;
		if (!in(num(l, "rent"), r, "rent1", "rent2", 1)) return false;
		if (!in(num(l, "gross"), r, "area1", "area2", 1)) return false;
		if (!in(num(l, "saleable"), r, "saleable1", "saleable2", 1)) return false;
		if ("1".equals(r.get("greenform")) && !l.containsKey("greenform")) return false;
		String k = r.get("bldg", "").toLowerCase();
		if (!k.isEmpty() && !(l.get("cestate") + "|" + l.get("sestate") + "|" + l.get("estate") + "|" + l.get("address") + "|" + l.get("eaddress"))
				.toLowerCase().contains(k)) return false;
		String w = r.get("webselect", "");
		if (!w.isEmpty()) {
			boolean ok;
			switch (w) {
				case "R": ok = l.containsKey("rent"); break;
				case "D": ok = l.containsKey("greenform"); break;
				case "H": ok = l.containsKey("hosprice"); break;
				case "C": ok = "P".equals(l.get("usage")); break;
				default: ok = Arrays.asList(l.getOrDefault("webselect", "").split(",")).contains(w);
			}
			if (!ok) return false;
		}
		return true;
	}

	/** sort=price1|price2|sprice1|…|date2: the field, then 1 ascending or 2 descending; listings without it last */
	static Comparator<Map<String, String>> order(String sort) {
		if (sort == null || sort.length() < 2) return null;
		String f = sort.substring(0, sort.length() - 1);
		boolean desc = sort.endsWith("2");
		Comparator<Map<String, String>> c;
		if (f.equals("date")) {
			c = Comparator.comparing(l -> l.get("update"));
			return desc ? c.reversed() : c;
		}
		String key = f.equals("gdn") ? "saleable" : f.equals("sprice") ? "price" : f;
		Comparator<Map<String, String>> byVal = Comparator.comparingDouble(l -> {
			double v = num(l, key);
			if (f.equals("sprice") && v >= 0) v = v * 10000 / num(l, "saleable");
			return v;
		});
		Comparator<Map<String, String>> dir = desc ? byVal.reversed() : byVal;
		return Comparator.<Map<String, String>, Boolean>comparing(l -> !l.containsKey(key)).thenComparing(dir);
	}

	static String result(Map<String, String> l, boolean en) {
		StringBuilder sb = new StringBuilder("<result>");
		for (String k : OUT) {
			String v = l.get(k);
			if (en && k.equals("address")) v = l.get("eaddress");
			if (en && k.equals("floor")) v = FLOORS.getOrDefault(v, v);
			if (k.equals("oldprice") && v != null)
				v = en ? new DecimalFormat("$#,##0.000").format(Double.parseDouble(v) / 100) + "M"
						: new DecimalFormat("$#,##0").format(Double.parseDouble(v)) + "萬";
			if (v != null) sb.append('<').append(k).append('>').append(FeedServer.esc(v)).append("</").append(k).append('>');
		}
		return sb.append("</result>").toString();
	}

	static FeedServer.Response page(List<Map<String, String>> found, FeedServer.Request r, boolean en) {
		List<String> records = new ArrayList<String>();
		for (Map<String, String> l : found) records.add(result(l, en));
		return FeedServer.rss(records, r.getInt("start", 0), r.getInt("count", 20));
	}

	static FeedServer.Response search(FeedServer.Request r, boolean en) throws Exception {
		List<Map<String, String>> found = new ArrayList<Map<String, String>>();
		for (Map<String, String> l : listings()) if (matches(l, r)) found.add(l);
		Comparator<Map<String, String>> c = order(r.get("sort"));
		if (c != null) found.sort(c);
		return page(found, r, en);
	}

	/** myfav: the favourite refs, comma separated; answered in that order */
	static FeedServer.Response favourites(FeedServer.Request r, boolean en) throws Exception {
		List<Map<String, String>> all = listings(), found = new ArrayList<Map<String, String>>();
		for (String ref : r.get("myfav", "").split(","))
			for (Map<String, String> l : all) if (l.get("ref").equals(ref.trim())) found.add(l);
		return page(found, r, en);
	}

	/** item i holds building k = the i-th hot estate of district k (most listings first), "more" closing each column */
	static FeedServer.Response hotlist(FeedServer.Request r) throws Exception {
		String lang = r.get("lang", "zh-Hant");
		List<List<String>> cols = new ArrayList<List<String>>();
		int rows = 0;
		for (int k = 0; k < 8; k++) {
			Map<String, Integer> count = new LinkedHashMap<String, Integer>();
			for (Map<String, String> l : listings())
				if (DISTRICTS[k].equals(l.get("district"))) count.merge(lang.equals("en") ? l.get("estate")
						: lang.equals("zh-Hans") ? l.getOrDefault("sestate", l.get("cestate")) : l.get("cestate"), 1, Integer::sum);
			List<String> col = new ArrayList<String>(count.keySet());
			col.sort(Comparator.comparing(e -> -count.get(e)));
			if (col.size() > 5) col = col.subList(0, 5);
			col = new ArrayList<String>(col);
			col.add(lang.equals("en") ? "MORE..." : "更多...");
			cols.add(col);
			rows = Math.max(rows, col.size());
		}
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><rss>");
		for (int i = 0; i < rows; i++) {
			sb.append("<item>");
			for (int k = 0; k < 8; k++)
				if (i < cols.get(k).size())
					sb.append("<building").append(k + 1).append('>').append(FeedServer.esc(cols.get(k).get(i))).append("</building").append(k + 1).append('>');
			sb.append("</item>");
		}
		return FeedServer.Response.xml(sb.append("</rss>").toString());
	}
}
