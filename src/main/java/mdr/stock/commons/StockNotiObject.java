package mdr.stock.commons;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

/**
 * The "try our stocks app" suggestion: shown at most once an interval, never again after Try or
 * Never. notiType is 0 before the first showing, 1 once shown, 2 after Try or Never; it and
 * lastNotiTime (the last showing, or the first creation) are kept in the activity's
 * preferences under prefKey.
 */
public class StockNotiObject {

	public static final long NOTI_INTERVAL = 3 * 24 * 60 * 60 * 1000L;

	protected Activity ctx;
	protected int notiType = 0;
	protected long lastNotiTime = 0;
	private String prefKey;

	public StockNotiObject(Activity ctx, String prefKey) {
		this.ctx = ctx;
		this.prefKey = prefKey;
		SharedPreferences pref = ctx.getPreferences(Context.MODE_PRIVATE);
		notiType = pref.getInt(prefKey + "_type", 0);
		lastNotiTime = pref.getLong(prefKey + "_time", 0);
		// The first interval counts from the first creation.
		if (lastNotiTime == 0) {
			lastNotiTime = System.currentTimeMillis();
			storeState();
		}
	}

	public void checkForNotification(boolean isShow) {
		if (isShow && isNotiTime())
			showStockDialog();
	}

	public boolean isNotiTime() {
		return notiType != 2 && System.currentTimeMillis() - lastNotiTime >= NOTI_INTERVAL;
	}

	public void showStockDialog() {
		AlertDialog dialog = new AlertDialog.Builder(ctx).create();
		dialog.setTitle(ctx.getString(R.string.stk_noti_title));
		dialog.setMessage(ctx.getString(R.string.stk_noti_msg));
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, ctx.getString(R.string.stk_noti_try),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						notiType = 2;
						storeState();
						Util.goToApp(Constants.PKG_MKT, ctx);
					}
				});
		dialog.setButton(AlertDialog.BUTTON_NEUTRAL, ctx.getString(R.string.stk_noti_never),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						notiType = 2;
						storeState();
					}
				});
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, ctx.getString(R.string.stk_noti_later),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						storeState();
					}
				});
		notiType = 1;
		lastNotiTime = System.currentTimeMillis();
		dialog.show();
	}

	public void storeState() {
		ctx.getPreferences(Context.MODE_PRIVATE).edit().putInt(prefKey + "_type", notiType)
				.putLong(prefKey + "_time", lastNotiTime).commit();
	}
}
