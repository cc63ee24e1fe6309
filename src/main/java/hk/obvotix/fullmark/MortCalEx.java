/*
 * Mortgage calculator screen with three modes chosen by a segmented control: solve for the monthly
 * payment from price, loan percentage, term and rate; solve for the price a given monthly payment
 * can buy; or solve for the term from price and payment. Each input is an edit text paired with a
 * seek bar. Every listener writes its parsed value into a shared string field, then, guarded by
 * allowEditTextChange, moves its partner control and reruns the mode's calculation. The
 * calculations share one annuity factor (getInterestFactor) and banded insurance-fee tables, and
 * store results back into string fields that the show methods render. An optional second mortgage
 * and a background-fetched HKD-to-CNY rate feed into the displayed payment, and cal() hands
 * everything to a detail screen.
 */
package hk.obvotix.fullmark;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds all calculator state as numeric strings so values carry across the three layouts, which
 * are all built at once and shown one at a time by toggling visibility.
 */
public class MortCalEx extends ABActivity implements OnCheckedChangeListener {

	/**
	 * Rounds to a whole number with no grouping and is used for every stored result, so the result
	 * fields hold integer text; 13270.7 becomes "13271".
	 */
	DecimalFormat roundToFormat = new DecimalFormat("###0");
	/**
	 * Display format for amounts: 2000000 is shown as "HK$ 2,000,000".
	 */
	DecimalFormat amountToFormat = new DecimalFormat("HK$ #,##0");
	/**
	 * Same grouping without the currency prefix, used where text goes back into an editable field
	 * or follows a yuan sign.
	 */
	DecimalFormat amountXToFormat = new DecimalFormat("#,##0");
	/**
	 * Three decimals match the rate bars' resolution of 0.001 percent.
	 */
	DecimalFormat amoutThreeDec = new DecimalFormat("0.000");
	SegmentedRadioGroupColor actionBarOption;
	MortCalExLayout mortCalExLayout;

	/**
	 * Containers of the three mode layouts: view for monthly payment, view2 for price, view3 for
	 * years.
	 */
	View view, view2, view3;
	/**
	 * Price bars count in units of 10,000 dollars, rate bars in thousandths of a percent, loan
	 * bars in whole percent, and year and payment bars in whole years and dollars.
	 */
	SeekBar priceBar, loanBar, yearBar, rateBar, monthlyPayment2Bar, loan2Bar,
			year2Bar, rate2Bar, price3Bar, monthlyPayment3Bar, loan3Bar,
			rate3Bar;
	/**
	 * Shared state as text: price and amounts in dollars, loan as a percentage of price, years as
	 * whole years, interestRate as an annual percentage. Listeners in all three layouts write the
	 * same fields, so values carry over when the mode changes.
	 */
	private String price, loan, loanAmount, years, interestRate, downPayment,
			monthlyPayment, loanMonthlyPayment, monthlyInsurance;
	/**
	 * Current mode: 1 monthly payment, 2 price, 3 years. It chooses which calculation an insurance
	 * toggle reruns and which layout reloadActivity shows.
	 */
	private int selectType;
	private boolean isFirstTimeHomeBuyer;
	/**
	 * When true the insurance premium is left out of monthlyPayment and its breakdown text stays
	 * empty.
	 */
	private boolean isCancelInsurance;
	TextView msg;
	CheckBox checkBoxFirstTimeHomeBuyer, checkBoxCancelInsurance;
	/**
	 * Set only when the second-mortgage screen returns OK; cleared by resetSecondMort.
	 */
	private boolean hasSecondMort;
	private String secondMortLoan, secondMortLoanAmount, secondMortYears,
			secondMortInterestRate, secondMortMonthlyPayment;
	/**
	 * Rate text as returned by the service. It pairs with updateTimeCNY; an empty update time
	 * means no rate has been loaded yet, which keeps the yuan line hidden.
	 */
	private String exrateCNY;
	private String updateTimeCNY;
	/**
	 * The user's choice from the options screen to show the yuan equivalent.
	 */
	private boolean showCNY;
	/**
	 * Re-entrancy guard. Programmatic setText and setProgress fire the same listeners as user
	 * input, so each handler clears this flag before moving partner controls and recalculating,
	 * then sets it again. While it is false, seek bar handlers do nothing and text watchers only
	 * copy their value into the field. Without it an edit would bounce between text and bar and
	 * recompute repeatedly.
	 */
	private boolean allowEditTextChange;

	/**
	 * Request codes that let onActivityResult tell the options screen's reply from the
	 * second-mortgage screen's.
	 */
	private static final int MORTCALEXMORE_ACTIVITY_REQUEST_CODE = 100;
	private static final int MORTCALEXSECONDMORT_ACTIVITY_REQUEST_CODE = 101;

