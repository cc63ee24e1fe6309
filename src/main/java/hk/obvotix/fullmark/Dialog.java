/*
 * Shows a fixed-text alert for a failed network connection; its positive button opens the system
 * wireless settings. When the caller's class is SplashScreen, every path closes that activity: the
 * settings button, the negative button, and cancelling the dialog.
 */
package hk.obvotix.fullmark;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

public class Dialog {
	
	public static void connectionFailed(Activity act) {
		// A final copy of the activity, so the anonymous listeners can refer to it.
		final Activity act_final = act;
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		builder.setTitle("連線失敗");
		builder.setMessage("此應用程式需要存取網 路。 請啟用行動網絡或Wi-Fi以下載資料。");
		builder.setPositiveButton("設定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				act_final.startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
				if (act_final.getClass().getSimpleName().equals("SplashScreen")) act_final.finish();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if (act_final.getClass().getSimpleName().equals("SplashScreen")) act_final.finish();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if (act_final.getClass().getSimpleName().equals("SplashScreen")) act_final.finish();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();	
	}
	
}
