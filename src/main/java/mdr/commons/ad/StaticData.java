package mdr.commons.ad;

import android.content.Context;
import android.preference.PreferenceManager;

import mdr.commons.billing.util.Inventory;
import mdr.commons.eea.EEAUtil;

/**
 * App-wide state of ads: the EEA answer, the ad-free purchase and the cached store inventory.
 */
public class StaticData {

	/** Ad-free indicator: -1 unlimited, a purchase time for one year, 0 none. */
	public static final String PREF_ADFREE_INDICATOR = "pref_adFreeIndicator";
	static final long ONE_YEAR_MS = 365L * 24 * 60 * 60 * 1000;

	private static Inventory inventory;

	public static boolean isEEA() {
		return EEAUtil.isEEA();
	}

	public static boolean isAdFree(Context ctx) {
		long indicator = PreferenceManager.getDefaultSharedPreferences(ctx).getLong(PREF_ADFREE_INDICATOR, 0L);
		if (indicator < 0)
			return true;
		return indicator > 0 && System.currentTimeMillis() < indicator + ONE_YEAR_MS;
	}

	public static Inventory getInventory() {
		return inventory;
	}

	public static void setInventory(Inventory inv) {
		inventory = inv;
	}
}
