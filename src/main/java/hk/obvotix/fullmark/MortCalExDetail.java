/*
 * Shows a mortgage cost breakdown screen. It reads price, loan share, term, rate, currency and
 * second-mortgage inputs from the launching Intent and computes repayments, insurance, fees and
 * stamp duties into parallel per-row arrays. These arrays drive a sectioned list whose tickable
 * expense rows are summed as initial expenses. onChangeLocale builds the views and starts
 * InitTask, which fills the arrays off the main thread and then attaches the adapter. Ticks and
 * the currency choice persist in default SharedPreferences, and a second tab loads a detail page
 * into a WebView.
 */
package hk.obvotix.fullmark;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.Arrays;

/**
 * Implements the radio-group listener so the segmented control switches between the summary list
 * (selectType 1) and the web detail (selectType 2).
 */
public class MortCalExDetail extends ABActivity implements RadioGroup.OnCheckedChangeListener {

	private Activity activity;
	
	/**
	 * Raw Intent extras kept as strings. calMortgage and the currency code parse them with
	 * Double.parseDouble or Integer.parseInt, so a missing or non-numeric extra throws at
	 * calculation time, not here.
	 */
	private String pPrice;
	private String pLoan;
	private String pYears;
	private String pInterestRate;
	private String pExrateCNY;
	private String pUpdateTimeCNY;
	private boolean pIsFirstTimeHomeBuyer;
	/**
	 * Read from the isCancelInsurance extra. When true, insurance stays out of the loan and the
	 * three insurance rows are hidden in both the list and the shared text.
	 */
	private boolean pIsCancleInsurance;
	private boolean pHasSecondMort;
	private String pSecondMortLoan;
	private String pSecondMortLoanAmount;
	private String pSecondMortYears;
	private String pSecondMortInterestRate;
	private String pSecondMortMonthlyPayment;
	
	/**
	 * Number of SharedPreferences slots, keyed prefix+0 to prefix+19, that hold the codes of
	 * ticked rows. The 14 tickable rows fit within it.
	 */
	final int savedMortCalExDetailAmountCheckedMaxIndex = 20;
    /**
     * Prefix for the slot keys and for the prefix+"Done" flag, which marks the slots as
     * initialised.
     */
    final String savedMortCalExDetailAmountCheckedPrefix = "savedMortCalExDetailAmountChecked4";
    /**
     * Single boolean key holding the currency choice.
     */
    final String savedMortCalExDetailShowCNYPrefix = "savedMortCalExDetailShowCNY";
	
	/**
	 * Section ids also give the order of the row blocks. A row's section is found by comparing its
	 * position with running sums of the rowCount_ values in this order.
	 */
	final int sectionCount = 7;
	final int kSection_Summary = 0;
	final int kSection_Stresstest = 1;
	final int kSection_Other = 2;
	final int kSection_Reg = 3;
	final int kSection_Stampduty = 4;
	final int kSection_Total = 5;
	final int kSection_SSD = 6;
	
	/**
	 * Not final because secondMortRecordIndex adds six rows: two sub-headers and four
	 * second-mortgage rows. rowCount_Total of 0 leaves the Total section empty.
	 */
	int rowCount_Summary = 11;
	final int rowCount_Stresstest = 3;
	final int rowCount_Other = 7;
	final int rowCount_Reg = 6;
	final int rowCount_Stampduty = 5;
	final int rowCount_Total = 0;
	final int rowCount_SSD = 6;
	
	/**
	 * This is 38 rows without a second mortgage (11+3+7+6+5+0+6); secondMortRecordIndex recomputes
	 * it as 44. initRecord sizes every array from this value.
	 */
	int recordCount = rowCount_Summary + rowCount_Stresstest + rowCount_Other + rowCount_Reg + rowCount_Stampduty + rowCount_Total + rowCount_SSD;
	
	/**
	 * List positions and d* array indexes for the 38-row layout. Each section header sits at the
	 * running sum of the earlier counts, so the stress test header is at 11 and the Other header
	 * at 14. The sub-header and second-mortgage fields keep their default 0 here and are only
	 * written and read when a second mortgage is shown.
	 */
	int kRecord_HeaderSummary = 0;
	int kRecord_Price = 1;
	int kRecord_Downpayment = 2;
	int kRecord_SubHeaderBasicMortgage;
	int kRecord_Loanamount = 3;
	int kRecord_LoanMonthlypayment = 4;
	int kRecord_MonthlyInsurance = 5;
	int kRecord_Monthlypayment = 6;
	int kRecord_Interestrate = 7;
	int kRecord_Years = 8;
	int kRecord_SubHeaderSecondMortgage;
	int kRecord_SecondMortLoanamount;
	int kRecord_SecondMortMonthlyPayment;
	int kRecord_SecondMortInterestrate;
	int kRecord_SecondMortYears;
	int kRecord_Totalpayment = 9;
	int kRecord_Totalinterestpaid = 10;
	int kRecord_HeaderStresstest = 11;
	int kRecord_Stresstest_interestrate = 12;
	int kRecord_Stresstest_income = 13;
	int kRecord_HeaderOther = 14;
	int kRecord_Spagreement = 15;
	int kRecord_Assignment = 16;
	int kRecord_Mortgagedeed = 17;
	int kRecord_Agencycommission = 18;
	int kRecord_Mortgageinsurance = 19;
	int kRecord_Expensesremark = 20;
	int kRecord_HeaderReg = 21;
	int kRecord_Spreg = 22;
	int kRecord_Grantdeed = 23;
	int kRecord_Regmortgagedeed = 24;
	int kRecord_Regfee = 25;
	int kRecord_Landregister = 26;
	int kRecord_HeaderStampduty = 27;
	int kRecord_Stampduty = 28;
	int kRecord_Stampdutydsd_New = 29;
	int kRecord_Stampdutydsd = 30;
	int kRecord_Stampdutybsd = 31;
	int kRecord_HeaderSSD = 32;
	int kRecord_Stampdutyssd6 = 33;
	int kRecord_Stampdutyssd12 = 34;
	int kRecord_Stampdutyssd36 = 35;
	int kRecord_Stampdutyremark = 36;
	int kRecord_Exrate = 37;
	
	/**
	 * Parallel per-row arrays indexed by the kRecord_ positions. They record whether the row can
	 * be ticked, whether it is ticked, its section, and the code string used to persist the tick.
	 */
	private boolean[] dCanChecked;
	private boolean[] dChecked;
	private int[] dSectionindex;
	private String[] dCode; 
	
	/**
	 * dAmount is the amount-column text, rewritten from dValue by updateMortRecordAmount whenever
	 * dValue is 0 or more. dValue is -1 for rows without a money amount. dValueFrom is the lower
	 * end of a range, or -1 when the amount is a single value.
	 */
	private String[] dCaption; 
	private String[] dAmount; 
	private double[] dValue; 
	private double[] dValueFrom;
	private String[] dRemark; 
	
	/**
	 * dTotalMonthlyPayment is the combined monthly outflow: loan, kept insurance and any second
	 * mortgage. initialTotal is the formatted sum of ticked rows and is reused by exportToText.
	 */
	double dTotalMonthlyPayment;
	String initialTotal;
	TextView totalMonthlyPayment;
	TextView initial_Expenses;
	
	/**
	 * roundToFormat rounds to a whole number without grouping (15897.6 gives "15898") and is used
	 * both for stored values and for per-row yuan rounding. The currency formats add a sign and
	 * thousands grouping. amoutThreeDec prints a rate such as 5.5 as "5.500".
	 */
	DecimalFormat roundToFormat = new DecimalFormat("###0");
	DecimalFormat amountToFormat = new DecimalFormat("$#,##0");
    DecimalFormat amountCNYToFormat = new DecimalFormat("\uFFE5#,##0");
	DecimalFormat amoutThreeDec = new DecimalFormat("0.000");
	
	private WebView myWebView;
	InitTask initTask;
	/**
	 * showCNY selects HK dollar or converted yuan display. isLoadDetail records that the WebView
	 * already holds the detail page for the current currency, so reloadActivity does not fetch it
	 * again.
	 */
	private boolean showCNY;
	private boolean isLoadDetail;
	
	SegmentedRadioGroupColor segmentType;
	/**
	 * 1 shows the summary list and 2 the web detail. It is set by onCheckedChanged and read by
	 * reloadActivity.
	 */
	private int selectType; 
	
	/**
	 * Only delegates to the base class; the layout and data setup live in onChangeLocale.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
	
	/**
	 * Rebuilds the screen. It sets the layout, reads the extras, adjusts row indexes for a second
	 * mortgage, wires the WebView and starts InitTask. secondMortRecordIndex has to run before
	 * InitTask, because initRecord sizes the arrays from recordCount.
	 */
	@Override
    public void onChangeLocale() {
		super.onChangeLocale();
		setContentView(R.layout.mortcalexdetail);	
		Language.getLocale(this);
		TopBar.add(this, "MortCalExDetail", Language.MyLocalizedString(this, R.string.Mortgage_Detail));
		
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            pPrice = bundle.getString("price");
            pLoan = bundle.getString("loan");
            pYears = bundle.getString("years");
            pInterestRate = bundle.getString("interestrate");
            pExrateCNY = bundle.getString("exrateCNY");
            pUpdateTimeCNY = bundle.getString("updateTimeCNY");
            pIsFirstTimeHomeBuyer = bundle.getBoolean("isFirstTimeHomeBuyer");
            pIsCancleInsurance = bundle.getBoolean("isCancelInsurance");
            pHasSecondMort = bundle.getBoolean("hasSecondMort");
            pSecondMortLoan = bundle.getString("secondMortLoan");
            pSecondMortLoanAmount = bundle.getString("secondMortLoanAmount");
            pSecondMortYears = bundle.getString("secondMortYears");
            pSecondMortInterestRate = bundle.getString("secondMortInterestRate");
            pSecondMortMonthlyPayment = bundle.getString("secondMortMonthlyPayment");
        }
		
