/*
 * Shows the details of one property transaction, picked by the "ref" and "year" intent extras.
 * Each onChangeLocale call rebuilds the layout and starts an InitTask. Its background step calls
 * downloadXML, which fetches an XML feed and fills the 23-slot dDetail array, then posts a
 * runnable to the UI thread that writes those fields into text views, preferring one field set or
 * the other by locale. onPostExecute hides the loading pane and shows either the detail pane or
 * the no-record pane, depending on lastCount. exportToText and shareOnClick reuse the same dDetail
 * array to build a plain-text message to share.
 */
package hk.obvotix.fullmark;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.net.URL;
import java.text.DecimalFormat;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * All setup happens in onChangeLocale rather than onCreate, so every call to it inflates the
 * layout again and downloads the record again.
 */
public class TranDetail extends ABActivity {
	/**
	 * Holds the most recently started task; a new one is assigned on every onChangeLocale call.
	 */
	InitTask initTask;
	
	/**
	 * Slot indices into dDetail, with detailFieldCount as the array length, one past the top index
	 * 22. Most slots are filled from the XML tag of the same name, but kName_Saleable comes from
	 * "prhgarden" and kName_Unitpriceprh from "unitpricesprh".
	 */
	final int 	detailFieldCount = 23,
							kName_Ref = 0,
							kName_Mem_no = 1,
							kName_Input = 2,
							kName_Nature = 3,
							kName_Usage = 4,
							kName_District = 5,
							kName_Building = 6,
							kName_Cbuilding = 7,
							kName_Street = 8,
							kName_Cstreet = 9,
							kName_Caddress = 10,
							kName_Eaddress = 11,
							kName_Gross = 12,
							kName_Price = 13,
							kName_Unitpriceg = 14,
							kName_Op = 15,
							kName_Le = 16,
							kName_Ler = 17,
							kName_Facing = 18,
							kName_Layout = 19,
							kName_Remark = 20,
							kName_Saleable = 21,
							kName_Unitpriceprh = 22;
	
	private String pRef;
	private String pYear;
	/**
	 * Null until downloadXML parses a feed; after a successful parse every slot holds a string,
	 * with an empty string for any tag that was absent or empty.
	 */
	private String[] dDetail;
	/**
	 * Number of item elements in the last parse; it is reset to 0 at the start of each download,
	 * so a failed download leaves it at 0.
	 */
	int						lastCount = 0;
	/**
	 * With no fraction digits, values are rounded for display, e.g. 1234.6 becomes "1,235".
	 */
	DecimalFormat	areaFormat = new DecimalFormat( "#,##0");	
	DecimalFormat	amountFormat = new DecimalFormat( "$#,##0");	
	DecimalFormat	amount2dFormat = new DecimalFormat( "$#,##0.00");	
	/**
	 * Used for prices after scaling by 0.01, e.g. 7.25 becomes "$7.250".
	 */
	DecimalFormat	amount3dFormat = new DecimalFormat( "$#,##0.000");	
	
	@Override
	public void onCreate( Bundle savedInstanceState) {
		super.onCreate( savedInstanceState);
	}

	@Override
	public void onChangeLocale() {
		super.onChangeLocale();
		// The layout must be set before the task starts, because both the UI runnable and
		// onPostExecute look up views by id in it.
		setContentView( R.layout.trandetail);
		TopBar.add( this, "TranDetail", Language.MyLocalizedString( this, R.string.Transaction_Detail));
		
		Bundle extras = getIntent().getExtras(); 
		 // Without extras, pRef and pYear keep their earlier values, or null on the first call.
		 if( extras != null) {
			pRef = extras.getString("ref");
			pYear = extras.getString("year");
		 }
		// Assigned before the task starts, because downloadXML and the UI runnable read it to get
		// the locale.
		activity = this;

		initTask = new InitTask();
		initTask.execute( this);

	}
	
	private Activity activity;

