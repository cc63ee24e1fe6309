/*
 * Loads images for ImageViews off the UI thread, with an in-memory map and a folder of downloaded
 * files as two cache levels. DisplayImage shows a memory hit at once; otherwise it pushes a
 * request on a shared stack and shows the placeholder. A single background thread pops requests
 * newest first, reads the file or downloads it, and decodes a scaled bitmap. It then stores the
 * bitmap in memory and posts it to the UI thread. A result is shown only when the view's tag
 * equals the requested URL, so callers must tag each view with its URL.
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

public class YoutubeListImageLoader {
    
    /**
     * Synchronized because the worker thread writes to it while DisplayImage reads it.
     */
    private Map<String, Bitmap> cache=Collections.synchronizedMap(new HashMap<String, Bitmap>());
    
    private File cacheDir;
    
    PhotosQueue photosQueue=new PhotosQueue();
    /**
     * A single worker, started on the first request. A Thread cannot be restarted, so after
     * stopThread no further images load.
     */
    PhotosLoader photoLoaderThread=new PhotosLoader();
    
    public YoutubeListImageLoader(Context context){
        //Make background thread low priority, to avoid affecting UI performance
    	photoLoaderThread.setPriority(Thread.NORM_PRIORITY-1);
        
        //Find the dir to save cached images
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            cacheDir = new File(Environment.getExternalStorageDirectory(), context.getResources().getString( R.string.app_images_dir ));
        else
            cacheDir = context.getCacheDir();
        // The cache folder is on external storage when that is mounted, otherwise in the app's
        // cache directory. It is created if absent so the file writes in getBitmap can succeed.
        if(!cacheDir.exists())
            cacheDir.mkdirs();

    }
    
    final int stub_id = R.drawable.placeholder;
    public void DisplayImage(String url, Activity activity, ImageView imageView)
    {     
    	// Empty URLs skip the memory lookup and are always queued.
    	if( url.length() > 0 && cache.containsKey(url) )
            imageView.setImageBitmap( cache.get(url) );
        else {
            queuePhoto(url, activity, imageView);
            imageView.setImageResource(R.drawable.placeholder);
        }
    }
        
    private void queuePhoto(String url, Activity activity, ImageView imageView)
    {
        //This ImageView might have been used for other images, so we clear 
        //the queue of old tasks before starting.
    	photosQueue.Clean(imageView);
        PhotoToLoad p = new PhotoToLoad(url, imageView);
        synchronized(photosQueue.photosToLoad){
            photosQueue.photosToLoad.push(p);
            // notifyAll wakes the worker if it is waiting on an empty stack.
            photosQueue.photosToLoad.notifyAll();
        }
        
        //start thread if it's not started yet
        if(photoLoaderThread.getState()==Thread.State.NEW)
            photoLoaderThread.start();
    }
    
    private Bitmap getBitmap(String url) 
    {
        // Files are named by the URL's hash code, so a given URL maps to the same file on every
        // run.
        String filename = String.valueOf(url.hashCode());
        File f = new File(cacheDir, filename);
        
        //from SD cache
        Bitmap b = decodeFile(f);
        // A decodable file means an earlier download. A missing file makes decodeFile return null,
        // so the code goes on to the network.
        if(b != null)
            return b;

        //from web
        try {
            Bitmap bitmap=null;
            InputStream is = new URL(url).openStream();
            OutputStream os = new FileOutputStream(f);
            // The download is written to the file first and then decoded from it, so every image
            // goes through the same scaled decode and is cached on disk.
            try { Utils.CopyStream(is, os); } finally { os.close(); is.close(); }
            bitmap = decodeFile(f);
            return bitmap;
        } catch (Exception ex){
           ex.printStackTrace();
           return null;
        }
    }

    //decodes image and scales it to reduce memory consumption
    private Bitmap decodeFile(File f){
        try {
            //decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            // The first pass reads only the dimensions, without allocating pixels.
            o.inJustDecodeBounds = true;
            InputStream is = new FileInputStream(f);
            try { BitmapFactory.decodeStream(is,null,o); } finally { is.close(); }
            
            //Find the scale value as a power of 2
	        int width_tmp = o.outWidth;
	        int height_tmp = o.outHeight;
	        int scale = 1;
	        // Halves the size until another halving would drop either side below 92 pixels. For
	        // example, 480x360 halves once to 240x180 and then stops, since 90 < 92, giving scale
	        // 2.
	        while(width_tmp/2 >= 92 && height_tmp/2 >= 92) {
	        	width_tmp /= 2;
	        	height_tmp /= 2;
	        	scale *= 2;
	        }

            //decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            is = new FileInputStream(f);
            try { return BitmapFactory.decodeStream(is, null, o2); } finally { is.close(); }
        } catch (IOException e) {}
        // Any read failure, including a missing file, gives null.
        return null;
    }
    
    //Task for the queue
    private class PhotoToLoad
    {
        public String url;
        public ImageView imageView;
        
        public PhotoToLoad(String u, ImageView i){
            url=u; 
            imageView=i;
        }
    }
    
    class PhotosQueue
    {
        private Stack<PhotoToLoad> photosToLoad=new Stack<PhotoToLoad>();
        
        //removes all instances of this ImageView
        public void Clean(ImageView image)
        {
            synchronized(photosToLoad){
                // The index moves on only when nothing is removed, because a removal shifts the
                // next entry into the same slot.
                for(int j=0 ;j < photosToLoad.size();){
                    if(photosToLoad.get(j).imageView==image)
                        photosToLoad.remove(j);
                    else ++j;
                }
            }
        }
    }
    
    class PhotosLoader extends Thread {
        public void run() {
            try {
                while(true)
                {
                    //thread waits until there are images in the 
                    //queue to be retrieved
                    synchronized(photosQueue.photosToLoad){
                        // Waits only while the stack is empty; the lock is released during the
                        // wait so queuePhoto can push.
                        if(photosQueue.photosToLoad.size()==0)
                            photosQueue.photosToLoad.wait();
                    }
                    if(photosQueue.photosToLoad.size()!=0)
                    {
                        PhotoToLoad photoToLoad;
                        synchronized(photosQueue.photosToLoad){
                            // Checked again under the lock so pop never runs on an empty stack.
                            if(photosQueue.photosToLoad.size()==0) continue;
                            // Popping takes the newest request first, so the most recently
                            // displayed views load before older ones.
                            photoToLoad=photosQueue.photosToLoad.pop();
                        }
                        Bitmap bmp = getBitmap(photoToLoad.url);
                        // The bitmap is cached even if the view has since moved to another URL, so
                        // a later DisplayImage for this URL finds it in memory.
                        if(bmp != null) cache.put(photoToLoad.url, bmp);
                        // A view that was reused for another URL, or never tagged, fails the tag
                        // check below and is left as it is.
                        Object tag = photoToLoad.imageView.getTag();
                        //Make sure we have the right view - thread safety defender
                        if(tag != null && ((String)tag).equals(photoToLoad.url))
                        {
                            // Views must be changed on the UI thread, so the update is posted
                            // through the Activity that owns the view.
                            BitmapDisplayer bmpDisplayer = new BitmapDisplayer(bmp, photoToLoad.imageView);
                            ( (Activity)photoToLoad.imageView.getContext() ).runOnUiThread(bmpDisplayer);
                        }
                    }
                    // An interrupt either breaks out here or, if the thread is waiting, raises
                    // InterruptedException, which the catch turns into thread exit.
                    if(Thread.interrupted())
                        break;
                }
            } 
            catch (InterruptedException e) {}
        }
    }
    
    //Used to display bitmap in the UI thread
    class BitmapDisplayer implements Runnable
    {
        Bitmap bitmap;
        ImageView imageView;
        public BitmapDisplayer(Bitmap b, ImageView i){bitmap=b;imageView=i;}
        public void run()
        {
            // A failed download shows the placeholder instead.
            if(bitmap!=null)
                imageView.setImageBitmap(bitmap);
            else
                imageView.setImageResource(stub_id);
        }
    }

    public void stopThread()
    {
        photoLoaderThread.interrupt();
    }

    //clears the memory cache and the cached image files
    public void clearCache() {
        cache.clear();
        File[] files=cacheDir.listFiles();
        // listFiles returns null when the folder is missing or unreadable.
        if(files == null) return;
        for(File f:files)
            f.delete();
    }

}
