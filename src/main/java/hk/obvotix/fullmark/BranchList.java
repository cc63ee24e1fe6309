/*
 * Downloads a list of branches as XML on a background task, stores each item's fields in parallel
 * string lists, and shows them in a list whose rows display a localized name, phone, fax and
 * photo. When onChangeLocale runs, it sets the layout and starts InitTask. In InitTask,
 * doInBackground calls downloadXML, which fills the d* arrays and lastCount. Then onPostExecute
 * calls appendRecord to copy those arrays into the m* lists and builds ListAdapter over the row
 * indices. The m* lists grow together, so one position indexes every field of a branch, and
 * tapping a row passes all ten fields to BranchDetail.
 */
package hk.obvotix.fullmark;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BranchList extends ABListActivity {
	
	private Activity activity;
	/**
	 * Static, and set in InitTask.doInBackground; getView depends on it, which works because the
	 * adapter is only created afterwards in onPostExecute.
	 */
	private static LayoutInflater inflater = null;
	InitTask initTask;
	
	// Download XML data in the first time or new records are needed
	private String[] dRef;
	private String[] dPhoto;
	private String[] dCname;
	private String[] dEname;
	private String[] dCaddress;
	private String[] dEaddress;
	private String[] dTel;
	private String[] dFax;
	private String[] dEmail;
	private String[] dMap;
	
	// Records complied to display by the list adapter
	ArrayList<String> mRef = new ArrayList<String>();
	ArrayList<String> mPhoto = new ArrayList<String>();	
	ArrayList<String> mCname = new ArrayList<String>();
	ArrayList<String> mEname = new ArrayList<String>();
	ArrayList<String> mCaddress = new ArrayList<String>();
	ArrayList<String> mEaddress = new ArrayList<String>();
	ArrayList<String> mTel = new ArrayList<String>();
	ArrayList<String> mFax = new ArrayList<String>();
	ArrayList<String> mEmail = new ArrayList<String>();
	ArrayList<String> mMap = new ArrayList<String>();
	
	// variables for appending records
	int recordStart = 0;
	/**
	 * Page size passed to downloadXML; getPendingView compares lastCount against the same value
	 * 20.
	 */
	final int recordCount = 20;
	/**
	 * Item count of the most recent download: reset to 0 at the start of downloadXML and by
	 * cacheInBackground, then read by appendRecord, appendCachedData, getPendingView and
	 * onPostExecute.
	 */
	int lastCount = 0;

	private final ImageDownloader imageDownloader = new ImageDownloader();
	
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Rebuilds the screen for the current language (layout, then top bar title), then starts a
	 * fresh InitTask, so each locale change downloads the list again with the new Language.getLang
	 * value in the request.
	 */
	public void onChangeLocale() {
		super.onChangeLocale();
		setContentView(R.layout.branchlist);
		
		TopBar.add(this, "BranchList", Language.MyLocalizedString(this, R.string.Branch));
		
		imageDownloader.setMode(ImageDownloader.Mode.CORRECT);
		activity = this;
		
		initTask = new InitTask();
        initTask.execute(this);
	}
	
	/**
	 * The adapter is detached before the base teardown so the list view no longer references it.
	 */
	public void onDestroy() {
		setListAdapter(null);
		super.onDestroy();	
	}
	
	// Read in data to arrays
	public boolean downloadXML(int start, int count) {
		
		// Returns true only when fetching and parsing finish without an exception; any exception
		// is printed and leaves result false.
		boolean result = false;
			
		// Cleared first so that a failure before the items are counted leaves 0, which
		// onPostExecute shows as no records.
		lastCount = 0;
		
		// Read in result
		try {			
			URL url = new URL("https://app.listings.example/" + getResources().getString(R.string.app_agent_dir) + "/rss/branch2v.php?lang=" + Language.getLang(this) + "&" + Utils.getDeviceInfoUrl(this.activity));
		
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// do not expand entity references from the downloaded document
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();	
			Document doc = Utils.parse(db, url);
			doc.getDocumentElement().normalize();
			
			// Each item element is one branch; its child elements are matched by name ignoring
			// case, so both REF and ref fill dRef.
			NodeList nodeList = doc.getElementsByTagName("item");
			Node nodeFeature = null;
			
			lastCount = nodeList.getLength();
			
			// All ten arrays share length lastCount and index i, so slot i of each describes the
			// same branch; fields an item lacks stay null.
			dRef = new String[lastCount];
			dPhoto = new String[lastCount];
			dCname = new String[lastCount];
			dEname = new String[lastCount];
			dCaddress = new String[lastCount];
			dEaddress = new String[lastCount];
			dTel = new String[lastCount];
			dFax = new String[lastCount];
			dEmail = new String[lastCount];
			dMap = new String[lastCount];
			
			for (int i = 0; i < nodeList.getLength(); i++) {
		
				nodeFeature = nodeList.item(i);					
				NodeList nodes = nodeFeature.getChildNodes();
			      
				for (int j=0; j<nodes.getLength(); j++) {
					Node node = nodes.item(j);  
					// Skips children with no first child, such as whitespace text nodes and empty
					// elements like an empty fax tag, leaving that field null.
					if (node.getFirstChild() == null) continue;
					String nodeName = node.getNodeName();
					if (nodeName.equalsIgnoreCase("ref")) {			
						dRef[i] = node.getFirstChild().getNodeValue().trim();
					} else if (nodeName.equalsIgnoreCase("photo")) {	
						dPhoto[i] = node.getFirstChild().getNodeValue().trim();
					} else if (nodeName.equalsIgnoreCase("cname")) {	
						dCname[i] = node.getFirstChild().getNodeValue().trim();
					} else if (nodeName.equalsIgnoreCase("ename")) {	
						dEname[i] = node.getFirstChild().getNodeValue().trim();
					} else if (nodeName.equalsIgnoreCase("caddress")) {	
						dCaddress[i] = node.getFirstChild().getNodeValue().trim();
					} else if (nodeName.equalsIgnoreCase("eaddress")) {	
						dEaddress[i] = node.getFirstChild().getNodeValue().trim();
					} else if (nodeName.equalsIgnoreCase("tel")) {	
						dTel[i] = node.getFirstChild().getNodeValue().trim();
					} else if (nodeName.equalsIgnoreCase("fax")) {	
						dFax[i] = node.getFirstChild().getNodeValue().trim();
					} else if (nodeName.equalsIgnoreCase("email")) {	
						dEmail[i] = node.getFirstChild().getNodeValue().trim();
					} else if (nodeName.equalsIgnoreCase("map")) {	
						dMap[i] = node.getFirstChild().getNodeValue().trim();
					}			
				}
			}
			result = true;
		} catch(Exception e) { 
			System.out.println("XML Pasing Excpetion = " + e); 
		}
		
		return result;
	}

	// append downloaded features to arraylists
	public void appendRecord() {
		
		// Must follow a downloadXML that set lastCount, since it reads the d* arrays; nulls become
		// empty strings, so the length checks in getView never meet null. Example: copying a batch
		// of 20 onto 20 existing rows fills list positions 20 to 39 and moves recordStart from 20
		// to 40.
		for (int i = 0; i < lastCount; i++) {	
			if (dRef[i] != null) { mRef.add(dRef[i]); } else { mRef.add(""); }	
			if (dCname[i] != null) { mCname.add(dCname[i]); } else { mCname.add(""); }	
			if (dEname[i] != null) { mEname.add(dEname[i]); } else { mEname.add(""); }	
			if (dPhoto[i] != null) { mPhoto.add(dPhoto[i]); } else { mPhoto.add(""); }	
			if (dCaddress[i] != null) { mCaddress.add(dCaddress[i]); } else { mCaddress.add(""); }		
			if (dEaddress[i] != null) { mEaddress.add(dEaddress[i]); } else { mEaddress.add(""); }		
			if (dTel[i] != null) { mTel.add(dTel[i]); } else { mTel.add(""); }	
			if (dFax[i] != null) { mFax.add(dFax[i]); } else { mFax.add(""); }	
			if (dEmail[i] != null) { mEmail.add(dEmail[i]); } else { mEmail.add(""); }	
			if (dMap[i] != null) { mMap.add(dMap[i]); } else { mMap.add(""); }	
		}
		
		recordStart += lastCount;
		// The arrays are dropped after copying, so each download can be appended only once;
		// another call with lastCount above 0 would read null arrays.
		dRef = null;
		dPhoto = null;
		dCname = null;
		dEname = null;
		dCaddress = null;
		dEaddress = null;
		dTel = null;
		dFax = null;
		dEmail = null;
		dMap = null;
		
	}
	
	/**
	 * Wraps an ArrayAdapter of Integers that are only positions into the m* lists; positions past
	 * the wrapped count are handed on to EndlessAdapter.
	 */
	class ListAdapter extends EndlessAdapter {
		 
		ListAdapter(ArrayList<Integer> list) {
			super(new ArrayAdapter<Integer>(BranchList.this, R.layout.branchlistitem, R.id.textName, list));
		}
	
		/**
		 * Builds the trailing row from the item layout with its content hidden, showing the
		 * loading layout only when the last batch held exactly 20 items.
		 */
		protected View getPendingView(ViewGroup parent) {
			// set layoutLoading visible only
			View row = getLayoutInflater().inflate(R.layout.branchlistitem, parent, false);	
			row.findViewById(R.id.layoutListItem).setVisibility(View.GONE);
				
			if (lastCount == 20) {
				row.findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
			}
			
			return(row);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder = null;
						
			// Only positions backed by data are drawn here; any later position goes to the
			// superclass's pending row.
			if (position < getWrappedAdapter().getCount()) {
			
				// A recycled row reuses the ViewHolder kept in its tag, so the findViewById
				// lookups run once per inflated row.
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.branchlistitem, parent, false);			
					holder = new ViewHolder();
				
					holder.imagePhoto = (ImageView) convertView.findViewById(R.id.imagePhoto);
					holder.textName = (TextView) convertView.findViewById(R.id.textName);
					holder.textTel = (TextView) convertView.findViewById(R.id.textTel);
					holder.textFax = (TextView) convertView.findViewById(R.id.textFax);
				
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder)convertView.getTag();
				}
			
				// The English locale shows the ename field; every other locale shows the cname
				// field.
				if (Language.getLocale(activity).equals(Locale.ENGLISH)) {
					holder.textName.setText(mEname.get(position));
				} else {
					holder.textName.setText(mCname.get(position));
				}
				holder.textTel.setText(Language.MyLocalizedString(activity, R.string.Tel__CO) + " " + mTel.get(position));
			
				String fax = mFax.get(position);	
				// The Fax label is added only when a number exists, so an empty fax leaves a blank
				// line instead of a bare label.
				if (fax.length() > 0) {
					fax = Language.MyLocalizedString(activity, R.string.Fax__CO) + " " + fax;
				}
				holder.textFax.setText(fax);
		
				// An empty photo value, including one missing from the XML, shows the placeholder;
				// otherwise ImageDownloader loads the URL into the view.
				if (mPhoto.get(position).length() > 0) {
					imageDownloader.download(mPhoto.get(position), holder.imagePhoto);
				} else {
					holder.imagePhoto.setImageResource(R.drawable.placeholder);
				}
		
				if (Language.getLocale(activity).equals(Locale.ENGLISH)) {
					holder.textName.setText(mEname.get(position));
				} else {
					holder.textName.setText(mCname.get(position));
				}
			
				holder.textTel.setText(Language.MyLocalizedString(activity, R.string.Tel__CO) + " " + mTel.get(position));
			
				holder.textFax.setText(fax);
			
				return(convertView);
			}

		    return(super.getView(position, convertView, parent));
		}

	    /**
	     * Loads nothing: it sets lastCount to 0 and returns false, so appendCachedData, which
	     * checks lastCount, adds no rows.
	     */
	    @Override
	    protected boolean cacheInBackground() {		
	    	  	
	        // parse 0 rows, we are done
	    	lastCount = 0;
	    	
	    	return(false);
	    }
	    
	    @Override
	    protected void appendCachedData() {
	    	// Appends the records, then adds their indices after the existing ones; with 20 rows
	    	// and lastCount 5, indices 20 to 24 are added, matching the positions appendRecord
	    	// just filled.
	    	if (lastCount > 0) {
	    		@SuppressWarnings("unchecked")
	    		ArrayAdapter<Integer>a=(ArrayAdapter<Integer>)getWrappedAdapter();
	    		
	    		appendRecord();
	    		int start = a.getCount();
	    		for (int i=0; i<lastCount;i++) {		
	    			a.add(start+i);	    			
	    		}
	    	}
	    }
	}
	
	/**
	 * Runs the first download off the UI thread and builds the list when it finishes; the String
	 * result carries XMLERROR or COMPLETE back to the UI thread.
	 */
	protected class InitTask extends AsyncTask<Context, Integer, String> {
		@Override
		protected String doInBackground(Context... params) {
			// The inflater is fetched here, before onPostExecute creates the adapter whose getView
			// uses it.
			inflater = (LayoutInflater)activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			if (!downloadXML(recordStart,recordCount)) return "XMLERROR";
				
			return "COMPLETE";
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

		@Override protected void onPostExecute(String result) { 
			super.onPostExecute(result);
				
			// After the connection dialog the method carries on and still chooses between the
			// empty layout and the list from lastCount.
			if (result == "XMLERROR") {
				Dialog.connectionFailed(activity);
			}
			
			// hide layoutLoading
			findViewById(R.id.layoutLoading).setVisibility(View.GONE);
	    		
			// Zero items, from an empty feed or a failure before items were counted, shows the
			// no-record layout instead of the list.
			if (lastCount == 0) {
				// show noData
				findViewById(R.id.layoutNoRecord).setVisibility(View.VISIBLE);
			} else {
				// show listView
				ListView listView = (ListView)findViewById(android.R.id.list);
				listView.setVisibility(View.VISIBLE);
	    		
				// display ListAdapter
				ArrayList<Integer> inArray = new ArrayList<Integer> ();
		    	    
		    	// appendRecord runs before the indices are added, so the m* lists hold every
		    	// position the adapter asks for; a full first page gives indices 0 to 19.
		    	if (lastCount > 0) {    	
		    		appendRecord();
			    	for (int i=0; i<lastCount;i++) {
			    		inArray.add(i);
			    	}
		    	}
		    	    	
				setListAdapter(new ListAdapter(inArray));
		    		
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			    @Override
			    public void onItemClick(AdapterView<?> parent, final View view, int position,
			    	long id) {
			    	// A tap on the pending row gives a position past the data, which this check
			    	// ignores.
			    	if (position < mRef.size()) {
			    		Intent branchDetail = new Intent(BranchList.this, BranchDetail.class);
			    		Bundle extras = new Bundle();
			    		// Each field goes as a String extra under its XML tag name, with missing
			    		// fields as empty strings.
			    		extras.putString("ref", mRef.get(position));
			    		extras.putString("photo", mPhoto.get(position));
			    		extras.putString("cname", mCname.get(position));
			    		extras.putString("ename", mEname.get(position));
			    		extras.putString("caddress", mCaddress.get(position));
			    		extras.putString("eaddress", mEaddress.get(position));
			    		extras.putString("tel", mTel.get(position));
			    		extras.putString("fax", mFax.get(position));
			    		extras.putString("email", mEmail.get(position));
			    		extras.putString("map", mMap.get(position));
			    		branchDetail.putExtras(extras);
			    	
			    		startActivity(branchDetail);
			    	}
			    }
				});
			}
		}
	}  

	/**
	 * Holds one row's child views and is stored as the row's tag, so recycled rows skip the
	 * lookups.
	 */
	public static class ViewHolder {
		TextView textName;
		TextView textTel;
		TextView textFax;
		ImageView imagePhoto;		
	}
	
}