	/**
	 * doInBackground returns "XMLERROR" when the download or parse fails and "COMPLETE" otherwise;
	 * its Context argument is not read.
	 */
	protected class InitTask extends AsyncTask< Context, Integer, String> {
		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected String doInBackground( Context... context) {
			// Runs on the worker thread, so the network fetch and parse stay off the UI thread.
			if( true != TranDetail.this.downloadXML()) {
				return "XMLERROR";
			}
			
			// View updates must happen on the UI thread, so the filled fields are handed over
			// through a runnable.
			runOnUiThread( new Runnable() { public void run() {
				// In English the building and street lines fall back to other fields; e.g. an
				// empty building shows the district instead.
				if( Language.getLocale( activity).equals( Locale.ENGLISH)) {
					if( TranDetail.this.dDetail[ kName_Building].length() != 0) {
						TranDetail.this.setHeaderTextView( R.id.textHeaderLine1, TranDetail.this.dDetail[ kName_Building], "");
					} else {
						TranDetail.this.setHeaderTextView( R.id.textHeaderLine1, TranDetail.this.dDetail[ kName_District], "");
					}
				
					if( TranDetail.this.dDetail[ kName_Street].length() != 0) {
						TranDetail.this.setHeaderTextView( R.id.textHeaderLine2, TranDetail.this.dDetail[ kName_Street], "");
					} else {
						TranDetail.this.setHeaderTextView( R.id.textHeaderLine2, TranDetail.this.dDetail[ kName_Cstreet], "");
					}
					// The view named textCaddress always holds the address preferred for the
					// current locale, so in English it gets Eaddress and textEaddress gets
					// Caddress.
					TranDetail.this.setDetailTextViewMultiLine( R.id.textCaddress, TranDetail.this.dDetail[ kName_Eaddress], "--");
					TranDetail.this.setDetailTextViewMultiLine( R.id.textEaddress, TranDetail.this.dDetail[ kName_Caddress], "--");
				} else {
					if( TranDetail.this.dDetail[ kName_Cbuilding].length() != 0) {
						TranDetail.this.setHeaderTextView( R.id.textHeaderLine1, TranDetail.this.dDetail[ kName_Cbuilding], "");
					} else {
						TranDetail.this.setHeaderTextView( R.id.textHeaderLine1, TranDetail.this.dDetail[ kName_District], "");
					}
				
					if( TranDetail.this.dDetail[ kName_Cstreet].length() != 0) {
						TranDetail.this.setHeaderTextView( R.id.textHeaderLine2, TranDetail.this.dDetail[ kName_Cstreet], "");
					} else {
						TranDetail.this.setHeaderTextView( R.id.textHeaderLine2, TranDetail.this.dDetail[ kName_Street], "");
					}
					TranDetail.this.setDetailTextViewMultiLine( R.id.textCaddress, TranDetail.this.dDetail[ kName_Caddress], "--");
					TranDetail.this.setDetailTextViewMultiLine( R.id.textEaddress, TranDetail.this.dDetail[ kName_Eaddress], "--");
				}

				TranDetail.this.setDetailTextView( R.id.textInput, TranDetail.this.dDetail[ kName_Input], "--");
				TranDetail.this.setDetailTextView( R.id.textNature, TranDetail.this.dDetail[ kName_Nature], "--");
				TranDetail.this.setDetailTextView( R.id.textDistrict, TranDetail.this.dDetail[ kName_District], "--");
				TranDetail.this.setDetailTextView( R.id.textUsage, TranDetail.this.dDetail[ kName_Usage], "--");
			
				// dValue is reset before each numeric field; a non-empty field must hold numeric
				// text for Double.parseDouble.
				Double dValue = 0.0;
				String sTemp;
			
				if( TranDetail.this.dDetail[ kName_Gross].length() == 0) {
					sTemp = "--";
				} else {
					// E.g. "650" becomes "650" followed by a space and the localized square-feet
					// label.
					dValue = Double.parseDouble( TranDetail.this.dDetail[ kName_Gross]);
					sTemp = areaFormat.format( dValue) + " " + Language.MyLocalizedString( TranDetail.this.activity, R.string.sq_ft);
				}
				TranDetail.this.setDetailTextView( R.id.textGross, sTemp, "");
			
				dValue = 0.0;
				if( TranDetail.this.dDetail[ kName_Saleable].length() == 0) {
					sTemp = "--";
				} else {
					dValue = Double.parseDouble( TranDetail.this.dDetail[ kName_Saleable]);
					sTemp = areaFormat.format( dValue) + " " + Language.MyLocalizedString( TranDetail.this.activity, R.string.sq_ft);
				}
				TranDetail.this.setDetailTextView( R.id.textSaleable, sTemp, "");
			
				dValue = 0.0;
				if( TranDetail.this.dDetail[ kName_Price].length() == 0) {
					sTemp = "--";
				} else {
					// Scaled by 0.01 before display; e.g. "725" becomes 7.25 and shows "$7.250"
					// plus the localized million label.
					dValue = Double.parseDouble( TranDetail.this.dDetail[ kName_Price]) * 0.01;
					sTemp = amount3dFormat.format( dValue) + " " + Language.MyLocalizedString( TranDetail.this.activity, R.string.Million);
				}
				TranDetail.this.setDetailTextView( R.id.textPrice, sTemp, "");
			
				dValue = 0.0;
				String  sTemp2;
				if( TranDetail.this.dDetail[ kName_Unitpriceg].length() == 0) {
					sTemp = "--";
				} else {
					dValue = Double.parseDouble( TranDetail.this.dDetail[ kName_Unitpriceg]);
					sTemp = amountFormat.format( dValue);
				}
				dValue = 0.0;
				if( TranDetail.this.dDetail[ kName_Unitpriceprh].length() == 0) {
					sTemp2 = "--";
				} else {
					dValue = Double.parseDouble( TranDetail.this.dDetail[ kName_Unitpriceprh]);
					sTemp2 = amountFormat.format( dValue);
				}
				// Both unit prices share one view; each side falls back to "--" on its own, e.g.
				// "$12,345 / --".
				TranDetail.this.setDetailTextView( R.id.textUnitprice, sTemp + " / " + sTemp2, "");
			
				TranDetail.this.setDetailTextView( R.id.textOp, TranDetail.this.dDetail[ kName_Op], "--");
				TranDetail.this.setDetailTextView( R.id.textLe, TranDetail.this.dDetail[ kName_Le], "--");
				TranDetail.this.setDetailTextView( R.id.textLer, TranDetail.this.dDetail[ kName_Ler], "--");
				TranDetail.this.setDetailTextView( R.id.textFacing, TranDetail.this.dDetail[ kName_Facing], "--");
				TranDetail.this.setDetailTextView( R.id.textLayout, TranDetail.this.dDetail[ kName_Layout], "--");
				TranDetail.this.setDetailTextViewMultiLine( R.id.textRemark, TranDetail.this.dDetail[ kName_Remark], "--");
			} });

			return "COMPLETE";
		}

