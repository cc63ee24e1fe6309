package hk.obvotix.fullmark;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** Waits for the app's background tasks (AsyncTask, downloads) while running the main looper. */
public class TestUtil {

	/**
	 * Idles the main looper on every turn so results posted from background threads are delivered;
	 * fails with AssertionError after 60 seconds.
	 */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			try {
				// The short sleep lets worker threads make progress between checks.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt fails the test instead of being swallowed.
				throw new AssertionError(e);
			}
		}
	}

	/** shows through display a picture whose download fails the first time (the stand-in's name starting "once"),
	 * then another one, then the first again; returns when the first is shown (the stand-in's 160-pixel picture) */
	public static void showFailedOnceThenAgain(Activity a, String name, BiConsumer<String, ImageView> display) {
		String failing = "https://imgs.listing-site.example/photos/" + name, other = "https://imgs.listing-site.example/photos/FM1002.jpg";
		ImageView first = new ImageView(a), second = new ImageView(a);
		first.setTag(failing);
		second.setTag(other);
		Predicate<ImageView> shown = v -> v.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) v.getDrawable()).getBitmap() != null
				&& ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth() == 160;
		display.accept(failing, first);
		waitFor(() -> DetailTest.last(name) != null); // its download failed
		display.accept(other, second);
		waitFor(() -> shown.test(second)); // the loader has gone on past the failed one
		display.accept(failing, first);
		waitFor(() -> shown.test(first));
	}
}
