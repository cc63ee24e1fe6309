/*
 * Tests MortCalExDetail. fromCalculator builds the intent from a real MortCalEx, so the detail
 * screen gets exactly the figures the calculator sends, and open waits for the info layout.
 * Summary rows are read through row, which builds each adapter view directly. menu drives the
 * dialog behind the topbar's More button. Checks cover the computed rows and totals, ticking rows
 * in and out of the initial expenses, the share text, the detail page URL with its MD5 cid, the
 * second-mortgage rows, the stamp duty bands and the yuan display.
 */
package hk.obvotix.fullmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.math.BigInteger;
import java.security.MessageDigest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The mortgage detail screen (MortCalExDetail), opened from the calculator's Detail button. */
@RunWith(RobolectricTestRunner.class)
public class MortCalExDetailTest {

	@Before
	public void server() throws Exception {
		feedstub.FeedServer.start();
	}

	/** the intent MortCalEx's Detail button sends, after the given changes to the calculator */
	static Intent fromCalculator(java.util.function.Consumer<MortCalEx> changes) {
		// open(null) gives the calculator its defaults: a 5,000,000 price at 60%, 300 payments at
		// 2.375%.
		MortCalEx a = MortCalExTest.open(null);
		changes.accept(a);
		// The Detail button's intent is taken from the shadow rather than launched, so each test
		// can edit it before opening the detail screen.
		a.findViewById(R.id.buttonCal).performClick();
		return shadowOf(a).getNextStartedActivity();
	}

	static MortCalExDetail open(Intent intent) {
		MortCalExDetail d = Robolectric.buildActivity(MortCalExDetail.class, intent).setup().get();
		// Rows and totals are read only after the info layout turns visible.
		TestUtil.waitFor(() -> d.findViewById(R.id.layoutInfoMain).getVisibility() == View.VISIBLE);
		return d;
	}

	/** caption and amount of each summary row, as the list shows it */
	static String row(MortCalExDetail d, int i) {
		ListView lv = (ListView) d.findViewById(R.id.list);
		// getView with a null convertView builds a fresh view for any position, so rows far down
		// the list, such as 28 or 30, can be read without scrolling.
		View v = lv.getAdapter().getView(i, null, lv);
		if (v.findViewById(R.id.tableRowHeader).getVisibility() == View.VISIBLE)
			return "[" + ((TextView) v.findViewById(R.id.textHeader)).getText() + "]";
		// A row that shows neither its header nor its record part is reported as (hidden).
		if (v.findViewById(R.id.tableRowRecord).getVisibility() != View.VISIBLE) return "(hidden)";
		TextView amount = (TextView) v.findViewById(R.id.textAmount);
		// A hidden amount reads as empty. This is how a section caption such as 一按 comes out as
		// "一按 = ".
		return ((TextView) v.findViewById(R.id.textCaption)).getText() + " = "
				+ (amount.getVisibility() == View.VISIBLE ? amount.getText() : "");
	}

	@Test
	public void summaryRowsAreComputedFromTheCalculatorsFigures() {
		MortCalExDetail d = open(fromCalculator(a -> {}));
		assertEquals("[按揭計算及開支預算]", row(d, 0));
		// At 60% of 5,000,000, the loan is 3,000,000 and the down payment is 2,000,000.
		assertEquals("樓價 = $5,000,000", row(d, 1));
		assertEquals("首期 = $2,000,000", row(d, 2));
		assertEquals("貸款額 (60%+保險) = $3,000,000", row(d, 3));
		assertEquals("每月供款 (連保險) = $13,270", row(d, 6));
		assertEquals("利率 = 2.375%，300期", row(d, 7));
		assertEquals("總還款額 = $3,981,128", row(d, 9));
		// Total interest is the total repayment less the loan: 3,981,128 − 3,000,000 = 981,128.
		assertEquals("總利息 = $981,128", row(d, 10));
		// The test rate is the rate plus 3 points: 2.375 + 3 = 5.375.
		assertEquals("測試利率 (2.375%+3%) = 5.375%", row(d, 12));
		assertEquals("最低每月入息 = $30,332", row(d, 13));
		assertEquals("轉讓契* = $30,000", row(d, 16));
		assertEquals("代理佣金 = $50,000", row(d, 18));
		assertEquals("首置物業 = $150,000", row(d, 28));
		assertEquals("$13,270", ((TextView) d.findViewById(R.id.totalMonthlyPayment)).getText().toString());
		// ticked at first: down payment, the solicitors' and registration fees, commission and the first-property duty
		assertEquals("$2,240,575", ((TextView) d.findViewById(R.id.initial_Expenses)).getText().toString());
		ListView lv = (ListView) d.findViewById(R.id.list);
		lv.performItemClick(lv.getAdapter().getView(30, null, lv), 30, 30); // non-residential duty replaces the first-property one
		assertEquals("$2,240,575", ((TextView) d.findViewById(R.id.initial_Expenses)).getText().toString());
		lv.performItemClick(lv.getAdapter().getView(2, null, lv), 2, 2); // down payment left out
		// Unticking the down payment takes its 2,000,000 out of the sum: 2,240,575 − 2,000,000 =
		// 240,575.
		assertEquals("$240,575", ((TextView) d.findViewById(R.id.initial_Expenses)).getText().toString());
	}