		protected void onProgressUpdate( Integer... values) {
			super.onProgressUpdate( values);
		}

		protected void onCancelled() {
			super.onCancelled();
		}

		protected void onPostExecute( String result) {
			super.onPostExecute( result);

			// This compares references, which matches here because doInBackground returns the same
			// interned literal.
			if( result == "XMLERROR") {
				Dialog.connectionFailed( activity);
			}

			// ... Dismiss Loading pane & Display Content Pane
			
			TranDetail.this.findViewById( R.id.layoutLoading).setVisibility( View.GONE);
			if( lastCount == 0) {
				TranDetail.this.findViewById( R.id.layoutNoRecord).setVisibility( View.VISIBLE);
			} else {
				TranDetail.this.findViewById( R.id.layoutDetail).setVisibility( View.VISIBLE);
			}
		}
	}
	
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * value must not be null, and an empty value shows defaultString; the two setters below behave
	 * the same way.
	 */
	public void setHeaderTextView( int resId, String value, String defaultString) {
		TextView textView = (TextView) this.findViewById(resId);
		if( value.length() == 0) 	textView.setText( defaultString);
		else 											textView.setText( value);
	}
	
	public void setDetailTextViewMultiLine( int resId, String value, String defaultString) {
		TextView textView = (TextView) this.findViewById(resId);
		if( value.length() == 0) 	textView.setText( defaultString);
		else 											textView.setText( value);
	}
	
	public void setDetailTextView( int resId, String value, String defaultString) {
		TextView textView = (TextView) this.findViewById(resId);
		if( value.length() == 0) 	textView.setText( defaultString);
		else 											textView.setText( value);
	}
	
	
	//  Download Transaction Detail
	
