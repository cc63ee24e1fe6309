package com.huawei.hms.maps.model;

/** Stand-in for Huawei Map Kit's marker (see com.huawei.hms.maps.HuaweiMap): keeps its title and tag. */
public class Marker {
	private final String title;
	private Object tag;

	public Marker(MarkerOptions options) {
		title = options.title;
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
