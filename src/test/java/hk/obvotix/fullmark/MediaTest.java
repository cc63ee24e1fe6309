/*
 * Checks the video list, news list and article list screens, all filled from FeedServer, using the
 * open, listed, row, text, clickRow and last helpers from TranTest. Each list is checked for its
 * row count and row text. A click is then followed to the WebViewer intent, whose link, page width
 * and zoom extras are checked. Paging is checked by building the row just past the last item,
 * which makes ArtList load its next page.
 */
package hk.obvotix.fullmark;

import static hk.obvotix.fullmark.TranTest.clickRow;
import static hk.obvotix.fullmark.TranTest.last;
import static hk.obvotix.fullmark.TranTest.listed;
import static hk.obvotix.fullmark.TranTest.open;
import static hk.obvotix.fullmark.TranTest.row;
import static hk.obvotix.fullmark.TranTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import feedstub.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {

	@Before
	public void setUp() throws Exception {
		FeedServer.start();
	}

	@Test
	public void videosListWithThumbnailsAndOpenInTheWebViewer() {
		YoutubeList list = open(YoutubeList.class, null);
		ListView lv = list.getListView();
		assertEquals(8, listed(lv));
		View r = row(lv, 0);
		assertEquals("九龍灣樓市速遞", text(r, R.id.textTitle));
		assertEquals("2025-11-20", text(r, R.id.textIndate));
		// Thumbnails arrive after the row is built, so the test polls until the image view has a
		// drawable.
		TestUtil.waitFor(() -> ((ImageView) r.findViewById(R.id.imagePic)).getDrawable() != null);

		clickRow(lv, 0);
		Intent web = shadowOf(list).getNextStartedActivity();
		assertEquals(WebViewer.class.getName(), web.getComponent().getClassName());
		assertEquals("https://www.youtube.com/embed/kb2511", web.getStringExtra("link"));
		// getIntExtra defaults to 0 and getBooleanExtra to true here. Both checks therefore pass
		// only if MediaTest's video list really put a page width of 320 and a zoom flag of false
		// into the intent.
		assertEquals(320, web.getIntExtra("pagewidth", 0));
		assertFalse(web.getBooleanExtra("zoomSupport", true));
	}

	@Test
	public void newsFromTheMainScreenListsPropertyNewsAndOpensAnArticle() {
		NewsList news = open(NewsList.class, null); // MainActivity sends no extras
		// last gives the parameters of the most recent article_search.php request. With no extras,
		// NewsList still asks for author code PHK_NEWSPROP.
		assertEquals("PHK_NEWSPROP", last("article_search.php").get("author_code"));
		ListView lv = news.getListView();
		assertEquals(20, listed(lv)); // a full page
		assertEquals("2025-12-28", text(row(lv, 0), R.id.textWritedate));
		clickRow(lv, 2);
		Intent web = shadowOf(news).getNextStartedActivity();
		assertEquals(WebViewer.class.getName(), web.getComponent().getClassName());
		assertEquals("https://www.agency-site.example/news.php?pid=A003", web.getStringExtra("link"));
		assertEquals(570, web.getIntExtra("pagewidth", 0));
	}

	@Test
	public void aVideoWithoutContentIsListedWithTheOthers() {
		YoutubeList list = open(YoutubeList.class, null);
		// An item with no content must not count as a feed error, so no dialog may appear.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		ListView lv = list.getListView();
		assertEquals(8, listed(lv));
		View r = row(lv, 4);
		assertEquals("租樓注意事項", text(r, R.id.textTitle));
		// The missing content is shown as "--", while other rows such as row 7 keep their own
		// text.
		assertEquals("--", text(r, R.id.textContent));
		assertEquals("全年成交總結", text(row(lv, 7), R.id.textContent));
	}

	@Test
	public void articlesPageOnToAnArticleWithoutDate() {
		ArtList list = open(ArtList.class, new Intent().putExtra("author_code", "PHK_NEWSPROP"));
		ListView lv = list.getListView();
		assertEquals(20, listed(lv));
		row(lv, 20); // the end row loads the next page
		// The next page loads asynchronously, so the test waits for the count to go from 20 to 22.
		TestUtil.waitFor(() -> listed(lv) == 22);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("銀行調整按息 4", text(row(lv, 20), R.id.textTitle));
		assertEquals("校網樓受追捧 4", text(row(lv, 21), R.id.textTitle));
		// An article without a date gets an empty date field rather than an error or a dropped
		// row.
		assertEquals("", text(row(lv, 21), R.id.textWritedate));
	}
}
