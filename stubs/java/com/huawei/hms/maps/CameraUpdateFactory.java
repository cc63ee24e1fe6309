package com.huawei.hms.maps;

import com.huawei.hms.maps.model.LatLng;

/** Stand-in for Huawei Map Kit's camera moves (see HuaweiMap). */
public class CameraUpdateFactory {
	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
		return new CameraUpdate(latLng);
	}
}
