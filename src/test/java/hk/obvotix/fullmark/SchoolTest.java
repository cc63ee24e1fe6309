package hk.obvotix.fullmark;

import static hk.obvotix.fullmark.TranTest.clickRow;
import static hk.obvotix.fullmark.TranTest.last;
import static hk.obvotix.fullmark.TranTest.listed;
import static hk.obvotix.fullmark.TranTest.open;
import static hk.obvotix.fullmark.TranTest.row;
import static hk.obvotix.fullmark.TranTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import feedstub.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class SchoolTest {

	@Before
	public void setUp() throws Exception {
		FeedServer.start();
	}

	static void waitShown(SchoolList l) {
		TestUtil.waitFor(() -> l.findViewById(R.id.layoutLoading).getVisibility() == View.GONE);
	}

	@Test
	public void districtOpensItsSchoolsByTabAndASchoolsActions() {
		SchoolDistrictList districts = open(SchoolDistrictList.class, null);
		ListView dl = districts.getListView();
		assertEquals("九龍城區 (校網41)", text(row(dl, 0), R.id.textName));
		clickRow(dl, 0);
		SchoolList schools = open(SchoolList.class, shadowOf(districts).getNextStartedActivity());
		assertTrue(((RadioButton) schools.findViewById(R.id.btnPrimary)).isChecked());
		assertEquals("41", last("school_search.php").get("dcode"));
		assertEquals(2, listed(schools.getListView()));
		assertEquals("聖德肋撒天主教小學", text(row(schools.getListView(), 1), R.id.textName));

		schools.findViewById(R.id.btnKindergarten).performClick(); // no kindergarten is listed under a school net
		waitShown(schools);
		assertEquals("1", last("school_search.php").get("type"));
		assertEquals(View.VISIBLE, schools.findViewById(R.id.layoutNoRecord).getVisibility());
		assertEquals(View.GONE, schools.findViewById(R.id.layoutList).getVisibility());
		schools.findViewById(R.id.btnPrimary).performClick();
		waitShown(schools);
		assertEquals(View.VISIBLE, schools.findViewById(R.id.layoutList).getVisibility());
		assertEquals(2, listed(schools.getListView()));

		clickRow(schools.getListView(), 1);
		SchoolDetail d = open(SchoolDetail.class, shadowOf(schools).getNextStartedActivity());
		assertEquals("聖德肋撒天主教小學", text(d, R.id.textHeaderLine1));
		assertEquals("女校", text(d, R.id.textSchooltype));
		assertEquals("(852)27110002", text(d, R.id.textTel));
		shadowOf(d.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
		BranchTest.callAndConfirm(d, "致電 聖德肋撒天主教小學?");
		assertEquals("tel:27110002", shadowOf(d).getNextStartedActivity().getDataString());

		d.findViewById(R.id.tablerowEmail).performClick();
		Intent chooser = shadowOf(d).getNextStartedActivity(), mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", mail.getType());
		assertArrayEquals(new String[] { "office@stcps.edu.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		d.findViewById(R.id.tablerowWebsite).performClick();
		Intent web = shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("https://stcps.edu.example/", web.getDataString());
	}

	@Test
	public void aLetteredDistrictOpensOnKindergartensANumberedNetOnPrimaries() {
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
}
