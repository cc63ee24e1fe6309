/*
 * Shows one listing. onChangeLocale sets the layout, reads the ref and estate name from the
 * intent, and starts InitTask. Its background step downloads the detail feed into dDetail, dPhoto
 * and dCaption, and its UI step either shows the no-record pane or calls showDetail. The action
 * handlers (favourite, mortgage, enquiry, upload, share) all read dDetail, so they rely on a
 * completed download. For photo uploads, the camera's target URI and dDetail are saved in the
 * instance state, so the result can still be forwarded after the activity is recreated.
 */
package hk.obvotix.fullmark;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PropDetail extends ABActivity {
	InitTask initTask;

	// the children of the detail feed's <item>, in the order of kName_*
	final String[] detailFieldNames = { "ref", "address", "cestate", "gross", "saleable", "price", "oldprice", "rent",
			"hosprice", "greenform", "floor", "rooms", "update", "stockno", "webser", "lat", "lng" };
	/**
	 * Each constant is the index of its name in detailFieldNames, so the two must change together;
	 * downloadXML fills dDetail by that position.
	 */
	final int	kName_Ref = 0,
				kName_Address = 1,
				kName_Cestate = 2,
				kName_Gross = 3,
				kName_Saleable = 4,
				kName_Price = 5,
				kName_Oldprice = 6,
				kName_Rent = 7,
				kName_Hosprice = 8,
				kName_Greenform = 9,
				kName_Floor = 10,
				kName_Rooms = 11,
				kName_Update = 12,
				kName_Stockno = 13,
				kName_Webser = 14,
				kName_Lat = 15,
				kName_Lng = 16;

	/**
	 * Request codes matched in onActivityResult; they have package access, so code in the package
	 * can deliver a camera result directly.
	 */
	final static int REQUEST_CAMERA = 201, REQUEST_GALLERY = 202;
	/**
	 * Sent as imageFrom so PropDetailUploadPhoto knows where imagePath came from.
	 */
	private final static int UPLOAD_FROM_CAMERA = 1, UPLOAD_FROM_GALLERY = 2;

	protected String pRef;
	private String pCestate;
	protected String[] dDetail;
	private ArrayList<String> dPhoto = new ArrayList<String>();
	private ArrayList<String> dCaption = new ArrayList<String>();
	/**
	 * The media store entry the camera writes into. onActivityResult reads this field, not the
	 * result intent, so it is saved and restored with the instance state.
	 */
	private Uri cameraUri;
	/**
	 * Number of item elements in the last feed; zero shows the no-record pane.
	 */
	int lastCount = 0;
	/**
	 * Whole dollars with thousands separators, for example 12000 becomes $12,000; the
	 * three-decimal form serves English prices.
	 */
	DecimalFormat amountFormat = new DecimalFormat("$#,##0");
	DecimalFormat amount3dFormat = new DecimalFormat("$#,##0.000");

	protected Activity activity;

	@Override
	public void onChangeLocale() {
		super.onChangeLocale();
		setContentView(R.layout.propdetail);
		TopBar.add(this, "PropDetail", Language.MyLocalizedString(this, R.string.Property_Detail));

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			pRef = extras.getString("ref");
			// Used as the header when the feed sends an empty cestate.
			pCestate = extras.getString("cestate");
		}
		activity = this;

		initTask = new InitTask();
		initTask.execute(this);
	}

	protected class InitTask extends AsyncTask<Context, Integer, String> {
		protected String doInBackground(Context... context) {
			if (true != PropDetail.this.downloadXML()) {
				return "XMLERROR";
			}
			return "COMPLETE";
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (result == "XMLERROR") {
				Dialog.connectionFailed(activity);
			}

			// ... Dismiss Loading pane & Display Content Pane
			findViewById(R.id.layoutLoading).setVisibility(View.GONE);
			// Zero covers both an empty feed and a download that failed before counting the items;
			// only a positive count goes on to showDetail, which reads dDetail.
			if (lastCount == 0) {
				findViewById(R.id.layoutNoRecord).setVisibility(View.VISIBLE);
			} else {
				showDetail();
				findViewById(R.id.layoutDetail).setVisibility(View.VISIBLE);
			}
		}
	}

	public void showDetail() {
		// The feed's estate name wins; the name from the intent fills in when the feed sends it
		// empty.
		setDetailTextView(R.id.textHeaderLine1, dDetail[kName_Cestate].length() > 0 ? dDetail[kName_Cestate] : pCestate, "");
		setDetailTextView(R.id.textAddress, dDetail[kName_Address], "--");
		// A listing with any greenform value gets the Greenform label in place of the normal price
		// label.
		setDetailTextView(R.id.textPrice, priceText(dDetail[kName_Greenform].length() > 0 ? R.string.Greenform_List : R.string.Price__CO, dDetail[kName_Price]), "");
		setDetailTextView(R.id.textHosprice, priceText(R.string.Price_HP, dDetail[kName_Hosprice]), "");
		// The old price is shown as given, struck through; an empty value hides the row.
		setDetailTextView(R.id.textOldprice, dDetail[kName_Oldprice], "");
		TextView textOldprice = (TextView) findViewById(R.id.textOldprice);
		textOldprice.setPaintFlags(textOldprice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		// Rent is parsed as a number and formatted as whole dollars: 12000 becomes $12,000.
		setDetailTextView(R.id.textRent, dDetail[kName_Rent].length() == 0 ? "" : Language.MyLocalizedString(this, R.string.Rent__CO) + " " + amountFormat.format(Double.parseDouble(dDetail[kName_Rent])), "");
		setDetailTextView(R.id.textGross, dDetail[kName_Gross].length() == 0 ? "" : Language.MyLocalizedString(this, R.string.GFA__CO) + " " + dDetail[kName_Gross] + " " + Language.MyLocalizedString(this, R.string.sq_ft), "");
		setDetailTextView(R.id.textSaleable, dDetail[kName_Saleable].length() == 0 ? "" : Language.MyLocalizedString(this, R.string.SA__CO) + " " + dDetail[kName_Saleable] + " " + Language.MyLocalizedString(this, R.string.sq_ft), "");
		setDetailTextView(R.id.textFloor, dDetail[kName_Floor], "--");
		setDetailTextView(R.id.textRooms, dDetail[kName_Rooms], "--");
		setDetailTextView(R.id.textUpdate, dDetail[kName_Update], "--");
		// Ref and stock number are joined as "ref / stockno" when both exist; otherwise only the
		// ref is shown.
		setDetailTextView(R.id.textRef, dDetail[kName_Ref] + (dDetail[kName_Stockno].length() > 0 ? " / " + dDetail[kName_Stockno] : ""), "--");
		// The favourite icon reflects whether pRef is in the stored list at display time.
		setFavIcon(Arrays.asList(myFavUtility.getFavoriteList(this)).contains(pRef));

		if (dPhoto.size() > 0) {
			// Copied to an array once, so the pager and every click share the same list.
			final String[] photo = dPhoto.toArray(new String[0]);
			ViewPager pager = (ViewPager) findViewById(R.id.pagerPhoto);
			pager.setAdapter(new PhotoPagerAdapter(this, photo) {
				@Override
				public Object instantiateItem(ViewGroup container, final int position) {
					View view = (View) super.instantiateItem(container, position);
					view.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent i = new Intent(activity, PhotoViewerV2.class);
							i.putExtra("photo", photo);
							i.putExtra("caption", dCaption.toArray(new String[0]));
							i.putExtra("thisposition", position);
							startActivity(i);
						}
					});
					return view;
				}
			});
			pager.setVisibility(View.VISIBLE);
		}

		// The map appears only when both coordinates are non-empty; they are parsed as decimal
		// degrees.
		if (dDetail[kName_Lat].length() > 0 && dDetail[kName_Lng].length() > 0) {
			showMap(Double.parseDouble(dDetail[kName_Lat]), Double.parseDouble(dDetail[kName_Lng]), dDetail[kName_Address]);
			findViewById(R.id.layoutMap).setVisibility(View.VISIBLE);
		}
	}

	// the listing's place on Google's map (PropDetail_hms draws it on Huawei's)
	public void showMap(final double lat, final double lng, final String title) {
		SupportMapFragment mapFragment = SupportMapFragment.newInstance();
		// Replaces any earlier map in layoutMap, so a second showDetail leaves a single map.
		getSupportFragmentManager().beginTransaction().replace(R.id.layoutMap, mapFragment).commit();
		mapFragment.getMapAsync(new OnMapReadyCallback() {
			public void onMapReady(GoogleMap map) {
				LatLng latLng = new LatLng(lat, lng);
				map.addMarker(new MarkerOptions().position(latLng).title(title));
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
			}
		});
	}

	/**
	 * Returns empty for an empty value, so setDetailTextView hides the row. The value is counted
	 * in units of the _10T label, and English shows it a hundredth as large with three decimals:
	 * 420 gives $4.200 in English and $420 otherwise, each followed by that label.
	 */
	public String priceText(int labelId, String value) {
		if (value.length() == 0) return "";
		Double p = Double.parseDouble(value);
		if (Language.getLocale(this).equals(Locale.ENGLISH)) {
			return Language.MyLocalizedString(this, labelId) + " " + amount3dFormat.format(p * 0.01) + Language.MyLocalizedString(this, R.string._10T);
		}
		return Language.MyLocalizedString(this, labelId) + " " + amountFormat.format(p) + Language.MyLocalizedString(this, R.string._10T);
	}

	/**
	 * An empty value shows defaultString. When defaultString is itself empty, the view is hidden
	 * instead, so an empty default means "hide the row" and a default such as -- keeps the row
	 * visible with a placeholder.
	 */
	public void setDetailTextView(int resId, String value, String defaultString) {
		TextView textView = (TextView) this.findViewById(resId);
		if (value.length() == 0) textView.setText(defaultString);
		else textView.setText(value);
		if (defaultString.length() == 0) textView.setVisibility(value.length() == 0 ? View.GONE : View.VISIBLE);
	}

	public void setFavIcon(boolean isFav) {
		((ImageView) findViewById(R.id.icon_myfav)).setImageResource(isFav ? R.drawable.icon_proplist_fav_on : R.drawable.icon_proplist_fav_off);
	}

	public void favOnClick(View v) {
		setFavIcon(!myFavUtility.addFavoriteItem(this, pRef));
	}

	public void mortgageOnClick(View v) {
		Intent i = new Intent(this, MortCalEx.class);
		// The price goes over as the raw feed text, such as 650, not the formatted string.
		i.putExtra("price", dDetail[kName_Price]);
		startActivity(i);
	}

	public void enquiryOnClick(View v) {
		Intent i = new Intent(this, PropEnquiry.class);
		i.putExtra("ref", pRef);
		// webser from the feed travels with the ref, so the enquiry is tied to this listing's
		// record.
		i.putExtra("webser", dDetail[kName_Webser]);
		startActivity(i);
	}

	// Upload a photo of the unit or its view: take one with the camera or choose one from the gallery
	public void uploadOnClick(View v) {
		String[] items = { Language.MyLocalizedString(this, R.string.Take_Photo), Language.MyLocalizedString(this, R.string.Choose_Photo) };
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(Language.MyLocalizedString(this, R.string.Upload_Photo));
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if (item == 0) {
					// An empty media store entry is created first and its URI is passed as
					// EXTRA_OUTPUT, so the camera writes the full image there.
					cameraUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
					Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					i.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
					startActivityForResult(i, REQUEST_CAMERA);
				} else {
					// ACTION_PICK on the images collection returns the chosen item's URI as the
					// result's data.
					startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_GALLERY);
				}
			}
		});
		builder.show();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved because the activity may be destroyed while the camera or gallery is in front;
		// without it, onActivityResult would have no URI or webser after recreation.
		outState.putParcelable("cameraUri", cameraUri);
		outState.putStringArray("detail", dDetail);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		cameraUri = savedInstanceState.getParcelable("cameraUri");
		dDetail = savedInstanceState.getStringArray("detail");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed picker ends here without opening the upload screen.
		if (resultCode != RESULT_OK) return;
		Intent i = new Intent(this, PropDetailUploadPhoto.class);
		if (requestCode == REQUEST_CAMERA) {
			// The camera's result intent is not used; the path is the URI created before the
			// capture.
			i.putExtra("imagePath", cameraUri.toString());
			i.putExtra("imageFrom", UPLOAD_FROM_CAMERA);
		} else if (requestCode == REQUEST_GALLERY) {
			i.putExtra("imagePath", data.getData().toString());
			i.putExtra("imageFrom", UPLOAD_FROM_GALLERY);
		} else {
			return;
		}
		i.putExtra("ref", pRef);
		i.putExtra("webser", dDetail[kName_Webser]);
		startActivity(i);
	}

	// Function to Build String for Social Network Export
	public String exportToText() {
		String result = Language.MyLocalizedString(this, R.string.Fullmark_Property_Agency) + "\n";
		result += dDetail[kName_Address] + "\n";
		if (dDetail[kName_Saleable].length() > 0) {
			result += Language.MyLocalizedString(this, R.string.SA__CO) + " " + dDetail[kName_Saleable] + " " + Language.MyLocalizedString(this, R.string.sq_ft) + "\n";
		}
		if (dDetail[kName_Price].length() > 0) {
			result += priceText(R.string.Price__CO, dDetail[kName_Price]) + "\n";
		}
		if (dDetail[kName_Rent].length() > 0) {
			result += Language.MyLocalizedString(this, R.string.Rent__CO) + " " + amountFormat.format(Double.parseDouble(dDetail[kName_Rent])) + "\n";
		}
		// The share text always ends with the detail page link built from pRef.
		result += Language.MyLocalizedString(this, R.string.Detail_CO) + "http://www.agency-site.example/prop_detail.php?ref=" + pRef;
		return result;
	}

	// Function to Share Info by Email or other Social Network method
	public void shareOnClick(View view) {
		String shareText = exportToText();
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "");
		sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
		startActivity(Intent.createChooser(sharingIntent, Language.MyLocalizedString(this, R.string.Share_via)));
	}

	//  Download Property Detail
	public boolean downloadXML() {
		boolean result = false;
		// Reset before the request, so a failure while fetching or parsing the feed leaves zero.
		lastCount = 0;
		try {
			URL url;
			if (Language.getLocale(activity).equals(Locale.ENGLISH)) {
				url = new URL("https://app.listings.example/agent/rss/property_detail_en.php?lang=" + Language.getLang(activity) + "&os=android&agtcode=" + getResources().getString(R.string.app_agtcode) + "&" + Utils.getDeviceInfoUrl(activity) + "&ref=" + pRef);
			} else {
				url = new URL("https://app.listings.example/agent/rss/property_detail.php?lang=" + Language.getLang(activity) + "&os=android&agtcode=" + getResources().getString(R.string.app_agtcode) + "&" + Utils.getDeviceInfoUrl(activity) + "&ref=" + pRef);
			}

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = Utils.parse(db, url);
			doc.getDocumentElement().normalize();

			NodeList nodeList = doc.getElementsByTagName("item");
			lastCount = nodeList.getLength();
			// One array serves all items: with several items, a later item's field overwrites an
			// earlier one, while photos and captions accumulate.
			dDetail = new String[detailFieldNames.length];

			for (int i = 0; i < lastCount; i++) {
				NodeList nChild = nodeList.item(i).getChildNodes();
				for (int j = 0; j < nChild.getLength(); j++) {
					Node nChildNode = nChild.item(j);
					String sChildNodeName = nChildNode.getNodeName();
					// Empty elements are skipped except caption, so a blank caption still adds an
					// entry and the captions stay aligned with the photos.
					if (nChildNode.getFirstChild() == null && !sChildNodeName.equalsIgnoreCase("caption")) continue;
					if (sChildNodeName.equalsIgnoreCase("photo")) {
						dPhoto.add(nChildNode.getFirstChild().getNodeValue().trim());
					} else if (sChildNodeName.equalsIgnoreCase("caption")) {
						// getTextContent gives an empty string for an empty element, where
						// getFirstChild would be null.
						dCaption.add(nChildNode.getTextContent().trim());
					} else {
						for (int k = 0; k < detailFieldNames.length; k++) {
							if (sChildNodeName.equalsIgnoreCase(detailFieldNames[k])) {
								// Names are matched against detailFieldNames without regard to
								// case; children with other names are ignored.
								dDetail[k] = nChildNode.getFirstChild().getNodeValue().trim();
							}
						}
					}
				}
			}

			for (int i = 0; i < detailFieldNames.length; i++) {
				// Fields the feed left out or empty become empty strings, so showDetail can call
				// length on every entry.
				if (dDetail[i] == null) dDetail[i] = "";
			}
			result = true;
		} catch (Exception e) {
			System.out.println("XML Pasing Excpetion = " + e);
		}
		return result;
	}
}