	public boolean downloadXML() {
		boolean result = false;

			// Cleared first so that an exception before the count is read still leaves 0 for
			// onPostExecute.
			lastCount = 0;
		    try {
		 
		    	URL url;
		    	// The English endpoint takes no lang parameter; every other locale passes its
		    	// language code along with the device info, ref and year.
		    	if( Language.getLocale( activity).equals( Locale.ENGLISH)) {
		    		url = new URL( "https://app.listings.example/agent/rss/tran_detail_en.php?" + Utils.getDeviceInfoUrl( activity) + "&ref=" + pRef + "&yr=" + pYear);
		    	} else {
		    		url = new URL( "https://app.listings.example/agent/rss/tran_detail.php?lang=" + Language.getLang( activity) + "&" + Utils.getDeviceInfoUrl( activity) + "&ref=" + pRef + "&yr=" + pYear);
		    	}

				DocumentBuilderFactory  dbf = DocumentBuilderFactory.newInstance();
	            DocumentBuilder         db = dbf.newDocumentBuilder();
	            Document                doc = Utils.parse(db, url);
	            // normalize merges adjacent text nodes, so getFirstChild below returns the whole
	            // text of each field.
	            doc.getDocumentElement().normalize();

				NodeList nodeList = doc.getElementsByTagName( "item");
				// This local shadows the field, so it is copied into this.lastCount explicitly.
				int lastCount = nodeList.getLength();
				
				this.lastCount = lastCount;
				
				
				// A fresh array on each download discards any fields from an earlier one.
				dDetail = new String[ detailFieldCount];

				// Every item writes into the same slots, so with several items a later item's
				// non-empty tag overwrites an earlier one.
				for( int i=0; i<lastCount; i++) {
		    		Node nNode = nodeList.item( i);
		    		NodeList nChild = nNode.getChildNodes();
		    		
					// ... Map Fixed Child Content
		    		for (int j = 0; j < nChild.getLength(); j++) {
		            	Node nChildNode = nChild.item(j);
		            	// Empty elements have no text child; they are skipped, their slot stays
		            	// null, and it is turned into "" below.
		            	if (nChildNode.getFirstChild() == null) continue;
		            	String sChildNodeName = nChildNode.getNodeName();
		            	// Tag names are matched ignoring case, and tags not listed here are
		            	// ignored.
		            	if( sChildNodeName.equalsIgnoreCase("ref")) {
							dDetail[ kName_Ref] = nChildNode.getFirstChild().getNodeValue().trim();
		            	} else if( sChildNodeName.equalsIgnoreCase("mem_no")) {
							dDetail[ kName_Mem_no] = nChildNode.getFirstChild().getNodeValue().trim();
		            	} else if( sChildNodeName.equalsIgnoreCase("input")) {
							dDetail[ kName_Input] = nChildNode.getFirstChild().getNodeValue().trim();
		            	} else if( sChildNodeName.equalsIgnoreCase("nature")) {
							dDetail[ kName_Nature] = nChildNode.getFirstChild().getNodeValue().trim();
		            	} else if( sChildNodeName.equalsIgnoreCase("usage")) {
							dDetail[ kName_Usage] = nChildNode.getFirstChild().getNodeValue().trim();
		            	} else if( sChildNodeName.equalsIgnoreCase("district")) {
							dDetail[ kName_District] = nChildNode.getFirstChild().getNodeValue().trim();
		            	} else if( sChildNodeName.equalsIgnoreCase("street")) {
							dDetail[ kName_Street] = nChildNode.getFirstChild().getNodeValue().trim();
		            	} else if( sChildNodeName.equalsIgnoreCase("cstreet")) {
							dDetail[ kName_Cstreet] = nChildNode.getFirstChild().getNodeValue().trim();
		            	} else if( sChildNodeName.equalsIgnoreCase("building")) {
							dDetail[ kName_Building] = nChildNode.getFirstChild().getNodeValue().trim();
		            	} else if( sChildNodeName.equalsIgnoreCase("cbuilding")) {
							dDetail[ kName_Cbuilding] = nChildNode.getFirstChild().getNodeValue().trim();
		            	} else if( sChildNodeName.equalsIgnoreCase("caddress")) {
							dDetail[ kName_Caddress] = nChildNode.getFirstChild().getNodeValue().trim();
		            	} else if( sChildNodeName.equalsIgnoreCase("eaddress")) {
							dDetail[ kName_Eaddress] = nChildNode.getFirstChild().getNodeValue().trim();
		            	} else if( sChildNodeName.equalsIgnoreCase("gross")) {
							dDetail[ kName_Gross] = nChildNode.getFirstChild().getNodeValue().trim();
		            	} else if( sChildNodeName.equalsIgnoreCase("price")) {
							dDetail[ kName_Price] = nChildNode.getFirstChild().getNodeValue().trim();
		            	} else if( sChildNodeName.equalsIgnoreCase("unitpriceg")) {
							dDetail[ kName_Unitpriceg] = nChildNode.getFirstChild().getNodeValue().trim();
		            	} else if( sChildNodeName.equalsIgnoreCase("op")) {
							dDetail[ kName_Op] = nChildNode.getFirstChild().getNodeValue().trim();
		            	} else if( sChildNodeName.equalsIgnoreCase("le")) {
							dDetail[ kName_Le] = nChildNode.getFirstChild().getNodeValue().trim();
		            	} else if( sChildNodeName.equalsIgnoreCase("ler")) {
							dDetail[ kName_Ler] = nChildNode.getFirstChild().getNodeValue().trim();
		            	} else if( sChildNodeName.equalsIgnoreCase("facing")) {
							dDetail[ kName_Facing] = nChildNode.getFirstChild().getNodeValue().trim();
					    } else if( sChildNodeName.equalsIgnoreCase("layout")) {
							dDetail[ kName_Layout] = nChildNode.getFirstChild().getNodeValue().trim();
					    } else if( sChildNodeName.equalsIgnoreCase("remark")) {
							dDetail[ kName_Remark] = nChildNode.getFirstChild().getNodeValue().trim();
					    } else if( sChildNodeName.equalsIgnoreCase("prhgarden")) {
							dDetail[ kName_Saleable] = nChildNode.getFirstChild().getNodeValue().trim();
					    } else if( sChildNodeName.equalsIgnoreCase("unitpricesprh")) {
							dDetail[ kName_Unitpriceprh] = nChildNode.getFirstChild().getNodeValue().trim();
					    } 
					}
				}
				
				// Filling nulls with "" means the length() checks in the display and export code
				// never see null.
				for( int i=0; i<detailFieldCount; i++) {
					if( dDetail[ i] == null) 	dDetail[ i] = "";
				}
				
				// Reached only when fetching and parsing threw no exception.
				result = true;

		    } catch( Exception e) {
		            // Any failure, network or parse, is printed and leads to a false return.
		            System.out.println( "XML Pasing Excpetion = " + e);
		    } 
			return result;
	}

