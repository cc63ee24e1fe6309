/*
 * Shows a paged list of school names for the district code passed in the intent, filtered by the
 * school type picked in a segmented radio group. onChangeLocale builds the screen, picks the first
 * type and starts an InitTask that downloads the first page off the UI thread. downloadXML fills
 * the temporary arrays dSno/dName and lastCount; appendRecord then moves them into mSno/mName and
 * advances recordStart, so a download must come before each append. ListAdapter fetches later
 * pages through cacheInBackground and appendCachedData. Changing the type clears this state and
 * restarts the task, and tapping a row opens SchoolDetail with that row's sno.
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
import android.widget.RadioGroup;
import android.widget.TextView;

import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SchoolList extends ABListActivity implements RadioGroup.OnCheckedChangeListener {
	
	/**
	 * District code read from the "dcode" extra; it is sent unchanged as the dcode query parameter
	 * and also decides the first school type.
	 */
	private String pDcode;
	
	/**
	 * These type codes are what downloadXML sends as the type parameter and what the switch below
	 * maps to a segment button.
	 */
	private final int SCHOOLTYPE_KINDERGARTEN=1;
	private final int SCHOOLTYPE_PRIMARY=2;
	private final int SCHOOLTYPE_SECONDARY=3;
	
	/**
	 * Rows of the most recent page only, filled by downloadXML on a background thread; unset
	 * elements stay null until appendRecord copies them and drops the arrays.
	 */
	private String[] dSno;
	private String[] dName;
	
    /**
     * Accumulated rows for every page shown so far; a list position is an index into both lists,
     * so they must stay the same length.
     */
    ArrayList<String> mSno = new ArrayList<>();
    ArrayList<String> mName = new ArrayList<>();
    
    /**
     * Offset of the next page to request; with a page size of 20 the first request starts at 0,
     * the second at 20, and so on.
     */
    int recordStart = 0;
    final int recordCount = 20;
    
    /**
     * Number of result elements in the last download; 0 means an empty page or a failure before
     * parsing.
     */
    int lastCount =0;
    
    SegmentedRadioGroupColor segmentSchooltype;
    private boolean isReload = false;
    private int selectSchooltype;

    private Activity  activity;
	/**
	 * Static inflater set in doInBackground and used by ListAdapter.getView to build row views.
	 */
	private static LayoutInflater inflater = null;
	
    private InitTask initTask = null;
    
	@Override
	  public void onCreate(Bundle icicle) {
	    super.onCreate(icicle);
	  }
	
	@Override
    public void onChangeLocale() {
        super.onChangeLocale();
		
		setContentView(R.layout.schoollist);
	        
		TopBar.add(this, "ArtList", Language.MyLocalizedString(this, R.string.School_Network));
	        
		Bundle extras =getIntent().getExtras();
			if(extras!=null){
				pDcode = extras.getString("dcode");
		    }
		
		// Utils.isDigit decides the starting tab: primary when it accepts the district code,
		// kindergarten otherwise.
		if(Utils.isDigit(pDcode)){
			selectSchooltype = SCHOOLTYPE_PRIMARY;
		}
		else{
			selectSchooltype = SCHOOLTYPE_KINDERGARTEN;
		}

		segmentSchooltype = (SegmentedRadioGroupColor) findViewById(R.id.segmentSchooltype);
		// check() below fires onCheckedChanged, which returns early while isReload is still false
		// on the first pass, so the first selection does not start a second download.
		segmentSchooltype.setOnCheckedChangeListener(this);
		    
		switch(selectSchooltype){
			case SCHOOLTYPE_KINDERGARTEN:
				segmentSchooltype.check(R.id.btnKindergarten);
				break;
			case SCHOOLTYPE_PRIMARY:
				segmentSchooltype.check(R.id.btnPrimary);
				break;
			case SCHOOLTYPE_SECONDARY:
				segmentSchooltype.check(R.id.btnSecondary);
				break;
		}
		
		isReload = true;
		activity = this;
		// onChangeLocale can run again on the same instance, so any running task is cancelled
		// before a new one takes over.
		if (initTask != null) initTask.cancel(true);
		initTask = new InitTask();
	    initTask.execute(this);
	}
	
    public void onCheckedChanged(RadioGroup group, int checkedId) {
		 if(!isReload)
		    	return;
		 // RadioGroup reports -1 when the selection is cleared, which must not trigger a reload.
		 if (group != null && checkedId > -1) {
		        if (group == segmentSchooltype) {
		        	if(checkedId==R.id.btnKindergarten){
		        		selectSchooltype= SCHOOLTYPE_KINDERGARTEN;
		        	}else if(checkedId==R.id.btnPrimary){
		        		selectSchooltype= SCHOOLTYPE_PRIMARY;
		        	}else if(checkedId==R.id.btnSecondary){
		        		selectSchooltype= SCHOOLTYPE_SECONDARY;
		        	}
		        	reloadActivity();
		        }
		 }  
	}
    
    /**
     * Puts the screen back into its loading state and discards every row, the page offset and the
     * adapter before fetching page one of the newly chosen type.
     */
    private void reloadActivity(){
		findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
		findViewById(R.id.layoutNoRecord).setVisibility(View.GONE);
		findViewById(R.id.layoutList).setVisibility(View.GONE);
		
		mSno.clear();
		mName.clear(); 
		recordStart = 0;
		setListAdapter(null);
		// Relies on initTask having been set by onChangeLocale, which happens before any reload
		// can be requested.
		initTask.cancel(true);
	   	initTask = new InitTask();
	   	initTask.execute(this);
    }
    
    @Override
    public void onDestroy(){
    	this.setListAdapter(null);
    	super.onDestroy();
    }
   
    public static class ViewHolder {
    	public TextView  textName;
      }
    
   /**
    * Requests rows start to start+count-1 (for example start 20, count 20 gives rows 20–39) and
    * stores each result element's sno and name children, trimmed. Children with no first child are
    * skipped, so a missing field leaves that array slot null. lastCount is reset first, so a
    * failure before the results are read leaves it at 0. The method returns false after printing
    * any exception.
    */
   public boolean downloadXML(int start , int count){
		boolean isOk = true;
        lastCount = 0;
        try {
            String urlString = "https://app.property.hk/"+ getResources().getString(R.string.app_agent_dir) +"/rss/school_search.php?type=" + selectSchooltype + "&dcode=" + pDcode +"&lang="+ Language.getLang(this)+"&os=android&start="+String.valueOf(start)+"&count="+String.valueOf(count);
            
            URL urlInput = new URL(urlString);
            
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = Utils.parse(db, urlInput);
            doc.getDocumentElement().normalize();
            
            NodeList nodeListResults = doc.getElementsByTagName("result");
            
            int iCount = nodeListResults.getLength();
            
            lastCount = iCount;
         
            dSno = new String[iCount];
            dName = new String[iCount];
           
            for (int i = 0; i < iCount; i ++){
            	
            	 Node nodeResult = nodeListResults.item(i);
                 NodeList nodeListChild = nodeResult.getChildNodes();

                 for ( int j = 0; j < nodeListChild.getLength(); j++ ) {
                     Node node2 = nodeListChild.item(j);
                     if (node2.getFirstChild() == null) continue;
                     String nodeName = node2.getNodeName();

                     if (nodeName.equalsIgnoreCase("sno")){
                         dSno[i] = node2.getFirstChild().getNodeValue().trim();
                        
                    } else if (nodeName.equalsIgnoreCase("name")) {
                        dName[i] = node2.getFirstChild().getNodeValue().trim();
                       }
                     
                 }
              }	
           }
        catch (Exception e){
            System.out.println("XML Pasing Excpetion = " + e);
           isOk = false;
        }
        return isOk;
    }
   
   /**
    * Downloads the first page in the background, then on the UI thread chooses between the
    * no-record panel and the list and installs the endless adapter.
    */
   protected class InitTask extends AsyncTask<Context, Integer, String> {

		@Override
		protected String doInBackground(Context... params) {
			
			// Cached here for ListAdapter.getView, which has no other source for it.
			inflater = (LayoutInflater) SchoolList.this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// The returned marker is the only way onPostExecute learns that the download failed.
			if(!downloadXML(recordStart,recordCount)){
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
			
			
			// On failure the dialog is shown, and lastCount is normally 0, so the no-record panel
			// appears below it.
			if(result=="XMLERROR"){
				Dialog.connectionFailed(SchoolList.this.activity);
			}
			
			findViewById(R.id.layoutLoading).setVisibility(View.GONE);
            if(lastCount==0){
        		findViewById(R.id.layoutNoRecord).setVisibility(View.VISIBLE);
					
            }
            else{

                findViewById(R.id.layoutList).setVisibility(View.VISIBLE);
            final ListView lv1 = (ListView) findViewById(android.R.id.list);
                
                ArrayList<Integer> data = new ArrayList<Integer>();
               
                    
                    if(lastCount>0) {
                    	// Moves the page into mName/mSno before the adapter is built. The wrapped
                    	// adapter holds only the indices 0..lastCount-1, and getView looks each
                    	// name up in mName by position.
                    	appendRecord();	
                    	for (int i = 0; i < lastCount; i++) {
                            data.add(i);
                        }
                     }
                    
            setListAdapter(new ListAdapter(data));
                
                lv1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                	
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                  	
                    // The endless adapter can show an extra pending row past the last record; its
                    // position equals mSno.size(), so a tap on it is ignored.
                    if (position < mSno.size()) {
                      
                    	
   	                 Intent intent = new Intent(activity, SchoolDetail.class);
					 Bundle bundle = new Bundle();
					 bundle.putString("sno", mSno.get(position));
					 intent.putExtras(bundle);
					 startActivity(intent);
					
                    }
                }
                        
            });
            
          }
		}
	}
   
   /**
    * Wraps an ArrayAdapter of row indices; EndlessAdapter adds a trailing pending row and calls
    * cacheInBackground, then appendCachedData, to load the next page when that row is reached.
    */
   class ListAdapter extends EndlessAdapter {

	ListAdapter(ArrayList<Integer> list) {
			super(new ArrayAdapter<Integer>(SchoolList.this,
							 R.layout.schoollistitem, R.id.textName, list));
		}
		
			     
		@Override
	    protected View getPendingView(ViewGroup parent) {
			
			   // The pending row reuses the item layout with its content hidden. It shows a
			   // spinner only when the last page was full (20 of 20), since only then can more
			   // rows exist.
			   final View pendingView = SchoolList.this.getLayoutInflater().inflate(R.layout.schoollistitem, null);
	    
	           pendingView.findViewById(R.id.layoutListItem).setVisibility(View.GONE);
	            
	            if(lastCount==recordCount){
	            	pendingView.findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
	            }
			    return (pendingView);

		}

		 @Override
		    public View getView(int position, View convertView, ViewGroup parent) {
		        ViewHolder holder;
		        
		        // Positions below the wrapped count are real rows filled from mName; anything
		        // beyond is the pending row and is left to EndlessAdapter.
		        if(position < getWrappedAdapter().getCount()){
		        
		            if (convertView == null) {
		                convertView = inflater.inflate(R.layout.schoollistitem, null);
		                holder = new ViewHolder();
		                holder.textName = (TextView) convertView.findViewById(R.id.textName);
		                convertView.setTag(holder);
		            } else {
		                holder = (ViewHolder) convertView.getTag();
		            }
		            holder.textName.setText(mName.get(position));
		            Utils.adjustTextSizeToFit(holder.textName,280,20,mName.get(position));
		           
		            return (convertView);
		        }
		        else{
		        	 return super.getView(position, convertView, parent);
		         }
		    }
		 
		@Override
		protected boolean cacheInBackground() {
			// 用於在 Thread 中增加資料
			downloadXML(recordStart,recordCount);
			// The return value tells EndlessAdapter whether to keep fetching; an empty or failed
			// page ends the paging.
			return (lastCount>0);
		  }

		@SuppressWarnings("unchecked")
		@Override
		protected void appendCachedData() {

		 // After a type change a different adapter (or none) is installed, so a page that arrives
		 // late for this adapter is dropped rather than mixed into the new list.
		 if(lastCount>0 && getListView().getAdapter()==this) {
						
			ArrayAdapter<Integer> a = (ArrayAdapter<Integer>) getWrappedAdapter();
					
			appendRecord();
						
			// New indices continue from the current count, for example 20 existing rows and 20 new
			// ones add 20..39, matching the positions that appendRecord gives them in mName.
			int count = a.getCount();
							
			for (int i = 0; i < lastCount; i++) {
								
				a.add(count + i);
			 }
						
		   }
	      }
	 }
   
   /**
    * Called on the UI thread after each download. It replaces null fields with "" so both lists
    * grow by exactly lastCount and stay aligned, then advances recordStart by the same amount and
    * drops the page arrays.
    */
   public void appendRecord () 
   {
	
		for (int i = 0; i < lastCount; i++) 
		{
							
				if (dSno[i]!=null){
					mSno.add(dSno[i]);
				}
				else{
					mSno.add("");
				}
		   
					
					if (dName[i]!=null){
					mName.add(dName[i]);
					}
					else{
						mName.add("");
					}

	     }

			recordStart = recordStart + lastCount;
		
			dSno = null;
			dName =null;
	  }

}