	/** picks an item of the menu the topbar's More button opens */
	static void menu(MortCalExDetail d, int item) {
		d.findViewById(R.id.toolbar_mortMore).performClick();
		// The More button opens an AlertDialog list, so the latest dialog Robolectric recorded is
		// the one to click.
		android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(item);
	}

	@Test
	public void shareTextListsTheTickedRowsWithTheTotalMonthlyPaymentBeforeTheRepayment() {
		MortCalExDetail d = open(fromCalculator(a -> {}));
		menu(d, 0);
		// Item 0 shares. The started intent is a chooser that wraps the send intent in
		// EXTRA_INTENT.
		Intent chooser = shadowOf(d).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("按揭計算機 - 摘要", send.getStringExtra(Intent.EXTRA_SUBJECT));
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.startsWith("[按揭計算及開支預算]\n樓價 : $5,000,000\n首期 : $2,000,000\n"));
		assertTrue(text, text.contains("\n每月總供款 : $13,270\n總還款額 : $3,981,128\n"));
		assertTrue(text, text.contains("\n[雜項開支]\n買賣合約* : $2,000\n"));
		// Only ticked rows are shared, so the unticked non-residential duty is absent while the
		// first-property duty is present.
		assertTrue(text, !text.contains("非住宅物業") && text.contains("首置物業 : $150,000\n"));
		assertTrue(text, text.endsWith("\n初期開支 : $2,240,575\n\n(富滿地產按揭計算機)"));
	}

	static String md5(String s) throws Exception {
		// Signum 1 makes BigInteger read the digest as positive. %032x keeps leading zeros, so the
		// hash always has 32 hex digits.
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))));
	}

	@Test
	public void detailTabLoadsTheDetailPageWithTheFiguresAndTheirCid() throws Exception {
		MortCalEx[] calc = new MortCalEx[1];
		Intent intent = fromCalculator(a -> {
			calc[0] = a;
			// moreWithRate waits until the exchange rate has reached the calculator, so the detail
			// intent carries it for the yuan step below. The rate is then typed as 3.
			MortCalExTest.moreWithRate(a);
			MortCalExTest.type(a, R.id.editTextInterestRate, "3");
		});
		MortCalExDetail d = open(intent);
		d.findViewById(R.id.btnDetail).performClick();
		assertEquals(View.VISIBLE, d.findViewById(R.id.layoutDetail).getVisibility());
		WebView web = (WebView) d.findViewById(R.id.layoutDetailWebview);
		String url = shadowOf(web).getLastLoadedUrl();
		int cid = url.indexOf("&cid=");
		String prefix = url.substring(0, cid);
		assertTrue(url, prefix.startsWith("https://app.listings.example/agent/rss/mortgage2v_detail_with_secondmort.php?lang=zh-Hant&agtcode=FULLMARK&os=android&dpwidth="));
		// The first four values match the price, the loan percentage, the term in years and the
		// typed rate of 3.
		assertTrue(url, prefix.endsWith("&p=5000000&l=60&y=25&i=3.0&sm=0&sl=20&sy=10&si=5.0"));
		// cid is the MD5 of everything before "&cid=" followed by the KEY_MORTGAGE string, so any
		// change to the query changes the expected cid.
		assertEquals(md5(prefix + d.getString(R.string.KEY_MORTGAGE)), url.substring(cid + 5));

		menu(d, 2); // in yuan: the page is asked again with the rate and its time
		url = shadowOf(web).getLastLoadedUrl();
		assertTrue(url, url.contains("&si=5.0&exrate=0.9235&cur=CNY&curupdatetime=2024-06-01+10%3A00&cid="));
		assertEquals("\uFFE513,138", ((TextView) d.findViewById(R.id.totalMonthlyPayment)).getText().toString());
	}

	@Test
	public void secondMortgageGetsItsOwnRowsAndJoinsTheTotals() {
		MortCalExDetail d = open(fromCalculator(a -> {
			org.robolectric.shadows.ShadowActivity.IntentForResult[] sent = new org.robolectric.shadows.ShadowActivity.IntentForResult[1];
			MortCalExSecondMort s = MortCalExTest.secondMort(a, sent);
			s.findViewById(R.id.buttonCal).performClick();
			// receiveResult gives the second-mortgage screen's result to the calculator, as
			// onActivityResult would, before Detail is clicked.
			shadowOf(a).receiveResult(sent[0].intent, android.app.Activity.RESULT_OK, shadowOf(s).getResultIntent());
		}));
		// With a 20% second loan of 1,000,000, the down payment is 5,000,000 − 3,000,000 −
		// 1,000,000 = 1,000,000.
		assertEquals("首期 = $1,000,000", row(d, 2));
		assertEquals("一按 = ", row(d, 3));
		assertEquals("    每月供款 (連保險) = $13,270", row(d, 7));
		assertEquals("二按 = ", row(d, 10));
		assertEquals("    貸款額(20%) = $1,000,000", row(d, 11));
		assertEquals("    每月供款 = $10,607", row(d, 12));
		assertEquals("    利率 = 5.0%，120期", row(d, 13));
		assertEquals("總還款額 = $5,253,915", row(d, 15));
		// Interest now counts both loans: 5,253,915 − 4,000,000 = 1,253,915.
		assertEquals("總利息 = $1,253,915", row(d, 16));
		assertEquals("最低每月入息 (一按) = $30,332", row(d, 19));
		// The monthly total adds both payments: 13,270 + 10,607 = 23,877.
		assertEquals("$23,877", ((TextView) d.findViewById(R.id.totalMonthlyPayment)).getText().toString());
	}

	@Test
	public void stampDutyRowsFollowTheBandsRoundingUp() {
		MortCalExDetail d = open(fromCalculator(a -> {}));
		double[][] bands = { { 2000000, 100 }, { 2000001, 101 }, { 2351761, 35277 }, { 3290320, 74032 },
				{ 4428570, 132857 }, { 6720000, 252000 }, { 21739121, 923913 } };
		for (double[] b : bands)
			assertEquals("price " + b[0], b[1], d.getStampDuty(b[0]), 0);
		double p = 3333333;
		// These figures equal 15%, 20% and 10% of 3,333,333 rounded up. For example, 10% is
		// 333,333.3, which gives 333,334, and 20% is 666,666.6, which gives 666,667.
		assertEquals(500000, d.getStampDutyDSD_New(p), 0);
		assertEquals(500000, d.getStampDutyBSD(p), 0);
		assertEquals(666667, d.getStampDutySSD6(p), 0);
		assertEquals(500000, d.getStampDutySSD12(p), 0);
		assertEquals(333334, d.getStampDutySSD36(p), 0);
	}

	@Test
	public void yuanChosenEarlierIsNotUsedWithoutARate() {
		// This stores the choice as if yuan had been picked earlier. commit writes it
		// synchronously, before the activity reads it.
		android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
				.edit().putBoolean("savedMortCalExDetailShowCNY", true).commit();
		Intent intent = fromCalculator(a -> {});
		// Removing the rate extra and blanking its time leaves no rate, so the screen must stay in
		// HK$ despite the saved choice.
		intent.removeExtra("exrateCNY");
		intent.putExtra("updateTimeCNY", "");
		MortCalExDetail d = open(intent);
		assertEquals("$13,270", ((TextView) d.findViewById(R.id.totalMonthlyPayment)).getText().toString());
	}
}
