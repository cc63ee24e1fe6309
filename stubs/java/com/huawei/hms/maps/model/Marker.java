package com.huawei.hms.maps.model;

/** Stand-in for Huawei Map Kit's marker (see com.huawei.hms.maps.HuaweiMap): keeps its place, title and tag. */
public class Marker {
	private final LatLng position;
	private final String title;
	private Object tag;

	public Marker(MarkerOptions options) {
		position = options.position;
		title = options.title;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	public Object getTag() {
		return tag;
	}
}
