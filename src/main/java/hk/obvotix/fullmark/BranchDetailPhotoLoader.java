/*
 * Loads remote images into ImageViews off the UI thread, keeping decoded bitmaps in memory and
 * downloaded files on disk. DisplayImage either shows a cached bitmap at once or shows the
 * placeholder and pushes a request onto a shared stack. A single worker thread pops requests,
 * reads the file cache or downloads, decodes at reduced size, stores the bitmap and posts it to
 * the UI thread. Pushes, pops, removals and waits on the stack hold its lock. A result is shown
 * only if the ImageView's tag still equals its URL, so callers must set that tag.
 */
package hk.obvotix.fullmark;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class BranchDetailPhotoLoader {
    final int stub_id = R.drawable.placeholder;
    /**
     * Synchronized because the worker thread writes bitmaps while the UI thread reads them;
     * entries are removed only by clearCache.
     */
    private Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());

    /**
     * A directory for the app's images on external storage when that is mounted, or the app's
     * private cache directory otherwise.
     */
    private File cacheDir;

    PhotosQueue photosQueue = new PhotosQueue();
    PhotosLoader photoLoaderThread = new PhotosLoader();

    public BranchDetailPhotoLoader(Context context) {
        // Make background thread low priority, to avoid affecting UI performance
        photoLoaderThread.setPriority(Thread.NORM_PRIORITY - 1);

        // Find the dir to save cached images
        if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
            cacheDir = new File(android.os.Environment.getExternalStorageDirectory(), context.getResources().getString(R.string.app_images_dir));
        } else {
            cacheDir = context.getCacheDir();
        }

        // Creates the directory so later FileOutputStream writes have a parent to write into.
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
    }

    /**
     * A cached bitmap is set right away; otherwise the placeholder shows until the worker
     * finishes.
     */
    public void DisplayImage(String url, Activity activity, ImageView imageView) {
        if (cache.containsKey(url)) {
            imageView.setImageBitmap(cache.get(url));
        } else {
            queuePhoto(url, activity, imageView);
            imageView.setImageResource(R.drawable.placeholder);

        }
    }

    private void queuePhoto(String url, Activity activity, ImageView imageView) {
        // This ImageView might have been used for other images, so we clear
        // the queue of old tasks before starting.
        photosQueue.Clean(imageView);
        PhotoToLoad p = new PhotoToLoad(url, imageView);

        synchronized (photosQueue.photosToLoad) {
            // Pushing onto a stack makes the most recently requested image load first, and
            // notifyAll wakes the waiting worker.
            photosQueue.photosToLoad.push(p);
            photosQueue.photosToLoad.notifyAll();
        }

        // start thread if it's not started yet
        if (photoLoaderThread.getState() == Thread.State.NEW) {
            // A Java thread can be started only once, so the NEW check starts it on the first
            // request and skips it afterwards.
            photoLoaderThread.start();
        }
    }

    /**
     * The disk file is named by the URL's hash code. A missing file makes decodeFile return null,
     * which leads to a download into that file and a second decode. The method returns null if the
     * download or decode fails.
     */
    private Bitmap getBitmap(String url) {
        String filename = String.valueOf(url.hashCode());
        File f = new File(cacheDir, filename);

        // Is the bitmap in our cache?
        Bitmap bitmap = decodeFile(f);

        if (bitmap != null) {
            return bitmap;
        }

        // Nope, have to download it
        try {
            InputStream is = new URL(url).openStream();
            OutputStream os = new FileOutputStream(f);

            // Both streams are closed even when the copy throws; the exception then reaches the
            // catch and null is returned.
            try { Utils.CopyStream(is, os); } finally { os.close(); is.close(); }

            bitmap = decodeFile(f);

            return bitmap;

        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    // Decodes image and scales it to reduce memory consumption
    private Bitmap decodeFile(File f) {
        // Reads only the image bounds first, then decodes with a power-of-two inSampleSize.
        try {
            // Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            InputStream is = new FileInputStream(f);
            try { BitmapFactory.decodeStream(is, null, o); } finally { is.close(); }

            // The new size we want to scale to
            final int REQUIRED_WIDTH = 70;
            final int REQUIRED_HEIGHT = 70;

            // Find the correct scale value. It should be the power of 2.
            int scale = 1;
            int width_temp = o.outWidth;
            int height_temp = o.outHeight;

            // Halves while both halves stay at least 70. For 300x200, 150x100 passes and scale
            // becomes 2; then 75x50 fails on height, so the image is decoded at scale 2, about
            // 150x100.
            while (true) {
                if (width_temp / 2 < REQUIRED_WIDTH ||
                        height_temp / 2 < REQUIRED_HEIGHT) {
                    break;
                }

                width_temp /= 2;
                height_temp /= 2;
                scale *= 2;
            }

            // Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;

            is = new FileInputStream(f);
            try { return BitmapFactory.decodeStream(is, null, o2); } finally { is.close(); }

        } catch (IOException e) {
        }

        // Any IOException, including a file that does not exist yet, ends here with null.
        return null;
    }

    // Task for the queue
    private class PhotoToLoad {
        public String url;
        public ImageView imageView;

        public PhotoToLoad(String u, ImageView i) {
            url = u;
            imageView = i;
        }
    }

    // Stores list of photos to download
    class PhotosQueue {
        /**
         * Stores requests last in, first out. Clean scans by index and only advances j when
         * nothing was removed, so entries that shift down are not skipped.
         */
        private Stack<PhotoToLoad> photosToLoad = new Stack<PhotoToLoad>();

        public void Clean(ImageView image) {
            synchronized (photosToLoad) {
                for (int j = 0; j < photosToLoad.size(); ) {
                    if (photosToLoad.get(j).imageView == image) {
                        photosToLoad.remove(j);
                    } else {
                        ++j;
                    }
                }
            }
        }
    }

    class PhotosLoader extends Thread {
        public void run() {
            try {
                // Waits while the stack is empty, then checks again under the lock before popping,
                // because Clean can empty it in between. The download runs outside the lock so the
                // UI thread can keep queueing.
                while (true) {
                    // thread waits until there are images to load
                    synchronized (photosQueue.photosToLoad) {
                        if (photosQueue.photosToLoad.size() == 0) {
                            photosQueue.photosToLoad.wait();
                        }
                    }

                    if (photosQueue.photosToLoad.size() != 0) {
                        PhotoToLoad photoToLoad;

                        synchronized (photosQueue.photosToLoad) {
                            if (photosQueue.photosToLoad.size() == 0) continue;
                            photoToLoad = photosQueue.photosToLoad.pop();
                        }

                        Bitmap bmp = getBitmap(photoToLoad.url);
                        // Failed loads are not cached, so a later DisplayImage for the same URL
                        // queues it again.
                        if (bmp != null) cache.put(photoToLoad.url, bmp);
                        // Posts the result only if the view's tag still names this URL, leaving a
                        // view that was reused for another URL alone. runOnUiThread needs the
                        // view's context to be an Activity.
                        Object tag = photoToLoad.imageView.getTag();

                        // Make sure the ImageView still belongs to this url
                        if (tag != null && ((String) tag).equals(photoToLoad.url)) {
                            BitmapDisplayer bmpDisplayer = new BitmapDisplayer(bmp, photoToLoad.imageView);
                            Activity a = (Activity) photoToLoad.imageView.getContext();
                            a.runOnUiThread(bmpDisplayer);
                        }
                    }

                    // An interrupt ends the loop here, or through InterruptedException if the
                    // thread is waiting.
                    if (Thread.interrupted())
                        break;
                }

            } catch (InterruptedException e) {
            }
        }
    }

    // Used to display bitmap in the UI thread
    class BitmapDisplayer implements Runnable {
        Bitmap bitmap;
        ImageView imageView;

        public BitmapDisplayer(Bitmap b, ImageView i) {
            bitmap = b;
            imageView = i;
        }

        /**
         * A null bitmap means the load failed, so the placeholder is shown.
         */
        public void run() {
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);

            } else {
                imageView.setImageResource(R.drawable.placeholder);
            }
        }
    }

    public void stopThread() {
        photoLoaderThread.interrupt();
    }

    public void clearCache() {
        // clear memory cache
        cache.clear();

        // clear SD cache
        File[] files = cacheDir.listFiles();
        // listFiles returns null when the path is not a directory or cannot be read, and then
        // there is nothing to delete.
        if (files == null) return;

        for (File f : files) {
            f.delete();
        }
    }
}
