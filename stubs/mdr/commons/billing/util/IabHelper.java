// Stand-in for the in-app billing helper that talks to the store. There is no store here: every
// purchase ends unpaid, unless a test's own call recorded one with recordPurchase.
package mdr.commons.billing.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class IabHelper {

	public interface OnPurchaseFinishedListener {
		void onPurchaseFinished(IabResult result, Purchase purchase);
	}

	private static final Map<String, Purchase> recorded = new HashMap<String, Purchase>();

	public IabHelper(Context ctx, String publicKey) {
	}

	/** For tests only: every purchase flow of this item succeeds, bought at the given time. */
	public static void recordPurchase(String sku, long purchaseTime) {
		recorded.put(sku, new Purchase(sku, purchaseTime));
	}

	/** For tests only. */
	public static void clearPurchases() {
		recorded.clear();
	}

	public void launchPurchaseFlow(Activity act, final String sku, final OnPurchaseFinishedListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Purchase p = recorded.get(sku);
				if (p != null)
					listener.onPurchaseFinished(new IabResult(true, "Success"), p);
				else
					listener.onPurchaseFinished(new IabResult(false, "Purchase not completed"), null);
			}
		});
	}
}
