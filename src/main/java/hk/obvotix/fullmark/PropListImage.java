package hk.obvotix.fullmark;

import android.content.Context;
import android.widget.ImageView;

public class PropListImage {
	
	private static ImageView imageview;

	public static ImageView getImageView(Context context) {
		return imageview;
	}
	
	public static void setImageView(Context context, ImageView imageview_in) {
		imageview = imageview_in;
	}
}
