/*
 * Builds item views for a horizontal strip from two parallel arrays: image source strings and
 * building names. getView reuses a view's ViewHolder from its tag, hands the image string and
 * ImageView to the shared HotlistImageDownloader, and sets the building name.
 */
package hk.obvotix.fullmark;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class HorizontalScrollViewAdapter {

	private Context mContext;

	private LayoutInflater mInflater;
	private String[] mImg;
	private String[] mBuilding;
	public HotlistImageDownloader imageDownloader = new HotlistImageDownloader();

	public HorizontalScrollViewAdapter(Context context, String[] mImg, String[] mBuilding) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		this.mImg = mImg;
		this.mBuilding = mBuilding;		
	}

	public int getCount() {
		// The count comes from mBuilding alone, so mImg must have at least as many entries.
		return mBuilding.length;
	}

	public Object getItem(int position) {
		return mBuilding[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.hlistitem, parent, false);
			viewHolder.mImg = (ImageView) convertView
					.findViewById(R.id.imageThumbnail);
			viewHolder.mText = (TextView) convertView
					.findViewById(R.id.textBname);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// The image is requested on every call, including for recycled views, so a reused view is
		// given the new position's image.
		imageDownloader.download(mImg[position], viewHolder.mImg);
		Log.d("test", "" + mBuilding[position]);
		viewHolder.mText.setText(mBuilding[position]);
		return convertView;
	}

	private class ViewHolder {
		ImageView mImg;
		TextView mText;
	}
}
