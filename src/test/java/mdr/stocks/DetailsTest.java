/*
 * Drives the stock details screen and the screens its links open (full chart, news and more
 * details), and the symbol-mapping helpers in Util. Each test gets a QuoteServer from the StandIn
 * field, which sets the "mdr.http.host" property; the @After method stops the server and clears
 * the property. Quotes and charts load off the main thread, so every check that needs loaded data
 * first polls with StandIn.until. A link is followed by reading the intent that Details started
 * and building the target activity from it, so the extras are the ones Details puts in.
 */
package mdr.stocks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

import mdr.newscommons.NewsSearch;
import mdr.stock.commons.Chart;
import mdr.stock.commons.Util;
import mdr.stocks.commons.tab.R;

@RunWith(RobolectricTestRunner.class)
public class DetailsTest {
	private final StandIn standIn = new StandIn();

	@After
	public void stop() {
		standIn.stop();
	}

	/**
	 * StandIn.until idles the main looper and sleeps 50 ms between checks, for at most 300 rounds
	 * (about 15 s), then fails with "waited in vain for the screen".
	 */
	private static void waitFor(BooleanSupplier done) throws Exception {
		StandIn.until("the screen", done);
	}

	private static String text(Activity act, int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	/**
	 * The chart is the layout's first child, an ImageView whose background is a BitmapDrawable;
	 * the value returned is the bitmap's width, not the view's.
	 */
	private static int chartWidth(LinearLayout chart) {
		View v = chart.getChildAt(0);
		return ((BitmapDrawable) ((ImageView) v).getBackground()).getBitmap().getWidth();
	}

	/** Details as a stock list row starts it, loaded. */
	private static Activity details(String symbol, boolean isDow) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Details.class);
		intent.putExtra("stk_symbol", symbol);
		intent.putExtra("stk_isdow", isDow);
		final Activity act = Robolectric.buildActivity(Details.class, intent).setup().get();
		// The screen counts as loaded only when the price text is non-empty and the chart layout
		// has a child; waiting on just one of them could race the other request.
		waitFor(() -> text(act, R.id.stkValue).length() > 0
				&& ((LinearLayout) act.findViewById(R.id.detChartImg)).getChildCount() > 0);
		return act;
	}

	/** Clicks a link of the details screen and starts the screen it asks for. */
	private static <T extends Activity> T follow(Activity details, int linkId, Class<T> type) {
		details.findViewById(linkId).performClick();
		Intent next = shadowOf(details).getNextStartedActivity();
		// The target class is checked before the activity is built, so a link that starts the
		// wrong screen fails here and not later with a cast error.
		assertEquals(type.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(type, next).setup().get();
	}

	@Test
	public void detailsShowQuoteRangesAndChartPeriods() throws Exception {
		Activity act = details("AAPL", false);
		assertEquals("Apple Inc.", text(act, R.id.stkName));
		assertEquals("195.10", text(act, R.id.stkValue));
		assertEquals("+1.20 (+0.62%)", text(act, R.id.stkChange));
		assertEquals("193.90", text(act, R.id.prevCloseVal));
		assertEquals("193.50 - 196.00", text(act, R.id.dayRangeVal));
		assertEquals("164.08 - 199.62", text(act, R.id.yearRangeVal));
		assertEquals("196.00", text(act, R.id.dayHighVal));
		final LinearLayout chart = (LinearLayout) act.findViewById(R.id.detChartImg);
		// The details chart is expected to be 320 px wide, while the full chart screen expects
		// 512.
		assertEquals(320, chartWidth(chart));

		// The current chart view is kept so the wait can tell a new chart from the old one; a
		// child count above zero is already true with the old chart.
		final View before = chart.getChildAt(0);
		act.findViewById(R.id.chartLink5d).performClick();
		waitFor(() -> chart.getChildCount() > 0 && chart.getChildAt(0) != before);
		// The selected period link is expected to take the bar colour as its background, with a
		// text colour that differs from it.
		assertEquals(act.getColor(R.color.ics_bar), ((ColorDrawable) act.findViewById(R.id.chartLink5d).getBackground()).getColor());
		assertNotEquals(act.getColor(R.color.ics_bar), ((TextView) act.findViewById(R.id.chartLink5d)).getCurrentTextColor());
	}

	@Test
	public void fullChartFromTheDetailsLink() throws Exception {
		final Chart chart = follow(details("AAPL", false), R.id.linkFullChart, Chart.class);
		final LinearLayout layout = (LinearLayout) chart.findViewById(R.id.chart);
		waitFor(() -> layout.getChildCount() > 0);
		assertEquals(512, chartWidth(layout));
		assertEquals("1d", chart.getActionBar().getTabAt(0).getText());
	}

	@Test
	public void lockedChartPeriodsOpenTheUpgradeDialog() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Chart.class).putExtra("stk_symbol", "AAPL");
		Chart chart = Robolectric.buildActivity(Chart.class, intent).setup().get();
		// Without the allCharts extra only three tabs exist, and selecting the third does not load
		// a chart but opens the upgrade dialog.
		assertEquals(3, chart.getActionBar().getTabCount()); // 1d, 5d, More
		chart.getActionBar().getTabAt(2).select();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(chart.getString(R.string.upgrade_charts_text), shadowOf(dialog).getMessage().toString());
		// Accepting the dialog is expected to start an activity whose data URI ends with
		// "mdr.marketspro".
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(chart).getNextStartedActivity().getData().toString().endsWith("mdr.marketspro"));

		// The same intent with allCharts set is expected to give eleven period tabs.
		intent.putExtra("allCharts", true);
		chart = Robolectric.buildActivity(Chart.class, intent).setup().get();
		assertEquals(11, chart.getActionBar().getTabCount());
		final LinearLayout layout = (LinearLayout) chart.findViewById(R.id.chart);
		waitFor(() -> layout.getChildCount() > 0);
		// Clearing the recorded dialogs lets the next lookup see only a dialog opened by the tab
		// switch.
		ShadowAlertDialog.reset();
		chart.getActionBar().getTabAt(9).select(); // 5y loads: its progress dialog, no upgrade dialog
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
	}

	@Test
	public void newsFromTheDetailsLink() throws Exception {
		NewsSearch news = follow(details("AAPL", false), R.id.LinkNews, NewsSearch.class);
		final ListView list = (ListView) news.findViewById(R.id.news_list);
		waitFor(() -> list.getCount() > 0);
		assertEquals("Apple Inc. (AAPL) closes at 195.10, +0.62%", text(news, R.id.news_title));
		// A click on the first story is expected to start an ACTION_VIEW intent with that story's
		// link as its data.
		shadowOf(list).performItemClick(0);
		Intent story = shadowOf(news).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, story.getAction());
		assertEquals("http://news.example/story/AAPL/1", story.getDataString());
	}

	@Test
	public void moreDetailsFromTheDetailsLink() throws Exception {
		final MoreDetails more = follow(details("AAPL", false), R.id.linkMoreDetails, MoreDetails.class);
		waitFor(() -> text(more, R.id.stkValue).length() > 0);
		assertEquals("+1.20 (+0.62%)", text(more, R.id.stkChange));
		assertEquals("199.62", text(more, R.id.high52wkVal));
		assertEquals("164.08", text(more, R.id.low52wkVal));
		assertEquals("NMS", text(more, R.id.exchngVal));
	}

	@Test
	public void offlineScreensShowTheErrorDialog() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// With no active network the app is expected to treat the device as offline.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Intent intent = new Intent(app, MoreDetails.class).putExtra("stk_symbol", "AAPL");
		final MoreDetails more = Robolectric.buildActivity(MoreDetails.class, intent).setup().get();
		// MoreDetails is expected to show the data-error message and leave the price empty, while
		// NewsSearch shows the connection-error message for the same offline state.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(more.getString(R.string.dialog_data_error),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("", text(more, R.id.stkValue));

		// After the reset, the dialog found next can only come from NewsSearch; no wait follows
		// its setup, so that dialog is expected during setup.
		ShadowAlertDialog.reset();
		intent = new Intent(app, NewsSearch.class).putExtra("stk_symbol", "AAPL");
		Robolectric.buildActivity(NewsSearch.class, intent).setup();
		assertEquals(more.getString(R.string.dialog_conn_error),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void gAndYSymbolMapping() throws Exception {
		// For the G to Y mapping, a code with a leading dot becomes a code with a caret, a prefix
		// before a colon is dropped, a plain code passes through, and the quoted comma-separated
		// form is kept.
		assertEquals("'^DJI','AAPL','MSFT'", Util.getYStringForGString("'.DJI','NASDAQ:AAPL','MSFT'"));
		assertEquals("^GSPC", Util.getYStringForGString(".INX"));
		// A blank string is expected to map to null.
		assertNull(Util.getYStringForGString(" "));
		// The reverse lookup returns the entry of the G list whose Y form equals the given code,
		// as written with any prefix; a list with no such entry gives null.
		assertEquals(".INX", Util.getGcodeforYcode("'.DJI','.INX'", "^GSPC"));
		assertEquals("NYSE:IBM", Util.getGcodeforYcode("'.DJI','NYSE:IBM'", "IBM"));
		assertNull(Util.getGcodeforYcode("'.DJI'", "^GSPC"));
		// Removing the first, the middle or the last entry each time leaves a well-formed list
		// with no stray comma.
		assertEquals("'B','C'", Util.removeStockFromStr("'A','B','C'", "A"));
		assertEquals("'A','C'", Util.removeStockFromStr("'A','B','C'", "B"));
		assertEquals("'A','B'", Util.removeStockFromStr("'A','B','C'", "C"));

		// An index row (G code, stk_isdow) is quoted through its Y symbol and back.
		Activity act = details(".DJI", true);
		assertEquals("Dow Jones Industrial Average", text(act, R.id.stkName));
		assertEquals("37,305.16", text(act, R.id.stkValue));
		assertEquals("31,429.82 - 37,424.04", text(act, R.id.yearRangeVal));
	}
}
