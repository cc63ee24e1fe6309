/*
 * Robolectric tests that drive PropList against FeedServer and compare its mRef with refs picked
 * straight from PropertyFeeds.listings() by where and refs, in the data's order. The query the
 * list sent is read back through lastSearch, which scans FeedServer.received. open builds the
 * activity and waits until layoutLoading is GONE, so every action that reloads the list is
 * followed by waitLoaded before anything is checked. hold and slowTask use pairs of latches to
 * force races: hold keeps one feed answer waiting, and slowTask blocks the serial AsyncTask queue,
 * so a filter can be chosen while an older load is still in flight.
 */
package hk.obvotix.fullmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import feedstub.FeedServer;
import feedstub.PropertyFeeds;

/** PropList, the listing search results, on the stand-in server: its entries, filters, sorting, paging, star and rows. */
@RunWith(RobolectricTestRunner.class)
public class PropertyListTest {

	@Before
	public void setUp() throws Exception {
		// FeedServer.start is called before every test, and received is cleared so that lastSearch
		// only sees requests made by the current test.
		FeedServer.start();
		FeedServer.received.clear();
	}

	/**
	 * Keeps the listings whose field equals value exactly; a listing without that field never
	 * matches, because value.equals(null) is false.
	 */
	static List<String> refs(String field, String value) throws Exception {
		return where(l -> value.equals(l.get(field)));
	}

	static Intent intent(Class<?> c) {
		// An Intent needs a Context, so a bare Activity is set up only to supply one.
		return new Intent(Robolectric.setupActivity(Activity.class), c);
	}

	static PropList open(Intent intent) {
		// setup() takes the activity through create, start and resume, which starts the first
		// search; the load itself is not finished until waitLoaded returns.
		PropList a = Robolectric.buildActivity(PropList.class, intent).setup().get();
		waitLoaded(a);
		return a;
	}

	static void waitLoaded(Activity a) {
		// The list counts as loaded once layoutLoading is hidden; TestUtil.waitFor waits until the
		// condition holds.
		TestUtil.waitFor(() -> a.findViewById(R.id.layoutLoading).getVisibility() == View.GONE);
	}

	/** the last search the list sent */
	static FeedServer.Request lastSearch() {
		// Scans from the newest request back, so the latest search wins; the prefix match takes
		// any feed whose name begins with property_search, and null comes back if none was sent.
		for (int i = FeedServer.received.size() - 1; i >= 0; i--)
			if (FeedServer.received.get(i).name.startsWith("property_search")) return FeedServer.received.get(i);
		return null;
	}

