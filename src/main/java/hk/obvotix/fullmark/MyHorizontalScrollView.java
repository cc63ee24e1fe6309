/*
 * Horizontal scroller: initDatas fills its first child with one view per adapter item, and a tap
 * on any item is passed to the registered listener with that item's position.
 */
package hk.obvotix.fullmark;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

//橫向捲動列: 第一個子 View 是橫向 LinearLayout, 由 adapter 填入每一項
public class MyHorizontalScrollView extends HorizontalScrollView {

	public interface CurrentImageChangeListener {
		void onCurrentImgChanged(int position, View viewIndicator);
	}

	public interface OnItemClickListener {
		void onClick(View view, int position);
	}

	private OnItemClickListener mOnClickListener;

	public MyHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCurrentImageChangeListener(CurrentImageChangeListener mListener) {
	}

	public void setOnItemClickListener(OnItemClickListener mOnClickListener) {
		this.mOnClickListener = mOnClickListener;
	}

	public void initDatas(HorizontalScrollViewAdapter mAdapter) {
		// The XML must give this view a LinearLayout as its first child; earlier items are removed
		// so that repeated calls don't add duplicate rows.
		LinearLayout mContainer = (LinearLayout) getChildAt(0);
		mContainer.removeAllViews();
		for (int i = 0; i < mAdapter.getCount(); i++) {
			// Each listener captures its own final copy of the index, so the third view reports 2.
			final int position = i;
			final View view = mAdapter.getView(i, null, mContainer);
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener is read at click time, so it may be set after initDatas but
					// must be set before any tap.
					mOnClickListener.onClick(view, position);
				}
			});
			mContainer.addView(view);
		}
	}
}
