/*
 * Pages through remote images in a ViewPager. Each page is downloaded by its own AsyncTask while a
 * progress dialog shows. instantiateItem starts the task and returns its layout, and onPostExecute
 * adds that layout to the pager once the bitmap is decoded.
 */
package hk.obvotix.fullmark;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class PhotoPagerAdapter extends PagerAdapter {
    Context context;
    LayoutInflater inflater;
    View viewLayout;
    ImageView imgDisplay;
    private ViewGroup container;
    private Bitmap bitmapThumbnail = null;
    // Path to all of the images
    private String[] _imagePaths;
    private Activity _activity;

    // constructor
    public PhotoPagerAdapter(Activity activity, String[] imagePaths) {
        this._activity = activity;
        this._imagePaths = imagePaths;
    }

    @Override
    public int getCount() {
        return this._imagePaths.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the inflated layout root, so identity with that RelativeLayout
        // identifies a page.
        return view == ((RelativeLayout) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // The container is stored so the task can inflate into it and later add the page to it.
        this.container = container;
        DisplayFile displayFile = new PhotoPagerAdapter.DisplayFile();
        // AsyncTask.execute runs onPreExecute synchronously on this thread, so viewLayout is
        // already inflated when returned below. It joins the pager only in onPostExecute.
        displayFile.execute(_imagePaths[position]);

        return displayFile.viewLayout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((RelativeLayout) object);
    }

    private class DisplayFile extends AsyncTask<String, View, View> {
        Bitmap bitmap ;
        View viewLayout;
        String path;
        ProgressDialog progress;

        @Override
        protected View doInBackground(String... strings) {

            path =  strings[0];
            URL url = null;
            try {
                url = new URL(path);
                final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setDoInput(true);
                conn.connect();
                InputStream is = conn.getInputStream();
                try { bitmap = BitmapFactory.decodeStream(is); } finally { is.close(); }
            } catch (Exception e) { }
            // Returns the layout inflated in onPreExecute unchanged; only the bitmap field is
            // produced here.
            return viewLayout;
        }

        @Override
        protected void onPreExecute() {
            progress = ProgressDialog.show(_activity, "test1","test2", false);
            inflater = (LayoutInflater) _activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            viewLayout = inflater.inflate(R.layout.photopager_item, container,
                    false);

        }
        @Override
        protected void onPostExecute(View result) {
            // The dialog shown in onPreExecute is closed before the page is filled in, whether or
            // not the download worked.
            progress.dismiss();
            imgDisplay = (ImageView) result.findViewById(R.id.photoFlag);
            imgDisplay.setImageBitmap(bitmap);
            ((ViewPager) container).addView(result);
        }
    }
}
