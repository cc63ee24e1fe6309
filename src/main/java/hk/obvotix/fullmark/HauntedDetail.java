/*
 * Fetches one record's detail as XML over HTTP on a background task and shows it on a detail
 * screen. onChangeLocale inflates the layout, reads the "ref" extra and starts InitTask. Its
 * doInBackground calls downloadXML, which fills the shared dDetail array and lastCount, then posts
 * a Runnable to the UI thread that copies dDetail into the text views. onPostExecute hides the
 * loading layout and shows the no-record layout or the detail layout depending on lastCount. The
 * layout must be set before the task runs, because the task looks up views by id.
 */
package hk.obvotix.fullmark;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HauntedDetail extends ABActivity {

	private Activity activity;
	private InitTask initTask;
	private String pRef;

	/**
	 * Size of dDetail; the kName_ constants below are its slot indices 0 through 10, so a new
	 * field needs both a new index and a larger count.
	 */
	final int detailFieldCount = 11;
	final int kName_Ref = 0;
	final int kName_Casedate = 1;
	final int kName_District = 2;
	final int kName_Building = 3;
	final int kName_Cbuilding = 4;
	final int kName_Street = 5;
	final int kName_Cstreet = 6;
	final int kName_Caddress = 7;
	final int kName_Eaddress = 8;
	final int kName_Floor = 9;
	final int kName_Remark = 10;

	/**
	 * Written by downloadXML and read by the UI Runnable; after a successful download every slot
	 * is non-null.
	 */
	private String[] dDetail;
	
	/**
	 * Number of item elements in the last response; it is 0 on failure or on an empty result, and
	 * 0 selects the no-record layout.
	 */
	int lastCount = 0;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onChangeLocale() {
		super.onChangeLocale();
		
        // Each call to this method inflates the layout again and starts a new download task.
        setContentView(R.layout.haunteddetail);
        
        TopBar.add(this, "Haunteddetail", Language.MyLocalizedString(this, R.string.Haunter_Detail));
        
        Bundle bundle = getIntent().getExtras();
        // The record key from the caller's extras is appended to the request query without
        // encoding.
        pRef = bundle.getString("ref");

        activity = this;
        initTask = new InitTask();
        initTask.execute(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}	

	public boolean downloadXML() {
		boolean ret = false;
		// Reset first, so an exception anywhere below leaves lastCount at 0.
		lastCount = 0;
		
		try {
			URL rssUrl = new URL("https://app.realty-feed.example/agent/rss/haunted_detail.php?"+Utils.getDeviceInfoUrl(activity)+"&ref="+pRef);
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Turns off external entity resolution where the parser supports it; an unsupported
			// feature is ignored and parsing goes on.
			try {
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException ignored) {
				// parser does not support these features
			}
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document dom = Utils.parse(db, rssUrl);
			dom.getDocumentElement().normalize();
			NodeList itemNodes = dom.getElementsByTagName("item");
			int itemLen = itemNodes.getLength();
			lastCount = itemLen;
			
            // One array serves the whole response: if several item elements arrive, later items
            // overwrite the same slots, so the last item that carries a field wins.
            dDetail = new String[detailFieldCount];

			for (int idx=0;idx<itemLen;idx++)
			{
				Node currentNode = itemNodes.item(idx);
				NodeList detailNodes = currentNode.getChildNodes();
				int detailNodesLen = detailNodes.getLength();
				
				for (int i=0;i<detailNodesLen;i++)
				{
					Node detNode = detailNodes.item(i);
					// Skips empty elements and the whitespace text nodes between elements, since
					// neither has a first child.
					if (detNode.getFirstChild() == null) continue;
					String detailNodeName = detNode.getNodeName();
					
					if (detailNodeName.equalsIgnoreCase("ref")) {
						dDetail[kName_Ref] = detNode.getFirstChild().getNodeValue().trim();
					}
					else if (detailNodeName.equalsIgnoreCase("casedate")) {
						dDetail[kName_Casedate] = detNode.getFirstChild().getNodeValue().trim();
					}
					else if (detailNodeName.equalsIgnoreCase("district")) {
						dDetail[kName_District] = detNode.getFirstChild().getNodeValue().trim();
					}
					else if (detailNodeName.equalsIgnoreCase("street")) {
						dDetail[kName_Street] = detNode.getFirstChild().getNodeValue().trim();
					}
					else if (detailNodeName.equalsIgnoreCase("cstreet")) {
						dDetail[kName_Cstreet] = detNode.getFirstChild().getNodeValue().trim();
					}
					else if (detailNodeName.equalsIgnoreCase("building")) {
						dDetail[kName_Building] = detNode.getFirstChild().getNodeValue().trim();
					}
					else if (detailNodeName.equalsIgnoreCase("cbuilding")) {
						dDetail[kName_Cbuilding] = detNode.getFirstChild().getNodeValue().trim();
					}
					else if (detailNodeName.equalsIgnoreCase("caddress")) {
						dDetail[kName_Caddress] = detNode.getFirstChild().getNodeValue().trim();
					}
					else if (detailNodeName.equalsIgnoreCase("eaddress")) {
						dDetail[kName_Eaddress] = detNode.getFirstChild().getNodeValue().trim();
					}
					else if (detailNodeName.equalsIgnoreCase("remark")) {
						dDetail[kName_Remark] = detNode.getFirstChild().getNodeValue().trim();
					}
				}
			}
			
			// Replaces missing fields with "" so the UI code can call length() without null
			// checks; for example, a response without cbuilding makes the first header fall back
			// to cstreet.
			for (int i=0;i<detailFieldCount;i++) {
				if (dDetail[i] == null) dDetail[i] = "";
			}
			
			ret = true;
		}
		catch (Exception e){
			// Any failure in URL building, network or parsing ends here, so the method returns
			// false with lastCount 0.
			System.out.println("XML Pasing Excpetion = " + e);
		}
		return ret;
	}
	
	
	protected class InitTask extends AsyncTask<Context, Integer, String> {
		
		@Override
		protected String doInBackground(Context... params) {			
			// Download haunted detail XML
			if (!downloadXML())
			{
				return "XMLERROR";
			}

			// doInBackground runs on a worker thread, so all view writes are posted to the main
			// thread.
			runOnUiThread(new Runnable() { public void run() {
				// The first header prefers cbuilding and falls back to cstreet; the second prefers
				// building and falls back to street, with "" as the last default.
				if (dDetail[kName_Cbuilding].length() != 0) {
					setHeaderTextView(R.id.textHeaderLine1, dDetail[kName_Cbuilding], "");
				} else {
					setHeaderTextView(R.id.textHeaderLine1, dDetail[kName_Cstreet], "");				
				}
			
				if (dDetail[kName_Building].length() != 0) {
					setHeaderTextView(R.id.textHeaderLine2, dDetail[kName_Building], "");
				} else {			
					setHeaderTextView(R.id.textHeaderLine2, dDetail[kName_Street], "");
				}

				setDetailTextView(R.id.textCasedate, dDetail[kName_Casedate], "--");
				setDetailTextView(R.id.textDistrict, dDetail[kName_District], "--");
				setDetailTextViewMultiLine(R.id.textCaddress, dDetail[kName_Caddress], "--");
				setDetailTextViewMultiLine(R.id.textEaddress, dDetail[kName_Eaddress], "--");
				setDetailTextViewMultiLine(R.id.textRemark, dDetail[kName_Remark], "--");
			} });

			return "COMPLETE";
		}

		/**
		 * Shows def_caption when caption is empty, then sizes the text against 280; the sizing is
		 * passed caption, not the default actually shown.
		 */
		public void setHeaderTextView(int resid, String caption, String def_caption) {
			TextView tmpTextView = (TextView) findViewById(resid);
			if (caption.length() == 0) {
				tmpTextView.setText(def_caption);
			} else {
				tmpTextView.setText(caption);
			}
			Utils.adjustTextSizeToFitPx(tmpTextView, 280.0f, caption);
		}

		/**
		 * Same empty-caption fallback, but this one adjusts the view width from 180 instead of
		 * fitting the text size.
		 */
		public void setDetailTextViewMultiLine(int resid, String caption, String def_caption) {
			TextView tmpTextView = (TextView) findViewById(resid);
			if (caption.length() == 0 ) {
				tmpTextView.setText(def_caption);
			} else {
				tmpTextView.setText(caption);
			}
			Utils.adjustTextWidth(tmpTextView, 180.0f);
		}

		public void setDetailTextView(int resid, String caption, String def_caption) {
			TextView tmpTextView = (TextView) findViewById(resid);
			if (caption.length() == 0) {
				tmpTextView.setText(def_caption);
			} else {
				tmpTextView.setText(caption);
			}
			Utils.adjustTextSizeToFitPx(tmpTextView, 180.0f, caption);
		}


		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			// On failure the connection dialog is shown, and the code still goes on to the
			// no-record layout, because downloadXML left lastCount at 0.
			if (result == "XMLERROR") {
				Dialog.connectionFailed(activity);
			}

			findViewById(R.id.layoutLoading).setVisibility(View.GONE);

			if (lastCount == 0 ) {
				findViewById(R.id.layoutNoRecord).setVisibility(View.VISIBLE);
			} else {						
				findViewById(R.id.layoutDetail).setVisibility(View.VISIBLE);
			}
		}
	}
}
