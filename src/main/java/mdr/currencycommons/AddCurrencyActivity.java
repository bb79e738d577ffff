/*
 * Fills both spinners with the full currency list. On Add, the two chosen codes become the
 * caller's result unless they match, in which case the screen stays open.
 */
package mdr.currencycommons;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;

import mdr.stocks.commons.tab.R;

/**
 * Picks a from and a to currency. Add returns RESULT_OK with "add_str" (e.g. "EURUSD=X"),
 * "frmSymbl" and "toSymbl"; the same currency twice only shows a toast.
 */
public class AddCurrencyActivity extends Activity {

	private Spinner fromSpinner, toSpinner;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.currency_add);
		ArrayList<CurrencyUnit> units = CurrencyUnitUtil.getInstance(this).getCurrUnits();
		fromSpinner = (Spinner) findViewById(R.id.ca_from);
		toSpinner = (Spinner) findViewById(R.id.ca_to);
		fromSpinner.setAdapter(new SpinnerAdapter(this, R.layout.ctab_cc_add_row, units));
		toSpinner.setAdapter(new SpinnerAdapter(this, R.layout.ctab_cc_add_row, units));
		findViewById(R.id.ca_add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				add();
			}
		});
	}

	private void add() {
		String frm = ((CurrencyUnit) fromSpinner.getSelectedItem()).getSymbol();
		String to = ((CurrencyUnit) toSpinner.getSelectedItem()).getSymbol();
		// Codes are compared, not units, so picking the same currency in both spinners stops here
		// without a result.
		if (frm.equals(to)) {
			Toast.makeText(this, R.string.toast_same_currency, Toast.LENGTH_SHORT).show();
			return;
		}
		Intent data = new Intent();
		// From EUR and USD this builds "EURUSD=X", the pair symbol with its suffix.
		data.putExtra("add_str", frm + to + "=X");
		data.putExtra("frmSymbl", frm);
		data.putExtra("toSymbl", to);
		setResult(RESULT_OK, data);
		finish();
	}
}
