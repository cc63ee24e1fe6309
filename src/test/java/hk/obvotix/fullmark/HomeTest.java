/*
 * Tests MainActivity's home screen under Robolectric. Each test builds the activity through home()
 * and then taps views by their id name. tap() reduces whatever the tap started to a short
 * description, so the tables given to check() simply pair an id with the screen, extras or URL it
 * must open. Other tests cover the drawer, the back-to-exit toast, the favourites icon, the
 * language preference, and the hot-listing strip filled from the feed server started before each
 * test.
 */
package hk.obvotix.fullmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The home screen: MainActivity with the home page, drawer and toolbar. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	/**
	 * Common prefix of the listing-site pages that several buttons open in WebViewer.
	 */
	static final String B = "https://app.listings.example/agent/rss/";
	/**
	 * Both fields are set by home(); c drives lifecycle steps such as pause, resume and restart on
	 * m.
	 */
	ActivityController<MainActivity> c;
	MainActivity m;

	@Before
	public void setUp() throws Exception {
		feedstub.FeedServer.start();
	}

	/**
	 * Builds and resumes MainActivity, then drains the main looper so that posted work has run
	 * before any tap.
	 */
	private void home() {
		c = Robolectric.buildActivity(MainActivity.class).setup();
		m = c.get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** taps the view with this id name and describes what it started */
	private String tap(String id) {
		m.findViewById(m.getResources().getIdentifier(id, "id", m.getPackageName())).performClick();
		Intent i = shadowOf(m).getNextStartedActivity();
		// A tap that starts nothing, such as navbtn_home, yields null, and check() compares that
		// with a null expectation.
		if (i == null) return null;
		// Sharing goes through a chooser, so the description uses the text of the wrapped intent,
		// giving 'share ' followed by Share_Msg.
		if (Intent.ACTION_CHOOSER.equals(i.getAction()))
			return "share " + ((Intent) i.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		if (i.getComponent() == null) return i.getAction().replace("android.intent.action.", "") + " " + i.getDataString();
		// For app screens the description is the short class name without its leading dot, then
		// each listed extra that is present in this fixed order, then '+override' when
		// overrideUrlLoading is true; a PropList intent carrying one of these extras set to Y
		// gives 'PropList Y'.
		String s = i.getComponent().getShortClassName().replace(".", "");
		for (String k : new String[] {"webselect", "keyword", "district", "author_code", "link"})
			if (i.getExtras() != null && i.getExtras().get(k) != null) s += " " + i.getExtras().get(k);
		return s + (i.getBooleanExtra("overrideUrlLoading", false) ? " +override" : "");
	}

	private void check(String[][] table) {
		// The id is used as the assertion message, so a failing row names the button.
		for (String[] row : table) assertEquals(row[0], row[1], tap(row[0]));
	}

	/** draws frames, as the device does, so that the drawer slides */
	private void frames() {
		// Fifty steps of 20 ms advance one second of clock, and each step draws the decor view so
		// the drawer's slide can advance.
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			View d = m.getWindow().getDecorView();
			d.draw(new Canvas(Bitmap.createBitmap(d.getWidth(), d.getHeight(), Bitmap.Config.ARGB_8888)));
		}
	}

	@Test
	public void openProplistSearchOpensForEachId() {
		home();
		// Each pair is an id and the description tap() must return; rows marked '+override' are
		// those whose WebViewer intent sets overrideUrlLoading.
		check(new String[][] {{"btn_myfav", "MyFavList"}, {"btn_hotlist", "HotList"}, {"btn_start", "PropList Y"},
				{"btn_clubhouse", "PropList E"}, {"btn_shop", "PropList C"}, {"btn_hos", "PropList D"}, {"btn_rent", "PropList R"},
				{"btn_hosfree", "PropList H"}, {"btn_carprak", "PropList I"}, {"btn_tonglau", "PropList T"}, {"btn_keywordsearch", "SearchActivity"},
				{"btn_haunter", "HauntedSearcher"}, {"btn_news", "NewsList"}, {"btn_tran", "TranSearcher"}, {"btn_mortgage", "MortCalEx"},
				{"btn_returncal", "WebViewer http://agency.example/m/return_calculator.php?var=apps&lang=zh-Hant"},
				{"btn_fh", "WebViewer http://agency.example/firsthand_app.php?lang=zh-Hant +override"},
				{"btn_mortgage2", "WebViewer http://agency.example/m/mortgage_affordability.php?var=apps&lang=zh-Hant"},
				{"btn_mortgageinfo", "WebViewer http://agency.example/m/mortgage_info.php?var=apps&lang=zh-Hant +override"},
				{"btn_localschool", "WebViewer " + B + "school.php?lang=zh-Hant"}, {"btn_traffic", "WebViewer " + B + "traffic.php?lang=zh-Hant"},
				{"btn_floorplan", "WebViewer " + B + "floorplan.php?lang=zh-Hant +override"}, {"btn_branch", "BranchList"},
				{"btn_school", "SchoolDistrictList"}, {"btn_wpenquiry", "VIEW https://api.whatsapp.com/send?phone=85261234567"}});
	}

	@Test
	public void navBtnClickOpensForEachId() {
		home();
		// Both share entries expect the same description, and so do the WhatsApp entries, so each
		// expected text is built once.
		String share = "share " + m.getString(R.string.Share_Msg), wp = "VIEW https://api.whatsapp.com/send?phone=85261234567";
		// navbtn_home is expected to start nothing, hence null, and navbtn_hot8 is expected to
		// start PropList with none of the listed extras.
		check(new String[][] {{"navbtn_myfav", "MyFavList"}, {"navbtn_hotlist", "HotList"}, {"navbtn_hot1", "PropList E"},
				{"navbtn_hot2", "PropList C"}, {"navbtn_hot3", "PropList D"}, {"navbtn_hot4", "PropList R"}, {"navbtn_hot5", "PropList H"},
				{"navbtn_hot6", "PropList I"}, {"navbtn_hot7", "PropList Y"}, {"navbtn_hot8", "PropList"}, {"navbtn_news", "NewsList"},
				{"navbtn_tran", "TranSearcher"}, {"navbtn_mortgage", "MortCalEx"}, {"navbtn_branch", "BranchList"},
				{"navbtn_b_search", "PropSearcher"}, {"navbtn_propsearch", "PropSearcher"}, {"navbtn_b_wpenquiry", wp}, {"navbtn_wpenquiry", wp},
				{"navbtn_fh", "WebViewer http://agency.example/firsthand_app.php?lang=zh-Hant +override"},
				{"navbtn_floorplan", "WebViewer " + B + "floorplan.php?lang=zh-Hant"}, {"navbtn_aboutus", "WebViewer " + B + "aboutus.php?lang=zh-Hant"},
				{"navbtn_home", null}, {"navbtn_b_setting", "Setting"}, {"navbtn_b_fb", "WebViewer https://m.facebook.com/pages/Example-Agency/000000000000000"},
				{"navbtn_mapsearch", "MapSearchActivity"}, {"nav_bottom_news", "ArtList PHK_NEWSPROP"}, {"btn_pnews", "ArtList PHK_NEWSPROP"},
				{"nav_bottom_stamp", "VIEW http://www.ird.gov.hk/chi/ese/sd_comp/csdpt.htm"}, {"btn_youtube", "YoutubeList"},
				{"nav_bottom_movie", "YoutubeList"}, {"btn_rate", "WebViewer " + B + "mortgage_rate.php?lang=zh-Hant"},
				{"nav_bottom_valuation", "WebViewer " + B + "val.php"}, {"btn_jobs", "WebViewer " + B + "recruit.php?lang=zh-Hant"},
				{"nav_bottom_rentstamp", "VIEW http://www.ird.gov.hk/chi/ese/sd_comp/csdta.htm"}, {"nav_bottom_hos", "WebViewer " + B + "hos.php?lang=zh-Hant"},
				{"hosbanner", "WebViewer " + B + "hos.php?lang=zh-Hant"}, {"nav_bottom_share", share}, {"btn_shareto", share},
				{"nav_bottom_school", "SchoolDistrictList"}, {"mylisting", wp}, {"mylistinge", wp}, {"htranmore", "TranSearcher"},
				{"fnewsmore", "NewsList"}});
	}

	@Test
	public void shortcutsOpenTheirSearches() {
		home();
		// Building shortcuts are expected to pass the building name as an extra, and district
		// buttons pass their number.
		check(new String[][] {{"bname1", "PropList 溱林"}, {"bname2", "PropList 現崇山"}, {"bname3", "PropList 星河明居"},
				{"bname4", "PropList 峻弦"}, {"bname5", "PropList 譽港灣"}, {"bname6", "PropList 景雅居"}, {"bname7", "PropList 貝沙灣"},
				{"bname8", "PropList 曉峰"}, {"dist1", "PropList 1"}, {"dist6", "PropList 6"}, {"btn_mapsearch", "MapSearchActivity"},
				{"btn_propertylist", "PropList"}, {"btn_hostlist", "HotList"},
				{"fhbanner", "WebViewer http://agency.example/firsthand_app.php?lang=zh-Hant +override"},
				{"whatsapp_enquiry_small", "VIEW https://api.whatsapp.com/send?phone=85261234567"}});
		// each district button names the district PropList searches for its number
		for (int d = 1; d <= 6; d++)
			assertEquals(m.getResources().getStringArray(R.array.prop_district_list)[d],
					((TextView) m.findViewById(m.getResources().getIdentifier("dist" + d, "id", m.getPackageName()))).getText().toString());
	}

	@Test
	public void whatsappBannersCloseToTheirSmallForm() {
		home();
		// The loop checks the plain banner pair and then the pair with suffix _e; closing either
		// big banner must hide it and show its small form.
		for (String e : new String[] {"", "_e"}) {
			View big = m.findViewById(m.getResources().getIdentifier("whatsapp_enquiry_big" + e, "id", m.getPackageName()));
			View small = m.findViewById(m.getResources().getIdentifier("whatsapp_enquiry_small" + e, "id", m.getPackageName()));
			assertTrue(big.isShown());
			assertFalse(small.isShown());
			tap("whatsapp_close" + e);
			assertFalse(big.isShown());
			assertTrue(small.isShown());
		}
	}

	@Test
	public void hotListingStripListsTheHotListings() {
		home();
		// The strip is the scroll view's first child, and listing rows are added to it only after
		// the feed has been read.
		ViewGroup strip = (ViewGroup) ((ViewGroup) m.findViewById(R.id.id_horizontalScrollView)).getChildAt(0);
		// Rows appear asynchronously, so the test waits for the first one before it expects ten
		// rows with 景雅居 first.
		TestUtil.waitFor(() -> strip.getChildCount() > 0);
		assertEquals(10, strip.getChildCount());
		assertEquals("景雅居", ((TextView) strip.getChildAt(0).findViewById(R.id.textBname)).getText().toString());
		// The thumbnail arrives after the name, so it needs a wait of its own.
		TestUtil.waitFor(() -> ((ImageView) strip.getChildAt(0).findViewById(R.id.imageThumbnail)).getDrawable() != null);
	}

	@Test
	public void drawerOpensFromTheLogoAndBackClosesIt() {
		home();
		DrawerLayout drawer = m.findViewById(R.id.drawer_layout);
		tap("logobtn");
		// The drawer animates, so frames must be drawn before isDrawerOpen reports it open.
		frames();
		assertTrue(drawer.isDrawerOpen(Gravity.START));
		// nav_submenu_open toggles the submenu: the first tap shows nav_bottom_share and the
		// second hides it again.
		tap("nav_submenu_open");
		assertTrue(m.findViewById(R.id.nav_bottom_share).isShown());
		tap("nav_submenu_open");
		assertFalse(m.findViewById(R.id.nav_bottom_share).isShown());
		// Back with the drawer open must close the drawer instead of arming the exit toast, as the
		// zero toast count at the end checks.
		m.onBackPressed();
		frames();
		assertFalse(drawer.isDrawerOpen(Gravity.START));
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void backTwiceOnTheHomePageLeavesAfterTheToast() {
		home();
		// The first back on the home page only shows the toast and keeps the activity; the second
		// back finishes it.
		m.onBackPressed();
		assertEquals(m.getString(R.string.Click_More_Once_Exit), ShadowToast.getTextOfLatestToast());
		assertFalse(m.isFinishing());
		m.onBackPressed();
		assertTrue(m.isFinishing());
	}

	@Test
	public void favouritesIconShowsWhetherThereAreFavourites() {
		home();
		ImageView fav = m.findViewById(R.id.toolbar_myfav);
		assertEquals(R.drawable.toobar_icon_fav, shadowOf(fav.getDrawable()).getCreatedFromResId());
		// A favourite is stored and the activity is paused and resumed, which checks that the icon
		// is chosen again on resume and not only at creation.
		PreferenceManager.getDefaultSharedPreferences(m).edit().putString("favorites", "FM1001").commit();
		c.pause().resume();
		assertEquals(R.drawable.toobar_icon_fav_added, shadowOf(fav.getDrawable()).getCreatedFromResId());
		assertEquals("MyFavList", tap("toolbar_myfav"));
	}

	@Test
	public void stampDutyPagesFollowTheLanguage() {
		// Each row holds a customer_lang value and the page paths expected for purchase and for
		// rental stamp duty.
		String[][] langs = {{"en", "eng/ese/sd_comp/sdpt.htm", "eng/ese/sd_comp/sdta.htm"},
				{"cn", "chs/ese/sd_comp/csdpt.htm", "chs/ese/sd_comp/csdta.htm"}, {"tw", "chi/ese/sd_comp/csdpt.htm", "chi/ese/sd_comp/csdta.htm"}};
		for (String[] l : langs) {
			// The preference is written before home(), so the activity built next reads it when
			// created.
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("customer_lang", l[0]).commit();
			// home() replaces c and m in each round, so each language gets a fresh activity.
			home();
			assertEquals("VIEW http://www.ird.gov.hk/" + l[1], tap("btn_stamp"));
			assertEquals("VIEW http://www.ird.gov.hk/" + l[2], tap("btn_rentstamp"));
		}
	}

	@Test
	public void languageChosenInSettingShowsOnTheHomeScreenOnReturn() {
		home();
		assertEquals("上車盤", ((TextView) m.findViewById(R.id.btn_start)).getText().toString());
		m.findViewById(R.id.navbtn_b_setting).performClick();
		// The home activity is paused and stopped while Setting covers it, so a later restart can
		// show the new language.
		c.pause().stop();
		// Setting is built from the intent that the home screen started, and its title is still
		// Chinese before any choice.
		Activity s = Robolectric.buildActivity(Setting.class, shadowOf(m).getNextStartedActivity()).setup().get();
		assertEquals("設定", ((TextView) s.findViewById(R.id.toolbar_title)).getText().toString());
		// Choosing English must store 'en' and relabel Setting at once, before the user returns.
		s.findViewById(R.id.radioEn).performClick();
		assertEquals("en", PreferenceManager.getDefaultSharedPreferences(s).getString("customer_lang", ""));
		assertEquals("Setting", ((TextView) s.findViewById(R.id.toolbar_title)).getText().toString());
		assertEquals("Language", ((TextView) s.findViewById(R.id.textLanguage)).getText().toString());
		s.onBackPressed();
		// Restarting and resuming m and then idling returns to it as back would, and its labels
		// must then be English.
		c.restart().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Starter Homes", ((TextView) m.findViewById(R.id.btn_start)).getText().toString());
		assertEquals("Fullmark", ((androidx.appcompat.widget.Toolbar) m.findViewById(R.id.toolbar)).getTitle().toString());
	}

	@Test
	public void aThumbnailThatFailedOnceLoadsWhenShownAgain() {
		home();
		PropListImageLoader loader = new PropListImageLoader(m); // the home strip fragment's loader
		// The helper is given a callback that displays each URL into a view through the loader,
		// and checks that an image failing once loads when shown again.
		TestUtil.showFailedOnceThenAgain(m, "once_home.jpg", (url, v) -> loader.DisplayImage(url, m, v));
	}

	@Test
	public void aReusedStripRowShowsItsOwnListingsPicture() {
		home();
		HorizontalScrollViewAdapter adapter = new HorizontalScrollViewAdapter(m, new String[] {"https://imgs.listing-site.example/photos/FM1001.jpg",
				"https://imgs.listing-site.example/photos/FM1003.jpg"}, new String[] {"景雅居", "觀塘花園大廈"});
		ViewGroup parent = new android.widget.LinearLayout(m);
		// Row 0 is built with no view to convert, and its bitmap is kept for comparison after the
		// row is reused.
		View v = adapter.getView(0, null, parent);
		ImageView img = v.findViewById(R.id.imageThumbnail);
		TestUtil.waitFor(() -> img.getDrawable() != null);
		Bitmap first = ((android.graphics.drawable.BitmapDrawable) img.getDrawable()).getBitmap();
		// Passing the old row as convertView reuses it for position 1; the name must change and
		// the picture must be a different bitmap from the first one.
		v = adapter.getView(1, v, parent);
		assertEquals("觀塘花園大廈", ((TextView) v.findViewById(R.id.textBname)).getText().toString());
		TestUtil.waitFor(() -> img.getDrawable() != null);
		org.junit.Assert.assertNotSame(first, ((android.graphics.drawable.BitmapDrawable) img.getDrawable()).getBitmap());
	}

	@Test
	public void aStripRowWithoutAThumbnailShowsItsNameAndNoPicture() {
		home();
		// a hot listing whose thumbnail the feed left blank
		HorizontalScrollViewAdapter adapter = new HorizontalScrollViewAdapter(m, new String[] {null}, new String[] {"景雅居"});
		// With a null thumbnail URL the row still gets its name while the image stays empty.
		View v = adapter.getView(0, null, new android.widget.LinearLayout(m));
		assertEquals("景雅居", ((TextView) v.findViewById(R.id.textBname)).getText().toString());
		assertEquals(null, ((ImageView) v.findViewById(R.id.imageThumbnail)).getDrawable());
	}

	@Test
	public void hotListingStripShowsAListingWithABlankField() {
		home();
		ViewGroup strip = (ViewGroup) ((ViewGroup) m.findViewById(R.id.id_horizontalScrollView)).getChildAt(0);
		TestUtil.waitFor(() -> strip.getChildCount() > 0);
		assertEquals(10, strip.getChildCount());
		// Rows 7 and 9 must still show their names even though their listings have a blank field.
		assertEquals("溱林", ((TextView) strip.getChildAt(7).findViewById(R.id.textBname)).getText().toString());
		assertEquals("譽港灣", ((TextView) strip.getChildAt(9).findViewById(R.id.textBname)).getText().toString());
	}

	@Test
	public void hotListingStripFeedFailingLeavesTheStripEmpty() {
		// Removing the hotlist route makes the strip's feed request fail; the finally block puts
		// the route back so later tests get the feed.
		feedstub.FeedServer.Feed feed = feedstub.FeedServer.routes.remove("hotlist_test.php");
		try {
			home();
			OneFragment one = null;
			// The strip is the OneFragment in HomeFragment's hotlistContent container; the test
			// waits for its initTask to finish because no rows will ever arrive.
			for (androidx.fragment.app.Fragment f : m.getSupportFragmentManager().getFragments())
				if (f instanceof HomeFragment) one = (OneFragment) f.getChildFragmentManager().findFragmentById(R.id.hotlistContent);
			OneFragment strip = one;
			TestUtil.waitFor(() -> strip.initTask.getStatus() == android.os.AsyncTask.Status.FINISHED);
		} finally {
			feedstub.FeedServer.routes.put("hotlist_test.php", feed);
		}
		// A failed feed must leave the strip with no rows.
		assertEquals(0, ((ViewGroup) ((ViewGroup) m.findViewById(R.id.id_horizontalScrollView)).getChildAt(0)).getChildCount());
	}
}
