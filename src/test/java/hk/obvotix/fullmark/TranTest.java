/*
 * Robolectric tests of the transaction search. Choices made in TranSearcher become query
 * parameters of tran_search.php. TranList pages through results by showing its end row, and
 * TranDetail shows a record and shares it. The static helpers here (open, last, row, listed,
 * clickRow, text) are shared with SchoolTest. They read the requests FeedServer records, in the
 * order they arrived, and they wait on each screen's loading pane.
 */
package hk.obvotix.fullmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import feedstub.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class TranTest {

	/**
	 * Read once from the device clock when the class loads. The year list's position 1 is expected
	 * to be YEAR - 1, and a reset search uses YEAR.
	 */
	static final int YEAR = Calendar.getInstance().get(Calendar.YEAR);

	@Before
	public void setUp() throws Exception {
		FeedServer.start();
	}

	/** the start parameter of each request to a feed, oldest first */
	static List<String> starts(String name) {
		List<String> s = new ArrayList<String>();
		// The server adds requests from its own thread, so the list is read under its lock.
		synchronized (FeedServer.received) {
			for (FeedServer.Request r : FeedServer.received) if (r.name.equals(name)) s.add(r.get("start"));
		}
		return s;
	}

	/** the newest request to a feed */
	static FeedServer.Request last(String name) {
		synchronized (FeedServer.received) {
			// Walks back from the newest request. Callers must already have made a request to that
			// feed, since the return is the loop's only exit.
			for (int i = FeedServer.received.size() - 1; ; i--) if (FeedServer.received.get(i).name.equals(name)) return FeedServer.received.get(i);
		}
	}

	/** starts a list or detail screen and waits until its loading pane is gone */
	static <T extends Activity> T open(Class<T> c, Intent intent) {
		// setup runs create, start and resume. Every class opened this way must have a
		// layoutLoading view for the wait to find.
		T a = Robolectric.buildActivity(c, intent).setup().get();
		TestUtil.waitFor(() -> a.findViewById(R.id.layoutLoading).getVisibility() == View.GONE);
		return a;
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/** a row of a list as the ListView shows it */
	static View row(ListView list, int position) {
		// A null convertView makes the adapter build a fresh row. On a TranList, building the end
		// row starts the next page load, which the paging test relies on.
		return list.getAdapter().getView(position, null, list);
	}

	/** the rows a list shows, without its end row */
	static int listed(ListView list) {
		// Assumes the list's adapter is an EndlessAdapter; the wrapped adapter's count leaves out
		// the end row.
		return ((EndlessAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	static void clickRow(ListView list, int position) {
		// The item id passed is the position itself.
		list.performItemClick(row(list, position), position, position);
	}

	/** taps a category (0 district, 1 area, 2 year, 3 month), then the choice in its list; returns the category row */
	static View choose(TranSearcher s, int category, int listId, int position) {
		// Tapping a category row must show its choice list before a choice can be clicked.
		ListView items = s.findViewById(R.id.listItem), choices = s.findViewById(listId);
		View item = row(items, category);
		items.performItemClick(item, category, category);
		assertEquals(View.VISIBLE, choices.getVisibility());
		clickRow(choices, position);
		return item;
	}

	@Test
	public void searchListsMatchesAndDetailSharesTheTransaction() {
		TranSearcher s = Robolectric.buildActivity(TranSearcher.class).setup().get();
		// District choice 4 is sent as "KSP". Gross choice 3, "600-800", becomes saleable1 600 and
		// saleable2 800. Month choice 2 is sent as mth "3".
		assertEquals("新蒲崗", text(choose(s, 0, R.id.listDist, 4), R.id.itemText));
		assertEquals("600-800呎", text(choose(s, 1, R.id.listGrossItem, 3), R.id.itemText));
		assertEquals((YEAR - 1) + "年", text(choose(s, 2, R.id.listYearItem, 1), R.id.itemText));
		assertEquals("3月", text(choose(s, 3, R.id.listMonthItem, 2), R.id.itemText));
		((EditText) s.findViewById(R.id.SearchKeyword)).setText("新寶");
		s.findViewById(R.id.SearchSubmit).performClick();

		TranList list = open(TranList.class, shadowOf(s).getNextStartedActivity());
		FeedServer.Request q = last("tran_search.php");
		assertEquals("KSP", q.get("district"));
		assertEquals("R", q.get("usage"));
		assertEquals("600", q.get("saleable1"));
		assertEquals("800", q.get("saleable2"));
		assertEquals(String.valueOf(YEAR - 1), q.get("yr"));
		assertEquals("3", q.get("mth"));
		assertEquals("新寶", q.get("bldg"));
		assertEquals("zh-Hant", q.get("lang"));
		ListView lv = list.getListView();
		assertEquals(View.VISIBLE, lv.getVisibility());
		// A count of 1 means the end row is gone after the next page came back empty, leaving the
		// single match.
		TestUtil.waitFor(() -> lv.getAdapter().getCount() == 1); // the one match, and an empty next page ends the list
		View r = row(lv, 0);
		assertEquals("景福街新寶大廈12樓C室", text(r, R.id.textAddress));
		// The same price is shown in three forms: "$6.880 M" in the list, "$6.880 百萬" in the
		// detail, and "$688萬" in the shared text.
		assertEquals("$6.880 M", text(r, R.id.textPrice));
		assertEquals("實用:705 呎", text(r, R.id.textGross));

		clickRow(lv, 0);
		Intent detail = shadowOf(list).getNextStartedActivity();
		assertEquals(TranDetail.class.getName(), detail.getComponent().getClassName());
		TranDetail d = open(TranDetail.class, detail);
		// The detail request carries the year the search chose.
		assertEquals(String.valueOf(YEAR - 1), last("tran_detail.php").get("yr"));
		assertEquals(View.VISIBLE, d.findViewById(R.id.layoutDetail).getVisibility());
		assertEquals("新寶大廈", text(d, R.id.textHeaderLine1));
		assertEquals("$6.880 百萬", text(d, R.id.textPrice));
		assertEquals("705 呎", text(d, R.id.textSaleable));
		// The second figure is price over saleable area: 6,880,000 / 705 ≈ 9,759.
		assertEquals("$7,478 / $9,759", text(d, R.id.textUnitprice));

		d.findViewById(R.id.toolbar_share).performClick();
		Intent chooser = shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(shared, shared.contains("成交價：$688萬"));
		// The shared text ends with the detail link, which carries the record's ref and year.
		assertTrue(shared, shared.endsWith("tran_prop_detail.php?ref=T0041&year=" + (YEAR - 1)));
	}

	@Test
	public void resetSearchesThisYearsHomesAndTheListPagesToItsEnd() {
		TranSearcher s = Robolectric.buildActivity(TranSearcher.class).setup().get();
		choose(s, 0, R.id.listDist, 4);
		s.findViewById(R.id.btnP).performClick();
		s.findViewById(R.id.btnReset).performClick();
		// after a reset the labels and the codes follow the same list
		assertEquals("新蒲崗", text(choose(s, 0, R.id.listDist, 4), R.id.itemText));
		// The second reset clears district and month, and the year falls back to the current one.
		s.findViewById(R.id.btnReset).performClick();
		s.findViewById(R.id.SearchSubmit).performClick();

		TranList list = open(TranList.class, shadowOf(s).getNextStartedActivity());
		FeedServer.Request q = last("tran_search.php");
		assertEquals("R", q.get("usage")); // the segment still shows Residential
		assertNull(q.get("district"));
		assertNull(q.get("mth"));
		assertEquals(String.valueOf(YEAR), q.get("yr"));
		ListView lv = list.getListView();
		ListAdapter a = lv.getAdapter();
		// showing the end row loads the next page (from the count received so far) until a page is empty
		assertEquals(21, a.getCount());
		// Showing end row 20 requests start=20. Three more rows arrive, giving 23 rows plus the
		// end row, 24 in all.
		row(lv, 20);
		TestUtil.waitFor(() -> a.getCount() == 24);
		// End row 23 requests start=23. That page is empty, so the end row is dropped, leaving 23.
		row(lv, 23);
		TestUtil.waitFor(() -> a.getCount() == 23);
		List<String> s0 = starts("tran_search.php");
		assertEquals(List.of("0", "20", "23"), s0.subList(s0.size() - 3, s0.size()));
		assertEquals("龍翔道龍翔花園40樓B室", text(row(lv, 0), R.id.textAddress)); // newest first
	}

	@Test
	public void aParkingSpaceWithoutUnitOrGrossAreaIsListedAndOpensItsDetail() {
		// The district extra is an index, 5, which is sent as "KWH". The building extra is empty.
		TranList list = open(TranList.class, new Intent().putExtra("district", 5).putExtra("usage", "P").putExtra("building", ""));
		FeedServer.Request q = last("tran_search.php");
		assertEquals("KWH", q.get("district"));
		assertEquals("P", q.get("usage"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		ListView lv = list.getListView();
		TestUtil.waitFor(() -> lv.getAdapter().getCount() == 1);
		View r = row(lv, 0);
		assertEquals("龍翔道龍翔花園G樓室", text(r, R.id.textAddress));
		assertEquals("$0.985 M", text(r, R.id.textPrice));
		assertEquals("樓層: G", text(r, R.id.textFloor));
		assertEquals("單位: --", text(r, R.id.textBlock_no));

		clickRow(lv, 0);
		TranDetail d = open(TranDetail.class, shadowOf(list).getNextStartedActivity());
		assertEquals("T0042", last("tran_detail.php").get("ref"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(View.VISIBLE, d.findViewById(R.id.layoutDetail).getVisibility());
		assertEquals("龍翔花園", text(d, R.id.textHeaderLine1));
		assertEquals("車位", text(d, R.id.textUsage));
		assertEquals("--", text(d, R.id.textGross));
		assertEquals("130 呎", text(d, R.id.textSaleable));
		assertEquals("$0.985 百萬", text(d, R.id.textPrice));
		// With no gross area the first figure is "--". The second is 985,000 / 130 ≈ 7,577.
		assertEquals("-- / $7,577", text(d, R.id.textUnitprice));
		assertEquals("--", text(d, R.id.textFacing));
	}

	@Test
	public void aDetailThatFailsToLoadSharesNothing() {
		// As in the school detail test, the route is removed so the load fails, and it is restored
		// in finally for later tests.
		FeedServer.Feed feed = FeedServer.routes.remove("tran_detail.php");
		TranDetail d;
		try {
			d = open(TranDetail.class, new Intent().putExtra("ref", "T0041").putExtra("year", String.valueOf(YEAR - 1)));
		} finally {
			FeedServer.routes.put("tran_detail.php", feed);
		}
		assertEquals("連線失敗", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// After a failed load, the share button starts nothing.
		d.findViewById(R.id.toolbar_share).performClick();
		assertNull(shadowOf(d).getNextStartedActivity());
	}
}
