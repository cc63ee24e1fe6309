/*
 * Loads images from URLs into ImageViews, using a memory map and a file cache, with the fetching
 * done on one background thread. DisplayImage shows a cached bitmap at once, or else queues a
 * request and shows stub_id. The loader thread pops the newest request, reads the cache file or
 * downloads it, and stores the bitmap. It then posts the bitmap through the view's activity if the
 * view's tag still equals the URL. Callers must set each ImageView's tag to the URL String before
 * calling DisplayImage, or the bitmap is cached but not shown.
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

public class MapImageLoader {

    /**
     * Keyed by URL and synchronized because the loader thread writes to it while the UI thread
     * reads it; only clearCache removes entries.
     */
    private Map<String, Bitmap> cache=Collections.synchronizedMap(new HashMap<String, Bitmap>());
    private File cacheDir;
    
    final int stub_id=0;
	PhotosQueue photosQueue = new PhotosQueue();
    
    /**
     * The loader runs at NORM_PRIORITY - 1. Images go under app_images_dir on mounted external
     * storage, otherwise in the app's cache directory.
     */
    public MapImageLoader(Context context){
    	//Make background thread low priority, to avoid affecting UI performance
    	photoLoaderThread.setPriority(Thread.NORM_PRIORITY-1);
        
        // Find the dir to save cached images
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            cacheDir = new File(Environment.getExternalStorageDirectory(), context.getResources().getString(R.string.app_images_dir));
        else
            cacheDir = context.getCacheDir();
        if(!cacheDir.exists())
            cacheDir.mkdirs();
    }
        
    public void DisplayImage(String url, Activity activity, ImageView imageView) {
        // An empty URL is never served from memory and is always queued.
        if(url.length()>0&&cache.containsKey(url))
            imageView.setImageBitmap(cache.get(url));
        else
        {
            queuePhoto(url, activity, imageView);
            imageView.setImageResource(stub_id);
        }
    }
        
    private void queuePhoto(String url, Activity activity, ImageView imageView) {
        // This ImageView might have been used for other images, so we clear
        // the queue of old tasks before starting.
    	photosQueue.Clean(imageView);
        PhotoToLoad p = new PhotoToLoad(url, imageView);
        // Pushes under the stack's lock and wakes the loader if it is waiting. The thread is only
        // started from the NEW state, so once stopThread has ended it, later calls do not start it
        // again.
        synchronized(photosQueue.photosToLoad) {
        	photosQueue.photosToLoad.push(p);
        	photosQueue.photosToLoad.notifyAll();
        }
        
        // Start thread if it's not started yet
        if(photoLoaderThread.getState() == Thread.State.NEW)
        	photoLoaderThread.start();
    }
        
    /**
     * Returns the file-cached image if it decodes. Otherwise it copies the URL's stream into that
     * file and decodes the copy; any failure returns null, and the stub is shown instead.
     */
    private Bitmap getBitmap(String url) {
        // Identify images by hashcode
        String filename=String.valueOf(url.hashCode());
        File f=new File(cacheDir, filename);
        
        // Is the image already in the file cache?
        Bitmap bitmap = decodeFile(f);
        if(bitmap!=null) return bitmap;

        // Nope, have to download it
        try {
            InputStream is = new URL(url).openStream();
            OutputStream os = new FileOutputStream(f);
            try { Utils.CopyStream(is, os); } finally { os.close(); is.close(); }
            bitmap = decodeFile(f);
            return bitmap;
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    //decodes image at full size
    private Bitmap decodeFile(File f) {
    	// A missing or unreadable file yields null, which getBitmap treats as not cached.
    	try {
    	    //decode image size
    	    BitmapFactory.Options o = new BitmapFactory.Options();
    	    o.inJustDecodeBounds = true;
    	    InputStream is = new FileInputStream(f);
    	    try { BitmapFactory.decodeStream(is, null, o); } finally { is.close(); }

    	    int width=o.outWidth, height=o.outHeight;
    	    int scale=1;
    	    
    	    //decode with inSampleSize
    	    BitmapFactory.Options o2 = new BitmapFactory.Options();
    	    o2.inSampleSize=scale;
    	    is = new FileInputStream(f);
    	    try { return BitmapFactory.decodeStream(is, null, o2); } finally { is.close(); }
        } catch (IOException e) {}
        return null;
    }
    
    private class PhotoToLoad
    {
        public String url;
        public ImageView imageView;
        public PhotoToLoad(String u, ImageView i) {
            url = u; 
            imageView = i;
        }
    }
    
    PhotosLoader photoLoaderThread = new PhotosLoader();
    
    class PhotosQueue {
        /**
         * A stack, so the most recently queued image loads first. Every access holds the stack's
         * own monitor.
         */
        private Stack<PhotoToLoad> photosToLoad = new Stack<PhotoToLoad>();
        
        //removes all instances of this ImageView
        public void Clean(ImageView image) {
            synchronized(photosToLoad) {
                for (int j=0;j<photosToLoad.size();)
                    if (photosToLoad.get(j).imageView==image)
                        photosToLoad.remove(j);
                    else ++j;
            }
        }
    }
    
    class PhotosLoader extends Thread {
        @Override
        public void run() {
            try {
                // After waking, the loop checks again under the lock before popping, since Clean
                // may have emptied the stack in the meantime.
                while(true) {
                    //thread waits until there are images in the 
                    //queue to be retrieved
                    synchronized(photosQueue.photosToLoad) {
                        if(photosQueue.photosToLoad.size()==0)
                        	photosQueue.photosToLoad.wait();
                    }
                    if(photosQueue.photosToLoad.size()!=0) {
                        PhotoToLoad photoToLoad;
                        synchronized(photosQueue.photosToLoad) {
                            if(photosQueue.photosToLoad.size()==0) continue;
                            photoToLoad = photosQueue.photosToLoad.pop();
                        }
                        Bitmap bmp = getBitmap(photoToLoad.url);
                        if(bmp != null) cache.put(photoToLoad.url, bmp);
                        Object tag = photoToLoad.imageView.getTag();
                        
                        // Skips views that have since been bound to another URL; the tag must be a
                        // String.
                        if(tag != null && ((String)tag).equals(photoToLoad.url)){
                            BitmapDisplayer bd = new BitmapDisplayer(
                            		bmp,
                                    photoToLoad.imageView
                                    );
                            Activity a = (Activity)photoToLoad.imageView.getContext();
                            a.runOnUiThread(bd);
                        }
                    }
                    // Stops when interrupted between requests; an interrupt during wait ends the
                    // loop through InterruptedException.
                    if(Thread.interrupted())
                        break;
                }
            }catch (InterruptedException e) {}
        }
    }
    
    //Used to display bitmap in the UI thread
    class BitmapDisplayer implements Runnable {
        Bitmap bitmap;
        ImageView imageView;
        public BitmapDisplayer(Bitmap b, ImageView i){
        	bitmap=b;
        	imageView=i;
        }
        @Override
        public void run() {
            // Runs on the UI thread. A loaded bitmap is shown with its corners rounded by
            // ImageHelper at radius 12; a failed load shows stub_id.
            if(bitmap!=null) {
                Bitmap b = ImageHelper.getRoundedCornerBitmap(bitmap, 12);
            	imageView.setImageBitmap(b);
            } else
                imageView.setImageResource(stub_id);
        }
    }

    public void stopThread() {
    	photoLoaderThread.interrupt();
    }
    
	public void clearCache() {
		// Clear the memory cache and the downloaded images in the cache directory
		cache.clear();
		File[] files=cacheDir.listFiles();
		// listFiles returns null when the directory is missing or unreadable, and then nothing is
		// deleted.
		if(files == null) return;
		for(File f:files) f.delete();
	}
    
}
