/*
 * Shows the user's saved favourite listings as a scrolling list. Every onResume runs
 * reloadActivity, which clears the row lists, reads the favourites string from preferences and
 * starts an InitTask. InitTask downloads the first page in the background through downloadXML,
 * which parses each "result" element into the per-page d arrays and sets lastCount. On the UI
 * thread, appendRecord formats those arrays into the parallel m lists and advances recordStart,
 * and a ListAdapter is built over row positions. The adapter fetches later pages through
 * cacheInBackground and appendCachedData, so downloadXML must fill the d arrays before each
 * appendRecord call reads them.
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

import androidx.core.content.ContextCompat;

import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MyFavList extends ABActivity {
	
    /**
     * The load currently in flight; reloadActivity cancels it before starting a new one.
     */
    InitTask initTask;
    private Activity activity;
    private Locale locale;
    
    ListView proplistview;
    View proplistlayout;
    TextView priceText;
    
	/**
	 * One downloaded page, indexed 0..lastCount-1 within that page. downloadXML allocates these
	 * arrays fresh for each page, and appendRecord reads them and then sets them to null. A field
	 * that is absent from a result stays null here.
	 */
	private String[] dRef; 
	private String[] dThumbnail;
	private String[] dAddress;
	private String[] dFloor;
	private String[] dGross;
	private String[] dSaleable;
	private String[] dRent;
	private String[] dPrice;
	private String[] dRooms;
	private String[] dCestate;
	private String[] dGreenform;
	private String[] dHosprice;
	private String[] dUpdate;
    private String[] dStockno;
	
	/**
	 * Parallel row lists: index pos in each list the adapter reads belongs to the same listing.
	 * appendRecord adds one entry per downloaded record to each of them, which keeps them aligned
	 * with the adapter's Integer positions.
	 */
	ArrayList<String> mRef = new ArrayList<String>();
	ArrayList<String> mThumbnail = new ArrayList<String>();
	ArrayList<String> mAddress = new ArrayList<String>();
	ArrayList<String> mGross = new ArrayList<String>();
	ArrayList<String> mSaleable = new ArrayList<String>();
	ArrayList<String> mPrice = new ArrayList<String>();
	ArrayList<String> mFloor = new ArrayList<String>();
	ArrayList<String> mRent = new ArrayList<String>();
	ArrayList<String> mUpdate = new ArrayList<String>();
	ArrayList<String> mStockno = new ArrayList<String>();
	ArrayList<String> mCestate = new ArrayList<String>();
	ArrayList<String> mShowarea = new ArrayList<String>();
	ArrayList<String> mRooms = new ArrayList<String>();
	ArrayList<String> mGreenform = new ArrayList<String>();
	ArrayList<String> mHosprice = new ArrayList<String>();
	
	/**
	 * recordStart is the offset sent as "start" for the next page and grows by lastCount in
	 * appendRecord. recordCount is the page size. lastCount is the size of the latest page and is
	 * reset to 0 before each download.
	 */
	int recordStart = 0;
    final int recordCount = 20;
    int lastCount = 0;

    /**
     * Assigned in InitTask.doInBackground, before any adapter exists that could call getView.
     */
    private LayoutInflater inflater = null;

    private final ImageDownloader imageDownloader = new ImageDownloader();

    boolean isReload = false;

    /**
     * Query fragment added to the request URL; InitTask sets it to "&myfav=" followed by the
     * stored favourites.
     */
    private String queryString;
    
    /**
     * amountFormat gives whole dollars with grouping, for example 1234567 -> "$1,234,567".
     * amount3dFormat keeps three decimals, for example 4.5 -> "$4.500".
     */
    DecimalFormat amountFormat = new DecimalFormat("$#,##0");
    DecimalFormat amount3dFormat = new DecimalFormat("$#,##0.000");
    /**
     * Raw favourites string, read from preferences on each reload; an empty string means there is
     * nothing to request.
     */
    String favoriteList = "";
    
    View viewShow = null;
    int shearchViewShow = 0;

    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

    }

    /**
     * Builds the layout and finds the list views that reloadActivity and onPostExecute use.
     */
    @Override
    public void onChangeLocale() {
        super.onChangeLocale();
        setContentView(R.layout.myfavlist);
        TopBar.add(MyFavList.this, "MyFavList", Language.MyLocalizedString(this, R.string.Nav_Myfav));
        
        proplistview =(ListView)findViewById(android.R.id.list);
        proplistlayout = findViewById(R.id.layoutList);
        
        activity = this;
        
        imageDownloader.setMode(ImageDownloader.Mode.CORRECT);
        
        // Cached locale, used only for the floor default in appendRecord; the price formatting
        // calls Language.getLocale again for each record.
        locale = Language.getLocale(this);
        
    }


    /**
     * Reloads on every resume, so the list always reflects the favourites currently stored in
     * preferences.
     */
    public void onResume () {
        super.onResume();
        reloadActivity();
    }
    
    /**
     * Shows the loading view, hides the list and resets all paging state before fetching page one
     * again.
     */
    private void reloadActivity () {
        findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
        proplistlayout.setVisibility(View.GONE);
        
        // The lists must start empty, because onPostExecute builds a new adapter whose positions
        // begin at 0.
        mRef.clear(); mThumbnail.clear(); mAddress.clear(); mGross.clear();
        mSaleable.clear(); mPrice.clear(); mFloor.clear(); mRent.clear();
        mUpdate.clear(); mStockno.clear(); mCestate.clear(); mShowarea.clear();
        mRooms.clear(); mGreenform.clear(); mHosprice.clear();
        recordStart = 0;
        lastCount = 0;

        favoriteList = myFavUtility.getStringFromPreferences(MyFavList.this, "", "favorites");
        
        // cancel(false) does not stop the old task's background download. Once a task is
        // cancelled, AsyncTask runs onCancelled instead of onPostExecute, so only the new task
        // builds the list.
        if (initTask != null) initTask.cancel(false);
        initTask = new InitTask();
        // doInBackground ignores this argument and works from the activity's fields.
        initTask.execute(this.activity);
    }
    
    
    @Override
    public void onDestroy() {
        proplistview.setAdapter(null);
        super.onDestroy();
    }
    
    /**
     * Builds the search URL, parses the XML reply and fills the d arrays for one page, setting
     * lastCount to the number of results. It returns false on any exception. Because lastCount is
     * cleared first, a failure before the results are counted leaves it at 0, and callers treat
     * that as an empty page.
     */
    public boolean downloadXML (int start, int count) {

        // the queryString should be generated before calling this function
        lastCount = 0;

        try {
            
            URL url;
            // English uses its own endpoint without a lang parameter; other locales pass
            // Language.getLang. Both URLs end with the paging window, for example
            // start=20&count=20 for the second page.
            if (Language.getLocale(this.activity).equals(Locale.ENGLISH)) {
                
                url = new URL("https://app.property.hk/agent/rss/property_search2v_en.php?"
                            + "os=android&agtcode="
                            + getResources().getString(R.string.app_agtcode) + "&"
                			+ Utils.getDeviceInfoUrl(this.activity)
                			+ queryString + "&start="
                			+ start + "&count=" + count );
                
            } else {
                
                url = new URL("https://app.property.hk/agent/rss/property_search2v.php?lang="
                            + Language.getLang(this.activity)
                            + "&os=android&agtcode="
                            + getResources().getString(R.string.app_agtcode) + "&"
                    		+ Utils.getDeviceInfoUrl(this.activity)
                    		+ queryString + "&start="
                    		+ start + "&count=" + count );
                
            }
			
            DocumentBuilderFactory dbf = DocumentBuilderFactory
            		.newInstance();
            // Entity references are kept as reference nodes in the tree instead of being replaced
            // by their text.
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = null;
            
            db = dbf.newDocumentBuilder();
            
            Document doc = null;
            doc = Utils.parse(db, url);
            doc.getDocumentElement().normalize();
            // Each "result" element is one listing, and their count sets both lastCount and the
            // size of every d array.
            NodeList listofproperties = doc.getElementsByTagName("result");
            lastCount = listofproperties.getLength();
            
            dRef = new String[lastCount];
            dThumbnail = new String[lastCount];
            dAddress = new String[lastCount];
            dGross = new String[lastCount];
            dSaleable = new String[lastCount];
            dPrice = new String[lastCount];	
            dFloor = new String[lastCount];
            dRent = new String[lastCount];
            dUpdate = new String[lastCount];
            dStockno = new String[lastCount];
            dRooms = new String [lastCount];
            dCestate = new String [lastCount];
            dGreenform = new String [lastCount];
            dHosprice = new String [lastCount];
	    
            for(int s=0; s<listofproperties.getLength() ; s++){
                Node firstPropertyNode = listofproperties.item(s);
                NodeList nodelistofproperties = firstPropertyNode.getChildNodes();

                for (int i = 0; i < nodelistofproperties.getLength(); i++) {
                    Node nodeDetail = nodelistofproperties.item(i);
                    // Text nodes have no children, so this skips the whitespace between elements
                    // and also any empty element, leaving that field null.
                    if (nodeDetail.getFirstChild() == null) continue;
                    String nodeName = nodeDetail.getNodeName();
                    // Tag names are matched without regard to case, and unknown tags are ignored.
                    // If a tag appears twice in one result, the later value overwrites the earlier
                    // one.
                    if (nodeName.equalsIgnoreCase("ref")) {
                        dRef[s] = nodeDetail.getFirstChild().getNodeValue().trim();
                    } else if (nodeName.equalsIgnoreCase("thumbnail")) {
                        dThumbnail[s] = nodeDetail.getFirstChild().getNodeValue().trim();
                    } else if (nodeName.equalsIgnoreCase("address")) {
                        dAddress[s] = nodeDetail.getFirstChild().getNodeValue().trim();
                    } else if (nodeName.equalsIgnoreCase("gross")) {
                        dGross[s] = nodeDetail.getFirstChild().getNodeValue().trim();
                    } else if (nodeName.equalsIgnoreCase("saleable")) {
                        dSaleable[s] = nodeDetail.getFirstChild().getNodeValue().trim();
                    } else if (nodeName.equalsIgnoreCase("price")) {
                        dPrice[s] = nodeDetail.getFirstChild().getNodeValue().trim();
                    } else if (nodeName.equalsIgnoreCase("floor")) {
                        dFloor[s] = nodeDetail.getFirstChild().getNodeValue().trim();
                    } else if (nodeName.equalsIgnoreCase("rent")) {
                        dRent[s] = nodeDetail.getFirstChild().getNodeValue().trim();
                    } else if (nodeName.equalsIgnoreCase("update")) {
                        dUpdate[s] = nodeDetail.getFirstChild().getNodeValue().trim();
                    } else if (nodeName.equalsIgnoreCase("stockno")) {
                        dStockno[s] = nodeDetail.getFirstChild().getNodeValue().trim();
                    } else if (nodeName.equalsIgnoreCase("rooms")) {
                        dRooms[s] = nodeDetail.getFirstChild().getNodeValue().trim();
                    } else if (nodeName.equalsIgnoreCase("cestate")) {
                        dCestate[s] = nodeDetail.getFirstChild().getNodeValue().trim();
                    } else if (nodeName.equalsIgnoreCase("greenform")) {
                        dGreenform[s] = nodeDetail.getFirstChild().getNodeValue().trim();
                    } else if (nodeName.equalsIgnoreCase("hosprice")) {
                        dHosprice[s] = nodeDetail.getFirstChild().getNodeValue().trim();
                    }
                    
                }

            }// end of for loop with s var
			
        } catch (Exception e) {
            System.out.println("XML Pasing Excpetion = " + e);
            return false;
        }

        return true;
    }


    /**
     * Converts the current page's d arrays into display strings in the m lists, adds lastCount to
     * recordStart and then drops the arrays. It needs a successful downloadXML before each call,
     * because a second call without a new download would read the nulled arrays.
     */
    public void appendRecord() {

        for (int j=0; j<lastCount; j++ ) {
            if (dRef[j] != null) mRef.add(dRef[j]);
            else mRef.add("");

            if (dThumbnail[j] != null) mThumbnail.add(dThumbnail[j]);
            else mThumbnail.add("");

            if (dAddress[j] != null) mAddress.add(dAddress[j]);
            else mAddress.add("");

            // A known area becomes label, value and unit; a missing area becomes the label
            // followed by "--". The same rule applies to saleable area below.
            if (dGross[j] != null ) mGross.add( Language.MyLocalizedString(this.activity, R.string.GFA__CO)
                                      + ' ' + dGross[j] + ' ' + Language.MyLocalizedString(this.activity, R.string.sq_ft));
            else mGross.add( Language.MyLocalizedString(this.activity, R.string.GFA__CO) + ' ' + "--");

            if (dSaleable[j] != null ) mSaleable.add( Language.MyLocalizedString(this.activity, R.string.SA__CO)
                                          + ' ' + dSaleable[j] + ' ' + Language.MyLocalizedString(this.activity, R.string.sq_ft));
            else mSaleable.add( Language.MyLocalizedString(this.activity, R.string.SA__CO)
                                + ' ' + "--");

            // A greenform flag only switches the label from Price__CO to Greenform_List; the
            // number is formatted the same way in both cases. In English the value is scaled by
            // 0.01 with three decimals, so "450" -> "$4.500". Other locales show whole dollars, so
            // "450" -> "$450". Either form is followed by the _10T string.
            if (dGreenform[j] != null ) {
                if (dPrice[j] != null ) {
                    if (Language.getLocale(this.activity).equals(Locale.ENGLISH)) {
                        // Double.parseDouble throws NumberFormatException on non-numeric text, and
                        // nothing in this method catches it.
                        Double amount = Double.parseDouble(dPrice[j]) * 0.01;
                        mPrice.add( Language.MyLocalizedString(this.activity, R.string.Greenform_List)
                                    + ' ' + amount3dFormat.format(amount)
                                    + Language.MyLocalizedString(this.activity, R.string._10T));
                    } else {
                        Double amount = Double.parseDouble(dPrice[j]);
                        mPrice.add(Language.MyLocalizedString(this.activity, R.string.Greenform_List)
                                   + ' ' + amountFormat.format(amount)
                                   + Language.MyLocalizedString(this.activity, R.string._10T));
                    }
                } else {
                    mPrice.add("");
                }
                // The raw flag is kept, and getView compares it with "Y" to choose the price
                // colour.
                mGreenform.add(dGreenform[j]);
            } else {
                if (dPrice[j] != null ) {
                    if (Language.getLocale(this.activity).equals(Locale.ENGLISH)) {
                        Double amount = Double.parseDouble(dPrice[j]) * 0.01;
                        mPrice.add(Language.MyLocalizedString(this.activity, R.string.Price__CO)
                                   + ' ' + amount3dFormat.format(amount)
                                   + Language.MyLocalizedString(this.activity, R.string._10T));
                    } else {
                        Double amount = Double.parseDouble(dPrice[j]);
                        mPrice.add(Language.MyLocalizedString(this.activity, R.string.Price__CO)
                                   + ' ' + amountFormat.format(amount)
                                   + Language.MyLocalizedString(this.activity, R.string._10T));
                    }
                } else {
                    mPrice.add("");
                }
                mGreenform.add("");
            }

            // Uses the same scaling and suffix as the price, with the Price_HP label; a missing
            // value becomes "", which hides the row's text.
            if (dHosprice[j] != null ) {
                if (Language.getLocale(this.activity).equals(Locale.ENGLISH)) {
                    Double amount = Double.parseDouble(dHosprice[j]) * 0.01;
                    mHosprice.add(Language.MyLocalizedString(this.activity, R.string.Price_HP)
                                  + ' ' + amount3dFormat.format(amount)
                                  + Language.MyLocalizedString(this.activity, R.string._10T));
                } else {
                    Double amount = Double.parseDouble(dHosprice[j]);
                    mHosprice.add(Language.MyLocalizedString(this.activity, R.string.Price_HP)
                                  + ' ' + amountFormat.format(amount)
                                  + Language.MyLocalizedString(this.activity, R.string._10T));
                }
            } else {
                mHosprice.add("");
            }

            // Rent is always shown as whole dollars, with no locale scaling and no _10T suffix.
            if (dRent[j] != null ) {
                Double amount = Double.parseDouble(dRent[j]);
                mRent.add(Language.MyLocalizedString(this.activity, R.string.Rent__CO)
                          + ' ' + amountFormat.format(amount) );
            } else {
                mRent.add("");
            }

            // A missing floor shows " --" in English and nothing in other locales.
            if (locale.equals(Locale.ENGLISH)) {
                if (dFloor[j] != null ) mFloor.add(dFloor[j]);
                else {
                    mFloor.add( " --" );
                }
            } else {
                if (dFloor[j] != null ) mFloor.add(dFloor[j]);
                else {
                    mFloor.add("");
                }
            }

            if (dUpdate[j] != null ) mUpdate.add(dUpdate[j]);
            else mUpdate.add("");

            if (dRooms[j] != null ) mRooms.add(dRooms[j]);
            else mRooms.add("");

            if (dCestate[j] != null ) mCestate.add(dCestate[j]);
            else mCestate.add("");

            // Records "1" when at least one of gross or saleable area is known, and "0" otherwise.
            if (dGross[j] != null || dSaleable[j] != null ) {
                mShowarea.add("1");
            } else {
                mShowarea.add("0");
            }

        } // end of for loop

        // For example, after a first page of 20 results the next request asks for start=20.
        recordStart += lastCount;

        dRef = null;
        dThumbnail = null;
        dAddress = null;
        dGross = null;
        dSaleable = null;
        dPrice = null;
        dFloor = null;
        dRent = null;
        dUpdate = null;
        dStockno = null;
        dCestate = null;
        dGreenform = null;
        dHosprice = null;
    }
    
    /**
     * Removes every stored favourite, then reloads, which shows the no-record view because the
     * favourites string is now empty.
     */
    public void clearAll (View v) {
        myFavUtility.clearAllStringInPreferences(MyFavList.this);
        reloadActivity();
    }
    
    /**
     * Wraps an ArrayAdapter of Integer row indexes. The integers only set the row count, because
     * getView reads the m lists directly by position. Rows past the wrapped count are handled by
     * EndlessAdapter.
     */
    class ListAdapter extends EndlessAdapter {

        ListAdapter(ArrayList<Integer> list) {
            super(new ArrayAdapter<Integer>(MyFavList.this, R.layout.myfavlist,
                        R.id.textAddress, list));
        }

        /**
         * The placeholder row hides the item layout. It shows the loading indicator only when the
         * last page came back full (20, equal to recordCount), since a shorter page means the
         * server had no more results.
         */
        protected View getPendingView(ViewGroup parent) {
            View row = getLayoutInflater().inflate(R.layout.myfavlistitem, null);

            row.findViewById(R.id.layoutListItem).setVisibility(View.GONE);

            if (lastCount == 20) row.findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
            return (row);
        }

        public View getView (final int pos, View convertView, ViewGroup parent) {

            // A position past the wrapped count is the pending row, so it goes to the superclass.
            if(pos < getWrappedAdapter().getCount()) {
                ViewHolder holder;
                View  newView;
                // A recycled row keeps its ViewHolder in the tag, which avoids repeating the
                // findViewById lookups.
                if(convertView == null) {
                    newView = inflater.inflate(R.layout.myfavlistitem, null);

                    holder = new ViewHolder();
                    holder.imageThumbnail = (ImageView) newView.findViewById(R.id.imageThumbnail);
                    holder.textAddress = (TextView) newView.findViewById(R.id.textAddress);
                    holder.textGross = (TextView) newView.findViewById(R.id.textGross);
                    holder.textSaleable = (TextView) newView.findViewById(R.id.textSaleable);
                    holder.textPrice = (TextView) newView.findViewById(R.id.textPrice);
                    holder.textFloor = (TextView) newView.findViewById(R.id.textFloor);
                    holder.textRooms = (TextView) newView.findViewById(R.id.textRooms);
                    holder.textRent = (TextView) newView.findViewById(R.id.textRent);
                    holder.textUpdate = (TextView) newView.findViewById(R.id.textUpdate);
                    holder.tableRowArea = newView.findViewById(R.id.tableRowArea);
                    holder.textHosprice = (TextView) newView.findViewById(R.id.textHosprice);
                    holder.iconMyfav = (ImageView) newView.findViewById(R.id.icon_myfav);



                    newView.setTag(holder);
                } else {
                    newView = convertView;
                    holder = (ViewHolder) newView.getTag();
                }

                holder.textAddress.setText(mAddress.get(pos));
                holder.textGross.setText(mGross.get(pos));

                holder.textSaleable.setText(mSaleable.get(pos));

                holder.textPrice.setText(mPrice.get(pos));
                holder.textRent.setText(mRent.get(pos));

                holder.textUpdate.setText(mUpdate.get(pos));
                holder.textRooms.setText(mRooms.get(pos));
                holder.textFloor.setText(mFloor.get(pos));

                // Empty price, rent or hosprice strings come from missing fields in appendRecord,
                // and their views are hidden instead of showing blank text.
                if (mPrice.get(pos).length() > 0) {
                    holder.textPrice.setText(mPrice.get(pos));
                    holder.textPrice.setVisibility(View.VISIBLE);
                } else {
                    holder.textPrice.setVisibility(View.GONE);
                }

                if (mHosprice.get(pos).length() > 0) {
                    holder.textHosprice.setText(mHosprice.get(pos));
                    holder.textHosprice.setVisibility(View.VISIBLE);
                } else {
                    holder.textHosprice.setVisibility(View.GONE);
                }

                if (mRent.get(pos).length() > 0) {
                    holder.textRent.setText(mRent.get(pos));
                    holder.textRent.setVisibility(View.VISIBLE);
                } else {
                    holder.textRent.setVisibility(View.GONE);
                }

                // An empty thumbnail URL gets the placeholder drawable; otherwise ImageDownloader
                // fills the view.
                if (!"".equals(mThumbnail.get(pos))){
                    imageDownloader.download(mThumbnail.get(pos), holder.imageThumbnail);

                }else{
                    holder.imageThumbnail.setImageResource(R.drawable.placeholder);
                    holder.imageThumbnail.setVisibility(View.VISIBLE);
                }

                // The listener is replaced on every bind, so a recycled row acts on its current
                // pos. When myFavUtility.addFavoriteItem returns true for this ref, the whole list
                // reloads from stored favourites.
                holder.iconMyfav.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick (View v) {

                        if (myFavUtility.addFavoriteItem(activity,mRef.get(pos)) ) {
                    	
                            reloadActivity();
                        }

                    }
                });

                // Only a greenform flag of "Y", in any letter case, gets the greenform price
                // colour.
                if (mGreenform.get(pos).equalsIgnoreCase("Y")) {
                    holder.textPrice.setTextColor (ContextCompat.getColor(activity, R.color.gfPriceTextColor));
                } else {
                    holder.textPrice.setTextColor (ContextCompat.getColor(activity, R.color.priceTextColor));
                }

                return newView;

            } else {
                return super.getView(pos, convertView, parent);
            }
        }

        /**
         * Fetches the page that starts at recordStart. It returns true only if that page had
         * results, so an empty page or a failed request ends the paging.
         */
        protected boolean cacheInBackground() {

            downloadXML(recordStart, recordCount);

            if (lastCount > 0) {
                return true;
            }
            return false;
        }

        protected void appendCachedData() {

            // Appends only a non-empty page, and only once the initial task has finished. New
            // positions continue the existing count: with prevCount 20 and lastCount 20, positions
            // 20..39 are added.
            if (lastCount > 0 && initTask.getStatus() == AsyncTask.Status.FINISHED) {

                ArrayAdapter<Integer> a = (ArrayAdapter<Integer>) getWrappedAdapter();

                appendRecord();
                int prevCount = a.getCount();


                for (int i=0; i<lastCount; i++ ) {
                    a.add(i+prevCount);
                }

            }
        }

    }

    /**
     * Loads the first page off the UI thread; the list is built in onPostExecute.
     */
    protected class InitTask extends AsyncTask<Context, Integer, String> {

        protected String doInBackground (Context... arg) {

            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            lastCount = 0;
            
            // With no stored favourites no request is made, so the task returns "COMPLETE" with
            // lastCount 0 and onPostExecute shows the no-record view.
            if (!"".equals(favoriteList)) {
                
                queryString = "&myfav=" + favoriteList;
                if  (!downloadXML( recordStart, recordCount ) ) {
                    return "XMLERROR";
                }
            }

            return "COMPLETE";
        }

        protected void onPreExecute() {
            super.onPreExecute();

        }
        
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);

        }

        protected void onCancelled() {
            super.onCancelled();
        }
        
        /**
         * Runs on the UI thread. It shows the connection dialog on a failed download, then shows
         * either the no-record view (lastCount 0) or a new adapter holding the first page.
         */
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (result == "XMLERROR") {
                Dialog.connectionFailed(activity);
            }

            findViewById(R.id.layoutLoading).setVisibility(View.GONE);

            View noRecord = findViewById(R.id.layoutNoRecord);
            
            if (lastCount == 0) {

                noRecord.setVisibility(View.VISIBLE);
                proplistlayout.setVisibility(View.GONE);

            } else {
                noRecord.setVisibility(View.GONE);

                proplistlayout.setVisibility(View.VISIBLE);
                ArrayList<Integer> positions = new ArrayList<Integer>();
                
                //Append the first records after loaded
                if (lastCount > 0) {
                    // Formats the first page and creates positions 0..lastCount-1, which line up
                    // with the freshly cleared m lists.
                    appendRecord();
                    
                    for (int i=0; i<lastCount; i++ ) {
                        positions.add(i);
                    }
                }

                ListAdapter adapter = new ListAdapter(positions);

                proplistview.setAdapter(adapter);

                // Opens the detail screen for a row, passing its ref and cestate. Utils.isGms
                // chooses between PropDetail and PropDetail_hms.
                proplistview.setOnItemClickListener(new AdapterView.OnItemClickListener () {
                    public void onItemClick(AdapterView<?>parent, View view,
                                            int pos, long id) {
                        // Clicks on the pending row at the end of the list fail this check and are
                        // ignored.
                        if (pos < mRef.size()) {

                            Intent intent;
                            
                            if(Utils.isGms(activity)){
                                intent = new Intent(MyFavList.this, PropDetail.class);
                                
                            } else {
                                intent = new Intent(MyFavList.this, PropDetail_hms.class);
                                
                            }

                            Bundle b = new Bundle();

                            b.putString("ref", mRef.get(pos));
                            b.putString("cestate", mCestate.get(pos));
                            intent.putExtras(b);

                            startActivity(intent);
                        }

                    }});



            }


        }

    }

    /**
     * Caches a row's child views so that getView can rebind recycled rows without looking the
     * views up again.
     */
    public static class ViewHolder {
        ImageView imageThumbnail;
        TextView textAddress;
        TextView textGross;
        TextView textSaleable;
        TextView textPrice;
        TextView textFloor;
        TextView textRooms;
        TextView textRent;
        TextView textUpdate;
        TextView textStockno;
        View tableRowArea;
        TextView textHosprice;
        ImageView iconMyfav;
    }
}
