/*
 * Shows exchange rates between a saved home currency and a list of currency codes read from
 * resources, one row per code, each with a flag, a direct rate, an optional right-hand rate and a
 * computed price. onActivityCreated reads the home currency, sets up a spinner that opens a search
 * screen when touched, builds the list adapter and calls loadData. loadData builds request strings
 * and runs HomeCurrencyTask off the UI thread; the task fetches one or two quote lists, and
 * onPostExecute swaps the adapter rows and the second list together. A new currency from the
 * search screen is saved and reloaded; refresh and inverse also reload after sending an analytics
 * event.
 */
package mdr.currency.tab.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;
import java.util.Iterator;

import mdr.commons.ad.StaticData;
import mdr.currencycommons.AutoComplete;
import mdr.currencycommons.CurrencyJSONResponse;
import mdr.currencycommons.CurrencyQuote;
import mdr.currencycommons.CurrencyUnit;
import mdr.currencycommons.CurrencyUnitUtil;
import mdr.currencycommons.ImageUtil;
import mdr.currencycommons.SpinnerAdapter;
import mdr.stock.commons.Util;
import mdr.stocks.commons.tab.R;
import mdr.util.HTTPUtil;

public class HomeCurrencyFragment extends BaseFragment {

	public static final String PREF_HOMECURR_KEY = "pref_HomeCurrency";
	public static final String DEFAULT_HOMECURR = "EUR";
	/**
	 * Preference holding a time in milliseconds; the details hint toast is shown only once the
	 * current time passes it.
	 */
	final static String PREF_NOTIFICATION_KEY = "pref_home_currLastNotiTime";

	// Request code for the currency search
	public static final int REQ_CODE_SRCHCURR = 0;

	Spinner spinner = null;
	SpinnerAdapter spAdapter = null;

	/**
	 * The adapter is built over the list assigned in onActivityCreated and fills that list through
	 * clear and add, while onPostExecute points this field at each response's quote list.
	 */
	private ArrayList<CurrencyQuote> currencies = null;
	/**
	 * Quotes from the second request, matched to adapter rows by position, or null when there was
	 * no second list or its size differed from the first.
	 */
	private ArrayList<CurrencyQuote> invCurrencies = null;
	private HomeCurrencyAdapter m_adapter;
	private String homeCurrency = null;
	private HomeCurrencyTask currListTask;
	/**
	 * Amount given with each row's rate to getHCResult for the price column; nothing shown here
	 * changes it from "1".
	 */
	private String unit = "1";
	/**
	 * Passed to formHomeCurrStringArray when building requests; inverse() flips it and a new home
	 * currency resets it to false.
	 */
	private boolean isInverse = false;
	private AlertDialog dialog;

	/**
	 * Static, so it is shared by every instance; row positions index it for flag images, and the
	 * same array is used to build the request strings.
	 */
	private static String[] codes;
	private Resources res;

	private class HomeCurrencyAdapter extends ArrayAdapter<CurrencyQuote> {

		private ArrayList<CurrencyQuote> items;

		public HomeCurrencyAdapter(Context context, int textViewResourceId,
				ArrayList<CurrencyQuote> items) {
			super(context, textViewResourceId, items);
			// Same list object given to super, so the adapter's clear and add calls change what
			// this field sees.
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.ctab_homecurr_row, null);
			}
			CurrencyQuote o = null;
			CurrencyQuote oInv = null;
			if (position < items.size())
				o = items.get(position);

			// invCurrencies is null or the same size as the direct quote list (see
			// onPostExecute), so the same position indexes both lists.
			if (invCurrencies != null)
				oInv = invCurrencies.get(position);

