/*
 * Loads the currency list once and shows all of it. Each edit of the search field narrows the
 * shown rows, and a tap returns the code of the row as it is shown at that moment.
 */
package mdr.currencycommons;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Locale;

import mdr.stocks.commons.tab.R;

/**
 * Currency search: the currencies whose code or name holds the typed text. A tapped row returns
 * RESULT_OK with extra "code". Extra "search_hint" is shown as the field's hint.
 */
public class AutoComplete extends Activity {

	private ArrayList<CurrencyUnit> units;
	private SpinnerAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.currency_search);
		units = CurrencyUnitUtil.getInstance(this).getCurrUnits();
		// The adapter gets its own copy because showMatches clears it. units stays whole, so each
		// search filters from the full list.
		adapter = new SpinnerAdapter(this, R.layout.ctab_hc_add_row, new ArrayList<CurrencyUnit>(units));
		ListView list = (ListView) findViewById(R.id.cs_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent data = new Intent();
				// position indexes the filtered rows, so the tapped currency comes from the
				// adapter, not from units.
				data.putExtra("code", adapter.getItem(position).getSymbol());
				setResult(RESULT_OK, data);
				finish();
			}
		});

		EditText search = (EditText) findViewById(R.id.cs_search);
		String hint = getIntent().getStringExtra("search_hint");
		if (hint != null)
			search.setHint(hint);
		search.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				showMatches(s.toString());
			}
		});
	}

	private void showMatches(String text) {
		// A blank field matches every currency, since each string contains "". Lowercasing in the
		// US locale makes "usd" match "USD" whatever the device language.
		String query = text.trim().toLowerCase(Locale.US);
		adapter.clear();
		for (CurrencyUnit unit : units) {
			if (unit.getSymbol().toLowerCase(Locale.US).contains(query)
					|| unit.getName().toLowerCase(Locale.US).contains(query))
				adapter.add(unit);
		}
	}
}
