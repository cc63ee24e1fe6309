package com.huawei.hms.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

/**
 * Stand-in for Huawei Map Kit's map fragment (com.huawei.hms:maps is not served here): a map renderer that draws
 * nothing. Its view is an empty frame; once that exists, each getMapAsync caller gets the one HuaweiMap.
 */
public class SupportMapFragment extends Fragment {

	private final HuaweiMap map = new HuaweiMap();
	private OnMapReadyCallback pending;

	public static SupportMapFragment newInstance() {
		return new SupportMapFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new FrameLayout(inflater.getContext());
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (pending != null) pending.onMapReady(map);
		pending = null;
	}

	/**
	 * Before the view exists only the latest callback is kept; Map Kit calls every one.
	 */
	public void getMapAsync(OnMapReadyCallback callback) {
		if (getView() != null) callback.onMapReady(map);
		else pending = callback;
	}
}
