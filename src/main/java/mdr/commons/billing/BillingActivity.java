/*
 * Screens that sell extend this class, call buy with an item and a key, and override
 * updatePurchaseResponse to act on the outcome. The store helper is made on the first buy and then
 * kept. The progress dialog belongs to this class so that onDestroy can close it.
 */
package mdr.commons.billing;

import android.app.Activity;
import android.app.ProgressDialog;
import android.preference.PreferenceManager;
import android.util.Log;

import mdr.commons.ad.StaticData;
import mdr.commons.billing.util.IabHelper;
import mdr.commons.billing.util.IabResult;
import mdr.commons.billing.util.Purchase;

/**
 * Base of the screens that sell: runs a purchase through the store helper and hands its outcome to
 * updatePurchaseResponse. Keeps the ad-free indicator that StaticData.isAdFree reads.
 */
public abstract class BillingActivity extends Activity {

	private ProgressDialog processDialog;
	private IabHelper helper;

	/**
	 * The key is used only when the helper is first created; later calls keep the first helper and
	 * its key.
	 */
	protected void buy(final SKU sku, String key) {
		if (helper == null)
			helper = new IabHelper(this, key);
		helper.launchPurchaseFlow(this, sku.getSku(), new IabHelper.OnPurchaseFinishedListener() {
			@Override
			public void onPurchaseFinished(IabResult result, Purchase purchase) {
				// A failed result passes null as the purchase, and the item's years (-1 for
				// unlimited) become purchaseType.
				updatePurchaseResponse(true, result, result.isSuccess() ? purchase : null, sku.getYears());
			}
		});
	}

	/**
	 * Receives the outcome of buy; subclasses act on it.
	 */
	protected void updatePurchaseResponse(boolean isFromPurchase, IabResult result, Purchase purchase, int purchaseType) {
		Log.d("BillingActivity", "purchase result: " + (result == null ? null : result.getMessage()));
	}

	protected void showProcessDialog() {
		// Closing any dialog that is already showing keeps only one dialog on screen.
		stopProcessDialog();
		processDialog = ProgressDialog.show(this, "", "Processing...", true);
	}

	protected void stopProcessDialog() {
		if (processDialog != null && processDialog.isShowing())
			processDialog.dismiss();
	}

	protected void setAdFreeIndicator(long indicator) {
		// The value follows the rule in StaticData: -1 unlimited, a purchase time for one year, 0
		// none.
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putLong(StaticData.PREF_ADFREE_INDICATOR, indicator).commit();
	}

	protected long getAdFreeIndicator() {
		return PreferenceManager.getDefaultSharedPreferences(this).getLong(StaticData.PREF_ADFREE_INDICATOR, 0L);
	}

	@Override
	protected void onDestroy() {
		stopProcessDialog();
		super.onDestroy();
	}
}
