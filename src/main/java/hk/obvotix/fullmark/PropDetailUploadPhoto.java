/*
 * Shows a photo, given by a path in the intent extras, as a scaled thumbnail and uploads it as a
 * JPEG in a multipart POST, with a progress bar and a result dialog. onChangeLocale reads the
 * extras and loads the bitmap. The upload button starts ImageUploadTask, which reads the toggle to
 * pick op, signs ref, webser and op with an MD5 checksum, sends the image and reads the first line
 * of the reply. A reply of UPLOADCOMPLETE_200 lets the user finish with RESULT_OK or
 * RESULT_CANCELED; any other reply shows an error and keeps the screen open.
 */
package hk.obvotix.fullmark;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ToggleButton;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class PropDetailUploadPhoto extends ABActivity {

	/**
	 * Compared with UPLOAD_FROM_CAMERA after a successful upload to choose which follow-up
	 * question the dialog asks.
	 */
	private int pImageFrom;
	private String pImagePath;
	private String pRef;
	private String pWebser;
	private Uri imageUri;
	private Activity activity;

	/**
	 * Null until onChangeLocale loads it. uploadOnClick does nothing while it is null, and
	 * onDestroy recycles it and resets it.
	 */
	private Bitmap bitmap = null;
	/**
	 * Passed to Utils.getThumbnail, so this scaled bitmap, not the original file, is what is both
	 * shown and compressed for upload.
	 */
	final int IMAGE_SIZE = 900;
	/**
	 * Value of the imageFrom extra for camera photos; any other value gets the "choose next photo"
	 * prompt.
	 */
	private final static int UPLOAD_FROM_CAMERA = 1;
	
	/**
	 * Only calls super; the layout, extras and thumbnail are set up in onChangeLocale.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public void onChangeLocale() {
		super.onChangeLocale();
		// Re-inflates the layout each time this runs, so the image view is looked up again below.
		setContentView(R.layout.propdetailuploadphoto);

		//---get bundle items of image, Ref and Webser
		Bundle extras = this.getIntent().getExtras();
		if (extras != null)	{
			pImagePath = extras.getString("imagePath");
			pImageFrom = extras.getInt("imageFrom");
			pRef = extras.getString("ref");
			pWebser = extras.getString("webser");
		}
		
		imageUri = Uri.parse(pImagePath);
		
		ImageView imageView = (ImageView) findViewById(R.id.imageView);
		// The thumbnail replaces the field's bitmap, and the upload task later compresses this
		// same object.
		bitmap = Utils.getThumbnail(PropDetailUploadPhoto.this, imageUri, IMAGE_SIZE);
		imageView.setImageBitmap(bitmap);
		
		// Kept for the inner task, which builds dialogs and finishes the screen through it.
		activity = this;
	}

	/**
	 * Each tap with a loaded bitmap starts a new task.
	 */
	public void uploadOnClick(View v) {

		if (bitmap != null) {
			ImageUploadTask ut = new ImageUploadTask();
		    ut.execute();
		}
	}

	public void cancelOnClick(View v) {

		Intent intent = new Intent();
		setResult(RESULT_CANCELED, intent);
	
		finish();
	}

	/**
	 * recycle frees the pixel memory, and setting the field to null makes uploadOnClick skip any
	 * later tap.
	 */
	public void onDestroy() {
		if (bitmap != null) {
			bitmap.recycle();
		    bitmap = null;
		}
		super.onDestroy();
	}
	
	protected class ImageUploadTask extends AsyncTask<HttpResponse, Integer, String> {
		ProgressDialog pd;
		/**
		 * Set once the image part has been added; the progress listener divides by it.
		 */
		long totalSize;
		ToggleButton buttonUnitView;
		/**
		 * Chosen on the UI thread in onPreExecute so that doInBackground, off that thread, only
		 * reads it.
		 */
		String op = "";	// op (upload_unit / upload_view)
		
		@Override
		protected void onPreExecute() {
			
			//---button on/off
			
			buttonUnitView = findViewById(R.id.buttonUnitView);

			if (buttonUnitView.isChecked()) {
				op = "upload_view";
			} else {
				op = "upload_unit";
			}
			
	        pd = new ProgressDialog(activity);
	        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	        pd.setMessage(Language.MyLocalizedString(activity, R.string.Uploading_Photo_DT_DT_DT));
	        // Not cancelable, so the user cannot dismiss it mid-upload; onPostExecute dismisses
	        // it.
	        pd.setCancelable(false);
	        pd.show();
		}

		@Override
		protected String doInBackground(HttpResponse... params) {
			String result = "";
		    try {
		    	// Concatenates ref, webser, op and a fixed suffix in that order, so a different op
		    	// or order gives a different checksum.
		    	String cid = Utils.md5(pRef + pWebser + op + "UPLOAD_SALT_PLACEHOLDER");
		    	// The parameters go in the query string, URL-encoded so characters such as & or
		    	// spaces do not split them; the body carries only the image.
		    	String url = "https://api.realty-portal.example/admin/app_property_uploadphoto.php"
		    	+ "?ref=" + URLEncoder.encode(pRef, "UTF-8") + "&webser=" + URLEncoder.encode(pWebser, "UTF-8") + "&op=" + URLEncoder.encode(op, "UTF-8") + "&cid=" + URLEncoder.encode(cid, "UTF-8");
		    	
		    	HttpClient httpclient = new DefaultHttpClient();
		    	HttpContext httpContext = new BasicHttpContext();
		    	HttpPost httppost = new HttpPost(url);

		        CustomMultipartEntity multipartContent = new CustomMultipartEntity(new CustomMultipartEntity.ProgressListener() {
		            @Override
		            public void transferred(long num) {
		            	// The float cast avoids integer division, which would give 0 until the
		            	// end. For example, 45000 of 90000 bytes gives 0.5 × 100 = 50.
		            	publishProgress((int) ((num / (float) totalSize) * 100));
		            }
		        });

				//---add image
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// JPEG at quality 85, held fully in memory as one byte array.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 85, bos);
				byte[] dataImage = bos.toByteArray();
				multipartContent.addPart("imgfile[]", new ByteArrayBody(dataImage, "AndroidPhoto.jpg"));
				// Read after addPart so the length includes the image bytes that the progress
				// percentage is based on.
				totalSize = multipartContent.getContentLength();

		        //---execute HTTP Post Request
		        httppost.setEntity(multipartContent);
		        
				HttpResponse response = httpclient.execute(httppost, httpContext);
		        
				//---read first line of the server reply
				HttpEntity entity = response.getEntity();

		        InputStream inputStream = entity.getContent();
		        BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
		        // Only the first line is kept, and it is null if the body is empty.
		        result = in.readLine();
		    } catch (Exception e) {
		    	// Any failure returns "Error", which never equals the success token, so the error
		    	// dialog is shown.
		    	return "Error";
		    }
		    return result;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
	        // Values run from 0 to 100, matching the dialog's default maximum of 100.
	        pd.setProgress(progress[0]);
	    }

		@Override
		protected void onPostExecute(String sResponse) {
			pd.dismiss();
			
			try {
				// Needs an exact match; the null check covers an empty reply body.
				if ((sResponse != null) && sResponse.equals("UPLOADCOMPLETE_200")) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(activity);

					dialog.setTitle(Language.MyLocalizedString(activity, R.string.Upload_Complete));
					if (pImageFrom==UPLOAD_FROM_CAMERA) {
						dialog.setMessage(Language.MyLocalizedString(activity, R.string.Take_photo_again_QM));
					} else {
						dialog.setMessage(Language.MyLocalizedString(activity, R.string.Choose_next_photo_QM));
					}
					// "Complete" finishes with RESULT_OK, while the negative "OK" button finishes
					// with RESULT_CANCELED.
					dialog.setPositiveButton(Language.MyLocalizedString(activity, R.string.Complete), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent();
							activity.setResult(RESULT_OK, intent);
					    	activity.finish();
				       	}
				    });
					dialog.setNegativeButton(Language.MyLocalizedString(activity, R.string.OK), new DialogInterface.OnClickListener() {
				    	@Override
						public void onClick(DialogInterface dialog, int which) {
				    		Intent intent = new Intent();
							activity.setResult(RESULT_CANCELED, intent);
					    	activity.finish();
				       	}
				    });
					AlertDialog alert = dialog.create();
					alert.show();
				} else {
				    AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
				    dialog.setMessage(Language.MyLocalizedString(activity, R.string.Upload_error_CM_Please_try_again_later_DT_DT_DT));
				    // A null listener only closes the dialog, so the screen stays open for another
				    // try.
				    dialog.setPositiveButton(Language.MyLocalizedString(activity, R.string.OK), null);
				    AlertDialog alert = dialog.create();
				    alert.show();
				}
			} catch (Exception e) {
				
			}
			
		}

	}
}
