/*
 * Search form: onChangeLocale inflates it, keeps the soft keyboard hidden at start and fills the
 * district spinner from a string array. reset clears both inputs. search passes the spinner
 * position and the building text to HauntedList as the "district" and "building" extras.
 */
package hk.obvotix.fullmark;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

public class HauntedSearcher extends ABActivity {

	Spinner spinnerDistrict;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onChangeLocale() {
		super.onChangeLocale();
		
        setContentView(R.layout.hauntedsearcher);
        
        TopBar.add(this, "haunted", Language.MyLocalizedString(this, R.string.Haunter));
        
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        
    	spinnerDistrict = (Spinner) findViewById(R.id.spinnerDistrict);
        String [] s = getResources().getStringArray(R.array.tran_district_list);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, s);
        adapter.setDropDownViewResource(R.layout.drop_down_item);
        spinnerDistrict.setAdapter(adapter);
	}
	
    public void reset(View v) {
    	// Position 0 is the one HauntedList treats as no district filter.
    	spinnerDistrict.setSelection(0);

    	EditText editTextBuilding = (EditText) findViewById(R.id.editTextBuilding);
    	editTextBuilding.setText("");
    }

    public void search(View v) {
    	EditText editTextBuilding = (EditText) findViewById(R.id.editTextBuilding);
    	
		Intent intent = new Intent(this, HauntedList.class);
        Bundle bundle = new Bundle();
        
        // The position is sent, not the label, so the order of tran_district_list must match the
        // district cases in HauntedList.createQueryString.
        bundle.putInt("district", spinnerDistrict.getSelectedItemPosition());
        bundle.putString("building", editTextBuilding.getText().toString());
        
        intent.putExtras(bundle);
        startActivity(intent);
    }	
}
