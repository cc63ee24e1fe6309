/*
 * Loads images for ImageViews on one background thread, with a synchronized in-memory map and a
 * directory of files as caches. DisplayImage answers from the map when it can; otherwise it pushes
 * a request onto a shared stack and starts the loader thread the first time. The loader pops
 * requests, reads the cached file or downloads it, and decodes it scaled down. It then posts the
 * bitmap to the UI thread, but only if the view's tag still equals the URL. stopThread interrupts
 * the loader, and clearCache empties both caches.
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

public class Photo720ListImageLoader {

    /**
     * Keyed by URL and wrapped in synchronizedMap because the loader thread writes to it while the
     * UI thread reads it.
     */
    private Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
    final int stub_id = -1;

    private File cacheDir;

    public Photo720ListImageLoader(Context context){

        photosQueue = new PhotosQueue();
        // The loader runs one step below normal priority so decoding competes less with the UI
        // thread.
        photo720LoaderThread.setPriority(Thread.NORM_PRIORITY - 1);
        // Make background thread low priority, to avoid affecting UI performance

        //Find the dir to save cached images
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            cacheDir = new File(Environment.getExternalStorageDirectory(), context.getResources().getString(R.string.app_images_dir));
        }else{
            cacheDir = context.getCacheDir();
        }

        if (!cacheDir.exists()){
            cacheDir.mkdirs();
        }

    }

    public void DisplayImage(String url, Activity activity, ImageView imageView){
        // An empty URL skips the memory lookup and is always queued. On a miss the placeholder is
        // set right away, and the real bitmap replaces it later from the loader thread.
        if(url.length() > 0 && cache.containsKey(url)) {
            imageView.setImageBitmap(cache.get(url));
        }else{
            queuePhoto(url, activity, imageView);
            imageView.setImageResource(stub_id);
        }
    }

    private void queuePhoto(String url, Activity activity, ImageView imageView) {
        // Dropping earlier pending requests for the same view first means each ImageView has at
        // most one queued URL.
        photosQueue.Clean(imageView);
        Photo720ToLoad p = new Photo720ToLoad(url, imageView);
        synchronized (photosQueue.photosToLoad) {
            // A stack, so the newest request is served first; notifyAll wakes the loader if it is
            // waiting on an empty stack.
            photosQueue.photosToLoad.push(p);
            photosQueue.photosToLoad.notifyAll();
        }

        // start thread if it's not started yet
        if (photo720LoaderThread.getState() == Thread.State.NEW)
            photo720LoaderThread.start();
    }

    private Bitmap getBitmap(String url)
    {
        // The file name is the URL's hashCode, so two URLs with equal hashes map to the same
        // cached file.
        String filename = String.valueOf(url.hashCode());
        File f = new File(cacheDir, filename);

        // Is the bitmap in our cache?
        Bitmap bitmap = decodeFile(f);
        if (bitmap != null)
            return bitmap;
        // Nope, have to download it
        try {
            InputStream is = new URL(url).openStream();
            OutputStream os = new FileOutputStream(f);
            // The download is written to disk first and then decoded from the file, so it gets the
            // same scaled decode as a cache hit.
            try { Utils.CopyStream(is, os); } finally { os.close(); is.close(); }
            bitmap = decodeFile(f);
            return bitmap;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    //decodes image and scales it to reduce memory consumption
    private Bitmap decodeFile(File f) {
        try {
            // decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            // The first pass reads only the image dimensions into o, without allocating pixels.
            o.inJustDecodeBounds = true;
            InputStream is = new FileInputStream(f);
            try { BitmapFactory.decodeStream(is, null, o); } finally { is.close(); }
            // Find the correct scale value. It should be the power of 2.
            final int REQUIRED_SIZE = 160;
            int width_tmp = o.outWidth, height_tmp = o.outHeight;
            int scale = 1;
            while (true) {
                // The scale doubles while both halved sides stay at least 160. For example,
                // 1280x960 becomes 640x480, then 320x240 with scale 4, and stops because 240/2 is
                // below 160.
                if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE)
                    break;
                width_tmp /= 2;
                height_tmp /= 2;
                scale *= 2;
            }

            // decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            // inSampleSize makes the decoder skip pixels, so scale 4 yields about a sixteenth of
            // the pixel count.
            o2.inSampleSize = scale;
            is = new FileInputStream(f);
            try { return BitmapFactory.decodeStream(is, null, o2); } finally { is.close(); }
        } catch (IOException e) {
        }
        return null;
    }

    //Task for the queue
    private class Photo720ToLoad {
        public String url;
        public ImageView imageView;

        public Photo720ToLoad(String u, ImageView i) {
            url = u;
            imageView = i;
        }
    }

    PhotosQueue photosQueue;
    Photos720Loader photo720LoaderThread = new Photos720Loader();

    class PhotosQueue {
        /**
         * The stack is shared by the UI thread and the loader, and every access that changes it
         * synchronizes on the stack itself.
         */
        private Stack<Photo720ToLoad> photosToLoad = new Stack<Photo720ToLoad>();

        // removes all instances of this ImageView
        public void Clean(ImageView view) {
            synchronized (photosToLoad) {
                int j = 0;
                while (j < photosToLoad.size()) {
                    if (photosToLoad.get(j).imageView == view) {
                        photosToLoad.remove(j);
                        continue;
                    }
                    j++;
                }
            }
        }

    }

    class Photos720Loader extends Thread {
        public void run() {
            try {
                while (true) {
                    // thread waits until there are images in the
                    // queue to be retrieved
                    synchronized (photosQueue.photosToLoad) {
                        if (photosQueue.photosToLoad.size() == 0) {
                            // wait releases the lock until queuePhoto's notifyAll; the size is
                            // checked again below rather than trusted.
                            photosQueue.photosToLoad.wait();
                        }
                    }

                    // when we have images to be loaded
                    if (photosQueue.photosToLoad.size() != 0) {
                        Photo720ToLoad photo720ToLoad;
                        synchronized (photosQueue.photosToLoad) {
                            // The size check above ran outside the lock, so it is repeated under
                            // the lock before popping.
                            if (photosQueue.photosToLoad.size() == 0) continue;
                            photo720ToLoad = photosQueue.photosToLoad.pop();
                        }
                        Bitmap bmp = getBitmap(photo720ToLoad.url);

                        // A failed load is not stored, so a later request for the same URL tries
                        // again.
                        if (bmp != null) cache.put(photo720ToLoad.url, bmp);
                        Object tag = photo720ToLoad.imageView.getTag();

                        // Make sure we have the right view
                        if (tag != null && ((String) tag).equals(photo720ToLoad.url)) {
                            BitmapDisplayer bmpDisplayer = new BitmapDisplayer(bmp, photo720ToLoad.imageView);
                            Activity a =
                                    (Activity) photo720ToLoad.imageView.getContext();
                            // The bitmap is applied through runOnUiThread because views may only
                            // be changed on the UI thread; this requires the view's context to be
                            // an Activity.
                            a.runOnUiThread(bmpDisplayer);
                        }
                    }
                    // An interrupt ends the loop here, or through InterruptedException when it
                    // arrives during wait.
                    if (Thread.interrupted())
                        break;
                }
            } catch (InterruptedException ex) {
            }
        }
    }


    //Used to display bitmap in the UI thread
    class BitmapDisplayer implements Runnable {
        Bitmap bitmap;
        ImageView imageView;

        public BitmapDisplayer(Bitmap b, ImageView i) {
            bitmap = b;
            imageView = i;
        }

        public void run() {
            // A null bitmap means the load failed, so the placeholder stays in place.
            if (bitmap != null)
                imageView.setImageBitmap(bitmap);
            else
                imageView.setImageResource(stub_id);
        }
    }

    public void stopThread()
    {
        photo720LoaderThread.interrupt();
    }

    public void clearCache() {
        cache.clear();
        File[] files = cacheDir.listFiles();
        // listFiles returns null when the directory cannot be listed.
        if (files == null) return;
        for (File f : files)
            f.delete();
    }

}
