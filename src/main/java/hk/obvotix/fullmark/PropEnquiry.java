/*
 * Collects a buyer enquiry (name, phone, email, message and a viewing checkbox) for the property
 * named by the ref and webser extras, checks it and posts it as a form body over HTTPS.
 * onChangeLocale binds the fields and computes the cid checksum once. sendOnClick validates the
 * input, URL-encodes it into the shared contact fields and starts EnquiryUploadTask, which reads
 * those fields off the UI thread to build the body. Only a reply of exactly UPLOADCOMPLETE_200
 * shows the "sent" dialog and finishes with RESULT_OK; anything else shows an error and leaves the
 * form filled in.
 */
package hk.obvotix.fullmark;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

public class PropEnquiry extends ABActivity {

	private String pRef;
	private String pWebser;
	private Activity activity;
	/**
	 * Computed once in onChangeLocale and sent unchanged with every enquiry from this screen.
	 */
	String cid;
	EditText editTextContactName, editTextContactEmail, editTextContactTel, editTextContactMsg;
	CheckBox checkBoxContactView;
	String sourceid, sourcetype;
	/**
	 * The contact fields hold URL-encoded text by the time the task runs, while the string fields
	 * keep the raw text.
	 */
	String contactName = "";
	String contactTel = "";
	String contactEmail = "";
	String contactView = "";
	String contactMsg = "";
	String stringName = "";
	String stringTel = "";
	String stringEmail = "";
	String stringMsg = "";
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onChangeLocale() {
		super.onChangeLocale();
		setContentView(R.layout.propenquiry);
		
		//---add TopBar
		TopBar.add(this, "PropEnquiry", Language.MyLocalizedString(this, R.string.Buyer_Enquiry));
		
		activity = this;

		// Keeps the soft keyboard hidden when the form opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		Bundle extras = this.getIntent().getExtras();
		if (extras != null)	{
			pRef = extras.getString("ref");
			pWebser = extras.getString("webser");
		}

		editTextContactName = findViewById(R.id.editTextContactName);
		editTextContactEmail = findViewById(R.id.editTextContactEmail);
		editTextContactTel = findViewById(R.id.editTextContactTel);
		checkBoxContactView = findViewById(R.id.checkBoxContactView);
		editTextContactMsg = findViewById(R.id.editTextContactMsg);

		// Fixed source codes that go into both cid and the request body, so changing them changes
		// the checksum as well.
		sourceid = "FM1";
		sourcetype = "A";
		// Has to run after the extras are read, because it uses pRef and pWebser.
		cid = Utils.md5(pRef + pWebser + sourceid + sourcetype + "ENQUIRY_SALT_PLACEHOLDER");
	}

