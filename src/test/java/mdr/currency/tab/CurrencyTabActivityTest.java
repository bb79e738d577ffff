/*
 * End-to-end Robolectric tests of CurrencyTabActivity, whose tab 0 lists rates against a home
 * currency, tab 1 holds the watch list and tab 2 is the converter, and of CurrencyDetails. Each
 * test drives the screens through menu clicks, touches and faked activity results, then waits for
 * asynchronous loads with waitFor before asserting texts, list counts, stored preferences and
 * started intents. Results carry over between activities through preferences, so several tests
 * start a second activity to check that a choice was kept. Static settings such as EEA consent and
 * recorded purchases are reset after every test.
 */
package mdr.currency.tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import consent.ConsentService;
import mdr.commons.ad.RemoveAd;
import mdr.commons.ad.StaticData;
import mdr.commons.billing.util.IabHelper;
import mdr.currencycommons.AddCurrencyActivity;
import mdr.currencycommons.AutoComplete;
import mdr.currencycommons.CurrencyUnit;
import mdr.newscommons.NewsSearch;
import mdr.stock.commons.Chart;
import mdr.stock.commons.ReArrange;
import mdr.stocks.commons.tab.R;
import mdr.stocks.StandIn;

@RunWith(RobolectricTestRunner.class)
public class CurrencyTabActivityTest {
	/**
	 * One StandIn per test, stopped in stop().
	 */
	private final StandIn standIn = new StandIn();

	@After
	public void stop() {
		standIn.stop();
		// The EEA flag and recorded purchases are static, so they are reset after each test to
		// keep later tests from seeing them.
		ConsentService.setRequestInEea(false);
		IabHelper.clearPurchases();
	}

	private static void idle() {
		// Runs the tasks posted to the main looper, such as tab switches and dialog clicks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitFor(BooleanSupplier done) throws Exception {
		// Loads end off the main thread, so assertions on loaded data wait here on the condition
		// through StandIn.until.
		StandIn.until("the screen", done);
	}

	private static CurrencyTabActivity start(int tab) {
		// setup() takes the activity through create, start and resume before the tab is selected
		// by its index.
		CurrencyTabActivity act = Robolectric.buildActivity(CurrencyTabActivity.class).setup().get();
		act.getActionBar().setSelectedNavigationItem(tab);
		idle();
		return act;
	}

	/** Texts of the views ids of row pos, each followed by "|". */
	private static String row(ListView lv, int pos, int... ids) {
		// Builds the row view fresh from the adapter with no view to reuse, so it reflects the
		// current data.
		View v = lv.getAdapter().getView(pos, null, lv);
		StringBuilder b = new StringBuilder();
		for (int id : ids)
			b.append(((TextView) v.findViewById(id)).getText()).append('|');
		// For example "EUR|USD|1.0870|" for the first watch-list row.
		return b.toString();
	}

	private static String text(View root, int id) {
		TextView t = (TextView) root.findViewById(id);
		// null when the view is not in the tree, so a check fails instead of throwing.
		return t == null ? null : t.getText().toString();
	}

	private static Intent next(Activity act, Class<?> cls) {
		// Pops the next started intent, so each intent can be checked only once, in order.
		Intent i = shadowOf(act).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return i;
	}

	private static String stored(Activity act) {
		// The watch list as stored in the activity's private preferences, for example
		// "'EURUSD=X','USDJPY=X'".
		return act.getPreferences(Context.MODE_PRIVATE).getString("pref_currString", null);
	}

	private static void touch(View v) {
		// Only a down event is sent; the spinners open the currency search on it instead of their
		// drop-down.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
	}

