/*
 * Sells ad removal as either a one-year or an unlimited purchase through the billing base class,
 * then reports the outcome. onCreate reads the product ids, the key and the start-activity class
 * name from string resources. It labels the two buttons with prices from a cached inventory when
 * one exists, and wires each button to show a progress dialog and start a purchase. When a
 * purchase response arrives, updatePurchaseResponse stores an ad-free indicator and shows a result
 * dialog; on success, that dialog's OK button opens the start activity. Analytics events go out
 * only outside the EEA, where the tracker is created.
 */
package mdr.commons.ad;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import mdr.commons.billing.BillingActivity;
import mdr.commons.billing.SKU;
import mdr.commons.billing.util.IabResult;
import mdr.commons.billing.util.Inventory;
import mdr.commons.billing.util.Purchase;
import mdr.commons.billing.util.SkuDetails;
import mdr.util.Util;
import mdr.utilhelper.R;

public class RemoveAd extends BillingActivity {
	/**
	 * Kept as a field so onDestroy can dismiss it if it is still showing when the activity goes
	 * away.
	 */
	AlertDialog alertDlg;
	private String sku_1yr;
	private String sku_unltd;
	private String key;
	private String init_class;
	/**
	 * Stays null for EEA users, which is why every send is guarded by a null check.
	 */
	private EasyTracker tracker;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.remove_ads_f);
		
		if(!StaticData.isEEA()) {
			tracker = EasyTracker.getInstance(this);
		}
		
		sku_1yr = getString(R.string.sku_1yr);
		sku_unltd = getString(R.string.sku_unlimited);
		key = getString(R.string.play_key);
		init_class = getString(R.string.init_class);

		Button mButton1yr = (Button) findViewById(R.id.btn2_f);
		Button mButtonUnltd = (Button) findViewById(R.id.btn1_f);
		mButton1yr.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(tracker!=null)
					tracker.send(MapBuilder.createEvent("ui","button_click", "removeAd_1yr", null).build());
				showProcessDialog();
				// The second SKU argument is 1 here and -1 for the unlimited button.
				buy(new SKU(sku_1yr,1), key);
			}
		});

		mButtonUnltd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(tracker!=null)
					tracker.send(MapBuilder.createEvent("ui","button_click", "removeAd_unlimited", null).build());
				showProcessDialog();
				buy(new SKU(sku_unltd,-1), key);
			}
		});

		// If the inventory is not cached yet, or one SKU has no details, that button keeps the
		// text from the layout.
		Inventory inv = StaticData.getInventory();
		if (inv != null) {
			SkuDetails sd1yr = inv.getSkuDetails(sku_1yr);
			if (sd1yr != null)
				mButton1yr.setText(sd1yr.getPrice() + " for 1 Year");
			SkuDetails sdUnltd = inv.getSkuDetails(sku_unltd);
			if (sdUnltd != null)
				mButtonUnltd.setText(sdUnltd.getPrice() + " for Unlimited");
		}
	}
	
	@Override
	protected void updatePurchaseResponse(boolean isFromPurchase, IabResult result, Purchase purchase, int purchaseType) {
		// The base class handles the response first; the progress dialog is then stopped whether
		// or not the purchase succeeded.
		super.updatePurchaseResponse(isFromPurchase, result, purchase, purchaseType);
		stopProcessDialog();
		// The indicator encodes the result by sign: a positive purchase time means one year, -1
		// means unlimited and 0 means nothing bought. A purchase whose SKU matches neither product
		// leaves the stored value as it was, so the dialog shows that earlier value.
		if (isFromPurchase && purchase != null) {
			if (purchase.getSku().equalsIgnoreCase(sku_1yr))
			{
				if(tracker!=null)
					tracker.send(MapBuilder.createEvent("ui","event", "removeAd_1yr_success", null).build());
				// A purchase time such as 1700000000000 is above zero, so the dialog below picks
				// the one-year message.
				setAdFreeIndicator(purchase.getPurchaseTime());
			}
			else if (purchase.getSku().equalsIgnoreCase(sku_unltd))
			{
				if(tracker!=null)
					tracker.send(MapBuilder.createEvent("ui","event", "removeAd_unlimited_success", null).build());
				setAdFreeIndicator(-1L);
			}
		} else {
			setAdFreeIndicator(0L);
		}
		// The value is read back through getAdFreeIndicator rather than passed from a local
		// variable, so every branch ends in the same dialog call.
		showPurchaseResultDialog(getAdFreeIndicator());
	}

	private void showPurchaseResultDialog(long adFreeIndicator) {
		String resultMsg;
		if (adFreeIndicator == 0)
			resultMsg = "Transaction not completed. Please try again.";
		else if (adFreeIndicator > 0)
			resultMsg = "Successfully subscribed for 1 year AD free";
		else
			resultMsg = "Successfully subscribed for AD free Unlimited";

		alertDlg = new AlertDialog.Builder(this).create();
		alertDlg.setTitle("AD Free");
		alertDlg.setMessage(resultMsg);
		alertDlg.setButton(DialogInterface.BUTTON_NEGATIVE, "OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// On failure, OK only closes the dialog and the user stays here to retry.
						// On success the start activity opens; if its class cannot be found, the
						// trace is printed and the screen still finishes.
						if (adFreeIndicator != 0) {
							try {
								Util.gotoActivity(RemoveAd.this,Class.forName(init_class));
							} catch (ClassNotFoundException e) {
								e.printStackTrace();
							}
							finish();
						}
					}
				});
		alertDlg.show();
	}

	/**
	 * Takes a View so it can serve as a click handler; it closes the screen without buying
	 * anything.
	 */
	public void cancel(View v) {
		finish();
	}

	@Override
	protected void onDestroy() {
		// Dismissed before super.onDestroy so the dialog does not outlive its window.
		if (alertDlg != null && alertDlg.isShowing())
			alertDlg.dismiss();
		super.onDestroy();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// The tracker is fetched again on each start and stop, so these calls work even if
		// onCreate skipped it.
		if(!StaticData.isEEA()) {
			tracker = EasyTracker.getInstance(this);
			if(tracker!=null)
				tracker.activityStart(this);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if(!StaticData.isEEA()) {
			tracker = EasyTracker.getInstance(this);
			if(tracker!=null)
				tracker.activityStop(this);
		}
	}
}
