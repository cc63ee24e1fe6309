/*
 * Base activity that calls onChangeLocale on every resume where the locale from Language differs
 * from the one last shown.
 */
package hk.obvotix.fullmark;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

public class ABActivity extends AppCompatActivity {

	private Locale shownLocale;

	@Override
	public void onResume() {
		//每個畫面在 onChangeLocale 建立: onCreate 之後第一次, 之後只在語言改變時再建立
		if (!Language.getLocale(this).equals(shownLocale)) onChangeLocale();
		super.onResume();
	}

	/**
	 * Overrides must call super, or shownLocale stays unset and every resume rebuilds the screen
	 * again.
	 */
	public void onChangeLocale() {
		shownLocale = Language.getLocale(this);
	}
}
