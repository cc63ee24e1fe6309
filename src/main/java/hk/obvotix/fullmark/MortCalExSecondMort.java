/*
 * Works out the monthly payment on a second mortgage and returns the chosen terms to the caller.
 * It receives the property price and, optionally, the loan percentage, years and interest rate,
 * and uses 20, 10 and 5.0 for missing ones. Each text field is kept in step with its seek bar, and
 * the loan percentage with the loan amount. Every change recalculates the payment through
 * calMonthlyPayment and getInterestFactor. allowEditTextChange is cleared during setup and inside
 * each listener's update, so text and progress set by the code do not start another round of
 * updates. cal sends the four strings back; cancel closes without them.
 */
package hk.obvotix.fullmark;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.DecimalFormat;

public class MortCalExSecondMort extends ABActivity {
	TextView editTextPrice;
	EditText editTextLoan;
	EditText editTextLoanAmount;
	EditText editTextYears;
	EditText editTextInterestRate;
	TextView textViewMonthlyPayment;

	SeekBar loanBar;
	SeekBar yearBar;
	SeekBar rateBar;
	
	/**
	 * Current values held as strings; the listeners rewrite them and calMonthlyPayment parses them
	 * again on each run.
	 */
	private String price, secondMortLoanAmount, secondMortLoan, secondMortYears, secondMortInterestRate, secondMortMonthlyPayment;
	private boolean allowEditTextChange;
	
