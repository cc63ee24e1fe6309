/*
 * Shows a paged list of transaction search results downloaded as XML from a remote service, using
 * search criteria passed in the launching intent, and opens TranDetail with a row's ref and year
 * when that row is tapped. onChangeLocale reads the criteria and starts InitTask, which builds the
 * query string, downloads the first page into the d* arrays and, once finished, copies them into
 * the m* lists through appendRecord and installs ListAdapter. ListAdapter then fetches later pages
 * with downloadXML and appendRecord, starting at recordStart. The d* arrays hold only the latest
 * page and are cleared by appendRecord, so each appendRecord must follow a successful downloadXML;
 * the m* lists grow together and are read by list position.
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
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TranList extends ABListActivity {
	private Activity activity;
	/**
	 * Static and assigned in InitTask.doInBackground; getView inflates rows with it, so rows can
	 * only be built after that task has run.
	 */
	private static LayoutInflater inflater = null;
	InitTask initTask;
	/**
	 * Search criteria copied from the intent extras; createQueryString turns them into request
	 * parameters.
	 */
	private int searchInfoDistrict;
	private int searchInfoArea;
	private String searchInfoMonth, searchInfoYear, searchInfoUsage;
	private String searchInfoBuilding;
	private String queryString;
	/**
	 * Latest downloaded page only, indexed by position within that page; a slot stays null when
	 * its tag is missing or empty.
	 */
	private String[] dRef, dYear, dInput, dDistrict, dAddress, dGross, dFloor, dBlock_no, dPrice;
	/**
	 * Parallel lists with one entry per loaded row, all of equal length, so index n in each list
	 * describes list position n.
	 */
	ArrayList<String> mRef = new ArrayList<String>();
	ArrayList<String> mYear = new ArrayList<String>();
	ArrayList<String> mInput = new ArrayList<String>();
	ArrayList<String> mDistrict = new ArrayList<String>();
	ArrayList<String> mAddress = new ArrayList<String>();
	ArrayList<String> mFloor = new ArrayList<String>();
	ArrayList<String> mBlock_no = new ArrayList<String>();
	ArrayList<String> mGross = new ArrayList<String>();
	ArrayList<String> mPrice = new ArrayList<String>();
	
	/**
	 * Offset sent as the start parameter of the next request; appendRecord advances it.
	 */
	int recordStart = 0;
	/**
	 * Page size; getPendingView compares lastCount with it to decide whether to show the loading
	 * indicator.
	 */
	final int recordCount = 20;
	/**
	 * Row count of the most recent download; downloadXML resets it to zero before trying and on
	 * any failure.
	 */
	int lastCount = 0;
        
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
	}
	
	@Override
	public void onChangeLocale() {
		super.onChangeLocale();
		
		// Rebuilds the layout and starts a new download task each time the locale is applied.
		setContentView(R.layout.tranlist);
		
		// Add Custom Actionbar
		TopBar.add(this,"TranList",Language.MyLocalizedString(this, R.string.Search_Results));
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// The defaults 0 for district and area match no case in createQueryString, so no
			// filter is added for them; usage defaults to "R".
			searchInfoDistrict = extras.getInt("district", 0);
   			searchInfoUsage = extras.getString("usage", "R");
   			searchInfoBuilding = extras.getString("building");
			searchInfoArea = extras.getInt("area", 0);
			searchInfoYear = extras.getString("year", "");
			searchInfoMonth = extras.getString("month", "");
		}   
		
		activity = this;
		initTask = new InitTask();
		initTask.execute(this);
	}
	
    protected class InitTask extends AsyncTask <Context, Integer, String>
    {
		@Override
		protected String doInBackground(Context... params) {
	    	inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
	    	createQueryString();
	    	
		    // The first page is requested at the current recordStart with recordCount rows.
		    boolean downloadResult = downloadXML(recordStart, recordCount);
	    	
			if ( !downloadResult){
				return "XMLERROR";
			}
			
			return "COMPLETE";
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// After a failed download lastCount is zero, so besides the dialog the code below
			// shows the no-record layout.
			if ( result == "XMLERROR" ){
				Dialog.connectionFailed(activity);
			} 
			
			findViewById(R.id.layoutLoading).setVisibility(View.GONE);
			if ( lastCount == 0 ){
				findViewById(R.id.layoutNoRecord).setVisibility(View.VISIBLE);
			} else {
				ListView list = (ListView)findViewById(android.R.id.list);
				list.setVisibility(View.VISIBLE);
			
				// The wrapped adapter only holds the positions 0 to lastCount-1; getView takes the
				// text for each position from the m* lists.
				ArrayList<Integer> newItems = new ArrayList<Integer>();
				
				if (lastCount > 0) {
					appendRecord();
				
					for (int i=0; i<lastCount; i++)
						newItems.add(i);
				}
			
		        setListAdapter(new ListAdapter(newItems));
		        
		        list.setOnItemClickListener( new ListView.OnItemClickListener(){
		        	public void onItemClick(AdapterView<?> parent, View view, int index, long id){
		        		
		        		// Ignore clicks on rows without loaded data (e.g. the pending row)
		        		if (index < mRef.size()) {
		        		
			        		Intent intent = new Intent(TranList.this, TranDetail.class);
		
			        		Bundle bundle = new Bundle();
			        		bundle.putString("ref", mRef.get(index));
			        		bundle.putString("year", mYear.get(index));
			        		intent.putExtras(bundle);
		
			        		startActivity(intent);
		        		}
		        	}
		        });
			}
		}
		
    }
	
	/**
	 * Each parameter starts with '&' so the whole string can be appended after the agtcode
	 * parameter in the request URL. District values 1 to 7 each select one fixed code, so district
	 * 3 adds "&district=KNC"; -1 and any other value add nothing.
	 */
	public void createQueryString() {
		queryString = "";
		
		switch(searchInfoDistrict) {
		case -1:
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
		}		
   
		// An empty usage adds no usage parameter.
		if (!"".equals(searchInfoUsage)) {
			queryString += "&usage="+searchInfoUsage;
		}
		
		// The building name is URL-encoded as UTF-8, so "A B" is sent as "&bldg=A+B".
		if (searchInfoBuilding.length()>0) {
			String building = "";
			try {
				building += URLEncoder.encode(searchInfoBuilding,"UTF-8");
				queryString += "&bldg="+building;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}   
		
		// Each area choice adds a saleable range, so area 2 adds "&saleable1=500&saleable2=600";
		// choice 6 sets only a lower bound, and other values add no range.
		switch(searchInfoArea) {
		case -1:
			break;
		case 1:
			queryString += "&saleable1=1&saleable2=500";
			break;
		case 2:
			queryString += "&saleable1=500&saleable2=600";
			break;
		case 3:
			queryString += "&saleable1=600&saleable2=800";
			break;
		case 4:
			queryString += "&saleable1=800&saleable2=1000";
			break;
		case 5:
			queryString += "&saleable1=1000&saleable2=1500";
			break;
		case 6:
			queryString += "&saleable1=1500";
			break;
		}
   
		if (searchInfoYear.length()>0) {
			// split treats the localized Years text as a regular expression and only the text
			// before its first match is sent as yr.
			String[]  years=searchInfoYear.split(Language.MyLocalizedString(activity, R.string.Years));
			queryString += "&yr="+ years[0];
		} else {
			// With no year chosen, the current calendar year is sent, so a year parameter is
			// always present.
			Calendar date = Calendar.getInstance();
			date.setTime(new Date());
			int year = date.get(Calendar.YEAR);
			queryString += "&yr="+year;
		}
		// An empty month adds no mth parameter; otherwise the text before the localized Month text
		// is sent.
		if (searchInfoMonth.length()>0) {
			String[]  months=searchInfoMonth.split(Language.MyLocalizedString(activity, R.string.Month));
			queryString += "&mth="+ months[0];
		}
	}
	
	@Override
	public void onDestroy() {
		setListAdapter(null);
		super.onDestroy();
	}
	
    /**
     * Downloads one page of at most count rows starting at start, fills the d* arrays and sets
     * lastCount; returns false and leaves lastCount at zero on any exception.
     */
    public boolean downloadXML(int start, int count) {
    	lastCount = 0;

    	try {
        	// Get Data
    		URL url;
    		
    		Locale currentLocale = Language.getLocale(activity);    		
    		// The English locale uses a separate endpoint with no lang parameter; other locales
    		// pass Language.getLang.
    		if (currentLocale.equals(Locale.ENGLISH))
    			url = new URL("https://app.estate-data.example/agent/rss/tran_search_en.php?os=android&agtcode="+getResources().getString(R.string.app_agtcode)+queryString+"&start="+start+"&count="+count);
    		else
    			url = new URL("https://app.estate-data.example/agent/rss/tran_search.php?lang="+Language.getLang(activity)+"&os=android&agtcode="+getResources().getString(R.string.app_agtcode)+queryString+"&start="+start+"&count="+count);
    		
    		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();           
    		// Do not expand entity references from the downloaded document
    		dbf.setExpandEntityReferences(false);
    		DocumentBuilder db = dbf.newDocumentBuilder();   
    		Document doc = Utils.parse(db, url);
            // Merging adjacent text nodes lets getFirstChild below return a field's whole text.
            doc.getDocumentElement().normalize();

            NodeList nodeList = doc.getElementsByTagName("result");

            lastCount = nodeList.getLength();
            
            // create the array
            dRef = new String[lastCount];
            dYear = new String[lastCount];
            dInput = new String[lastCount];
            dDistrict = new String[lastCount];
            dAddress = new String[lastCount];
            dGross = new String[lastCount];
            dFloor = new String[lastCount];
            dBlock_no = new String[lastCount];
            dPrice = new String[lastCount];
            DecimalFormat df0 = new DecimalFormat("$#,##0");
            DecimalFormat df3 = new DecimalFormat("$#,##0.000");
            
            // Fill the arrays from each <result> block
            for (int i=0; i<nodeList.getLength(); i++) {
            	NodeList child = nodeList.item(i).getChildNodes();
            	
            	for (int j=0; j<child.getLength(); j++){
            		Node child_node = child.item(j);
            		// Empty elements are skipped, leaving that field null for appendRecord to fill
            		// with a placeholder.
            		if (child_node.getFirstChild() == null) continue;
            		String tagName = child_node.getNodeName();            		

            		// Tag names match without regard to case, unknown tags are ignored, and a
            		// repeated tag overwrites the earlier value.
            		if ( tagName.equalsIgnoreCase("ref") ) {
            			dRef[i] = child_node.getFirstChild().getNodeValue().trim();
            		} else if ( tagName.equalsIgnoreCase("year") ) {
            			dYear[i] = child_node.getFirstChild().getNodeValue().trim();
            		} else if ( tagName.equalsIgnoreCase("input") ) {
            			dInput[i] = child_node.getFirstChild().getNodeValue().trim();
            		} else if ( tagName.equalsIgnoreCase("district") ) {
            			dDistrict[i] = child_node.getFirstChild().getNodeValue().trim();
            		} else if ( tagName.equalsIgnoreCase("address") ) {
            			dAddress[i] = child_node.getFirstChild().getNodeValue().trim();
            		} else if ( tagName.equalsIgnoreCase("prhgarden") ) {
            			// The prhgarden value is stored as the gross field with the localized
            			// square-feet suffix.
            			dGross[i] = child_node.getFirstChild().getNodeValue().trim()+" "+Language.MyLocalizedString(activity, R.string.sq_ft);
            		} else if ( tagName.equalsIgnoreCase("price") ) {
            			// The number is scaled by one hundredth and shown with three decimals, so
            			// "1234" becomes "$12.340 M". Text that is not a number throws, which
            			// fails the whole page.
            			Double price = Double.parseDouble(child_node.getFirstChild().getNodeValue().trim()) * 0.01;
            			dPrice[i] = df3.format(price) + " M";
            		} else if ( tagName.equalsIgnoreCase("floor") ) {
            			dFloor[i] = child_node.getFirstChild().getNodeValue().trim();
            		} else if ( tagName.equalsIgnoreCase("block_no") ) {
            			dBlock_no[i] = child_node.getFirstChild().getNodeValue().trim();
            		}
            	}
            }
            
            return true;
         } catch (Exception e) {
        	 System.out.println("XML Pasing Excpetion = " + e);
        	 lastCount = 0;
         }
        
         return false;
    }

    /**
     * Copies the latest page into the m* lists, adding a placeholder for each null field so that
     * every list gains exactly lastCount entries and stays aligned with list positions.
     */
    public void appendRecord() {
    	for (int i=0; i<lastCount; i++) {
    		if (dRef[i] != null) 
    			mRef.add(dRef[i]); 
			else 
				mRef.add("");
			
			if (dYear[i] != null) 
				mYear.add(dYear[i]);
			else 
				mYear.add("");
			
			if (dDistrict[i] != null) 
				mDistrict.add(dDistrict[i]);
			else 
				mDistrict.add("");
			
			if (dAddress[i] != null) 
				mAddress.add(dAddress[i]);
			else 
				mAddress.add("--");
			
			// The localized label is prefixed here, while floor and unit get a label even when the
			// value is missing.
			if (dGross[i] != null) 
				mGross.add(Language.MyLocalizedString(activity, R.string.SA__CO)+dGross[i]);
			else 
				mGross.add("");
			
			if (dPrice[i] != null) 
				mPrice.add(dPrice[i]);
			else 
				mPrice.add("--");

			if (dFloor[i] != null) 
				mFloor.add(Language.MyLocalizedString(activity, R.string.Floor__CO)+" "+dFloor[i]);
			else
				mFloor.add(Language.MyLocalizedString(activity, R.string.Floor__CO)+" --");

			if (dBlock_no[i] != null) 
				mBlock_no.add(Language.MyLocalizedString(activity, R.string.Unit__CO)+" "+dBlock_no[i]);
			else
				mBlock_no.add(Language.MyLocalizedString(activity, R.string.Unit__CO)+" --");
			
			if (dInput[i] != null) 
				mInput.add(dInput[i]);
			else
				mInput.add("");
		}
    	
    	// After a page of 20 rows starting at 0, the next request starts at 20.
    	recordStart += lastCount;
    	
    	// Release the downloaded arrays
    	dRef = null;
    	dYear = null;
    	dDistrict = null;
    	dAddress = null;
    	dGross = null;
    	dPrice = null;
    	dFloor = null;
    	dBlock_no = null;
    	dInput = null;
    }
	
    /**
     * Wraps an ArrayAdapter of row positions; the text of each row comes from the m* lists.
     */
    class ListAdapter extends EndlessAdapter {
		ListAdapter(ArrayList<Integer> list) {
            super(new ArrayAdapter(TranList.this, R.layout.tranlistitem, R.id.textAddress, list));
        }     

		@Override
		protected View getPendingView(ViewGroup parent) {
        	// The pending row hides the item content and shows the loading indicator only when the
        	// last page was full, since a shorter page suggests no more rows remain.
        	View row=getLayoutInflater().inflate(R.layout.tranlistitem, null); 
        	row.findViewById(R.id.layoutListItem).setVisibility(View.GONE);

			if (lastCount == recordCount)
        		row.findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
     
        	return(row);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Positions past the loaded rows are left to the base class, which supplies the
			// pending row.
			if (position < getWrappedAdapter().getCount()) {
				 ViewHolder holder;
				 if (convertView == null) {
					 convertView = inflater.inflate(R.layout.tranlistitem, null);

					 holder = new ViewHolder();
				     holder.textInput = (TextView) convertView.findViewById(R.id.textInput);
				     holder.textAddress = (TextView) convertView.findViewById(R.id.textAddress);
				     holder.textFloor = (TextView) convertView.findViewById(R.id.textFloor);
				     holder.textBlock_no = (TextView) convertView.findViewById(R.id.textBlock_no);
				    			     
				     holder.textGross = (TextView) convertView.findViewById(R.id.textGross);
				     holder.textPrice = (TextView) convertView.findViewById(R.id.textPrice);
				     
				     // The holder is stored on the row so a recycled view skips the findViewById
				     // lookups.
				     convertView.setTag(holder);

				 } else {
					 holder = (ViewHolder) convertView.getTag();
				 }

				 // Update the convertView with new data
				 holder.textInput.setText(mInput.get(position));
				 holder.textAddress.setText(mAddress.get(position));
				 holder.textFloor.setText(mFloor.get(position));
				 holder.textBlock_no.setText(mBlock_no.get(position));
				    			     
				 holder.textGross.setText(mGross.get(position));
				 holder.textPrice.setText(mPrice.get(position));
				 
				 return(convertView);
			} else {
				return super.getView(position, convertView, parent);
			}
		}

		@Override
		protected boolean cacheInBackground() {
		    downloadXML(recordStart, recordCount);
			return(lastCount>0);
		}
		
		@Override
		protected void appendCachedData() {
			// New positions continue from the current count, so 20 loaded rows and 20 new ones add
			// positions 20 to 39.
			if (lastCount > 0) {
				 ArrayAdapter<Integer> mListAdapter = (ArrayAdapter<Integer>)getWrappedAdapter();
				 appendRecord();
				 int count = mListAdapter.getCount();  
			
				 for (int i=0; i<lastCount; i++) {
					 mListAdapter.add(count + i);
				 }
			}
		}
	}

    /**
     * Holds the text views of one recycled row.
     */
    static public class ViewHolder {
    	TextView textInput;
    	TextView textAddress;
    	TextView textFloor;
    	TextView textBlock_no;
    	TextView textGross;
    	TextView textPrice;
    }
}
