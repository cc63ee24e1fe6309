package feedstub;

import java.util.Map;

/** The stand-in's feeds for the app's mortgage screens. */
class MortgageFeeds {

	static void register(Map<String, FeedServer.Feed> routes) {
	}
}
