/*
 * Stateless static helpers used across the app. They cover checking Huawei or Google mobile
 * services, describing the screen as a query string, fitting text to a width, MD5 hashing, email
 * and digit checks, permission calls and loading images from content URIs. The image path decodes
 * the bounds first, then picks a power-of-two sample size from the longer side and decodes again.
 * The four-argument getThumbnail then also rotates the result by its EXIF orientation. Several
 * helpers catch failures and return a default such as false, null, an empty string or 0.0 instead
 * of throwing.
 */
package hk.obvotix.fullmark;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.huawei.hms.api.HuaweiApiAvailability;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Utils {

	/**
	 * Returns true only when the Huawei availability check reports SUCCESS. A null context returns
	 * false without calling the library.
	 */
	public static boolean isHms(Context c) {
		if (c == null) {
			return false;
		}
		int hmsStatus = HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(c);
		if (hmsStatus == com.huawei.hms.api.ConnectionResult.SUCCESS) {
			return  true;
		} else {
			return  false;
		}
	}

	/**
	 * Returns true only when the Google Play services check reports SUCCESS, and false for a null
	 * context.
	 */
	public static boolean isGms(Context c) {
		if (c == null) {
			return false;
		}
		int gmsStatus = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(c);
		if (gmsStatus == ConnectionResult.SUCCESS) {
			return  true;
		} else {
			return  false;
		}
	}

	/**
	 * Builds a query string from the default display's size, with width made the shorter side so
	 * that portrait and landscape give the same pair. It adds the density scale and the app
	 * version name. On a 1080 by 1920 screen at density 3 this gives
	 * os=android&dpwidth=1080&dpheight=1920&scale=3.0&appver= followed by the version. The size
	 * values are raw pixels and are not divided by scale.
	 */
	public static String getDeviceInfoUrl(Activity a) {
		Display display = a.getWindowManager().getDefaultDisplay();
		float width = display.getWidth();
		float height = display.getHeight();

		float scale = a.getResources().getDisplayMetrics().density;

		// Width is always reported as the shorter side
		if (width > height) {
			float tmp = width;
			width = height;
			height = tmp;
		}

		String appver = "";
		// If the package lookup fails, appver stays empty and the string still ends with appver=.
		try {
			String packageName = a.getPackageName();
			appver = a.getPackageManager().getPackageInfo(packageName,0).versionName;
		} catch (PackageManager.NameNotFoundException e) {

		}
		return "os=android&dpwidth="+(int)width+"&dpheight="+(int)height+"&scale="+scale+"&appver="+appver;
	}

	@SuppressWarnings("deprecation")
	public static float getDisplayWidth(Activity a) {
		float width;
		int currentapiVersion = Build.VERSION.SDK_INT;
		Display display = a.getWindowManager().getDefaultDisplay();
        if (currentapiVersion >= Build.VERSION_CODES.HONEYCOMB_MR2){
            Point point = new Point();
            display.getSize(point);   
            width = point.x;
        } else {
            width = display.getWidth();
        }
        return width;
	}
	// Reads the feed at url into a DOM document and closes its stream
	public static Document parse(DocumentBuilder db, URL url) throws IOException, SAXException {
		InputStream is = url.openStream();
		try { return db.parse(new InputSource(is)); } finally { is.close(); }
	}

	/**
	 * Copies in 1 KB chunks until read returns -1, and rethrows any exception, including
	 * IOException, as an unchecked RuntimeException. Neither stream is flushed or closed here, so
	 * the caller owns both.
	 */
	public static void CopyStream(InputStream is, OutputStream os)
	{
	    try {
	        byte[] buffer = new byte[1024];
	        for (int bytesRead; (bytesRead = is.read(buffer, 0, buffer.length)) != -1;)
	        {
	                os.write(buffer, 0, bytesRead);
	        }
	    } catch(Exception ex) {
	        throw new RuntimeException(ex);
	    }
	}
	
	 /**
	  * Starts at initTextSize sp and lowers the size by 1 sp until theString measures no wider
	  * than the limit. textViewWidth is taken in dp and converted to px with the density, so 100
	  * dp at density 2 gives a 200 px limit.
	  */
	 public static void adjustTextSizeToFit(TextView theTextView, float textViewWidth, int initTextSize, String theString)
	 {
	     float textViewWidthPx = textViewWidth * theTextView.getResources().getDisplayMetrics().density;
	     int textSize = initTextSize;
	     theTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		
	     while(theTextView.getPaint().measureText(theString) > textViewWidthPx)
	     {
	         theTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, --textSize);
	     }
	 }
	 
	 /**
	  * Runs the same loop in pixel units, starting from the view's current size truncated to an
	  * int. textViewWidth is still in dp and is scaled by density.
	  */
	 public static void adjustTextSizeToFitPx(TextView theTextView, float textViewWidth, String theString)
	 {
	     float textViewWidthPx = textViewWidth * theTextView.getResources().getDisplayMetrics().density;
	     int textSize = (int) theTextView.getTextSize();
	     theTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		
	     while(theTextView.getPaint().measureText(theString) > textViewWidthPx)
	     {
	         theTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, --textSize);
	     }
	 }
	 
	 /**
	  * Sets the view width to textViewWidth dp converted to pixels, dropping any fraction.
	  */
	 public static void adjustTextWidth(TextView theTextView, float textViewWidth)
	 {
	     float textViewWidthPx = textViewWidth * theTextView.getResources().getDisplayMetrics().density;
	     theTextView.setWidth((int)textViewWidthPx);
	 }	 
	 
    public static String md5(final String s) {
        final String MD5 = "MD5";
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance(MD5);
            digest.update(s.getBytes());
            byte[] messageDigest = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            // The digest is read as a positive BigInteger and printed in base 16, which drops
            // leading zeros. The %32s format pads on the left with spaces, and replace turns those
            // into zeros, so the result is always 32 hex characters.
            hexString.append(String.format("%32s", new BigInteger(1,messageDigest).toString(16)).replace(' ', '0'));
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when the MD5 algorithm is unavailable.
        return "";
    }
    
    /**
     * Queries the DATA column for the URI and returns the first row's value. It returns null when
     * the query gives no cursor or no rows. The finally block closes the cursor on every path,
     * including the early returns.
     */
    public static String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try { 
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
            if (cursor == null) return null;
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            if (!cursor.moveToFirst()) return null;
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    
    /**
     * Decodes in two passes: the first pass with inJustDecodeBounds reads only the size, and the
     * second decodes the pixels using a sample size. The stream is reopened for the second pass
     * because the first pass consumed it.
     */
    public static Bitmap getThumbnail(Activity a, Uri uri, int IMAGE_SIZE) {
        InputStream input = null;
        try {
            input = a.getContentResolver().openInputStream(uri);

            BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
            onlyBoundsOptions.inJustDecodeBounds = true;
            onlyBoundsOptions.inDither = true;//optional
            onlyBoundsOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;//optional
            BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
            input.close();

            // Dimensions of -1 mean the bounds pass could not decode an image, so null is
            // returned.
            if ((onlyBoundsOptions.outWidth == -1) || (onlyBoundsOptions.outHeight == -1))
                return null;

            int originalSize = (onlyBoundsOptions.outHeight > onlyBoundsOptions.outWidth) ? onlyBoundsOptions.outHeight : onlyBoundsOptions.outWidth;

            // originalSize / IMAGE_SIZE uses integer division. A 3000 px longest side against 1000
            // gives a ratio of 3.0, a sample size of 2 and a decoded longest side of 1500. Images
            // at or below IMAGE_SIZE decode at full size.
            double ratio = (originalSize > IMAGE_SIZE) ? (originalSize / IMAGE_SIZE) : 1.0;

            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            bitmapOptions.inSampleSize = getPowerOfTwoForSampleRatio(ratio);
            bitmapOptions.inDither = true;//optional
            bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
            input = a.getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
            input.close();

            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Performs the same two-pass decode from the parsed URI string, then reads the EXIF
     * orientation from imagePath. It rotates the bitmap by 90, 180 or 270 degrees. Any other
     * orientation, including the flipped ones, returns the bitmap as decoded.
     */
    public static Bitmap getThumbnail(Activity a, String imageUri, String imagePath, int IMAGE_SIZE) {
        InputStream input = null;
        try {
        	Uri uri = Uri.parse(imageUri);
            input = a.getContentResolver().openInputStream(uri);

            BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
            onlyBoundsOptions.inJustDecodeBounds = true;
            onlyBoundsOptions.inDither = true;//optional
            onlyBoundsOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;//optional
            BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
            input.close();

            if ((onlyBoundsOptions.outWidth == -1) || (onlyBoundsOptions.outHeight == -1))
                return null;

            int originalSize = (onlyBoundsOptions.outHeight > onlyBoundsOptions.outWidth) ? onlyBoundsOptions.outHeight : onlyBoundsOptions.outWidth;

            double ratio = (originalSize > IMAGE_SIZE) ? (originalSize / IMAGE_SIZE) : 1.0;

            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            bitmapOptions.inSampleSize = getPowerOfTwoForSampleRatio(ratio);
            bitmapOptions.inDither = true;//optional
            bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
            input = a.getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
            input.close();

            float angle = 0;
            int i = imagePath.indexOf("://");
            if (i >= 0) {
                imagePath = imagePath.substring(i+3);                
            }
            ExifInterface exif=null;
            try {
                exif=new ExifInterface(imagePath);
            } catch (IOException e) {
                // When the EXIF data cannot be read, the unrotated bitmap is returned rather than
                // null.
                return bitmap;
            }
            int orientation=exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
            	angle = 90;
            	break;
            case ExifInterface.ORIENTATION_ROTATE_180:
            	angle = 180;
            	break;
            case ExifInterface.ORIENTATION_ROTATE_270:
            	angle = 270;
            	break;
            }

            if (angle != 0) {
            	bitmap = RotateBitmap(bitmap, angle);
            }
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Returns a new filtered bitmap rotated by angle degrees. createBitmap sizes the output to the
     * rotated bounds, so a 90 or 270 degree turn swaps width and height.
     */
    public static Bitmap RotateBitmap(Bitmap source, float angle) {
    	Matrix matrix = new Matrix();
    	matrix.postRotate(angle);
    	return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Rounds the ratio down to an integer, then to the highest power of two not above it, so 7.0
     * gives 4. A ratio below 1 floors to 0, where highestOneBit gives 0, and that case is returned
     * as 1.
     */
    private static int getPowerOfTwoForSampleRatio(double ratio){
        int k = Integer.highestOneBit((int)Math.floor(ratio));
        if(k==0)
            return 1;
        else
            return k;
    }   
    
    public static boolean checkEmail(String email) {
    	// Requires 1 to 256 of the listed characters before @, then a domain label starting with a
    	// letter or digit, then one or more dot-separated labels. matches requires the whole
    	// string to fit this pattern.
    	Pattern rexp = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
    	return rexp.matcher(email).matches();
    }
    
    /**
     * Walks the ContextWrapper chain from the view's context until it finds an Activity. It
     * returns null if the chain ends first, as it does for an application context.
     */
    public static Activity getActivity(View view) {
        Context context = view.getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity)context;
            }
            context = ((ContextWrapper)context).getBaseContext();
        }
        return null;
    }
    
    /**
     * True only for one or more ASCII digits. An empty string, a sign or a decimal point gives
     * false.
     */
    public static boolean isDigit(String s) {
        boolean isDigit = true;
        isDigit = s.matches("[0-9]+");
        return isDigit;
    }        
    
    /**
     * Returns 0.0 for text that does not parse, so a failed parse and a real zero look the same to
     * the caller.
     */
    public static final double toDouble(String strValue) {
    	double result = 0.0;
		try {
	        result = Double.parseDouble(strValue);
		}
		catch (NumberFormatException e) {
			
		}
        return result;
    }    
    
    public static void requestPermission(Activity a, String[] permission, int rcode) {
    	// The result arrives in the activity's permission callback, with rcode as the request
    	// code.
    	ActivityCompat.requestPermissions(a, permission, rcode);
    }    
    
    public static boolean checkPermission(Activity a, String permission) {
        // Below API 23 permissions are granted at install time, so true is returned without
        // checking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return ContextCompat.checkSelfPermission(a, permission)  == PackageManager.PERMISSION_GRANTED;
        } else {
            return true;
        }
    }
}