	// Function to Build String for Social Network Export
	public String exportToText() {
		String temp="";
		// The message is a localized title, an address, optional area and price lines, the input
		// field and a detail link.
		String result= Language.MyLocalizedString( this, R.string.Fullmark_Property_Agency_Transaction) + "\n";
		
		// The locale's preferred address is used, with the other address as a fallback when the
		// preferred one is empty.
		if( Language.getLocale( activity).equals( Locale.ENGLISH)) {
			if( dDetail[ kName_Eaddress].length() != 0) 	temp = dDetail[ kName_Eaddress];
			if( temp.length() == 0)	 if( dDetail[ kName_Caddress].length() != 0) 	temp = dDetail[ kName_Caddress]; 
		} else {
			if( dDetail[ kName_Caddress].length() != 0) 	temp = dDetail[ kName_Caddress];
			if( temp.length() == 0)	 if( dDetail[ kName_Eaddress].length() != 0) 	temp = dDetail[ kName_Eaddress]; 
		}
		result += temp+"\n";
		
							  
		// The area line is added only when the saleable value is non-empty.
		if( dDetail[ kName_Saleable].length() > 0) {
			Double dValue = Double.parseDouble( dDetail[ kName_Saleable]);
			result += Language.MyLocalizedString( this, R.string.Saleable_Area) + areaFormat.format( dValue) + Language.MyLocalizedString( activity, R.string.sq_ft) + "\n";
		}
		
		if( dDetail[ kName_Price].length() > 0) {
			Double dValue = Double.parseDouble( dDetail[ kName_Price]);
			// English shows the price scaled to millions; other locales show the raw figure with
			// the _10T label, e.g. "725" becomes "$725" followed by that label.
			if( Language.getLocale( activity).equals( Locale.ENGLISH)) {
				dValue = dValue * 0.01;
				result += Language.MyLocalizedString( this, R.string.SoldPrice_CO) + amount3dFormat.format( dValue) + " " + Language.MyLocalizedString( activity, R.string.Million) + "\n";
			} else {
				result += Language.MyLocalizedString( this, R.string.SoldPrice_CO) + amountFormat.format( dValue) + Language.MyLocalizedString( activity, R.string._10T) + "\n";
			}
		}
		
		result += Language.MyLocalizedString( this, R.string.Input_CO) + dDetail[ kName_Input] + "\n";
		// The link is built from the same ref and year that were used for the download.
		result += Language.MyLocalizedString( this, R.string.Detail_CO) + "http://www.agency-site.example/tran_prop_detail.php?ref="+pRef+"&year="+pYear; 
		return result;
	}
	
	// Function to Share Info by Email or other Social Network method
	public void shareOnClick(View view) {
		// Before the first successful parse there is nothing to share, so the tap does nothing.
		if( dDetail == null) 	return;
		String shareText = exportToText();
	    Intent sharingIntent = new Intent( Intent.ACTION_SEND);
	    sharingIntent.setType( "text/plain");
	    sharingIntent.putExtra( Intent.EXTRA_SUBJECT, "");
	    sharingIntent.putExtra( Intent.EXTRA_TEXT, shareText);
	    // A chooser lets the user pick any app that accepts plain text.
	    startActivity( Intent.createChooser( sharingIntent, Language.MyLocalizedString( this, R.string.Share_via)));
	}	
	
	
}
