/*
 * Tests the tabbed stock list, with the watch list on tab 0 and the market list on tab 1. Both
 * lists are kept as quoted code strings in a private preferences file named after StockListTab,
 * which tests seed and read directly. rows() reads the names shown by the StockListFragment's list
 * view, and waitRows polls with StandIn.until until they match, because quotes load in the
 * background. Helpers drive the other screens as the tab starts them: they take the started
 * intent, build that activity, act on it, and hand its result back with receiveResult. Offline
 * retry and the timed suggestion dialogs are covered too.
 */
package mdr.stocks.tab;

import static mdr.stocks.StandIn.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import mdr.stock.commons.ReArrange;
import mdr.stock.commons.Settings;
import mdr.stock.commons.StockQuote;
import mdr.stocks.AddStock;
import mdr.stocks.StandIn;
import mdr.stocks.commons.tab.R;

@RunWith(RobolectricTestRunner.class)
public class StockListTabTest {
	/**
	 * One day in milliseconds, 86,400,000, used to set suggestion timestamps into the past.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000L;
	private final StandIn standIn = new StandIn();

	@After
	public void stop() {
		standIn.stop();
	}

	/**
	 * These are the tab's own preferences, holding the list strings and suggestion times; the
	 * display setting lives in the default preferences instead.
	 */
	private static SharedPreferences tabPrefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(StockListTab.class.getName(), Context.MODE_PRIVATE);
	}

	private static String rows(StockListTab act) {
		StringBuilder sb = new StringBuilder();
		ListView lv = ((StockListFragment) act.getFragmentManager().findFragmentById(R.id.main_f)).getStkListView();
		// Before the fragment has built its list view, lv is null and the loop gives an empty
		// string instead of throwing.
		for (int i = 0; lv != null && i < lv.getCount(); i++)
			sb.append(i > 0 ? "," : "").append(((StockQuote) lv.getItemAtPosition(i)).getName());
		return sb.toString();
	}

	private static StockListTab start(String rows) throws InterruptedException {
		StockListTab act = Robolectric.buildActivity(StockListTab.class).setup().get();
		waitRows(act, rows);
		return act;
	}

	private static void waitRows(StockListTab act, String rows) throws InterruptedException {
		until(rows, () -> rows(act).equals(rows));
	}

	/** Searches the stand-in through AddStock for query and picks the first match. */
	private static Intent search(StockListTab act, String query) throws InterruptedException {
		shadowOf(act).clickMenuItem(R.id.menu_search);
		Intent started = shadowOf(act).getNextStartedActivity();
		// AddStock is built from the exact intent the tab started, so it gets the request extras
		// the tab put in.
		AddStock add = Robolectric.buildActivity(AddStock.class, started).setup().get();
		((EditText) add.findViewById(R.id.add_stk_txt)).setText(query);
		ListView found = (ListView) add.findViewById(R.id.add_stk_list);
		until("suggestions", () -> found.getCount() > 0);
		shadowOf(found).performItemClick(0);
		// Handing AddStock's result to the tab is what makes it add the pick or switch tabs.
		shadowOf(act).receiveResult(started, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		return shadowOf(add).getResultIntent();
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Ticks every given index in the latest multi-choice dialog, then confirms; the indices are
	 * positions of the rows as listed when the dialog opened.
	 */
	private static void removeRows(int... items) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		for (int item : items)
			shadowOf(dialog).clickOnItem(item);
		click(dialog, AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void watchListAddRemoveRearrangeSwitchAndKeep() throws Exception {
		StockListTab act = start("AAPL,MSFT,GOOG");
		// The result intent is expected to carry the picked stock's name under "addName".
		assertEquals("International Business Machines", search(act, "IBM").getStringExtra("addName"));
		waitRows(act, "AAPL,MSFT,GOOG,IBM");
		assertEquals("IBM : Added to the stock list", ShadowToast.getTextOfLatestToast());

		shadowOf(act).clickMenuItem(R.id.menu_remove);
		// Index 1 is the second of four rows, so three are left.
		removeRows(1);
		waitRows(act, "AAPL,GOOG,IBM");

		shadowOf(act).clickMenuItem(R.id.menu_rearrange);
		Intent started = shadowOf(act).getNextStartedActivity();
		ReArrange re = Robolectric.buildActivity(ReArrange.class, started).setup().get();
		ListView lv = (ListView) re.findViewById(R.id.rearrange_list);
		// Pressing up on the third row moves it above the second, so the last two rows swap.
		lv.getAdapter().getView(2, null, lv).findViewById(R.id.rearrange_up).performClick();
		re.findViewById(R.id.rearrange_done).performClick();
		shadowOf(act).receiveResult(started, Activity.RESULT_OK, shadowOf(re).getResultIntent());
		waitRows(act, "AAPL,IBM,GOOG");

		act.getActionBar().setSelectedNavigationItem(1);
		waitRows(act, ".DJI,.IXIC,.INX");
		// A new activity must show the rearranged watch list, so order is expected to be stored,
		// and it shows the watch list although the last activity was on the market tab.
		start("AAPL,IBM,GOOG");
	}

	@Test
	public void picksOfTheOtherListSwitchTabsAndListedOnesOnlyToast() throws Exception {
		StockListTab act = start("AAPL,MSFT,GOOG");
		// A pick from the market list made on the watch-list tab is expected to return change_mode
		// 1 and switch tabs; the pick is already listed there, so only a toast follows.
		assertEquals(1, search(act, "Dow").getIntExtra("change_mode", -1));
		waitRows(act, ".DJI,.IXIC,.INX");
		assertEquals(1, act.getActionBar().getSelectedNavigationIndex());
		assertEquals("^DJI : Already in the list", ShadowToast.getTextOfLatestToast());

		// The opposite case: a watch-list code picked on the market tab returns change_mode 0 and
		// switches back.
		assertEquals(0, search(act, "AAPL").getIntExtra("change_mode", -1));
		waitRows(act, "AAPL,MSFT,GOOG");
		assertEquals("AAPL : Already in the list", ShadowToast.getTextOfLatestToast());
		// The stored watch list still holds its three quoted codes, showing that neither pick was
		// appended.
		assertEquals("'AAPL','MSFT','GOOG'", tabPrefs().getString("pref_key_stockString", null));
	}

	@Test
	public void removesGCodedMarketRowsUntilNoneIsOffered() throws Exception {
		// The market list is seeded with one dot-prefixed code and two caret codes; rows show dot
		// codes, yet the entry left after removal is stored in caret form.
		tabPrefs().edit().putString("pref_key_mktString", "'.DJI','^IXIC','^GSPC'").commit();
		StockListTab act = start("AAPL,MSFT,GOOG");
		act.getActionBar().setSelectedNavigationItem(1);
		waitRows(act, ".DJI,.IXIC,.INX");
		shadowOf(act).clickMenuItem(R.id.menu_remove);
		removeRows(0, 1);
		waitRows(act, ".INX");
		assertEquals("'^GSPC'", tabPrefs().getString("pref_key_mktString", null));
		assertEquals("Removed from the market list", ShadowToast.getTextOfLatestToast());

		shadowOf(act).clickMenuItem(R.id.menu_remove);
		removeRows(0);
		waitRows(act, "");
		ShadowAlertDialog.reset();
		shadowOf(act).clickMenuItem(R.id.menu_remove);
		// With the list empty, the remove menu is expected to open no dialog, so after the reset
		// no latest dialog exists.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void rowsShowCodeNameOrBothAsSet() throws Exception {
		// Setting "N" shows names only; the loop then expects "CN" to join code and name with a
		// dash and "C" to show codes only.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("pref_key_stklist_settings", "N").commit();
		StockListTab act = start("Apple Inc.,Microsoft Corporation,Alphabet Inc.");
		for (String[] set : new String[][] { { "CN", "AAPL-Apple Inc.,MSFT-Microsoft Corporation,GOOG-Alphabet Inc." },
				{ "C", "AAPL,MSFT,GOOG" } }) {
			shadowOf(act).clickMenuItem(R.id.menu_settings);
			Intent started = shadowOf(act).getNextStartedActivity();
			Settings settings = Robolectric.buildActivity(Settings.class, started).setup().get();
			((ListPreference) settings.findPreference("pref_key_stklist_settings")).setValue(set[0]);
			settings.finish();
			// Settings returns no data, only its result code, and the tab is expected to reload
			// rows in the new format.
			shadowOf(act).receiveResult(started, shadowOf(settings).getResultCode(), null);
			waitRows(act, set[1]);
		}
	}

	@Test
	public void offlineListOffersRetry() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network info is kept so it can be restored before Retry is pressed.
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		StockListTab act = Robolectric.buildActivity(StockListTab.class).setup().get();
		String offline = act.getString(R.string.dialog_conn_error);
		until("retry dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& offline.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		assertEquals("", rows(act));
		// The network is restored before Retry, so the reload can succeed and fill the list.
		shadowOf(cm).setActiveNetworkInfo(online);
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		waitRows(act, "AAPL,MSFT,GOOG");
	}

	@Test
	public void suggestionsShowAfterTheirIntervalUntilTriedOrNever() throws Exception {
		long now = System.currentTimeMillis();
		// The country suggestion time is set three days and one minute back and the stock-list
		// suggestion four days back; the test expects the country dialog on start and the other
		// dialog after a refresh.
		tabPrefs().edit().putLong("pref_key_noti_country_time", now - 3 * DAY - 60000)
				.putLong("pref_key_noti_stocklist_tab_time", now - 4 * DAY).commit();
		StockListTab act = start("AAPL,MSFT,GOOG");
		AlertDialog country = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("US Stocks", shadowOf(country).getTitle().toString());
		// The negative button is expected to put off the suggestion, not end it.
		click(country, AlertDialog.BUTTON_NEGATIVE);

		shadowOf(act).clickMenuItem(R.id.menu_refresh);
		// Waits for a dialog other than the country one, which the refresh is expected to open.
		until("stocks app dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != country);
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("market://details?id=mdr.markets", shadowOf(act).getNextStartedActivity().getDataString());

		// Later waits a new interval; Try and Never end the suggestion.
		ShadowAlertDialog.reset();
		StockListTab again = start("AAPL,MSFT,GOOG");
		shadowOf(again).clickMenuItem(R.id.menu_refresh);
		// Waiting for the progress bar to be gone ensures the refresh has finished before
		// asserting that no suggestion was shown.
		until("reload", () -> again.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		tabPrefs().edit().putLong("pref_key_noti_country_time", now - 3 * DAY - 60000).commit();
		start("AAPL,MSFT,GOOG");
		// After the neutral button, even a time thirty days back is expected to show no dialog.
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
		tabPrefs().edit().putLong("pref_key_noti_country_time", now - 30 * DAY).commit();
		ShadowAlertDialog.reset();
		start("AAPL,MSFT,GOOG");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
