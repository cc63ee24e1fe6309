/*
 * Builds a transaction search form where tapping a row in the type list shows one of four option
 * lists: district, saleable area, year or month. Tapping an option stores it in a searchInfo field
 * and relabels the type row that was last tapped. A segmented control sets the usage code to R or
 * P, and the keyword box shows a delete icon while it holds text. onSubmitSearch packs the six
 * searchInfo values into a Bundle and starts TranList, while onReset hides the option lists and
 * restores the defaults. All views and listeners are wired in onChangeLocale, so every other
 * handler relies on it having run first.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

public class TranSearcher extends ABActivity implements RadioGroup.OnCheckedChangeListener
{
	SegmentedRadioGroupColor segmenttype;
	
	/**
	 * Type-list row that was tapped last. Each option-list click relabels this row, so an option
	 * list only works after a type row has been tapped.
	 */
	View activeList;
	
	EditText searchtitle;
	ImageView keyword_icon_delete;
	
	ListView listItem;
	String[] listItemData;
	ArrayAdapter<String> listAdapter;
	
	ListView listDist;
	String[] distItemData;
	ArrayAdapter<String> distAdapter;
	
	ListView listGrossItem;
	String[] grossItemData;
	ArrayAdapter<String> grossItemAdapter;
	
	ListView listYearItem;
	String[] yearItemData;
	ArrayAdapter<String> yearItemAdapter;
	
	ListView listMonthItem;
	String[] monthItemData;
	ArrayAdapter<String> monthItemAdapter;
	
	ArrayAdapter<String> usageItemAdapter;
	
	/**
	 * Index into the district array. The click handler treats 0 as no district chosen and then
	 * shows the plain District label.
	 */
	int searchInfoDistrict;
	/**
	 * Usage code sent under the key usage. Only R or P is ever assigned, by onCheckedChanged and
	 * onReset.
	 */
	String searchInfoUsage = "R";
	/**
	 * Index into the gross-area array, where 0 means no filter, as with the district index.
	 */
	int searchInfoGross;
	/**
	 * Holds the displayed label text itself rather than an index, for example the year number
	 * followed by the localized suffix.
	 */
	String searchInfoYear;
	String searchInfoMonth;
	String searchInfoKeyword;
	/**
	 * Six year labels filled in onChangeLocale, with the current year first.
	 */
	String[] tran_year_list = new String[6];
	
	private Activity activity;
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        

    }
    
    /**
     * Inflates the layout, sets the top bar title and wires every list and listener. Fields read
     * by the click handlers and by onReset are first assigned here.
     */
    public void onChangeLocale(){
		super.onChangeLocale();
		setContentView(R.layout.transearcher);
		TopBar.add(this, "SearchActivity", Language.MyLocalizedString(this, R.string.Transaction));
        
		activity = this;
        // Keeps the soft keyboard closed when the screen opens, even though the keyword box is on
        // it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
        listDist = (ListView) this.findViewById(R.id.listDist);         
        listGrossItem = (ListView) this.findViewById(R.id.listGrossItem);        
        listYearItem = (ListView) this.findViewById(R.id.listYearItem);
        listMonthItem = (ListView) this.findViewById(R.id.listMonthItem);

		searchtitle = (EditText) findViewById(R.id.SearchKeyword);
		keyword_icon_delete = (ImageView) findViewById(R.id.keyword_delete);
		searchtitle.addTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable arg0) {	
			}

		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		    }

		    // The delete icon is visible only while the box holds at least one character.
		    public void onTextChanged(CharSequence s, int start, int before, int count) {	
		    	if (s.length() > 0){
		    		keyword_icon_delete.setVisibility(View.VISIBLE);
		    	}
		    	else{
		    		keyword_icon_delete.setVisibility(View.GONE);
		    	}
		    }
		});
		
        segmenttype = (SegmentedRadioGroupColor) findViewById(R.id.segmentGroup1);
        // Usage changes arrive through onCheckedChanged on this activity.
        segmenttype.setOnCheckedChangeListener(this);
        
        // Type
        listItem = (ListView) this.findViewById(R.id.listItem);
		listItemData = getResources().getStringArray(R.array.tsearchitem_list); 
		// The type list uses the custom adapter, and its row position (0 to 3) is passed to
		// resetView to choose the visible option list.
		listAdapter = new ItemListAdapter(this, listItemData);
		listItem.setAdapter(listAdapter);
    	listItem.setOnItemClickListener(new AdapterView.OnItemClickListener() {			
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				resetView(position);
				// Remembered after resetView so the option handlers know which row label to
				// rewrite.
				activeList = view;
			}			
		}); 
    	
		// District
		distItemData = getResources().getStringArray(R.array.tran_district_list);
		distAdapter = new ArrayAdapter<String>(this, R.layout.searchlistitem, distItemData);
		listDist.setAdapter(distAdapter);
    	listDist.setOnItemClickListener(new AdapterView.OnItemClickListener() {			

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// Both text views are looked up in the remembered type row, not in the tapped
				// option row.
				TextView itemText = (TextView) activeList.findViewById(R.id.itemText);
				TextView itemBar = (TextView) activeList.findViewById(R.id.itemBar);
				searchInfoDistrict = position;
				// Position 0 restores the neutral colours and the District label, and any later
				// position shows that district's name in the highlight colours. For example,
				// tapping position 3 stores 3 and sets the row text to distItemData[3].
				if (position > 0){
					itemText.setTextColor(Color.parseColor("#c96300"));
					itemBar.setBackgroundColor(Color.parseColor("#e08400"));
					itemText.setText(distItemData[position]);
				}
				else{
					itemText.setTextColor(Color.parseColor("#444444"));
					itemBar.setBackgroundColor(Color.parseColor("#727272"));
					itemText.setText(Language.MyLocalizedString(activity,R.string.District_CO));
				}
			}			
		});   	
		
		// Gross
		grossItemData = getResources().getStringArray(R.array.tran_gross_list);
		grossItemAdapter = new ArrayAdapter<String>(this, R.layout.searchlistitem, grossItemData);
		listGrossItem.setAdapter(grossItemAdapter);
    	listGrossItem.setOnItemClickListener(new AdapterView.OnItemClickListener() {			

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				TextView itemText = (TextView) activeList.findViewById(R.id.itemText);
				TextView itemBar = (TextView) activeList.findViewById(R.id.itemBar);
				// Same pattern as the district list: 0 falls back to the Saleable Area label, and
				// higher positions show the chosen range.
				searchInfoGross = position;
				if (position > 0){
					itemText.setTextColor(Color.parseColor("#c96300"));
					itemBar.setBackgroundColor(Color.parseColor("#e08400"));
					itemText.setText(grossItemData[position]);
				}
				else{
					itemText.setTextColor(Color.parseColor("#444444"));
					itemBar.setBackgroundColor(Color.parseColor("#727272"));
					itemText.setText(Language.MyLocalizedString(activity,R.string.Saleable_Area));
				}
			}			
		});  		
		
		// Year
		Calendar c1 = Calendar.getInstance(); // current date
		c1.setTime(new Date());
		int year = c1.get(Calendar.YEAR);
		// Produces labels for year Y down to Y-5, each followed by the localized Years suffix.
		for (int i = 0; i <= 5; i++) {
			tran_year_list[i] = year+ Language.MyLocalizedString(activity,R.string.Years);
			year--;
		}
		yearItemData = tran_year_list;
		yearItemAdapter = new ArrayAdapter<String>(this, R.layout.searchlistitem, yearItemData);
		listYearItem.setAdapter(yearItemAdapter);
    	listYearItem.setOnItemClickListener(new AdapterView.OnItemClickListener() {			

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				TextView itemText = (TextView) activeList.findViewById(R.id.itemText);
				TextView itemBar = (TextView) activeList.findViewById(R.id.itemBar);
				// Stores the label string, number plus suffix, rather than the position, so
				// TranList receives the text exactly as shown.
				searchInfoYear = yearItemData[position];
				if (position >= 0){
					itemText.setTextColor(Color.parseColor("#c96300"));
					itemBar.setBackgroundColor(Color.parseColor("#e08400"));
					itemText.setText(yearItemData[position]);
				}
				else{
					itemText.setTextColor(Color.parseColor("#444444"));
					itemBar.setBackgroundColor(Color.parseColor("#727272"));
					itemText.setText(Language.MyLocalizedString(activity,R.string.Year));
				}
			}			
		});  			
		
		// Month
		monthItemData = getResources().getStringArray(R.array.tran_month_list);
		monthItemAdapter = new ArrayAdapter<String>(this, R.layout.searchlistitem, monthItemData);
		listMonthItem.setAdapter(monthItemAdapter);
		listMonthItem.setOnItemClickListener(new AdapterView.OnItemClickListener() {			

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				TextView itemText = (TextView) activeList.findViewById(R.id.itemText);
				TextView itemBar = (TextView) activeList.findViewById(R.id.itemBar);
				// Like the year list, the label text itself is stored, not the position.
				searchInfoMonth = monthItemData[position];
				if (position >= 0){
					itemText.setTextColor(Color.parseColor("#c96300"));
					itemBar.setBackgroundColor(Color.parseColor("#e08400"));
					itemText.setText(monthItemData[position]);
				}
				else{
					itemText.setTextColor(Color.parseColor("#444444"));
					itemBar.setBackgroundColor(Color.parseColor("#727272"));
					itemText.setText(Language.MyLocalizedString(activity,R.string.Month));
				}
			}			
		});  			
    }
  			
	/**
	 * Row adapter for the type list. It inflates a fresh propsearcherlistitem row for each call
	 * and fills only its itemText with the item at that position.
	 */
	public class ItemListAdapter extends ArrayAdapter<String> {
		private final Activity context;
		private final String[] item;
		
		public ItemListAdapter( Activity context, String[] item) {
			super( context, R.layout.propsearcherlistitem, item );
			this.context = context;
			this.item = item;
		}
		
		public View getView( int position, View view, ViewGroup parent ) {
			LayoutInflater inflater = context.getLayoutInflater();
			View rowView = inflater.inflate(R.layout.propsearcherlistitem, null, true);			
			TextView txtTitle = (TextView) rowView.findViewById(R.id.itemText);
			txtTitle.setText(item[position]);
		return rowView;
		};
	};  	
	    
	/**
	 * Hides all four option lists, then shows only the one for the given type position: 0
	 * district, 1 gross area, 2 year, 3 month. Any other value, such as the -1 passed by onReset,
	 * leaves all four hidden.
	 */
	public void resetView(int position) {
		listDist.setVisibility(View.GONE);
		listGrossItem.setVisibility(View.GONE);
		listYearItem.setVisibility(View.GONE);
		listMonthItem.setVisibility(View.GONE);;
		
		switch (position) {
		case 0:
			listDist.setVisibility(View.VISIBLE);
			break;
		case 1:
			listGrossItem.setVisibility(View.VISIBLE);
			break;
		case 2:
			listYearItem.setVisibility(View.VISIBLE);
			break;
		case 3:
			listMonthItem.setVisibility(View.VISIBLE);
			break;
		}
	}
	
	/**
	 * Re-attaches each list's existing adapter so the rows are rebuilt without the labels and
	 * colours the option handlers wrote. It then checks btnR and puts every searchInfo value back
	 * to its default.
	 */
	public void onReset(View button) {
		resetView(-1);

		listItemData = getResources().getStringArray(R.array.tsearchitem_list); 
    	listItem.setAdapter(listAdapter);  
		
		// District
		distItemData = getResources().getStringArray(R.array.tran_district_list);
		listDist.setAdapter(distAdapter);
		
		// Gross
		grossItemData = getResources().getStringArray(R.array.tran_gross_list);
    	listGrossItem.setAdapter(grossItemAdapter);
    	
		// Year
		listYearItem.setAdapter(yearItemAdapter);
		
		// Month
		monthItemData = getResources().getStringArray(R.array.tran_month_list);
		listMonthItem.setAdapter(monthItemAdapter);
		
		// If btnR was not already checked, this also fires onCheckedChanged, which sets usage to
		// R. The assignment below sets it anyway.
		segmenttype.check(R.id.btnR);
    	
		searchInfoDistrict = 0;
		searchInfoUsage = "R";
		searchInfoGross = 0;
		searchInfoYear = "";
		searchInfoMonth = "";
		searchInfoKeyword = "";
	}
	
	public void onSubmitSearch(View v) {
		// The keyword is read only at submit time, so typing does not update searchInfoKeyword
		// before this point.
		searchInfoKeyword = searchtitle.getText().toString();
        Intent intent = new Intent(this, TranList.class);
        Bundle bundle = new Bundle();
        // TranList receives the keys district, usage, area, year, month and building. Year and
        // month stay null if never picked and never reset.
        bundle.putInt("district", searchInfoDistrict);
        bundle.putString("usage", searchInfoUsage);
        bundle.putInt("area", searchInfoGross);
        bundle.putString("year", searchInfoYear);
        bundle.putString("month", searchInfoMonth);
        bundle.putString("building", searchInfoKeyword);		        
        intent.putExtras(bundle);
        startActivity(intent);
	}
	
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Only the two usage buttons change the code. Any other checked id leaves the previous
		// value in place.
		if(group == segmenttype)
		{
			if(checkedId == R.id.btnR){				
				searchInfoUsage = "R";						
			}else if(checkedId == R.id.btnP){				
				searchInfoUsage = "P";						
			}
		}
	}
	
	public void keywordDelete(View v) {
		searchtitle.setText("");
		// The text watcher would also hide the icon on the now-empty text, so this call mirrors
		// that behaviour.
		keyword_icon_delete.setVisibility(View.GONE);
	}
}
