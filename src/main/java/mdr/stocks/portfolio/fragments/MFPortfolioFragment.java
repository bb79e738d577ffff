/*
 * Keeps a map of fund symbols to unit counts, shows one list row per holding valued at units times
 * the fetched last price, and shows the sum of the valued rows. onActivityCreated loads the map
 * from the default shared preferences, wires the views and calls refresh. refresh first redraws
 * all rows without prices, then starts a PortfolioTask whose quotes come back into show. The add
 * and remove dialogs change the map, call storeState and then refresh, so the stored string and
 * the shown list stay in step. The views and adapter are set in onActivityCreated, so refresh and
 * show need it to have run first.
 */
package mdr.stocks.portfolio.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import mdr.stock.commons.R;
import mdr.stock.commons.StockJSONResponse;
import mdr.stock.commons.StockQuote;
import mdr.stock.commons.Util;

/**
 * A fund portfolio: the funds held with their units, each valued at units x last price. The
 * holdings are kept in the default preferences as "SYMBOL:units,SYMBOL:units".
 */
public class MFPortfolioFragment extends Fragment {

	/**
	 * Preference key of the stored holdings string, for example "VFIAX:12.5,FXAIX:3".
	 */
	static final String PREF_KEY_HOLDINGS = "pref_key_mf_holdings";

