/*
 * Shows remote images in ImageViews. download shows a cached bitmap at once; otherwise it clears
 * the view and fetches the image on a background task. That task fills the shared cache, then
 * shows the bitmap only if the view still wants that URL. requested keeps the last URL asked for
 * each view, so a reused list row never shows an older image.
 */
package hk.obvotix.fullmark;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * 在背景下載圖片並顯示在 ImageView, 記憶體快取已下載的圖片.
 * 列表的 ImageView 會重用, 只顯示該 ImageView 最後要求的圖片.
 * ImageView 的 tag 若是一個 View (載入中), 完成後把它隱藏.
 */
public class ImageDownloader {

	public enum Mode { CORRECT }

	/**
	 * Static, so every downloader shares it. It holds at most 40 bitmaps, because LruCache counts
	 * entries when sizeOf is not overridden.
	 */
	private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(40);
	private final Map<ImageView, String> requested = new WeakHashMap<ImageView, String>();

	public void setMode(Mode mode) {
	}

	public void download(String url, ImageView imageView) {
		// Recorded before any early return, so a null or cached request also stops an older
		// download still running for this view from being shown.
		requested.put(imageView, url);
		if (url == null) { // the feed left the picture blank: nothing to show
			imageView.setImageDrawable(null);
			return;
		}
		Bitmap bitmap = cache.get(url);
		if (bitmap != null) {
			show(imageView, bitmap);
			return;
		}
		imageView.setImageDrawable(null);
		new BitmapDownloaderTask(imageView).execute(url);
	}

	private void show(ImageView imageView, Bitmap bitmap) {
		imageView.setImageBitmap(bitmap);
		if (imageView.getTag() instanceof View) ((View) imageView.getTag()).setVisibility(View.GONE);
	}

	static Bitmap downloadBitmap(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			InputStream is = conn.getInputStream();
			try {
				return BitmapFactory.decodeStream(is);
			} finally {
				is.close();
			}
		} catch (Exception e) {
			return null;
		}
	}

	class BitmapDownloaderTask extends AsyncTask<String, Void, Bitmap> {
		private final ImageView imageView;
		private String url;

		BitmapDownloaderTask(ImageView imageView) {
			this.imageView = imageView;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			url = params[0];
			Bitmap bitmap = downloadBitmap(url);
			if (bitmap != null) cache.put(url, bitmap);
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (url.equals(requested.get(imageView))) show(imageView, bitmap);
		}
	}
}
