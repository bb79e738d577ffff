package mdr.currencycommons;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.util.Locale;

import mdr.stocks.commons.tab.R;

public class ImageUtil {

	/**
	 * The flag of a currency code (drawable flag_usd for "USD"); null for an unknown code.
	 */
	public static Drawable getDrawable(Resources res, String code) {
		if (code == null)
			return null;
		int id = res.getIdentifier("flag_" + code.trim().toLowerCase(Locale.US), "drawable",
				res.getResourcePackageName(R.drawable.flag_usd));
		return id == 0 ? null : res.getDrawable(id, null);
	}
}
