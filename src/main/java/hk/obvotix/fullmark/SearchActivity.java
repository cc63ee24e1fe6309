/*
 * Search screen with a keyword box and a list of saved search keywords read from the default
 * SharedPreferences. onChangeLocale builds the view, forces the soft keyboard open and loads up to
 * ten history entries. Tapping an entry or submitting the box goes through searchData, which
 * either hands the keyword back to the caller or opens PropList. The class only reads and removes
 * history entries, and every exit path hides the keyboard first.
 */
package hk.obvotix.fullmark;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class SearchActivity extends ABActivity {
EditText keywordTextView;
TextView SearchSubmit;
ImageView keyword_icon_delete;

ListView listView; 
ArrayList<String> mName = new ArrayList<String>();
ArrayAdapter<String> myAdapter;

SharedPreferences app_preferences;
SharedPreferences.Editor editor;

/**
 * History keys are this prefix followed by an index from 0 to 9, for example
 * "propsearchhis_record0".
 */
final String propSearchHisPrefix = "propsearchhis_record";  
final int recordCount = 10;
/**
 * Number of non-empty history entries found; 0 shows the no-record panel instead of the list.
 */
int lastCount =0;

String hisData="";

InputMethodManager imm; 

/**
 * Comes from the "requestcode" extra, with "" as the default when absent, and selects how
 * searchData delivers the keyword.
 */
String requestcode="";

	@Override
	  public void onCreate(Bundle icicle) {
	    super.onCreate(icicle);
	    
	    Bundle extras =getIntent().getExtras();
		if(extras!=null){
			requestcode = extras.getString("requestcode","");
	    }
	 }
	
	@Override
    public void onChangeLocale() {
        super.onChangeLocale();
        
        setContentView(R.layout.activity_search_results);
        
        TopBar.add(this, "SearchActivity", "Search");
        
        keywordTextView = (EditText) findViewById(R.id.SearchKeyword);
    	SearchSubmit = (TextView) findViewById(R.id.SearchSubmit);
    	keyword_icon_delete = (ImageView) findViewById(R.id.keyword_delete);
    	
    	keywordTextView.requestFocus();
    	
    	// 获取输入法管理器
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // 显示输入界面
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                InputMethodManager.HIDE_IMPLICIT_ONLY);
        
        keywordTextView.addTextChangedListener(new TextWatcher(){
    		
    		public void afterTextChanged(Editable s) {
    		}
    		public void beforeTextChanged(CharSequence s, int start,
    				int count, int after) {
    		}
    		// The clear icon is visible only while the box holds text.
    		public void onTextChanged(CharSequence s, int start,
    				int before, int count) {	
    			if (s.length() > 0) {
    				keyword_icon_delete.setVisibility(View.VISIBLE);
    			} else {
    				keyword_icon_delete.setVisibility(View.GONE);
    			}
    			
    		}
    		
    	});
        
        app_preferences = PreferenceManager.getDefaultSharedPreferences(this); 
        
        // Empty or missing keys are skipped, so gaps do not become blank rows; if only keys 0 and
        // 3 hold values, the list shows two rows in key order.
        for(int i=0;i<recordCount;i++){
        	hisData = app_preferences.getString(propSearchHisPrefix + i,"");
        	
        	if(hisData.length()>0){
        		
        		mName.add(hisData);
        		lastCount++;
        	}
        }
        
        listView = (ListView) findViewById(R.id.listview);  
        myAdapter = new ArrayAdapter<String>(this, R.layout.keywordsearchitem, mName); 
        
        listView.setAdapter(myAdapter);  
  
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){  
    		
    	  @Override  
          public void onItemClick(AdapterView<?> parent, android.view.View view, int position,  
                  long id) {  
               searchData(mName.get(position));
          }  
        }); 
        if(lastCount<=0){
     		
     		 findViewById(R.id.layoutNoRecord).setVisibility(View.VISIBLE);
     		 listView.setVisibility(View.GONE);
        }
    
      }
	
	@SuppressWarnings("deprecation")
	public void onBackPressed() 
	{
		// Sets a cancelled result so a caller that started this screen for a result gets nothing
		// back.
		setResult(RESULT_CANCELED);
		imm.hideSoftInputFromWindow(keywordTextView.getWindowToken(), 0); // 强制隐藏键盘 
		super.onBackPressed();
	}
	
	public void onSubmitSearch(View v) {
		imm.hideSoftInputFromWindow(keywordTextView.getWindowToken(), 0); // 强制隐藏键盘 
		searchData(keywordTextView.getText().toString());
	}
	
	public void onBackSearch(View v) {
		onBackPressed();
	}
	
	
	/**
	 * Returns the keyword to the caller as RESULT_OK with a "keyword" extra and closes the screen.
	 */
	public void returnData(String keyword) 
	{
		imm.hideSoftInputFromWindow(keywordTextView.getWindowToken(), 0); // 强制隐藏键盘 
		Intent intent = new Intent();
		intent.putExtra("keyword", keyword); 
		setResult(RESULT_OK, intent); 
		finish(); 
	}
	
	
	public void searchData(String keyword)
	{
		imm.hideSoftInputFromWindow(keywordTextView.getWindowToken(), 0); // 强制隐藏键盘 
		
		// When the caller passed this request code, the keyword goes back as the activity result.
		// Otherwise PropList opens with the keyword, and this screen finishes so Back from
		// PropList skips it.
		if(requestcode.equals("888")){
			Intent intent = new Intent();
			intent.putExtra("keyword", keyword); 
			setResult(RESULT_OK, intent); 
			finish(); 
		}
		else{
			Intent intent = new  Intent(this, PropList.class); 
			Bundle bundle = new Bundle();
		  	bundle.putString("keyword",keyword);
		  	intent.putExtras(bundle);
			startActivity(intent);
			finish();
		}
	}
	
	/**
	 * Removes each history key that exists, committing synchronously, then swaps the list for the
	 * no-record panel.
	 */
	public void clearHistory(View v)
	{
		for(int i=0;i<recordCount;i++){
		
        	if (app_preferences.contains(propSearchHisPrefix + i))
        	{
        		editor = app_preferences.edit(); 
        		editor.remove(propSearchHisPrefix + i); 		
        		editor.commit();
        	}
        }
        
        listView.setVisibility(View.GONE);
   		findViewById(R.id.layoutNoRecord).setVisibility(View.VISIBLE);
	}
	
	public void keywordDelete(View v){
		keywordTextView.setText("");
		keyword_icon_delete.setVisibility(View.GONE);
	}
}
