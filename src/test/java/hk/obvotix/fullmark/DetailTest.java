/*
 * Robolectric tests of the listing detail and the screens it opens, run against the local feed
 * server. open builds the activity with the same extras the list screens send and waits until the
 * loading pane is gone. The tests then press buttons and follow the next started activity.
 * Requests the screens send are checked through last, which finds the newest request of a given
 * name in the server's log. answer waits for a reply dialog, since enquiry and upload replies
 * arrive after a progress dialog.
 */
package hk.obvotix.fullmark;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.huawei.hms.maps.HuaweiMap;
import com.huawei.hms.maps.SupportMapFragment;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import feedstub.FeedServer;

/** The listing detail (PropDetail_hms: Robolectric has no Google services) and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class DetailTest {

	@Before
	public void setUp() throws Exception {
		FeedServer.start();
	}

	/** opened as PropList and MyFavList open it */
	static PropDetail open(String ref, String cestate) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), PropDetail_hms.class).putExtra("ref", ref).putExtra("cestate", cestate);
		PropDetail a = Robolectric.buildActivity(PropDetail_hms.class, i).setup().get();
		// The feed download runs on a background task, so the assertions wait until onPostExecute
		// has hidden the loading pane.
		TestUtil.waitFor(() -> a.findViewById(R.id.layoutLoading).getVisibility() == View.GONE);
		return a;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static AlertDialog answer() {
		// Skips a ProgressDialog, which is also an AlertDialog, so the wait ends only on the real
		// reply.
		TestUtil.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static FeedServer.Request last(String name) {
		// Searches from the end, so among repeated requests the newest is returned; null if there
		// is none.
		for (int i = FeedServer.received.size() - 1; i >= 0; i--)
			if (FeedServer.received.get(i).name.equals(name)) return FeedServer.received.get(i);
		return null;
	}

	@Test
	public void showsTheListingFromTheFeedWithItsPlaceOnTheMap() {
		PropDetail a = open("FM1003", "觀塘花園大廈");
		assertEquals(View.VISIBLE, a.findViewById(R.id.toolbar_sharebtn).getVisibility());
		assertEquals("觀塘花園大廈", text(a, R.id.textHeaderLine1));
		assertEquals("觀塘花園大廈 鯉魚門道 2 號", text(a, R.id.textAddress));
		// Checks priceText's non-English form: the raw amount with whole-dollar formatting,
		// followed by the unit label.
		assertEquals("售價: $420萬", text(a, R.id.textPrice));
		assertEquals("$460萬", text(a, R.id.textOldprice));
		// This listing has no rent, so setDetailTextView hides the rent row.
		assertEquals(View.GONE, a.findViewById(R.id.textRent).getVisibility());
		assertTrue(text(a, R.id.textSaleable).endsWith("340 呎"));
		assertEquals("低層", text(a, R.id.textFloor));
		HuaweiMap[] map = new HuaweiMap[1];
		((SupportMapFragment) ((PropDetail_hms) a).getSupportFragmentManager().findFragmentById(R.id.layoutMap)).getMapAsync(m -> map[0] = m);
		assertEquals(1, map[0].markers.size());
		assertEquals(22.3142, map[0].cameraTarget.latitude, 1e-6);

		// A ref the feed has no item for lands on the no-record pane.
		a = open("FM9999", "");
		assertEquals(View.VISIBLE, a.findViewById(R.id.layoutNoRecord).getVisibility());
	}

	@Test
	public void tappingAPhotoOpensTheViewerAtThatPhoto() {
		PropDetail a = open("FM1001", "景雅居");
		ViewPager pager = a.findViewById(R.id.pagerPhoto);
		// Pages are added as the adapter instantiates them, so the test waits for the first page
		// before clicking it.
		TestUtil.waitFor(() -> pager.getChildCount() > 0);
		pager.getChildAt(0).performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertArrayEquals(new String[] {"https://imgs.listing-site.example/photos/FM1001_1.jpg", "https://imgs.listing-site.example/photos/FM1001_2.jpg"}, i.getStringArrayExtra("photo"));
		assertArrayEquals(new String[] {"客廳", "睡房"}, i.getStringArrayExtra("caption"));
		assertEquals(0, i.getIntExtra("thisposition", -1));

		// Reopening the viewer at position 1 checks that it selects that page and titles it as the
		// second of two.
		PhotoViewerV2 v = Robolectric.buildActivity(PhotoViewerV2.class, i.putExtra("thisposition", 1)).setup().get();
		TestUtil.waitFor(() -> ((ViewPager) v.findViewById(R.id.pager)).getChildCount() > 0);
		assertEquals(1, ((ViewPager) v.findViewById(R.id.pager)).getCurrentItem());
		assertEquals("相片 - 2 / 2", v.getTitle().toString());
	}

	@Test
	public void favouriteButtonTogglesTheListing() {
		PropDetail a = open("FM1001", "景雅居");
		a.findViewById(R.id.icon_myfav).performClick();
		// The favourites preference holds the refs as one string; one tap stores FM1001 and a
		// second tap removes it.
		assertEquals("FM1001", PreferenceManager.getDefaultSharedPreferences(a).getString("favorites", ""));
		a.findViewById(R.id.icon_myfav).performClick();
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(a).getString("favorites", ""));
		a.findViewById(R.id.icon_myfav).performClick(); // added again to the emptied list
		assertEquals("FM1001", PreferenceManager.getDefaultSharedPreferences(a).getString("favorites", ""));
	}

	@Test
	public void shareSendsTheListingAsText() {
		PropDetail a = open("FM1001", "景雅居");
		a.findViewById(R.id.toolbar_sharebtn).performClick();
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the real send intent, whose EXTRA_TEXT is the result of exportToText.
		String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(shared, shared.contains("景雅居 觀塘道 388 號") && shared.contains("售價: $650萬"));
	}

	@Test
	public void mortgageButtonOpensTheCalculatorWithThePrice() {
		PropDetail a = open("FM1001", "景雅居");
		a.findViewById(R.id.btnMortgage).performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(MortCalEx.class.getName(), i.getComponent().getClassName());
		assertEquals("650", i.getStringExtra("price"));
	}

	/** the enquiry form as the detail opens it, or null when the send button only prompted */
	static PropEnquiry enquiry(String name, String tel, String msg) {
		PropDetail a = open("FM1001", "景雅居");
		a.findViewById(R.id.btnEnquiry).performClick();
		PropEnquiry e = Robolectric.buildActivity(PropEnquiry.class, shadowOf(a).getNextStartedActivity()).setup().get();
		((EditText) e.findViewById(R.id.editTextContactName)).setText(name);
		((EditText) e.findViewById(R.id.editTextContactTel)).setText(tel);
		((EditText) e.findViewById(R.id.editTextContactMsg)).setText(msg);
		e.findViewById(R.id.btnSend).performClick();
		return e;
	}

	@Test
	public void enquiryIsSentToTheAgency() {
		enquiry("陳大文", "91234567", "想約星期六睇樓");
		assertEquals("你的查詢已經送出！", shadowOf(answer()).getMessage().toString());
		FeedServer.Request r = last("app_property_enquiry.php");
		assertEquals("FM1001", r.get("ref"));
		// webser comes from the listing's feed, carried through the detail's intent.
		assertEquals("260103", r.get("webser"));
		assertEquals("陳大文", r.get("contactname"));
		assertEquals("想約星期六睇樓", r.get("contactmsg"));
	}

	@Test
	public void enquiryPromptsForWhatIsMissing() {
		// Remembers the log size, so only the requests made by this test are checked for an
		// enquiry.
		int sent = FeedServer.received.size();
		enquiry("", "91234567", "想睇樓");
		assertEquals("請輸入你的姓名", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		enquiry("陳大文", "", "想睇樓");
		assertEquals("請輸入電話或電郵", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		enquiry("陳大文", "91234567", "");
		assertEquals("請輸入查詢內容", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		for (int i = sent; i < FeedServer.received.size(); i++)
			assertFalse(FeedServer.received.get(i).name.equals("app_property_enquiry.php"));
	}

	@Test
	public void photoFromTheGalleryIsUploaded() throws Exception {
		File photo = File.createTempFile("photo", ".jpg");
		// A real 1200 by 900 JPEG on disk, so the upload screen has an image to read.
		ImageIO.write(new BufferedImage(1200, 900, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		PropDetail a = open("FM1001", "景雅居");
		a.findViewById(R.id.btnUpload).performClick();
		// Item 1 is Choose Photo and item 0 is Take Photo, in the order uploadOnClick builds them.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The gallery result carries a file URI as its data, which onActivityResult forwards as
		// imagePath.
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

		Intent i = shadowOf(a).getNextStartedActivity();
		// 2 is the gallery source code that PropDetail sends.
		assertEquals(2, i.getIntExtra("imageFrom", 0));
		PropDetailUploadPhoto u = Robolectric.buildActivity(PropDetailUploadPhoto.class, i).setup().get();
		u.findViewById(R.id.btnUpload).performClick();
		assertEquals("上載完成", shadowOf(answer()).getTitle().toString());
		FeedServer.Request r = last("app_property_uploadphoto.php");
		assertEquals("FM1001", r.get("ref"));
		assertEquals("upload_unit", r.get("op"));
	}

	@Test
	public void photoFromTheCameraGoesToTheUploadAsTaken() {
		PropDetail a = open("FM1001", "景雅居");
		a.findViewById(R.id.btnUpload).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent take = shadowOf(a).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, take.getAction());
		// The camera result has no data intent; the path must come from the URI made before the
		// capture.
		shadowOf(a).receiveResult(take, Activity.RESULT_OK, null);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(1, i.getIntExtra("imageFrom", 0));
		assertEquals(take.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString(), i.getStringExtra("imagePath"));
	}

	@Test
	public void aSlowPhotoDoesNotHoldTheScreenWhileItDownloads() {
		Activity a = Robolectric.setupActivity(Activity.class);
		ViewPager pager = new ViewPager(a);
		a.setContentView(pager);
		PhotoPagerAdapter adapter = new PhotoPagerAdapter(a, new String[] {"https://imgs.listing-site.example/photos/slow_FM1001_1.jpg"});
		long t = System.currentTimeMillis();
		View page = (View) adapter.instantiateItem(pager, 0);
		// instantiateItem must return within 1.5 s and leave the image to load later.
		assertTrue(System.currentTimeMillis() - t < 1500); // the photo takes 3 s to come
		TestUtil.waitFor(() -> pager.getChildCount() > 0);
		assertTrue(page == pager.getChildAt(0));
		assertTrue(((android.widget.ImageView) page.findViewById(R.id.photoFlag)).getDrawable() != null);
	}

	@Test
	public void aBlankFieldOrCaptionOfTheListingShowsAsAbsent() {
		PropDetail a = open("FM1017", "溱林");
		assertEquals("溱林 富山路 18 號", text(a, R.id.textAddress));
		assertEquals("售價: $690萬", text(a, R.id.textPrice));
		// A blank saleable field hides its row rather than showing a placeholder.
		assertEquals(View.GONE, a.findViewById(R.id.textSaleable).getVisibility());
		assertEquals("中層", text(a, R.id.textFloor));
		ViewPager pager = a.findViewById(R.id.pagerPhoto);
		TestUtil.waitFor(() -> pager.getChildCount() > 0);
		pager.getChildAt(0).performClick();
		// The blank first caption stays as an empty entry, so the captions remain aligned with the
		// two photos.
		assertArrayEquals(new String[] {"", "睡房"}, shadowOf(a).getNextStartedActivity().getStringArrayExtra("caption"));
	}

	@Test
	public void photoTakenWhileTheDetailWasClosedGoesToTheUpload() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), PropDetail_hms.class).putExtra("ref", "FM1001").putExtra("cestate", "景雅居");
		org.robolectric.android.controller.ActivityController<PropDetail_hms> c = Robolectric.buildActivity(PropDetail_hms.class, i).setup();
		PropDetail a = c.get();
		TestUtil.waitFor(() -> a.findViewById(R.id.layoutLoading).getVisibility() == View.GONE);
		a.findViewById(R.id.btnUpload).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent take = shadowOf(a).getNextStartedActivity();
		android.os.Bundle state = new android.os.Bundle();
		// Saving the state and then destroying the activity mimics the system reclaiming the
		// detail while the camera is open.
		c.pause().stop().saveInstanceState(state).destroy();
		// The new instance is created and restored from the saved bundle, so cameraUri and dDetail
		// come from it before the result arrives.
		PropDetail b = Robolectric.buildActivity(PropDetail_hms.class, i).create(state).start().restoreInstanceState(state).postCreate(state).get();
		// The result is delivered directly, with no data, as a camera sends it.
		b.onActivityResult(PropDetail.REQUEST_CAMERA, Activity.RESULT_OK, null);
		Intent up = shadowOf(b).getNextStartedActivity();
		assertEquals(take.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString(), up.getStringExtra("imagePath"));
		// webser must also survive recreation, since the upload intent reads it from dDetail.
		assertEquals("260103", up.getStringExtra("webser"));
	}
}