	static View row(Activity a, int pos) {
		ListView lv = a.findViewById(android.R.id.list);
		// A null convertView makes the adapter build a fresh row, so the row's content does not
		// depend on an earlier view being reused.
		return lv.getAdapter().getView(pos, null, lv);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void districtShortcutShowsThatDistrictsListings() throws Exception {
		// District extra 1 must be sent as district=KWT and must label the title with that
		// district's name.
		PropList a = open(intent(PropList.class).putExtra("district", 1));
		assertEquals("KWT", lastSearch().get("district"));
		assertEquals(refs("district", "KWT"), a.mRef);
		assertEquals("觀塘", text(a.getWindow().getDecorView(), R.id.distTextVeiw));
		View r = row(a, 0);
		assertEquals("景雅居 觀塘道 388 號", text(r, R.id.textAddress));
		assertEquals("售價: $650萬", text(r, R.id.textPrice));
		assertEquals("建築: 620 呎", text(r, R.id.textGross));
	}

	@Test
	public void scrollingToTheEndLoadsTheNextPageUntilOneIsEmpty() throws Exception {
		PropList a = open(intent(PropList.class));
		ListView lv = a.findViewById(android.R.id.list);
		ListAdapter ad = lv.getAdapter();
		// The first page holds 20 listings.
		assertEquals(20, a.mRef.size());
		int total = PropertyFeeds.listings().size();
		// While a page may follow, the adapter counts one row more than mRef; asking for that
		// extra row at position had starts the next page, and the wait ends when the extra row is
		// gone or mRef has grown.
		while (ad.getCount() > a.mRef.size()) {
			int had = a.mRef.size();
			ad.getView(had, null, lv);
			TestUtil.waitFor(() -> ad.getCount() != had + 1 || a.mRef.size() > had);
		}
		assertEquals(total, a.mRef.size());
		assertEquals(refs("district", "OTH").get(2), a.mRef.get(total - 1));
		List<String> starts = new ArrayList<>();
		for (FeedServer.Request q : FeedServer.received) if (q.name.equals("property_search.php")) starts.add(q.get("start") + "/" + q.get("count"));
		// The last four page requests trace the paging: 0, 20 and 40 each ask for 20, the third
		// page brings only one listing, so the next start is 40 + 1 = 41; that page comes back
		// empty and paging stops.
		assertEquals("[0/20, 20/20, 40/20, 41/20]", starts.subList(starts.size() - 4, starts.size()).toString());
	}

	@Test
	public void webselectEntryShowsItsSubtitleAndItsListings() throws Exception {
		// Entry "D" must show only green-form listings and set the subtitle.
		PropList a = open(intent(PropList.class).putExtra("webselect", "D"));
		assertEquals("綠表盤", text(a.getWindow().getDecorView(), R.id.subTitleTextVeiw));
		assertEquals(refs("greenform", "Y"), a.mRef);
		assertTrue(text(row(a, 0), R.id.textPrice).startsWith("綠表價:"));
	}

	@Test
	public void keywordIsSearchedSavedAndCleared() throws Exception {
		// The keyword travels as bldg and is stored as the newest history entry,
		// propsearchhis_record0.
		PropList a = open(intent(PropList.class).putExtra("keyword", "峻弦"));
		assertEquals("峻弦", lastSearch().get("bldg"));
		assertEquals(refs("cestate", "峻弦"), a.mRef);
		assertEquals("峻弦", PreferenceManager.getDefaultSharedPreferences(a).getString("propsearchhis_record0", ""));
		// Tapping the title opens SearchActivity with requestcode "888" as a string, and the
		// keyword it returns replaces the current one.
		a.findViewById(R.id.SearchTitle).performClick();
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(SearchActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("888", started.getStringExtra("requestcode"));
		shadowOf(a).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("keyword", "淘大花園"));
		waitLoaded(a);
		assertEquals(refs("cestate", "淘大花園"), a.mRef);
		assertEquals("淘大花園", text(a.getWindow().getDecorView(), R.id.SearchTitle));
		// Deleting the keyword removes bldg from the query and returns the unfiltered first page
		// of 20.
		a.findViewById(R.id.keyword_delete).performClick();
		waitLoaded(a);
		assertNull(lastSearch().get("bldg"));
		assertEquals(20, a.mRef.size());
	}
	/** the refs of the data's listings that pass the test, in the data's order */
	static List<String> where(java.util.function.Predicate<Map<String, String>> test) throws Exception {
		List<String> r = new ArrayList<>();
		for (Map<String, String> l : PropertyFeeds.listings()) if (test.test(l)) r.add(l.get("ref"));
		return r;
	}

	static double num(Map<String, String> l, String k) {
		// A missing field yields -1, so range checks such as num >= 500 leave listings without
		// that field out.
		return l.containsKey(k) ? Double.parseDouble(l.get(k)) : -1;
	}

	static void pick(PropList a, int listId, int pos) {
		ListView lv = a.findViewById(listId);
		// No row view is passed; the click listener only needs the position, and every pick
		// reloads the list.
		lv.performItemClick(null, pos, 0);
		waitLoaded(a);
	}

	static void click(PropList a, int id) {
		a.findViewById(id).performClick();
		waitLoaded(a);
	}

	static String params(String... keys) {
		StringBuilder sb = new StringBuilder();
		// Absent parameters print as "null", because StringBuilder appends null that way; trim
		// drops the trailing space, giving e.g. "district=KNC price1=0.001".
		for (String k : keys) sb.append(k).append('=').append(lastSearch().get(k)).append(' ');
		return sb.toString().trim();
	}

	@Test
	public void eachFilterAndSortSendsItsQuery() throws Exception {
		PropList a = open(intent(PropList.class));
		click(a, R.id.itemDist);
		// The district panel opens from its header and closes once a district is picked.
		assertEquals(View.VISIBLE, a.findViewById(R.id.DistView).getVisibility());
		pick(a, R.id.listDist, 3);
		assertEquals(View.GONE, a.findViewById(R.id.DistView).getVisibility());
		assertEquals(refs("district", "KNC"), a.mRef);
		// Buy mode sends price1=0.001, which keeps only the listings that carry a price.
		click(a, R.id.btnBuy);
		assertEquals("district=KNC price1=0.001", params("district", "price1"));
		assertEquals(where(l -> l.get("district").equals("KNC") && l.containsKey("price")), a.mRef);
		click(a, R.id.itemPrice);
		assertEquals(View.VISIBLE, a.findViewById(R.id.PriceView).getVisibility());
		pick(a, R.id.listPrice, 5);
		// Position 5 of listPrice sends 5.0 and 8.0, while the label and the data check use 500 to
		// 800.
		assertEquals("price1=5.0 price2=8.0", params("price1", "price2"));
		assertEquals("500-800萬", text(a.getWindow().getDecorView(), R.id.priceTextVeiw));
		assertEquals(where(l -> l.get("district").equals("KNC") && num(l, "price") >= 500 && num(l, "price") <= 800), a.mRef);
		pick(a, R.id.listRoom, 2);
		pick(a, R.id.listUsageItem, 1);
		// greenform stays unsent until the box is ticked.
		assertEquals("room=2 usage=R greenform=null", params("room", "usage", "greenform"));
		assertEquals(1, a.mRef.size());
		click(a, R.id.gf_box);
		assertEquals("1", lastSearch().get("greenform"));
		// The green-form box on top of the other filters leaves nothing, so the no-record layout
		// shows.
		assertEquals(View.VISIBLE, a.findViewById(R.id.layoutNoRecord).getVisibility());
		// The reset handlers take the clicked View, so they are called directly with null; each
		// one reloads.
		a.resetMore(null);
		waitLoaded(a);
		a.resetRoom(null);
		waitLoaded(a);
		// resetMore and resetRoom together drop room, usage and greenform from the query.
		assertEquals("room=null usage=null greenform=null", params("room", "usage", "greenform"));
		pick(a, R.id.listGrossItem, 3);
		// Area item 3 sends area1=601 and area2=800.
		assertEquals("area1=601 area2=800", params("area1", "area2"));
		pick(a, R.id.listGdnItem, 0);
		a.resetPrice(null);
		waitLoaded(a);
		// Switching to rent drops price1; the typed rents are sent once btnRentSearch is pressed.
		click(a, R.id.btnRent);
		((TextView) a.findViewById(R.id.editTextRent1)).setText("15000");
		((TextView) a.findViewById(R.id.editTextRent2)).setText("20000");
		click(a, R.id.btnRentSearch);
		// The typed rents come back as doubles, "15000" being sent as "15000.0".
		assertEquals("rent1=15000.0 rent2=20000.0 price1=null", params("rent1", "rent2", "price1"));
		a.resetDist(null);
		waitLoaded(a);
		click(a, R.id.sortRent2);
		// resetDist removes the district, while the area filter and the new sort stay in the
		// query.
		assertEquals("sort=rent2 district=null area1=601", params("sort", "district", "area1"));
		assertEquals(where(l -> num(l, "rent") >= 15000 && num(l, "rent") <= 20000 && num(l, "gross") >= 601 && num(l, "gross") <= 800).size(), a.mRef.size());
		// Each rent with its non-digits stripped (e.g. "$11,800" becomes 11800) must be at least
		// the next one, so rent2 sorts from highest to lowest.
		for (int i = 1; i < a.mRef.size(); i++)
			assertTrue(Integer.parseInt(a.mRent.get(i - 1).replaceAll("\\D", "")) >= Integer.parseInt(a.mRent.get(i).replaceAll("\\D", "")));
	}

	@Test
	public void starTogglesTheListingInFavouritesAndARowOpensTheDetail() throws Exception {
		PropList a = open(intent(PropList.class).putExtra("district", 2));
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(a);
		row(a, 0).findViewById(R.id.icon_myfav).performClick();
		View r1 = row(a, 1);
		r1.findViewById(R.id.icon_myfav).performClick();
		// Favourites are stored comma-joined with the newest first: starring row 0 and then row 1
		// gives "ref1,ref0".
		assertEquals(a.mRef.get(1) + "," + a.mRef.get(0), p.getString("favorites", ""));
		assertEquals(R.drawable.icon_proplist_fav_on, shadowOf(((android.widget.ImageView) r1.findViewById(R.id.icon_myfav)).getDrawable()).getCreatedFromResId());
		// A second tap removes the listing; the off icon is read from a freshly built row, so it
		// must come from the stored favourites.
		row(a, 0).findViewById(R.id.icon_myfav).performClick();
		assertEquals(a.mRef.get(1), p.getString("favorites", ""));
		assertEquals(R.drawable.icon_proplist_fav_off, shadowOf(((android.widget.ImageView) row(a, 0).findViewById(R.id.icon_myfav)).getDrawable()).getCreatedFromResId());
		((ListView) a.findViewById(android.R.id.list)).performItemClick(null, 2, 0);
		Intent i = shadowOf(a).getNextStartedActivity();
		// The detail screen class depends on Utils.isGms.
		assertEquals((Utils.isGms(a) ? PropDetail.class : PropDetail_hms.class).getName(), i.getComponent().getClassName());
		assertEquals(a.mRef.get(2), i.getStringExtra("ref"));
		assertEquals("貝沙灣", i.getStringExtra("cestate"));
	}

	@Test
	public void aRecycledRowDropsTheOldPriceOfTheRowBefore() {
		PropList a = open(intent(PropList.class));
		ListView lv = a.findViewById(android.R.id.list);
		// Row 2 shows an old price; reusing that view for row 3, which has none, must hide
		// textOldprice rather than keep the stale value.
		View v = lv.getAdapter().getView(2, null, lv);
		assertEquals("$460萬", text(v, R.id.textOldprice));
		v = lv.getAdapter().getView(3, v, lv);
		assertEquals(View.GONE, v.findViewById(R.id.textOldprice).getVisibility());
		assertEquals("租金: $11,800", text(v, R.id.textRent));
	}

	@Test
	public void searchHistoryKeepsTheTenNewestWithoutRepeats() {
		PropList a = open(intent(PropList.class));
		// Twelve saves of k0 to k11, then k5 again: k5 moves to the front and its older slot goes,
		// ten entries are kept, so k0 and k1 drop out and record10 stays empty.
		for (int i = 0; i < 12; i++) a.savePropSearchHis("k" + i);
		a.savePropSearchHis("k5");
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(a);
		List<String> his = new ArrayList<>();
		for (int i = 0; i < 11; i++) his.add(p.getString("propsearchhis_record" + i, ""));
		assertEquals("[k5, k11, k10, k9, k8, k7, k6, k4, k3, k2, ]", his.toString());
	}

	/** holds the stand-in's answer to the next request of that feed: [0] opens when it is asked, [1] lets it answer */
	static java.util.concurrent.CountDownLatch[] hold(String name) {
		// asked opens when the request arrives; answer must be counted down before the feed
		// replies.
		java.util.concurrent.CountDownLatch asked = new java.util.concurrent.CountDownLatch(1), answer = new java.util.concurrent.CountDownLatch(1);
		FeedServer.Feed feed = FeedServer.routes.get(name);
		// The wrapper puts the original route back first, so only the next request is held; later
		// requests are served normally.
		FeedServer.routes.put(name, r -> {
			FeedServer.routes.put(name, feed);
			asked.countDown();
			// Blocks the server's handling of this one request until the caller releases answer.
			answer.await();
			return feed.serve(r);
		});
		return new java.util.concurrent.CountDownLatch[] {asked, answer};
	}

	/** a slow background task (such as a thumbnail's download) queued behind the app's tasks: [0] opens when they are done, [1] ends it */
	static java.util.concurrent.CountDownLatch[] slowTask() {
		java.util.concurrent.CountDownLatch reached = new java.util.concurrent.CountDownLatch(1), end = new java.util.concurrent.CountDownLatch(1);
		// SERIAL_EXECUTOR runs one task at a time in queue order, so reached opens only after the
		// tasks queued earlier have finished, and tasks queued later wait until end opens.
		android.os.AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			reached.countDown();
			try {
				end.await();
			} catch (InterruptedException e) {
				// The interruption is rethrown as an AssertionError, so it is not swallowed on the
				// executor's thread.
				throw new AssertionError(e);
			}
		});
		return new java.util.concurrent.CountDownLatch[] {reached, end};
	}

	@Test
	public void aFilterChosenWhileTheNextPageLoadsShowsOnlyItsListings() throws Exception {
		PropList a = open(intent(PropList.class));
		ListView lv = a.findViewById(android.R.id.list);
		// Asking for row 20, the extra row, starts loading the next page.
		lv.getAdapter().getView(20, null, lv);
		java.util.concurrent.CountDownLatch[] slow = slowTask();
		((ListView) a.findViewById(R.id.listDist)).performItemClick(null, 3, 0);
		// Once the slow task is reached, the page load queued before it has finished; idling the
		// main looper then delivers its result after the district was picked, and that late page
		// must not be added to the KNC results.
		slow[0].await();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		slow[1].countDown();
		waitLoaded(a);
		assertEquals(refs("district", "KNC"), a.mRef);
	}

	@Test
	public void twoFiltersChosenQuicklyShowTheLastOnesListings() throws Exception {
		PropList a = open(intent(PropList.class));
		// The first district's search is held until the second district is picked, then released;
		// only the last choice's listings may remain.
		java.util.concurrent.CountDownLatch[] search = hold("property_search.php");
		((ListView) a.findViewById(R.id.listDist)).performItemClick(null, 3, 0);
		search[0].await();
		java.util.concurrent.CountDownLatch[] slow = slowTask();
		((ListView) a.findViewById(R.id.listDist)).performItemClick(null, 5, 0);
		search[1].countDown();
		slow[0].await();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		slow[1].countDown();
		waitLoaded(a);
		assertEquals(refs("district", "KSP"), a.mRef);
	}

	@Test
	public void aBlankFieldOfAListingShowsAsAbsent() throws Exception {
		// District extra 4 must show the KWH listings; FM1017 lacks a saleable area, which must
		// show as "--" while its other fields still appear.
		PropList a = open(intent(PropList.class).putExtra("district", 4));
		assertEquals(refs("district", "KWH"), a.mRef);
		View r = row(a, a.mRef.indexOf("FM1017"));
		assertEquals("溱林 富山路 18 號", text(r, R.id.textAddress));
		assertEquals("實用: --", text(r, R.id.textSaleable));
		assertEquals("售價: $690萬", text(r, R.id.textPrice));
		assertEquals("中層", text(r, R.id.textFloor));
	}
}
