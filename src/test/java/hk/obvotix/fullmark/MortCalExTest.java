/*
 * Tests MortCalEx and the MortCalExMore and MortCalExSecondMort screens it starts for a result.
 * The helpers type into fields, move seek bars and read text, and open builds the activity with
 * setup so its watchers and listeners are live. A screen started for a result is built from the
 * intent the shadow recorded and then driven. Its result code and intent are passed back with
 * receiveResult, as onActivityResult would get them. MortCalExDetailTest reuses open, type,
 * moreWithRate and secondMort to prepare its intents.
 */
package hk.obvotix.fullmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The mortgage calculator (MortCalEx) and the screens it opens for a result: second mortgage and More. */
@RunWith(RobolectricTestRunner.class)
public class MortCalExTest {

	@Before
	public void server() throws Exception {
		feedstub.FeedServer.start();
	}

	/**
	 * Reads any TextView, EditText included, as a plain string.
	 */
	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * setText runs the field's text watchers, so the linked fields and bars update as they would
	 * for a user's typing.
	 */
	static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	/**
	 * setProgress fires the bar's change listener, so the linked field and results follow as they
	 * would for a drag.
	 */
	static void slide(Activity a, int id, int progress) {
		((SeekBar) a.findViewById(id)).setProgress(progress);
	}

	static MortCalEx open(Intent intent) {
		return Robolectric.buildActivity(MortCalEx.class, intent).setup().get();
	}

	@Test
	public void typingAndSeekBarsGiveMonthlyPaymentAndDownPayment() {
		MortCalEx a = open(null);
		// The defaults are 5,000,000 at 60%, which gives a 3,000,000 loan and a 2,000,000 down
		// payment.
		assertEquals("5,000,000", text(a, R.id.editTextPrice));
		assertEquals("3,000,000", text(a, R.id.editTextLoanAmount));
		assertEquals("HK$ 13,270", text(a, R.id.textViewMonthlyPayment));
		assertEquals("HK$ 2,000,000", text(a, R.id.textViewDownPayment));
		assertEquals("每月供款", text(a, R.id.textViewTotalPaymentLabel));

		type(a, R.id.editTextPrice, "6000000");
		assertEquals("6,000,000", text(a, R.id.editTextPrice));
		// The price bar counts in 10,000s: 6,000,000 gives 600.
		assertEquals(600, ((SeekBar) a.findViewById(R.id.priceBar)).getProgress());
		// The loan keeps its 60% share of the new price: 3,600,000.
		assertEquals("3,600,000", text(a, R.id.editTextLoanAmount));
		assertEquals("HK$ 15,925", text(a, R.id.textViewMonthlyPayment));

		slide(a, R.id.loanBar, 80);
		assertEquals("80", text(a, R.id.editTextLoan));
		// 80% of 6,000,000 is 4,800,000, which leaves 1,200,000 down.
		assertEquals("4,800,000", text(a, R.id.editTextLoanAmount));
		assertEquals("HK$ 1,200,000", text(a, R.id.textViewDownPayment));
		assertEquals("HK$ 21,657", text(a, R.id.textViewMonthlyPayment));
		// Above 60%, an insurance premium is added, and this line shows the two parts of the
		// payment.
		assertEquals("供款 HK$ 21,233 + 保險 HK$ 425", text(a, R.id.textViewMonthlyPaymentDesc));

		slide(a, R.id.rateBar, 3000);
		// Rate bar progress is in thousandths of a percent: 3000 shows as 3.000.
		assertEquals("3.000", text(a, R.id.editTextInterestRate));
		type(a, R.id.editTextYears, "20");
		assertEquals(20, ((SeekBar) a.findViewById(R.id.yearBar)).getProgress());
		// 4.8M at 3% over 20 years, plus the 16-20 year premium of 1.85%
		assertEquals("HK$ 27,113", text(a, R.id.textViewMonthlyPayment));

		a.findViewById(R.id.checkBoxCancelInsurance).performClick();
		// Cancelling insurance drops the premium from the payment and clears the breakdown line.
		assertEquals("HK$ 26,621", text(a, R.id.textViewMonthlyPayment));
		assertEquals("", text(a, R.id.textViewMonthlyPaymentDesc));
	}

