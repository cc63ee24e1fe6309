/*
 * Drives MapSearchActivity under Robolectric against FeedServer's property_map.php route. Each
 * test opens the activity through open, which waits until the loading layout is gone, and then
 * either reads the map's markers or checks the failure dialog. The two failure tests swap the
 * shared static route. They put the original back in a finally block, so later tests get the
 * normal feed even if opening throws.
 */
package hk.obvotix.fullmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.huawei.hms.maps.HuaweiMap;
import com.huawei.hms.maps.SupportMapFragment;
import com.huawei.hms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import feedstub.FeedServer;

/** Map search (MapSearchV2_hms: Robolectric has no Google services): estates as markers, each opening its listings. */
@RunWith(RobolectricTestRunner.class)
public class MapSearchTest {

	@Before
	public void setUp() throws Exception {
		// FeedServer is started before each test so the requests the activity makes have routes to
		// answer them.
		FeedServer.start();
	}

	static Fragment open(MapSearchActivity a) {
		Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.flContent);
		// The loading layout hides only once the feed has been handled, with markers placed or the
		// dialog shown, so every assertion runs after that point.
		TestUtil.waitFor(() -> f.getView().findViewById(R.id.layoutLoading).getVisibility() == View.GONE);
		return f;
	}

	static HuaweiMap map(Fragment f) {
		HuaweiMap[] map = new HuaweiMap[1];
		((SupportMapFragment) f.getChildFragmentManager().findFragmentById(R.id.layoutMap)).getMapAsync(m -> map[0] = m);
		return map[0];
	}

	@Test
	public void estatesOfTheFeedAreMarkersThatOpenTheirListingsAndComeBack() {
		MapSearchActivity a = Robolectric.buildActivity(MapSearchActivity.class).setup().get();
		Fragment f = open(a);
		assertTrue(f instanceof MapSearchV2_hms);
		HuaweiMap map = map(f);
		assertEquals(28, map.markers.size());
		Marker first = map.markers.get(0);
		assertEquals("景雅居（2個放盤）", first.getTitle());

		// Tapping the first marker's info window should start PropList with the estate name
		// without the bracketed listing count. For example, the title 景雅居（2個放盤） gives the keyword
		// 景雅居.
		map.tapInfoWindow(first);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(PropList.class.getName(), i.getComponent().getClassName());
		assertEquals("景雅居", i.getStringExtra("keyword"));
		assertEquals("map", i.getStringExtra("enterpage"));

		PropList p = Robolectric.buildActivity(PropList.class, i).setup().get();
		// On a list opened from the map, the map-search button finishes PropList, which is how the
		// user comes back to the map.
		p.findViewById(R.id.btnMapsearch).performClick();
		assertTrue(p.isFinishing());
	}

	@Test
	public void feedFailingShowsTheConnectionDialog() {
		// remove hands back the normal handler so the finally block can restore it. With no route,
		// the map request fails.
		FeedServer.Feed feed = FeedServer.routes.remove("property_map.php");
		try {
			open(Robolectric.buildActivity(MapSearchActivity.class).setup().get());
		} finally {
			FeedServer.routes.put("property_map.php", feed);
		}
		assertEquals("連線失敗", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void anEstateWithoutItsPlaceShowsTheConnectionDialog() {
		// put returns the previous handler for the restore. The second estate in this feed has no
		// lat, and that alone brings up the 連線失敗 dialog.
		FeedServer.Feed feed = FeedServer.routes.put("property_map.php", r -> FeedServer.Response.xml("<rss>"
				+ "<item><estate>景雅居</estate><lat>22.3108</lat><lng>114.2268</lng><count>2</count></item>"
				+ "<item><estate>溱林</estate><lng>114.1967</lng><count>2</count></item></rss>"));
		try {
			open(Robolectric.buildActivity(MapSearchActivity.class).setup().get());
		} finally {
			FeedServer.routes.put("property_map.php", feed);
		}
		assertEquals("連線失敗", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}
}
