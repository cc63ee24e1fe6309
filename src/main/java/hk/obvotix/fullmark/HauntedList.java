/*
 * Runs a paged search over a remote XML feed and shows the results in an endless list.
 * onChangeLocale reads the district index and building text from the extras and starts InitTask.
 * InitTask builds queryString and downloads the first page of recordCount rows into the d* arrays.
 * appendRecord moves each page from the d* arrays into the m* lists that the adapter reads, and
 * advances recordStart. ListAdapter fetches further pages through cacheInBackground and
 * appendCachedData when the adapter asks for more. Tapping a row opens HauntedDetail with that
 * row's ref.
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
import android.widget.ListView;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HauntedList extends ABListActivity {
	
	private Activity activity;
	private InitTask initTask;
	/**
	 * Static; set on the worker thread in doInBackground and used by getView to inflate rows.
	 */
	private static LayoutInflater inflater = null;
	
	/**
	 * Spinner position from the search screen; 0 adds no district filter.
	 */
	private int searchInfoDistrict;
	private String searchInfoBuilding;
	private String queryString;
	
	/**
	 * Rows from all loaded pages; index i in each list describes the same row, and a list position
	 * equals that index.
	 */
	ArrayList<String> mRef = new ArrayList<String>();
	ArrayList<String> mCasedate = new ArrayList<String>();
	ArrayList<String> mDistrict = new ArrayList<String>();
	ArrayList<String> mAddress = new ArrayList<String>();
	ArrayList<String> mFloor = new ArrayList<String>();
	ArrayList<String> mRemark = new ArrayList<String>();
	
	/**
	 * Current page only; sized to the page's result count and cleared by appendRecord.
	 */
	private String[] dRef;
	private String[] dCasedate;
	private String[] dDistrict;
	private String[] dAddress;
	private String[] dFloor;
	private String[] dRemark;
	
	/**
	 * Offset of the next page to request; recordCount is the page size, and lastCount is the size
	 * of the latest page.
	 */
	int recordStart = 0;
	final int recordCount = 20;
	int lastCount = 0;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onChangeLocale() {
		super.onChangeLocale();
		
        setContentView(R.layout.hauntedlist);
        
        TopBar.add(this, "HauntedList", Language.MyLocalizedString(this, R.string.Search_Results));
        
        activity = this;
        
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
        	searchInfoDistrict = bundle.getInt("district", 0);
        	searchInfoBuilding = bundle.getString("building");
        }
		
        initTask = new InitTask();
        initTask.execute(this);
	}
	
	public void createQueryString() {
		// Rebuilt on each call; district positions 1 to 7 map to fixed codes, while 0, -1 and any
		// other value add nothing.
		queryString = "";

		switch (searchInfoDistrict) {
		case 0:
		default:
			break;
		case 1:
			queryString += "&district=KWT";
			break;
		case 2:
			queryString += "&district=KDH";
			break;
		case 3:
			queryString += "&district=KNC";
			break;
		case 4:
			queryString += "&district=KSP";
			break;
		case 5:
			queryString += "&district=KWH";
			break;
		case 6:
			queryString += "&district=KKB";
			break;
		case 7:
			queryString += "&district=KKC";
			break;
		case -1:
			break;
		}
		
		// The building text is URL-encoded as UTF-8 before it is appended; an empty string adds no
		// bldg parameter.
		if (searchInfoBuilding.length() > 0) {
			try {
				String tmpString = URLEncoder.encode(searchInfoBuilding, "UTF-8");
				queryString += "&bldg="+tmpString;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}	

	public boolean downloadXML(int start, int count) {
		boolean ret = false;
		// Reset first, so a failed request reports an empty page.
		lastCount = 0;
		
		try {
			// Example: with start 20 and count 20 the query ends in "&start=20&count=20", which
			// asks for the second page.
			URL rssUrl = new URL("https://app.realty-feed.example/agent/rss/haunted_search.php?"+"os=android"+
					"&agtcode="+getResources().getString(R.string.app_agtcode)+queryString+"&start="+start+"&count="+count);
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			try {
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException ignored) {
				// parser does not support these features
			}
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document dom = Utils.parse(db, rssUrl);
			dom.getDocumentElement().normalize();
			NodeList itemNodes = dom.getElementsByTagName("result");
			int itemLen = itemNodes.getLength();
			lastCount = itemLen;

			// Reallocated on each call to fit this page; a field missing from a result stays null,
			// and appendRecord puts a default in its place.
			dRef = new String[lastCount];
			dCasedate = new String[lastCount];
			dDistrict = new String[lastCount];
			dAddress = new String[lastCount];
			dFloor = new String[lastCount];
			dRemark = new String[lastCount];
			
			for (int idx=0;idx<itemLen;idx++)
			{
				Node currentNode = itemNodes.item(idx);
				NodeList detailNodes = currentNode.getChildNodes();
				int detailNodesLen = detailNodes.getLength();
				
				for (int i=0;i<detailNodesLen;i++)
				{
					Node detNode = detailNodes.item(i);
					// Skips empty elements and whitespace text nodes, which have no first child.
					if (detNode.getFirstChild() == null) continue;
					String detailNodeName = detNode.getNodeName();
					
					if (detailNodeName.equalsIgnoreCase("ref")) {
						dRef[idx] = detNode.getFirstChild().getNodeValue().trim();
					}
					else if (detailNodeName.equalsIgnoreCase("casedate")) {
						dCasedate[idx] = detNode.getFirstChild().getNodeValue().trim();
					}
					else if (detailNodeName.equalsIgnoreCase("district")) {
						dDistrict[idx] = detNode.getFirstChild().getNodeValue().trim();
					}
					else if (detailNodeName.equalsIgnoreCase("address")) {
						dAddress[idx] = detNode.getFirstChild().getNodeValue().trim();
					}
					else if (detailNodeName.equalsIgnoreCase("floor")) {
						dFloor[idx] = detNode.getFirstChild().getNodeValue().trim();
					}
					else if (detailNodeName.equalsIgnoreCase("remark")) {
						dRemark[idx] = detNode.getFirstChild().getNodeValue().trim();
					}
				}
			}
			
			ret = true;
		}
		catch (Exception e){
			System.out.println("XML Pasing Excpetion = " + e);
		}
		return ret;
	}
	
	protected class InitTask extends AsyncTask<Context, Integer, String> {
		
		@Override
		protected String doInBackground(Context... params) {
			// Set here, before the adapter exists, so it is ready for the first getView call.
			inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			createQueryString();

			// Download first page of search results
			if (!downloadXML(recordStart, recordCount))
			{
				return "XMLERROR";
			}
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

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			if (result == "XMLERROR") {
				Dialog.connectionFailed(activity);
			}

			findViewById(R.id.layoutLoading).setVisibility(View.GONE);
			// lastCount 0 covers both an empty result and a failed download, so the error dialog
			// is followed by the no-record layout.
			if (lastCount == 0) {
				findViewById(R.id.layoutNoRecord).setVisibility(View.VISIBLE);
			} else {
				ListView listView = (ListView) findViewById(android.R.id.list);
				listView.setVisibility(View.VISIBLE);
				
		        ArrayList<Integer> positions = new ArrayList<Integer>();
		        // appendRecord runs first so the m* lists hold the page; positions 0 to
		        // lastCount-1 then index those rows, since the lists start empty.
		        if (lastCount > 0) {
		        	appendRecord();
		        	for (int i=0;i<lastCount;i++) {
		        		positions.add(i);
		        	}
		        }
		        
				listView.setAdapter(new ListAdapter(positions));
				
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView, View view, int index, long arg3) {
				        // Taps at or beyond the loaded rows, such as on the pending row, are
				        // ignored by this bound check.
				        if (index < mRef.size()){
							Intent intent = new Intent(HauntedList.this, HauntedDetail.class);
					        Bundle bundle = new Bundle();
					        bundle.putString("ref", mRef.get(index));
					        intent.putExtras(bundle);					        
					        startActivity(intent);					        
				        }
					}
				});
			}
		}
	}
	
	public void appendRecord() {
		// Null fields get a placeholder: "" for ref and district and "--" for the others; floor
		// always carries a fixed label prefix.
		for (int i=0;i<lastCount;i++) {
			if (dRef[i] != null) {
				mRef.add(dRef[i]);
			} else {
				mRef.add("");
			}

			if (dCasedate[i] != null) {
				mCasedate.add(dCasedate[i]);
			} else {
				mCasedate.add("--");
			}

			if (dDistrict[i] != null) {
				mDistrict.add(dDistrict[i]);
			} else {
				mDistrict.add("");
			}
			
			if (dAddress[i] != null) {
				mAddress.add(dAddress[i]);
			} else {
				mAddress.add("--");
			}
			
			if (dFloor[i] != null) {
				mFloor.add("層數: " + dFloor[i]);
			} else {
				mFloor.add("層數: --");
			}
 
			if (dRemark[i] != null) {
				mRemark.add(dRemark[i]);
			} else {
				mRemark.add("--");
			}
		}
		// Example: after a first page of 20 rows recordStart goes from 0 to 20, so the next
		// request asks for start=20.
		recordStart += lastCount;

		// The page arrays are dropped, so appendRecord must run exactly once after each successful
		// downloadXML.
		dRef = null;
		dCasedate = null;
		dDistrict = null;
		dAddress = null;
		dFloor = null;
		dRemark = null;
	}

	class ListAdapter extends EndlessAdapter {

		ListAdapter(ArrayList<Integer> positions) {
			// The wrapped adapter holds only integer positions; getView reads the row text from
			// the m* lists, so every integer must be a valid index into them.
			super(new ArrayAdapter<Integer>(HauntedList.this, R.layout.hauntedlistitem, R.id.textAddress, positions));
		}

		@Override
		protected View getPendingView(ViewGroup parent) {
			View row = getLayoutInflater().inflate(R.layout.hauntedlistitem, parent, false);

			row.findViewById(R.id.layoutListItem).setVisibility(View.GONE);
			if (lastCount == recordCount) {
				row.findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
			}
			
			return (row);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
	        View viewRow = null;
	        // Positions below the wrapped count are data rows; any position past them is the
	        // pending row, which the superclass supplies.
	        if (position < getWrappedAdapter().getCount()) {        	
	            ViewHolder viewHolder = null;
	            if (convertView == null){
	            	viewHolder = new ViewHolder();

	            	convertView = inflater.inflate(R.layout.hauntedlistitem, parent, false);
	        		
	            	viewHolder.textCasedate = (TextView) convertView.findViewById(R.id.textCasedate);
	            	viewHolder.textAddress = (TextView) convertView.findViewById(R.id.textAddress);
	            	viewHolder.textFloor = (TextView) convertView.findViewById(R.id.textFloor);
	            	viewHolder.textRemark = (TextView) convertView.findViewById(R.id.textRemark);
	            	
	    	    	// The remark width is the screen width minus 140 density-scaled pixels: on a
	    	    	// 1080 px screen at density 3.0, 1080 - 420 = 660. It is set only when a row
	    	    	// is first inflated, and recycled rows keep it.
	    	    	float scale = activity.getResources().getDisplayMetrics().density;
	    	    	int screenWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
	    	    	float remarkWidth = screenWidth - 140 * scale;
	    	    	
	    	    	viewHolder.textRemark.setWidth((int) remarkWidth);

	            	convertView.setTag(viewHolder);
	            } else{
	            	viewHolder = (ViewHolder) convertView.getTag();
	            }
	            
	            viewHolder.textCasedate.setText(mCasedate.get(position));
	            viewHolder.textAddress.setText(mAddress.get(position));
	            viewHolder.textFloor.setText(mFloor.get(position));
	            viewHolder.textRemark.setText(mRemark.get(position));

	        	Utils.adjustTextSizeToFit(viewHolder.textAddress, 180.0f, 18, mAddress.get(position));
	        	Utils.adjustTextSizeToFit(viewHolder.textFloor, 100.0f, 15, mFloor.get(position));
	            
	            viewRow = convertView;
	        } else {
	        	viewRow = super.getView(position, convertView, parent);
	        }
	        
	        return (viewRow); 
	    }
		
		
		@Override
		protected boolean cacheInBackground() {
			// downloadXML's return value is ignored; a failed or empty page leaves lastCount at 0,
			// so this returns false and paging stops.
			downloadXML(recordStart, recordCount);
			
			return (lastCount > 0);
		}

		@Override
		protected void appendCachedData() {
	        // Runs after cacheInBackground: it moves the page into the m* lists, then adds the
	        // matching positions. Example: with 20 rows loaded and a new page of 20, positions 20
	        // to 39 are added.
	        if (lastCount > 0) {
	        	ArrayAdapter<Integer> arrayAdapter = (ArrayAdapter<Integer>) getWrappedAdapter();
	        	appendRecord();
	        	int initial = arrayAdapter.getCount();
	        	for (int i=0;i<lastCount;i++) {
	        		arrayAdapter.add(initial+i);
	        	}
	    	}
		}		
	}
	/**
	 * Holds a row's text views in the row's tag so that recycled rows skip findViewById.
	 */
	public static class ViewHolder {
		 
	     public TextView textCasedate;
	     public TextView textAddress;
	     public TextView textFloor;
	     public TextView textRemark;
	}	
}