	@Test
	public void priceExtraStartsFromThatPriceAndResetRestoresTheDefaults() {
		// The price extra is in 10,000s, so "1200" gives 12,000,000. At that price the loan starts
		// at 50%, not 60%, which gives 6,000,000.
		MortCalEx a = open(new Intent().putExtra("price", "1200"));
		assertEquals("12,000,000", text(a, R.id.editTextPrice));
		assertEquals("50", text(a, R.id.editTextLoan));
		assertEquals("6,000,000", text(a, R.id.editTextLoanAmount));
		assertEquals(1200, ((SeekBar) a.findViewById(R.id.priceBar)).getProgress());
		assertEquals("HK$ 6,000,000", text(a, R.id.textViewDownPayment));

		// Reset returns to the 5,000,000 and 60% defaults, with the bar back at 500.
		a.findViewById(R.id.buttonReset).performClick();
		assertEquals("5,000,000", text(a, R.id.editTextPrice));
		assertEquals("60", text(a, R.id.editTextLoan));
		assertEquals(500, ((SeekBar) a.findViewById(R.id.priceBar)).getProgress());
		assertEquals("HK$ 13,270", text(a, R.id.textViewMonthlyPayment));
	}

	@Test
	public void priceAndYearsModesSolveForTheMissingFigure() {
		MortCalEx a = open(null);
		// Price mode solves the price from a monthly payment. It hides the checkbox and starts
		// from the current payment of 13,270.
		a.findViewById(R.id.btnPrice).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.layoutPrice).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.checkbox).getVisibility());
		assertEquals("13,270", text(a, R.id.editTextMonthlyPayment2));
		type(a, R.id.editTextMonthlyPayment2, "20000");
		assertEquals("20,000", text(a, R.id.editTextMonthlyPayment2));
		// 20,000 a month gives a price of 7,535,552, split 40/60 into 3,014,221 down and 4,521,331
		// loaned (7,535,552 × 0.6 = 4,521,331.2).
		assertEquals("HK$ 7,535,552", text(a, R.id.textViewPrice2));
		assertEquals("HK$ 3,014,221", text(a, R.id.textViewDownPayment2));
		assertEquals("4,521,331", text(a, R.id.editTextLoanAmount2));

		a.findViewById(R.id.btnYears).performClick();
		// Years mode carries the price over from price mode.
		assertEquals("7,535,552", text(a, R.id.editTextPrice3));
		type(a, R.id.editTextPrice3, "5000000");
		type(a, R.id.editTextMonthlyPayment3, "10000");
		// 5,000,000 at 10,000 a month needs 38 years.
		assertEquals("38", text(a, R.id.textViewYears3));
		slide(a, R.id.monthlyPayment3Bar, 5000);
		// With the payment bar at 5000, the solver shows its input-error text instead of a year
		// count.
		assertEquals("輸入有誤！", text(a, R.id.textViewYears3));
	}

	@Test
	public void loanToValueWarningsFollowThePriceBands() {
		MortCalEx a = open(null);
		TextView msg = (TextView) a.findViewById(R.id.msg);
		assertEquals(View.GONE, msg.getVisibility());
		String[][] cases = { // price, loan %, warning
				{ "4000000", "95", a.getString(R.string.Ma1) }, { "4000000", "70", a.getString(R.string.Ma2) },
				{ "4200000", "70", a.getString(R.string.Ma3) }, { "5500000", "85", a.getString(R.string.Ma5) },
				{ "8500000", "85", a.getString(R.string.Ma8) }, { "9500000", "85", a.getString(R.string.Ma10) },
				{ "12000000", "60", a.getString(R.string.Ma12) }, { "12000000", "50", null } };
		// Each case types the price, then the loan %. The message is visible only when a warning
		// string is listed, and its text must match that string exactly; 12,000,000 at 50% has
		// none.
		for (String[] c : cases) {
			type(a, R.id.editTextPrice, c[0]);
			type(a, R.id.editTextLoan, c[1]);
			assertEquals(c[0] + "/" + c[1], c[2] == null ? View.GONE : View.VISIBLE, msg.getVisibility());
			if (c[2] != null) assertEquals(c[2], msg.getText().toString());
		}
		// a typed loan amount sets the loan % and its warning too
		type(a, R.id.editTextPrice, "5000000");
		type(a, R.id.editTextLoanAmount, "4500000");
		// A typed loan amount is turned back into a percentage: 4,500,000 of 5,000,000 is 90%.
		assertEquals("90", text(a, R.id.editTextLoan));
		assertEquals(a.getString(R.string.Ma5), msg.getText().toString());
	}

	@Test
	public void detailButtonAsksForAPriceWhenThePriceIsEmpty() {
		MortCalEx a = open(null);
		type(a, R.id.editTextPrice, "");
		a.findViewById(R.id.buttonCal).performClick();
		// With no price, Detail starts nothing and shows a dialog asking for one.
		assertEquals(null, shadowOf(a).getNextStartedActivity());
		assertEquals("請輸入樓價", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** clicks More until the exchange rate has come from the stand-in, then gives the intent that opened it */
	static Intent moreWithRate(MortCalEx a) {
		Intent[] more = new Intent[1];
		// The rate arrives asynchronously, so each pass clicks More again and reads the new intent
		// until it carries exrateCNY.
		TestUtil.waitFor(() -> {
			a.findViewById(R.id.toolbar_mortMore).performClick();
			// getNextStartedActivityForResult takes the intent off the shadow's queue, so each
			// pass sees the intent from its own click.
			more[0] = shadowOf(a).getNextStartedActivityForResult().intent;
			return more[0].getStringExtra("exrateCNY") != null;
		});
		return more[0];
	}

	/** runs More from the intent MortCalEx sent, ticks the rows given, goes back and hands the result to MortCalEx */
	static MortCalExMore more(MortCalEx a, Intent intent, int... rows) {
		MortCalExMore m = Robolectric.buildActivity(MortCalExMore.class, intent).setup().get();
		ListView lv = (ListView) m.findViewById(android.R.id.list);
		// Rows are clicked through getChildAt, so the given indices must be rows already laid out
		// as children of the list.
		for (int row : rows)
			lv.performItemClick(lv.getChildAt(row), row, row);
		// Back sets the result and finishes the screen, and the assertion checks that it is
		// finishing.
		m.findViewById(R.id.toolbar_backbtn).performClick();
		assertTrue(m.isFinishing());
		// The result is delivered against the same request intent MortCalEx sent, so MortCalEx can
		// match it.
		shadowOf(a).receiveResult(intent, shadowOf(m).getResultCode(), shadowOf(m).getResultIntent());
		return m;
	}

	@Test
	public void cnyOptionShowsThePaymentInYuanAtTheFetchedRate() {
		MortCalEx a = open(null);
		Intent intent = moreWithRate(a);
		assertEquals(MortCalExMore.class.getName(), intent.getComponent().getClassName());
		assertEquals("0.9235", intent.getStringExtra("exrateCNY"));
		// Ticking row 0 turns the yuan display on.
		MortCalExMore m = more(a, intent, 0);
		ListView lv = (ListView) m.findViewById(android.R.id.list);
		assertEquals("HK$ 1 = \u00A5 0.9235 (2024-06-01 10:00)",
				((TextView) lv.getChildAt(0).findViewById(R.id.textRemark)).getText().toString());
		TextView ex = (TextView) a.findViewById(R.id.textViewMonthlyPaymentEx);
		assertEquals(View.VISIBLE, ex.getVisibility());
		// 13,270 × 0.9235 = 12,254.8, shown as 12,255.
		assertEquals("(HK$1 = \u00A50.9235) 人民幣\u00A5 12,255", ex.getText().toString());
		// the yuan figure follows the payment
		type(a, R.id.editTextPrice, "6000000");
		// 15,925 × 0.9235 = 14,706.7, shown as 14,707.
		assertEquals("(HK$1 = \u00A50.9235) 人民幣\u00A5 14,707", ex.getText().toString());
	}

	@Test
	public void moreListsTheCnyOptionAndTheLtvPageAndHandsTheChoiceBack() {
		MortCalEx a = open(null);
		a.findViewById(R.id.toolbar_mortMore).performClick();
		Intent intent = shadowOf(a).getNextStartedActivityForResult().intent;
		// Without a rate and with an empty time, the yuan row shows the no-connection note.
		// showcny true makes that row start ticked.
		intent.removeExtra("exrateCNY");
		intent.putExtra("updateTimeCNY", "").putExtra("showcny", true);
		MortCalExMore m = Robolectric.buildActivity(MortCalExMore.class, intent).setup().get();
		ListView lv = (ListView) m.findViewById(android.R.id.list);
		// Only two rows are listed: the yuan option and the loan-to-value page.
		assertEquals(2, lv.getAdapter().getCount());
		View cny = lv.getChildAt(0), ltv = lv.getChildAt(1);
		assertEquals("未能連接互聯網，請檢查網絡設定。", ((TextView) cny.findViewById(R.id.textRemark)).getText().toString());
		assertTrue(((android.widget.CheckBox) cny.findViewById(R.id.checkboxSelected)).isChecked());
		assertEquals(View.VISIBLE, ltv.findViewById(R.id.imageArrowDisclosure).getVisibility());
		lv.performItemClick(ltv, 1, 1);
		Intent web = shadowOf(m).getNextStartedActivity();
		assertEquals(WebViewer.class.getName(), web.getComponent().getClassName());
		assertEquals("https://app.listings.example/others/ltvr.php", web.getStringExtra("link"));
		// Clicking the yuan row unticks it. Because getBooleanExtra defaults to true here, a false
		// result proves that showcny was really sent back as false.
		lv.performItemClick(cny, 0, 0);
		m.findViewById(R.id.toolbar_backbtn).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(m).getResultCode());
		assertFalse(shadowOf(m).getResultIntent().getBooleanExtra("showcny", true));
	}

	/** opens the second mortgage screen from MortCalEx, as MortCalEx does */
	static MortCalExSecondMort secondMort(MortCalEx a, ShadowActivity.IntentForResult[] sent) {
		// The second-mortgage button starts MortCalExSecondMort for a result. sent keeps the
		// request so the caller can answer it with receiveResult.
		a.findViewById(R.id.buttonSecondMort).performClick();
		sent[0] = shadowOf(a).getNextStartedActivityForResult();
		return Robolectric.buildActivity(MortCalExSecondMort.class, sent[0].intent).setup().get();
	}

	@Test
	public void secondMortgageComesBackAndChangesTheResults() {
		MortCalEx a = open(null);
		ShadowActivity.IntentForResult[] sent = new ShadowActivity.IntentForResult[1];
		MortCalExSecondMort s = secondMort(a, sent);
		assertEquals("5,000,000", text(s, R.id.editTextPrice));
		// The screen opens with the calculator's price and a 20% loan of 1,000,000 over 10 years.
		// The rate bar is at 5000, read as 5.0% in the later description.
		assertEquals("1,000,000", text(s, R.id.editTextLoanAmount));
		assertEquals("HK$ 10,607", text(s, R.id.textViewMonthlyPayment));
		assertEquals(20, ((SeekBar) s.findViewById(R.id.loanBar)).getProgress());
		assertEquals(10, ((SeekBar) s.findViewById(R.id.yearBar)).getProgress());
		assertEquals(5000, ((SeekBar) s.findViewById(R.id.rateBar)).getProgress());
		slide(s, R.id.loanBar, 30);
		assertEquals("30", text(s, R.id.editTextLoan));
		// 30% of 5,000,000 is 1,500,000.
		assertEquals("1,500,000", text(s, R.id.editTextLoanAmount));
		assertEquals("HK$ 15,910", text(s, R.id.textViewMonthlyPayment));
		type(s, R.id.editTextYears, "15");
		assertEquals(15, ((SeekBar) s.findViewById(R.id.yearBar)).getProgress());
		assertEquals("HK$ 11,862", text(s, R.id.textViewMonthlyPayment));
		s.findViewById(R.id.buttonCal).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
		shadowOf(a).receiveResult(sent[0].intent, Activity.RESULT_OK, shadowOf(s).getResultIntent());

		assertEquals(View.VISIBLE, a.findViewById(R.id.viewSecondMortOn).getVisibility());
		assertEquals("HK$ 13,270", text(a, R.id.textViewMonthlyPaymentBasic));
		assertEquals("HK$ 11,862", text(a, R.id.textViewMonthlyPaymentSecond));
		// The payment becomes the sum of both loans, 13,270 + 11,862 = 25,132, and the label
		// switches to the total.
		assertEquals("HK$ 25,132", text(a, R.id.textViewMonthlyPayment));
		assertEquals("每月總供款", text(a, R.id.textViewTotalPaymentLabel));
		// The down payment is 5,000,000 − 3,000,000 − 1,500,000 = 500,000.
		assertEquals("HK$ 500,000", text(a, R.id.textViewDownPayment));
		assertEquals("貸款額：30% (HK$ 1,500,000), 5.0%, 15 年", text(a, R.id.textViewSecondMortDesc));

		// Deleting the second mortgage restores the one-loan figures: 13,270 a month and 2,000,000
		// down.
		a.findViewById(R.id.buttonSecondMortDelete).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.viewSecondMortOff).getVisibility());
		assertEquals("HK$ 13,270", text(a, R.id.textViewMonthlyPayment));
		assertEquals("HK$ 2,000,000", text(a, R.id.textViewDownPayment));
	}

	@Test
	public void secondMortgageIsClearedWhenLeavingThePaymentMode() {
		MortCalEx a = open(null);
		ShadowActivity.IntentForResult[] sent = new ShadowActivity.IntentForResult[1];
		MortCalExSecondMort s = secondMort(a, sent);
		s.findViewById(R.id.buttonCal).performClick();
		shadowOf(a).receiveResult(sent[0].intent, Activity.RESULT_OK, shadowOf(s).getResultIntent());
		// With the default 20% second loan, the down payment is 5,000,000 − 3,000,000 − 1,000,000
		// = 1,000,000.
		assertEquals("HK$ 1,000,000", text(a, R.id.textViewDownPayment));
		// Switching to price mode clears the second mortgage and says so in a dialog. Price mode's
		// down payment is back to 2,000,000.
		a.findViewById(R.id.btnPrice).performClick();
		assertEquals("注意：二按已被清除。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("HK$ 2,000,000", text(a, R.id.textViewDownPayment2));
		// Back in payment mode, the second mortgage stays off.
		a.findViewById(R.id.btnMP).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.viewSecondMortOff).getVisibility());
		assertEquals("HK$ 13,270", text(a, R.id.textViewMonthlyPayment));
	}

	@Test
	public void mortgageInsurancePremiumFollowsTheTableForPriceLoanAndTerm() {
		MortCalEx a = open(null);
		double[][] cases = { // price, loan, years, premium
				{ 4000000, 3600000, 25, 3600000 * 0.0410 }, // old table up to 4M
				{ 6000000, 5340000, 25, 5340000 * 0.0410 }, // 4M-6M below 90 %: old table
				{ 6000000, 5400000, 25, 5400000 * 0.0472 }, // 4M-6M at 90 %: new table
				{ 8000000, 6400000, 10, 6400000 * 0.0132 }, // above 6M: new table
				{ 5000000, 4250000, 30, 4250000 * 0.0305 }, { 5000000, 3000000, 25, 0 }, // 60 % or less: none
				{ 5000000, 4000000, 31, 0 } }; // over 30 years: none
		for (double[] c : cases)
			assertEquals(c[0] + "/" + c[1] + "/" + c[2], c[3], a.getMortgageInsurance(c[0], c[1], (int) c[2]), 0.001);
		// At a zero rate, the factor equals the number of payments: 25 × 12 = 300.
		assertEquals(300, a.getInterestFactor(25, 0), 1e-9);
	}

	@Test
	public void numberWatchersGroupThousandsAndTheCalculatorParsesThemBack() {
		MortCalEx a = open(null);
		EditText price = (EditText) a.findViewById(R.id.editTextPrice);
		price.setText("123456");
		// The cursor is put at the end first, as for a user typing there.
		price.setSelection(7);
		price.getText().append("7"); // typed at the end
		assertEquals("1,234,567", price.getText().toString());
		// Grouping adds two commas, and the cursor moves with them to 9, the new end.
		assertEquals(9, price.getSelectionEnd());
		price.setSelection(2);
		price.getText().insert(2, "9"); // typed after the first comma
		assertEquals("19,234,567", price.getText().toString());
		// Inserting 9 at index 2 gives 1,9234,567, which is regrouped to 19,234,567, and the
		// cursor stays at 2.
		assertEquals(2, price.getSelectionEnd());
		// 60% of 19,234,567 is 11,540,740.2, shown as 11,540,740. The bar reads 1923, counted in
		// 10,000s.
		assertEquals("11,540,740", text(a, R.id.editTextLoanAmount));
		assertEquals(1923, ((SeekBar) a.findViewById(R.id.priceBar)).getProgress());
		price.setText("0");
		assertEquals("0", price.getText().toString());
		price.setText("");
		assertEquals("", price.getText().toString());
		// An empty price is read as 0, so the payment becomes HK$ 0.
		assertEquals("HK$ 0", text(a, R.id.textViewMonthlyPayment));
		type(a, R.id.editTextLoan, "060");
		// A leading zero is dropped from the loan percentage.
		assertEquals("60", text(a, R.id.editTextLoan));
		a.findViewById(R.id.btnYears).performClick();
		type(a, R.id.editTextPrice3, "5000000");
		type(a, R.id.editTextMonthlyPayment3, "13270");
		assertEquals("13,270", text(a, R.id.editTextMonthlyPayment3));
		// 13,270 a month on 5,000,000 solves back to the default 25 years, which shows the grouped
		// text is parsed back into a number.
		assertEquals("25", text(a, R.id.textViewYears3));
	}
}
