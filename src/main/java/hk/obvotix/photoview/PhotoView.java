package hk.obvotix.photoview;

import android.content.Context;
import android.widget.ImageView;

/** The zoomable photo of PhotoViewerV2's pages: an ImageView that shows the whole photo, centred. */
public class PhotoView extends ImageView {

	public PhotoView(Context context) {
		super(context);
		setScaleType(ScaleType.FIT_CENTER);
	}
}
