/*
 * Language settings screen with three radio buttons for English, Simplified Chinese (Locale.CHINA)
 * and Traditional Chinese (Locale.TAIWAN). onChangeLocale checks the button matching the stored
 * locale. A tap calls changeLang, which stores the new locale and relabels the two visible texts
 * right away.
 */
package hk.obvotix.fullmark;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.Locale;

public class Setting extends ABActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
    public void onChangeLocale() {
         super.onChangeLocale();
         setContentView(R.layout.setting);
         
         TopBar.add(this, "Setting", Language.MyLocalizedString(this,R.string.Setting));
         
         final RadioButton radioZhTw = (RadioButton) findViewById(R.id.radioZh_TW);

         final RadioButton radioZhCn = (RadioButton) findViewById(R.id.radioZh_CN);

         final RadioButton radioEn = (RadioButton) findViewById(R.id.radioEn);
         
         // Any locale other than English or China falls through to the Taiwan button.
         if(Language.getLocale(this).equals(Locale.ENGLISH)){
         	radioEn.setChecked(true);
         }
         else if(Language.getLocale(this).equals(Locale.CHINA)){
         	radioZhCn.setChecked(true);
         }
         else{
         	radioZhTw.setChecked(true);
         }
         
         radioEn.setOnClickListener(new View.OnClickListener()
             {
                 public void onClick(View v) {
                       changeLang(Locale.ENGLISH);
                  }
             });
         radioZhTw.setOnClickListener(new View.OnClickListener()
             {
                 public void onClick(View v) {
                       changeLang(Locale.TAIWAN);
                   }
             });
         radioZhCn.setOnClickListener(new View.OnClickListener()
             {
                 public void onClick(View v) {
                       changeLang(Locale.CHINA);
                   }
             });
         
	}
	

	/**
	 * Only the toolbar title added by TopBar.add and the language label are refreshed here; other
	 * text is left unchanged.
	 */
	public void changeLang(Locale locale){
		
		 Language.setLocale(this,locale);
 		
	     //Update TopBar
	     ((TextView) findViewById(R.id.toolbar_title)).setText(Language.MyLocalizedString(this,R.string.Setting));
		 ((TextView) findViewById(R.id.textLanguage)).setText(Language.MyLocalizedString(this,R.string.Language));
	}
}
