/*
 * Shows a two-row options list for a mortgage calculator and hands the user's choice back to the
 * caller. One row is a checkbox that turns the China yuan display on or off, with the exchange
 * rate and its update time as a remark. The other row opens a web page about loan-to-value ratio.
 * The screen is built in onChangeLocale, not onCreate: it reads the extras and fills four parallel
 * arrays indexed by the row constants, and the adapter draws each row from those arrays. The row
 * click handler and back() both use selectedItem.
 */
package hk.obvotix.fullmark;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

public class MortCalExMore extends ABListActivity {
	/**
	 * Values from the launching intent; nulls become empty strings below, so the later length()
	 * checks cannot fail on a missing extra.
	 */
	String pExrateCNY, pUpdateTimeCNY;
	boolean pShowCNY;
    private String[] titleItem;
    private String[] remarkItem;
    /**
     * true marks a row drawn with a checkbox, false a row drawn with a disclosure arrow that opens
     * something when tapped.
     */
    private boolean[] checkedItem;
    /**
     * Checkbox state for each row; it is the value returned by back() and the one getView restores
     * on recycled rows.
     */
    private boolean[] selectedItem;
    
	/**
	 * Row indices into the parallel arrays, which are all created with length 2.
	 */
	private final int SHOWCNY_ROW = 0;
	private final int LTVR_ROW = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onChangeLocale()
	{
		super.onChangeLocale();
		setContentView(R.layout.mortcalexmore);

        TopBar.add(this, "MortCalExMore", getResources().getString(R.string.More_DT_DT_DT));
		
		Bundle bundle = getIntent().getExtras(); 
        if (bundle != null) {
			pShowCNY = bundle.getBoolean("showcny");
			pExrateCNY = bundle.getString("exrateCNY");
			pUpdateTimeCNY = bundle.getString("updateTimeCNY");
        }
        
        if (pExrateCNY == null) 
        	pExrateCNY = "";
        if (pUpdateTimeCNY == null) 
        	pUpdateTimeCNY = "";
        
        titleItem = new String[2];
        remarkItem = new String[2];
        checkedItem = new boolean[2];
        selectedItem = new boolean[2];
        titleItem[SHOWCNY_ROW] = getResources().getString(R.string.Monthly_Payment__HY__Show_China_Yuan);
        // The remark is chosen by the update time alone: an empty time shows the offline message
        // even if a rate was passed.
        if (pUpdateTimeCNY.length() != 0)
        	remarkItem[SHOWCNY_ROW] = "HK$ 1 = \u00A5 " + pExrateCNY + " (" + pUpdateTimeCNY + ")";
        else
        	remarkItem[SHOWCNY_ROW] = getResources().getString(R.string.Can_SQt_connect_to_the_internet_CM_please_check_the_network_settings_DT);
        checkedItem[SHOWCNY_ROW] = true;
        selectedItem[SHOWCNY_ROW] = pShowCNY;
        titleItem[LTVR_ROW] = getResources().getString(R.string.Loan_To_Value_Ratio);
        remarkItem[LTVR_ROW] = "";
        checkedItem[LTVR_ROW] = false;
        selectedItem[LTVR_ROW] = false;

        setListAdapter(new ListAdapter());
        
        ListView llLV = (ListView) findViewById(android.R.id.list);
        llLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Guards the array lookups against positions beyond the two rows.
				if (position < titleItem.length) {
					if (checkedItem[position]) {
						// Flips the visible checkbox and then copies its state into selectedItem,
						// so the array stays the single record of the choice.
						ViewHolder holder = (ViewHolder) view.getTag();
						holder.checkboxSelected.setChecked(!holder.checkboxSelected.isChecked());
						selectedItem[position] = holder.checkboxSelected.isChecked();
					}
					else {
						// Arrow rows do something only when they are the LTVR row.
						if (position == LTVR_ROW)
							showLTVR();
					}
				}
            }
        });
	}

	public void showLTVR() {
		String sLink = "";
		
		Intent browserIntent = new Intent(this, WebViewer.class);
		Bundle b = new Bundle();
        b.putString("title", getResources().getString(R.string.Loan_To_Value_Ratio));
        // The English language code picks the English page; every other language gets the default
        // page.
        if (Language.getLang(MortCalExMore.this).equals("en"))
        	sLink = "https://app.listings.example/others/ltvr_eng.php";
        else
        	sLink = "https://app.listings.example/others/ltvr.php";
		b.putString("link", sLink);
		// Fixed page width and zoom off are passed to the viewer along with the title and link.
		b.putInt("pagewidth", 320);
        b.putBoolean("zoomSupport", false);
        browserIntent.putExtras(b);			
		startActivity(browserIntent);
	}
	
	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only a back key press is taken over. Returning true stops the default handling, so the
		// screen closes through back() with a result.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {  
			switch (keyCode) {
			case  KeyEvent.KEYCODE_BACK:
	    		back();
	    		return true;
			}
		}	
		return super.onKeyDown(keyCode, event);     
	}
	
	public void back() {
		Intent returnIntent = new Intent();
    	Bundle b = new Bundle(); 
		// Only the yuan choice is returned, with RESULT_OK even when it was not changed.
		b.putBoolean("showcny", selectedItem[SHOWCNY_ROW]);
		returnIntent.putExtras(b);
		
		setResult(RESULT_OK, returnIntent);	
		finish();
	}
	
	@Override
	public void onDestroy(){
		// Detaches the adapter before the activity is torn down.
		setListAdapter(null);
		super.onDestroy();
	}

	
    /**
     * Reads the activity's arrays directly, so the row count follows titleItem's length.
     */
    class ListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return titleItem.length;
		}

		@Override
		public Object getItem(int position) {
			return titleItem[position];
		}

		@Override
		public long getItemId(int position) {
			return position; 
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View vi = convertView;
			// New row views get a holder; recycled ones reuse the one stored in their tag.
			if (convertView == null) {
				vi = getLayoutInflater().inflate(R.layout.mortcalexmoreitem, parent, false);
				holder = new ViewHolder();
				holder.textTitle = (TextView) vi.findViewById(R.id.textTitle);
				holder.textRemark = (TextView) vi.findViewById(R.id.textRemark);
				holder.imageArrowDisclosure = vi.findViewById(R.id.imageArrowDisclosure);
				holder.checkboxSelected = (CheckBox) vi.findViewById(R.id.checkboxSelected);
				vi.setTag(holder);
			}
			else {
				holder = (ViewHolder) vi.getTag();
			}

	        holder.textTitle.setText(titleItem[position]);
            Utils.adjustTextSizeToFit(holder.textTitle, 260.0f, 18, titleItem[position]);
	        
	        // An empty remark hides the second line, as on the LTVR row, whose remark is "".
	        if (remarkItem[position].length() == 0)
	        	holder.textRemark.setVisibility(View.GONE);
	        else {
			    holder.textRemark.setText(remarkItem[position]);
                Utils.adjustTextSizeToFit(holder.textRemark, 260.0f, 15, remarkItem[position]);
	        	holder.textRemark.setVisibility(View.VISIBLE);
	        }
	        
	        if (checkedItem[position]) {
				holder.imageArrowDisclosure.setVisibility(View.GONE);
				holder.checkboxSelected.setVisibility(View.VISIBLE);
	        }
	        else {
				holder.imageArrowDisclosure.setVisibility(View.VISIBLE);
				holder.checkboxSelected.setVisibility(View.GONE);
		    }
	        
	        // Set even when the checkbox is hidden, so a recycled view never shows another row's
	        // old state.
	        holder.checkboxSelected.setChecked(selectedItem[position]);

			return vi;
		}
    }
	
    /**
     * Caches a row's child views so getView does not look them up again.
     */
    public static class ViewHolder {
       TextView textTitle;
       TextView textRemark;
       View imageArrowDisclosure;
       CheckBox checkboxSelected;
    }

}
