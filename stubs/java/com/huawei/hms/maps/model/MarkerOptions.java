package com.huawei.hms.maps.model;

/** Stand-in for Huawei Map Kit's marker options (see com.huawei.hms.maps.HuaweiMap). */
public class MarkerOptions {
	LatLng position;
	String title;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}
}
