/*
 * Robolectric tests of the branch screens against a local feed server. secondBranch opens
 * BranchList, checks the first row, and opens the second row's BranchDetail; the tests build on it
 * to check the detail, the call flow and photo retries. A call takes three steps in order:
 * confirming the dialog, the request for CALL_PHONE, and the permission result. Only a granted
 * result starts the call. The shared row and text helpers come from TranTest.
 */
package hk.obvotix.fullmark;

import static hk.obvotix.fullmark.TranTest.clickRow;
import static hk.obvotix.fullmark.TranTest.listed;
import static hk.obvotix.fullmark.TranTest.open;
import static hk.obvotix.fullmark.TranTest.row;
import static hk.obvotix.fullmark.TranTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import feedstub.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class BranchTest {

	@Before
	public void setUp() throws Exception {
		// Each test starts the feed server before opening any screen.
		FeedServer.start();
	}

	/** opens the branch list and the detail of its second branch */
	static BranchDetail secondBranch() {
		BranchList list = open(BranchList.class, null);
		ListView lv = list.getListView();
		assertEquals(6, listed(lv)); // all branches, one page
		View r = row(lv, 0);
		assertEquals("觀塘分行", text(r, R.id.textName));
		assertEquals("電話: 23451001", text(r, R.id.textTel));
		assertEquals("傳真: 23451091", text(r, R.id.textFax));
		// Waits for the row's photo because images load in the background; asserting at once would
		// see an empty drawable.
		TestUtil.waitFor(() -> ((ImageView) r.findViewById(R.id.imagePhoto)).getDrawable() != null);

		clickRow(lv, 1);
		Intent intent = shadowOf(list).getNextStartedActivity();
		// The email extra shows that the list passes the branch's fields to the detail through the
		// intent.
		assertEquals("dh@agency-site.example", intent.getStringExtra("email"));
		return open(BranchDetail.class, intent);
	}

	/** taps the phone row and answers OK */
	static void callAndConfirm(android.app.Activity d, String title) {
		d.findViewById(R.id.tablerowTel).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // OK is the negative button
		// Idling the main looper runs whatever the click posted, so the permission request is
		// visible to the next assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** the call asked for CALL_PHONE (the system's permission screen is started) and placed no call */
	static void askedForCallPermission(android.app.Activity d) {
		// Robolectric records the permission request and also starts the system's permission
		// screen, which the next line consumes; the null check after it proves no ACTION_CALL was
		// started yet.
		assertEquals(Manifest.permission.CALL_PHONE, shadowOf(d).getLastRequestedPermission().requestedPermissions[0]);
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(d).getNextStartedActivity().getAction());
		assertNull(shadowOf(d).getNextStartedActivity());
	}

	@Test
	public void listOpensDetailWithPhotoMapAndACallAfterThePermission() {
		BranchDetail d = secondBranch();
		assertEquals(View.VISIBLE, d.findViewById(R.id.layoutDetail).getVisibility());
		assertEquals("鑽石山分行", text(d, R.id.textHeaderLine1));
		assertEquals("九龍鑽石山龍蟠街12號地下", text(d, R.id.textCaddress));
		assertEquals("23451002", text(d, R.id.textTel));
		assertEquals(View.VISIBLE, d.findViewById(R.id.layoutMap).getVisibility());
		// The branch photo and the map image both load in the background, so the test waits for
		// both drawables.
		TestUtil.waitFor(() -> ((ImageView) d.findViewById(R.id.imagePhoto)).getDrawable() != null
				&& ((ImageView) d.findViewById(R.id.imageMap)).getDrawable() != null);

		callAndConfirm(d, "致電 鑽石山分行?");
		askedForCallPermission(d);
		shadowOf(d.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
		// The result is delivered by hand, after granting the permission in the shadow
		// application, so a permission check made afterwards also passes.
		d.onRequestPermissionsResult(0x65, new String[] { Manifest.permission.CALL_PHONE }, new int[] { PackageManager.PERMISSION_GRANTED });
		Intent call = shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:23451002", call.getDataString());
	}

	@Test
	public void refusedCallPermissionTellsTheFunctionIsUnavailable() {
		BranchDetail d = secondBranch();
		callAndConfirm(d, "致電 鑽石山分行?");
		askedForCallPermission(d);
		// Denied without granting: a toast explains why, and no call activity is started.
		d.onRequestPermissionsResult(0x65, new String[] { Manifest.permission.CALL_PHONE }, new int[] { PackageManager.PERMISSION_DENIED });
		assertNotNull(ShadowToast.getLatestToast());
		assertEquals("未獲授權，無法使用此功能", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(d).getNextStartedActivity());
	}

	@Test
	public void aBranchListPhotoThatFailedOnceLoadsWhenShownAgain() {
		BranchList list = open(BranchList.class, null);
		BranchListImageLoader loader = new BranchListImageLoader(list);
		TestUtil.showFailedOnceThenAgain(list, "once_branchlist.jpg", (url, v) -> loader.DisplayImage(url, list, v));
	}

	@Test
	public void aBranchDetailPhotoThatFailedOnceLoadsWhenShownAgain() {
		BranchDetail d = secondBranch();
		BranchDetailPhotoLoader loader = new BranchDetailPhotoLoader(d);
		TestUtil.showFailedOnceThenAgain(d, "once_branchdetail.jpg", (url, v) -> loader.DisplayImage(url, d, v));
	}

	@Test
	public void aBranchWithoutFaxIsListedAndOpensItsDetail() {
		BranchList list = open(BranchList.class, null);
		// No alert dialog means the branch without a fax did not make the list fail.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		ListView lv = list.getListView();
		assertEquals(6, listed(lv));
		View r = row(lv, 4);
		assertEquals("九龍灣分行", text(r, R.id.textName));
		assertEquals("電話: 23451005", text(r, R.id.textTel));
		// A branch without a fax shows an empty fax text in its row but -- in the detail.
		assertEquals("", text(r, R.id.textFax));
		assertEquals("九龍城分行", text(row(lv, 5), R.id.textName));

		clickRow(lv, 4);
		BranchDetail d = open(BranchDetail.class, shadowOf(list).getNextStartedActivity());
		assertEquals("九龍灣分行", text(d, R.id.textHeaderLine1));
		assertEquals("23451005", text(d, R.id.textTel));
		assertEquals("--", text(d, R.id.textFax));
	}
}
