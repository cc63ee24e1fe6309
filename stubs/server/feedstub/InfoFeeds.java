package feedstub;

import java.util.Map;

/** The stand-in's feeds for the app's info screens. */
class InfoFeeds {

	static void register(Map<String, FeedServer.Feed> routes) {
	}
}
