package com.huawei.hms.api;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Stand-in for Huawei Mobile Services' availability check (com.huawei.hms:base is not served here).
 * It answers as the device does: HMS is available only when the HMS Core package is installed.
 */
public class HuaweiApiAvailability {

	public static final String HMS_CORE_PACKAGE = "com.huawei.hwid";

	private static final HuaweiApiAvailability INSTANCE = new HuaweiApiAvailability();

	public static HuaweiApiAvailability getInstance() {
		return INSTANCE;
	}

	public int isHuaweiMobileServicesAvailable(Context context) {
		try {
			context.getPackageManager().getPackageInfo(HMS_CORE_PACKAGE, 0);
			return ConnectionResult.SUCCESS;
		} catch (PackageManager.NameNotFoundException e) {
			return ConnectionResult.SERVICE_MISSING;
		}
	}
}
