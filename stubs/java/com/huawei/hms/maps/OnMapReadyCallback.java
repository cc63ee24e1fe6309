package com.huawei.hms.maps;

/** Stand-in for Huawei Map Kit's callback (see SupportMapFragment). */
public interface OnMapReadyCallback {
	void onMapReady(HuaweiMap map);
}
