package feedstub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The stand-in's feeds for the app's core screens: hotlist_test.php, the home page's strip of hot listings.
 * The hot listings are those the agency features (a webselect code in stubs/server/data/property/listings.xml),
 * newest first, at most count (default 10); a price or rent the listing lacks is sent as 0.
 */
class CoreFeeds {

	static void register(Map<String, FeedServer.Feed> routes) {
		routes.put("hotlist_test.php", CoreFeeds::hotlist);
	}

	static FeedServer.Response hotlist(FeedServer.Request r) throws Exception {
		List<Map<String, String>> hot = new ArrayList<Map<String, String>>();
		for (Map<String, String> l : PropertyFeeds.listings())
			if (l.containsKey("webselect")) hot.add(l);
		hot.sort((a, b) -> b.get("update").compareTo(a.get("update")));
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<rss><channel>\n");
		for (Map<String, String> l : hot.subList(0, Math.min(hot.size(), r.getInt("count", 10))))
			x.append(FeedServer.rec("item", "ref", l.get("ref"), "district", l.get("district"), "building", l.get("cestate"),
					"size", l.get("saleable"), "price", l.getOrDefault("price", "0"), "rent", l.getOrDefault("rent", "0"), "thumbnail", l.get("thumbnail")));
		return FeedServer.Response.xml(x.append("</channel></rss>\n").toString());
	}
}
