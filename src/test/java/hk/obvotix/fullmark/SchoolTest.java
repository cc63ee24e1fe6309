/*
 * Robolectric tests that drive the school screens against the local feed server and check both
 * what each screen shows and what it asked the feed for. One path runs from the district list to a
 * district's school list, then to a school's detail, and on to its call, email and website
 * actions. The district code alone decides which type button starts checked. Other tests cover a
 * detail load that fails and two cases where loads overlap: switching the type and changing the
 * language while AsyncTask work is held on a paused executor. Each test starts the server first,
 * and assertions read the recorded requests through TranTest.last.
 */
package hk.obvotix.fullmark;

import static hk.obvotix.fullmark.TranTest.clickRow;
import static hk.obvotix.fullmark.TranTest.last;
import static hk.obvotix.fullmark.TranTest.listed;
import static hk.obvotix.fullmark.TranTest.open;
import static hk.obvotix.fullmark.TranTest.row;
import static hk.obvotix.fullmark.TranTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import feedstub.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class SchoolTest {

	@Before
	public void setUp() throws Exception {
		// Runs before every test, because open() waits for a load that needs a feed to answer, and
		// last() reads the requests this server records.
		FeedServer.start();
	}

	/**
	 * Needed after a type button is clicked on a screen that is already open: the click starts a
	 * new load, so the loading pane shows again until the load ends.
	 */
	static void waitShown(SchoolList l) {
		TestUtil.waitFor(() -> l.findViewById(R.id.layoutLoading).getVisibility() == View.GONE);
	}

	@Test
	public void districtOpensItsSchoolsByTabAndASchoolsActions() {
		// The district list takes no extras, so a null intent is enough.
		SchoolDistrictList districts = open(SchoolDistrictList.class, null);
		ListView dl = districts.getListView();
		assertEquals("九龍城區 (校網41)", text(row(dl, 0), R.id.textName));
		clickRow(dl, 0);
		// The row click only queues the intent on the shadow; getNextStartedActivity takes it so
		// that open() can build the school list from it.
		SchoolList schools = open(SchoolList.class, shadowOf(districts).getNextStartedActivity());
		assertTrue(((RadioButton) schools.findViewById(R.id.btnPrimary)).isChecked());
		assertEquals("41", last("school_search.php").get("dcode"));
		// listed counts the wrapped adapter's rows only, so the two schools are counted without
		// the list's end row.
		assertEquals(2, listed(schools.getListView()));
		assertEquals("聖德肋撒天主教小學", text(row(schools.getListView(), 1), R.id.textName));

		schools.findViewById(R.id.btnKindergarten).performClick(); // no kindergarten is listed under a school net
		waitShown(schools);
		// The kindergarten button sends type "1", the same value a lettered district code opens on
		// in the next test.
		assertEquals("1", last("school_search.php").get("type"));
		// An empty result shows the no-record pane and hides the list pane.
		assertEquals(View.VISIBLE, schools.findViewById(R.id.layoutNoRecord).getVisibility());
		assertEquals(View.GONE, schools.findViewById(R.id.layoutList).getVisibility());
		// Switching back reloads the primaries, and the list shows again with the same two rows,
		// so an empty result does not stay on screen.
		schools.findViewById(R.id.btnPrimary).performClick();
		waitShown(schools);
		assertEquals(View.VISIBLE, schools.findViewById(R.id.layoutList).getVisibility());
		assertEquals(2, listed(schools.getListView()));

		clickRow(schools.getListView(), 1);
		SchoolDetail d = open(SchoolDetail.class, shadowOf(schools).getNextStartedActivity());
		assertEquals("聖德肋撒天主教小學", text(d, R.id.textHeaderLine1));
		assertEquals("女校", text(d, R.id.textSchooltype));
		assertEquals("(852)27110002", text(d, R.id.textTel));
		// The permission is granted before the call. The shown number "(852)27110002" is dialled
		// as "tel:27110002", without the area prefix.
		shadowOf(d.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
		BranchTest.callAndConfirm(d, "致電 聖德肋撒天主教小學?");
		assertEquals("tel:27110002", shadowOf(d).getNextStartedActivity().getDataString());

		d.findViewById(R.id.tablerowEmail).performClick();
		// The email row starts a chooser, and the mail intent itself is read from the chooser's
		// EXTRA_INTENT.
		Intent chooser = shadowOf(d).getNextStartedActivity(), mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", mail.getType());
		assertArrayEquals(new String[] { "office@stcps.edu.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		// Unlike email, the website row starts its ACTION_VIEW intent directly, with no chooser.
		d.findViewById(R.id.tablerowWebsite).performClick();
		Intent web = shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("https://stcps.edu.example/", web.getDataString());
	}

	@Test
	public void aLetteredDistrictOpensOnKindergartensANumberedNetOnPrimaries() {
		// A lettered code such as "KC" opens with Kindergarten checked and sends type "1". A
		// numbered school net such as "45" opens with Primary checked and sends type "2".
		SchoolList kg = open(SchoolList.class, new Intent().putExtra("dcode", "KC"));
		assertTrue(((RadioButton) kg.findViewById(R.id.btnKindergarten)).isChecked());
		assertEquals("1", last("school_search.php").get("type"));
		assertEquals(2, listed(kg.getListView()));
		assertEquals("九龍城幼稚園", text(row(kg.getListView(), 0), R.id.textName));

		SchoolList net = open(SchoolList.class, new Intent().putExtra("dcode", "45"));
		assertTrue(((RadioButton) net.findViewById(R.id.btnPrimary)).isChecked());
		assertEquals("2", last("school_search.php").get("type"));
		assertEquals("黃大仙基督教小學", text(row(net.getListView(), 0), R.id.textName));
	}

	@Test
	public void aKindergartenWithoutFaxOpensItsDetail() {
		// "WTS" is lettered, so the list opens on kindergartens.
		SchoolList kg = open(SchoolList.class, new Intent().putExtra("dcode", "WTS"));
		ListView lv = kg.getListView();
		assertEquals(2, listed(lv));
		assertEquals("黃大仙天主教幼稚園", text(row(lv, 1), R.id.textName));

		clickRow(lv, 1);
		SchoolDetail d = open(SchoolDetail.class, shadowOf(kg).getNextStartedActivity());
		// The detail request carries the clicked row's school number.
		assertEquals("S205", last("school_detail.php").get("sno"));
		// A school with no fax or school net raises no dialog; the empty fields show "--".
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(View.VISIBLE, d.findViewById(R.id.layoutDetail).getVisibility());
		assertEquals("黃大仙天主教幼稚園", text(d, R.id.textHeaderLine1));
		assertEquals("(852)23220105", text(d, R.id.textTel));
		assertEquals("--", text(d, R.id.textFax));
		assertEquals("--", text(d, R.id.textSchoolnet));
	}

	@Test
	public void aSchoolDetailThatFailsToLoadShowsTheConnectionDialog() {
		// With the route removed the detail request fails. The finally block puts the route back
		// even if open throws, because the routes map is static and later tests need it.
		FeedServer.Feed feed = FeedServer.routes.remove("school_detail.php");
		SchoolDetail d;
		try {
			d = open(SchoolDetail.class, new Intent().putExtra("sno", "S102"));
		} finally {
			FeedServer.routes.put("school_detail.php", feed);
		}
		// A failed load shows the connection dialog and leaves the no-record pane visible.
		assertEquals("連線失敗", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals(View.VISIBLE, d.findViewById(R.id.layoutNoRecord).getVisibility());
	}

	@Test
	public void switchingTheTypeWhilePagesLoadListsOnlyTheLastChosenType() {
		// The paused executor holds every AsyncTask until runAll, so the test decides when loads
		// run. reset in the finally block restores the normal executor for other tests.
		PausedExecutorService tasks = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		try {
			SchoolList schools = Robolectric.buildActivity(SchoolList.class, new Intent().putExtra("dcode", "41")).setup().get();
			// Runs the first page load of district 41.
			tasks.runAll();
			waitShown(schools);
			row(schools.getListView(), 2); // the end row asks for the next page
			// Secondary and then Primary are chosen while the next-page request is still held. The
			// later runAll runs all of the held work together.
			schools.findViewById(R.id.btnSecondary).performClick();
			schools.findViewById(R.id.btnPrimary).performClick();
			tasks.runAll();
			waitShown(schools);
			// Only the last chosen type is listed: two primaries, with no secondary rows and no
			// rows appended from the stale next page.
			assertEquals(View.GONE, schools.findViewById(R.id.layoutNoRecord).getVisibility());
			assertEquals(2, listed(schools.getListView()));
			assertEquals("九龍城官立小學", text(row(schools.getListView(), 0), R.id.textName));
			assertEquals("聖德肋撒天主教小學", text(row(schools.getListView(), 1), R.id.textName));
		} finally {
			ShadowPausedAsyncTask.reset();
		}
	}

	@Test
	public void aLanguageChangeListsTheSchoolsOnceInTheNewLanguage() {
		PausedExecutorService tasks = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		try {
			// The controller is kept so that the activity can be paused and resumed later.
			ActivityController<SchoolList> c = Robolectric.buildActivity(SchoolList.class, new Intent().putExtra("dcode", "41")).setup();
			SchoolList schools = c.get();
			tasks.runAll();
			waitShown(schools);
			// commit writes the preference synchronously, so it is stored before onResume reads
			// it.
			PreferenceManager.getDefaultSharedPreferences(schools).edit().putString("customer_lang", "en").commit();
			c.pause().resume(); // back from the language setting
			tasks.runAll();
			waitShown(schools);
			// The reload after resume asks in English. Two rows rather than four show that the
			// list was replaced, not appended to.
			assertEquals("en", last("school_search.php").get("lang"));
			assertEquals(View.GONE, schools.findViewById(R.id.layoutNoRecord).getVisibility());
			assertEquals(2, listed(schools.getListView()));
			assertEquals("Kowloon City Government Primary School", text(row(schools.getListView(), 0), R.id.textName));
		} finally {
			ShadowPausedAsyncTask.reset();
		}
	}
}