	public void sendOnClick(View v) {
		contactName = editTextContactName.getText().toString();
		contactEmail = editTextContactEmail.getText().toString();
		contactTel = editTextContactTel.getText().toString();
		contactMsg = editTextContactMsg.getText().toString();

		//---check input message
		String s = "";
		// The first failing rule wins. For example, with a name given but both phone and email
		// empty, only the phone-or-email message appears and the message rule is not checked.
		if (contactName.length() == 0) {
			s = Language.MyLocalizedString(this, R.string.Please_enter_your_name);
		} else if ((contactTel.length() == 0) && (contactEmail.length() == 0)) {
			s = Language.MyLocalizedString(this, R.string.Please_input_phone_or_email);
		} else if ((contactMsg.length() == 0) && (!checkBoxContactView.isChecked())) {
			s = Language.MyLocalizedString(this, R.string.Please_input_message);
		}

		// An empty s means every check passed.
		if (s.length() > 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(Language.MyLocalizedString(this, R.string.Buyer_Enquiry));
			builder.setMessage(s);
			builder.setPositiveButton(Language.MyLocalizedString(this, R.string.OK), null);
			builder.show();

			return;
		}

		// Re-reads the raw text and replaces contactName with its encoded form, so "A & B" becomes
		// "A+%26+B" and its & cannot split the form body.
		stringName = editTextContactName.getText().toString();
		if (stringName.length() > 0) {
			try {
				contactName = URLEncoder.encode(stringName, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		stringTel = editTextContactTel.getText().toString();
		if (stringTel.length() > 0) {
			try {
				contactTel = URLEncoder.encode(stringTel, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		stringEmail = editTextContactEmail.getText().toString();
		if (stringEmail.length() > 0) {
			try {
				contactEmail = URLEncoder.encode(stringEmail, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		// The checkbox is sent as "1" or "0".
		if (checkBoxContactView.isChecked())
			contactView = "1";
		else
			contactView = "0";

		stringMsg = editTextContactMsg.getText().toString();
		if (stringMsg.length() > 0) {
			try {
				contactMsg = URLEncoder.encode(stringMsg, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		//---send the enquiry
		EnquiryUploadTask et = new EnquiryUploadTask();
		// The task reads the contact fields, so they must all be set before execute.
		et.execute();
	}

	protected class EnquiryUploadTask extends AsyncTask<HttpsURLConnection, Integer, String> {
		ProgressDialog pd;

		@Override
		protected void onPreExecute() {
	        pd = new ProgressDialog(activity);
	        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	        pd.setMessage(Language.MyLocalizedString(activity, R.string.Sending_the_message_DT_DT_DT));
	        pd.setCancelable(false);
	        pd.show();
		}

		@Override
		protected String doInBackground(HttpsURLConnection... params) {
		    try {
			    URL url = new URL("https://api.realty-portal.example/admin/app_property_enquiry.php");
			    HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
			    con.setRequestMethod("POST");
		        con.setRequestProperty("User-Agent", "Mozilla/5.0");
            	// POST METHOD
			    String urlParameters = "ref=" + pRef
			    + "&webser=" + pWebser
			    + "&sourceid=" + pWebser
			    + "&sourceid=" + sourceid
			    + "&sourcetype=" + sourcetype
			    + "&cid=" + cid
			    + "&contactname=" + contactName
			    + "&contacttel=" + contactTel
			    + "&contactemail=" + contactEmail
			    + "&contactview=" + contactView
			    + "&contactmsg=" + contactMsg;
			    
			    // Must be set before getOutputStream so the connection sends a request body with
			    // the POST.
			    con.setDoOutput(true);
			    OutputStream os = con.getOutputStream();
			    os.write(urlParameters.getBytes());
			    os.flush();
			    os.close();

		        // Response from the server
		        int responseCode = con.getResponseCode();

		        StringBuilder response = new StringBuilder();

		        // The body is read only on HTTP 200; any other status returns an empty string,
		        // which leads to the error dialog.
		        if (responseCode == HttpsURLConnection.HTTP_OK) {
		            String line;
		            BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
		            // Lines are joined with no separator, so a reply of the token followed by a
		            // newline still equals the token exactly.
		            while ((line = br.readLine()) != null) {
		                response.append(line);
		            }
		            br.close();
		            System.out.println(response.toString());
		        } else {
		            System.out.println("POST request not worked");
		        }

		        return response.toString();
		    } catch (Exception e) {
		    	// The "Error=" prefix keeps any exception text from matching the success token.
		    	return "Error=" + e;
		    }
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
	        pd.setProgress(progress[0]);
	    }

		@Override
		protected void onPostExecute(String sResponse) {
			// Dismissed before either result dialog is shown.
			pd.dismiss();
			
			System.out.println("=====" + sResponse);
			try {
				// Case-sensitive exact match against the whole joined reply.
				if ((sResponse != null) && sResponse.equals("UPLOADCOMPLETE_200")) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(activity);

					dialog.setMessage(Language.MyLocalizedString(activity, R.string.Your_enquiry_have_been_sent_EM));
					dialog.setPositiveButton(Language.MyLocalizedString(activity, R.string.Complete),  (dialog1, which) -> {
						Intent intent = new Intent();
						activity.setResult(RESULT_OK, intent);
						activity.finish();
				    });
					AlertDialog alert = dialog.create();
					alert.show();
				} else {
				    AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
				    dialog.setMessage(Language.MyLocalizedString(activity, R.string.Upload_error_CM_Please_try_again_later_DT_DT_DT));
				    // A null listener only closes the dialog, so the form keeps its text and can
				    // be sent again.
				    dialog.setPositiveButton(Language.MyLocalizedString(activity, R.string.OK), null);
				    AlertDialog alert = dialog.create();
				    alert.show();
				}
			} catch (Exception e) {
	    		System.out.println("=====" + e.toString());
			}
			
		}

	}
}
