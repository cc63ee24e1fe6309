/*
 * Drives the haunted-property search under Robolectric. Each test sets HauntedSearcher's district
 * spinner and building field, clicks search and opens the HauntedList that the click started. It
 * then checks the query parameters that last() reports for haunted_search.php and the rows the
 * list shows. In two tests a row click opens HauntedDetail, whose request ref and fields are
 * checked as well. The expected strings must match what the feed server started before each test
 * returns.
 */
package hk.obvotix.fullmark;

import static hk.obvotix.fullmark.TranTest.clickRow;
import static hk.obvotix.fullmark.TranTest.last;
import static hk.obvotix.fullmark.TranTest.open;
import static hk.obvotix.fullmark.TranTest.row;
import static hk.obvotix.fullmark.TranTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import feedstub.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class HauntedTest {

	/**
	 * The searcher, list and detail screens all send their requests to the feed server, so it is
	 * started before every test.
	 */
	@Before
	public void setUp() throws Exception {
		FeedServer.start();
	}

	@Test
	public void searchListsTheMatchesAndARowOpensItsDetail() {
		// setup() takes the activity through create, start and resume, so its views exist before
		// the test drives them.
		HauntedSearcher s = Robolectric.buildActivity(HauntedSearcher.class).setup().get();
		((Spinner) s.findViewById(R.id.spinnerDistrict)).setSelection(5);
		((EditText) s.findViewById(R.id.editTextBuilding)).setText("龍翔");
		s.findViewById(R.id.btnSearch).performClick();

		// The search does not show results in place; open() is handed the intent the searcher
		// started, and the list is read from that activity.
		HauntedList list = open(HauntedList.class, shadowOf(s).getNextStartedActivity());
		// Spinner position 5, chosen above, must send district code KWH in the request, so
		// reordering the district array breaks this assertion.
		assertEquals("KWH", last("haunted_search.php").get("district"));
		assertEquals("龍翔", last("haunted_search.php").get("bldg"));
		ListView lv = list.getListView();
		// The list fills asynchronously, so the test waits until both matching rows are in the
		// adapter before it reads row 0.
		TestUtil.waitFor(() -> lv.getAdapter().getCount() == 2);
		View r = row(lv, 0);
		assertEquals("2025-04-09", text(r, R.id.textCasedate));
		assertEquals("龍翔道龍翔花園", text(r, R.id.textAddress));
		// The floor column carries its label prefix, so the row shows '層數: 3' rather than the bare
		// number.
		assertEquals("層數: 3", text(r, R.id.textFloor));

		clickRow(lv, 0);
		HauntedDetail d = open(HauntedDetail.class, shadowOf(list).getNextStartedActivity());
		// The detail screen requests the clicked row's reference, which is H007 for the first
		// match.
		assertEquals("H007", last("haunted_detail.php").get("ref"));
		assertEquals(View.VISIBLE, d.findViewById(R.id.layoutDetail).getVisibility());
		assertEquals("龍翔花園", text(d, R.id.textHeaderLine1));
		assertEquals("黃大仙", text(d, R.id.textDistrict));
		assertEquals("龍翔道龍翔花園3樓", text(d, R.id.textCaddress));
		assertEquals("單位內發現屍體 / Body found in the flat", text(d, R.id.textRemark));
	}

	@Test
	public void resetSearchesAllDistrictsAndNoMatchShowsNoRecord() {
		HauntedSearcher s = Robolectric.buildActivity(HauntedSearcher.class).setup().get();
		((Spinner) s.findViewById(R.id.spinnerDistrict)).setSelection(3);
		// Reset comes after choosing position 3, and it must clear the district so that the
		// following search leaves it out.
		s.findViewById(R.id.btnReset).performClick();
		((EditText) s.findViewById(R.id.editTextBuilding)).setText("不存在大廈");
		s.findViewById(R.id.btnSearch).performClick();

		HauntedList list = open(HauntedList.class, shadowOf(s).getNextStartedActivity());
		// A null, not an empty string, shows that the district parameter is absent, so all
		// districts are searched.
		assertNull(last("haunted_search.php").get("district"));
		// An empty result must swap the list for the no-record layout without raising an alert
		// dialog.
		assertEquals(View.VISIBLE, list.findViewById(R.id.layoutNoRecord).getVisibility());
		assertEquals(View.GONE, list.getListView().getVisibility());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void aCaseWithoutRemarkIsListedAndOpensItsDetail() {
		HauntedSearcher s = Robolectric.buildActivity(HauntedSearcher.class).setup().get();
		((Spinner) s.findViewById(R.id.spinnerDistrict)).setSelection(2);
		s.findViewById(R.id.btnSearch).performClick();

		HauntedList list = open(HauntedList.class, shadowOf(s).getNextStartedActivity());
		// Spinner position 2 must send district code KDH.
		assertEquals("KDH", last("haunted_search.php").get("district"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		ListView lv = list.getListView();
		TestUtil.waitFor(() -> lv.getAdapter().getCount() == 2);
		// Row 1 is a case without a remark; both the row and the detail must show '--' instead of
		// a blank.
		View r = row(lv, 1);
		assertEquals("2024-05-18", text(r, R.id.textCasedate));
		assertEquals("龍蟠街星河閣", text(r, R.id.textAddress));
		assertEquals("層數: 12", text(r, R.id.textFloor));
		assertEquals("--", text(r, R.id.textRemark));

		clickRow(lv, 1);
		HauntedDetail d = open(HauntedDetail.class, shadowOf(list).getNextStartedActivity());
		assertEquals("H011", last("haunted_detail.php").get("ref"));
		// The detail screen must not treat the missing remark as an error either.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(View.VISIBLE, d.findViewById(R.id.layoutDetail).getVisibility());
		assertEquals("星河閣", text(d, R.id.textHeaderLine1));
		assertEquals("鑽石山", text(d, R.id.textDistrict));
		assertEquals("龍蟠街星河閣12樓", text(d, R.id.textCaddress));
		assertEquals("--", text(d, R.id.textRemark));
	}
}
