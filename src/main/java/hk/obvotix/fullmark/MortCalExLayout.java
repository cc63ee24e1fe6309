/*
 * Custom view built from XML through the two-argument constructor; it sets itself vertical and
 * inflates mortcalex into itself.
 */
package hk.obvotix.fullmark;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

/** 按揭計算機的畫面: 把 R.layout.mortcalex 載入到自己之內 (onClick 由 MortCalEx 處理) */
public class MortCalExLayout extends LinearLayout {

	public MortCalExLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		// With attachToRoot true, the inflated views become this layout's own children.
		LayoutInflater.from(context).inflate(R.layout.mortcalex, this, true);
	}
}
