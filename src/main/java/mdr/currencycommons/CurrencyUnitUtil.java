package mdr.currencycommons;

import android.content.Context;

import java.util.ArrayList;

import mdr.stocks.commons.tab.R;

/**
 * Every currency the app knows, read once from the array of "CODE;Name" items.
 */
public class CurrencyUnitUtil {

	private static CurrencyUnitUtil instance;
	private final ArrayList<CurrencyUnit> units = new ArrayList<CurrencyUnit>();

	private CurrencyUnitUtil(Context ctx) {
		for (String item : ctx.getResources().getStringArray(R.array.currency_units)) {
			String[] parts = item.split(";", 2);
			units.add(new CurrencyUnit(parts[0], parts[1]));
		}
	}

	public static synchronized CurrencyUnitUtil getInstance(Context ctx) {
		if (instance == null)
			instance = new CurrencyUnitUtil(ctx.getApplicationContext());
		return instance;
	}

	/**
	 * A new list each call, since adapters that wrap it may change it.
	 */
	public ArrayList<CurrencyUnit> getCurrUnits() {
		return new ArrayList<CurrencyUnit>(units);
	}
}
