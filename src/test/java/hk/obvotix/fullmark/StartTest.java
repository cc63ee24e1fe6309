/*
 * Robolectric tests of the app's start. With a network, SplashScreen starts MainActivity and
 * finishes, and MainActivity shows HomeFragment with its start and logo buttons. Without a
 * network, the splash shows the connection dialog, and its negative button finishes the splash
 * without starting any screen.
 */
package hk.obvotix.fullmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start: the host starts SplashScreen, which opens the home screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashOpensTheHomePage() throws Exception {
		// Only this test needs the feed server; the offline test never reaches it.
		feedstub.FeedServer.start();
		SplashScreen s = Robolectric.buildActivity(SplashScreen.class).setup().get();
		// peek leaves the queued intent in place for getNextStartedActivity. The wait ends only
		// once the splash has both started the next screen and is finishing.
		TestUtil.waitFor(() -> shadowOf(s).peekNextStartedActivity() != null && s.isFinishing());
		Intent next = shadowOf(s).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// Robolectric does not launch the started screen itself, so MainActivity is built from the
		// splash's intent.
		MainActivity m = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		TestUtil.waitFor(() -> m.getSupportFragmentManager().findFragmentById(R.id.flContent) instanceof HomeFragment);
		assertTrue(m.findViewById(R.id.btn_start).isShown());
		assertTrue(m.findViewById(R.id.logobtn).isShown());
	}

	@Test
	public void withoutNetworkTheSplashShowsConnectionFailed() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the device look offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		SplashScreen s = Robolectric.buildActivity(SplashScreen.class).setup().get();
		// The dialog already exists once setup returns, so no wait is needed.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("連線失敗", shadowOf(d).getTitle().toString());
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Idling the main looper lets the work posted by the button click run before finishing is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(s.isFinishing());
		assertNull(shadowOf(s).getNextStartedActivity());
	}
}
