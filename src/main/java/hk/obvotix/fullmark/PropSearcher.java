/*
 * Builds a property search form in which a main list of filter categories opens one hidden
 * sub-list at a time, and each sub-list click both stores a filter value and relabels the category
 * row that opened it. onChangeLocale inflates the layout, loads every list from string-array
 * resources and wires the click handlers, then calls resetView(-1) so every sub-list starts
 * hidden. The searchInfo fields, priceSelectId and isGfChecked hold the chosen filters between
 * clicks; onReset clears them and onSubmitSearch copies them into a Bundle that starts the
 * PropList activity.
 */
package hk.obvotix.fullmark;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

/**
 * Also acts as the listener for the sale-type segmented group, so onCheckedChanged receives that
 * group's changes.
 */
public class PropSearcher extends ABActivity implements RadioGroup.OnCheckedChangeListener {
    
	/**
	 * Adapter for the main category list; onReset reattaches it so the category rows are drawn
	 * again with their default labels.
	 */
	ArrayAdapter<String> listAdapter;
	ArrayAdapter<String> distAdapter;
	ArrayAdapter<String> priceItemAdapter;
	ArrayAdapter<String> rentItemAdapter;
	ArrayAdapter<String> roomAdapter;
	ArrayAdapter<String> usageItemAdapter;
	ArrayAdapter<String> grossItemAdapter;
	ArrayAdapter<String> gdnItemAdapter;
	
	EditText searchtitle;
	ImageView keyword_icon_delete;
	CheckBox gfCheckBox;
    SegmentedRadioGroupColor segmenttype;
    ListView listItem;
    ListView listDist;
    ListView listRoomItem;
    ListView listUsageItem;
    ListView listGrossItem;
    ListView listGdnItem;
    ListView listPriceItem;
    ListView listRentItem;
    /**
     * Row texts for the main list; a row's position is the index resetView uses to choose which
     * sub-list to show.
     */
    String[] listData;
    String[] distData;
    String[] usageItemData;
    String[] grossItemData;
    String[] gdnItemData;
    String[] priceItemData;
    String[] rentItemData;
    String[] roomItemData;
    /**
     * Ground-floor flag sent as "isGfChecked": 1 when the box is ticked and 0 when it is unticked
     * (set by gfClicked), -1 after onReset, and 0 by Java default before either runs.
     */
    int isGfChecked;
    
    
    //filter value
    int searchInfoDistrict;
	/**
	 * "" for all, "S" or "R" from the segmented group; null until the group changes or onReset
	 * runs.
	 */
	String searchInfoSaleType;
	String searchInfoKeyword;
	String searchInfoWebselect;
	int searchInfoUsage;
	String searchInfoGross1;
	String searchInfoGross2;
	String searchInfoGdn1;
	String searchInfoGdn2;
	String searchInfoPrice1;
	String searchInfoPrice2;
	/**
	 * Raw row position of the price sub-list, sent alongside the two price bounds.
	 */
	int priceSelectId = 0;
	String searchInfoRent1;
	String searchInfoRent2;
	int searchInfoRoom;
    /**
     * Main-list row last tapped; every sub-list handler recolours and relabels this row. It is set
     * in the same click that makes a sub-list visible, so it is set before any sub-list row can be
     * tapped.
     */
    View activeList;
	/**
	 * Kept so the anonymous click handlers can pass this activity to Language.MyLocalizedString.
	 */
	public Activity activity;
    @Override  
    public void onCreate(Bundle savedInstanceState) {  
        // Only records the activity reference; the layout and all listeners are set up in
        // onChangeLocale.
        super.onCreate(savedInstanceState);
        activity = this; 
    }
    
