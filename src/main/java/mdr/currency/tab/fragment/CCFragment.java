/*
 * Currency converter screen with "from" and "to" spinners, an amount field and result texts.
 * Touching a spinner opens the AutoComplete search instead of its dropdown, and onActivityResult
 * selects the chosen unit. convertCurrencies builds a two-pair query from the selection.
 * getCurrencies checks connectivity and runs loadData on a new thread, which fetches quotes into
 * currResp and posts displayResult to the UI thread to fill the texts. The fields currString,
 * unit, frmSymbl, toSymbl and currResp carry state between these steps, so each conversion
 * overwrites the previous one.
 */
package mdr.currency.tab.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;

import mdr.commons.ad.StaticData;
import mdr.currencycommons.AutoComplete;
import mdr.currencycommons.CurrencyJSONResponse;
import mdr.currencycommons.CurrencyQuote;
import mdr.currencycommons.CurrencyUnit;
import mdr.currencycommons.CurrencyUnitUtil;
import mdr.currencycommons.SpinnerAdapter;
import mdr.currencycommons.Util;
import mdr.stocks.commons.tab.R;
import mdr.util.HTTPUtil;

public class CCFragment extends BaseFragment{

	private AlertDialog dialog;
	private TextView chrtBtn;
	private CurrencyJSONResponse currResp;
	/**
	 * The list is static and shared by all instances, and it is replaced on every
	 * onActivityCreated.
	 */
	public static ArrayList<CurrencyUnit> units;
	private String currString = null, frmSymbl = null, toSymbl = null;
	Spinner fromSpinner = null, toSpinner = null;
	SpinnerAdapter frmAdapter = null, toAdapter = null;
	CurrencyQuote primaryCurrencyQt  = null, inversCurrencyQt = null;
	
	/**
	 * Amount as typed; it is reset to "1" at the start of each conversion.
	 */
	String unit = "1";
	EditText unitText;
	
