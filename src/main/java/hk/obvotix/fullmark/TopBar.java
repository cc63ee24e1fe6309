/*
 * Inserts the shared top bar into an activity's layoutMain container, wires its back button, sets
 * its title and shows extra controls chosen by a page key. It looks views up in the activity, so
 * it must run after setContentView. If the layout has no layoutMain, nothing is added.
 */
package hk.obvotix.fullmark;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class TopBar {
	
	
	/**
	 * The page string is matched exactly against fixed keys; a key that matches none gets only the
	 * title and the back button.
	 */
	public static void add(final Activity activity,final String page,final String title){
		
		 ViewGroup layoutMain = (ViewGroup) (activity.findViewById(R.id.layoutMain));
		 if(layoutMain != null){
			 
			ViewGroup topbar = (ViewGroup) LayoutInflater.from(
		             activity).inflate(R.layout.topbar, null);
			
			ViewGroup.LayoutParams topbarParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			topbar.setLayoutParams(topbarParam);
			
			// Index 0 places the bar above every existing child of layoutMain.
			layoutMain.addView(topbar,0);//將頂部欄加入 layoutMain 最前面顯示
	        
	     
			activity.findViewById(R.id.toolbar_backbtn).setOnClickListener(new View.OnClickListener() { 
	        public void onClick(View v) {  
	        	// For this page the back button sends a back-key down event through the activity's
	        	// key dispatch instead of calling onBackPressed.
	        	if(page.equals("MortCalExMore")){
	        		KeyEvent backDown = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);  
	         		activity.dispatchKeyEvent(backDown);
	        	}
	        	else activity.onBackPressed();
	        	} 
			});
	        
	        TextView mtitle;
	        mtitle = (TextView) (activity.findViewById(R.id.toolbar_title));
	        mtitle.setText(title);
	        
			if(page.equals("PropDetail"))activity.findViewById(R.id.toolbar_sharebtn).setVisibility(View.VISIBLE);
	        // The search page replaces the title with the search box layout.
	        if(page.equals("SearchActivity")){
	        	activity.findViewById(R.id.layoutSearch).setVisibility(View.VISIBLE);
	        	
	        	activity.findViewById(R.id.toolbar_title).setVisibility(View.GONE);
	        }
	        if(page.equals("MortCalEx"))activity.findViewById(R.id.toolbar_mortMore).setVisibility(View.VISIBLE);
	        if(page.equals("TranDetail"))activity.findViewById(R.id.toolbar_share).setVisibility(View.VISIBLE);
	        if(page.equals("BranchDetail"))activity.findViewById(R.id.toolbar_share).setVisibility(View.VISIBLE);	        
	        if(page.equals("MortCalExDetail"))activity.findViewById(R.id.toolbar_mortMore).setVisibility(View.VISIBLE);	        
		}
	}
	
}
