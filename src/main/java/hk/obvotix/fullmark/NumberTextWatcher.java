/*
 * Strips the commas, reformats the digits with the pattern and rewrites the field, then puts the
 * caret back after the same number of digits.
 */
package hk.obvotix.fullmark;

import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.TextWatcher;
import android.widget.EditText;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/** 數字輸入框: 每次改動後以千位逗號重新排版 (例如 3000000 -> 3,000,000) */
public class NumberTextWatcher implements TextWatcher {

	private DecimalFormat df;
	/**
	 * Set during the rewrite, so the afterTextChanged call that s.replace triggers returns at once
	 * instead of recursing.
	 */
	private boolean formatting;

	public NumberTextWatcher(EditText et) {
		this(et, "#,###");
	}

	NumberTextWatcher(EditText et, String pattern) {
		// US symbols keep the grouping mark a comma whatever the device locale.
		df = new DecimalFormat(pattern, new DecimalFormatSymbols(Locale.US));
	}

	public void afterTextChanged(Editable s) {
		if (formatting)
			return;
		String digits = s.toString().replace(",", "");
		// Empty text, or text with anything besides digits such as a decimal point, is left as
		// typed.
		if (!digits.matches("[0-9]+"))
			return;
		String formatted = df.format(new BigDecimal(digits));
		if (formatted.equals(s.toString()))
			return;
		//游標前有幾個數字, 排版後放回同樣數字之後
		int end = Selection.getSelectionEnd(s);
		// If there is no selection, every digit counts. For example, typing 4 at the end of
		// 300,000 gives 300,0004 with before = 7, and the loop below passes 7 digits and 2 commas
		// to put the caret at 9, the end of 3,000,004.
		int before = (end < 0 ? s.toString() : s.toString().substring(0, end)).replace(",", "").length();
		//數字鍵盤的過濾器會刪去逗號, 排版時暫時拿走
		InputFilter[] filters = s.getFilters();
		formatting = true;
		s.setFilters(new InputFilter[0]);
		s.replace(0, s.length(), formatted);
		s.setFilters(filters);
		formatting = false;
		int pos = 0;
		for (int n = 0; n < before && pos < formatted.length(); pos++)
			if (formatted.charAt(pos) != ',') n++;
		Selection.setSelection(s, pos);
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