			if (o != null) {
				ImageView img = (ImageView) v.findViewById(R.id.hc_currImg);
				if (position < codes.length)
					img.setImageDrawable(ImageUtil.getDrawable(res,
							codes[position]));
				TextView tt = (TextView) v.findViewById(R.id.hc_row_currname);
				String[] symbols = o.getSymbolPairs();
				String symbolRate = o.getLastTradePriceOnly();
				String rateStr = "";
				String directRateStr = "";
				if (symbols != null && symbols.length == 2) {
					tt.setText(symbols[0] + " / " + symbols[1]);
					// For a pair EUR/USD priced 1.1 this yields "1 EUR = " plus the formatted 1.1
					// and " USD"; a row pairing a currency with itself skips the quote and forces
					// the rate to "1".
					if (!symbols[0].equals(symbols[1])) {
						directRateStr = "1 " + symbols[0] + " = "
								+ mdr.currencycommons.Util
										.getFormattedCurrency(o
												.getLastTradePriceOnly())
								+ " " + symbols[1];
					} else {
						symbolRate = "1";
						directRateStr = "1 " + symbols[0] + " = 1 "
								+ symbols[1];
					}
				}
				// The right-hand rate is only shown when inverse quotes are available
				if (oInv != null) {
					String[] symbolsInv = oInv.getSymbolPairs();
					if (symbolsInv != null && symbolsInv.length == 2) {
						if (!symbolsInv[0].equals(symbolsInv[1])) {
							rateStr = "1 "
									+ symbolsInv[0]
									+ " = "
									+ mdr.currencycommons.Util
											.getFormattedCurrency(oInv
													.getLastTradePriceOnly())
									+ " "
									+ symbolsInv[1];
						} else {
							// A same-symbol second quote reuses the direct string, so that row
							// shows the same text on both sides.
							rateStr = directRateStr;
						}
					}
				}
				tt = (TextView) v.findViewById(R.id.hc_row_rate_right);
				tt.setText(rateStr);

				tt = (TextView) v.findViewById(R.id.hc_row_price);
				// Price column comes from the unit amount and the row's rate, which is "1" for
				// same-symbol rows.
				tt.setText(mdr.currencycommons.Util.getHCResult(unit,
						symbolRate));
			}
			return v;
		}

	}

	private class HomeCurrencyTask extends
			AsyncTask<String, Void, CurrencyJSONResponse> {
		/**
		 * Written in doInBackground on the worker thread and read only in onPostExecute, after the
		 * background work has finished.
		 */
		private ArrayList<CurrencyQuote> inv;

		@Override
		protected void onCancelled() {
			stopProcessDialog();
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			if (!isCancelled())
				showProcessDialog();
		}

		@Override
		protected CurrencyJSONResponse doInBackground(String... currLst) {

			// When offline the task returns null, and onPostExecute then only closes the progress
			// dialog.
			if (mdr.currencycommons.Util.isOnline(getActivity())) {
				CurrencyJSONResponse responseInv = null;

				CurrencyJSONResponse response = mdr.currencycommons.Util.getCurrencyDataFromWeb(
						currLst[0], null);
				// A second request runs only when loadData passed more than one string.
				if (currLst.length > 1)
					responseInv = mdr.currencycommons.Util
							.getCurrencyDataFromWeb(currLst[1], null);

				if (response != null && responseInv != null
						&& response.getQuotes() != null
						&& responseInv.getQuotes() != null) {
					// Inverse quotes are kept only when they pair one-to-one with the direct
					// quotes; otherwise the rows of this load show no inverse rate.
					if (response.getQuotes().size() == responseInv.getQuotes()
							.size())
						inv = responseInv.getQuotes();
				}
				// The direct response is returned even when the second fetch failed, so rows still
				// appear without a right-hand rate.
				return response;
			}
			return null;
		}

		@Override
		protected void onPostExecute(CurrencyJSONResponse response) {
			// Closed before the cancel check so a cancelled load does not leave the dialog open.
			stopProcessDialog();

			if (isCancelled())
				return;

			if (response != null) {
				try {
					if (response.getQuotes() != null) {
						currencies = response.getQuotes();
						// An empty quote list leaves the rows from the previous load on screen.
						if (currencies.size() > 0) {

							m_adapter.clear();
							m_adapter.notifyDataSetChanged();
							// Swapped on the UI thread together with the direct rows.
							invCurrencies = inv;

							Iterator<CurrencyQuote> crIter = currencies
									.iterator();
							while (crIter.hasNext()) {
								CurrencyQuote couQ = crIter.next();
								m_adapter.add(couQ);
							}
							// In dual-pane layout the details pane is refreshed for the row last
							// selected.
							if (mDualPane)
								showDetails(mCurCheckPosition);

							long notiTime = getActivity().getPreferences(
									Context.MODE_PRIVATE).getLong(
									PREF_NOTIFICATION_KEY, 0);
							// The stored time defaults to 0, so the first successful load always
							// shows the toast; afterwards 86400000 ms (24 hours) is added to the
							// current time.
							if (System.currentTimeMillis() > notiTime) {
								displayToast(R.string.toast_noti_curr_details,
										null);

								// Show the hint again after one day
								SharedPreferences.Editor editor = getActivity()
										.getPreferences(Context.MODE_PRIVATE)
										.edit();
								editor.putLong(PREF_NOTIFICATION_KEY, System
										.currentTimeMillis()
										+ 86400000L);
								editor.commit();
							}
						}
					}
				} finally {
					stopProcessDialog();
				}
			} else {
				stopProcessDialog();
			}
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.ctab_home_currency, container,
				false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		res = getResources();
		// Must be loaded before loadData runs, since both the request strings and the row flags
		// depend on it.
		codes = res.getStringArray(R.array.hc_codes_array);
		homeCurrency = getActivity().getPreferences(Context.MODE_PRIVATE)
				.getString(PREF_HOMECURR_KEY, DEFAULT_HOMECURR);

		View view = getView();

		if (view != null) {
			spinner = (Spinner) view.findViewById(R.id.hc_spinner);

			ArrayList<CurrencyUnit> currUnits = CurrencyUnitUtil.getInstance(
					getActivity()).getCurrUnits();

			spAdapter = new SpinnerAdapter(getActivity(),
					R.layout.ctab_hc_add_row, currUnits);
			spinner.setAdapter(spAdapter);
			// The spinner position is found by looking up a CurrencyUnit that carries only the
			// code and an empty second value.
			int unitPos = spAdapter.getPosition(new CurrencyUnit(homeCurrency,
					""));
			spinner.setSelection(unitPos);

			// Returning true consumes every touch, so the spinner never opens its own dropdown; a
			// press instead opens the search screen, whose result arrives in onActivityResult.
			spinner.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent ev) {
					if (ev.getAction() == MotionEvent.ACTION_DOWN) {
						gotoSearch();
					}
					return true;
				}
			});

			lv = (ListView) view.findViewById(R.id.hc_list);
			currencies = new ArrayList<CurrencyQuote>();
			m_adapter = new HomeCurrencyAdapter(getActivity(),
					R.layout.ctab_row, currencies);
			lv.setAdapter(m_adapter);

			if (mDualPane)
				lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					CurrencyQuote o = (CurrencyQuote) parent
							.getItemAtPosition(position);
					// Rows whose quote has no Symbol ignore clicks and keep the previous checked
					// position.
					if (o != null && o.Symbol != null) {
						mCurCheckPosition = position;
						if (mDualPane)
							lv.setItemChecked(mCurCheckPosition, true);
						showDetails(o);
					}
				}
			});
			loadData();
		}

	}

	public void loadData() {

		// When offline an error dialog is shown with a Retry button that calls loadData again,
		// which reopens the dialog if still offline.
		if (!HTTPUtil.isOnline(getActivity())) {
			stopProcessDialog();
			dialog = Util.getErrorDialog(getString(R.string.dialog_conn_error),
					getActivity());
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Retry",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							loadData();
						}
					});
			dialog.show();
		} else {
			String[] urlLst = mdr.currencycommons.Util.formHomeCurrStringArray(
					homeCurrency, codes, isInverse);
			// A null request array starts no task and leaves the list unchanged.
			if (urlLst != null) {
				// A fresh task is created on each load because an AsyncTask instance can execute
				// only once.
				currListTask = new HomeCurrencyTask();
				currListTask.execute(urlLst);
			}
		}
	}

	@Override
	public void refresh() {
		if (tracker != null)
			tracker.send(MapBuilder.createEvent("ui", // Event category
					// (required)
					"menu_click", // Event action (required)
					"menu_home_refresh", // Event label
					null) // Event value
					.build());
		loadData();
	}

	@Override
	public void inverse() {
		if (tracker != null)
			tracker.send(MapBuilder.createEvent("ui", // Event category
					// (required)
					"menu_click", // Event action (required)
					"menu_home_inverse", // Event label
					null) // Event value
					.build());
		// Each call flips the flag, so two calls in a row return to the original direction.
		isInverse = !isInverse;
		loadData();
	}

	private void gotoSearch() {
		Intent inte = new Intent(getActivity(), AutoComplete.class);
		startActivityForResult(inte, REQ_CODE_SRCHCURR);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQ_CODE_SRCHCURR) {
			if (resultCode == Activity.RESULT_OK) {
				String curr = data.getStringExtra("code");
				// Picking the current home currency again does nothing, so there is no reload.
				if (curr != null && !curr.equals(homeCurrency)) {
					homeCurrency = curr;
					isInverse = false;
					int unitPos = spAdapter.getPosition(new CurrencyUnit(
							homeCurrency, ""));
					spinner.setSelection(unitPos);
					// Saved before loading so the new currency is the one restored next time.
					storeState();
					loadData();
				}
			}
		}
	}

	private void storeState() {

		if (homeCurrency != null) {
			SharedPreferences.Editor editor = getActivity()
					.getPreferences(Context.MODE_PRIVATE).edit();
			// Trimmed so surrounding whitespace never reaches the stored preference.
			editor.putString(PREF_HOMECURR_KEY, homeCurrency.trim());
			editor.commit();
		}

	}

	@Override
	public void onDestroy() {
		stopProcessDialog();
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
		try {
			// Cancelling with interrupt lets onCancelled close the dialog instead of onPostExecute
			// touching a destroyed fragment; any exception here is ignored.
			if (currListTask != null && !currListTask.isCancelled())
				currListTask.cancel(true);
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
		// The tracker is only obtained outside the EEA, which is why refresh and inverse check it
		// for null before sending events.
		if (getActivity() != null && !StaticData.isEEA()) {
			tracker = EasyTracker.getInstance(getActivity());

			// Set the screen name on the tracker and send a screenview event.

			if (tracker != null) {
				tracker.set("&cd", "Home Currency");
				tracker.send(MapBuilder.createAppView().build());
			}
		}
	}

}
