/*
 * Checks three parts of the currency converter under Robolectric: the amount arithmetic in
 * Util.getCCResult, the AutoComplete search screen, and AddCurrencyActivity. The two screens are
 * read through the shadow of the finished activity, so their result code and intent are checked
 * without a calling screen.
 */
package mdr.currencycommons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import mdr.stocks.commons.tab.R;

@RunWith(RobolectricTestRunner.class)
public class CurrencyCommonsTest {

	/**
	 * The trailing space in "25 " must be tolerated: 25 × 1.0870 = 27.175, shown with four
	 * decimals as "27.1750".
	 */
	@Test
	public void converterAmountAsTypedOrNotANumber() {
		// CCFragment passes the amount as typed, untrimmed
		assertEquals("27.1750", Util.getCCResult("25 ", "1.0870"));
		// A non-numeric amount and a null rate are both expected to give "N/A" rather than an
		// exception.
		assertEquals("N/A", Util.getCCResult("abc", "1.0870"));
		assertEquals("N/A", Util.getCCResult("1", null));
	}

	@Test
	public void searchReturnsThePickedCode() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AutoComplete.class);
		// This extra becomes the search field's hint, which the next assert reads back.
		intent.putExtra("search_hint", "Search To Currency");
		AutoComplete act = Robolectric.buildActivity(AutoComplete.class, intent).setup().get();
		EditText search = (EditText) act.findViewById(R.id.cs_search);
		assertEquals("Search To Currency", search.getHint().toString());
		search.setText("yen");
		ListView list = (ListView) act.findViewById(R.id.cs_list);
		// Typing "yen" is expected to narrow the list to exactly one row, so position 0 is that
		// currency.
		assertEquals(1, list.getAdapter().getCount());
		// The click carries only a position and no view; the screen is expected to set RESULT_OK,
		// put the picked code in the "code" extra and finish.
		list.performItemClick(null, 0, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
		assertEquals("JPY", shadowOf(act).getResultIntent().getStringExtra("code"));
		assertTrue(act.isFinishing());
	}

	@Test
	public void addReturnsAPairButNotTheSameCurrencyTwice() {
		AddCurrencyActivity act = Robolectric.buildActivity(AddCurrencyActivity.class).setup().get();
		Spinner from = (Spinner) act.findViewById(R.id.ca_from);
		Spinner to = (Spinner) act.findViewById(R.id.ca_to);
		// With the same currency on both spinners, Add must show a toast and leave the screen
		// open.
		select(from, "EUR");
		select(to, "EUR");
		act.findViewById(R.id.ca_add).performClick();
		assertEquals(act.getString(R.string.toast_same_currency), ShadowToast.getTextOfLatestToast());
		assertFalse(act.isFinishing());

		select(to, "USD");
		act.findViewById(R.id.ca_add).performClick();
		Intent data = shadowOf(act).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
		// The add string joins the from and to codes and ends with "=X": EUR then USD gives
		// "EURUSD=X".
		assertEquals("EURUSD=X", data.getStringExtra("add_str"));
		assertEquals("EUR", data.getStringExtra("frmSymbl"));
		assertEquals("USD", data.getStringExtra("toSymbl"));
	}

	/**
	 * The position is looked up with a CurrencyUnit that has the code and an empty name, so this
	 * relies on the adapter's getPosition finding a unit equal to that one.
	 */
	private static void select(Spinner spinner, String code) {
		spinner.setSelection(((SpinnerAdapter) spinner.getAdapter()).getPosition(new CurrencyUnit(code, "")));
	}
}
