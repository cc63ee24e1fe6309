/*
 * Shows one point: it swaps a new Huawei map fragment into layoutMap and, once the map is ready,
 * adds a titled marker there and centres on it at zoom 16.
 */
package hk.obvotix.fullmark;

import com.huawei.hms.maps.CameraUpdateFactory;
import com.huawei.hms.maps.HuaweiMap;
import com.huawei.hms.maps.OnMapReadyCallback;
import com.huawei.hms.maps.SupportMapFragment;
import com.huawei.hms.maps.model.LatLng;
import com.huawei.hms.maps.model.MarkerOptions;

// PropDetail for devices without Google services: the same screen, its map drawn by Huawei's Map Kit
public class PropDetail_hms extends PropDetail {

	@Override
	public void showMap(final double lat, final double lng, final String title) {
		SupportMapFragment mapFragment = SupportMapFragment.newInstance();
		getSupportFragmentManager().beginTransaction().replace(R.id.layoutMap, mapFragment).commit();
		mapFragment.getMapAsync(new OnMapReadyCallback() {
			public void onMapReady(HuaweiMap map) {
				// The parameters are final so that the asynchronous callback can capture them;
				// each call replaces any earlier map fragment.
				LatLng latLng = new LatLng(lat, lng);
				map.addMarker(new MarkerOptions().position(latLng).title(title));
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
			}
		});
	}
}
