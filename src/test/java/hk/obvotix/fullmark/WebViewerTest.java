/*
 * Robolectric tests of WebViewer, started with the same extras MainActivity uses for the firsthand
 * page. A progress of 100 hides the loading pane and shows the web view. With overrideUrlLoading
 * set, app-scheme, image, mail and phone links become outside intents. Firsthand detail links open
 * a new WebViewer with "&os=mobile" appended, and any other link loads in place. Only the detail
 * page shows the share pane.
 */
package hk.obvotix.fullmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebViewerTest {

	static final String FIRSTHAND = "http://agency.example/firsthand_app.php?lang=zh-Hant";

	/** as MainActivity.openfh starts it */
	private WebViewer firsthand() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), WebViewer.class);
		i.putExtra("title", "一手新盤");
		i.putExtra("link", FIRSTHAND);
		i.putExtra("pagewidth", 320);
		i.putExtra("urlpage", "firsthand");
		// This flag turns on the link interception that the second test checks.
		i.putExtra("overrideUrlLoading", true);
		return Robolectric.buildActivity(WebViewer.class, i).setup().get();
	}

	@Test
	public void showsTitleAndPageOnceLoaded() {
		WebViewer a = firsthand();
		WebView web = a.findViewById(R.id.webview);
		assertEquals("一手新盤", ((TextView) a.findViewById(R.id.toolbar_title)).getText().toString());
		assertEquals(FIRSTHAND, shadowOf(web).getLastLoadedUrl());
		assertEquals(View.GONE, a.findViewById(R.id.layoutShare).getVisibility());
		// Progress is fed through the WebChromeClient directly, because Robolectric loads no page.
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		assertEquals(View.GONE, a.findViewById(R.id.layoutLoading).getVisibility());
		assertEquals(View.VISIBLE, web.getVisibility());
	}

	@Test
	public void interceptsOutsideAppLinksAndOpensFirsthandDetailsWhichShare() {
		WebViewer a = firsthand();
		WebView web = a.findViewById(R.id.webview);
		WebViewClient client = shadowOf(web).getWebViewClient();
		String[][] cases = {
				{"whatsapp://send?phone=85261234567", Intent.ACTION_VIEW},
				{"http://agency.example/floorplan_images/fm1.jpg", Intent.ACTION_VIEW},
				{"mailto:info@agency.example", Intent.ACTION_SENDTO},
				{"tel:23456789", Intent.ACTION_VIEW}};
		for (String[] c : cases) {
			// Each link is handled, so true is returned and an intent whose data is the link
			// itself is started. Mail links use ACTION_SENDTO; the others use ACTION_VIEW.
			assertTrue(client.shouldOverrideUrlLoading(web, c[0]));
			Intent i = shadowOf(a).getNextStartedActivity();
			assertEquals(c[0], c[1], i.getAction());
			assertEquals(c[0], i.getDataString());
		}
		// A detail link opens another WebViewer, titled from a string resource, with "&os=mobile"
		// added to the link.
		client.shouldOverrideUrlLoading(web, "http://agency.example/firsthand_detail_app.php?id=7");
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(WebViewer.class.getName(), detail.getComponent().getClassName());
		assertEquals(a.getString(R.string.Firsthand_Detail), detail.getStringExtra("title"));
		assertEquals("http://agency.example/firsthand_detail_app.php?id=7&os=mobile", detail.getStringExtra("link"));
		// any other link stays in this page
		client.shouldOverrideUrlLoading(web, "http://agency.example/firsthand_app.php?page=2");
		// An ordinary page link starts no intent; the web view loads it itself.
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals("http://agency.example/firsthand_app.php?page=2", shadowOf(web).getLastLoadedUrl());
		// the detail page shares its link
		WebViewer d = Robolectric.buildActivity(WebViewer.class, detail).setup().get();
		assertEquals(View.VISIBLE, d.findViewById(R.id.layoutShare).getVisibility());
		d.findViewById(R.id.webviewer_share).performClick();
		Intent send = ((Intent) shadowOf(d).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT));
		// The shared text gives the heading line and then the link without the "&os=mobile"
		// suffix. Sharing leaves the detail page open.
		assertEquals("示例地產一手新盤\n詳情:http://agency.example/firsthand_detail_app.php?id=7", send.getStringExtra(Intent.EXTRA_TEXT));
		assertFalse(d.isFinishing());
	}
}