	/**
	 * Symbol to units as a plain decimal string. Insertion order is kept, so the list, the remove
	 * dialog and the stored string all follow the order in which funds were first added; adding to
	 * a held fund leaves it in place.
	 */
	private final LinkedHashMap<String, String> holdings = new LinkedHashMap<String, String>();
	/**
	 * Backing list of the adapter, cleared and refilled in place by show and then announced with
	 * notifyDataSetChanged.
	 */
	private final ArrayList<Map<String, String>> rows = new ArrayList<Map<String, String>>();
	private SimpleAdapter adapter;
	private TextView totalTxt;
	private View progress;
	/**
	 * The latest quote load; a new refresh cancels the previous one so an older result cannot
	 * overwrite a newer one.
	 */
	private PortfolioTask task;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.mf_portfolio_f, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// An empty or missing value splits into one empty entry with no colon, so nothing is
		// added.
		String stored = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(PREF_KEY_HOLDINGS, "");
		for (String entry : stored.split(",")) {
			// The last colon splits symbol from units, so "AB:C:5" gives symbol "AB:C" and units
			// "5"; an entry starting with a colon or holding none is skipped.
			int sep = entry.lastIndexOf(':');
			if (sep > 0)
				holdings.put(entry.substring(0, sep), entry.substring(sep + 1));
		}
		totalTxt = (TextView) getView().findViewById(R.id.portfolio_total);
		progress = getView().findViewById(R.id.portfolio_progress);
		adapter = new SimpleAdapter(getActivity(), rows, android.R.layout.simple_list_item_2, new String[] { "title", "detail" },
				new int[] { android.R.id.text1, android.R.id.text2 });
		ListView list = (ListView) getView().findViewById(R.id.portfolio_list);
		list.setEmptyView(getView().findViewById(R.id.portfolio_empty));
		list.setAdapter(adapter);
		refresh();
	}

	public void refresh() {
		// Redraws right away with no quotes: every row shows only its units and the total reads
		// 0.00 until the load returns.
		show(null);
		if (holdings.isEmpty())
			return;
		if (!Util.isOnline(getActivity())) {
			Util.showErrorDialog(getString(R.string.dialog_conn_error), getActivity());
			return;
		}
		StringBuilder symbols = new StringBuilder();
		// Builds a quoted, comma-separated list, for example 'VFIAX','FXAIX'.
		for (String symbol : holdings.keySet())
			symbols.append(symbols.length() > 0 ? "," : "").append('\'').append(symbol).append('\'');
		if (task != null)
			task.cancel(true);
		task = new PortfolioTask();
		task.execute(symbols.toString());
	}

	public void add() {
		LinearLayout form = new LinearLayout(getActivity());
		form.setOrientation(LinearLayout.VERTICAL);
		final EditText symbolTxt = new EditText(getActivity());
		symbolTxt.setHint(R.string.portfolio_symbol_hint);
		symbolTxt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
		final EditText unitsTxt = new EditText(getActivity());
		unitsTxt.setHint(R.string.portfolio_units_hint);
		unitsTxt.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		form.addView(symbolTxt);
		form.addView(unitsTxt);
		new AlertDialog.Builder(getActivity()).setTitle(R.string.portfolio_add_title).setView(form)
				.setPositiveButton(R.string.portfolio_add, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						addHolding(symbolTxt.getText().toString(), unitsTxt.getText().toString());
					}
				}).setNegativeButton("Cancel", null).show();
	}

	/** Units of a fund already held are added to. */
	private void addHolding(String symbol, String units) {
		// Symbols are trimmed and upper-cased, so " vfiax" and "VFIAX" are the same holding.
		symbol = symbol.trim().toUpperCase(Locale.US);
		BigDecimal amount;
		try {
			// Units that do not parse become zero and are rejected by the check below.
			amount = new BigDecimal(units.trim());
		} catch (NumberFormatException e) {
			amount = BigDecimal.ZERO;
		}
		// A comma would split the stored string into a false extra entry, so such symbols are
		// refused, as are empty symbols and zero or negative units.
		if (symbol.length() == 0 || symbol.contains(",") || amount.signum() <= 0) {
			Toast.makeText(getActivity(), R.string.portfolio_invalid, Toast.LENGTH_LONG).show();
			return;
		}
		// Adding to a held fund sums the units: 2.50 added to a stored "1.5" gives 4.00.
		if (holdings.containsKey(symbol))
			amount = amount.add(new BigDecimal(holdings.get(symbol)));
		// stripTrailingZeros turns 4.00 into 4, and toPlainString keeps 100 as "100" instead of
		// "1E+2", so the stored value parses back the same way.
		holdings.put(symbol, amount.stripTrailingZeros().toPlainString());
		storeState();
		refresh();
	}

	public void remove() {
		if (holdings.isEmpty())
			return;
		// The keys are copied into an array so the dialog indexes stay fixed while the chosen
		// entries are removed from the map.
		final String[] symbols = holdings.keySet().toArray(new String[0]);
		final boolean[] checked = new boolean[symbols.length];
		new AlertDialog.Builder(getActivity()).setTitle("Remove")
				.setMultiChoiceItems(symbols, checked, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item, boolean isChecked) {
						checked[item] = isChecked;
					}
				}).setPositiveButton("Remove Selected", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						for (int i = 0; i < symbols.length; i++)
							if (checked[i])
								holdings.remove(symbols[i]);
						storeState();
						refresh();
					}
				}).setNegativeButton("Cancel", null).show();
	}

	private void storeState() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : holdings.entrySet())
			sb.append(sb.length() > 0 ? "," : "").append(e.getKey()).append(':').append(e.getValue());
		// Rewrites the whole string in map order as SYMBOL:units pairs; commit writes at once.
		PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString(PREF_KEY_HOLDINGS, sb.toString()).commit();
	}

	/** One row a holding, valued when its quote is among quotes; the total of the valued ones. */
	private void show(ArrayList<StockQuote> quotes) {
		rows.clear();
		BigDecimal total = BigDecimal.ZERO;
		for (Map.Entry<String, String> e : holdings.entrySet()) {
			StockQuote quote = null;
			// Finds the first quote whose symbol matches the key, ignoring case; with null quotes
			// no row is valued.
			for (int i = 0; quotes != null && i < quotes.size() && quote == null; i++)
				if (e.getKey().equalsIgnoreCase(quotes.get(i).getSymbol()))
					quote = quotes.get(i);
			Map<String, String> row = new HashMap<String, String>();
			row.put("title", quote == null ? e.getKey() : e.getKey() + "  " + quote.getName());
			String detail = e.getValue() + " " + getString(R.string.portfolio_units);
			String price = quote == null ? null : quote.getLastTradePriceOnly();
			// Commas are dropped before the check, so "1,234.50" passes while "N/A", an empty
			// price or a negative one leaves the row unvalued and out of the total.
			if (price != null && price.replace(",", "").matches("\\d+(\\.\\d+)?")) {
				// For "1,234.50" and 10 units, value is 12345.000 and is shown as "12,345.00".
				BigDecimal value = new BigDecimal(price.replace(",", "")).multiply(new BigDecimal(e.getValue()));
				total = total.add(value);
				detail += " x " + price + " = " + String.format(Locale.US, "%,.2f", value);
			}
			row.put("detail", detail);
			rows.add(row);
		}
		adapter.notifyDataSetChanged();
		totalTxt.setText(getString(R.string.portfolio_total, String.format(Locale.US, "%,.2f", total)));
	}

	private class PortfolioTask extends AsyncTask<String, Void, StockJSONResponse> {
		@Override
		protected void onPreExecute() {
			progress.setVisibility(View.VISIBLE);
		}

		@Override
		protected StockJSONResponse doInBackground(String... args) {
			return Util.getStockDataFromWeb(args[0]);
		}

		@Override
		protected void onPostExecute(StockJSONResponse response) {
			progress.setVisibility(View.GONE);
			// The fragment may have been detached while the load ran; without an activity there is
			// nothing to show the result in.
			if (getActivity() == null || isCancelled())
				return;
			if (response == null || response.isError() || response.getQuotes() == null)
				Util.showErrorDialog(null, getActivity());
			else
				show(response.getQuotes());
		}
	}

	@Override
	public void onDestroy() {
		// Stops a running load so it does not reach a destroyed fragment.
		if (task != null)
			task.cancel(true);
		super.onDestroy();
	}
}
