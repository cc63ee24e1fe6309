/*
 * Shows the details of one school, looked up by the "sno" extra, from an XML feed fetched off the
 * UI thread. onChangeLocale sets the layout and starts InitTask. Its doInBackground runs
 * downloadXML, which fills the shared dDetail array and lastCount. onPostExecute, on the UI
 * thread, copies dDetail into the text views and makes the phone, email and website rows tappable.
 * Dialing goes through call(), which may ask for the CALL_PHONE permission first. If it does,
 * onRequestPermissionsResult calls call() again once the permission is granted.
 */
package hk.obvotix.fullmark;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.net.URL;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SchoolDetail extends ABActivity {
	private Activity activity;
	InitTask initTask;

	private String pSno; // School Number

	/**
	 * detailFieldCount sizes dDetail, and the kName_ constants below are its slot indexes 0 to 15.
	 * A new field needs both a new index and a larger count. Otherwise the write in downloadXML
	 * throws, the catch swallows it, and the whole download counts as failed.
	 */
	final int detailFieldCount = 16;
	final int kName_Sno = 0;
	final int kName_Type = 1;
	final int kName_Cname = 2;
	final int kName_Ename = 3;
	final int kName_Schooltype = 4;
	final int kName_Schoolsession = 5;
	final int kName_Financetype = 6;
	final int kName_Religion = 7;
	final int kName_Schoolnet = 8;
	final int kName_Dcode = 9;
	final int kName_Caddress = 10;
	final int kName_Eaddress = 11;
	final int kName_Tel = 12;
	final int kName_Fax = 13;
	final int kName_Website = 14;
	final int kName_Email = 15;

	/**
	 * Written on the worker thread and read on the UI thread after onPostExecute starts. After a
	 * successful downloadXML, every slot is non-null, holding "" when its tag was absent.
	 */
	private String[] dDetail;
	/**
	 * Number of <item> elements in the last response. 0 means the no-record layout is shown,
	 * including after a failed download.
	 */
	int lastCount = 0;

	/**
	 * Request code that onRequestPermissionsResult matches to know the result belongs to call().
	 */
	static final int REQUEST_PERMISSIONS_PHONE_CALL = 101;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
	}

	@Override
	public void onChangeLocale() {
		super.onChangeLocale();
		setContentView(R.layout.schooldetail);

		TopBar.add(this, "SchoolDetail", Language.MyLocalizedString(this,
				R.string.School_Detail));

		// Without extras, pSno keeps its previous value, which is null on first use, and that
		// value is concatenated into the request URL.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			pSno = extras.getString("sno");
		}

		activity = this;
		initTask = new InitTask();
		initTask.execute(this);
	}

	@Override
	public void onDestroy() {
		// cancel(true) interrupts the worker. A cancelled AsyncTask gets onCancelled instead of
		// onPostExecute, so views of the destroyed activity are not touched.
		if (initTask != null) initTask.cancel(true);
		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == REQUEST_PERMISSIONS_PHONE_CALL) {
			// Check if the only required permission has been granted
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Permission has been granted.
				call();
			} else {
				Toast.makeText(this, Language.MyLocalizedString(activity, R.string.Not_Use_Function), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Strips the "(852)" prefix, so "(852) 2345 6789" becomes " 2345 6789". Without the
	 * permission, it requests it and stops; dialing then resumes through
	 * onRequestPermissionsResult. ACTION_CALL places the call without showing the dialer, and any
	 * exception from starting it is ignored.
	 */
	public void call() {
		String tel = null;
		// dDetail is filled here, because call() is reached only from the phone row listener,
		// which is set only after a successful load with a non-empty tel.
		tel = dDetail[kName_Tel].replace("(852)", "");

		int calltest = ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE);
		if (calltest != PackageManager.PERMISSION_GRANTED) {
			String[] perm = {Manifest.permission.CALL_PHONE};
			ActivityCompat.requestPermissions(activity, perm, REQUEST_PERMISSIONS_PHONE_CALL);
		}else if (tel != "") {
			try {
				Intent intent = new Intent(Intent.ACTION_CALL);
				intent.setData(Uri.parse("tel:" + tel));
				startActivity(intent);
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Runs on the worker thread. It returns true only if the whole parse finished. On any
	 * exception it returns false, leaving dDetail null or partly filled and lastCount at the 0 set
	 * first.
	 */
	public boolean downloadXML() {
		boolean flag = false;
		lastCount = 0;
		try {
			URL url = new URL("https://api.example/"
					+ getResources().getString(R.string.app_agent_dir)
					+ "/rss/school_detail.php?sno=" + pSno + "&lang="
					+ Language.getLang(this) + "&os=android");

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = Utils.parse(db, url);
			doc.getDocumentElement().normalize();
			// Fields of every <item> go into the same slots, so with several items a later value
			// overwrites an earlier one.
			NodeList items = doc.getElementsByTagName("item");
			int total_result = items.getLength();
			lastCount = total_result;

			dDetail = new String[detailFieldCount];

			for (int i = 0; i < total_result; i++) {
				NodeList item = items.item(i).getChildNodes();

				for (int j = 0; j < item.getLength(); j++) {
					Node node = item.item(j);
					// Skips text nodes such as whitespace between tags, which have no children,
					// and also empty elements like <fax/>, whose slot then stays null until the
					// fill loop below. Only the first child's text is used, trimmed, so "<tel>
					// 2345 6789 </tel>" gives "2345 6789".
					if (node.getFirstChild() == null) continue;
					String nodeName = node.getNodeName();
					if (nodeName.equalsIgnoreCase("sno")) {
						dDetail[kName_Sno] = node.getFirstChild()
								.getNodeValue().trim();
					} else if (nodeName.equalsIgnoreCase("type")) {
						dDetail[kName_Type] = node.getFirstChild()
								.getNodeValue().trim();
					} else if (nodeName.equalsIgnoreCase("cname")) {
						dDetail[kName_Cname] = node.getFirstChild()
								.getNodeValue().trim();
					} else if (nodeName.equalsIgnoreCase("ename")) {
						dDetail[kName_Ename] = node.getFirstChild()
								.getNodeValue().trim();
					} else if (nodeName.equalsIgnoreCase("schoolsession")) {
						dDetail[kName_Schoolsession] = node.getFirstChild()
								.getNodeValue().trim();
					} else if (nodeName.equalsIgnoreCase("schooltype")) {
						dDetail[kName_Schooltype] = node.getFirstChild()
								.getNodeValue().trim();
					} else if (nodeName.equalsIgnoreCase("financetype")) {
						dDetail[kName_Financetype] = node.getFirstChild()
								.getNodeValue().trim();
					} else if (nodeName.equalsIgnoreCase("religion")) {
						dDetail[kName_Religion] = node.getFirstChild()
								.getNodeValue().trim();
					} else if (nodeName.equalsIgnoreCase("schoolnet")) {
						dDetail[kName_Schoolnet] = node.getFirstChild()
								.getNodeValue().trim();
					} else if (nodeName.equalsIgnoreCase("dcode")) {
						dDetail[kName_Dcode] = node.getFirstChild()
								.getNodeValue().trim();
					} else if (nodeName.equalsIgnoreCase("caddress")) {
						dDetail[kName_Caddress] = node.getFirstChild()
								.getNodeValue().trim();
					} else if (nodeName.equalsIgnoreCase("eaddress")) {
						dDetail[kName_Eaddress] = node.getFirstChild()
								.getNodeValue().trim();
					} else if (nodeName.equalsIgnoreCase("tel")) {
						dDetail[kName_Tel] = node.getFirstChild().getNodeValue()
								.trim();
					} else if (nodeName.equalsIgnoreCase("fax")) {
						dDetail[kName_Fax] = node.getFirstChild().getNodeValue()
								.trim();
					} else if (nodeName.equalsIgnoreCase("email")) {
						dDetail[kName_Email] = node.getFirstChild()
								.getNodeValue().trim();
					} else if (nodeName.equalsIgnoreCase("website")) {
						dDetail[kName_Website] = node.getFirstChild()
								.getNodeValue().trim();
					}
				}
			}
			// Replaces missing fields with "", so onPostExecute and the set*TextView helpers can
			// call length() without null checks.
			for (int i = 0; i < detailFieldCount; i++) {
				if (dDetail[i] == null) {
					dDetail[i] = "";
				}
			}
			flag = true;
		} catch (Exception e) {
			// The error is only printed, and the caller sees false.
			System.out.println("XML Pasing Excpetion = " + e);
		}
		return flag;
	}

	/**
	 * The String result picks the branch in onPostExecute: "XMLERROR" when downloadXML failed,
	 * "COMPLETE" otherwise.
	 */
	protected class InitTask extends AsyncTask<Context, Integer, String> {
		// update the UI from Worker Thread
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		// fires if the thread get canceled
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected String doInBackground(Context... params) {
			if (!downloadXML()) {
				return "XMLERROR";
			}
			return "COMPLETE";
		}

		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// Returns before any dDetail access, because after a failure the array may be null or
			// hold null slots.
			if (result == "XMLERROR") {
				Dialog.connectionFailed(activity);
				SchoolDetail.this.findViewById(R.id.layoutLoading).setVisibility(View.GONE);
				SchoolDetail.this.findViewById(R.id.layoutNoRecord).setVisibility(View.VISIBLE);
				return;
			}

			// Shows the name in the current language on the first header line and the other
			// language's name on the second. An empty name leaves the header blank, while detail
			// fields fall back to "--".
			if (Language.getLocale(activity).equals(Locale.ENGLISH)) {
				setHeaderTextView(R.id.textHeaderLine1, dDetail[kName_Ename],
						"");
				setHeaderTextView(R.id.textHeaderLine2, dDetail[kName_Cname],
						"");
				setDetailTextViewMultiLine(R.id.textCaddress, dDetail[kName_Eaddress],
						"--");
				setDetailTextViewMultiLine(R.id.textEaddress, dDetail[kName_Caddress],
						"--");
			} else {
				setHeaderTextView(R.id.textHeaderLine1, dDetail[kName_Cname],
						"");
				setHeaderTextView(R.id.textHeaderLine2, dDetail[kName_Ename],
						"");
				setDetailTextViewMultiLine(R.id.textCaddress, dDetail[kName_Caddress],
						"--");
				setDetailTextViewMultiLine(R.id.textEaddress, dDetail[kName_Eaddress],
						"--");
			}
			setDetailTextView(R.id.textType, dDetail[kName_Type], "--");
			setDetailTextView(R.id.textSchoolsession,
					dDetail[kName_Schoolsession], "--");
			setDetailTextView(R.id.textSchooltype, dDetail[kName_Schooltype],
					"--");
			setDetailTextView(R.id.textFinancetype, dDetail[kName_Financetype],
					"--");
			setDetailTextView(R.id.textReligion, dDetail[kName_Religion], "--");
			setDetailTextView(R.id.textSchoolnet, dDetail[kName_Schoolnet], "--");
			setDetailTextView(R.id.textDcode, dDetail[kName_Dcode], "--");
			setDetailTextView(R.id.textTel, dDetail[kName_Tel], "--");
			setDetailTextView(R.id.textFax, dDetail[kName_Fax], "--");
			setDetailTextView(R.id.textEmail, dDetail[kName_Email], "--");
			setDetailTextView(R.id.textWebsite, dDetail[kName_Website], "--");

			// Listeners are set only for non-empty values, so tapping an empty phone, email or
			// website row does nothing.
			if (dDetail[kName_Tel].length() > 0) {
				SchoolDetail.this.findViewById(R.id.tablerowTel)
						.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								AlertDialog.Builder builder = new AlertDialog.Builder(
										SchoolDetail.this);

								if (Language.getLang(activity) == "en") {
									builder.setTitle(Language.MyLocalizedString(
											activity, R.string.Call)
											+ " "
											+ dDetail[kName_Ename]
											+ "?");
								} else {
									builder.setTitle(Language.MyLocalizedString(
											activity, R.string.Call)
											+ " "
											+ dDetail[kName_Cname]
											+ "?");
								}
								// The negative button is labelled OK and dials through call(). The
								// positive button is labelled Cancel, and its null listener just
								// dismisses the dialog.
								builder.setNegativeButton(Language
										.MyLocalizedString(activity,
												R.string.OK),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int item) {
												call();
											}
										});
								builder.setPositiveButton(Language
										.MyLocalizedString(activity,
												R.string.Cancel), null);
								builder.create().show();
							}
						});
			}

			if (dDetail[kName_Email].length() > 0) {
				SchoolDetail.this.findViewById(R.id.tablerowEmail)
						.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								String[] email = { dDetail[kName_Email] };
								email(email);
							}
						});
			}

			if (dDetail[kName_Website].length() > 0) {
				SchoolDetail.this.findViewById(R.id.tablerowWebsite)
						.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								openUrl(dDetail[kName_Website]);
							}
						});
			}

			// A response that parsed but had no <item> gives lastCount 0 and shows the no-record
			// layout instead of the details.
			SchoolDetail.this.findViewById(R.id.layoutLoading).setVisibility(View.GONE);
			if (lastCount == 0) {
				SchoolDetail.this.findViewById(R.id.layoutNoRecord)
						.setVisibility(View.VISIBLE);
			} else {
				SchoolDetail.this.findViewById(R.id.layoutDetail).setVisibility(View.VISIBLE);
			}
		}
		
		/**
		 * This helper and the two below share the same logic: an empty newString shows padString
		 * instead. newString must be non-null, which the fill loop in downloadXML ensures.
		 */
		public void setHeaderTextView(int textViewID, String newString,
				String padString) {
			final TextView tv = (TextView) SchoolDetail.this
					.findViewById(textViewID);
			if (newString.length() == 0) {
				tv.setText(padString);
			} else {
				tv.setText(newString);
			}
		}

		public void setDetailTextViewMultiLine(int textViewID, String newString,
				String padString) {
			final TextView tv = (TextView) SchoolDetail.this
					.findViewById(textViewID);
			if (newString.length() == 0) {
				tv.setText(padString);
			} else {
				tv.setText(newString);
			}
		}

		public void setDetailTextView(int textViewID, String newString,
				String padString) {
			final TextView tv = (TextView) SchoolDetail.this
					.findViewById(textViewID);
			if (newString.length() == 0) {
				tv.setText(padString);
			} else {
				tv.setText(newString);
			}
		}

		/**
		 * The message/rfc822 type limits the chooser to mail apps. The subject and body are left
		 * empty for the user to fill in.
		 */
		private void email(String[] recipients) {
			Intent i = new Intent(android.content.Intent.ACTION_SEND);
			i.setType("message/rfc822");
			i.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
			i.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
			i.putExtra(android.content.Intent.EXTRA_TEXT, "");
			startActivity(Intent.createChooser(i, "Please select mail application"));
		}

		private void openUrl(String url) {
			// The website text is passed to ACTION_VIEW unchanged.
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(i);
		}
	}
}
