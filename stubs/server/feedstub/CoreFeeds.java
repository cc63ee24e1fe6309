package feedstub;

import java.util.Map;

/** The stand-in's feeds for the app's core screens. */
class CoreFeeds {

	static void register(Map<String, FeedServer.Feed> routes) {
	}
}
