/*
 * Shows the estates that have listings as map markers. onCreateView starts InitTask, whose
 * background step fills four parallel lists from the map feed. Its UI step hides the loading pane
 * and calls showMap when at least one estate arrived. Each marker carries its estate name as a
 * tag, and tapping its info window opens PropList for that estate. The lists share one index per
 * estate, so downloadXML must add to all four together.
 */
package hk.obvotix.fullmark;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

// Map search: a marker for each estate with listings; its info window opens the estate's listings (PropList)
public class MapSearchV2 extends Fragment {
	InitTask initTask;
	protected Activity activity;
	private View rootView;

	/**
	 * Parallel lists: index i of each describes the same estate, and mCount keeps the feed's count
	 * as text.
	 */
	protected ArrayList<String> mEstate = new ArrayList<String>();
	protected ArrayList<Double> mLat = new ArrayList<Double>();
	protected ArrayList<Double> mLng = new ArrayList<Double>();
	protected ArrayList<String> mCount = new ArrayList<String>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.mapsearch, container, false);
		activity = getActivity();

		((TextView) rootView.findViewById(R.id.textMapTitle)).setText(Language.MyLocalizedString(activity, R.string.Map_Search));
		rootView.findViewById(R.id.mapBackBtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.onBackPressed();
			}
		});

		initTask = new InitTask();
		initTask.execute(activity);
		return rootView;
	}

	protected class InitTask extends AsyncTask<Context, Integer, String> {
		protected String doInBackground(Context... context) {
			// Runs off the main thread; the lists are read only after it finishes, from
			// onPostExecute and the map callback.
			if (true != MapSearchV2.this.downloadXML()) {
				return "XMLERROR";
			}
			return "COMPLETE";
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (result == "XMLERROR") {
				Dialog.connectionFailed(activity);
			}
			rootView.findViewById(R.id.layoutLoading).setVisibility(View.GONE);
			// The map is skipped on error and when the feed had no estates, which also keeps
			// centre from returning NaN (zero divided by zero).
			if (result != "XMLERROR" && mEstate.size() > 0) showMap();
		}
	}

	// the marker's title: the estate and its number of listings
	public String markerTitle(int i) {
		return String.format(Language.MyLocalizedString(activity, R.string.Map_Estate_Listings), mEstate.get(i), mCount.get(i));
	}

	/**
	 * Plain arithmetic mean, used as the camera target: latitudes 22.30 and 22.32 give 22.31.
	 */
	public double centre(ArrayList<Double> values) {
		double sum = 0;
		for (Double v : values) sum += v;
		return sum / values.size();
	}

	// the estates on Google's map (MapSearchV2_hms draws them on Huawei's)
	public void showMap() {
		SupportMapFragment mapFragment = SupportMapFragment.newInstance();
		// The map fragment is nested in this fragment, so the child fragment manager owns it and
		// replaces whatever was in layoutMap.
		getChildFragmentManager().beginTransaction().replace(R.id.layoutMap, mapFragment).commit();
		mapFragment.getMapAsync(new OnMapReadyCallback() {
			public void onMapReady(GoogleMap map) {
				for (int i = 0; i < mEstate.size(); i++) {
					Marker marker = map.addMarker(new MarkerOptions().position(new LatLng(mLat.get(i), mLng.get(i))).title(markerTitle(i)));
					// The tag, not the title, carries the bare estate name to the click listener,
					// because the title also holds the formatted count.
					marker.setTag(mEstate.get(i));
				}
				// Zoom 13 around the mean of all markers; the camera is not fitted to their
				// bounds, so distant estates can fall outside the first view.
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(centre(mLat), centre(mLng)), 13));
				map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
					public void onInfoWindowClick(Marker marker) {
						openPropList((String) marker.getTag());
					}
				});
			}
		});
	}

	// the estate's listings; PropList's map button comes back here
	public void openPropList(String estate) {
		Intent i = new Intent(activity, PropList.class);
		i.putExtra("keyword", estate);
		i.putExtra("enterpage", "map");
		startActivity(i);
	}

	//  Download the estates with listings and their places
	public boolean downloadXML() {
		boolean result = false;
		try {
			URL url;
			// The English locale uses a separate feed; the query parameters are the same either
			// way.
			if (Language.getLocale(activity).equals(Locale.ENGLISH)) {
				url = new URL("https://app.listings.example/agent/rss/property_map_en.php?lang=" + Language.getLang(activity) + "&os=android&agtcode=" + activity.getResources().getString(R.string.app_agtcode) + "&" + Utils.getDeviceInfoUrl(activity));
			} else {
				url = new URL("https://app.listings.example/agent/rss/property_map.php?lang=" + Language.getLang(activity) + "&os=android&agtcode=" + activity.getResources().getString(R.string.app_agtcode) + "&" + Utils.getDeviceInfoUrl(activity));
			}

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = Utils.parse(db, url);
			doc.getDocumentElement().normalize();

			NodeList nodeList = doc.getElementsByTagName("item");
			for (int i = 0; i < nodeList.getLength(); i++) {
				NodeList nChild = nodeList.item(i).getChildNodes();
				// Fields default to empty strings, so an item without estate or count still adds
				// entries; a missing lat or lng makes parseDouble throw, and the method returns
				// false.
				String estate = "", lat = "", lng = "", count = "";
				for (int j = 0; j < nChild.getLength(); j++) {
					Node nChildNode = nChild.item(j);
					// Empty elements have no text child and are skipped, so that field keeps its
					// default.
					if (nChildNode.getFirstChild() == null) continue;
					String sChildNodeName = nChildNode.getNodeName();
					if (sChildNodeName.equalsIgnoreCase("estate")) {
						estate = nChildNode.getFirstChild().getNodeValue().trim();
					} else if (sChildNodeName.equalsIgnoreCase("lat")) {
						lat = nChildNode.getFirstChild().getNodeValue().trim();
					} else if (sChildNodeName.equalsIgnoreCase("lng")) {
						lng = nChildNode.getFirstChild().getNodeValue().trim();
					} else if (sChildNodeName.equalsIgnoreCase("count")) {
						count = nChildNode.getFirstChild().getNodeValue().trim();
					}
				}
				mEstate.add(estate);
				mLat.add(Double.parseDouble(lat));
				mLng.add(Double.parseDouble(lng));
				mCount.add(count);
			}
			// Set only after every item has been parsed; any exception leaves it false.
			result = true;
		} catch (Exception e) {
			System.out.println("XML Pasing Excpetion = " + e);
		}
		return result;
	}
}
