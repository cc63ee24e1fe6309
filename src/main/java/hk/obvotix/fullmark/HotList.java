/*
 * Shows hot building lists for six districts, picked through two segmented radio groups, with the
 * data fetched as XML off the UI thread. onChangeLocale builds the layout, restores the selected
 * district and starts InitTask. Its background step, downloadXML, fills eight string lists from
 * the feed, and its UI step binds each list to a GridView. Radio taps go through onCheckedChanged
 * to changeDistrict, which keeps one button checked across both groups and shows the matching
 * district layout. Grid taps and the district buttons open PropList with a keyword, a district
 * numbered from 1, or a district taken from the button's tag.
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
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HotList extends ABActivity implements RadioGroup.OnCheckedChangeListener {
	
	/**
	 * Kept so the inner AsyncTask and the adapters can use this activity as a Context.
	 */
	private Activity activity;
	
	/**
	 * Selected district: 0 to 2 for the buttons in segmentGroup1 and 3 to 5 for segmentGroup2. It
	 * survives each rebuild in onChangeLocale and is sent to PropList as selectDistrict + 1.
	 */
	private int selectDistrict = 0;
	
	SegmentedRadioGroup segmentGroup1;
	SegmentedRadioGroup segmentGroup2;
	
	/**
	 * Set while changeDistrict clears a group, so onCheckedChanged ignores the events that
	 * clearCheck raises.
	 */
	private boolean changeGroup;
	
	InitTask initTask;
    
    /**
     * One list per buildingN tag in the feed. downloadXML fills them on the background thread, and
     * the adapters and click listeners read them on the UI thread. downloadXML only appends, and
     * nothing in this class empties them.
     */
    ArrayList<String> dBuilding1 = new ArrayList<String>();
    ArrayList<String> dBuilding2 = new ArrayList<String>();
    ArrayList<String> dBuilding3 = new ArrayList<String>();
    ArrayList<String> dBuilding4 = new ArrayList<String>();
    ArrayList<String> dBuilding5 = new ArrayList<String>();
    ArrayList<String> dBuilding6 = new ArrayList<String>();
    ArrayList<String> dBuilding7 = new ArrayList<String>();
    ArrayList<String> dBuilding8 = new ArrayList<String>();
	
    /** Called when the activity is first created. */ 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Only stores the activity reference; the layout, the listeners and the download are all
		// set up in onChangeLocale.
		activity = this;
    }
	
	@Override
	public void onChangeLocale() {
		super.onChangeLocale();
		
		// Each call inflates a fresh layout, so the radio groups are looked up and given listeners
		// again below.
		setContentView(R.layout.hotlist);
		
		TopBar.add(this, "HotList", Language.MyLocalizedString(this, R.string.Nav_HotEst));
		
		segmentGroup1 = (SegmentedRadioGroup) findViewById(R.id.segmentGroup1);
		segmentGroup1.setOnCheckedChangeListener(this);
		
		segmentGroup2 = (SegmentedRadioGroup) findViewById(R.id.segmentGroup2);
		segmentGroup2.setOnCheckedChangeListener(this);
		
		// Re-checks the button for the saved district. Whenever the group's checked id actually
		// changes, this goes through onCheckedChanged and runs changeDistrict on the new views.
		switch (selectDistrict) {
		case 0:
			segmentGroup1.check(R.id.btnDistrict1);
			break;
		case 1:
			segmentGroup1.check(R.id.btnDistrict2);
			break;
		case 2:
			segmentGroup1.check(R.id.btnDistrict3);
			break;				
		case 3:
			segmentGroup2.check(R.id.btnDistrict4);
			break;
		case 4:
			segmentGroup2.check(R.id.btnDistrict5);
			break;
		case 5:
			segmentGroup2.check(R.id.btnDistrict6);
			break;				
		}
		
        // Download XML //
    	initTask = new InitTask();
    	initTask.execute(this);
	}
	
	/**
	 * Runs on the InitTask background thread. It returns true once the feed has been parsed and
	 * false on any exception; on failure the lists keep whatever entries were already added.
	 */
	public boolean downloadXML() {
		
		try {
            // The lang parameter comes from Language.getLang, so it is en, zh-Hans or zh-Hant
            // depending on the saved language.
            URL url = new URL("https://app.property.hk/" + getResources().getString(R.string.app_agent_dir) + "/rss/hotlist9.php?os=android&lang=" + Language.getLang(this)); 

            DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder(); 
            Document doc = Utils.parse(db, url);
            // Normalizing merges adjacent text nodes, so the first child of each buildingN element
            // carries its whole text.
            doc.getDocumentElement().normalize();

            NodeList xmlNodes = doc.getElementsByTagName("item");
            
            int count = xmlNodes.getLength();
            // Every item is scanned, and every child within it. A child named building1 to
            // building8, in any letter case, adds its trimmed text to the matching list:
            // <building3> ABC </building3> appends ABC to dBuilding3. Other names are ignored.
            for (int i = 0; i < count; i++) {
            
            	Node xmlNode = xmlNodes.item(i);
            	NodeList nodeItem = xmlNode.getChildNodes();
            	
            	for(int j=0; j < nodeItem.getLength(); j++) {
            		Node node = nodeItem.item(j);
            		// Skips empty elements and text nodes, since neither has a child.
            		if (node.getFirstChild() == null) continue;
            		String nodeName = node.getNodeName();

					if (nodeName.equalsIgnoreCase("building1")) {
						dBuilding1.add(node.getFirstChild().getNodeValue().trim());
					} else if (nodeName.equalsIgnoreCase("building2")) {
						dBuilding2.add(node.getFirstChild().getNodeValue().trim());
					} else if (nodeName.equalsIgnoreCase("building3")) {
						dBuilding3.add(node.getFirstChild().getNodeValue().trim());
					} else if (nodeName.equalsIgnoreCase("building4")) {
						dBuilding4.add(node.getFirstChild().getNodeValue().trim());
					} else if (nodeName.equalsIgnoreCase("building5")) {
						dBuilding5.add(node.getFirstChild().getNodeValue().trim());
					} else if (nodeName.equalsIgnoreCase("building6")) {
						dBuilding6.add(node.getFirstChild().getNodeValue().trim());
					} else if (nodeName.equalsIgnoreCase("building7")) {
						dBuilding7.add(node.getFirstChild().getNodeValue().trim());
					} else if (nodeName.equalsIgnoreCase("building8")) {
						dBuilding8.add(node.getFirstChild().getNodeValue().trim());
					}
            	}
            }
            
		} catch (Exception e){
			System.out.println("XML Pasing Excpetion = " + e);  			
			return false;
		}
		return true;
	}
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Ignores a null group, the -1 id sent when a group is cleared, and every event raised
		// while changeDistrict is clearing.
		if (group==null||checkedId<=-1||changeGroup) return;
		
		// btnDistrict1 to 3 in segmentGroup1 give 0 to 2, and btnDistrict4 to 6 in segmentGroup2
		// give 3 to 5. Any other id leaves selectDistrict unchanged.
		if (group==segmentGroup1) {
			if (checkedId == R.id.btnDistrict1) {
				selectDistrict = 0;
				changeDistrict();				
			} else if (checkedId == R.id.btnDistrict2) {
				selectDistrict = 1;
				changeDistrict();				
			} else if (checkedId == R.id.btnDistrict3) {
				selectDistrict = 2;
				changeDistrict();				
			}
		} else if (group==segmentGroup2) {
			if (checkedId == R.id.btnDistrict4) {
				selectDistrict = 3;
				changeDistrict();				
			} else if (checkedId == R.id.btnDistrict5) {
				selectDistrict = 4;
				changeDistrict();				
			} else if (checkedId == R.id.btnDistrict6) {
				selectDistrict = 5;
				changeDistrict();				
			}
		}
	}

	/**
	 * Keeps at most one button checked across the two groups by clearing the group that does not
	 * hold selectDistrict, then shows only that district's layout. It needs the groups and the
	 * layout set up by onChangeLocale.
	 */
	public void changeDistrict() {
		// The flag makes onCheckedChanged ignore whatever events clearCheck raises here.
		changeGroup = true;
		// Values of 6 or more clear both groups. For example, tapping btnDistrict5 sets 4, so only
		// segmentGroup1 is cleared.
		if (selectDistrict >= 6) {
			segmentGroup1.clearCheck();
			segmentGroup2.clearCheck();
		} else if (selectDistrict <= 2) {
			segmentGroup2.clearCheck();
		} else {
			segmentGroup1.clearCheck();
		}
		changeGroup = false;

		// At 6 the visible layout is left as it was. Any other value hides all six layouts and
		// then shows the one for 0 to 5, so a value above 6 leaves none visible.
		if (selectDistrict != 6) {
			View layoutDistrict1 = findViewById(R.id.layoutDistrict1);
			View layoutDistrict2 = findViewById(R.id.layoutDistrict2);
			View layoutDistrict3 = findViewById(R.id.layoutDistrict3);
			View layoutDistrict4 = findViewById(R.id.layoutDistrict4);
			View layoutDistrict5 = findViewById(R.id.layoutDistrict5);
			View layoutDistrict6 = findViewById(R.id.layoutDistrict6);
			
			layoutDistrict1.setVisibility(View.GONE);
			layoutDistrict2.setVisibility(View.GONE);
			layoutDistrict3.setVisibility(View.GONE);
			layoutDistrict4.setVisibility(View.GONE);
			layoutDistrict5.setVisibility(View.GONE);
			layoutDistrict6.setVisibility(View.GONE);
			
			switch (selectDistrict) {
			case 0:
				layoutDistrict1.setVisibility(View.VISIBLE);
				break;
			case 1:
				layoutDistrict2.setVisibility(View.VISIBLE);
				break;
			case 2:
				layoutDistrict3.setVisibility(View.VISIBLE);
				break;				
			case 3:
				layoutDistrict4.setVisibility(View.VISIBLE);
				break;
			case 4:
				layoutDistrict5.setVisibility(View.VISIBLE);
				break;
			case 5:
				layoutDistrict6.setVisibility(View.VISIBLE);
				break;				
			}
			
		}
	}
	
	/* Adapter showing a list of building names */
	public class bldgListAdapter extends BaseAdapter {
	    private Context context;
	    ArrayList<String> text;
	    LayoutInflater inflater = null;
	    
	    /**
	     * Keeps a reference to the given list, so the adapter shows the same list that the grid's
	     * click listener indexes by position.
	     */
	    private bldgListAdapter(Context context, ArrayList<String> txt) {
			this.context = context;
			text = txt;
	    }
	    
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	// Reuses convertView when one is given. A new row is inflated only when it is null,
        	// and its TextView is cached in a bldgListHolder tag so later reuse skips
        	// findViewById.
        	View v = convertView;
        	bldgListHolder holder;
        	
        	if (v == null) {
        		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        		
        		v = inflater.inflate(R.layout.estatelistitem, parent, false);
        		
        		holder = new bldgListHolder();
        		holder.textView = (TextView)v.findViewById(R.id.textBuilding);
        		v.setTag(holder);
        	} else {
        		holder = (bldgListHolder)v.getTag();
        	}
        	
        	// The TextView's own tag holds the row position, while the row view's tag holds the
        	// holder.
        	holder.textView.setTag(position);
        	holder.textView.setText(text.get(position));
        	
	        return v;
	    }

	    @Override
	    public int getCount() {
	        return text.size();
	    }

	    @Override
	    public Object getItem(int position) {
	        return text.get(position);
	    }

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so the click handlers look items up by position instead.
			return 0;
		}

	}
	
	public class bldgListHolder {
		TextView textView;
	}
	
	/**
	 * The "more" entry, in Chinese or English, passes the district as selectDistrict + 1, so 2
	 * becomes 3. Any other text is passed as a search keyword.
	 */
	public void openSearch(String keyword) {
		
		if (keyword.equals("更多...")||keyword.equals("MORE...")) {
			Intent intent = new Intent(this, PropList.class);
			Bundle bundle = new Bundle();
	        bundle.putInt("district", selectDistrict + 1);
	        intent.putExtras(bundle);        				
			startActivity(intent);			
		} else {
			Intent intent = new Intent(this, PropList.class);
			Bundle bundle = new Bundle();
	        bundle.putString("keyword", keyword);
	        intent.putExtras(bundle);        				
			startActivity(intent);
		}
	}
	
	/**
	 * Runs downloadXML off the UI thread and hands XMLERROR or COMPLETE to onPostExecute, which
	 * runs on the UI thread.
	 */
	protected class InitTask extends AsyncTask<Context, Integer, String> {
		@Override
		protected String doInBackground(Context... params) {
			// ---Hot list XML---	
			if (!downloadXML())
				return "XMLERROR";
		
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
			// When the download fails, a connection dialog is shown and the grids are left without
			// adapters.
			if (result == "XMLERROR") {
    			Dialog.connectionFailed(activity);
    			return;
			}
    		
			// Binds hotListGridView1 to 8 to dBuilding1 to 8 in order. Any exception, such as a
			// missing grid, is printed, and the grids after that point stay unbound.
			try {
				GridView g1 = (GridView) findViewById(R.id.hotListGridView1);
				g1.setAdapter(new bldgListAdapter(activity, dBuilding1));
				g1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						// The position indexes the same list the adapter shows, so the tapped name
						// is the text sent to openSearch.
						openSearch(dBuilding1.get(position));				
					}
				});
				GridView g2 = (GridView) findViewById(R.id.hotListGridView2);
				g2.setAdapter(new bldgListAdapter(activity, dBuilding2));
				g2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						openSearch(dBuilding2.get(position));			
					}
				});
				GridView g3 = (GridView) findViewById(R.id.hotListGridView3);
				g3.setAdapter(new bldgListAdapter(activity, dBuilding3));
				g3.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						openSearch(dBuilding3.get(position));			
					}
				});
				GridView g4 = (GridView) findViewById(R.id.hotListGridView4);
				g4.setAdapter(new bldgListAdapter(activity, dBuilding4));
				g4.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						openSearch(dBuilding4.get(position));				
					}
				});
				GridView g5 = (GridView) findViewById(R.id.hotListGridView5);
				g5.setAdapter(new bldgListAdapter(activity, dBuilding5));
				g5.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						openSearch(dBuilding5.get(position));			
					}
				});
				GridView g6 = (GridView) findViewById(R.id.hotListGridView6);
				g6.setAdapter(new bldgListAdapter(activity, dBuilding6));
				g6.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						openSearch(dBuilding6.get(position));			
					}
				});
				GridView g7 = (GridView) findViewById(R.id.hotListGridView7);
				g7.setAdapter(new bldgListAdapter(activity, dBuilding7));
				g7.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						openSearch(dBuilding7.get(position));			
					}
				});
				GridView g8 = (GridView) findViewById(R.id.hotListGridView8);
				g8.setAdapter(new bldgListAdapter(activity, dBuilding8));
				g8.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						openSearch(dBuilding8.get(position));			
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	} // End AsyncTask Class
	
	/**
	 * Opens PropList for sales (saletype S) in the selected district, numbered from 1.
	 */
	public void btnDistrictSaleOnClick(View v) {
		Integer.parseInt(v.getTag().toString());
		
		Intent intent = new Intent(this, PropList.class);
		Bundle bundle = new Bundle();
        bundle.putInt("district", selectDistrict + 1);
        bundle.putString("saletype", "S");
        intent.putExtras(bundle);        		
		
		startActivity(intent);		
	}
	
	/**
	 * Works like the sale button but sends saletype R.
	 */
	public void btnDistrictLeaseOnClick(View v) {
		Integer.parseInt(v.getTag().toString());
		
		Intent intent = new Intent(this, PropList.class);
		Bundle bundle = new Bundle();
        bundle.putInt("district", selectDistrict + 1);
        bundle.putString("saletype", "R");
        intent.putExtras(bundle);        		
		
		startActivity(intent);		
	}
	
	/**
	 * Unlike the sale and lease buttons, takes the district number from the view's integer tag
	 * instead of selectDistrict, and adds usage 2.
	 */
	public void btnDistrictShopOnClick(View v) {
		int district = Integer.parseInt(v.getTag().toString());
		
		Intent intent = new Intent(this, PropList.class);
		Bundle bundle = new Bundle();
        bundle.putInt("district", district);
        bundle.putInt("usage", 2);
        intent.putExtras(bundle);  
		
		startActivity(intent);		
	}

}
