package feedstub;

import java.util.Map;

/** The stand-in's feeds for the app's property screens. */
class PropertyFeeds {

	static void register(Map<String, FeedServer.Feed> routes) {
	}
}
