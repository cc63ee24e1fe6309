/*
 * Hosts the map search screen in flContent, choosing MapSearchV2 when Utils.isGms is true and
 * MapSearchV2_hms otherwise.
 */
package hk.obvotix.fullmark;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class MapSearchActivity extends ABActivity {

	Fragment fragment = null;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
    }
    
    @Override
	public void onChangeLocale() {
		super.onChangeLocale();
		
		// Each call builds a fresh layout and a new fragment, which setFragment swaps into
		// flContent in place of any fragment already there.
		setContentView(R.layout.mapsearchactivity);
		
        if(Utils.isGms(this)){
			fragment = new MapSearchV2();
		} else {
			fragment = new MapSearchV2_hms();
		}
        
        setFragment();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    }

	public void setFragment() {
		// Does nothing until onChangeLocale has created a fragment.
		if (fragment != null) {
		    FragmentManager fm = getSupportFragmentManager();
		    FragmentTransaction ft = fm.beginTransaction();
		    ft.replace(R.id.flContent, fragment);
		    ft.commit();
		}
	}

}
