/*
 * Gives code outside the package access to the package-private constructor that takes a pattern.
 */
package hk.obvotix.fullmark;

import android.widget.EditText;

/** 同 NumberTextWatcher, 但排版格式由呼叫者指定 (例如 "#,##0") */
public class NumberTextWatcher2 extends NumberTextWatcher {

	public NumberTextWatcher2(EditText et, String pattern) {
		super(et, pattern);
	}
}
