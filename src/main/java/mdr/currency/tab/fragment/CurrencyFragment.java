/*
 * Shows a list of currency-pair quotes and lets the user add, remove, reorder, invert and refresh
 * the pairs. The pair list lives in currString as quoted symbols joined by commas, and storeState
 * saves it to the activity's private preferences. Every change to the list ends in loadListData.
 * loadListData starts a CurrencyListTask, which fetches quotes for the whole string in the
 * background into the currencies field and then, on the UI thread, copies them into the adapter
 * that draws one row per quote. Adding and reordering go through other activities and return
 * through onActivityResult; removing uses a multi-choice dialog.
 */
package mdr.currency.tab.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;

import mdr.commons.ad.StaticData;
import mdr.currencycommons.AddCurrencyActivity;
import mdr.currencycommons.CurrencyJSONResponse;
import mdr.currencycommons.CurrencyQuote;
import mdr.currencycommons.ImageUtil;
import mdr.currencycommons.Util;
import mdr.stock.commons.ReArrange;
import mdr.stock.commons.StockNotiObject;
import mdr.stocks.commons.tab.R;
import mdr.util.HTTPUtil;

public class CurrencyFragment extends BaseFragment {
	/**
	 * Default pair list, in the same quoted, comma-joined form as currString; used when nothing is
	 * stored under PREF_CURRSTR_KEY.
	 */
	static final String DEFAULT_CURRS = "'EURUSD=X','USDJPY=X','GBPUSD=X','USDCAD=X','USDHKD=X','USDCNY=X','AUDUSD=X'";
	static final String PREF_NAME = "pref_currencyTabList";
	static final String PREF_CURRSTR_KEY = "pref_currString";
	/**
	 * onActivityResult uses these request codes to tell an add result from a reorder result.
	 */
	private static final int REQ_CODE_ADDCURR = 1;
	private static final int REQ_CODE_REARRANGE = 2;
	/**
	 * Holds the earliest time, in milliseconds, at which the details toast may show again.
	 */
	static final String PREF_NOTIFICATION_KEY = "pref_currLastNotiTime";
	private static final String PREF_KEY_TAB_NOTI = "pref_notiObj_currencyTab";
	/**
	 * Static, so every instance shares one value; onActivityCreated resets it from a boolean
	 * resource each time it runs.
	 */
	public static boolean isGoogPlay = true;
	/**
	 * Only the latest load is kept, so loadListData and onDestroy can cancel it.
	 */
	private CurrencyListTask currListTask;
	private AlertDialog dialog;
	AlertDialog removeDialog;
	/**
	 * Hands quotes from the background fetch to onPostExecute; getCurrencyQuote replaces it with
	 * the fetched list.
	 */
	private ArrayList<CurrencyQuote> currencies = null;
	private CurrencyAdapter m_adapter;
	/**
	 * Pair list such as 'EURUSD=X','USDJPY=X'; getDeleteDisplays and processRemove rely on each
	 * entry being wrapped in single quotes and entries being separated by a bare comma.
	 */
	String currString = null;
	private Resources res;
	/**
	 * Created on the first load that yields quotes and asked to check for a notification on each
	 * later one.
	 */
	private StockNotiObject notiObj;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater
				.inflate(R.layout.ctab_currency_list_f, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		res = getResources();
		isGoogPlay = res.getBoolean(R.bool.is_goog_play);
		currString = getActivity().getPreferences(Activity.MODE_PRIVATE)
				.getString(PREF_CURRSTR_KEY, DEFAULT_CURRS);
		currencies = new ArrayList<CurrencyQuote>();
		lv = (ListView) getView().findViewById(R.id.list_f);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (tracker != null) {
					tracker.send(MapBuilder
							.createEvent("ui", "item_click", "currency_item",
									null).build());
				}
				CurrencyQuote item = (CurrencyQuote) parent
						.getItemAtPosition(position);
				if (item == null || item.Symbol == null)
					return;
				// The position is kept so that, in dual-pane mode, onPostExecute can show the same
				// details again after a reload.
				mCurCheckPosition = position;
				if (mDualPane)
					lv.setItemChecked(mCurCheckPosition, true);
				showDetails(item);
			}
		});
		// The adapter is bound to the list currencies holds right now, so later reassignments of
		// currencies reach the rows only through add.
		m_adapter = new CurrencyAdapter(getActivity(), R.layout.ctab_row,
				currencies);
		lv.setAdapter(m_adapter);
		if (mDualPane) {
			// In dual-pane mode, the list view highlights the selected item.
			lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}
		showProcessDialog();
		loadListData();
	}

	@Override
	public void refresh() {
		if (tracker != null) {
			tracker.send(MapBuilder.createEvent("ui", "menu_click",
					"menu_currency_refresh", null).build());
		}
		// Clearing first stops reloaded quotes from being appended to the old rows; currencies
		// keeps its contents, so a failed fetch adds the previous quotes back.
		m_adapter.clear();
		loadListData();
	}

	@Override
	public void inverse() {
		if (tracker != null) {
			tracker.send(MapBuilder.createEvent("ui", "menu_click",
					"menu_currency_inverse", null).build());
		}
		// The string Util returns is saved before the reload, so the inverted list survives a
		// restart.
		currString = Util.inverseCurrencies(currString);
		storeState();
		m_adapter.clear();
		loadListData();
	}

	private void startAdd() {
		if (tracker != null) {
			tracker.send(MapBuilder.createEvent("ui", "menu_click",
					"menu_currency_add", null).build());
		}
		Intent intent = new Intent(getActivity(), AddCurrencyActivity.class);
		startActivityForResult(intent, REQ_CODE_ADDCURR);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		String add_str;
		String currency1;
		String currency2;
		// A cancelled result leaves the list unchanged.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQ_CODE_ADDCURR) {
				add_str = data.getStringExtra("add_str");
				currency1 = data.getStringExtra("frmSymbl");
				currency2 = data.getStringExtra("toSymbl");
				if (add_str == null || currency1 == null || currency2 == null)
					return;
				// This is a plain substring test on the raw symbol: adding EURUSD=X to
				// 'EURUSD=X','USDJPY=X' finds a match and only shows a toast.
				if (currString != null && currString.contains(add_str)) {
					displayToast(R.string.toast_curr_exists, currency1 + "/"
							+ currency2);
					return;
				}
				showProcessDialog();
				m_adapter.clear();

				// Example: 'EURUSD=X' plus GBPJPY=X gives 'EURUSD=X','GBPJPY=X'; a blank list
				// starts over with the quoted symbol alone.
				if (currString != null && currString.trim().length() > 0) {
					currString = currString + ",\'" + add_str + "\'";
				} else {
					currString = "\'" + add_str + "\'";
				}
				storeState();
				displayToast(R.string.toast_add_success, currency1 + "/"
						+ currency2);
				// With a fresh list, a failed fetch shows nothing instead of the quotes from
				// before the add.
				currencies = new ArrayList<CurrencyQuote>();
				loadListData();
			} else if (requestCode == REQ_CODE_REARRANGE) {
				// ReArrange returns the whole reordered string, which replaces currString after
				// trimming; a blank result is ignored.
				String currStr = data.getStringExtra("currString");
				if (currStr == null || currStr.trim().length() <= 0)
					return;
				currString = currStr.trim();
				storeState();
				if (m_adapter != null)
					m_adapter.clear();
				loadListData();
			}
		}

	}

	@Override
	public void add() {
		startAdd();
	}

	@Override
	public void rearrange() {
		if (currString == null || currString.trim().length() <= 0)
			return;
		String[][] delVal = getDeleteDisplays();
		String[] delValArray = delVal[0];
		String[] displays = delVal[1];
		if (delValArray == null || displays == null)
			return;
		// Maps each raw symbol to its display label, matched by index; ReArrange gets it as a JSON
		// object next to currString. Duplicate symbols collapse into one key.
		HashMap<String, String> currMap = new HashMap<String, String>();
		for (int i = 0; i < delValArray.length; i++) {
			currMap.put(delValArray[i], displays[i]);
		}
		String nameString = new Gson().toJson(currMap,
				new TypeToken<HashMap<String, String>>() {
				}.getType());
		Intent intent = new Intent(getActivity(), ReArrange.class);
		intent.putExtra("currString", currString);
		intent.putExtra("nameString", nameString);
		startActivityForResult(intent, REQ_CODE_REARRANGE);
	}

	@Override
	public void remove() {
		if (tracker != null) {
			tracker.send(MapBuilder.createEvent("ui", "menu_click",
					"menu_currency_remove", null).build());
		}
		String[][] delVal = getDeleteDisplays();
		String[] displays = delVal[1];
		final String[] delValArray = delVal[0];
		if (displays == null || displays.length <= 0)
			return;
		// Collects the raw symbols the user ticks; a dialog position indexes both delValArray and
		// displays.
		final ArrayList<String> tobeRemList = new ArrayList<String>();
		removeDialog = new AlertDialog.Builder(getActivity())
				.setTitle("Remove")
				.setMultiChoiceItems(displays, null,
						new DialogInterface.OnMultiChoiceClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which, boolean isChecked) {
								if (isChecked) {
									tobeRemList.add(delValArray[which]);
								} else {
									// Unticking removes one matching entry, so the list mirrors
									// the boxes checked right now.
									tobeRemList.remove(delValArray[which]);
								}
							}
						})
				.setPositiveButton("Remove Selected",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (!tobeRemList.isEmpty()) {
									processRemove(tobeRemList);
								}

							}
						})
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).create();
		removeDialog.show();
	}

	private void processRemove(final ArrayList<String> tobeRemList) {
		showProcessDialog();
		// Three patterns cover every position of an entry. Removing C from 'A','B','C', the first
		// drops ,'C' and leaves 'A','B'. Removing A from 'A','B', the second leaves 'B'. A lone
		// 'A' needs the third and leaves an empty string. The first must run before the third, or
		// removing C would leave a trailing comma.
		for (String val : tobeRemList) {
			currString = currString.replace(",\'" + val + "\'", "");
			currString = currString.replace("\'" + val + "\'" + ",", "");
			currString = currString.replace("\'" + val + "\'", "");
		}
		// An emptied list is saved as is; loadListData then starts no task and the list stays
		// empty.
		storeState();
		displayToast(R.string.toast_remove_success, null);
		m_adapter.clear();
		// As in add, an empty fetch then cannot bring the removed pairs back.
		currencies = new ArrayList<CurrencyQuote>();
		loadListData();
	}

	private void storeState() {
		if (currString != null) {
			SharedPreferences prefs = getActivity().getPreferences(
					Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			// commit writes synchronously before returning.
			editor.putString(PREF_CURRSTR_KEY, currString.trim());
			editor.commit();
		}
	}

	private void loadListData() {
		// When offline, an error dialog opens whose Retry button calls this method again, so it
		// can repeat until the device is online.
		boolean isOnline = HTTPUtil.isOnline(getActivity());
		if (currString != null && currString.trim().length() != 0 && isOnline) {
			// A load still running is superseded, so its quotes are not added a second time.
			if (currListTask != null)
				currListTask.cancel(true);
			currListTask = new CurrencyListTask();
			currListTask.execute();
		} else {
			stopProcessDialog();
			if (!isOnline) {
				dialog = mdr.stock.commons.Util.getErrorDialog(
						getString(R.string.dialog_conn_error), getActivity());
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Retry",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								loadListData();
							}
						});
				dialog.show();
			}
		}
	}

	private void getCurrencyQuote() {
		// Runs on the worker thread. The result is used only when it carries a quote list;
		// otherwise currencies keeps what it held.
		CurrencyJSONResponse response = Util.getCurrencyDataFromWeb(currString,
				null);
		if (response != null && response.getQuotes() != null) {
			currencies = response.getQuotes();
		}
	}

	private String[][] getDeleteDisplays() {
		String[][] result = new String[2][];
		// A blank list returns both entries as null, which callers check for.
		if (currString == null || currString.trim().length() <= 0) {
			return result;
		}
		// Drops the outer quotes and splits on the quote-comma-quote between entries:
		// 'EURUSD=X','USDJPY=X' yields EURUSD=X and USDJPY=X, and labels built from EURUSD and
		// USDJPY by Util.formatStr.
		String modString = currString.substring(1, currString.length() - 1);
		String[] delValArray = modString.split("','");
		String[] displays = modString.replace("=X", "").split("','");
		for (int i = 0; i < displays.length; i++) {
			displays[i] = Util.formatStr(displays[i]);
		}
		result[0] = delValArray;
		result[1] = displays;
		return result;
	}

	/**
	 * Parameters and the returned value go unused; quotes travel through the currencies field.
	 */
	private class CurrencyListTask extends
			AsyncTask<String, Void, CurrencyJSONResponse> {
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
		protected CurrencyJSONResponse doInBackground(String... params) {
			// Connectivity is checked again, since it may have dropped after loadListData checked
			// it.
			if (HTTPUtil.isOnline(getActivity())) {
				getCurrencyQuote();
			}
			return null;
		}

		@Override
		protected void onPostExecute(CurrencyJSONResponse result) {
			stopProcessDialog();
			// A cancelled task or a detached fragment must not touch the adapter or the activity's
			// preferences.
			if (isCancelled() || getActivity() == null)
				return;
			if (currencies == null || currencies.size() <= 0)
				stopProcessDialog();
			else {
				m_adapter.notifyDataSetChanged();
				// Rows are appended, so each caller clears the adapter before starting a load.
				for (int i = 0; i < currencies.size(); i++) {
					m_adapter.add(currencies.get(i));
				}
				if (mDualPane) {
					showDetails(mCurCheckPosition);
				}
				if (getActivity() != null) {
					Activity activity = getActivity();
					// The default of 0 lets the first successful load show the toast. The next
					// allowed time becomes now plus 86,400,000 ms (24 hours), so the toast shows
					// at most once a day.
					long lastNotiTime = activity.getPreferences(
							Activity.MODE_PRIVATE).getLong(
							PREF_NOTIFICATION_KEY, 0L);
					if (System.currentTimeMillis() > lastNotiTime) {
						displayToast(R.string.toast_noti_curr_details, null);
						SharedPreferences prefs = getActivity()
								.getPreferences(Activity.MODE_PRIVATE);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putLong(PREF_NOTIFICATION_KEY,
								System.currentTimeMillis()
										+ (24 * 60 * 60 * 1000L));
						editor.commit();
					}
				}
				if (notiObj != null) {
					notiObj.checkForNotification(true);
				} else {
					notiObj = new StockNotiObject(getActivity(),
							PREF_KEY_TAB_NOTI);
				}
			}
			m_adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onDestroy() {
		// Closes the progress dialog and any open dialog so none outlives the fragment.
		stopProcessDialog();
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
		if (removeDialog != null && removeDialog.isShowing())
			removeDialog.dismiss();
		// Any exception from cancelling is ignored, so super.onDestroy still runs.
		try {
			if (currListTask != null && !currListTask.isCancelled()) {
				currListTask.cancel(true);
			}
		} catch (Exception ex) {
		}
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Tracking is skipped when the fragment is detached or isEEA returns true; every tracking
		// call in this file checks tracker for null.
		if (getActivity() == null || StaticData.isEEA())
			return;
		tracker = EasyTracker.getInstance(getActivity());
		if (tracker != null) {
			// The screen name is set before the app view is sent, so the hit carries it.
			tracker.set("&cd", "Favorite");
			tracker.send(MapBuilder.createAppView().build());
		}
	}

	private class CurrencyAdapter extends ArrayAdapter<CurrencyQuote> {

		/**
		 * The same list given to the constructor; getView reads quotes from it by position.
		 */
		private ArrayList<CurrencyQuote> items;

		public CurrencyAdapter(Context context, int textViewResourceId,
				ArrayList<CurrencyQuote> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// A recycled row is reused; a new one is inflated only when there is none.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.ctab_row, null);
			}
			CurrencyQuote o = items.get(position);
			if (o != null) {
				TextView frmSymbl = (TextView) v.findViewById(R.id.frmSymbl);
				TextView toSymbl = (TextView) v.findViewById(R.id.toSymbl);
				TextView ltp = (TextView) v.findViewById(R.id.ltp);
				TextView askbid = (TextView) v.findViewById(R.id.askbid);
				ImageView fromImg = (ImageView) v.findViewById(R.id.fromImg);
				ImageView toImg = (ImageView) v.findViewById(R.id.toImg);

				// Flags and codes are set only when divideSymbol returns a pair; each view is
				// null-checked, so the row layout may leave any of them out.
				String[] frmAndTo = Util.divideSymbol(o.getSymbol());
				if (frmAndTo != null) {
					if (fromImg != null) {
						fromImg.setImageDrawable(ImageUtil.getDrawable(res,
								frmAndTo[0]));
					}
					if (toImg != null) {
						toImg.setImageDrawable(ImageUtil.getDrawable(res,
								frmAndTo[1]));
					}
					if (frmSymbl != null) {
						frmSymbl.setText(frmAndTo[0]);
					}
					if (toSymbl != null) {
						toSymbl.setText(frmAndTo[1]);
					}
				}
				if (ltp != null) {
					ltp.setText(Util.getFormattedCurrency(o
							.getLastTradePriceOnly()));
				}
				if (askbid != null) {
					String askString = o.getAsk();
					String bidString = o.getBid();
					// Shown as "ask (bid)", in green unless isNegative returns true.
					askbid.setText(askString + " (" + bidString + ")");
					if (!o.isNegative()) {
						askbid.setTextColor(Color.GREEN);
					} else {
						askbid.setTextColor(Color.RED);
					}
				}
			}
			return v;
		}
	}
}