	public CCFragment(){
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.ctab_cc_f,container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		View v = getView();
		if (v != null) {
			fromSpinner = (Spinner)v.findViewById(R.id.cc_spinnerFrm);
			toSpinner = (Spinner)v.findViewById(R.id.cc_spinnerTo);
			unitText = (EditText)v.findViewById(R.id.cc_unit);

			unitText.clearFocus();
			
			CurrencyUnitUtil currencyUtil = CurrencyUnitUtil.getInstance(getActivity());
			units = currencyUtil.getCurrUnits();
			// Both adapters wrap the same list, so a position means the same unit in either
			// spinner, which inverse relies on when swapping positions.
			frmAdapter = new SpinnerAdapter(getActivity(), R.layout.ctab_cc_add_row, units);
			toAdapter = new SpinnerAdapter(getActivity(), R.layout.ctab_cc_add_row, units);
			fromSpinner.setAdapter(frmAdapter);
			toSpinner.setAdapter(toAdapter);
			
			
			// Returning true consumes every touch, so the spinner never opens its own dropdown.
			// Request code 1 marks "from" and 2 marks "to", and onActivityResult reads these codes
			// back.
			View.OnTouchListener frmTouchListener = new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
				    if (event.getAction() == MotionEvent.ACTION_DOWN) {
				        gotoSearch(1);
				    }
				    return true;
				}
			};
			View.OnTouchListener toTouchListener = new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
				    if (event.getAction() == MotionEvent.ACTION_DOWN) {
				        gotoSearch(2);
				    }
				    return true;
				}
			};
			fromSpinner.setOnTouchListener(frmTouchListener);
			toSpinner.setOnTouchListener(toTouchListener);
		
			// The default pair is EUR to USD, looked up with CurrencyUnit instances built from the
			// code alone.
			String frmCurr = "EUR";
			String toCurr = "USD";
			int frmPos = frmAdapter.getPosition(new CurrencyUnit(frmCurr, ""));
			int toPos = toAdapter.getPosition(new CurrencyUnit(toCurr, ""));
			fromSpinner.setSelection(frmPos);
			toSpinner.setSelection(toPos);
		
			Button btn = (Button)v.findViewById(R.id.cc_btn);
			btn.setOnClickListener(new View.OnClickListener(){
	
				@Override
				public void onClick(View v) {
					convertCurrencies();
				}
			});
			chrtBtn = (TextView)v.findViewById(R.id.cc_chartBtn);
			
			if(chrtBtn !=null){
				// The chart button is hidden in dual pane because displayResult shows the details
				// there automatically.
				if(mDualPane){
					chrtBtn.setVisibility(View.GONE);
				}else{
					chrtBtn.setVisibility(View.VISIBLE);
				}
				chrtBtn.setOnClickListener(new View.OnClickListener(){
	
					@Override
					public void onClick(View v) {
						// primaryCurrencyQt is null until the first result arrives, so a tap
						// before that does nothing.
						if(primaryCurrencyQt!=null){
							showDetails(primaryCurrencyQt);
						}
					}
				});
			}
			
			// Converts the default pair as soon as the screen is set up.
			convertCurrencies();
		}
	}

	private void convertCurrencies(){
		// Clearing currString means that if either spinner has no selection, getCurrencies sees
		// null and fetches nothing.
		currString = null;
		unit = "1";
		
		Editable editable =  unitText.getText();
		// A blank or whitespace-only amount keeps "1"; any other amount is used untrimmed.
		if(editable!=null && editable.toString()!=null && !"".equals(editable.toString().trim())){
			unit = editable.toString();
		}
		CurrencyUnit frm = (CurrencyUnit)fromSpinner.getSelectedItem();
		CurrencyUnit to = (CurrencyUnit)toSpinner.getSelectedItem();
		
		if(frm!=null && to!=null){
			frmSymbl = frm.getSymbol();
			toSymbl = to.getSymbol();
			// For EUR and USD this gives 'EURUSD=X','USDEUR=X', the direct pair first and then the
			// inverse. displayResult reads them back as quote 0 and quote 1.
			currString = "'"+frmSymbl+toSymbl+"=X','"+toSymbl+frmSymbl+"=X'";
		}
		getCurrencies();
	}

	@Override
	public void refresh(){
		convertCurrencies();
	}
	@Override
	public void inverse(){
		// Swaps the two selections by position and converts again.
		int frmPos = fromSpinner.getSelectedItemPosition();
		int toPos = toSpinner.getSelectedItemPosition();
		
		fromSpinner.setSelection(toPos);
		toSpinner.setSelection(frmPos);
		
		convertCurrencies();
	}
	
	private void getCurrencies() {
		// The dialog is shown before the checks. On the early-exit branch it is closed at once; on
		// the fetch path displayResult closes it.
		showProcessDialog();
		
		boolean isOnline = HTTPUtil.isOnline(getActivity());
		// Nothing is fetched without a query or a connection. Only the offline case shows an error
		// dialog, whose Retry button calls this method again.
		if (currString == null || currString.trim().length() == 0 || !isOnline) {
			stopProcessDialog();
			if (!isOnline) {
				dialog = mdr.stock.commons.Util.getErrorDialog(getString(R.string.dialog_conn_error),getActivity());
				dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Retry",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								getCurrencies();
							}
						});
				dialog.show();
			}
		}else{

			if (loadData != null) {
				// loadData runs off the UI thread and hands its result back through the currResp
				// field.
				new Thread(null, loadData, "").start();
			}
		}
	}
	
	Runnable displayResult = new Runnable(){
		@Override
        public void run() {
			// With no response or no quote list nothing is updated, but the dialog is still
			// stopped at the end.
			if (currResp == null || currResp.getQuotes() == null ){
				
			}else{
				ArrayList<CurrencyQuote> quotes = currResp.getQuotes();
				if (quotes.size()  > 0) {
					primaryCurrencyQt = quotes.get(0);
					// When only one quote comes back, the inverse line reuses the primary quote's
					// price.
					if(quotes.size() > 1){
						inversCurrencyQt = quotes.get(1);
					}else{
						inversCurrencyQt = primaryCurrencyQt;
					}

					String lastTradePriceONLY = null, lastTradePriceONLYInverse = null, result = null;

					if(primaryCurrencyQt!=null && inversCurrencyQt!=null){
						lastTradePriceONLY = primaryCurrencyQt.getLastTradePriceOnly();
						lastTradePriceONLYInverse = inversCurrencyQt.getLastTradePriceOnly();					
						// With unit "10", EUR and USD, the main line reads "10 EUR = " followed by
						// the computed result and " USD".
						result = Util.getCCResult(unit,lastTradePriceONLY);

						String cResultMain = unit+" "+frmSymbl+" = "+result +" "+ toSymbl;
						String cResultFrm = "1 "+frmSymbl+" = "+lastTradePriceONLY +" "+ toSymbl;
						String cResultTo = "1 "+toSymbl+" = "+lastTradePriceONLYInverse +" "+ frmSymbl;
						
						View v  = getView();
						if(v!=null){
							TextView cc_resultMain = (TextView) v.findViewById(R.id.cc_resultMain);
							TextView cc_resultFrmshrtTxt = (TextView)v.findViewById(R.id.cc_resultFrmshrtTxt);
							TextView cc_resultToshrtTxt = (TextView)v.findViewById(R.id.cc_resultToshrtTxt);
						
							if(cc_resultMain!=null){
								cc_resultMain.setText(cResultMain);
							}
							if(cc_resultFrmshrtTxt!=null){
								cc_resultFrmshrtTxt.setText(cResultFrm);
							}
							if(cResultTo !=null){
								cc_resultToshrtTxt.setText(cResultTo);
							}
						
						
							if(mDualPane){
								showDetails(primaryCurrencyQt);
							}
						}
					}
				}
			} 
			stopProcessDialog(); 
		}
	};
	
	Runnable loadData = new Runnable() {
        public void run() {
        	// Runs on the background thread. If the fragment is detached when the fetch ends,
        	// displayResult is not posted.
        	currResp = Util.getCurrencyDataFromWeb(currString, null);
            if (displayResult != null) {
            	if(getActivity()!=null){
            		getActivity().runOnUiThread(displayResult);
            	}
            }
        }
	};
	
	private void gotoSearch(int code){
		// Request code 2 gets the "To" hint; any other code gets the "From" hint.
		String message = code == 2?"Search To Currency":"Search From Currency";
		Intent intent = new Intent(getActivity(), AutoComplete.class);
		intent.putExtra("search_hint", message);
    	startActivityForResult(intent, code);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Activity act = getActivity();
		// Only RESULT_OK changes a selection: request code 1 sets the "from" spinner and any other
		// code sets "to". No conversion runs here, so the results update on the next button press,
		// refresh or inverse.
		switch (resultCode) {
			case Activity.RESULT_OK:
				String currCode = data.getStringExtra("code");
				CurrencyUnit currUnit = new CurrencyUnit(currCode,"");
				if(requestCode ==1){
					int frmPos = frmAdapter.getPosition(currUnit);
					fromSpinner.setSelection(frmPos);
				}else{
					int toPos = toAdapter.getPosition(currUnit);
					toSpinner.setSelection(toPos);
				}
				
				break;
			case Activity.RESULT_CANCELED:
			default:
				break;
		}
	}
	
	@Override
	public void onDestroy() {
		// Dismisses the progress and Retry dialogs so they do not outlive the fragment; a result
		// that arrives later is not posted.
		stopProcessDialog();
		if(dialog!=null && dialog.isShowing()){
			dialog.dismiss();
		}
		super.onDestroy();
	}
	
	public void onStart() {
		super.onStart();
		// A screen view is sent on every start while isEEA returns false.
		if(!StaticData.isEEA()){
	    	tracker = EasyTracker.getInstance(getActivity());
	    	if (tracker != null) {
	    		tracker.set("&cd", "Converter Screen");
	    		tracker.send(MapBuilder.createAppView().build());
	    	}
		}
	}
}