		// Each call adds six rows to rowCount_Summary again, so this relies on running once per
		// instance, before the arrays exist.
		if(pHasSecondMort){
			secondMortRecordIndex();
		}
        
        segmentType = (SegmentedRadioGroupColor) findViewById(R.id.segmentType);
		segmentType.setOnCheckedChangeListener(this);
		
		activity = this;
		selectType = 1;
		
		// Yuan display needs both the saved preference and a non-empty rate update time. An empty
		// time also removes the currency item from the menu.
		showCNY = getShowCNY() && pUpdateTimeCNY.length() != 0;
		
		myWebView = (WebView) findViewById(R.id.layoutDetailWebview);
		myWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
		myWebView.getSettings().setUseWideViewPort(true);
		myWebView.getSettings().setJavaScriptEnabled(true);
		myWebView.clearCache(true);
		// Swaps the loading panel for the detail panel once the page reports 100% progress.
		myWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				if(progress == 100){
					findViewById(R.id.layoutDetailLoading).setVisibility(View.GONE);
					findViewById(R.id.layoutDetailMain).setVisibility(View.VISIBLE);
				}
			}
		});
		// Returning true after loadUrl keeps followed links inside this WebView instead of handing
		// them to another app.
		myWebView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		
		totalMonthlyPayment = (TextView)findViewById(R.id.totalMonthlyPayment);
		initial_Expenses = (TextView)findViewById(R.id.initial_Expenses);
		
		// The calculation runs in the AsyncTask, and the list is attached only in onPostExecute,
		// after the arrays are filled.
		initTask = new InitTask();
        initTask.execute(this);
	}
	
	/**
	 * Switches to the 44-row layout. The summary section gains a basic-mortgage sub-header at 3
	 * and a second-mortgage block at 10 to 14. Every later row moves down by six: the stress test
	 * header goes from 11 to 17 and the exchange-rate row from 37 to 43.
	 */
	public void secondMortRecordIndex(){
		rowCount_Summary = rowCount_Summary + 6;
		recordCount = rowCount_Summary + rowCount_Stresstest + rowCount_Other + rowCount_Reg + rowCount_Stampduty + rowCount_Total + rowCount_SSD;
		
		kRecord_HeaderSummary = 0;
		kRecord_Price = 1;
		kRecord_Downpayment = 2;
		kRecord_SubHeaderBasicMortgage = 3;
		kRecord_Loanamount = 4;
		kRecord_LoanMonthlypayment = 5;
		kRecord_MonthlyInsurance = 6;
		kRecord_Monthlypayment = 7;
		kRecord_Interestrate = 8;
		kRecord_Years = 9;
		kRecord_SubHeaderSecondMortgage = 10;
		kRecord_SecondMortLoanamount = 11;
		kRecord_SecondMortMonthlyPayment = 12;
		kRecord_SecondMortInterestrate = 13;
		kRecord_SecondMortYears = 14;
		kRecord_Totalpayment = 15;
		kRecord_Totalinterestpaid = 16;
		kRecord_HeaderStresstest = 17;
		kRecord_Stresstest_interestrate = 18;
		kRecord_Stresstest_income = 19;
		kRecord_HeaderOther = 20;
		kRecord_Spagreement = 21;
		kRecord_Assignment = 22;
		kRecord_Mortgagedeed = 23;
		kRecord_Agencycommission = 24;
		kRecord_Mortgageinsurance = 25;
		kRecord_Expensesremark = 26;
		kRecord_HeaderReg = 27;
		kRecord_Spreg = 28;
		kRecord_Grantdeed = 29;
		kRecord_Regmortgagedeed = 30;
		kRecord_Regfee = 31;
		kRecord_Landregister = 32;
		kRecord_HeaderStampduty = 33;
		kRecord_Stampduty = 34;
		kRecord_Stampdutydsd_New = 35;
		kRecord_Stampdutydsd = 36;
		kRecord_Stampdutybsd = 37;
		kRecord_HeaderSSD = 38;
		kRecord_Stampdutyssd6 = 39;
		kRecord_Stampdutyssd12 = 40;
		kRecord_Stampdutyssd36 = 41;
		kRecord_Stampdutyremark = 42;
		kRecord_Exrate = 43;
	}
	
	/**
	 * The hardware menu key opens the same dialog as the More button, and returning true consumes
	 * the key.
	 */
	@Override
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
	 * Builds one of three item lists. With yuan shown it offers switching back to HK dollars; with
	 * no rate update time it has no currency item; otherwise it offers switching to yuan. Each
	 * onClick matches its own list, so Cancel is item 3 in the first and last lists and item 2 in
	 * the middle one.
	 */
	public void showMenu(){
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(Language.MyLocalizedString(this, R.string.Please_select_item));
			if(showCNY){
				String[] showType = new String[]{ Language.MyLocalizedString(this, R.string.Share), Language.MyLocalizedString(this, R.string.Reset_Initial_Expenses), Language.MyLocalizedString(this, R.string.Show_Currency_In_HK_DS), Language.MyLocalizedString(this, R.string.Cancel) };
				builder.setItems(showType, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int item) {
				    	switch (item) {
						case 0:
							share();
							break;
						case 1:
							resetTotalChecked();
							break;
						case 2:
							toggleCurrency(false);
							break;
						case 3:
							dialog.dismiss();
							break;
						}
				    }
				});
			}else if(pUpdateTimeCNY.length() == 0){
				String[] showType = new String[]{ Language.MyLocalizedString(this, R.string.Share), Language.MyLocalizedString(this, R.string.Reset_Initial_Expenses), Language.MyLocalizedString(this, R.string.Cancel) };
				builder.setItems(showType, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int item) {
				    	switch (item) {
						case 0:
							share();
							break;
						case 1:
							resetTotalChecked();
							break;
						case 2:
							dialog.dismiss();
							break;
						}
				    }
				});
			}else{
				String[] showType = new String[]{ Language.MyLocalizedString(this, R.string.Share), Language.MyLocalizedString(this, R.string.Reset_Initial_Expenses), Language.MyLocalizedString(this, R.string.Show_Currency_In_China_Yuan), Language.MyLocalizedString(this, R.string.Cancel) };
				builder.setItems(showType, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int item) {
				    	switch (item) {
						case 0:
							share();
							break;
						case 1:
							resetTotalChecked();
							break;
						case 2:
							toggleCurrency(true);
							break;
						case 3:
							dialog.dismiss();
							break;
						}
				    }
				});
			}
			builder.create().show();
		} catch (Exception e) {
		}
	}
	/**
	 * Sends the plain-text summary from exportToText through the system chooser with a localized
	 * subject.
	 */
	public void share(){
		String shareBody = exportToText();
	    Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
	    sharingIntent.setType("text/plain");
	    sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, Language.MyLocalizedString(this, R.string.Mortgage_Calculator__HY_Summary));
	    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
	    startActivity(Intent.createChooser(sharingIntent, Language.MyLocalizedString(this, R.string.Share_via)));
	}
	
	/**
	 * Persists the choice, reformats every amount and the total, and redraws the list. If the web
	 * detail was already loaded, clearing isLoadDetail and calling reloadActivity refetches it in
	 * the new currency when that tab is showing. On the summary tab, the cleared flag makes the
	 * next switch fetch the page afresh.
	 */
	public void toggleCurrency(boolean isCNY){
		showCNY = isCNY;
		saveShowCNY();
		updateMortRecordAmount();
		calTotalChecked();
		((ListView) findViewById(R.id.list)).invalidateViews();
		if(isLoadDetail){
			isLoadDetail = false;
			reloadActivity();
		}
	}
	
	/**
	 * Walks rows 0 through kRecord_Stampdutybsd, so the special stamp duty block and the
	 * exchange-rate row are left out; the rate is appended separately. Rows hidden by getView are
	 * skipped the same way. A row is written when it has a caption and is either not tickable or
	 * ticked. Headers become "[caption]" lines, preceded by a blank line except the first.
	 */
	public String exportToText(){
		String output = "";
		int count = 0;
		for(int i = 0; i <= kRecord_Stampdutybsd; i++) {
			if(pIsCancleInsurance && (i == kRecord_MonthlyInsurance || i == kRecord_LoanMonthlypayment || i == kRecord_Mortgageinsurance)){
				continue;
			} else if(pIsFirstTimeHomeBuyer && i == kRecord_Stresstest_interestrate){
				continue;
			}
			if(dCaption[i].length() != 0 && (dChecked[i] || !dCanChecked[i])){
				if(isSectionHeader(sectionInPosition(i), i)){
					if(count != 0){
						output = output + "\n";
					}
					output = output + "[" + dCaption[i] + "]" + "\n";
				} else {
					// row 15 is the total repayment row when a second mortgage is shown
					if(i == kRecord_Totalpayment) {
						// The combined monthly payment goes just before the total repayment line,
						// converted with the same rate as the list when yuan are shown.
						if(showCNY){
				            double exrate = Double.parseDouble(pExrateCNY);
							output = output + getString(R.string.Total_Monthly_Payment) + " : " + amountCNYToFormat.format(dTotalMonthlyPayment * exrate) + "\n";
						}else{
				            output = output + getString(R.string.Total_Monthly_Payment) + " : " + amountToFormat.format(dTotalMonthlyPayment) + "\n";
				        }
					}
					output = output + dCaption[i] + " : " + dAmount[i] + "\n";
				}
				count++;
			}
		}
		// The currency note and the initial-expenses total come from state set by
		// updateMortRecordAmount and calTotalChecked, so export depends on InitTask having filled
		// the arrays.
		if(showCNY){
			output = output + "\n" + "HK$ 1 = " + Language.MyLocalizedString(this, R.string.CNY) + "  ¥ " + pExrateCNY + " (" + pUpdateTimeCNY + ")" + "\n";
        }
		output = output + "\n" + getString(R.string.Initial_Expenses) + " : " + initialTotal + "\n";
		output = output + "\n" + "(" + Language.MyLocalizedString(this, R.string.Fullmark_Mortgage_Calculator) + ")";
		return output;
	}
	
	/**
	 * Restores the default ticks (every tickable row except the three extra stamp duties), then
	 * updates the total and the list.
	 */
	public void resetTotalChecked(){
		resetSavedAmountChecked();
		calTotalChecked();
		((ListView) findViewById(R.id.list)).invalidateViews();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Falls back to oldText when newText is empty. getView calls these only with non-empty text
	 * and an empty fallback.
	 */
	public void setHeader(TextView whichTextView, String newText, String oldText) {
		if(newText.length()==0) whichTextView.setText(oldText); else whichTextView.setText(newText);
	}
	public void setCaption(TextView whichTextView, String newText, String oldText) {
		if(newText.length()==0) whichTextView.setText(oldText); else whichTextView.setText(newText);
	}
	public void setRemark(TextView whichTextView, String newText, String oldText) {
		if(newText.length()==0) whichTextView.setText(oldText); else whichTextView.setText(newText);
	}
	public void setAmount(TextView whichTextView, String newText, String oldText) {
		if(newText.length()==0) whichTextView.setText(oldText); else whichTextView.setText(newText);
	}
	
	/**
	 * Toggles between the summary and detail panels. The detail page is requested only while
	 * isLoadDetail is false, so switching tabs back and forth reuses the loaded page.
	 */
	public void reloadActivity() {
		if(selectType == 1){
			findViewById(R.id.layoutDetail).setVisibility(View.GONE);
			findViewById(R.id.layoutInfo).setVisibility(View.VISIBLE);
			
		}else if(selectType == 2){
			findViewById(R.id.layoutInfo).setVisibility(View.GONE);
			findViewById(R.id.layoutDetail).setVisibility(View.VISIBLE);
			
			if(isLoadDetail == false){
				isLoadDetail = true;
				String url_mortgage = "";
	            // The yuan request adds the exchange rate, a currency flag and the URL-encoded
	            // update time. Every other value goes into the query as the raw extra string.
	            if(showCNY){
	                String enc_pUpdateTimeCNY = "";
	                try {
	                    enc_pUpdateTimeCNY = URLEncoder.encode(pUpdateTimeCNY, "UTF-8");
	                } catch (UnsupportedEncodingException e) {
	                    e.printStackTrace();
	                }
	                url_mortgage = "https://app.listings.example/agent/rss/mortgage2v_detail_with_secondmort.php?lang=" + Language.getLang(this) + "&agtcode=" + getResources().getString(R.string.app_agtcode) + "&" + Utils.getDeviceInfoUrl(activity)
	                        + "&p=" + pPrice + "&l=" + pLoan + "&y=" + pYears + "&i=" + pInterestRate + "&sm=" + (pHasSecondMort ? "1" : "0") + "&sl=" + pSecondMortLoan + "&sy=" + pSecondMortYears + "&si=" + pSecondMortInterestRate + "&exrate=" + pExrateCNY
	                        + "&cur=CNY&curupdatetime=" + enc_pUpdateTimeCNY;
	            }else{
	            	url_mortgage = "https://app.listings.example/agent/rss/mortgage2v_detail_with_secondmort.php?lang=" + Language.getLang(this) + "&agtcode=" + getResources().getString(R.string.app_agtcode) + "&" + Utils.getDeviceInfoUrl(activity)
	                        + "&p=" + pPrice  + "&l=" + pLoan + "&y=" + pYears + "&i=" + pInterestRate + "&sm=" + (pHasSecondMort ? "1" : "0") + "&sl=" + pSecondMortLoan + "&sy=" + pSecondMortYears + "&si=" + pSecondMortInterestRate;
	            }
				// The cid parameter is computed by Utils.md5 over the full query text followed by
				// the KEY_MORTGAGE string resource. It covers only parameters added before it, so
				// any new parameter belongs above this line.
				url_mortgage += "&cid=" + Utils.md5(url_mortgage + getResources().getString(R.string.KEY_MORTGAGE));
				myWebView.loadUrl(url_mortgage);
			}
			myWebView.clearFocus();
		}
	}
	
	/**
	 * Maps the two segment buttons to selectType and redraws. Other ids leave selectType unchanged
	 * but still trigger a redraw.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if(group == segmentType){
			if(checkedId == R.id.btnSummary){
				selectType = 1; 
			} else if(checkedId == R.id.btnDetail){
				selectType = 2;
			}
			reloadActivity();
		}
	}
	
	/**
	 * True only for the first position of the given section, computed as the sum of the earlier
	 * sections' row counts. With a second mortgage, the Other header is at 17+3 = 20. Unknown
	 * sections, including sectionInPosition's -1, give false.
	 */
	public boolean isSectionHeader(int section, int position){
		if(section == kSection_Summary){
			if(position == 0)
				return true;
			else
				return false;
		}
		else if(section == kSection_Stresstest){
			if(position == 0 + rowCount_Summary)
				return true;
			else
				return false;
		} else if(section == kSection_Other){
			if(position == 0 + rowCount_Summary + rowCount_Stresstest)
				return true;
			else
				return false;
		} else if(section == kSection_Reg){
			if(position == 0 + rowCount_Summary + rowCount_Stresstest + rowCount_Other)
				return true;
			else
				return false;
		} else if(section == kSection_Stampduty){
			if(position == 0 + rowCount_Summary + rowCount_Stresstest + rowCount_Other + rowCount_Reg)
				return true;
			else
				return false;
		} else if(section == kSection_Total){
			if(position == 0 + rowCount_Summary + rowCount_Stresstest + rowCount_Other + rowCount_Reg + rowCount_Stampduty)
				return true;
			else
				return false;
		} else if(section == kSection_SSD){
			if(position == 0 + rowCount_Summary + rowCount_Stresstest + rowCount_Other + rowCount_Reg + rowCount_Stampduty + rowCount_Total)
				return true;
			else
				return false;
		} else {
			return false;
		}
	};
	
	/**
	 * Maps a position to its section by comparing it with growing cumulative counts. In the 38-row
	 * layout, position 25 is at least 21 but below 27, so it is Reg. Because rowCount_Total is 0,
	 * the Total range is empty and 32 falls through to SSD. Positions at or past recordCount give
	 * -1.
	 */
	public int sectionInPosition(int position){
		if(position < 0 + rowCount_Summary){
			return kSection_Summary;
		}
		else if(position < 0 + rowCount_Summary + rowCount_Stresstest){
			return kSection_Stresstest;
		} else if(position < 0 + rowCount_Summary + rowCount_Stresstest + rowCount_Other){
			return kSection_Other;
		} else if(position < 0 + rowCount_Summary + rowCount_Stresstest + rowCount_Other + rowCount_Reg){
			return kSection_Reg;
		} else if(position < 0 + rowCount_Summary + rowCount_Stresstest + rowCount_Other + rowCount_Reg + rowCount_Stampduty){
			return kSection_Stampduty;
		} else if(position < 0 + rowCount_Summary + rowCount_Stresstest + rowCount_Other + rowCount_Reg + rowCount_Stampduty + rowCount_Total){
			return kSection_Total;
		} else if(position < 0 + rowCount_Summary + rowCount_Stresstest + rowCount_Other + rowCount_Reg + rowCount_Stampduty + rowCount_Total + rowCount_SSD){
			return kSection_SSD;
		} else {
			return -1;
		}
	};
	
	/**
	 * Returns the row count for a section id; unknown ids give 0.
	 */
	public int numberOfRowInSection(int section){
		if(section == kSection_Summary){
			return rowCount_Summary;
		}
		else if(section == kSection_Stresstest){
			return rowCount_Stresstest;
		} else if(section == kSection_Other){
			return rowCount_Other; 
		} else if(section == kSection_Reg){
			return rowCount_Reg; 
		} else if(section == kSection_Stampduty){
			return rowCount_Stampduty; 
		} else if(section == kSection_Total){
			return rowCount_Total; 
		} else if(section == kSection_SSD){
			return rowCount_SSD; 
		} else {
			return 0;
		}
	}
	
	/**
	 * Allocates the parallel arrays at recordCount, so it must follow secondMortRecordIndex.
	 * calMortgage then writes every index in either layout, which keeps the null String defaults
	 * from reaching getView's length() calls.
	 */
	public void initRecord() {
		dCaption = new String[recordCount];
		dAmount = new String[recordCount];
		dRemark = new String[recordCount];
		dSectionindex = new int[recordCount];
		dValueFrom = new double[recordCount];
		dValue = new double[recordCount];
		
		dCanChecked = new boolean[recordCount];
		dChecked = new boolean[recordCount];
        dCode = new String[recordCount];
	}
	
	/**
	 * doInBackground runs initRecord and calMortgage. calMortgage posts its view updates with
	 * runOnUiThread before returning, so they are queued ahead of onPostExecute. onPostExecute
	 * attaches the adapter and tap handling and reveals the list.
	 */
	protected class InitTask extends AsyncTask<Context, Integer, String> {
		
		@Override
		protected String doInBackground(Context... arg0) {
			initRecord();
			calMortgage();
			return "COMPLETE";
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			ListView listview = (ListView) findViewById(R.id.list); 
			listview.setAdapter(new ListAdapter());
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			    @Override
			    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
			    	// Ignores positions beyond the record arrays.
			    	if(position >= recordCount)
			    		return;
			    	
			    	// Only tickable rows toggle. The new state is saved to its preference slot
			    	// before the stamp duty rows are made mutually exclusive.
			    	if(dCanChecked[position]){
				    	ViewHolder viewHolder = (ViewHolder) view.getTag();
						boolean checked = !viewHolder.checkboxSelected.isChecked();
						viewHolder.checkboxSelected.setChecked(checked);
						dChecked[position] = checked;
						
						updateSavedAmountChecked(position);
						// The first-property, non-residential and second-residential stamp duty
						// rows are alternatives. Ticking or unticking any one clears the other
						// two, saves each change and redraws them in place, and the total is
						// recomputed afterwards.
						if(position == kRecord_Stampduty){
							dChecked[kRecord_Stampdutydsd] = false;
							updateSavedAmountChecked(kRecord_Stampdutydsd);
							updateItemAtPosition(kRecord_Stampdutydsd);
							
							dChecked[kRecord_Stampdutydsd_New] = false;
							updateSavedAmountChecked(kRecord_Stampdutydsd_New);
							updateItemAtPosition(kRecord_Stampdutydsd_New);
						} else if(position == kRecord_Stampdutydsd){
							dChecked[kRecord_Stampduty] = false;
							updateSavedAmountChecked(kRecord_Stampduty);
							updateItemAtPosition(kRecord_Stampduty);
							
							dChecked[kRecord_Stampdutydsd_New] = false;
							updateSavedAmountChecked(kRecord_Stampdutydsd_New);
							updateItemAtPosition(kRecord_Stampdutydsd_New);
						} else if(position == kRecord_Stampdutydsd_New){
							dChecked[kRecord_Stampduty] = false;
							updateSavedAmountChecked(kRecord_Stampduty);
							updateItemAtPosition(kRecord_Stampduty);
							
							dChecked[kRecord_Stampdutydsd] = false;
							updateSavedAmountChecked(kRecord_Stampdutydsd);
							updateItemAtPosition(kRecord_Stampdutydsd);
						}
						calTotalChecked();
			    	}
			    }
			});
			
			findViewById(R.id.layoutInfoLoading).setVisibility(View.GONE);
			findViewById(R.id.layoutInfoMain).setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Parses the extras and fills every row on the background thread. Take price 5,000,000, loan
	 * 60, 20 years and 2.5%. The loan is 3,000,000, the down payment 2,000,000, the monthly rate
	 * 0.0020833, and getInterestFactor about 188.7, giving about 15,900 a month.
	 * getMortgageInsurance returns 0 here, because a loan-to-value of exactly 0.6 is not above
	 * 0.6.
	 */
	public void calMortgage() {
		double price = Double.parseDouble(pPrice);
		double loan = Double.parseDouble(pLoan);
		int years = Integer.parseInt(pYears);
		double interestRate = Double.parseDouble(pInterestRate);
	    
		loan = loan / 100;
		double down_payment = price * (1 - loan);
		// Parsed even without a second mortgage, so the secondMortLoanAmount extra must hold a
		// number on every launch.
		double secondMortLoanAmount = Double.parseDouble(pSecondMortLoanAmount);
		
		String headerPrefix = "";
		
		// With a second mortgage, its amount comes off the down payment, and the basic-mortgage
		// rows are indented four spaces under their sub-header.
		if(pHasSecondMort){
			down_payment = down_payment - secondMortLoanAmount;
			headerPrefix = "    ";
		}
		double loan_amount = price * loan;
		
		double monthly_interestRate = interestRate / 100 / 12;
		double interest_factor = getInterestFactor(years, monthly_interestRate );
		// Loan divided by the summed discount factors gives the level monthly payment.
		// dTotalMonthlyPayment starts from it and later adds insurance and the second mortgage.
		double loan_payment = loan_amount / interest_factor;
		dTotalMonthlyPayment = loan_payment;
		
		double mortgage_insurance = getMortgageInsurance(price, loan_amount, years);
		double monthly_insurance = 0;
		double total_repayment = 0;
		double total_interest_paid = 0;
		
	    // A kept premium is financed: it is spread over the term with the same factor and added to
	    // loan_amount. Total interest and the stress test then use the enlarged loan. A premium of
	    // 60,000 at factor 188.7 adds about 318 a month.
	    if (!pIsCancleInsurance) {
	    	monthly_insurance = mortgage_insurance / interest_factor;
	        loan_amount += mortgage_insurance;
	        dTotalMonthlyPayment = loan_payment + monthly_insurance;
	    }
	    // Interest is total repayment minus principal. 15,900 over 240 months is 3,816,000, minus
	    // 3,000,000, which gives 816,000.
	    total_repayment = years * 12 * dTotalMonthlyPayment;
	    total_interest_paid = total_repayment - loan_amount;
	    
	    // Header and text-only rows pass "-1" as the value, so updateMortRecordAmount leaves their
	    // amount text alone.
	    updateRecordAtIndex(kRecord_HeaderSummary, Language.MyLocalizedString(this, R.string.Calculation_of_Mortgage_Terms_and_Estimate_of_Expenses), "", "-1", -1, false, "", "", 0);
	    
	    updateRecordAtIndex(kRecord_Price, Language.MyLocalizedString(this, R.string.Property_Price), "", roundToFormat.format(price), -1, false, "", "", 0);
	    updateRecordAtIndex(kRecord_Downpayment, Language.MyLocalizedString(this, R.string.Down_Payment), "", roundToFormat.format(down_payment), -1, true, "", "DOWNPAYMENT", 0);
	    
	    if(!pIsCancleInsurance){
	    	updateRecordAtIndex(kRecord_Loanamount, headerPrefix + Language.MyLocalizedString(this, R.string.Loan_Amount) + " ("+ pLoan + "%+" + Language.MyLocalizedString(this, R.string.Insurance) + ")", "", roundToFormat.format(loan_amount), -1, false, "", "", 0);
	    }else{
	    	updateRecordAtIndex(kRecord_Loanamount, headerPrefix + Language.MyLocalizedString(this, R.string.Loan_Amount) + " ("+ pLoan + "%)", "", roundToFormat.format(loan_amount), -1, false, "", "", 0);
	    }
	    
	    updateRecordAtIndex(kRecord_LoanMonthlypayment, headerPrefix + Language.MyLocalizedString(this, R.string.Loan_Payment__LBMonthly_RB), "", roundToFormat.format(loan_payment), -1, false, "", "", 0);
	    updateRecordAtIndex(kRecord_MonthlyInsurance, headerPrefix + Language.MyLocalizedString(this, R.string.Insurance__LBMonthly_RB), "", roundToFormat.format(monthly_insurance), -1, false, "", "", 0);
	    if (!pIsCancleInsurance) {
	    	updateRecordAtIndex(kRecord_Monthlypayment, headerPrefix + Language.MyLocalizedString(this, R.string.Monthly_Payment_S1), "", roundToFormat.format(dTotalMonthlyPayment), -1, false, "", "", 0);
	    }else{
	    	updateRecordAtIndex(kRecord_Monthlypayment, headerPrefix + Language.MyLocalizedString(this, R.string.Monthly_Payment_S2), "", roundToFormat.format(dTotalMonthlyPayment), -1, false, "", "", 0);
	    }
	    // The rate and term rows carry text in the amount column, such as the rate plus a month
	    // count of 240 for 20 years. Their value of -1 keeps them from being reformatted as money.
	    updateRecordAtIndex(kRecord_Interestrate, headerPrefix + Language.MyLocalizedString(this, R.string.Interest_Rate), pInterestRate + Language.MyLocalizedString(this, R.string._PT_) + years * 12 + Language.MyLocalizedString(this, R.string._HYterm), "-1", -1, false, "", "", 0);
	    updateRecordAtIndex(kRecord_Years, headerPrefix + Language.MyLocalizedString(this, R.string.Term), years + " " + Language.MyLocalizedString(this, R.string.Years), "-1", -1, false, "", "", 0);
	    
	    
	    //Calculate Second Mortgage
	    String basicMortgageSuffix = "";
		
		
		// Adds the second loan's monthly payment and its full repayment over its own term. Total
		// interest then subtracts both principals. The sub-header and second-mortgage rows are
		// written only here, at the indexes set by secondMortRecordIndex.
		if(pHasSecondMort){
			double secondLoan = Double.parseDouble(pSecondMortLoan);
			int secondMortYears = Integer.parseInt(pSecondMortYears);
			double secondInterestRate = Double.parseDouble(pSecondMortInterestRate);
			
			double secondMortgage_monthlyPayment = calSecondMortMonthlyPayment(price, secondLoan, secondMortYears, secondInterestRate);
			dTotalMonthlyPayment = dTotalMonthlyPayment + secondMortgage_monthlyPayment;
			total_repayment = total_repayment + (secondMortYears * 12 * secondMortgage_monthlyPayment); 
		    total_interest_paid = total_repayment - loan_amount - secondMortLoanAmount;
		    
		    Log.d("Test", total_repayment+"/"+loan_amount+"/"+secondMortLoanAmount);
			
			updateRecordAtIndex(kRecord_SubHeaderBasicMortgage, getString(R.string.Basic_Mortgage), "", "-1", -1, false, "", "", 0);
			updateRecordAtIndex(kRecord_SubHeaderSecondMortgage, getString(R.string.Second_Mortgage), "", "-1", -1, false, "", "", 0);
            updateRecordAtIndex(kRecord_SecondMortLoanamount, headerPrefix + Language.MyLocalizedString(this, R.string.Loan_Amount) + "(" + pSecondMortLoan + "%)", "", roundToFormat.format(secondMortLoanAmount), -1, false, "", "", 0);
            updateRecordAtIndex(kRecord_SecondMortMonthlyPayment, headerPrefix + Language.MyLocalizedString(this, R.string.Monthly_Payment), "", roundToFormat.format(secondMortgage_monthlyPayment), -1, false, "", "", 0);
            updateRecordAtIndex(kRecord_SecondMortInterestrate, headerPrefix + Language.MyLocalizedString(this, R.string.Interest_Rate), pSecondMortInterestRate + Language.MyLocalizedString(this, R.string._PT_) + (secondMortYears * 12) + Language.MyLocalizedString(this, R.string._HYterm), "-1", -1, false, "", "", 0);
            updateRecordAtIndex(kRecord_SecondMortYears, headerPrefix + Language.MyLocalizedString(this, R.string.Term), secondMortYears + " " + Language.MyLocalizedString(this, R.string.Years), "-1", -1, false, "", "", 0);
            
            basicMortgageSuffix = getString(R.string.__LBBasic_RB);
		}
		

		updateRecordAtIndex(kRecord_Totalpayment, Language.MyLocalizedString(this, R.string.Total_Repayment), "", roundToFormat.format(total_repayment), -1, false, "", "", 0);
		updateRecordAtIndex(kRecord_Totalinterestpaid, Language.MyLocalizedString(this, R.string.Total_Interest_Paid),"",roundToFormat.format(total_interest_paid), -1, false, "", "", 0);
		
		
	    String minIncome = "";
	    String incomeRatio = "";
	    double minIncomeCal = 0.0;
	    
	    // First-time buyers keep the actual rate and a 50% ratio; others are tested at the rate
	    // plus 3 points with a 60% ratio. Minimum income is the test payment divided by the ratio,
	    // so a test payment of 18,000 at 60% needs 30,000. The test uses only the basic loan,
	    // including any financed insurance.
	    if(pIsFirstTimeHomeBuyer) {
	    	incomeRatio = "50";
	    } else {
	    	interestRate = interestRate + 3;
	    	incomeRatio = "60";
	    }
	    
	    interest_factor = getInterestFactor(years, interestRate / 100 / 12);
	    loan_payment = loan_amount / interest_factor;
	    
	    minIncomeCal = loan_payment / (Double.parseDouble(incomeRatio) * 0.01);
	    minIncome = roundToFormat.format(minIncomeCal);
	    incomeRatio = roundToFormat.format(Double.parseDouble(incomeRatio)); 
	    // Both branches fill the same three rows and differ only in the header caption. getView
	    // and exportToText hide the test rate row for first-time buyers.
	    if (pIsFirstTimeHomeBuyer) {
	    	
	    	updateRecordAtIndex(kRecord_HeaderStresstest, Language.MyLocalizedString(this, R.string.Icome_ratio), "", "-1", -1, false, "", "", 1);
	        updateRecordAtIndex(kRecord_Stresstest_interestrate, Language.MyLocalizedString(this, R.string.Test_Interest_Rate) + " (" + pInterestRate + "%+3%)", amoutThreeDec.format(interestRate) + "%", "-1", -1, false, "", "", 1);
	        updateRecordAtIndex(kRecord_Stresstest_income, Language.MyLocalizedString(this, R.string.Minimum_Income) + basicMortgageSuffix, "", minIncome, -1, false, Language.MyLocalizedString(this, R.string.Monthly_payment_can_not_exceed_income) + incomeRatio + "%", "", 1);
	    } else {
	    	updateRecordAtIndex(kRecord_HeaderStresstest, Language.MyLocalizedString(this, R.string.Stress_Test), "", "-1", -1, false, "", "", 1);
	        updateRecordAtIndex(kRecord_Stresstest_interestrate, Language.MyLocalizedString(this, R.string.Test_Interest_Rate) + " (" + pInterestRate + "%+3%)", amoutThreeDec.format(interestRate) + "%", "-1", -1, false, "", "", 1);
	        updateRecordAtIndex(kRecord_Stresstest_income, Language.MyLocalizedString(this, R.string.Minimum_Income) + basicMortgageSuffix, "", minIncome, -1, false, Language.MyLocalizedString(this, R.string.Monthly_payment_can_not_exceed_income) + incomeRatio + "%", "", 1);
	    }
	    
	   
	    
		
		updateRecordAtIndex(kRecord_HeaderOther, Language.MyLocalizedString(this, R.string.Miscellaneous_Expenses), "", "-1", -1, false, "", "", 2);
		
		// Tickable fee rows carry a code string used to persist their tick. The mortgage deed
		// stamp is a flat 7,375, and the agency commission is 1% of price, or 50,000 on 5,000,000.
		// The mortgage insurance row is not tickable, so it is shown but not summed.
		updateRecordAtIndex(kRecord_Spagreement, Language.MyLocalizedString(this, R.string.S_ANP_Agreement), "", roundToFormat.format(getSPAgreement(price)), -1, true, "", "SPAGREEMENT", 2);
		updateRecordAtIndex(kRecord_Assignment, Language.MyLocalizedString(this, R.string.Assignment_ST), "", roundToFormat.format(getAssignment(price)), -1, true, "", "ASSIGNMENT", 2);
		updateRecordAtIndex(kRecord_Mortgagedeed, Language.MyLocalizedString(this, R.string.Mortgage_Deed_ST), "", roundToFormat.format(7375), -1, true, "", "MORTGAGEDEED", 2);
		updateRecordAtIndex(kRecord_Agencycommission, Language.MyLocalizedString(this, R.string.Agency_Commission), "", roundToFormat.format(price * 0.01), -1, true, "", "AGENCYCOMMISSION", 2);
		updateRecordAtIndex(kRecord_Mortgageinsurance, Language.MyLocalizedString(this, R.string.Mortgage_Insurance), "", roundToFormat.format(mortgage_insurance), -1, false, Language.MyLocalizedString(this, R.string._LBone_HYtime_payment_RB), "MORTGAGEINSURANCE", 2);
		updateRecordAtIndex(kRecord_Expensesremark, "", "", "-1", -1, false, Language.MyLocalizedString(this, R.string._STThe_exact_charges_to_be_determined_by_the_solicitors_DT), "", 2);		
		
		updateRecordAtIndex(kRecord_HeaderReg, Language.MyLocalizedString(this, R.string.Registration_Fee), "", "-1", -1, false, "", "", 3);
		updateRecordAtIndex(kRecord_Spreg, Language.MyLocalizedString(this, R.string.S_ANP_Reg), "", roundToFormat.format(210), -1, true, "", "SPREG", 3);
		// The title deed row is a range. dValueFrom 230 with value 450 shows as "$230 - $450",
		// while the total adds the upper value, 450.
		updateRecordAtIndex(kRecord_Grantdeed, Language.MyLocalizedString(this, R.string.Title_Deed), "", roundToFormat.format(450), 230, true, "", "GRANTDEED", 3);
		updateRecordAtIndex(kRecord_Regmortgagedeed, Language.MyLocalizedString(this, R.string.Mortgage_Deed), "", roundToFormat.format(210), -1, true, "", "REGMORTGAGEDEED", 3);
		updateRecordAtIndex(kRecord_Regfee, Language.MyLocalizedString(this, R.string.Reg_Fee), "", roundToFormat.format(300), -1, true, "", "REGFEE", 3);
		updateRecordAtIndex(kRecord_Landregister, Language.MyLocalizedString(this, R.string.Land_Register), "", roundToFormat.format(30), -1, true, "", "LANDREGISTER", 3);
		
		updateRecordAtIndex(kRecord_HeaderStampduty, Language.MyLocalizedString(this, R.string.Stamp_Duty_NO), "", "-1", -1, false, "", "", 4);
		// The first-property and non-residential rows both use getStampDuty; the
		// second-residential row uses a flat 15%.
		updateRecordAtIndex(kRecord_Stampduty, Language.MyLocalizedString(this, R.string.First_Property), "", roundToFormat.format(getStampDuty(price)), -1, true, "", "STAMPDUTY", 4);
		updateRecordAtIndex(kRecord_Stampdutydsd, Language.MyLocalizedString(this, R.string.Non_Res_Property), "", roundToFormat.format(getStampDuty(price)), -1, true, "", "STAMPDUTYDSD", 4);
		updateRecordAtIndex(kRecord_Stampdutydsd_New, Language.MyLocalizedString(this, R.string.Second_Res_Property), "", roundToFormat.format(getStampDutyDSD_New(price)), -1, true, "", "STAMPDUTYDSD_NEW", 4);
		updateRecordAtIndex(kRecord_Stampdutybsd, Language.MyLocalizedString(this, R.string.Buyer_SQs_Stamp_Duty_LBBSD_RB), "", roundToFormat.format(getStampDutyBSD(price)), -1, true, Language.MyLocalizedString(this, R.string._Not_HK_People), "STAMPDUTYBSD", 4);
	
		// Special stamp duty rows are not tickable and carry section index 6, so they are
		// displayed but not added to the total.
		updateRecordAtIndex(kRecord_HeaderSSD, Language.MyLocalizedString(this, R.string.Special_Stamp_Duty_LBSSD_RD_NO), "", "-1", -1, false, "", "", 6);
		updateRecordAtIndex(kRecord_Stampdutyssd6, Language.MyLocalizedString(this, R.string.Property_has_been_held_for_6_months_or_less), "", roundToFormat.format(getStampDutySSD6(price)), -1, false, "", "", 6);
		updateRecordAtIndex(kRecord_Stampdutyssd12, Language.MyLocalizedString(this, R.string.Property_has_been_held_for_more_than_6_months_but_for_12_months_or_less), "", roundToFormat.format(getStampDutySSD12(price)), -1, false, "", "", 6);
		updateRecordAtIndex(kRecord_Stampdutyssd36, Language.MyLocalizedString(this, R.string.Property_has_been_held_for_more_than_12_months_but_for_24_months_or_less), "", roundToFormat.format(getStampDutySSD36(price)), -1, false, "", "", 6);
		updateRecordAtIndex(kRecord_Stampdutyremark, "", "", "-1", -1, false, Language.MyLocalizedString(this, R.string._NOThe_exact_stamp_duty_to_be_determined_by_the_government_DT), "", 6);
		
		// The exchange-rate row has no caption or value. updateMortRecordAmount fills its remark
		// with the rate text only in yuan mode.
		updateRecordAtIndex(kRecord_Exrate, "", "", "-1", -1, false, "", "", 6);
		
		// Views and preferences are handled on the main thread. Amounts are formatted first. Ticks
		// are then either seeded with defaults on the first run (no Done flag) or restored from
		// the saved codes, and finally the total is shown.
		runOnUiThread(new Runnable() {
			public void run() {
				updateMortRecordAmount();
				if(checkSavedAmountCheckedDone() == false){
					resetSavedAmountChecked();
				} else {
					addSavedAmountChecked();
				}
				calTotalChecked();
			}
		});
	}
	
	/**
	 * Treats dLoan as a percentage of dPrice and applies the same payment formula. Price 5,000,000
	 * at 20% over 10 years at a zero rate gives 1,000,000 / 120, about 8,333. The amount here
	 * comes from the percentage, not from pSecondMortLoanAmount.
	 */
	public double calSecondMortMonthlyPayment(
			double dPrice,
			double dLoan,
			double dYears,
			double dInterestRate
	) {
		double monthlyPayment = 0.0;
	    
		double loan_amount = dPrice * (dLoan/100);
		double monthly_interestRate = dInterestRate / 100 / 12;
		double interest_factor = getInterestFactor(dYears, monthly_interestRate);
		monthlyPayment = loan_amount / interest_factor;
		
	    return monthlyPayment;
	}
	
	/**
	 * In yuan mode, each ticked value is converted and rounded to a whole unit before summing, so
	 * the total equals the sum of the displayed rows. For example, 210 and 30 at a rate of 0.9
	 * give 189 + 27 = 216. In HK dollar mode, the stored whole-number values are summed directly.
	 */
	public void calTotalChecked() {
		
		double total = 0;
		if(showCNY){
            double exrate = Double.parseDouble(pExrateCNY);
    		for(int i = 0; i < recordCount; i++) {
    			if (dChecked[i])
    				total = total + Double.parseDouble(roundToFormat.format(dValue[i] * exrate));
    		}
            initialTotal = amountCNYToFormat.format(total);
            initial_Expenses.setText(initialTotal);
        }else{
    		for(int i = 0; i < recordCount; i++) {
    			if (dChecked[i])
    				total = total + dValue[i];
    		}
    		initialTotal = amountToFormat.format(total);
    		initial_Expenses.setText(initialTotal);
        }
	}
	
	/**
	 * Rebinds one row in place by passing its current child view back to the adapter. A row
	 * scrolled off screen has no child, because getChildAt returns null, and picks up the new
	 * state when it is next bound.
	 */
	public void updateItemAtPosition(int position) {
	    // Get the current ListView
		ListView lv = (ListView) findViewById(R.id.list);
	    int start = lv.getFirstVisiblePosition();
	    View v = lv.getChildAt(position-start);
	    if(v != null) {
	        android.widget.ListAdapter a = lv.getAdapter();
	        a.getView(position, v, lv);
	    }
	}
	
	/**
	 * Rewrites the amount text of every row whose value is 0 or more, as a range when dValueFrom
	 * is also 0 or more. Rows with -1, or a negative computed value, keep the text set in
	 * calMortgage. Also refreshes the monthly total label and, in yuan mode, the exchange-rate
	 * remark, which needs pExrateCNY to parse.
	 */
	public void updateMortRecordAmount(){
		if(showCNY){
            double exrate = Double.parseDouble(pExrateCNY);
    		for(int i = 0; i < recordCount; i++) {
    			if (dValue[i] >= 0){
    				if(dValueFrom[i] >= 0){
    					dAmount[i] = amountCNYToFormat.format(dValueFrom[i] * exrate) + " - " + amountCNYToFormat.format(dValue[i] * exrate);
    				}else{
    					dAmount[i] = amountCNYToFormat.format(dValue[i] * exrate);
    				}
    			}
    		}
    		dRemark[kRecord_Exrate] = "HK$ 1 = " + Language.MyLocalizedString(this, R.string.CNY) + " ¥ " + pExrateCNY + " (" + pUpdateTimeCNY + ")";
        	totalMonthlyPayment.setText(amountCNYToFormat.format(dTotalMonthlyPayment * exrate));
        }else{
    		for(int i = 0; i < recordCount; i++) {
    			if (dValue[i] >= 0){
    				if(dValueFrom[i] >= 0){
    					dAmount[i] = amountToFormat.format(dValueFrom[i]) + " - " + amountToFormat.format(dValue[i]);
    				}else{
    					dAmount[i] = amountToFormat.format(dValue[i]);
    				}
    			}
    		}
    		dRemark[kRecord_Exrate] = "";
        	totalMonthlyPayment.setText(amountToFormat.format(dTotalMonthlyPayment));
        }
	}
	
	/**
	 * Stores one row's fields. dValueVal is a numeric string, such as a roundToFormat result or
	 * "-1", and is parsed here, so amounts are held as whole numbers.
	 */
	public void updateRecordAtIndex(
			int dIndex,
			String dCaptionVal,
			String dAmountVal,
			String dValueVal,
			double dValueFromVal,
			boolean dCanCheckedVal,
			String dRemarkVal,
			String dCodeVal,
			int dSectionindexVal
	) {
		dCaption[dIndex] = dCaptionVal;
		dAmount[dIndex] = dAmountVal;
		dValue[dIndex] = Double.parseDouble(dValueVal);
		dValueFrom[dIndex] = dValueFromVal;
		dCanChecked[dIndex] = dCanCheckedVal;
		dRemark[dIndex] = dRemarkVal;
		dCode[dIndex] = dCodeVal;
		dSectionindex[dIndex] = dSectionindexVal;
	}
	
	/**
	 * Chooses a rate table by price and loan-to-value. Above 6,000,000 it uses the new table;
	 * above 4,000,000 the new table only at 90% or more; otherwise the old table. Price 5,000,000
	 * with a loan of 4,600,000 (92%) over 25 years takes the new rate 0.0472, giving 217,120.
	 */
	public double getMortgageInsurance(
			double price,
			double loan_amount,
			int maxyrs
	) {
		double returnVal = 0;
	    if (price > 6000000){
	        returnVal = getNewMortgageInsurance(price,loan_amount, maxyrs);
	    }
	    else {
	        if(price>4000000){
	            if(loan_amount/price >= 0.9){
	                returnVal = getNewMortgageInsurance(price,loan_amount, maxyrs);
	            }
	            else{
	            	returnVal = getOldMortgageInsurance(price,loan_amount, maxyrs);
	            }
	        }
	        else{
	        	returnVal = getOldMortgageInsurance(price,loan_amount, maxyrs);
	        }
	    }
	    
	    return returnVal;
	}
	
	/**
	 * Banded by price: a flat 100 up to 2,000,000, then bands alternating between a base plus 10%
	 * of the excess and a flat percentage of the whole price, rounded up. At 2,200,000 it is 100 +
	 * 20,000 = 20,100; at 5,000,000 it is 3%, or 150,000. The formulas nearly meet at each
	 * boundary: 35,276 and 35,276.4 at 2,351,760. A NaN price fails every comparison and gives 0.
	 */
	public double getStampDuty(double price) {
		double stampDuty = 100;
		if (price <= 2000000) {
			stampDuty = 100;
		} else if (price > 2000000 && price <= 2351760) {
			stampDuty = 100 + (price - 2000000) * 0.1;
		} else if (price > 2351760 && price <= 3000000) {
			stampDuty = price * 0.015;
		} else if (price > 3000000 && price <= 3290320) {
			stampDuty = 45000 + (price - 3000000) * 0.1;
		} else if (price > 3290320 && price <= 4000000) {
			stampDuty = price * 0.0225;
		} else if (price > 4000000 && price <= 4428570) {
			stampDuty = 90000 + (price - 4000000) * 0.1;
		} else if (price > 4428570 && price <= 6000000) {
			stampDuty = price * 0.03;
		} else if (price > 6000000 && price <= 6720000) {
			stampDuty = 180000 + (price - 6000000) * 0.1;
		} else if (price > 6720000 && price <= 20000000) {
			stampDuty = price * 0.0375;
		} else if (price > 20000000 && price <= 21739120) {
			stampDuty = 750000 + (price - 20000000) * 0.1;
		} else if (price > 21739120) {
			stampDuty = price * 0.0425;
		} else {
			stampDuty = 0;
		}
		return Math.ceil(stampDuty);
	}
	
	/**
	 * Same band layout at higher rates: a flat 1.5% up to 2,000,000, then a base plus 20% of the
	 * excess alternating with flat rates up to 8.5%. 5,000,000 falls in the 6% band and gives
	 * 300,000.
	 */
	public double getStampDutyDSD(double price) {
		double dsd;
		if (price <= 2000000) {
			dsd = price * 1.5 / 100;
		} else if (price > 2000000 && price <= 2176470) {
			dsd = 30000 + (price - 2000000) * 20 / 100;
		} else if (price > 2176470 && price <= 3000000) {
			dsd = price * 3.0 / 100;
		} else if (price > 3000000 && price <= 3290330) {
			dsd = 90000 + (price - 3000000) * 20 / 100;
		} else if (price > 3290330 && price <= 4000000) {
			dsd = price * 4.5 / 100;
		} else if (price > 4000000 && price <= 4428580) {
			dsd = 180000 + (price - 4000000) * 20 / 100;
		} else if (price > 4428580 && price <= 6000000) {
			dsd = price * 6.0 / 100;
		} else if (price > 6000000 && price <= 6720000) {
			dsd = 360000 + (price - 6000000) * 20 / 100;
		} else if (price > 6720000 && price <= 20000000) {
			dsd = price * 7.5 / 100;
		} else if (price > 20000000 && price <= 21739130) {
			dsd = 1500000 + (price - 20000000) * 20 / 100;
		} else if (price > 21739130) {
			dsd = price * 8.5 / 100;
		} else {
			dsd = 0;
		}
		return Math.ceil(dsd);
	}
	
	/**
	 * Flat 15% of price, rounded up: 750,000 on 5,000,000. getStampDutyBSD below uses the same
	 * rate.
	 */
	public double getStampDutyDSD_New(double price) {
		return Math.ceil(price * 15.0 / 100.0);
	}
	
	public double getStampDutyBSD(double price) {
		return Math.ceil(price * 15.0 / 100.0);
	}
	
	/**
	 * Three flat rates on price, rounded up: 20%, 15% and 10% for the three holding-period rows.
	 * On 5,000,000 they give 1,000,000, 750,000 and 500,000.
	 */
	public double getStampDutySSD6(double price) {
		return Math.ceil(price * 20.0 / 100.0);
	}
	
	public double getStampDutySSD12(double price) {
		return Math.ceil(price * 15.0 / 100.0);
	}
	
	public double getStampDutySSD36(double price) {
		return Math.ceil(price * 10.0 / 100.0);
	}
	
	/**
	 * Reads the Done flag that resetSavedAmountChecked sets. False on first use means no tick
	 * slots have been written yet.
	 */
	public boolean checkSavedAmountCheckedDone() {
        boolean done = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(savedMortCalExDetailAmountCheckedPrefix + "Done", false);
        return done;
    }
	
	/**
	 * Ticks each row whose code appears in one of the 20 slots. Empty slots are skipped, which
	 * also stops rows with an empty code from matching. Codes not found in dCode are ignored, and
	 * this only sets ticks, never clears them.
	 */
	public void addSavedAmountChecked() {
		int i;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String code = "";

        for (i = 0; i < savedMortCalExDetailAmountCheckedMaxIndex; i++) {
            code = sharedPref.getString(savedMortCalExDetailAmountCheckedPrefix + i, "");
            if (code.length() > 0 && Arrays.asList(dCode).indexOf(code) >= 0) {
                dChecked[Arrays.asList(dCode).indexOf(code)] = true;
            }
        }
    }
	
	/**
	 * Clears all 20 slots and sets Done. It then ticks every tickable row except the
	 * non-residential, second-residential and buyer's stamp duty rows, storing their codes in
	 * consecutive slots from 0; the current rows fill slots 0 to 10. All edits are committed
	 * together by apply.
	 */
	public void resetSavedAmountChecked() {
        int i;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putBoolean(savedMortCalExDetailAmountCheckedPrefix + "Done", true);
        for (i = 0; i < savedMortCalExDetailAmountCheckedMaxIndex; i++) {
            editor.putString(savedMortCalExDetailAmountCheckedPrefix + i, "");
        }

        int itemIndex = 0;
        for (i = 0; i < recordCount; i++) {
        	if (i == kRecord_Stampdutydsd || i == kRecord_Stampdutybsd || i == kRecord_Stampdutydsd_New || i == kRecord_Mortgageinsurance) {
                dChecked[i] = false;
            } else if (dCanChecked[i]) {
                dChecked[i] = true;
                editor.putString(savedMortCalExDetailAmountCheckedPrefix + itemIndex, dCode[i]);
                itemIndex++;
            }
        }
        editor.apply();
    }

    /**
     * Keeps the slots in step with one row's tick, first searching for a slot that holds the code.
     * When the row is ticked and not yet stored, the code goes into the first empty slot; when it
     * is unticked, the found slot is blanked. Slots are not compacted, so gaps left by unticking
     * are reused later.
     */
    public void updateSavedAmountChecked(int position) {
        String code = dCode[position];
        int i;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();

        int itemIndex = -1;
        for (i = 0; i < savedMortCalExDetailAmountCheckedMaxIndex; i++) {
            if (sharedPref.getString(savedMortCalExDetailAmountCheckedPrefix + i, "").equals(code)) {
                itemIndex = i;
                break;
            }
        }

        if (dChecked[position]) {
            if (itemIndex == -1) {
                for (i = 0; i < savedMortCalExDetailAmountCheckedMaxIndex; i++) {
                    String item = sharedPref.getString(savedMortCalExDetailAmountCheckedPrefix + i, "");
                    if (item.length() == 0) {
                        itemIndex = i;
                        break;
                    }
                }

                editor.putString(savedMortCalExDetailAmountCheckedPrefix + itemIndex, code);

                editor.apply();
            }
        } else {
            if (itemIndex != -1) {
                editor.putString(savedMortCalExDetailAmountCheckedPrefix + itemIndex, "");
                editor.apply();
            }
        }
    }
	
	/**
	 * Stores the current showCNY under its single key and commits asynchronously with apply.
	 */
	public void saveShowCNY() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(savedMortCalExDetailShowCNYPrefix, showCNY);
        editor.apply();
	}
	
	/**
	 * Defaults to false, so HK dollars are shown until yuan is chosen.
	 */
	public boolean getShowCNY() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        boolean showCNY = sharedPref.getBoolean(savedMortCalExDetailShowCNYPrefix, false);
        return showCNY;
	}
	
	/**
	 * A banded fee added per 10,000 of price above each band's start: at 3,000,000 it is 10,000 +
	 * 200 × 50 = 20,000. Unlike the stamp duties it is not rounded. Prices below 250,000 give less
	 * than the 3,750 base, for example 3,250 at 200,000.
	 */
	public double getAssignment(double price) {
		double assignment;
		if(price <= 500000){
			assignment = 3750 + (price - 250000) / 10000 * 100;
		}else if(price > 500000 && price <= 1000000){
			assignment = 6250 + (price - 500000) / 10000 * 75;
		}else if(price > 1000000 && price <= 5000000){
			assignment = 10000 + (price - 1000000) / 10000 * 50;
		}else if(price > 5000000){
			assignment = 30000 + (price - 5000000) / 10000 * 25;
		}else{
			assignment = 0;
		}
		return assignment;
	}
	
	/**
	 * Sums the discount factors 1/(1+r)^k for k = 1 to 12×years, the present value of one unit
	 * paid monthly, so dividing a loan by it gives the level monthly payment. The int cast
	 * truncates fractional years. With r = 0 the sum is the month count (240 for 20 years). Zero
	 * years give 0, which makes the caller's division infinite.
	 */
	public double getInterestFactor(double dYears, double dMonthlyInterestRate) {
	    double dMonthlyInterestRateA = dMonthlyInterestRate + 1;
	    int iYears = (int) dYears;
	    double dFactorSum = 0;
	    double dFactorDiv = dMonthlyInterestRateA;
	    
	    for (int i = 0; i < (iYears * 12); i++) {
	    	dFactorSum = dFactorSum +  (1 / dFactorDiv);
	        dFactorDiv = dFactorDiv * dMonthlyInterestRateA;
	    }
	    return dFactorSum;
	}
	
	/**
	 * The premium is the loan times a rate chosen by term band (up to 10, 11-15, 16-20, 21-25 and
	 * 26-30 years) and loan-to-value band (over 60-80%, over 80-85%, over 85%). At 60% or less, or
	 * for terms over 30 years, it returns 0. The ratio is taken before a loanAmt below 1 is set to
	 * 0.
	 */
	public double getNewMortgageInsurance(double price, double loanAmt, int mortYears) {
	    double mortgageInsurance=0;
	    double percentageLTV = loanAmt / price;
	    if(loanAmt < 1){
	        loanAmt = 0;
	    }
	    if (percentageLTV > 0.6){
	        if (mortYears <= 10){
	            if (percentageLTV > 0.6 && percentageLTV <= 0.8){
	            	mortgageInsurance = loanAmt * 0.0132;
	            }
	            else if(percentageLTV > 0.8 && percentageLTV <= 0.85){
	            	mortgageInsurance = loanAmt * 0.0207;
	            }
	            else if(percentageLTV > 0.85){
	            	mortgageInsurance = loanAmt * 0.0299;
	            }
	           
	        }
	        else if(mortYears >= 11  && mortYears <= 15) {
	            if(percentageLTV > 0.6 && percentageLTV <= 0.8){
	            	mortgageInsurance = loanAmt * 0.0173;
	            }
	            else if (percentageLTV > 0.8 && percentageLTV <= 0.85){
	            	mortgageInsurance = loanAmt * 0.0262;
	            }
	            else if (percentageLTV > 0.85){
	                mortgageInsurance = loanAmt * 0.0366;
	            }
	        } else if (mortYears >= 16  && mortYears <= 20) {
	            if(percentageLTV > 0.6 && percentageLTV <= 0.8) {
	                mortgageInsurance = loanAmt * 0.0213;
	            } else if (percentageLTV > 0.8 && percentageLTV <= 0.85) {
	                mortgageInsurance = loanAmt * 0.0308;
	            } else if (percentageLTV > 0.85) {
	                mortgageInsurance = loanAmt * 0.0431;
	            }
	        } else if (mortYears >= 21  && mortYears <= 25) {
	            if (percentageLTV > 0.6 && percentageLTV <= 0.8) {
	                mortgageInsurance = loanAmt * 0.0230;
	            } else if (percentageLTV > 0.8 && percentageLTV <= 0.85)  {
	                mortgageInsurance = loanAmt * 0.0339;
	            } else if (percentageLTV > 0.85) {
	                mortgageInsurance = loanAmt * 0.0472;
	            }
	        } else if (mortYears >= 26  && mortYears <= 30) {
	            if(percentageLTV > 0.6 && percentageLTV <= 0.8){
	            	mortgageInsurance = loanAmt * 0.0247;
	            } else if (percentageLTV > 0.8 && percentageLTV <= 0.85) {
	            	mortgageInsurance = loanAmt * 0.0351;
	            } else if (percentageLTV > 0.85) {
	            	mortgageInsurance = loanAmt * 0.0500;
	            }
	        }
	        
	    }
	    return mortgageInsurance;
	}
	
	/**
	 * Same band structure with lower rates, for example 0.0410 instead of 0.0472 for 21-25 years
	 * above 85%.
	 */
	public double getOldMortgageInsurance(double price, double loanAmt, int mortYears) {
	    
	    double mortgageInsurance = 0;

	    double percentageLTV = loanAmt / price;
	    
	    
	    if(loanAmt < 1){
	        loanAmt = 0;
	    }
	    if (percentageLTV > 0.6){
	        if (mortYears <= 10){
	            if (percentageLTV > 0.6 && percentageLTV <= 0.8){
	            	mortgageInsurance = loanAmt * 0.0115;
	            }
	            else if(percentageLTV > 0.8 && percentageLTV <= 0.85){
	            	mortgageInsurance = loanAmt * 0.0180;
	            }
	            else if(percentageLTV > 0.85){
	            	mortgageInsurance = loanAmt * 0.0260;
	            }
	           
	        }
	        else if(mortYears >= 11  && mortYears <= 15){
	            if(percentageLTV > 0.6 && percentageLTV <= 0.8){
	            	mortgageInsurance = loanAmt * 0.0150;
	            }
	            else if (percentageLTV > 0.8 && percentageLTV <= 0.85){
	            	mortgageInsurance = loanAmt * 0.0228;
	            }
	            else if (percentageLTV > 0.85){
	            	mortgageInsurance = loanAmt * 0.0318;
	            }
	        }
	        else if(mortYears >= 16  && mortYears <= 20){
	            if(percentageLTV > 0.6 && percentageLTV <= 0.8){
	            	mortgageInsurance = loanAmt * 0.0185;
	            }
	            else if (percentageLTV > 0.8 && percentageLTV <= 0.85){
	            	mortgageInsurance = loanAmt * 0.0268;
	            }
	            else if (percentageLTV > 0.85){
	            	mortgageInsurance = loanAmt * 0.0375;
	            }
	        }
	        else if(mortYears >= 21  && mortYears <= 25){
	            if(percentageLTV > 0.6 && percentageLTV <= 0.8){
	            	mortgageInsurance = loanAmt * 0.0200;
	            }
	            else if (percentageLTV > 0.8 && percentageLTV <= 0.85){
	            	mortgageInsurance = loanAmt * 0.0295;
	            }
	            else if (percentageLTV > 0.85){
	            	mortgageInsurance = loanAmt * 0.0410;

	            }
	        }
	        else if(mortYears >= 26  && mortYears <= 30){
	            if(percentageLTV > 0.6 && percentageLTV <= 0.8){
	            	mortgageInsurance = loanAmt * 0.0215;
	            }
	            else if (percentageLTV > 0.8 && percentageLTV <= 0.85){
	            	mortgageInsurance = loanAmt * 0.0305;
	            }
	            else if (percentageLTV > 0.85){
	            	mortgageInsurance = loanAmt * 0.0435;
	            }
	        }
	        
	    }
	    
	    return mortgageInsurance;
	}
	
	/**
	 * A flat fee stepping up with price bands, from 1,250 at 500,000 or less to 3,000 above
	 * 10,000,000. A NaN price matches no band and gives 0.
	 */
	public double getSPAgreement(double price){
		double SPAgreement = 0;
		if (price <= 500000) {
			SPAgreement = 1250;
		} else if (price > 500000 && price <= 1000000) {
			SPAgreement = 1500;
		} else if (price > 1000000 && price <= 2000000) {
			SPAgreement = 1750;
		} else if (price > 2000000 && price <= 5000000) {
			SPAgreement = 2000;
		} else if (price > 5000000 && price <= 10000000) {
			SPAgreement = 2500;
		} else if (price > 10000000) {
			SPAgreement = 3000;
		}
		return SPAgreement;
	}
	
	/**
	 * Exposes recordCount items, one per record. isEnabled limits taps to tickable rows.
	 */
	class ListAdapter extends BaseAdapter { 
		
		public boolean isEnabled(int position) { 
			return dCanChecked[position]; 
		}
		
		public int getCount() { 
			return recordCount; 
		}
		public Object getItem(int position) { 
			return dCaption[position]; 
		}
		public long getItemId(int position) { 
			return position; 
		}    
		
		/**
		 * Views are recycled, so every branch sets each visibility, size, colour and checked state
		 * explicitly; leaving one out would carry another row's state over. Header rows show only
		 * the header bar. Other rows show caption, remark, amount and, for tickable rows, a
		 * checkbox reflecting dChecked.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) { 
				convertView = getLayoutInflater().inflate(R.layout.mortcalexdetailitem, null);
				viewHolder = new ViewHolder();
				viewHolder.viewItem = convertView.findViewById(R.id.layoutItem);
				viewHolder.viewItemIn = convertView.findViewById(R.id.layoutItemIn);
				
				viewHolder.viewHeader = convertView.findViewById(R.id.tableRowHeader);
				viewHolder.textHeader = (TextView) convertView.findViewById(R.id.textHeader);
				
				viewHolder.viewRecord = convertView.findViewById(R.id.tableRowRecord);
				viewHolder.textCaption = (TextView) convertView.findViewById(R.id.textCaption);
				viewHolder.textAmount = (TextView) convertView.findViewById(R.id.textAmount);
				viewHolder.textRemark = (TextView) convertView.findViewById(R.id.textRemark);
				viewHolder.checkboxSelected = (CheckBox) convertView.findViewById(R.id.checkboxSelected);
                convertView.setTag(viewHolder); 
			} else { 
                viewHolder = (ViewHolder)convertView.getTag();
            }
			
			int section = sectionInPosition(position);
			
			if(isSectionHeader(section, position)){
				if(dCaption[position].length() > 0){
					setHeader(viewHolder.textHeader, dCaption[position], "");
					viewHolder.viewHeader.setVisibility(View.VISIBLE);
				}else {
					viewHolder.viewHeader.setVisibility(View.GONE);
				}
				viewHolder.viewRecord.setVisibility(View.GONE);
			}else{
				if(dCaption[position].length() > 0){
					setCaption(viewHolder.textCaption, dCaption[position], ""); 
					viewHolder.textCaption.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
					viewHolder.textCaption.setTypeface(null, Typeface.NORMAL);
					viewHolder.textCaption.setVisibility(View.VISIBLE);
				}else {
					viewHolder.textCaption.setVisibility(View.GONE);
				}
				
				if(dRemark[position].length() > 0){
					setRemark(viewHolder.textRemark, dRemark[position], ""); 
					viewHolder.textRemark.setVisibility(View.VISIBLE);
				}else {
					viewHolder.textRemark.setVisibility(View.GONE);
				}
				
				if(dAmount[position].length() > 0){
					setAmount(viewHolder.textAmount, dAmount[position], ""); 
					viewHolder.textAmount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
					viewHolder.textAmount.setTextColor(Color.BLACK);
					viewHolder.textAmount.setTypeface(null, Typeface.NORMAL);
					viewHolder.textAmount.setVisibility(View.VISIBLE);
				}else {
					viewHolder.textAmount.setVisibility(View.INVISIBLE);
				}
				if (dCanChecked[position]) {
					viewHolder.checkboxSelected.setVisibility(View.VISIBLE);
	                viewHolder.checkboxSelected.setChecked(dChecked[position]);
	            } else {
	            	viewHolder.checkboxSelected.setVisibility(View.INVISIBLE);
	            }
				viewHolder.viewHeader.setVisibility(View.GONE);
				viewHolder.viewRecord.setVisibility(View.VISIBLE);
			}
			
			// Highlight
			if(pHasSecondMort){
				if(position == kRecord_SubHeaderBasicMortgage || position == kRecord_SubHeaderSecondMortgage){
					viewHolder.textCaption.setTextColor(Color.rgb(150, 150, 150));
				}else{
					viewHolder.textCaption.setTextColor(Color.BLACK);
				}
				
				if(position == kRecord_Monthlypayment || position == kRecord_SecondMortMonthlyPayment){
					viewHolder.viewItem.setBackgroundColor(getResources().getColor(R.color.mortCalExDetailHighLightColor));
				}else{
					viewHolder.viewItem.setBackgroundColor(Color.WHITE);
				}
			}else{
				if(position == kRecord_Monthlypayment){
					viewHolder.viewItem.setBackgroundColor(getResources().getColor(R.color.mortCalExDetailHighLightColor));
				}else{
					viewHolder.viewItem.setBackgroundColor(Color.WHITE);
				}
			}
			
			// Hides rows that do not apply, matching the skips in exportToText. The row keeps its
			// list position, with only its outer item view left.
			if(pIsCancleInsurance && (position == kRecord_MonthlyInsurance || position == kRecord_LoanMonthlypayment || position == kRecord_Mortgageinsurance)){
				viewHolder.viewRecord.setVisibility(View.GONE);
			} else if(pIsFirstTimeHomeBuyer && position == kRecord_Stresstest_interestrate){
				viewHolder.viewRecord.setVisibility(View.GONE);
			}
			
			return convertView; 
		}
	}
	
	/**
	 * Holds the child views found once per inflated item and attached with setTag, so rebinding
	 * does not search the layout again.
	 */
	public static class ViewHolder {
		View viewItem;
		View viewItemIn;
		View viewHeader;
		TextView textHeader;
		View viewRecord;
		
		TextView textCaption;
		TextView textAmount;
		TextView textRemark;
		CheckBox checkboxSelected;
	}
}
