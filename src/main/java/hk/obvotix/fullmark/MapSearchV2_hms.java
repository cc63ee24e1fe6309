/*
 * Places a new Huawei map fragment in layoutMap. When the map is ready it adds one marker per
 * estate and centres at zoom 13 on the centre of the coordinates. Tapping a marker's info window
 * opens that estate's property list.
 */
package hk.obvotix.fullmark;

import com.huawei.hms.maps.CameraUpdateFactory;
import com.huawei.hms.maps.HuaweiMap;
import com.huawei.hms.maps.OnMapReadyCallback;
import com.huawei.hms.maps.SupportMapFragment;
import com.huawei.hms.maps.model.LatLng;
import com.huawei.hms.maps.model.Marker;
import com.huawei.hms.maps.model.MarkerOptions;

// MapSearchV2 for devices without Google services: the same search, its map drawn by Huawei's Map Kit
public class MapSearchV2_hms extends MapSearchV2 {

	@Override
	public void showMap() {
		SupportMapFragment mapFragment = SupportMapFragment.newInstance();
		// getMapAsync answers later, so the lists are read when the map is ready, not at this
		// call.
		getChildFragmentManager().beginTransaction().replace(R.id.layoutMap, mapFragment).commit();
		mapFragment.getMapAsync(new OnMapReadyCallback() {
			public void onMapReady(HuaweiMap map) {
				for (int i = 0; i < mEstate.size(); i++) {
					// mLat and mLng must hold at least as many entries as mEstate, with index i of
					// each list describing the same estate.
					Marker marker = map.addMarker(new MarkerOptions().position(new LatLng(mLat.get(i), mLng.get(i))).title(markerTitle(i)));
					// The tag carries the estate back to the info-window listener, which casts it
					// to String.
					marker.setTag(mEstate.get(i));
				}
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(centre(mLat), centre(mLng)), 13));
				map.setOnInfoWindowClickListener(new HuaweiMap.OnInfoWindowClickListener() {
					public void onInfoWindowClick(Marker marker) {
						openPropList((String) marker.getTag());
					}
				});
			}
		});
	}
}
