package hk.obvotix.fullmark;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

/** 分段按鈕: 一行橫向的 RadioButton, 外觀由 layout 的 background 決定 */
public class SegmentedRadioGroup extends RadioGroup {

	public SegmentedRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}
}
