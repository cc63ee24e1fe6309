package feedstub;

import java.nio.file.Files;
import java.util.Map;

/** The stand-in's feeds for the app's mortgage screens. */
class MortgageFeeds {

	static void register(Map<String, FeedServer.Feed> routes) {
		routes.put("exrate.php", MortgageFeeds::exrate);
	}

	/** exrate.php?id=HKDCNY: the rate last set for that id in rates.csv, as {"results":[{"hkdcny","date","time"}]} */
	static FeedServer.Response exrate(FeedServer.Request req) throws Exception {
		String id = req.get("id", "").toUpperCase();
		String[] latest = null;
		for (String line : Files.readAllLines(FeedServer.data("mortgage/rates.csv").toPath())) {
			String[] f = line.split(",");
			if (line.startsWith("#") || f.length < 4 || !f[0].equals(id)) continue;
			if (latest == null || (f[2] + f[3]).compareTo(latest[2] + latest[3]) > 0) latest = f;
		}
		String results = latest == null ? "" : "{\"" + id.toLowerCase() + "\":\"" + latest[1] + "\",\"date\":\"" + latest[2]
				+ "\",\"time\":\"" + latest[3] + "\"}";
		return FeedServer.Response.text("application/json", "{\"results\":[" + results + "]}");
	}
}
