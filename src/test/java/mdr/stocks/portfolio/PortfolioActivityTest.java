/*
 * Exercises the fund portfolio screen end to end: adding holdings through the search dialog,
 * merging a repeated symbol, refusing zero units, removing a holding, reloading on a new activity,
 * refreshing and opening the upgrade dialog. shown() flattens the total line and every list row
 * into one string, and waitShown polls until that string matches, because prices arrive off the
 * main thread.
 */
package mdr.stocks.portfolio;

import static mdr.stocks.StandIn.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import mdr.stock.commons.R;
import mdr.stocks.StandIn;

@RunWith(RobolectricTestRunner.class)
public class PortfolioActivityTest {
	private final StandIn standIn = new StandIn();

	@After
	public void stop() {
		standIn.stop();
	}

	/**
	 * Each row is a Map with "title" and "detail" keys; rows are appended as "|title: detail"
	 * after the total, so both order and content are compared in one string.
	 */
	private static String shown(PortfolioActivity act) {
		StringBuilder sb = new StringBuilder(((TextView) act.findViewById(R.id.portfolio_total)).getText());
		ListView list = (ListView) act.findViewById(R.id.portfolio_list);
		for (int i = 0; i < list.getCount(); i++) {
			Map<?, ?> row = (Map<?, ?>) list.getItemAtPosition(i);
			sb.append('|').append(row.get("title")).append(": ").append(row.get("detail"));
		}
		return sb.toString();
	}

	private static void waitShown(PortfolioActivity act, String expected) throws InterruptedException {
		until(expected, () -> shown(act).equals(expected));
	}

	/**
	 * The dialog's view is a LinearLayout whose first child takes the symbol and whose second
	 * takes the units; the looper is idled so the add is handled before this returns.
	 */
	private static void add(PortfolioActivity act, String symbol, String units) {
		shadowOf(act).clickMenuItem(R.id.menu_search);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		LinearLayout form = (LinearLayout) shadowOf(dialog).getView();
		((EditText) form.getChildAt(0)).setText(symbol);
		((EditText) form.getChildAt(1)).setText(units);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void fundsAddRemoveRefreshKeptAndUpgrade() throws Exception {
		PortfolioActivity act = Robolectric.buildActivity(PortfolioActivity.class).setup().get();
		waitShown(act, "Total value: 0.00");
		add(act, "aapl", "10");
		add(act, "IBM", "4");
		add(act, "AAPL", "2.5");
		// The lower- and upper-case entries of the same symbol are expected to merge into one
		// upper-case row of 10 + 2.5 = 12.5 units: 12.5 × 195.10 = 2,438.75, plus 4 × 162.23 =
		// 648.92, totals 3,087.67.
		waitShown(act, "Total value: 3,087.67|AAPL  Apple Inc.: 12.5 units x 195.10 = 2,438.75"
				+ "|IBM  International Business Machines: 4 units x 162.23 = 648.92");
		add(act, "MSFT", "0");
		// A holding of zero units is expected to be refused with a toast.
		assertEquals(act.getString(R.string.portfolio_invalid), ShadowToast.getTextOfLatestToast());

		shadowOf(act).clickMenuItem(R.id.menu_remove);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Ticking item 0 removes the first row, the merged holding, so only the second one
		// remains.
		shadowOf(dialog).clickOnItem(0);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		String left = "Total value: 648.92|IBM  International Business Machines: 4 units x 162.23 = 648.92";
		waitShown(act, left);

		// A newly built activity must show the same single holding, so the removal is expected to
		// be stored, not only kept in memory.
		act = Robolectric.buildActivity(PortfolioActivity.class).setup().get();
		waitShown(act, left);
		shadowOf(act).clickMenuItem(R.id.menu_refresh);
		waitShown(act, left);
		shadowOf(act).clickMenuItem(R.id.menu_stockspro);
		assertEquals(act.getString(R.string.upgrade_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}
}
