/*
 * Offers a country-specific companion app in a dialog. The constructor finds the given country in
 * one string-array resource and reads the same index in a parallel array of name;package entries
 * and in country_icons. A country that is not listed leaves the object unsupported, which makes
 * isNotiTime return false. showStockDialog records the showing in the inherited notiType and
 * lastNotiTime. Each button stores state and logs an analytics event when a tracker exists.
 */
package mdr.stock.commons;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.Arrays;
import java.util.List;

public class StockCountryNotification extends StockNotiObject {

	/**
	 * Indexed in the same order as the countries resource; it holds 23 entries, so a country at
	 * index 23 or later keeps icon_img at 0.
	 */
	private static final int[] country_icons = { R.drawable.stk_hkg_icon,
			R.drawable.stk_hkg_icon, R.drawable.stk_can_icon,
			R.drawable.stk_india_icon, R.drawable.stk_france_icon,
			R.drawable.stk_ger_icon, R.drawable.stk_japan_icon,
			R.drawable.stk_icon_korea, R.drawable.stk_aus_icon,
			R.drawable.stk_bra_icon, R.drawable.stk_thai_icon,
			R.drawable.stk_sgp_icon, R.drawable.stk_nordic_icon,
			R.drawable.stk_nordic_icon, R.drawable.stk_nordic_icon,
			R.drawable.stk_nordic_icon, R.drawable.stk_nordic_icon,
			R.drawable.stk_nordic_icon, R.drawable.stk_nordic_icon,
			R.drawable.stk_nzl_icon, R.drawable.stk_us_icon,
			R.drawable.stk_poland_icon,R.drawable.stk_swiss_icon };

	private boolean isCountrySupported = false;
	private String appName = null;
	private String pkg = null;
	private String country=null;
	private EasyTracker tracker;
	private int icon_img;

	public StockCountryNotification(final Activity _ctx, String pkg_name,
			final String country) {
		super(_ctx, pkg_name);

		this.country = country;
		
		List<String> countries = Arrays.asList(_ctx.getResources().getStringArray(
				R.array.stk_country_noti_countries));
		List<String> sources = Arrays.asList(_ctx.getResources().getStringArray(
				R.array.stk_country_noti_countrydetails));
		if (countries == null || country == null || !countries.contains(country))
			return;

		isCountrySupported = true;
		int index = countries.indexOf(country);
		// Each entry must contain at least one ';', or app[1] throws; sources must also be at
		// least as long as countries.
		String app[] = sources.get(index).split(";");

		appName = app[0];
		pkg = app[1];

		if (country_icons.length > index)
			this.icon_img = country_icons[index];

		// No tracker is created for EEA users, so every event below is skipped.
		if(!mdr.commons.ad.StaticData.isEEA()) {
			tracker = EasyTracker.getInstance(_ctx);
		}
	}

	@Override
	public boolean isNotiTime() {
		if (!isCountrySupported)
			return false;
		else
			return super.isNotiTime();
	}

	@Override
	public void showStockDialog() {
		AlertDialog alertDialog = new AlertDialog.Builder(ctx).create();
		alertDialog.setTitle(appName);
		alertDialog.setMessage(ctx.getString(R.string.stk_country_noti_msg)+ " " + appName);
		alertDialog.setIcon(icon_img);

		// Try and Never set notiType to 2 before storing; Later stores with notiType still at 1,
		// as set below.
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Try",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						notiType = 2;
						storeState();
						if (tracker != null)
							tracker.send(MapBuilder.createEvent("ui",
									"stk_country_dialog_try", country, null).build());

						Util.goToApp(pkg, ctx);
					}
				});
		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Never",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						notiType = 2;
						storeState();
						if (tracker != null)
							tracker.send(MapBuilder.createEvent("ui",
									"stk_country_dialog_never", country, null).build());

					}
				});
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Later",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						storeState();
						if (tracker != null)
							tracker.send(MapBuilder.createEvent("ui",
									"stk_country_dialog_later", country, null).build());

					}
				});

		// Set before show(), so the state a button stores already includes this showing's time.
		notiType = 1;
		lastNotiTime = System.currentTimeMillis();

		alertDialog.show();
		if (tracker != null)
			tracker.send(MapBuilder.createEvent("ui", "stk_country_dialog_shown",
					country, null).build());

	}
}