	@Test
	public void homeCurrencyRatesPickedHomeAndInverse() throws Exception {
		CurrencyTabActivity act = start(0);
		final ListView lv = (ListView) act.findViewById(R.id.hc_list);
		int ids[] = { R.id.hc_row_currname, R.id.hc_row_rate_right, R.id.hc_row_price };
		// hc_codes_array: USD, EUR, GBP, JPY, ... against the default home EUR
		waitFor(() -> lv.getCount() == act.getResources().getStringArray(R.array.hc_codes_array).length);
		// The rate column is the inverse of the price: 1 / 1.0870 gives 0.9200, and for JPY 1 /
		// 162.5 gives 0.006154.
		assertEquals("EUR / USD|1 USD = 0.9200 EUR|1.0870|", row(lv, 0, ids));
		assertEquals("EUR / EUR|1 EUR = 1 EUR|1.0000|", row(lv, 1, ids));
		assertEquals("EUR / JPY|1 JPY = 0.006154 EUR|162.5000|", row(lv, 3, ids));

		touch(act.findViewById(R.id.hc_spinner));
		// Picking JPY through the search result makes it the home currency, so row 0 becomes JPY
		// against USD, with 1 / 149.5 shown as 0.006689.
		shadowOf(act).receiveResult(next(act, AutoComplete.class), Activity.RESULT_OK, new Intent().putExtra("code", "JPY"));
		waitFor(() -> row(lv, 0, ids).equals("JPY / USD|1 USD = 149.5000 JPY|0.006689|"));

		CurrencyTabActivity again = start(0);
		final ListView lv2 = (ListView) again.findViewById(R.id.hc_list);
		// A new activity shows JPY, so the picked home currency is kept across restarts.
		assertEquals("JPY", ((CurrencyUnit) ((Spinner) again.findViewById(R.id.hc_spinner)).getSelectedItem()).getSymbol());
		waitFor(() -> lv2.getCount() > 0 && row(lv2, 0, ids).startsWith("JPY / USD|"));
		shadowOf(again).clickMenuItem(R.id.menu_inverse);
		// The inverse menu swaps both sides of every row and the price with the rate.
		waitFor(() -> row(lv2, 0, ids).equals("USD / JPY|1 JPY = 0.006689 USD|149.5000|"));
	}

	@Test
	public void watchListAddRemoveRearrangeKeptAcrossRestarts() throws Exception {
		CurrencyTabActivity act = start(1);
		final ListView lv = (ListView) act.findViewById(R.id.list_f);
		int ids[] = { R.id.frmSymbl, R.id.toSymbl, R.id.ltp, R.id.askbid };
		// The default watch list has seven pairs.
		waitFor(() -> lv.getCount() == 7);
		assertEquals("EUR|USD|1.0870|1.0872 (1.0868)|", row(lv, 0, ids));

		shadowOf(act).clickMenuItem(R.id.menu_search);
		shadowOf(act).receiveResult(next(act, AddCurrencyActivity.class), Activity.RESULT_OK, new Intent()
				.putExtra("add_str", "GBPJPY=X").putExtra("frmSymbl", "GBP").putExtra("toSymbl", "JPY"));
		waitFor(() -> lv.getCount() == 8);
		// The added pair is appended as the last row, index 7.
		assertEquals("GBP|JPY|189.2405|", row(lv, 7, R.id.frmSymbl, R.id.toSymbl, R.id.ltp));

		shadowOf(act).clickMenuItem(R.id.menu_remove);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 is USD/JPY, so after removal GBP/USD moves up to row 1.
		shadowOf(dialog).clickOnItem(1);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> lv.getCount() == 7 && row(lv, 1, ids).startsWith("GBP|USD|"));

		shadowOf(act).clickMenuItem(R.id.menu_rearrange);
		Intent re = next(act, ReArrange.class);
		// ReArrange gets the stored list as is, plus display names that include the newly added
		// pair.
		assertEquals(stored(act), re.getStringExtra("currString"));
		assertTrue(re.getStringExtra("nameString").contains("GBP/JPY"));
		// The returned string replaces the whole list, so only two pairs remain, in the returned
		// order.
		shadowOf(act).receiveResult(re, Activity.RESULT_OK, new Intent().putExtra("currString", "'GBPJPY=X','EURUSD=X'"));
		waitFor(() -> lv.getCount() == 2 && row(lv, 0, ids).startsWith("GBP|JPY|"));