    @Override  
    public void onChangeLocale() {
    	super.onChangeLocale();
    	// Inflates the whole screen here, so every view lookup and adapter below must run after
    	// this line.
    	setContentView(R.layout.propsearcher); 

    	 TopBar.add(this, "SearchActivity", "Serch");
    	 // Keeps the soft keyboard hidden when the screen opens, even though the keyword field is
    	 // on screen.
    	 getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    	 
    	// With no extras the district stays at its current value; with extras but no "district"
    	// key it becomes -1.
    	Bundle extras = getIntent().getExtras();
    	if (extras != null) {
    		this.searchInfoDistrict = extras.getInt("district", -1);
    	}
    		
    	listDist = (ListView) findViewById(R.id.listDist);
    	listPriceItem = (ListView) findViewById(R.id.listPrice);
    	listRentItem = (ListView) findViewById(R.id.listRent);
    	listRoomItem = (ListView) findViewById(R.id.listRoom);
    	listUsageItem = (ListView) findViewById(R.id.listUsage);
    	listGrossItem = (ListView) findViewById(R.id.listGrossItem);
    	listGdnItem = (ListView) findViewById(R.id.listGdnItem);
    	
    	
    	// The usage array is loaded again further down before its adapter is built. The Gdn list
    	// loads the same gross array, so both area lists show the same rows.
    	usageItemData = getResources().getStringArray(R.array.prop_usage_list);
    	grossItemData = getResources().getStringArray(R.array.prop_gross_list);
    	gdnItemData = getResources().getStringArray(R.array.prop_gross_list);
    	
    	
    	segmenttype = (SegmentedRadioGroupColor) findViewById(R.id.segmentGroup1);
		segmenttype.setOnCheckedChangeListener(this);
		gfCheckBox = (CheckBox)findViewById(R.id.gf_box);
    	
    	searchtitle = (EditText) findViewById(R.id.SearchKeyword);
    	keyword_icon_delete = (ImageView) findViewById(R.id.keyword_delete);
    	
    	// Only onTextChanged acts; it keeps the delete icon in step with whether the keyword field
    	// is empty.
    	searchtitle.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// show the delete icon while the keyword field has text
				if (s.length() > 0) {
					keyword_icon_delete.setVisibility(View.VISIBLE);
				} else {
					keyword_icon_delete.setVisibility(View.GONE);
				}
				
			}
    		
    	});
    	 
		 listItem = (ListView) findViewById(R.id.listItem);
    	 // Defined Array values to show in ListView
		 listData = getResources().getStringArray(R.array.psearchitem_list);
    	  
    	 // Custom adapter whose rows use the layout with itemText and itemBar views, which the
    	 // sub-list handlers look up on activeList.
    	 listAdapter = new ItemListAdapter(this, listData);
    	  
    	 // Assign adapter to ListView
		 listItem.setAdapter(listAdapter);
    	  
    	 // ListView Item Click Listener
		 listItem.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    	  
    	   @Override
    	   public void onItemClick(AdapterView<?> parent, final View view,
    	     int position, long id) {
    		   // Shows only the sub-list that matches this row (for example, position 3 shows the
    		   // price list) before remembering the row as activeList.
    		   resetView( position);
    		   activeList = view;
    	   }
    	  
    	  });
    		
    	//---Dist---
    	
    	distData = getResources().getStringArray(R.array.prop_district_list);
  	  
    	   // Each sub-list uses a plain ArrayAdapter over its resource array with the
    	   // searchlistitem row layout.
    	   distAdapter = new ArrayAdapter<String>(this,
    			      R.layout.searchlistitem, distData);
    	  
    	 // Assign adapter to ListView
    	   listDist.setAdapter(distAdapter);


    	 // ListView Item Click Listener
		 listDist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    	  
    	   @Override
    	   public void onItemClick(AdapterView<?> parent, final View view,
    	     int position, long id) {
    		   // The same pattern runs in every sub-list handler. Position 0 is the unfiltered
    		   // row: the category row turns grey (#444444 text, #727272 bar) and shows its
    		   // localized heading. Any other position turns it orange (#c96300 text, #e08400 bar)
    		   // and shows the chosen entry's text.
    		   TextView item = (TextView) activeList.findViewById(R.id.itemText);
    		   TextView bar = (TextView) activeList.findViewById(R.id.itemBar);
    		   if (position > 0) {
    			   item.setTextColor(Color.parseColor("#c96300"));
    			   bar.setBackgroundColor(Color.parseColor("#e08400"));
    			   item.setText(distData[position]);
    		   } else {
    			   item.setTextColor(Color.parseColor("#444444"));
    			   bar.setBackgroundColor(Color.parseColor("#727272"));
    			   item.setText(Language.MyLocalizedString(activity, R.string.District));
    		   }
    		   
    		   // District is stored as the raw row position, so 0 means no district filter.
    		   searchInfoDistrict = position;
    		
    	   }
    	  
    	  });
		 
		 
		//---Price---
	    	
	    	priceItemData = getResources().getStringArray(R.array.prop_price_list);
	  	  
	    	   priceItemAdapter = new ArrayAdapter<String>(this,
	    			      R.layout.searchlistitem, priceItemData);
	    	  
	    	 // Assign adapter to ListView
	    	   listPriceItem.setAdapter(priceItemAdapter);


	    	 // ListView Item Click Listener
			 listPriceItem.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    	  
	    	   @Override
	    	   public void onItemClick(AdapterView<?> parent, final View view,
	    	     int position, long id) {
	    		   // Price positions 0 to 10 map to fixed lower and upper bounds. For example,
	    		   // position 3 gives "200" and "300". An empty string leaves that end open, as in
	    		   // position 1 (no lower bound), position 10 (no upper bound) and position 0
	    		   // (both open). Positions past 10 leave the previous bounds unchanged.
	    		   priceSelectId = position;
	    		   switch(position) {
	    		   case 0:
	    			   searchInfoPrice1 = "";
	    			   searchInfoPrice2 = "";
	    			   break;
	    		   case 1: 
	    			   searchInfoPrice1 = "";
	    			   searchInfoPrice2 = "100";
	    			   break;
	    		   case 2: 
	    			   searchInfoPrice1 = "100";
	    			   searchInfoPrice2 = "200";
	    			   break;
	    		   case 3:
	    			   searchInfoPrice1 = "200";
	    			   searchInfoPrice2 = "300";
	    			   break;
	    		   case 4:
	    			   searchInfoPrice1 = "300";
	    			   searchInfoPrice2 = "500";
	    			   break;
	    		   case 5:
	    			   searchInfoPrice1 = "500";
	    			   searchInfoPrice2 = "800";
	    			   break;
	    		   case 6:
	    			   searchInfoPrice1 = "800";
	    			   searchInfoPrice2 = "1000";
	    			   break;
	    		   case 7:
	    			   searchInfoPrice1 = "1000";
	    			   searchInfoPrice2 = "1200";
	    			   break;    			   
	    		   case 8:
	    			   searchInfoPrice1 = "1200";
	    			   searchInfoPrice2 = "1500";
	    			   break;
	    		   case 9:
	    			   searchInfoPrice1 = "1500";
	    			   searchInfoPrice2 = "2000";
	    			   break;
	    		   case 10:
	    			   searchInfoPrice1 = "2000";
	    			   // Top row: lower bound only.
	    			   searchInfoPrice2 = "";
	    			   break;
	    		   } 
	    		   // Relabels the category row after the bounds are stored, using the grey or
	    		   // orange styling described for the district list.
	    		   TextView item = (TextView) activeList.findViewById(R.id.itemText);
	    		   TextView bar = (TextView) activeList.findViewById(R.id.itemBar);
	    		   if (position > 0) {
	    			   item.setTextColor(Color.parseColor("#c96300"));
	    			   bar.setBackgroundColor(Color.parseColor("#e08400"));
	    			   item.setText(priceItemData[position]);
	    		   } else {
	    			   item.setTextColor(Color.parseColor("#444444"));
	    			   bar.setBackgroundColor(Color.parseColor("#727272"));
	    			   item.setText(Language.MyLocalizedString(activity, R.string.Price));
	    		   }
	    	   }
	    	  
	    	  });
			 
			 
			 //---Rent---
		    	
		    	rentItemData = getResources().getStringArray(R.array.prop_rent_list);
		  	  
		    	   rentItemAdapter = new ArrayAdapter<String>(this,
		    			      R.layout.searchlistitem, rentItemData);
		    	  
		    	 // Assign adapter to ListView
		    	   listRentItem.setAdapter(rentItemAdapter);


		    	 // ListView Item Click Listener
				 listRentItem.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    	  
		    	   @Override
		    	   public void onItemClick(AdapterView<?> parent, final View view,
		    	     int position, long id) {
		    		   // Rent positions 0 to 8 map to bounds in the same way. For example,
		    		   // position 2 gives "5000" to "10000", and position 1 has only an upper
		    		   // bound of "4999".
		    		   switch(position) {
		    		   case 0:
		    			   searchInfoRent1 = "";
		    			   searchInfoRent2 = "";
		    			   break;
		    		   case 1: 
		    			   searchInfoRent1 = "";
		    			   searchInfoRent2 = "4999";
		    			   break;
		    		   case 2: 
		    			   searchInfoRent1 = "5000";
		    			   searchInfoRent2 = "10000";
		    			   break;
		    		   case 3:
		    			   searchInfoRent1 = "10000";
		    			   searchInfoRent2 = "15000";
		    			   break;
		    		   case 4:
		    			   searchInfoRent1 = "15000";
		    			   searchInfoRent2 = "20000";
		    			   break;
		    		   case 5:
		    			   searchInfoRent1 = "20000";
		    			   searchInfoRent2 = "30000";
		    			   break;
		    		   case 6:
		    			   searchInfoRent1 = "30000";
		    			   searchInfoRent2 = "50000";
		    			   break;
		    		   case 7:
		    			   searchInfoRent1 = "50000";
		    			   searchInfoRent2 = "100000";
		    			   break;    			   
		    		   case 8:
		    			   // Top row: lower bound "100001" with no upper bound.
		    			   searchInfoRent1 = "100001";
		    			   searchInfoRent2 = "";
		    			   break;
		    		   }
		    		   
		    		   TextView item = (TextView) activeList.findViewById(R.id.itemText);
		    		   TextView bar = (TextView) activeList.findViewById(R.id.itemBar);
		    		   if (position > 0) {
		    			   item.setTextColor(Color.parseColor("#c96300"));
		    			   bar.setBackgroundColor(Color.parseColor("#e08400"));
		    			   item.setText(rentItemData[position]);
		    		   } else {
		    			   item.setTextColor(Color.parseColor("#444444"));
		    			   bar.setBackgroundColor(Color.parseColor("#727272"));
		    			   item.setText(Language.MyLocalizedString(activity, R.string.Rents));
		    		   }
		    	   }
		    	  
		    	  });
				 
				 
				//---Room---
		    	
		    	roomItemData = getResources().getStringArray(R.array.prop_room_list);
		  	  
		    	   roomAdapter = new ArrayAdapter<String>(this,
		    			      R.layout.searchlistitem, roomItemData);
		    	  
		    	 // Assign adapter to ListView
		    	   listRoomItem.setAdapter(roomAdapter);


		    	 // ListView Item Click Listener
				 listRoomItem.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    	  
		    	   @Override
		    	   public void onItemClick(AdapterView<?> parent, final View view,
		    	     int position, long id) {
		    		   TextView item = (TextView) activeList.findViewById(R.id.itemText);
		    		   TextView bar = (TextView) activeList.findViewById(R.id.itemBar);
		    		   if (position > 0) {
		    			   item.setTextColor(Color.parseColor("#c96300"));
		    			   bar.setBackgroundColor(Color.parseColor("#e08400"));
		    			   item.setText(roomItemData[position]);
		    		   } else {
		    			   item.setTextColor(Color.parseColor("#444444"));
		    			   bar.setBackgroundColor(Color.parseColor("#727272"));
		    			   item.setText(Language.MyLocalizedString(activity, R.string.Layout));
		    		   }
		    		   
		    		   // Room, like district, is stored as the raw row position, with 0 meaning no
		    		   // filter.
		    		   searchInfoRoom = position;
		    		
		    	   }
		    	  
		    	  });
				 
				 
		    	//---Usage---
		    	
		    	usageItemData = getResources().getStringArray(R.array.prop_usage_list);
		  	  
		    	   usageItemAdapter = new ArrayAdapter<String>(this,
		    			      R.layout.searchlistitem, usageItemData);
		    	  
		    	 // Assign adapter to ListView
		    	   listUsageItem.setAdapter(usageItemAdapter);


		    	 // ListView Item Click Listener
				 listUsageItem.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    	  
		    	   @Override
		    	   public void onItemClick(AdapterView<?> parent, final View view,
		    	     int position, long id) {
		    		   TextView item = (TextView) activeList.findViewById(R.id.itemText);
		    		   TextView bar = (TextView) activeList.findViewById(R.id.itemBar);
		    		   if (position > 0) {
		    			   item.setTextColor(Color.parseColor("#c96300"));
		    			   bar.setBackgroundColor(Color.parseColor("#e08400"));
		    			   item.setText(usageItemData[position]);
		    		   } else {
		    			   item.setTextColor(Color.parseColor("#444444"));
		    			   bar.setBackgroundColor(Color.parseColor("#727272"));
		    			   item.setText(Language.MyLocalizedString(activity, R.string.Usage));
		    		   }
		    		   
		    		   // Usage is likewise the raw row position.
		    		   searchInfoUsage = position;
		    		
		    	   }
		    	  
		    	  });
				 
				 
				 //---Gross Area---
					listGrossItem = (ListView) findViewById(R.id.listGrossItem);
			    	  
			    	   grossItemAdapter = new ArrayAdapter<String>(this,
			    			      R.layout.searchlistitem, grossItemData);
			    	  
			    	 // Assign adapter to ListView
			    	 listGrossItem.setAdapter(grossItemAdapter);
	
	
			    	 // ListView Item Click Listener
					 listGrossItem.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			    	  
			    	   @Override
			    	   public void onItemClick(AdapterView<?> parent, final View view,
			    	     int position, long id) {
			    		   // Gross area positions 0 to 11 map to ranges that do not overlap, each
			    		   // starting one above the previous upper bound. For example, position 2
			    		   // gives "401" to "600", and position 11 gives "10001" with no upper
			    		   // bound.
			    		   switch(position) {
			    		   case 0:
			    			   searchInfoGross1 = "";
			    			   searchInfoGross2 = "";    			   
			    			   break;
			    		   case 1: 
			    			   searchInfoGross1 = "1";
			    			   searchInfoGross2 = "400";     			   
			    			   break;
			    		   case 2: 
			    			   searchInfoGross1 = "401";
			    			   searchInfoGross2 = "600";     			   
			    			   break;
			    		   case 3:
			    			   searchInfoGross1 = "601";
			    			   searchInfoGross2 = "800";   			   
			    			   break;
			    		   case 4:
			    			   searchInfoGross1 = "801";
			    			   searchInfoGross2 = "1000";     			   
			    			   break;
			    		   case 5:
			    			   searchInfoGross1 = "1001";
			    			   searchInfoGross2 = "1200";   			   
			    			   break;
			    		   case 6:
			    			   searchInfoGross1 = "1201";
			    			   searchInfoGross2 = "1500";     			   
			    			   break;
			    		   case 7:
			    			   searchInfoGross1 = "1501";
			    			   searchInfoGross2 = "2000";    			   
			    			   break;
			    		   case 8:
			    			   searchInfoGross1 = "2001";
			    			   searchInfoGross2 = "3000";     			   
			    			   break;
			    		   case 9:
			    			   searchInfoGross1 = "3001";
			    			   searchInfoGross2 = "5000";    			   
			    			   break;
			    		   case 10:
			    			   searchInfoGross1 = "5001";
			    			   searchInfoGross2 = "10000";
			    			   break;
			    		   case 11:
			    			   searchInfoGross1 = "10001";
			    			   searchInfoGross2 = "";
			    			   break;    			   
			    		   }
			    		   
			    		   
			    		   TextView item = (TextView) activeList.findViewById(R.id.itemText);
			    		   TextView bar = (TextView) activeList.findViewById(R.id.itemBar);
			    		   if (position > 0) {
			    			   item.setTextColor(Color.parseColor("#c96300"));
			    			   bar.setBackgroundColor(Color.parseColor("#e08400"));
			    			   item.setText(grossItemData[position]);
			    		   } else {
			    			   item.setTextColor(Color.parseColor("#444444"));
			    			   bar.setBackgroundColor(Color.parseColor("#727272"));
			    			   item.setText(Language.MyLocalizedString(activity, R.string.Gross_Area));
			    		   }
			    	   }
			    	  
			    	  });
					 
					 
			    	//---Gdn Area---
						listGdnItem = (ListView) findViewById(R.id.listGdnItem);
				    	  
				    	   gdnItemAdapter = new ArrayAdapter<String>(this,
				    			      R.layout.searchlistitem, gdnItemData);
				    	  
				    	 // Assign adapter to ListView
				    	 listGdnItem.setAdapter(gdnItemAdapter);
		
		
				    	 // ListView Item Click Listener
						 listGdnItem.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				    	  
				    	   @Override
				    	   public void onItemClick(AdapterView<?> parent, final View view,
				    	     int position, long id) {
				    		   // Uses the same position-to-range table as the gross handler, but
				    		   // stores the result in the Gdn fields.
				    		   switch(position) {
				    		   case 0:
				    			   searchInfoGdn1 = "";
				    			   searchInfoGdn2 = "";    			   
				    			   break;
				    		   case 1: 
				    			   searchInfoGdn1 = "1";
				    			   searchInfoGdn2 = "400";     			   
				    			   break;
				    		   case 2: 
				    			   searchInfoGdn1 = "401";
				    			   searchInfoGdn2 = "600";     			   
				    			   break;
				    		   case 3:
				    			   searchInfoGdn1 = "601";
				    			   searchInfoGdn2 = "800";   			   
				    			   break;
				    		   case 4:
				    			   searchInfoGdn1 = "801";
				    			   searchInfoGdn2 = "1000";     			   
				    			   break;
				    		   case 5:
				    			   searchInfoGdn1 = "1001";
				    			   searchInfoGdn2 = "1200";   			   
				    			   break;
				    		   case 6:
				    			   searchInfoGdn1 = "1201";
				    			   searchInfoGdn2 = "1500";     			   
				    			   break;
				    		   case 7:
				    			   searchInfoGdn1 = "1501";
				    			   searchInfoGdn2 = "2000";    			   
				    			   break;
				    		   case 8:
				    			   searchInfoGdn1 = "2001";
				    			   searchInfoGdn2 = "3000";     			   
				    			   break;
				    		   case 9:
				    			   searchInfoGdn1 = "3001";
				    			   searchInfoGdn2 = "5000";    			   
				    			   break;
				    		   case 10:
				    			   searchInfoGdn1 = "5001";
				    			   searchInfoGdn2 = "10000";    			   
				    			   break;
				    		   case 11:
				    			   searchInfoGdn1 = "10001";
				    			   searchInfoGdn2 = "";    			   
				    			   break;    			   
				    		   }
				    		   TextView item = (TextView) activeList.findViewById(R.id.itemText);
				    		   TextView bar = (TextView) activeList.findViewById(R.id.itemBar);
				    		   if (position > 0) {
				    			   item.setTextColor(Color.parseColor("#c96300"));
				    			   bar.setBackgroundColor(Color.parseColor("#e08400"));
				    			   item.setText(gdnItemData[position]);
				    		   } else {
				    			   item.setTextColor(Color.parseColor("#444444"));
				    			   bar.setBackgroundColor(Color.parseColor("#727272"));
				    			   item.setText(Language.MyLocalizedString(activity, R.string.Saleable_Area));
				    		   }
				    		   
				       
				    	   }
				    	  
				    	  });
	 // -1 matches no case in resetView, so all sub-lists start hidden until a category row is
	 // tapped.
	 resetView(-1);
    }
    
    /**
     * Hides all seven sub-lists first, then shows at most one, so no two are ever visible
     * together.
     */
    public void resetView(int selected) {
    	listDist.setVisibility(View.GONE);
		listPriceItem.setVisibility(View.GONE);
		listRentItem.setVisibility(View.GONE);
		listRoomItem.setVisibility(View.GONE);
		listUsageItem.setVisibility(View.GONE);
		
		
		listGrossItem.setVisibility(View.GONE);
		listGdnItem.setVisibility(View.GONE);
    	// Main-list positions 0 to 6 select district, gross, Gdn, price, rent, usage and room in
    	// that order. Any other value, such as -1 or a position above 6, leaves every sub-list
    	// hidden.
    	switch(selected) {
    	case 0:
    		listDist.setVisibility(View.VISIBLE);
    		break;
    	case 1:
    		// gross
    		listGrossItem.setVisibility(View.VISIBLE);
    		break;
    	case 2: 
    		// gdn    		
    		listGdnItem.setVisibility(View.VISIBLE);
    		break;
    	case 3: 
    		// price    		
    		listPriceItem.setVisibility(View.VISIBLE);
    		break;
    	case 4:
    		// rent    		
    		listRentItem.setVisibility(View.VISIBLE);
    		break;
    	case 5:
    		// usage    		
    		listUsageItem.setVisibility(View.VISIBLE);
    		break;
    	case 6:
    		// room    		
    		listRoomItem.setVisibility(View.VISIBLE);
    		break;
    	}
    }
    
    /**
     * Button handler that returns the form to its starting state: views first, then the stored
     * filter values.
     */
    public void onReset(View button) {
    	resetView(-1);
    	
    	// Reattaching each adapter makes its list rebuild its rows. ItemListAdapter inflates a
    	// fresh row every time, so category labels recoloured by the sub-list handlers go back to
    	// their layout defaults.
    	listData = getResources().getStringArray(R.array.psearchitem_list);
    	listItem.setAdapter(listAdapter);
    	
    	distData = getResources().getStringArray(R.array.prop_district_list);
    	listDist.setAdapter(distAdapter);
    	
    	roomItemData = getResources().getStringArray(R.array.prop_room_list);
    	listRoomItem.setAdapter(roomAdapter);
    	
    	usageItemData = getResources().getStringArray(R.array.prop_usage_list);
    	listUsageItem.setAdapter(usageItemAdapter);
    	
    	grossItemData = getResources().getStringArray(R.array.prop_gross_list);
    	listGrossItem.setAdapter(grossItemAdapter);
    	
    	gdnItemData = getResources().getStringArray(R.array.prop_gross_list);
    	listGdnItem.setAdapter(gdnItemAdapter);
    	
    	priceItemData = getResources().getStringArray(R.array.prop_price_list);
    	listPriceItem.setAdapter(priceItemAdapter);
    	
    	rentItemData = getResources().getStringArray(R.array.prop_rent_list);
    	listRentItem.setAdapter(rentItemAdapter);
    	
    	// Sets the checkbox directly, which does not go through gfClicked; isGfChecked is reset
    	// separately below.
    	gfCheckBox.setChecked(false);
    	// Selecting btnAll fires onCheckedChanged, which also sets the sale type to "".
    	segmenttype.check(R.id.btnAll);
    	
    	searchtitle.setText("");
        
		// Resetting to 0 means "no filter" for these position-based values, which matches row 0 of
		// their sub-lists.
		searchInfoDistrict = 0;
    	searchInfoUsage = 0;
    	searchInfoRoom = 0;
    	searchInfoGdn1 = "";
    	searchInfoGdn2 = "";
    	searchInfoSaleType = "";
    	searchInfoKeyword = "";
    	searchInfoWebselect = "";
    	searchInfoGross1 = "";
    	
    	searchInfoGross2 = "";
    	searchInfoPrice1 = "";
    	searchInfoPrice2 = "";
    	priceSelectId = 0;
    	searchInfoRent1 = "";
    	searchInfoRent2 = "";
    	// -1 marks that the ground-floor box has not been touched since the reset, as distinct
    	// from an explicit 0 (unticked).
    	isGfChecked = -1;
    }
    
    /**
     * The keyword is the only value read from a view at submit time; every other filter comes from
     * the fields set by the click handlers. String fields not yet set by a click or onReset are
     * passed as null.
     */
    public void onSubmitSearch(View v) {
    	
    	// Reads the field as it is now, so text typed since the last click is included.
    	searchInfoKeyword = searchtitle.getText().toString();
    	Intent intent = new Intent(this, PropList.class);
    	Bundle bundle = new Bundle();
    	bundle.putInt("district", searchInfoDistrict);
    	bundle.putInt("usage", searchInfoUsage);
    	bundle.putInt("room", searchInfoRoom);
    	bundle.putString("gdn1", searchInfoGdn1);
    	bundle.putString("gdn2", searchInfoGdn2);
    	bundle.putString("saletype", searchInfoSaleType);
    	bundle.putString("keyword", searchInfoKeyword);
    	
    	
    	bundle.putString("gross1", searchInfoGross1);
    	bundle.putString("gross2", searchInfoGross2);
    	
    	bundle.putString("price1", searchInfoPrice1);
    	bundle.putString("price2", searchInfoPrice2);
    	bundle.putInt("priceSelectId", priceSelectId);
    	
    	bundle.putString("rent1", searchInfoRent1);
    	bundle.putString("rent2", searchInfoRent2);
    	
    	// Passes 1, 0 or -1 as described at the field, so PropList can tell an untouched box apart
    	// from an unticked one.
    	bundle.putInt("isGfChecked", isGfChecked);
    	
    	intent.putExtras(bundle);
    	startActivity(intent);
    }
    
    /**
     * Clears the keyword; the text watcher would also hide the icon, so the second line here
     * repeats that.
     */
    public void keywordDelete(View v) {
    	searchtitle.setText("");
    	keyword_icon_delete.setVisibility(View.GONE);
    }
     
    /**
     * Click handler for the checkbox, so isChecked already reflects the new state when this runs.
     */
    public void gfClicked(View v) {
    	CheckBox btn = (CheckBox)v;
    	if(btn.isChecked())isGfChecked = 1;
    	else isGfChecked = 0;
    }
    
    /**
     * Array adapter for the main list that draws each row from the propsearcherlistitem layout and
     * sets only its itemText.
     */
    public class ItemListAdapter extends ArrayAdapter<String> {
   	 
    	   private final Activity context;
    	   private final String[] item;
    	  
    	   public ItemListAdapter(Activity context, String[] item) {
    	    super(context, R.layout.propsearcherlistitem, item);
    	    this.context = context;
    	    this.item = item;
    	   }
    	  
    	   @Override
    	   public View getView(int position, View view, ViewGroup parent) {
    	   LayoutInflater inflater = context.getLayoutInflater();
    	   // Inflates a new row on every call and never reuses the recycled view passed in, so the
    	   // colour changes made on activeList are not carried over into rows drawn later.
    	   View rowView = inflater.inflate(R.layout.propsearcherlistitem, null, true);
    	   TextView txtTitle = (TextView) rowView.findViewById(R.id.itemText);
    	  	  
    	   txtTitle.setText(item[position]);
    	 
    	   return rowView;
    	   }
    	} 
   	 
    /**
     * Only the sale-type group is handled here; changes from any other group are ignored.
     */
    @Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (group == segmenttype) {
			// Maps btnAll, btnBuy and btnRent to "", "S" and "R". Any other checked id leaves the
			// previous sale type in place.
			if (checkedId == R.id.btnAll) {
				searchInfoSaleType = "";
			}else if(checkedId == R.id.btnBuy){
				searchInfoSaleType = "S";
			}else if(checkedId == R.id.btnRent){
				searchInfoSaleType = "R";
			}
			
		}
	}
    
}