	/**
	 * Seeds only plain state. The layout, listeners and default values are set up in
	 * onChangeLocale, which reads selectType to pick the initial tab.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		updateTimeCNY = "";
		selectType = 1;
		allowEditTextChange = false;
		showCNY = false;
	}

	/**
	 * Builds the whole screen: sets the layout, caches controls, restores the chosen tab, wires
	 * the insurance boxes, loads defaults and listeners, then applies an optional price passed in
	 * the intent. allowEditTextChange stays false through all of this, so the initial setText and
	 * setProgress calls only fill fields; it is turned on at the end.
	 */
	@Override
	public void onChangeLocale() {
		super.onChangeLocale();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		mortCalExLayout = new MortCalExLayout(this, null);
		setContentView(mortCalExLayout);

		TopBar.add(this, "MortCalEx", getResources().getString(R.string.Mortgage_Calculator));
		msg = (TextView) findViewById(R.id.msg);
		view = findViewById(R.id.layoutMP);
		priceBar = (SeekBar) findViewById(R.id.priceBar);
		loanBar = (SeekBar) findViewById(R.id.loanBar);
		yearBar = (SeekBar) findViewById(R.id.yearBar);
		rateBar = (SeekBar) findViewById(R.id.rateBar);

		view2 = findViewById(R.id.layoutPrice);
		monthlyPayment2Bar = (SeekBar) view2
				.findViewById(R.id.monthlyPayment2Bar);
		loan2Bar = (SeekBar) view2.findViewById(R.id.loan2Bar);
		year2Bar = (SeekBar) view2.findViewById(R.id.year2Bar);
		rate2Bar = (SeekBar) view2.findViewById(R.id.rate2Bar);

		view3 = findViewById(R.id.layoutYears);
		price3Bar = (SeekBar) view3.findViewById(R.id.price3Bar);
		monthlyPayment3Bar = (SeekBar) view3
				.findViewById(R.id.monthlyPayment3Bar);
		loan3Bar = (SeekBar) view3.findViewById(R.id.loan3Bar);
		rate3Bar = (SeekBar) view3.findViewById(R.id.rate3Bar);

		actionBarOption = (SegmentedRadioGroupColor) findViewById(R.id.actionBarOption);

		// The tab is checked before the listener is attached, so restoring it does not trigger
		// onCheckedChanged.
		if (selectType == 1) {
			actionBarOption.check(R.id.btnMP);
		} else if (selectType == 2) {
			actionBarOption.check(R.id.btnPrice);
		} else if (selectType == 3) {
			actionBarOption.check(R.id.btnYears);
		}
		actionBarOption.setOnCheckedChangeListener(this);

		checkBoxFirstTimeHomeBuyer = (CheckBox) findViewById(R.id.checkBoxFirstTimeHomeBuyer);
		checkBoxCancelInsurance = (CheckBox) findViewById(R.id.checkBoxCancelInsurance);
		checkBoxFirstTimeHomeBuyer.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The home-buyer flag feeds no calculation on this screen; cal passes it on to the
				// detail screen.
				isFirstTimeHomeBuyer = checkBoxFirstTimeHomeBuyer.isChecked();
			}
		});
		// Toggling insurance reruns the current mode's calculation with the guard off, so result
		// fields can be rewritten without their watchers recalculating again. The number passed to
		// calMonthlyPayment only labels the debug log.
		checkBoxCancelInsurance.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				isCancelInsurance = checkBoxCancelInsurance.isChecked();
				allowEditTextChange = false;
				if (selectType == 1) {
					calMonthlyPayment(11);
				} else if (selectType == 2) {
					calPrice();
				} else if (selectType == 3) {
					calYears();
				}
				allowEditTextChange = true;
			}
		});

		// resetData must run before the setup and show calls because they parse these fields;
		// showMP, for instance, calls Integer.parseInt(years).
		resetData();

		setupMP();
		setupPrice();
		setupYears();

		// An optional price extra is given in units of 10,000 dollars, the same unit as the price
		// bar.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			pPrice = extras.getString("price");
		}

		// Example: price "800" becomes 8,000,000 dollars and bar progress 800. Prices above
		// 6,000,000 and below 10,000,000 get a 60 percent loan, 10,000,000 and up get 50, and
		// lower prices keep the default loan. Unparseable or non-positive text leaves the defaults
		// but still recalculates.
		if (pPrice != null) {
			double pprice = 0;
			try {
				pprice = Float.parseFloat(pPrice);
			} catch (NumberFormatException e) {
			}
			if (pprice > 0) {
				priceBar.setProgress((int) pprice);
				double pTemp = pprice * 10000;
				price = (int) pTemp + "";
				loan = (pTemp > 6000000 & pTemp < 10000000) ? "60" : (pTemp >= 10000000) ? "50"
                        : loan;
			}
			calLoanAmount_MP();
			calMonthlyPayment(10);
		}
		// Fills the monthly-payment layout from the fields and recomputes, so the shown result
		// reflects any price applied above.
		showMP();

		allowEditTextChange = true;
	}

	/**
	 * Refetches the exchange rate each time the screen returns to the foreground.
	 */
	@Override
	public void onResume() {
		super.onResume();
		updateExRateHKDCNY();
	}

	/**
	 * Raw price extra from the launching intent, or null when none was passed.
	 */
	private String pPrice;

	/**
	 * The hardware menu key opens the same options screen as the more button.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			showMenu();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void moreOnClick(View v) {
		showMenu();
	}

	/**
	 * Passes the current yuan setting and rate so the options screen can show them; its reply
	 * arrives in onActivityResult under MORTCALEXMORE_ACTIVITY_REQUEST_CODE.
	 */
	private void showMenu() {
		Intent intent = new Intent(this, MortCalExMore.class);
		Bundle bundle = new Bundle();
		bundle.putBoolean("showcny", showCNY);
		bundle.putString("exrateCNY", exrateCNY);
		bundle.putString("updateTimeCNY", updateTimeCNY);
		intent.putExtras(bundle);
		startActivityForResult(intent, MORTCALEXMORE_ACTIVITY_REQUEST_CODE);
	}

	/**
	 * For both request codes, any result other than RESULT_OK is ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case MORTCALEXMORE_ACTIVITY_REQUEST_CODE:
			switch (resultCode) {
			case RESULT_OK:
				Bundle extras = data.getExtras();
				if (extras != null) {
					showCNY = extras.getBoolean("showcny");
				}
				toggleCNY();
				break;
			}
			break;
		case MORTCALEXSECONDMORT_ACTIVITY_REQUEST_CODE:
			switch (resultCode) {
			case RESULT_OK:
				// The second-mortgage screen returns its terms as text. The loan amount and
				// payment are then recomputed from the current price by
				// calSecondMortMonthlyPayment inside calMonthlyPayment, which overwrites the
				// returned payment.
				secondMortLoan = data.getStringExtra("secondMortLoan");
				secondMortYears = data.getStringExtra("secondMortYears");
				secondMortInterestRate = data
						.getStringExtra("secondMortInterestRate");
				secondMortMonthlyPayment = data
						.getStringExtra("secondMortMonthlyPayment");
				hasSecondMort = true;
				calMonthlyPayment(9);
				break;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Shows the yuan equivalent of the total monthly payment, first plus second mortgage, only
	 * when a rate has been loaded and the user asked for it; otherwise blanks and hides the line.
	 * Example: a rate of 0.9 with payments of 13,271 and 0 shows ¥11,944.
	 */
	public void toggleCNY() {
		int visibility = View.INVISIBLE;
		String cny = "";
		TextView textViewMonthlyPaymentEx = (TextView) findViewById(R.id.layoutMP)
				.findViewById(R.id.textViewMonthlyPaymentEx);
		if (updateTimeCNY.length() != 0 && showCNY) {
			double currencyRate = Utils.toDouble(exrateCNY);
			double monthlyPayment_dou = Utils.toDouble(monthlyPayment);
			double secondMonthlyPayment_dou = 0;
			if (hasSecondMort) {
				secondMonthlyPayment_dou = Utils
						.toDouble(secondMortMonthlyPayment);
			}
			double monthlyPaymentCNY_dou = currencyRate
					* (monthlyPayment_dou + secondMonthlyPayment_dou);
			visibility = View.VISIBLE;
			cny = "(HK$1 = \u00A5"
					+ exrateCNY
					+ ") "
					+ getResources().getString(R.string.CNY)
					+ "\u00A5 "
					+ amountXToFormat.format(monthlyPaymentCNY_dou);
		}
		textViewMonthlyPaymentEx.setVisibility(visibility);
		textViewMonthlyPaymentEx.setText(cny);
	}

	/**
	 * Runs the fetch off the main thread; onPostExecute applies the result.
	 */
	public void updateExRateHKDCNY() {
		new updateExRateTask().execute();
	}

	/**
	 * Fetches the rate with a POST and applies it on the main thread. Any failure leaves the
	 * previous rate and update time in place.
	 */
	protected class updateExRateTask extends AsyncTask<HttpResponse, Integer, String> {
		protected void onPreExecute() {
		}

		/**
		 * Reads the whole response body as UTF-8 text. Any exception yields the text "Error",
		 * which is not JSON, so onPostExecute drops it.
		 */
		protected String doInBackground(HttpResponse... httpresponse) {
			DefaultHttpClient httpclient = new DefaultHttpClient(
					new BasicHttpParams());
			String url = "https://app.rates-host.example/agent/rss/exrate.php?id=HKDCNY";
			HttpPost httppost = new HttpPost(url);
			httppost.setHeader("Content-type", "application/json");

			InputStream inputStream = null;
			String result = "";
			String line = "";
			try {
				HttpResponse response = httpclient.execute(httppost);
				HttpEntity entity = response.getEntity();

				inputStream = entity.getContent();

				BufferedReader reader = new BufferedReader(
						new InputStreamReader(inputStream, StandardCharsets.UTF_8), 8);
				StringBuilder sb = new StringBuilder();

				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				result = sb.toString();
			} catch (Exception e) {
				result = "Error";
			} finally {
				// Shutting down the connection manager releases the client's connections whether
				// or not the read succeeded; closing the stream is best effort.
				httpclient.getConnectionManager().shutdown();
				try {
					if (inputStream != null) {
						inputStream.close();
					}
				} catch (Exception squish) {
				}
			}
			return result;
		}

		protected void onProgressUpdate(Integer... progress) {
		}

		/**
		 * Expects an object whose "results" array holds at least one entry with hkdcny, date and
		 * time strings. An empty array or malformed text changes nothing. A successful update
		 * refreshes the yuan line at once.
		 */
		protected void onPostExecute(String result) {
			JSONObject json = null;
			JSONArray jsonArray = null;
			JSONObject jsonObject = null;
			try {
				json = new JSONObject(result);
				jsonArray = json.getJSONArray("results");
				if (0 < jsonArray.length()) {
					jsonObject = jsonArray.getJSONObject(0);
					String hkdcny = jsonObject.getString("hkdcny");
					String date = jsonObject.getString("date");
					String time = jsonObject.getString("time");
					exrateCNY = hkdcny;
					updateTimeCNY = date + " " + time;
					toggleCNY();
				}
			} catch (JSONException e) {
			}
		}
	}

	/**
	 * Wires the monthly-payment layout. Each text watcher stores its parsed value; if the guard is
	 * on, it also moves its bar and recomputes. Each bar writes its value into the edit text,
	 * which routes through the same watcher. Price and loan percent also recompute the loan
	 * amount, while editing the loan amount recomputes the loan percent instead.
	 */
	public void setupMP() {
		final EditText editTextPrice = (EditText) view
				.findViewById(R.id.editTextPrice);
		final EditText editTextLoan = (EditText) view
				.findViewById(R.id.editTextLoan);
		final EditText editTextLoanAmount = (EditText) view
				.findViewById(R.id.editTextLoanAmount);
		final EditText editTextYears = (EditText) view
				.findViewById(R.id.editTextYears);
		final EditText editTextInterestRate = (EditText) view
				.findViewById(R.id.editTextInterestRate);

		// Two watchers share one field: a number-format watcher, then a parser. Commas are removed
		// so that grouped digits parse as one number.
		editTextPrice.addTextChangedListener(new NumberTextWatcher2(editTextPrice, "#,##0"));
		editTextPrice.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {

				String strValue = s.toString().replaceAll(",", "");
				double price_dou = Utils.toDouble(strValue);
				// The field is updated even when the guard is off, so a programmatic setText in
				// showMP keeps price in step with the text.
				price = (int) price_dou + "";

				if (allowEditTextChange) {
					allowEditTextChange = false;
					// Integer division to the bar's unit of 10,000: 5,049,999 becomes progress
					// 504.
					priceBar.setProgress((int) price_dou / 10000);
					calLoanAmount_MP();
					calMonthlyPayment(8);
					allowEditTextChange = true;
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

		});
		priceBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar PriceBar, int progress,
					boolean fromUser) {
				if (allowEditTextChange) {
					// Progress 500 writes "5000000"; the price watcher then recomputes.
					editTextPrice.setText((10000 * progress) + "");
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		editTextLoan.addTextChangedListener(new NumberTextWatcher(editTextLoan));
		editTextLoan.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				String strValue = s.toString();
				double loan_dou = Utils.toDouble(strValue);
				loan = (int) loan_dou + "";
				if (allowEditTextChange) {
					allowEditTextChange = false;
					loanBar.setProgress((int) loan_dou);
					calLoanAmount_MP();
					calMonthlyPayment(7);
					allowEditTextChange = true;
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

		});

		loanBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar loanBar, int progress,
					boolean fromUser) {
				if (allowEditTextChange) {
					editTextLoan.setText(progress + "");
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		editTextLoanAmount.addTextChangedListener(new NumberTextWatcher2(editTextLoanAmount, "#,###"));
		editTextLoanAmount.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				String strValue = s.toString().replaceAll(",", "");
				double loanAmount_dou = Utils.toDouble(strValue);
				loanAmount = (int) loanAmount_dou + "";
				// A typed loan amount derives the loan percent from the price instead of moving a
				// bar, because this layout has no loan-amount bar.
				if (allowEditTextChange) {
					allowEditTextChange = false;
					calLoan_MP();
					calMonthlyPayment(6);
					allowEditTextChange = true;
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

		});

		editTextYears.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				String strValue = s.toString();
				double years_dou = Utils.toDouble(strValue);
				years = (int) years_dou + "";
				if (allowEditTextChange) {
					allowEditTextChange = false;
					// Bar progress equals whole years, so no unit change is needed.
					yearBar.setProgress((int) years_dou);
					calMonthlyPayment(5);
					allowEditTextChange = true;
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

		});

		yearBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			public void onProgressChanged(SeekBar yearBar, int progress,
					boolean fromUser) {
				if (allowEditTextChange) {
					editTextYears.setText(String.valueOf(progress));
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		editTextInterestRate.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				String strValue = s.toString();
				double baseRate = Utils.toDouble(strValue);
				interestRate = baseRate + "";
				if (allowEditTextChange) {
					allowEditTextChange = false;
					// Rate in thousandths of a percent: 2.375 becomes progress 2375.
					rateBar.setProgress((int) (baseRate * 1000));
					calMonthlyPayment(4);
					allowEditTextChange = true;
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

		});

		rateBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			public void onProgressChanged(SeekBar rateBar, int progress,
					boolean fromUser) {
				if (allowEditTextChange) {
					// The reverse of the rate watcher: progress 2375 writes "2.375", which the
					// watcher parses back to the same value.
					editTextInterestRate.setText(""
							+ amoutThreeDec.format(progress * 0.001));
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}

	/**
	 * Wires the price layout, where the monthly payment is an input and price, down payment and
	 * loan amount are outputs of calPrice. Each watcher stores its value, moves its bar under the
	 * guard and reruns calPrice.
	 */
	public void setupPrice() {
		final EditText editTextMonthlyPayment2 = (EditText) view2
				.findViewById(R.id.editTextMonthlyPayment2);
		final EditText editTextLoan2 = (EditText) view2
				.findViewById(R.id.editTextLoan2);
		final EditText editTextLoanAmount2 = (EditText) view2
				.findViewById(R.id.editTextLoanAmount2);
		final EditText editTextYears2 = (EditText) view2
				.findViewById(R.id.editTextYears2);
		final EditText editTextInterestRate2 = (EditText) view2
				.findViewById(R.id.editTextInterestRate2);

		editTextMonthlyPayment2.addTextChangedListener(new NumberTextWatcher2(editTextMonthlyPayment2, "#,###"));
		editTextMonthlyPayment2.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				String strValue = s.toString().replaceAll(",", "");
				double monthlyPayment_dou = Utils.toDouble(strValue);
				monthlyPayment = (int) monthlyPayment_dou + "";
				if (allowEditTextChange) {
					allowEditTextChange = false;
					// The payment bar counts whole dollars.
					monthlyPayment2Bar.setProgress((int) monthlyPayment_dou);
					calPrice();
					allowEditTextChange = true;
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

		});

		monthlyPayment2Bar
				.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						if (allowEditTextChange) {
							editTextMonthlyPayment2.setText(progress + "");
						}
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

		editTextLoan2.addTextChangedListener(new NumberTextWatcher(editTextLoan2));
		editTextLoan2.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				String strValue = s.toString().replaceAll(",", "");
				double loan_dou = Utils.toDouble(strValue);
				loan = (int) loan_dou + "";
				if (allowEditTextChange) {
					allowEditTextChange = false;
					loan2Bar.setProgress((int) loan_dou);
					calPrice();
					allowEditTextChange = true;
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

		});

		editTextLoanAmount2.addTextChangedListener(new NumberTextWatcher(editTextLoanAmount2));
		// The loan amount here is a computed result written by showPriceResult, so the user cannot
		// edit it.
		editTextLoanAmount2.setEnabled(false);
		loan2Bar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			public void onProgressChanged(SeekBar loan2Bar, int progress,
					boolean fromUser) {
				if (allowEditTextChange) {
					editTextLoan2.setText(progress + "");
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		editTextYears2.addTextChangedListener(new NumberTextWatcher(editTextYears2));
		editTextYears2.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				String strValue = s.toString();
				double years_dou = Utils.toDouble(strValue);
				years = (int) years_dou + "";
				if (allowEditTextChange) {
					allowEditTextChange = false;
					year2Bar.setProgress((int) years_dou);
					calPrice();
					allowEditTextChange = true;
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
		year2Bar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			public void onProgressChanged(SeekBar yearBar, int progress,
					boolean fromUser) {
				if (allowEditTextChange) {
					editTextYears2.setText(progress + "");
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		editTextInterestRate2.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				String strValue = s.toString();
				double baseRate = Utils.toDouble(strValue);
				interestRate = baseRate + "";
				if (allowEditTextChange) {
					allowEditTextChange = false;
					rate2Bar.setProgress((int) (baseRate * 1000));
					calPrice();
					allowEditTextChange = true;
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

		});

		rate2Bar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			public void onProgressChanged(SeekBar rateBar, int progress,
					boolean fromUser) {
				if (allowEditTextChange) {
					editTextInterestRate2.setText(""
							+ amoutThreeDec.format(progress * 0.001));
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

	}

	/**
	 * Wires the years layout, where price, loan percent, loan amount, monthly payment and rate are
	 * inputs and calYears solves for the term. Price and loan percent refresh the loan amount
	 * first; a typed loan amount refreshes the loan percent instead.
	 */
	public void setupYears() {
		final EditText editTextPrice3 = (EditText) view3
				.findViewById(R.id.editTextPrice3);
		final EditText editTextLoan3 = (EditText) view3
				.findViewById(R.id.editTextLoan3);
		final EditText editTextLoanAmount3 = (EditText) view3
				.findViewById(R.id.editTextLoanAmount3);
		final EditText editTextMonthlyPayment3 = (EditText) view3
				.findViewById(R.id.editTextMonthlyPayment3);
		final EditText editTextInterestRate3 = (EditText) view3
				.findViewById(R.id.editTextInterestRate3);

		editTextPrice3.addTextChangedListener(new NumberTextWatcher2(
				editTextPrice3, "#,##0"));
		editTextPrice3.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				String strValue = s.toString().replaceAll(",", "");
				double price_dou = Utils.toDouble(strValue);
				price = (int) price_dou + "";

				if (allowEditTextChange) {
					allowEditTextChange = false;
					// Same 10,000-dollar bar unit as the monthly-payment layout's price bar.
					price3Bar.setProgress((int) price_dou / 10000);
					calLoanAmount_Years();
					calYears();
					allowEditTextChange = true;
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

		});
		price3Bar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar PriceBar, int progress,
					boolean fromUser) {
				if (allowEditTextChange) {
					editTextPrice3.setText((10000 * progress) + "");
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		editTextLoan3.addTextChangedListener(new NumberTextWatcher(editTextLoan3));
		editTextLoan3.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				String strValue = s.toString().replaceAll(",", "");
				double loan_dou = Utils.toDouble(strValue);
				loan = (int) loan_dou + "";
				if (allowEditTextChange) {
					allowEditTextChange = false;
					loan3Bar.setProgress((int) loan_dou);
					calLoanAmount_Years();
					calYears();
					allowEditTextChange = true;
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

		});

		loan3Bar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar loanBar, int progress,
					boolean fromUser) {
				if (allowEditTextChange) {
					editTextLoan3.setText(progress + "");
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		editTextLoanAmount3
				.addTextChangedListener(new NumberTextWatcher(editTextLoanAmount3));
		editTextLoanAmount3.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				String strValue = s.toString().replaceAll(",", "");
				double loanAmount_dou = Utils.toDouble(strValue);
				loanAmount = (int) loanAmount_dou + "";
				if (allowEditTextChange) {
					allowEditTextChange = false;
					calLoan_Years();
					calYears();
					allowEditTextChange = true;
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

		});

		editTextMonthlyPayment3
				.addTextChangedListener(new NumberTextWatcher(editTextMonthlyPayment3));
		editTextMonthlyPayment3.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				String strValue = s.toString().replaceAll(",", "");
				double monthlyPayment_dou = Utils.toDouble(strValue);
				monthlyPayment = (int) monthlyPayment_dou + "";
				if (allowEditTextChange) {
					allowEditTextChange = false;
					monthlyPayment3Bar.setProgress((int) monthlyPayment_dou);
					calYears();
					allowEditTextChange = true;
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

		});
		monthlyPayment3Bar
        .setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar,
                    int progress, boolean fromUser) {
                if (allowEditTextChange) {
                    editTextMonthlyPayment3.setText(progress + "");
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

		editTextInterestRate3.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				String strValue = s.toString();
				double baseRate = Utils.toDouble(strValue);
				interestRate = baseRate + "";
				if (allowEditTextChange) {
					allowEditTextChange = false;
					rate3Bar.setProgress((int) (baseRate * 1000));
					calYears();
					allowEditTextChange = true;
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

		});

		rate3Bar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			public void onProgressChanged(SeekBar rateBar, int progress,
					boolean fromUser) {
				if (allowEditTextChange) {
					editTextInterestRate3.setText(""
							+ amoutThreeDec.format(progress * 0.001));
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

	}

	/**
	 * Redraws the current mode from the fields and restores the checkboxes after resetData.
	 * setChecked does not fire the click listeners, so the insurance calculation is not rerun from
	 * here.
	 */
	public void reloadActivity() {
		if (selectType == 1) {
			showMP();
		} else if (selectType == 2) {
			showPrice();
		} else if (selectType == 3) {
			showYears();
		}
		checkBoxCancelInsurance.setChecked(isCancelInsurance);
		checkBoxFirstTimeHomeBuyer.setChecked(isFirstTimeHomeBuyer);
	}

	/**
	 * Shows the monthly-payment layout. A years value of -1 means the years mode could not solve a
	 * term, so the default of 25 is restored before recomputing. The edit texts are filled with
	 * the guard off, so their watchers only store values; setactionbar moves the bars.
	 */
	public void showMP() {
		allowEditTextChange = false;
		if (Integer.parseInt(years) == -1) {
			years = "25";
		}
		calMonthlyPayment(3);

		View view = findViewById(R.id.layoutMP);

		EditText editTextPrice = (EditText) view
				.findViewById(R.id.editTextPrice);
		EditText editTextLoan = (EditText) view.findViewById(R.id.editTextLoan);
		EditText editTextLoanAmount = (EditText) view
				.findViewById(R.id.editTextLoanAmount);
		EditText editTextYears = (EditText) view
				.findViewById(R.id.editTextYears);
		EditText editTextInterestRate = (EditText) view
				.findViewById(R.id.editTextInterestRate);

		editTextPrice.setText(price);
		editTextLoan.setText(loan);
		editTextLoanAmount.setText(loanAmount);
		editTextYears.setText(years);
		editTextInterestRate.setText(interestRate);

		showMPResult();

		// hide others
		View viewPrice = findViewById(R.id.layoutPrice);
		View viewYears = findViewById(R.id.layoutYears);
		view.setVisibility(View.VISIBLE);
		viewPrice.setVisibility(View.GONE);
		viewYears.setVisibility(View.GONE);
		allowEditTextChange = true;
	}

	/**
	 * Renders results from the fields. Without a second mortgage, the total label shows
	 * monthlyPayment with the insurance breakdown beneath it. With one, the total is the sum of
	 * both payments, the first loan's payment and the second loan's terms are shown separately,
	 * and the breakdown moves under the basic payment.
	 */
	public void showMPResult() {
		View view = findViewById(R.id.layoutMP);
		TextView textViewDownPayment = (TextView) view
				.findViewById(R.id.textViewDownPayment);
		TextView textViewMonthlyPayment = (TextView) view
				.findViewById(R.id.textViewMonthlyPayment);
	    View viewSecondMortOn = view.findViewById(R.id.viewSecondMortOn);
	    View viewSecondMortOff = view.findViewById(R.id.viewSecondMortOff);
		TextView textViewTotalPaymentLabel = (TextView) view
				.findViewById(R.id.textViewTotalPaymentLabel);
		TextView textViewMonthlyPaymentDesc = (TextView) view
				.findViewById(R.id.textViewMonthlyPaymentDesc);
		TextView textViewMonthlyPaymentBasicDesc = (TextView) view
				.findViewById(R.id.textViewMonthlyPaymentBasicDesc);

		double downPayment_dou = Utils.toDouble(downPayment);
		textViewDownPayment.setText(amountToFormat.format(downPayment_dou));
		double monthlyPayment_dou = Utils.toDouble(monthlyPayment);
		String insureAmount = "";
		// The breakdown text stays empty when insurance is cancelled.
		if (!isCancelInsurance) {

			insureAmount = getResources().getString(
					R.string.Payment)
					+ " "
					+ amountToFormat.format(Utils
							.toDouble(loanMonthlyPayment))
					+ " + "
					+ getResources().getString(
							R.string.Insurance)
					+ " "
					+ amountToFormat.format(Utils.toDouble(monthlyInsurance));

		}
		if (hasSecondMort) {
			TextView textViewMonthlyPaymentSecond = (TextView) view
					.findViewById(R.id.textViewMonthlyPaymentSecond);
			TextView textViewMonthlyPaymentBasic = (TextView) view
					.findViewById(R.id.textViewMonthlyPaymentBasic);
			TextView textViewSecondMortDesc = (TextView) view
					.findViewById(R.id.textViewSecondMortDesc);
			double secondMortMonthlyPayment_dou = Utils
					.toDouble(secondMortMonthlyPayment);

			textViewMonthlyPaymentSecond
					.setText(amountToFormat
							.format(secondMortMonthlyPayment_dou));
			textViewMonthlyPaymentBasic.setText(amountToFormat
					.format(monthlyPayment_dou));

			// Example: 13,271 plus 10,607 shows as HK$ 23,878.
			String pTotalMonthlyPayment = amountToFormat.format(monthlyPayment_dou
					+ secondMortMonthlyPayment_dou);

			textViewMonthlyPayment.setText(pTotalMonthlyPayment);

			textViewTotalPaymentLabel.setText(R.string.Total_Monthly_Payment_S2);
			textViewSecondMortDesc.setText(this
					.getString(R.string.Loan_Amount__CO_)
					+ secondMortLoan
					+ "% ("
					+ amountToFormat.format(Utils
							.toDouble(secondMortLoanAmount))
					+ "), "
					+ secondMortInterestRate
					+ this.getString(R.string._PT)
					+ ", "
					+ secondMortYears
					+ " "
					+ this.getString(R.string.Years));

			textViewMonthlyPaymentDesc.setVisibility(View.GONE);
			textViewMonthlyPaymentBasicDesc.setText(insureAmount);
			textViewMonthlyPaymentBasicDesc.setVisibility(View.VISIBLE);
            viewSecondMortOn.setVisibility(View.VISIBLE);
            viewSecondMortOff.setVisibility(View.GONE);
		} else {

			textViewMonthlyPayment.setText(amountToFormat
					.format(monthlyPayment_dou));

			textViewTotalPaymentLabel.setText(R.string.Monthly_Payment);
			textViewMonthlyPaymentBasicDesc.setVisibility(View.GONE);
			textViewMonthlyPaymentDesc.setText(insureAmount);
			textViewMonthlyPaymentDesc.setVisibility(View.VISIBLE);
			viewSecondMortOn.setVisibility(View.GONE);
			viewSecondMortOff.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Shows the price layout. A second mortgage is not part of this mode, so it is cleared with a
	 * notice first. calMonthlyPayment refreshes monthlyPayment and downPayment for the current
	 * price before the fields are filled; the payment is loaded with grouping.
	 */
	public void showPrice() {
		allowEditTextChange = false;
		if (hasSecondMort) {
			resetSecondMort(true);
		}
		if (Integer.parseInt(years) == -1) {
			years = "25";
		}
		calMonthlyPayment(2);
		View view = findViewById(R.id.layoutPrice);

		EditText editTextMonthlyPayment2 = (EditText) view
				.findViewById(R.id.editTextMonthlyPayment2);
		EditText editTextLoan = (EditText) view
				.findViewById(R.id.editTextLoan2);
		EditText editTextLoanAmount = (EditText) view
				.findViewById(R.id.editTextLoanAmount2);
		EditText editTextYears = (EditText) view
				.findViewById(R.id.editTextYears2);
		EditText editTextInterestRate = (EditText) view
				.findViewById(R.id.editTextInterestRate2);
		TextView textViewDownPayment2 = (TextView) view
				.findViewById(R.id.textViewDownPayment2);
		TextView textViewPrice2 = (TextView) view
				.findViewById(R.id.textViewPrice2);

		editTextLoan.setText(loan);
		editTextLoanAmount.setText(loanAmount);
		editTextYears.setText(years);
		editTextInterestRate.setText(interestRate);

		double monthlyPayment_dou = Utils.toDouble(monthlyPayment);
		editTextMonthlyPayment2.setText(amountXToFormat
				.format(monthlyPayment_dou));
		double downPayment_dou = Utils.toDouble(downPayment);
		textViewDownPayment2.setText(amountToFormat.format(downPayment_dou));
		double price_dou = Utils.toDouble(price);
		textViewPrice2.setText(amountToFormat.format(price_dou));

		// hide others
		View viewMP = findViewById(R.id.layoutMP);
		View viewYears = findViewById(R.id.layoutYears);
		viewMP.setVisibility(View.GONE);
		view.setVisibility(View.VISIBLE);
		viewYears.setVisibility(View.GONE);
		allowEditTextChange = true;
	}

	/**
	 * Writes calPrice's outputs into the price layout. The payment field is rewritten too; its
	 * watcher runs, but with the guard off it only stores the same value again.
	 */
	public void showPriceResult() {

		View view = findViewById(R.id.layoutPrice);
		TextView textViewDownPayment2 = (TextView) view
				.findViewById(R.id.textViewDownPayment2);
		TextView textViewPrice2 = (TextView) view
				.findViewById(R.id.textViewPrice2);
		EditText editTextLoanAmount2 = (EditText) view
				.findViewById(R.id.editTextLoanAmount2);
		EditText editTextMonthlyPayment2 = (EditText) view
				.findViewById(R.id.editTextMonthlyPayment2);

		editTextLoanAmount2.setText(loanAmount);

		double downPayment_dou = Utils.toDouble(downPayment);
		textViewDownPayment2.setText(amountToFormat.format(downPayment_dou));
		double price_dou = Utils.toDouble(price);
		textViewPrice2.setText(amountToFormat.format(price_dou));
		double monthlyPayment_dou = Utils.toDouble(monthlyPayment);
		editTextMonthlyPayment2.setText(amountXToFormat
				.format(monthlyPayment_dou));

	}

	/**
	 * Shows the years layout, clearing any second mortgage first. The payment field is loaded with
	 * the payment for the current term, and showYearsResult shows the stored term rather than a
	 * freshly solved one.
	 */
	public void showYears() {
		allowEditTextChange = false;
		if (hasSecondMort) {
			resetSecondMort(true);
		}
		// If years is still -1 from an earlier failed solve, the term check fails and the payment
		// and down payment become 0.
		calMonthlyPayment(1);
		View view = findViewById(R.id.layoutYears);

		EditText editTextPrice3 = (EditText) view
				.findViewById(R.id.editTextPrice3);
		EditText editTextLoan = (EditText) view
				.findViewById(R.id.editTextLoan3);
		EditText editTextLoanAmount = (EditText) view
				.findViewById(R.id.editTextLoanAmount3);
		EditText editTextMonthlyPayment3 = (EditText) view
				.findViewById(R.id.editTextMonthlyPayment3);
		EditText editTextInterestRate = (EditText) view
				.findViewById(R.id.editTextInterestRate3);

		editTextLoan.setText(loan);
		editTextLoanAmount.setText(loanAmount);
		editTextInterestRate.setText(interestRate);

		double price_dou = Utils.toDouble(price);
		editTextPrice3.setText(amountXToFormat.format(price_dou));
		double monthlyPayment_dou = Utils.toDouble(monthlyPayment);
		editTextMonthlyPayment3.setText(amountXToFormat
				.format(monthlyPayment_dou));

		showYearsResult();

		// hide others
		View viewMP = findViewById(R.id.layoutMP);
		View viewPrice = findViewById(R.id.layoutPrice);
		view.setVisibility(View.VISIBLE);
		viewMP.setVisibility(View.GONE);
		viewPrice.setVisibility(View.GONE);
		allowEditTextChange = true;
	}

	/**
	 * The value -1 is the marker getYears returns when no term within its limit pays off the loan.
	 */
	public void showYearsResult() {

		View view = findViewById(R.id.layoutYears);
		TextView textViewDownPayment3 = (TextView) view
				.findViewById(R.id.textViewDownPayment3);
		TextView textViewYears3 = (TextView) view
				.findViewById(R.id.textViewYears3);

		double downPayment_dou = Utils.toDouble(downPayment);
		textViewDownPayment3.setText(amountToFormat.format(downPayment_dou));
		if (Integer.parseInt(years) == -1) {
			textViewYears3.setText(getResources().getString(
					R.string.Incorrect_Input_EM));
		} else {
			textViewYears3.setText(years);
		}

	}

	/**
	 * The container holding the home-buyer and insurance boxes is shown only in monthly-payment
	 * mode. setactionbar runs after the show method so every bar reflects values the switch may
	 * have recomputed.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		View checkbox = findViewById(R.id.checkbox);
		if (group == actionBarOption) {
			if (checkedId == R.id.btnMP) {
				selectType = 1;
				showMP();
				checkbox.setVisibility(View.VISIBLE);
			} else if (checkedId == R.id.btnPrice) {
				selectType = 2;
				showPrice();
				checkbox.setVisibility(View.GONE);
			} else if (checkedId == R.id.btnYears) {
				selectType = 3;
				showYears();
				checkbox.setVisibility(View.GONE);
			}
			setactionbar();
		}
	}

	/**
	 * Loan amount = price × loan% / 100, or zero unless both are positive; 5,000,000 at 60 gives
	 * 3,000,000. Writing the amount field with the guard off only stores it, and setMsg updates
	 * the lending notice.
	 */
	public void calLoanAmount_MP() {
		double price_dou = Utils.toDouble(price);
		double loan_dou = Utils.toDouble(loan);
		View view = findViewById(R.id.layoutMP);
		double loanAmount_dou = 0;
		if (price_dou > 0 && loan_dou > 0) {
			loanAmount_dou = price_dou * loan_dou / 100;
		}
		loanAmount = roundToFormat.format(loanAmount_dou);
		EditText editTextLoanAmount = (EditText) view
				.findViewById(R.id.editTextLoanAmount);
		editTextLoanAmount.setText(loanAmount);
		setMsg(price_dou, loan_dou, loanAmount_dou);
	}

	/**
	 * The inverse: loan% = amount / price × 100, rounded to a whole percent; 3,300,000 of
	 * 5,000,000 gives 66. setMsg receives the unrounded ratio.
	 */
	public void calLoan_MP() {
		double price_dou = Utils.toDouble(price);
		double loanAmount_dou = Utils.toDouble(loanAmount);
		double loan_dou = 0;
		if (price_dou > 0 && loanAmount_dou > 0) {
			loan_dou = loanAmount_dou / price_dou * 100;
		}
		loan = roundToFormat.format(loan_dou);

		View view = findViewById(R.id.layoutMP);
		EditText editTextLoan = (EditText) view.findViewById(R.id.editTextLoan);
		editTextLoan.setText(loan);
		setMsg(price_dou, loan_dou, loanAmount_dou);
	}

	/**
	 * Recomputes down payment, first-loan payment, insurance and total from the fields; reason
	 * only labels the debug log. Outputs are reset to "0" first, so a term of zero or less leaves
	 * zeros. Example: 5,000,000 at 60% over 25 years at 2.375% gives a loan of 3,000,000, a factor
	 * of about 226.07 and a payment of about 13,271. Insurance is 0 because the loan is only 60%
	 * of the price.
	 */
	public void calMonthlyPayment(int reason) {
		// Runs first so that secondMortLoanAmount matches the current price before it is
		// subtracted from the down payment.
		calSecondMortMonthlyPayment();
		Log.d("debug", "===" + price + ":" + reason);
		double price_dou = Utils.toDouble(price);
		double loan_dou = Utils.toDouble(loan);
		double years_dou = Utils.toDouble(years);
		double interestRate_dou = Utils.toDouble(interestRate);
		double monthlyPayment_dou = 0;
		double insure = 0;
		downPayment = "0";
		monthlyPayment = "0";
		monthlyInsurance = "0";
		if (years_dou > 0) {
			double loanRatio = loan_dou / 100;
			double downPayment_dou = (1 - loanRatio) * price_dou;
			// Part of the price is financed by the second loan, so the cash down payment shrinks
			// by its amount: 20% of 5,000,000 takes it from 2,000,000 to 1,000,000.
			if (hasSecondMort) {
				downPayment_dou -= Utils
						.toDouble(secondMortLoanAmount);
			}
			double loanAmount_dou = loanRatio * price_dou;

			double interestFactor = this.getInterestFactor(years_dou,
					interestRate_dou / 100 / 12.0);
			double loanMonthlyPayment_dou = loanAmount_dou / interestFactor;
			loanMonthlyPayment = roundToFormat.format(loanMonthlyPayment_dou);

			// The insurance fee is a lump sum, and dividing it by the same annuity factor spreads
			// it over the term like a loan. Example at 2.375% over 25 years: 3,600,000 on
			// 4,000,000 gives 3,600,000 × 0.0410 = 147,600, about 653 a month.
			insure = getMortgageInsurance(price_dou, loanAmount_dou,
					(int) years_dou)
					/ interestFactor;
			monthlyInsurance = roundToFormat.format(insure);
			monthlyPayment_dou = loanMonthlyPayment_dou;
			if (!isCancelInsurance) {
				monthlyPayment_dou = monthlyPayment_dou + insure;
			}
			monthlyPayment = roundToFormat.format(monthlyPayment_dou);
			downPayment = roundToFormat.format(downPayment_dou);
		}
		// Refreshes the result text and the yuan line after every recalculation, whichever mode is
		// showing.
		showMPResult();
		toggleCNY();
	}

	/**
	 * Solves backwards from the payment: loan = factor × payment, down payment = loan × (100 −
	 * loan%) / loan%, price = loan + down payment. The payment counts as loan repayment only,
	 * without insurance or a second mortgage. Example: 13,271 at 2.375% over 25 years and 60%
	 * gives about 3,000,000 loan, 2,000,000 down and 5,000,000 price.
	 */
	public void calPrice() {
		Log.d("test", "calPrice");
		double monthlyPayment_dou = Utils.toDouble(monthlyPayment);
		double loan_dou = Utils.toDouble(loan);
		double loanAmount_dou = 0;

		double years_dou = Utils.toDouble(years);
		double interestRate_dou = Utils.toDouble(interestRate);
		double interestFactor = getInterestFactor(years_dou,
				interestRate_dou / 100 / 12.0);
		loanAmount_dou = interestFactor * monthlyPayment_dou;
		double downPayment_dou = loanAmount_dou / loan_dou * (100 - loan_dou);
		double price_dou = downPayment_dou + loanAmount_dou;

		loanAmount = roundToFormat.format(loanAmount_dou);
		downPayment = roundToFormat.format(downPayment_dou);
		price = roundToFormat.format(price_dou);
		showPriceResult();
		setMsg(price_dou, loan_dou, loanAmount_dou);
	}

	/**
	 * Same formula as calLoanAmount_MP, written into the years layout; the notice is left for
	 * calYears, which runs next.
	 */
	public void calLoanAmount_Years() {
		double price_dou = Utils.toDouble(price);
		double loan_dou = Utils.toDouble(loan);
		View view = findViewById(R.id.layoutYears);
		double loanAmount_dou = 0;
		if (price_dou > 0 && loan_dou > 0) {
			loanAmount_dou = price_dou * loan_dou / 100;
		}
		loanAmount = roundToFormat.format(loanAmount_dou);
		EditText editTextLoanAmount3 = (EditText) view
				.findViewById(R.id.editTextLoanAmount3);
		editTextLoanAmount3.setText(loanAmount);
	}

	/**
	 * Same inverse as calLoan_MP for the years layout, rounded to a whole percent and written to
	 * its loan field.
	 */
	public void calLoan_Years() {
		double price_dou = Utils.toDouble(price);
		double loanAmount_dou = Utils.toDouble(loanAmount);
		double loan_dou = 0;
		if (price_dou > 0 && loanAmount_dou > 0) {
			loan_dou = loanAmount_dou / price_dou * 100;
		}
		loan = roundToFormat.format(loan_dou);

		View view = findViewById(R.id.layoutYears);
		EditText editTextLoan3 = (EditText) view
				.findViewById(R.id.editTextLoan3);
		editTextLoan3.setText(loan);

	}

	/**
	 * The loan amount is rebuilt from price and percent, then getYears counts how many months of
	 * this payment cover it. A result of -1 is kept in years as an error marker, which showMP and
	 * showPrice turn back into 25.
	 */
	public void calYears() {
		double price_dou = Utils.toDouble(price);
		double loan_dou = Utils.toDouble(loan);
		double interestRate_dou = Utils.toDouble(interestRate);
		double monthlyPayment_dou = Utils.toDouble(monthlyPayment);
		double years_dou = Integer.parseInt(years);

		double downPayment_dou = (1 - loan_dou / 100) * price_dou;
		double loanAmount_dou = price_dou - downPayment_dou;
		int years_int = getYears(loanAmount_dou / monthlyPayment_dou,
				interestRate_dou / 100 / 12);

		downPayment = roundToFormat.format(downPayment_dou);
		years = roundToFormat.format(years_int);
		showYearsResult();
		setMsg(price_dou, loan_dou, loanAmount_dou);
	}

	/**
	 * Treats dMonthlyFactor as the loan-to-payment ratio and subtracts each month's discount
	 * factor 1/(1+r)^k until the ratio reaches zero or below, counting months. Example: a ratio of
	 * about 226.07 at 2.375% runs out near month 300, giving 25. Whole years are floored, so 305
	 * months also gives 25. The loop stops at 1189 months and returns -1; a positive loan with a
	 * zero payment gives an infinite ratio and so always reaches that cap.
	 */
	public int getYears(double dMonthlyFactor, double dMonthlyInterestRate) {
		double dFactor = dMonthlyInterestRate + 1.0;
		double dRes = dFactor;
		int nRes = 0;
		while (dMonthlyFactor > 0.0 && nRes < 1189) {
			dMonthlyFactor -= 1.0 / dRes;
			dRes *= dFactor;
			nRes++;
		}

		if (nRes < 1189) {
			nRes = (int) Math.floor(nRes / 12.0);
		} else {
			nRes = -1;
		}

		return nRes;
	}

	/**
	 * Defaults shared by all modes: 5,000,000 price, 60% loan, 3,000,000 amount, 25 years, 2.375%.
	 * Results start at "0" until the next calculation, and the second loan is cleared without a
	 * notice.
	 */
	public void resetData() {
		price = "5000000";
		loan = "60";
		loanAmount = "3000000";
		years = "25";
		interestRate = "2.375";
		downPayment = "0";
		monthlyPayment = "0";
		this.isFirstTimeHomeBuyer = false;
		this.isCancelInsurance = false;
		resetSecondMort(false);
	}

	/**
	 * Button handler: restores defaults, redraws the current mode and resyncs every bar.
	 */
	public void reset(View view) {
		resetData();
		reloadActivity();
		setactionbar();
	}

	/**
	 * Moves all twelve bars to the stored values with the guard off, so no listener rewrites a
	 * field. The modes share fields, so all three layouts are synced at once.
	 */
	public void setactionbar() {
		allowEditTextChange = false;
		double price_dou = Utils.toDouble(price);
		priceBar.setProgress((int) price_dou / 10000);
		loanBar.setProgress(Integer.parseInt(loan));
		yearBar.setProgress(Integer.parseInt(years));
		double rate_dou = Utils.toDouble(interestRate);
		rateBar.setProgress((int) (rate_dou * 1000));

		monthlyPayment2Bar.setProgress(Integer.parseInt(monthlyPayment));
		loan2Bar.setProgress(Integer.parseInt(loan));
		year2Bar.setProgress(Integer.parseInt(years));
		rate2Bar.setProgress((int) (rate_dou * 1000));

		price3Bar.setProgress((int) price_dou / 10000);
		monthlyPayment3Bar.setProgress(Integer.parseInt(monthlyPayment));
		loan3Bar.setProgress(Integer.parseInt(loan));
		rate3Bar.setProgress((int) (rate_dou * 1000));
		allowEditTextChange = true;
	}

	/**
	 * Opens the second-mortgage screen with the price and the current second-loan terms; its reply
	 * is read in onActivityResult.
	 */
	public void secondMortOnClick(View v) {
		Intent intent = new Intent(this, MortCalExSecondMort.class);
		Bundle bundle = new Bundle();
		bundle.putString("price", price);
		bundle.putString("secloan", secondMortLoan);
		bundle.putString("secyears", secondMortYears);
		bundle.putString("secinterestrate", secondMortInterestRate);
		bundle.putString("secmonthlyPayment", secondMortMonthlyPayment);
		intent.putExtras(bundle);
		this.startActivityForResult(intent,
				MORTCALEXSECONDMORT_ACTIVITY_REQUEST_CODE);
	}

	/**
	 * Validates in a fixed order and shows only the first error. Price must be positive and years
	 * at least 1; loan, payment and rate are checked only for being non-empty text. On success it
	 * sends every input, the rate data and the second-mortgage terms to the detail screen.
	 */
	public void cal(View v) {
		int f_years = Integer.parseInt(years);
		String err = "";
		if (Utils.toDouble(price) <= 0) {
			err = getResources().getString(
					R.string.Please_input_the_price);
		} else if (loan.length() == 0) {
			err = getResources().getString(
					R.string.Please_input_the_loan_amount);
		} else if (monthlyPayment.length() == 0) {
			err = getResources().getString(
					R.string.Please_input_the_monthly_payment);
		} else if (f_years <= 0) {
			err = getResources().getString(
					R.string.Please_input_the_year);
		} else if (interestRate.length() == 0) {
			err = getResources().getString(
					R.string.Please_input_the_interest_rate);
		}
		if (err.length() > 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources()
					.getString(R.string.Mortgage_Cal));

			builder.setMessage(err);
			builder.setPositiveButton(
					getResources().getString(R.string.OK), null);
			builder.show();
		} else {
			Intent intent = new Intent(this, MortCalExDetail.class);
			Bundle bundle = new Bundle();
			// Modes 1 and 3 take the price from their own price field with commas stripped; mode 2
			// uses the price calPrice stored.
			if (selectType == 1) {
				EditText editTextPrice = (EditText) findViewById(R.id.editTextPrice);
				bundle.putString("price",
						editTextPrice.getText().toString().replace(",", ""));
			} else if (selectType == 3) {
				EditText editTextPrice3 = (EditText) findViewById(R.id.editTextPrice3);
				bundle.putString("price",
						editTextPrice3.getText().toString().replace(",", ""));
			} else {
				bundle.putString("price", price);
			}
			bundle.putString("loan", loan);
			bundle.putString("years", years);
			bundle.putString("interestrate", interestRate);
			bundle.putString("exrateCNY", exrateCNY);
			bundle.putString("updateTimeCNY", updateTimeCNY);

			bundle.putBoolean("isFirstTimeHomeBuyer", this.isFirstTimeHomeBuyer);
			bundle.putBoolean("isCancelInsurance", this.isCancelInsurance);
			bundle.putBoolean("hasSecondMort", this.hasSecondMort);
			bundle.putString("secondMortLoan", this.secondMortLoan);
			bundle.putString("secondMortLoanAmount", this.secondMortLoanAmount);
			bundle.putString("secondMortYears", this.secondMortYears);
			bundle.putString("secondMortInterestRate",
					this.secondMortInterestRate);
			bundle.putString("secondMortMonthlyPayment",
					this.secondMortMonthlyPayment);

			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

	/**
	 * Drops the second loan without a notice and recomputes, so the total and down payment revert
	 * to the single-loan figures.
	 */
	public void secondMortDeleteOnClick(View v) {
		this.resetSecondMort(false);
		calMonthlyPayment(12);
	}

	/**
	 * Restores the second-loan defaults (20%, 10 years, 5.0%) with zero amounts and turns the
	 * second loan off. The optional dialog only informs the user and performs no action on OK.
	 */
	public void resetSecondMort(boolean showPopup) {
		if (showPopup) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.Notes__CO_Second_Mortgage_has_been_cleared_DT);
			builder.setPositiveButton(R.string.OK,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
						}
					});
			builder.show();
		}

		this.hasSecondMort = false;
		this.secondMortLoan = "20";
		this.secondMortYears = "10";
		this.secondMortInterestRate = "5.0";
		this.secondMortMonthlyPayment = "0";
		this.secondMortLoanAmount = "0";
	}

	/**
	 * Second loan amount = price × its percent, repaid over its own term and rate with the same
	 * annuity factor. Example: 20% of 5,000,000 at 5% for 10 years is 1,000,000 at about 10,607 a
	 * month. Without a second loan only the payment is zeroed; the amount keeps its last value.
	 */
	public void calSecondMortMonthlyPayment() {
		if (hasSecondMort) {
			double price_dou = Utils.toDouble(this.price);
			double loan_dou = Utils.toDouble(this.secondMortLoan);
			double years_dou = Utils.toDouble(this.secondMortYears);
			double interestRate_dou = Utils.toDouble(secondMortInterestRate);
			double loanAmount_dou = price_dou * (loan_dou / 100.0);
			double monthlyPayment_dou = 0;
			if (years_dou > 0) {
				double interestFactor = this.getInterestFactor(years_dou,
						interestRate_dou / 100 / 12.0);
				monthlyPayment_dou = (loanAmount_dou) / interestFactor;
			}
			this.secondMortLoanAmount = roundToFormat.format(loanAmount_dou);
			this.secondMortMonthlyPayment = roundToFormat
					.format(monthlyPayment_dou);
		} else {
			secondMortMonthlyPayment = "0";
		}
	}

	/**
	 * Picks the fee table by price: up to 4,000,000 the old table; above 4,000,000 up to 6,000,000
	 * the old table unless the loan is 90% of the price or more, then the new one; above 6,000,000
	 * the new table.
	 */
	public double getMortgageInsurance(double price, double loanAmount,
			int LoanYears) {

		double dblInsuranceFee = 0;

		if (price <= 4000000) {
			dblInsuranceFee = getOldMortgageInsurance(price, loanAmount,
					LoanYears);
		} else if (price > 4000000 && price <= 6000000) {
			if (loanAmount / price < 0.9) {
				dblInsuranceFee = getOldMortgageInsurance(price, loanAmount,
						LoanYears);
			} else {
				dblInsuranceFee = getNewMortgageInsurance(price, loanAmount,
						LoanYears);
			}
		} else if (price > 6000000) {
			dblInsuranceFee = getNewMortgageInsurance(price, loanAmount,
					LoanYears);
		}

		return dblInsuranceFee;
	}

	/**
	 * Shows one of twelve notices chosen by price band and loan ratio, or hides it. Bands: up to
	 * 4,000,000; above that up to 8,000,000, split at 4,500,000 and 6,000,000; above 8,000,000 and
	 * below 9,000,000; 9,000,000 to 10,000,000; above 10,000,000. Example: 7,000,000 at 70% falls
	 * in the last part of the second band and shows Ma7.
	 */
	public void setMsg(double price_dou, double loan_dou, double loanAmount_dou) {
		if (price_dou <= 4000000) {
			if (loan_dou > 90) {
				msg.setVisibility(View.VISIBLE);
				msg.setText(getResources().getString(R.string.Ma1));
			} else if (loan_dou > 60) {
				msg.setVisibility(View.VISIBLE);
				msg.setText(getResources().getString(R.string.Ma2));
			} else {
				msg.setVisibility(View.GONE);
			}
		} else if (price_dou > 4000000 && price_dou <= 8000000) {
			// Applies only when the price is at most 4,500,000 and the amount at most 3,600,000;
			// otherwise a price in this range falls through to the 6,000,000 test.
			if (price_dou <= 4500000 && loanAmount_dou <= 3600000) {
				if (loan_dou > 60) {
					msg.setVisibility(View.VISIBLE);
					msg.setText(getResources().getString(R.string.Ma3));
				} else {
					msg.setVisibility(View.GONE);
				}
			} else if (price_dou <= 6000000) {
				if (loan_dou > 90) {
					msg.setVisibility(View.VISIBLE);
					msg.setText(getResources().getString(R.string.Ma4));
				} else if (loan_dou > 80) {
					msg.setVisibility(View.VISIBLE);
					msg.setText(getResources().getString(R.string.Ma5));
				} else {
					msg.setVisibility(View.GONE);
				}
			} else {
				if (loan_dou > 90) {
					msg.setVisibility(View.VISIBLE);
					msg.setText(getResources().getString(R.string.Ma6));
				} else if (loan_dou > 60) {
					msg.setVisibility(View.VISIBLE);
					msg.setText(getResources().getString(R.string.Ma7));
				} else {
					msg.setVisibility(View.GONE);
				}
			}
		} else if (price_dou > 8000000 && price_dou < 9000000) {
			// Either a ratio over 90 or an amount over 7,200,000 shows Ma8.
			if (loan_dou > 90 || loanAmount_dou > 7200000) {
				msg.setVisibility(View.VISIBLE);
				msg.setText(getResources().getString(R.string.Ma8));
			} else if (loan_dou > 60) {
				msg.setVisibility(View.VISIBLE);
				msg.setText(getResources().getString(R.string.Ma9));
			} else {
				msg.setVisibility(View.GONE);
			}
		} else if (price_dou >= 9000000 && price_dou <= 10000000) {
			if (loan_dou > 80) {
				msg.setVisibility(View.VISIBLE);
				msg.setText(getResources().getString(R.string.Ma10));
			} else if (loan_dou > 60) {
				msg.setVisibility(View.VISIBLE);
				msg.setText(getResources().getString(R.string.Ma11));
			} else {
				msg.setVisibility(View.GONE);
			}
		} else if (price_dou > 10000000) {
			if (loan_dou > 50) {
				msg.setVisibility(View.VISIBLE);
				msg.setText(getResources().getString(R.string.Ma12));
			} else {
				msg.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Present value of 1 per month for n months: the sum of 1/(1+r)^k for k = 1..n, so loan /
	 * factor is the level payment. Years are truncated to whole years before multiplying by 12.
	 * Example: 25 years at 2.375%/12 gives about 226.07; at 0% the factor is just n, and a term of
	 * 0 gives 0.
	 */
	public double getInterestFactor(double dYears, double dMonthlyInterestRate) {
		double dFactor = 1 + dMonthlyInterestRate;
		int n = (int) dYears * 12;
		double dRes = 0;
		double t = dFactor;
		for (int i = 0; i < n; ++i) {
			dRes += 1 / t;
			t *= dFactor;
		}

		return dRes;
	}

	/**
	 * Fee = loan amount × a rate looked up by term band (up to 10, 11–15, 16–20, 21–25, 26–30
	 * years) and loan-to-value band (over 0.6 to 0.8, over 0.8 to 0.85, above 0.85). A ratio of
	 * 0.6 or less, or a term over 30, costs nothing. Example: 6,400,000 on 8,000,000 (0.8) over 25
	 * years uses 0.0230, a fee of 147,200.
	 */
	public double getNewMortgageInsurance(double price, double loanAmount,
			int LoanYears) {
		double dblInsuranceRate = 0;
		double dblInsuranceFee = 0;
		double dblLTVRatio = 0;

		// Amounts below one dollar count as zero, which makes the ratio 0 and the fee 0.
		if (loanAmount < 1)
			loanAmount = 0;

		dblLTVRatio = loanAmount / price;

		if (loanAmount / price <= 0.6) {
			return 0;
		}

		if (LoanYears <= 10) {
			if (dblLTVRatio > 0.6 && dblLTVRatio <= 0.8) {
				dblInsuranceRate = 0.0132;
			} else if (dblLTVRatio > 0.8 && dblLTVRatio <= 0.85) {
				dblInsuranceRate = 0.0207;
			} else if (dblLTVRatio > 0.85) {
				dblInsuranceRate = 0.0299;
			} else {
				return 0;
			}
		} else if (LoanYears >= 11 && LoanYears <= 15) {
			if (dblLTVRatio > 0.6 && dblLTVRatio <= 0.8) {
				dblInsuranceRate = 0.0173;
			} else if (dblLTVRatio > 0.8 && dblLTVRatio <= 0.85) {
				dblInsuranceRate = 0.0262;
			} else if (dblLTVRatio > 0.85) {
				dblInsuranceRate = 0.0366;
			} else {
				return 0;
			}
		} else if (LoanYears >= 16 && LoanYears <= 20) {
			if (dblLTVRatio > 0.6 && dblLTVRatio <= 0.8) {
				dblInsuranceRate = 0.0213;
			} else if (dblLTVRatio > 0.8 && dblLTVRatio <= 0.85) {
				dblInsuranceRate = 0.0308;
			} else if (dblLTVRatio > 0.85) {
				dblInsuranceRate = 0.0431;
			} else {
				return 0;
			}
		} else if (LoanYears >= 21 && LoanYears <= 25) {
			if (dblLTVRatio > 0.6 && dblLTVRatio <= 0.8) {
				dblInsuranceRate = 0.0230;
			} else if (dblLTVRatio > 0.8 && dblLTVRatio <= 0.85) {
				dblInsuranceRate = 0.0339;
			} else if (dblLTVRatio > 0.85) {
				dblInsuranceRate = 0.0472;
			} else {
				return 0;
			}
		} else if (LoanYears >= 26 && LoanYears <= 30) {
			if (dblLTVRatio > 0.6 && dblLTVRatio <= 0.8) {
				dblInsuranceRate = 0.0247;
			} else if (dblLTVRatio > 0.8 && dblLTVRatio <= 0.85) {
				dblInsuranceRate = 0.0351;
			} else if (dblLTVRatio > 0.85) {
				dblInsuranceRate = 0.050;
			} else {
				return 0;
			}
		} else {
			return 0;
		}

		dblInsuranceFee = loanAmount * dblInsuranceRate;

		return dblInsuranceFee;

	}

	/**
	 * Same structure as the new table with lower rates; for example, 3,600,000 on 4,000,000 (0.9)
	 * over 25 years uses 0.0410, a fee of 147,600.
	 */
	public double getOldMortgageInsurance(double price, double loanAmount,
			int LoanYears) {
		double dblInsuranceRate = 0;
		double dblInsuranceFee = 0;
		double dblLTVRatio = 0;

		if (loanAmount < 1)
			loanAmount = 0;

		dblLTVRatio = loanAmount / price;

		if (loanAmount / price <= 0.6) {
			return 0;
		}

		if (LoanYears <= 10) {
			if (dblLTVRatio > 0.6 && dblLTVRatio <= 0.8) {
				dblInsuranceRate = 0.0115;
			} else if (dblLTVRatio > 0.8 && dblLTVRatio <= 0.85) {
				dblInsuranceRate = 0.0180;
			} else if (dblLTVRatio > 0.85) {
				dblInsuranceRate = 0.026;
			} else {
				return 0;
			}
		} else if (LoanYears >= 11 && LoanYears <= 15) {
			if (dblLTVRatio > 0.6 && dblLTVRatio <= 0.8) {
				dblInsuranceRate = 0.0150;
			} else if (dblLTVRatio > 0.8 && dblLTVRatio <= 0.85) {
				dblInsuranceRate = 0.0228;
			} else if (dblLTVRatio > 0.85) {
				dblInsuranceRate = 0.0318;
			} else {
				return 0;
			}
		} else if (LoanYears >= 16 && LoanYears <= 20) {
			if (dblLTVRatio > 0.6 && dblLTVRatio <= 0.8) {
				dblInsuranceRate = 0.0185;
			} else if (dblLTVRatio > 0.8 && dblLTVRatio <= 0.85) {
				dblInsuranceRate = 0.0268;
			} else if (dblLTVRatio > 0.85) {
				dblInsuranceRate = 0.0375;
			} else {
				return 0;
			}
		} else if (LoanYears >= 21 && LoanYears <= 25) {
			if (dblLTVRatio > 0.6 && dblLTVRatio <= 0.8) {
				dblInsuranceRate = 0.0200;
			} else if (dblLTVRatio > 0.8 && dblLTVRatio <= 0.85) {
				dblInsuranceRate = 0.0295;
			} else if (dblLTVRatio > 0.85) {
				dblInsuranceRate = 0.0410;
			} else {
				return 0;
			}
		} else if (LoanYears >= 26 && LoanYears <= 30) {
			if (dblLTVRatio > 0.6 && dblLTVRatio <= 0.8) {
				dblInsuranceRate = 0.0215;
			} else if (dblLTVRatio > 0.8 && dblLTVRatio <= 0.85) {
				dblInsuranceRate = 0.0305;
			} else if (dblLTVRatio > 0.85) {
				dblInsuranceRate = 0.0435;
			} else {
				return 0;
			}
		} else {
			return 0;
		}

		dblInsuranceFee = loanAmount * dblInsuranceRate;

		return dblInsuranceFee;

	}
}
