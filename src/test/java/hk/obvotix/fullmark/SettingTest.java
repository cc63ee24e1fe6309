package hk.obvotix.fullmark;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {

	@Test
	public void choosingEnglishIsSavedAndRetitlesTheScreen() {
		ActivityController<Setting> c = Robolectric.buildActivity(Setting.class).setup();
		Setting a = c.get();
		assertEquals("設定", ((TextView) a.findViewById(R.id.toolbar_title)).getText().toString());
		a.findViewById(R.id.radioEn).performClick();
		assertEquals("en", PreferenceManager.getDefaultSharedPreferences(a).getString("customer_lang", ""));
		assertEquals("Setting", ((TextView) a.findViewById(R.id.toolbar_title)).getText().toString());
		assertEquals("Language", ((TextView) a.findViewById(R.id.textLanguage)).getText().toString());
	}
}