		CurrencyTabActivity again = start(1);
		final ListView lv2 = (ListView) again.findViewById(R.id.list_f);
		// A new activity reloads the same two pairs, so the rearranged list was stored.
		waitFor(() -> lv2.getCount() == 2 && row(lv2, 1, ids).startsWith("EUR|USD|"));
	}

	@Test
	public void converterMultipliesTheRateAndSwaps() throws Exception {
		CurrencyTabActivity act = start(2);
		final TextView main = (TextView) act.findViewById(R.id.cc_resultMain);
		waitFor(() -> main.getText().toString().equals("1 EUR = 1.0870 USD"));
		assertEquals("1 USD = 0.9200 EUR", text(act.getWindow().getDecorView(), R.id.cc_resultToshrtTxt));

		EditText amount = (EditText) act.findViewById(R.id.cc_unit);
		amount.setText("10");
		shadowOf(act).clickMenuItem(R.id.menu_refresh);
		// The amount scales the result: 10 x 1.0870 gives 10.8700.
		waitFor(() -> main.getText().toString().equals("10 EUR = 10.8700 USD"));
		amount.setText(" ");
		// A blank amount falls back to 1.
		act.findViewById(R.id.cc_btn).performClick();
		waitFor(() -> main.getText().toString().equals("1 EUR = 1.0870 USD"));

		shadowOf(act).clickMenuItem(R.id.menu_inverse);
		// The inverse swaps the from and to currencies.
		waitFor(() -> main.getText().toString().equals("1 USD = 0.9200 EUR"));
		touch(act.findViewById(R.id.cc_spinnerFrm));
		Intent search = next(act, AutoComplete.class);
		assertEquals("Search From Currency", search.getStringExtra("search_hint"));
		shadowOf(act).receiveResult(search, Activity.RESULT_OK, new Intent().putExtra("code", "JPY"));
		act.findViewById(R.id.cc_btn).performClick();
		// After the inverse the target is EUR; picking JPY as source gives 1 / 162.5, shown as
		// 0.006154.
		waitFor(() -> main.getText().toString().equals("1 JPY = 0.006154 EUR"));

		act.findViewById(R.id.cc_chartBtn).performClick();
		// The chart button opens the details for the pair symbol built as from, to and "=X".
		assertEquals("JPYEUR=X", next(act, CurrencyDetails.class).getStringExtra("stk_symbol"));
	}

	@Test
	public void detailsShowTheQuoteInverseNewsAndFullChart() throws Exception {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), CurrencyDetails.class).putExtra("stk_symbol", "EURUSD=X");
		final CurrencyDetails act = Robolectric.buildActivity(CurrencyDetails.class, in).setup().get();
		final View root = act.findViewById(R.id.details);
		waitFor(() -> "EUR/USD".equals(text(root, R.id.stkName)));
		assertEquals("1.0870", text(root, R.id.stkValue));
		assertEquals("1.0872", text(root, R.id.ask));
		assertEquals("1.0868", text(root, R.id.bid));
		assertEquals("EUR/USD", act.getActionBar().getTitle());
		// The chart container holds one image view.
		assertEquals(1, ((ViewGroup) root.findViewById(R.id.detChartImg)).getChildCount());

		shadowOf(act).clickMenuItem(R.id.menu_inverse);
		waitFor(() -> "USD/EUR".equals(text(root, R.id.stkName)));
		assertEquals("0.9200", text(root, R.id.stkValue));

		root.findViewById(R.id.LinkNews).performClick();
		Intent news = next(act, NewsSearch.class);
		// After the inverse, news and the full chart use the inverted symbol, USDEUR=X rather than
		// the symbol the screen was opened with.
		assertEquals("USDEUR=X", news.getStringExtra("stk_symbol"));
		assertEquals("USD/EUR", news.getStringExtra("stk_name"));
		root.findViewById(R.id.linkFullChart).performClick();
		Intent chart = next(act, Chart.class);
		assertEquals("USDEUR=X", chart.getStringExtra("stk_symbol"));
		assertTrue(chart.getBooleanExtra("allCharts", false));
	}

	@Test
	public void menuRateSharePolicyExitAndConsent() throws Exception {
		CurrencyTabActivity act = start(1);
		ShadowActivity sa = shadowOf(act);
		// The consent item is hidden while the EEA flag is off.
		assertFalse(sa.getOptionsMenu().findItem(R.id.menu_consent).isVisible());
		sa.clickMenuItem(R.id.menu_rate);
		Intent i = sa.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		// The rate item opens the store app URI for this package.
		assertEquals("market://details?id=mdr.currency", i.getDataString());
		sa.clickMenuItem(R.id.menu_share);
		i = sa.getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, i.getAction());
		assertEquals(Intent.ACTION_SEND, ((Intent) i.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		sa.clickMenuItem(R.id.menu_policy);
		assertEquals(mdr.util.Constants.PRIVACY_POLICY_URL, sa.getNextStartedActivity().getDataString());
		// Each item started exactly one activity, so nothing is left.
		assertNull(sa.getNextStartedActivity());
		sa.clickMenuItem(R.id.menu_exit);
		// Exit asks for confirmation first; only its positive button finishes the activity.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(act.isFinishing());

		// With the EEA flag on, a newly started activity shows the consent item, and it opens the
		// consent dialog.
		ConsentService.setRequestInEea(true);
		CurrencyTabActivity eea = start(1);
		assertTrue(shadowOf(eea).getOptionsMenu().findItem(R.id.menu_consent).isVisible());
		shadowOf(eea).clickMenuItem(R.id.menu_consent);
		assertEquals("Your data", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void removeAdsFromTheMenuThenAdFree() throws Exception {
		CurrencyTabActivity act = start(1);
		// Before buying, the ad container holds one ad view.
		assertEquals(1, ((ViewGroup) act.findViewById(R.id.ad)).getChildCount());
		shadowOf(act).clickMenuItem(R.id.menu_removeAds);
		RemoveAd ra = Robolectric.buildActivity(RemoveAd.class, next(act, RemoveAd.class)).setup().get();
		// An unlimited purchase dated 1 ms after the epoch still counts, so it is not checked
		// against an expiry time.
		IabHelper.recordPurchase(ra.getString(mdr.utilhelper.R.string.sku_unlimited), 1L);
		ra.findViewById(mdr.utilhelper.R.id.btn1_f).performClick();
		idle();
		assertTrue(StaticData.isAdFree(ra));

		CurrencyTabActivity free = start(1);
		Menu menu = shadowOf(free).getOptionsMenu();
		assertFalse(menu.findItem(R.id.menu_removeAds).isVisible());
		// After the purchase a new activity hides the remove-ads item and adds no ad view.
		assertEquals(0, ((ViewGroup) free.findViewById(R.id.ad)).getChildCount());
	}

	@Test
	@Config(qualifiers = "large")
	public void twoPanesShowThePickedRowsDetails() throws Exception {
		CurrencyTabActivity act = start(1);
		final ListView lv = (ListView) act.findViewById(R.id.list_f);
		final View details = act.findViewById(R.id.details);
		waitFor(() -> lv.getCount() == 7 && "EUR/USD".equals(text(details, R.id.stkName)));
		// The first row is checked at start, and its details are already shown.
		assertEquals(0, lv.getCheckedItemPosition());
		lv.performItemClick(null, 3, 3);
		waitFor(() -> "USD/CAD".equals(text(details, R.id.stkName)));
		assertEquals(3, lv.getCheckedItemPosition());
		assertNull(shadowOf(act).getNextStartedActivity());
	}

	@Test
	public void listRulesLabelsRemovalInverseAndDuplicate() throws Exception {
		CurrencyTabActivity act = start(1);
		final ListView lv = (ListView) act.findViewById(R.id.list_f);
		waitFor(() -> lv.getCount() == 7);
		shadowOf(act).clickMenuItem(R.id.menu_remove);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Dialog labels are pairs written as FROM/TO, in list order.
		assertEquals("EUR/USD", dialog.getListView().getAdapter().getItem(0));
		assertEquals("AUD/USD", dialog.getListView().getAdapter().getItem(6));
		// the first, a middle and the last pair
		shadowOf(dialog).clickOnItem(0);
		shadowOf(dialog).clickOnItem(3);
		shadowOf(dialog).clickOnItem(6);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> lv.getCount() == 4);
		// Removing the first, middle and last pairs leaves the other four in their order.
		assertEquals("'USDJPY=X','GBPUSD=X','USDHKD=X','USDCNY=X'", stored(act));

		shadowOf(act).clickMenuItem(R.id.menu_inverse);
		waitFor(() -> lv.getCount() == 4 && row(lv, 0, R.id.frmSymbl).equals("JPY|"));
		// The inverse rewrites the stored list too: 'USDJPY=X' becomes 'JPYUSD=X', and so on for
		// each pair.
		assertEquals("'JPYUSD=X','USDGBP=X','HKDUSD=X','CNYUSD=X'", stored(act));

		shadowOf(act).clickMenuItem(R.id.menu_search);
		shadowOf(act).receiveResult(next(act, AddCurrencyActivity.class), Activity.RESULT_OK, new Intent()
				.putExtra("add_str", "HKDUSD=X").putExtra("frmSymbl", "HKD").putExtra("toSymbl", "USD"));
		// HKDUSD=X is already in the list after the inverse, so the add is refused with a toast
		// and the stored list is unchanged.
		assertEquals("HKD/USD : " + act.getString(R.string.toast_curr_exists), ShadowToast.getTextOfLatestToast());
		assertEquals("'JPYUSD=X','USDGBP=X','HKDUSD=X','CNYUSD=X'", stored(act));

		// a second refresh while the first load is still running
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		shadowOf(act).clickMenuItem(R.id.menu_refresh);
		shadowOf(act).clickMenuItem(R.id.menu_refresh);
		idle();
		// Two refreshes still leave four rows, not eight.
		assertEquals(4, lv.getCount());
	}

	@Test
	public void offlineListOffersRetry() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The real network info is saved so it can be restored for the retry.
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		CurrencyTabActivity act = start(1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Starting with no active network shows the connection error dialog before any load.
		assertEquals(act.getString(R.string.dialog_conn_error), shadowOf(dialog).getMessage().toString());
		final ListView lv = (ListView) act.findViewById(R.id.list_f);
		shadowOf(cm).setActiveNetworkInfo(online);
		// With the network back, the dialog's positive button retries the load and fills all seven
		// pairs.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> lv.getCount() == 7);
	}
}
