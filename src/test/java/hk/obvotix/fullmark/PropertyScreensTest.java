/*
 * Robolectric tests for PropSearcher, HotList, SearchActivity and MyFavList against FeedServer,
 * reusing PropertyListTest's helpers. Each screen that hands off to the listing has its next
 * started Intent opened with open(), and the resulting mRef and query are checked against where()
 * and lastSearch. The favourites tests use PropertyListTest.hold to clear the list while a page
 * request is still unanswered. Changes to FeedServer.routes are put back before a test ends,
 * because the routes are shared static state.
 */
package hk.obvotix.fullmark;

import static hk.obvotix.fullmark.PropertyListTest.intent;
import static hk.obvotix.fullmark.PropertyListTest.lastSearch;
import static hk.obvotix.fullmark.PropertyListTest.open;
import static hk.obvotix.fullmark.PropertyListTest.text;
import static hk.obvotix.fullmark.PropertyListTest.waitLoaded;
import static hk.obvotix.fullmark.PropertyListTest.where;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import feedstub.FeedServer;

/** PropSearcher, HotList, SearchActivity and MyFavList on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PropertyScreensTest {

	@Before
	public void setUp() throws Exception {
		// Same reset as PropertyListTest: the server is running and its request log is empty.
		FeedServer.start();
		FeedServer.received.clear();
	}

	/** taps a criteria row of the advanced search, then a choice of its sub-list */
	static void choose(PropSearcher a, int item, int listId, int pos) {
		// ListView only creates child views for laid-out rows, so it waits until row item exists
		// before clicking it.
		ListView items = a.findViewById(R.id.listItem);
		TestUtil.waitFor(() -> items.getChildCount() > item);
		items.performItemClick(items.getChildAt(item), item, 0);
		ListView sub = a.findViewById(listId);
		// Tapping a criteria row must reveal its sub-list before a choice is made.
		assertEquals(View.VISIBLE, sub.getVisibility());
		sub.performItemClick(null, pos, 0);
	}

	@Test
	@Config(qualifiers = "h800dp")
	public void advancedSearchOpensTheListWithItsCriteriaAndResetClearsThem() throws Exception {
		// visible() attaches the window, so the criteria list is laid out and has children.
		PropSearcher a = Robolectric.buildActivity(PropSearcher.class, intent(PropSearcher.class)).setup().visible().get();
		choose(a, 0, R.id.listDist, 2);
		choose(a, 3, R.id.listPrice, 5);
		choose(a, 6, R.id.listRoom, 2);
		assertEquals("鑽石山", text(((ListView) a.findViewById(R.id.listItem)).getChildAt(0), R.id.itemText));
		a.findViewById(R.id.btnBuy).performClick();
		a.findViewById(R.id.gf_box).performClick();
		((TextView) a.findViewById(R.id.SearchKeyword)).setText("悅庭");
		a.findViewById(R.id.SearchSubmit).performClick();
		PropList l = open(shadowOf(a).getNextStartedActivity());
		FeedServer.Request q = lastSearch();
		// Every criterion must reach the query: district choice 2 as KDH, price choice 5 as 5.0
		// and 8.0, the green-form box as 1 and the keyword as bldg.
		assertEquals("KDH 5.0 8.0 2 1 悅庭", q.get("district") + " " + q.get("price1") + " " + q.get("price2") + " " + q.get("room") + " " + q.get("greenform") + " " + q.get("bldg"));
		// The keyword matches estates containing it, not only exact names.
		assertEquals(where(m -> m.get("cestate").contains("悅庭") && m.containsKey("greenform")), l.mRef);
		assertEquals("500-800萬", text(l.getWindow().getDecorView(), R.id.priceTextVeiw));

		// Reset restores the first row's default label and sends no criteria at all, giving the
		// unfiltered first page of 20.
		a.findViewById(R.id.btnReset).performClick();
		TestUtil.waitFor(() -> ((ListView) a.findViewById(R.id.listItem)).getChildCount() > 0);
		assertEquals("地區", text(((ListView) a.findViewById(R.id.listItem)).getChildAt(0), R.id.itemText));
		a.findViewById(R.id.SearchSubmit).performClick();
		l = open(shadowOf(a).getNextStartedActivity());
		q = lastSearch();
		assertEquals("null null null null null null", q.get("district") + " " + q.get("price1") + " " + q.get("room") + " "
				+ q.get("greenform") + " " + q.get("bldg") + " " + q.get("price2"));
		assertEquals(20, l.mRef.size());
	}

	static List<String> grid(Activity a, int id) {
		GridView g = a.findViewById(id);
		List<String> r = new ArrayList<>();
		// Collects the grid adapter's items in order.
		for (int i = 0; i < g.getAdapter().getCount(); i++) r.add((String) g.getAdapter().getItem(i));
		return r;
	}

	@Test
	public void hotEstatesOfEachDistrictOpenTheirListings() throws Exception {
		HotList a = Robolectric.buildActivity(HotList.class, intent(HotList.class)).setup().get();
		// The grid adapter is set only after the hot-list feed answers.
		TestUtil.waitFor(() -> ((GridView) a.findViewById(R.id.hotListGridView1)).getAdapter() != null);
		assertEquals(Arrays.asList("景雅居", "觀塘花園大廈", "凱滙", "觀塘工業中心", "裕民坊", "更多..."), grid(a, R.id.hotListGridView1));
		assertEquals(View.VISIBLE, a.findViewById(R.id.layoutDistrict1).getVisibility());
		// Only one district section is visible at a time.
		a.findViewById(R.id.btnDistrict4).performClick();
		assertEquals(View.GONE, a.findViewById(R.id.layoutDistrict1).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.layoutDistrict4).getVisibility());
		GridView g = a.findViewById(R.id.hotListGridView4);
		g.performItemClick(null, 0, 0);
		PropList l = open(shadowOf(a).getNextStartedActivity());
		assertEquals(where(m -> m.get("cestate").equals("溱林")), l.mRef);
		// The last grid item opens the whole district, passing district 4 rather than an estate.
		g.performItemClick(null, g.getAdapter().getCount() - 1, 0);
		assertEquals(4, shadowOf(a).getNextStartedActivity().getIntExtra("district", 0));

		// The second child of the district section holds its buttons: sale, rent and usage P, in
		// that order.
		ViewGroup buttons = (ViewGroup) ((ViewGroup) a.findViewById(R.id.layoutDistrict4)).getChildAt(1);
		buttons.getChildAt(0).performClick();
		l = open(shadowOf(a).getNextStartedActivity());
		assertEquals(where(m -> m.get("district").equals("KWH") && m.containsKey("price")), l.mRef);
		buttons.getChildAt(1).performClick();
		l = open(shadowOf(a).getNextStartedActivity());
		assertEquals(where(m -> m.get("district").equals("KWH") && m.containsKey("rent")), l.mRef);
		buttons.getChildAt(2).performClick();
		l = open(shadowOf(a).getNextStartedActivity());
		assertEquals("P", lastSearch().get("usage"));
		assertEquals(where(m -> m.get("district").equals("KWH") && m.get("usage").equals("P")), l.mRef);
	}

	@Test
	public void typedKeywordOpensTheListAndIsKeptInTheHistoryWhichClears() throws Exception {
		android.content.SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(Robolectric.setupActivity(Activity.class));
		// A history entry is seeded in slot 0 so the new keyword must push it to slot 1.
		p.edit().putString("propsearchhis_record0", "峻弦").commit();
		SearchActivity a = Robolectric.buildActivity(SearchActivity.class, intent(SearchActivity.class)).setup().get();
		((TextView) a.findViewById(R.id.SearchKeyword)).setText("曉峰");
		a.findViewById(R.id.SearchSubmit).performClick();
		// Submitting finishes SearchActivity as it opens the list.
		assertTrue(a.isFinishing());
		PropList l = open(shadowOf(a).getNextStartedActivity());
		assertEquals("曉峰", lastSearch().get("bldg"));
		assertEquals(where(m -> m.get("cestate").equals("曉峰")), l.mRef);
		a = Robolectric.buildActivity(SearchActivity.class, intent(SearchActivity.class)).setup().get();
		ListView his = a.findViewById(R.id.listview);
		assertEquals(Arrays.asList("曉峰", "峻弦"), Arrays.asList(his.getAdapter().getItem(0), his.getAdapter().getItem(1)));
		a.findViewById(R.id.clear_history).performClick();
		assertEquals(View.GONE, his.getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.layoutNoRecord).getVisibility());
		// Clearing removes the keys, not just their values.
		assertFalse(p.contains("propsearchhis_record0") || p.contains("propsearchhis_record1"));
	}

	@Test
	public void favouritesAreListedRemovedOneByOneAndCleared() {
		Activity home = Robolectric.setupActivity(Activity.class);
		// The favourites are sent as myfav in stored order, and the list keeps that order.
		PreferenceManager.getDefaultSharedPreferences(home).edit().putString("favorites", "FM1005,FM1001,FM1024").commit();
		MyFavList a = Robolectric.buildActivity(MyFavList.class, intent(MyFavList.class)).setup().get();
		waitLoaded(a);
		assertEquals("FM1005,FM1001,FM1024", DetailTest.last("property_search2v.php").get("myfav"));
		assertEquals(Arrays.asList("FM1005", "FM1001", "FM1024"), a.mRef);
		ListView lv = a.findViewById(android.R.id.list);
		assertEquals("景雅居 觀塘道 388 號", text(lv.getAdapter().getView(1, null, lv), R.id.textAddress));
		lv.performItemClick(null, 2, 0);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals("FM1024", i.getStringExtra("ref"));
		assertEquals("新蒲崗大廈", i.getStringExtra("cestate"));

		// Unstarring a row removes FM1001 and reloads the list without it.
		lv.getAdapter().getView(1, null, lv).findViewById(R.id.icon_myfav).performClick();
		waitLoaded(a);
		assertEquals(Arrays.asList("FM1005", "FM1024"), a.mRef);
		a.findViewById(R.id.btnClearAll).performClick();
		waitLoaded(a);
		assertEquals(View.VISIBLE, a.findViewById(R.id.layoutNoRecord).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.layoutList).getVisibility());
	}

	@Test
	public void clearingTheFavouritesWhileTheyLoadLeavesNone() throws Exception {
		android.content.SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(Robolectric.setupActivity(Activity.class));
		// 21 favourites: one more than a page of 20, so a second page request follows.
		List<String> refs = where(m -> true).subList(0, 21);
		p.edit().putString("favorites", String.join(",", refs)).commit();
		java.util.concurrent.CountDownLatch[] feed = PropertyListTest.hold("property_search2v.php");
		MyFavList a = Robolectric.buildActivity(MyFavList.class, intent(MyFavList.class)).setup().get();
		// The first page is held until Clear All is pressed, so its late answer must not bring
		// rows back.
		feed[0].await();
		a.findViewById(R.id.btnClearAll).performClick();
		feed[1].countDown();
		waitLoaded(a);
		assertEquals(View.VISIBLE, a.findViewById(R.id.layoutNoRecord).getVisibility());
		assertEquals(0, a.mRef.size());

		p.edit().putString("favorites", String.join(",", refs)).commit();
		MyFavList b = Robolectric.buildActivity(MyFavList.class, intent(MyFavList.class)).setup().get();
		waitLoaded(b);
		assertEquals(refs.subList(0, 20), b.mRef);
		ListView lv = b.findViewById(android.R.id.list);
		feed = PropertyListTest.hold("property_search2v.php");
		// Row 20 starts the second page, which is held while the favourites are cleared.
		lv.getAdapter().getView(20, null, lv);
		feed[0].await();
		b.findViewById(R.id.btnClearAll).performClick();
		feed[1].countDown();
		waitLoaded(b);
		assertEquals(View.VISIBLE, b.findViewById(R.id.layoutNoRecord).getVisibility());
		assertEquals(0, b.mRef.size());
	}

	@Test
	public void hotListFeedFailingShowsTheConnectionDialog() {
		// With the route removed the hot-list request fails; finally puts it back for later tests.
		FeedServer.Feed feed = FeedServer.routes.remove("hotlist9.php");
		try {
			Robolectric.buildActivity(HotList.class, intent(HotList.class)).setup();
			TestUtil.waitFor(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null);
		} finally {
			FeedServer.routes.put("hotlist9.php", feed);
		}
		assertEquals("連線失敗", shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}
}