	DecimalFormat roundToFormat = new DecimalFormat("###0");
	DecimalFormat amountToFormat = new DecimalFormat("HK$ #,##0");
	DecimalFormat amountXToFormat = new DecimalFormat("#,##0");
	DecimalFormat amoutThreeDec = new DecimalFormat("0.000");
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mortcalexsecondmort);
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
        TopBar.add(this, "MortCalExSecondMort", getResources().getString(R.string.Second_Mortgage));	
		
		allowEditTextChange = false;
		
		editTextPrice = (TextView) findViewById(R.id.editTextPrice);
		editTextLoan = (EditText) findViewById(R.id.editTextLoan);
		editTextLoanAmount = (EditText) findViewById(R.id.editTextLoanAmount);
		editTextYears = (EditText) findViewById(R.id.editTextYears);
		editTextInterestRate = (EditText) findViewById(R.id.editTextInterestRate);
		textViewMonthlyPayment = (TextView) findViewById(R.id.textViewMonthlyPayment);

		loanBar = (SeekBar) findViewById(R.id.loanBar);
		yearBar = (SeekBar) findViewById(R.id.yearBar);
		rateBar = (SeekBar) findViewById(R.id.rateBar);
		
		// The loan amount is derived from the percentage and cannot be typed into.
		editTextLoanAmount.setEnabled(false);

		Bundle bundle = getIntent().getExtras(); 
        if (bundle != null) {
        	price = bundle.getString("price");
        	secondMortLoan = bundle.getString("secloan");
        	secondMortYears = bundle.getString("secyears");
        	secondMortInterestRate = bundle.getString("secinterestrate");
        	secondMortMonthlyPayment = bundle.getString("secmonthlyPayment");
		} 
		
		if (secondMortLoan == null || secondMortLoan.equals("")) secondMortLoan = "20";
		if (secondMortYears == null || secondMortYears.equals("")) secondMortYears = "10";
		if (secondMortInterestRate == null || secondMortInterestRate.equals("")) secondMortInterestRate = "5.0";
		
		// price has no default, so it must arrive in the extras as a parseable number.
		double d = Double.parseDouble(price);
		// Starting amount, truncated to whole dollars: 20% of 1,000,000 gives 200,000.
		int i = (int) (Double.parseDouble(secondMortLoan) / 100 * d);
		String s = amountXToFormat.format(i);
		
        editTextPrice.setText("" + amountXToFormat.format(d));
        editTextLoan.setText(secondMortLoan);
		editTextLoanAmount.setText(s);
		editTextYears.setText(secondMortYears);
		editTextInterestRate.setText(secondMortInterestRate);
		loanBar.setProgress((int) Double.parseDouble(secondMortLoan));
		yearBar.setProgress((int) Double.parseDouble(secondMortYears));
		// The rate bar works in thousandths of a percent: 5.0 becomes 5000.
		rateBar.setProgress((int) (Double.parseDouble(secondMortInterestRate) * 1000));
		
		// Listeners are attached only after the initial setText calls, so those calls trigger no
		// watcher, and the flag is enabled last.
		setupMP();
		calMonthlyPayment();

		allowEditTextChange = true;
	}
	
	@Override
	public void onResume(){
		super.onResume();
	}
	
	
	public void calMonthlyPayment() {
		double d = 0, dFactor;
		double dPrice = Double.parseDouble(price);
		double dLoan = Double.parseDouble(secondMortLoan);
		double dYears = Double.parseDouble(secondMortYears);
		double dInterestRate = Double.parseDouble(secondMortInterestRate);
		if (dYears > 0) {
			// The annual percentage becomes a monthly fraction: 5.0 gives 0.05 / 12, about
			// 0.0041667.
			dFactor = getInterestFactor(dYears, (dInterestRate/100) / 12);
			// This reduces to price × loan / 100 divided by the factor. For a price of 1,000,000,
			// 20%, 10 years at 5%, that is 200,000 / about 94.28, roughly 2,121. Years of zero or
			// less leave the payment at 0.
			d = (dPrice - ((1 -dLoan / 100) * dPrice)) / dFactor;
		}
		// The whole-number string without grouping is what gets returned; the screen shows the HK$
		// grouped form.
		secondMortMonthlyPayment = roundToFormat.format(d);
		textViewMonthlyPayment.setText(amountToFormat.format(d));
	}
	

	
	public void setupMP() {	
    	editTextLoan.addTextChangedListener(new NumberTextWatcher(editTextLoan));
        editTextLoan.addTextChangedListener(new TextWatcher() {
        	public void afterTextChanged(Editable s) {
        		double d = 0;
				try {
					d = Utils.toDouble(s.toString());
				} 
				catch (NumberFormatException e) {
					d = 0;
				}

				// The percentage is truncated to an int, so "25.7" is stored as "25".
				int i = (int)d;
				secondMortLoan = "" + i;
        		// Clearing the flag first stops the seek bar listener from writing the same value
        		// back into this field and re-entering this watcher.
        		if (allowEditTextChange) {
        			allowEditTextChange = false;
        			loanBar.setProgress(i);
        			calLoanAmount_MP();
        			calMonthlyPayment();
        			allowEditTextChange = true;
        		}
        	}

        	public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        	public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });
        loanBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        	// User drags reach the text field here; the text watcher then does the recalculation.
        	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        		if (allowEditTextChange)
        			editTextLoan.setText("" + progress);
        	}

        	public void onStartTrackingTouch(SeekBar seekBar) {
        	}

        	public void onStopTrackingTouch(SeekBar seekBar) {
        	}
        });
        
        editTextLoanAmount.addTextChangedListener(new NumberTextWatcher2(editTextLoanAmount, "#,###"));
        editTextLoanAmount.addTextChangedListener(new TextWatcher() {
        	public void afterTextChanged(Editable s) {
	            double d = 0;
				try {
					// Grouping commas are stripped before parsing, so "150,000" reads as 150000
					// and is stored as digits only.
					String t = s.toString().replaceAll(",", "");
					d = Double.parseDouble(t);
				} 
				catch (NumberFormatException e) {
					d = 0;
				}

				int i = (int)d;
				secondMortLoanAmount = "" + i;
        		if (allowEditTextChange) {
        			allowEditTextChange = false;
        			calLoan_MP();
        			calMonthlyPayment();
        			allowEditTextChange = true;
        		}
        	}

        	public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        	public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });
        
        editTextYears.addTextChangedListener(new NumberTextWatcher(editTextYears));
        editTextYears.addTextChangedListener(new TextWatcher() {
        	public void afterTextChanged(Editable s) {
	            double d = 0;
				try {
					d = Double.parseDouble(s.toString());
				} 
				catch (NumberFormatException e) {
					d = 0;
				}

				int i = (int)d;
				// Years are truncated to whole numbers, matching the whole-year term used in
				// getInterestFactor.
				secondMortYears = "" + i;
        		if (allowEditTextChange) {
        			allowEditTextChange = false;
        			yearBar.setProgress(i);
        			calMonthlyPayment();
        			allowEditTextChange = true;
        		}
        	}

        	public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        	public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });
        yearBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        		if (allowEditTextChange)
        			editTextYears.setText("" + progress);
        	}

        	public void onStartTrackingTouch(SeekBar seekBar) {
        	}

        	public void onStopTrackingTouch(SeekBar seekBar) {
        	}
        });
        
        editTextInterestRate.addTextChangedListener(new TextWatcher() {
        	public void afterTextChanged(Editable s) {
	            double d = 0;
				try {
					d = Double.parseDouble(s.toString());
				} 
				catch (NumberFormatException e) {
					d = 0;
				}

				// The rate is kept as a double, not truncated, so "3.25" stays as "3.25".
				secondMortInterestRate = "" + d;
        		if (allowEditTextChange) {
        			allowEditTextChange = false;
        			// Progress is the rate × 1000, so 3.25 becomes 3250; digits past the third
        			// decimal are lost by the cast.
        			rateBar.setProgress((int)(d * 1000));
        			calMonthlyPayment();
        			allowEditTextChange = true;
        		}
        	}

        	public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        	public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });
        rateBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        		if (allowEditTextChange)
        			editTextInterestRate.setText("" + amoutThreeDec.format((double)progress/1000));
        	}

        	public void onStartTrackingTouch(SeekBar seekBar) {
        	}

        	public void onStopTrackingTouch(SeekBar seekBar) {
        	}
        });	
	}
		
	public void calLoanAmount_MP() {
        double d;
		double dPrice = Double.parseDouble(price);
		double dLoan = Double.parseDouble(secondMortLoan);
        // A price or percentage of zero or less gives an amount of 0.
        if (dPrice > 0 && dLoan > 0) d = dPrice * dLoan / 100;
        else d = 0;
        secondMortLoanAmount = amountXToFormat.format(d);
		// Setting the text runs the amount watcher, which replaces the grouped string just stored
		// with the plain digits.
		editTextLoanAmount.setText(secondMortLoanAmount);
	}
	
	public void calLoan_MP() {
        double d;
		double dPrice = Double.parseDouble(price);
		double dLoanAmount = Double.parseDouble(secondMortLoanAmount);
		// Turns an amount back into a whole percentage: 150,000 of 1,000,000 gives 15.
		if (dPrice > 0 && dLoanAmount > 0) d = dLoanAmount / dPrice * 100;
        else d = 0;
        secondMortLoan = roundToFormat.format(d);
		editTextLoan.setText(secondMortLoan);
	}
	
	public void cancel(View target) {
		// No result is set, so the caller gets the default canceled result and no values.
		finish();
	}
	
	public void cal(View target) {
		Intent returnIntent = new Intent();
    	// These result keys differ from the extra keys read in onCreate.
    	returnIntent.putExtra("secondMortLoan", secondMortLoan);
    	returnIntent.putExtra("secondMortYears", secondMortYears);
    	returnIntent.putExtra("secondMortInterestRate", secondMortInterestRate);
    	returnIntent.putExtra("secondMortMonthlyPayment", secondMortMonthlyPayment);
		setResult(RESULT_OK, returnIntent);	
		finish();
	}
	
    // Sum of the monthly discount factors 1/(1+r)^k over the whole term
    public double getInterestFactor(double dYears, double dInterestRate) {
        double d = 1 + dInterestRate;
        double dTemp = 0;
        double dX = d;
        // Months counted: 12 × whole years, so 10 years gives 120 terms and any fraction of a year
        // is dropped.
        int i = 12 * (int)dYears;
        for(int j = 0; j < i; j++)
        {
        	dTemp = dTemp + 1 / dX;
        	// dX holds (1 + r)^(j + 1), built by repeated multiplication. At a zero rate every
        	// term is 1, so the factor equals the month count.
        	dX = dX * d;
        }
        return dTemp;
    }
	

}
