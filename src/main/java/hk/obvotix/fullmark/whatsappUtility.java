/*
 * Reads the WhatsApp number from the default shared preferences under the key whatsapp, or uses
 * the whatsapp_number string resource when none is stored.
 */
package hk.obvotix.fullmark;

import android.app.Activity;
import android.preference.PreferenceManager;

public class whatsappUtility {

	//香港電話號碼 (不含 852); 未有儲存時用代理行的號碼
	public static String getStringFromPreferences( Activity act ) {
		return PreferenceManager.getDefaultSharedPreferences( act ).getString( "whatsapp" , act.getResources().getString(R.string.whatsapp_number) );
	}
}
