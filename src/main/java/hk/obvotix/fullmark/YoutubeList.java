/*
 * Lists video entries fetched as XML in pages of 20, grows the list as the user scrolls, and opens
 * a tapped entry in WebViewer. InitTask fetches the first page off the UI thread, then installs an
 * EndlessAdapter subclass whose overridden hooks fetch and append later pages. Every fetch runs
 * downloadXML, which fills the per-page d arrays and sets lastCount, and then appendRecord.
 * appendRecord copies those arrays into the m lists, advances recordStart and drops the arrays, so
 * the two must run in that order. The adapter's items are only indices into the m lists, and
 * getView reads those lists by position.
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

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class YoutubeList extends ABListActivity {

	/**
	 * Holds a row's child views in the row's tag, so recycled rows skip repeated findViewById
	 * lookups.
	 */
	public static class ViewHolder {
	    ImageView imagePic;
	    TextView textIndate;     
	    TextView textTitle;
	    TextView textContent;
	  }
	
	/**
	 * Static, and set from the worker thread in InitTask; getView uses it to inflate real rows.
	 */
	private static LayoutInflater inflater = null;
	
	/**
	 * Parsed values for the latest page only, one slot per result. A slot stays null when that
	 * element was missing or empty.
	 */
	private String [] dSno, dIndate, dTitle, dContent, dPic, dLink;
	
	/**
	 * Values for every loaded entry, kept index-aligned across the six lists so that one list
	 * position selects one entry.
	 */
	ArrayList<String> mSno = new ArrayList<String>();
	ArrayList<String> mIndate = new ArrayList<String>();
	ArrayList<String> mTitle = new ArrayList<String>();
	ArrayList<String> mContent = new ArrayList<String>();
	ArrayList<String> mPic = new ArrayList<String>();
	ArrayList<String> mLink = new ArrayList<String>();
	
	/**
	 * Offset of the next page to request, advanced by appendRecord: 0 at first, then 20 after a
	 * full first page.
	 */
	int recordStart = 0;
	final int recordCount = 20;
	/**
	 * Number of results in the latest fetch. A full page, equal to recordCount, is treated as a
	 * sign that more may follow.
	 */
	int lastCount = 0;
	
	InitTask initTask;
	private Activity activity;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
	
	public void onChangeLocale() {
		
		super.onChangeLocale();
		
		setContentView( R.layout.youtubelist );
		
        TopBar.add( this , "YoutubeList" , Language.MyLocalizedString( this , R.string.You_Tube ) );
        
        imageDownloader.setMode(ImageDownloader.Mode.CORRECT);
        
        activity = this;
        
        initTask = new InitTask();
		initTask.execute( this );
	    
	}

    protected class InitTask extends AsyncTask< Context , Integer , String > {
		
		// can use UI thread here
		protected void onPreExecute() {
		       super.onPreExecute();
		}

		// automatically done on worker thread (separate from UI thread)
		protected String doInBackground(final Context... params) {
	
	        // The inflater is fetched before downloading, so it is set by the time onPostExecute
	        // installs the adapter that uses it.
	        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        
	      	if( !downloadXML( recordStart , recordCount ) )
	      		return "XMLERROR";
	      	
	    	return "COMPLETE";
		}
		
		// can use UI thread here
		protected void onProgressUpdate(final Integer... values) {
		       super.onProgressUpdate( values );
		}
		
		// can use UI thread here
		protected void onCancelled() {
		       super.onCancelled();
		       
		}
		
		/**
		 * Runs on the UI thread after the first fetch. A failed fetch shows the connection dialog
		 * and then falls through to the same lastCount checks.
		 */
		protected void onPostExecute(final String result) {
		       super.onPostExecute( result );
		       
		       if( result == "XMLERROR" ) {
		    	   Dialog.connectionFailed(activity);
		       }
		       
		       findViewById(R.id.layoutLoading).setVisibility(View.GONE);
		       
		       // With no results, the empty-state panel is shown and the list stays hidden.
		       if( lastCount == 0 )
		    	   findViewById(R.id.layoutNoRecord).setVisibility(View.VISIBLE);
		       else {
		    	   ListView lview = ((ListView)findViewById(android.R.id.list));
		    	   lview.setVisibility(View.VISIBLE);
		    	   ArrayList<Integer> usersArrayList = new ArrayList<Integer>();
			       
		    	   if( lastCount > 0 ) {
			    	   // Copies the first page into the m lists and builds adapter items 0 to
			    	   // lastCount-1, e.g. 0..19 for a full page.
			    	   appendRecord();
			    	   for ( int i = 0; i < lastCount; i++ ){    		  
				           usersArrayList.add( i );
				       } 
			       }
		    	   
		    	   setListAdapter( new ListAdapter(usersArrayList) );
		    	   
		    	   lview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				        
					    @Override
					    public void onItemClick(AdapterView<?> parent , View view , int position, long id) {
					    	
					    	// Positions past the loaded entries, such as a trailing loading row,
					    	// are ignored.
					    	if( position < mSno.size() ) {
					    		Intent m = new Intent(activity, WebViewer.class);
						    		Bundle myBundle = new Bundle();
				            		myBundle.putString("title", mTitle.get(position) ); 
				            		myBundle.putString("link", mLink.get(position) );
				                	myBundle.putInt( "pagewidth", 320 );
				                	myBundle.putBoolean( "zoomSupport", false );
				                	m.putExtras(myBundle);
				                	startActivity(m);
					    		
					    	}
				        }
				    });
		       }
		       
		}
    }
	
	/**
	 * Wraps an ArrayAdapter of indices. Real rows come from getView, and the pending row and later
	 * pages come from the EndlessAdapter hooks overridden below.
	 */
	class ListAdapter extends EndlessAdapter {
		ListAdapter(final ArrayList<Integer> list) {
		    super( new ArrayAdapter< Integer >( YoutubeList.this , R.layout.youtubelistitem , R.id.textTitle , list ) );
		}

		@Override
		protected View getPendingView(final ViewGroup parent) {
			final LayoutInflater inflater = getLayoutInflater();
			final View row = inflater.inflate( R.layout.youtubelistitem , null );
			row.findViewById(R.id.layoutListItem).setVisibility(View.GONE);
	        if( lastCount == recordCount ) {
	        	row.findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
	        }
			
			return(row);
		}
		
		public View getView(final int position, View convertView, final ViewGroup parent) {

			// Positions inside the wrapped adapter are real entries; any other position is passed
			// to the base adapter, which supplies the pending row.
			if (position < getWrappedAdapter().getCount())
			{ 

				ViewHolder holder;
				// Code for inflation goes here using the ViewHolder Pattern
				if (convertView == null) {// No recycled row yet: inflate the layout and set up its holder
	            	  convertView = inflater.inflate(R.layout.youtubelistitem, null);
	            	  
	            	  holder = new ViewHolder();
	                  holder.imagePic = (ImageView) convertView.findViewById(R.id.imagePic);
	                  holder.textIndate = (TextView)convertView.findViewById(R.id.textIndate);
	                  holder.textTitle = (TextView)convertView.findViewById(R.id.textTitle);
	                  holder.textContent = (TextView)convertView.findViewById(R.id.textContent);
	                  convertView.setTag(holder);
	              }
				else
					holder = (ViewHolder) convertView.getTag();

				// Values are read from the m lists by position. These match the wrapped adapter's
				// items because both grow together in appendRecord and appendCachedData.
				holder.textIndate.setText( mIndate.get(position) );
				holder.textTitle.setText( mTitle.get(position) );
				Utils.adjustTextWidth( holder.textTitle , 184 );
				holder.textContent.setText( mContent.get(position) );
				Utils.adjustTextWidth( holder.textContent , 184 );
				// Entries without a picture URL get the placeholder, so a recycled row never keeps
				// another row's image.
				if( mPic.get(position) != "" ) {
		        	//Download thumb image
		        	imageDownloader.download( mPic.get(position) , holder.imagePic);
					
	        	}
	        	else
					holder.imagePic.setImageResource(R.drawable.placeholder);
				
				return convertView;
			}
			 
			return super.getView(position, convertView, parent);
		}
		    		
		@Override
		protected boolean cacheInBackground() {
			
			downloadXML( recordStart , recordCount);
			
			return ( lastCount > 0 );
		}
		  
		/**
		 * Appends the page fetched in cacheInBackground, with indices continuing from the current
		 * count. For example, 20 existing items plus a full page adds items 20 to 39.
		 */
		protected void appendCachedData() {
			
			if( lastCount > 0 ) {
				
				final ArrayAdapter<Integer> arrayAdapter = (ArrayAdapter<Integer>)getWrappedAdapter();
			
		    	appendRecord();
			      
				final int oldCount = arrayAdapter.getCount();
				
				for (int i = 0; i < lastCount; i++) {
					arrayAdapter.add(oldCount + i);
				}
			}
		}
	
	}
	
	/**
	 * Fetches one page from the feed and parses each result element into the d arrays; any
	 * exception makes it return false.
	 */
	public boolean downloadXML( final int start , final int count ) {
		
		try {	
			// Reset first, so a failure before the results are counted leaves 0, which callers
			// read as an empty page.
			lastCount = 0;
			final URL uS = new URL("https://app.listings.example/" 
					+ this.getResources().getString( R.string.app_agent_dir ) + 
					"/rss/youtube_search.php?lang="+Language.getLang( this )+"&os=android&start="+start+"&count="+count );
			
			final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			try {
				// Refuses documents that declare a DOCTYPE. A parser without this feature throws
				// here, and parsing goes on without the restriction.
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// parser does not support this feature
			}
		    final DocumentBuilder db = dbf.newDocumentBuilder();
		    final Document doc = Utils.parse(db, uS);
	
		    doc.getDocumentElement ().normalize ();
		    
		    // Each result element is one entry, and its child elements are matched by name,
		    // ignoring case.
		    final NodeList sSnoList = doc.getElementsByTagName("result");
		    lastCount = sSnoList.getLength(); 
	
		    dSno = new String[lastCount];
		    dIndate = new String[lastCount];
		    dTitle = new String[lastCount];
		    dContent = new String[lastCount];
		    dPic = new String[lastCount];
		    dLink = new String[lastCount];
		    
		    Node fstNode;
	
		    for ( int s = 0 ; s < lastCount; s++ ) {
		      fstNode = sSnoList.item( s );
	
		        final NodeList fstNm1List = fstNode.getChildNodes();
		         
			        for ( int subs = 0 ; subs < fstNm1List.getLength(); subs++ ) {
			          Node m = fstNm1List.item( subs );        	     	
			          // Elements with no content are skipped, leaving the slot null for
			          // appendRecord to replace with a default.
			          if (m.getFirstChild() == null) continue;
		         
			          if( m.getNodeName().equalsIgnoreCase("sno"))
			        	  dSno[s] = (m.getFirstChild().getNodeValue()).trim();
			          else if( m.getNodeName().equalsIgnoreCase("indate"))
			        	  dIndate[s] = (m.getFirstChild().getNodeValue()).trim();
			          else if( m.getNodeName().equalsIgnoreCase("title"))
				    	  dTitle[s] = (m.getFirstChild().getNodeValue()).trim();
			          else if( m.getNodeName().equalsIgnoreCase("content"))
				    	  dContent[s] = (m.getFirstChild().getNodeValue()).trim();
			          else if( m.getNodeName().equalsIgnoreCase("pic"))
			        	  dPic[s] = (m.getFirstChild().getNodeValue()).trim();
			          else if( m.getNodeName().equalsIgnoreCase("link"))
			        	  dLink[s] = (m.getFirstChild().getNodeValue()).trim();
			          
			        }
		     }
		    
		    return true;
		} catch (Exception e) {
			System.out.println("XML Pasing Excpetion = " + e);
		}
		
		return false;
	}
	
	/**
	 * Must follow a successful downloadXML. It reads the d arrays, uses "--" for a missing title
	 * or content and an empty string for other missing values, then moves recordStart forward by
	 * lastCount.
	 */
	public void appendRecord() {
		
		for ( int x= 0 ; x < lastCount ; x++ ){							
		   if( dSno[x] != null )
			   mSno.add( dSno[x] );
		   else
			   mSno.add( "" );
		   if( dIndate[x] != null )
			   mIndate.add( dIndate[x] );
		   else
			   mIndate.add( "" );
		   if( dTitle[x] != null )
			   mTitle.add( dTitle[x] );
		   else
			   mTitle.add( "--" );	
		   if( dContent[x] != null )
			   mContent.add( dContent[x] );
		   else
			   mContent.add( "--" );	
		   if( dPic[x] != null )
			   mPic.add( dPic[x] );
		   else
			   mPic.add( "" );	
		   if( dLink[x] != null )
			   mLink.add( dLink[x] );
		   else
			   mLink.add( "" );	
		   
		}
    	recordStart += lastCount;
    	
    	// Dropping the arrays frees the page, so a page can be appended only once; the next
    	// downloadXML creates new arrays.
    	dSno = dIndate = dTitle = dContent = dPic = dLink = null;
    }
		
	@Override
	  public void onDestroy() {
		
		// Detaches the adapter from the list before the activity is torn down.
		setListAdapter(null);
	    
		super.onDestroy();
	    
	}
	
	private final ImageDownloader imageDownloader = new ImageDownloader();
}
