/*
 * Keeps one process-wide weak reference to an ImageView so other code can fetch it later without
 * keeping it alive; getImageView returns null if none was set or it was collected.
 */
package hk.obvotix.fullmark;

import android.content.Context;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class PropListImage {
	
	private static WeakReference<ImageView> imageview;

	public static ImageView getImageView(Context context) {
		return imageview == null ? null : imageview.get();
	}
	
	public static void setImageView(Context context, ImageView imageview_in) {
		imageview = new WeakReference<ImageView>(imageview_in);
	}
}
