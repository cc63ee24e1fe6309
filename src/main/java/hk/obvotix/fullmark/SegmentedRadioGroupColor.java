package hk.obvotix.fullmark;

import android.content.Context;
import android.util.AttributeSet;

/** 彩色的分段按鈕, 顏色由 layout 的 background 決定 */
public class SegmentedRadioGroupColor extends SegmentedRadioGroup {

	public SegmentedRadioGroupColor(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
