/*
 * Robolectric tests of the RemoveAd screen: purchases are recorded through IabHelper, a button is
 * clicked, and the tests read the result dialog, the ad-free indicator in default preferences,
 * StaticData.isAdFree and whether the screen finishes. Purchases and the cached inventory are
 * static, so each test clears what it set.
 */
package mdr.commons.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import mdr.commons.billing.util.IabHelper;
import mdr.commons.billing.util.Inventory;
import mdr.commons.billing.util.SkuDetails;
import mdr.utilhelper.R;

@RunWith(RobolectricTestRunner.class)
public class RemoveAdTest {
	/**
	 * One 365-day year in milliseconds, 31,536,000,000; the long literal is needed because this
	 * exceeds the int range.
	 */
	private static final long YEAR_MS = 365L * 24 * 60 * 60 * 1000;

	@After
	public void clear() {
		// Recorded purchases are static, so they are cleared after each test so that no later test
		// sees them.
		IabHelper.clearPurchases();
	}

	private String buy(RemoveAd act, int buttonId) {
		act.findViewById(buttonId).performClick();
		// Runs the main looper's pending work so the dialog raised by the click exists before it
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return shadowOf(dialog).getMessage().toString();
	}

	private long indicator(RemoveAd act) {
		// 0 when no indicator has been stored.
		return PreferenceManager.getDefaultSharedPreferences(act).getLong(StaticData.PREF_ADFREE_INDICATOR, 0L);
	}

	@Test
	public void unpaidPurchaseKeepsAdsAndTheScreen() {
		RemoveAd act = Robolectric.buildActivity(RemoveAd.class).setup().get();
		// With no recorded purchase the one-year button reports failure, stores no indicator, and
		// dismissing the dialog keeps the screen open.
		assertEquals("Transaction not completed. Please try again.", buy(act, R.id.btn2_f));
		assertEquals(0L, indicator(act));
		assertFalse(StaticData.isAdFree(act));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(act.isFinishing());
	}

	@Test
	public void recordedOneYearPurchaseMakesTheAppAdFreeAndLeaves() {
		RemoveAd act = Robolectric.buildActivity(RemoveAd.class).setup().get();
		IabHelper.recordPurchase(act.getString(R.string.sku_1yr), System.currentTimeMillis());
		// A one-year purchase made now makes the app ad-free, and dismissing the success dialog
		// finishes the screen.
		assertEquals("Successfully subscribed for 1 year AD free", buy(act, R.id.btn2_f));
		assertTrue(StaticData.isAdFree(act));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(act.isFinishing());
	}

	@Test
	public void oneYearPurchaseExpires() {
		RemoveAd act = Robolectric.buildActivity(RemoveAd.class).setup().get();
		// A purchase dated one year and one second ago still sets an indicator, but isAdFree is
		// false, so the time of the purchase is checked against the one-year span.
		IabHelper.recordPurchase(act.getString(R.string.sku_1yr), System.currentTimeMillis() - YEAR_MS - 1000);
		buy(act, R.id.btn2_f);
		assertTrue(indicator(act) > 0);
		assertFalse(StaticData.isAdFree(act));
	}

	@Test
	public void cachedInventoryPricesTheButtons() {
		Inventory inv = new Inventory();
		inv.addSkuDetails(new SkuDetails("remove_ads_1yr", "$0.99"));
		// With cached details for the one-year SKU, that button shows its price; the unlimited
		// button has no details and keeps its string resource label.
		StaticData.setInventory(inv);
		try {
			RemoveAd act = Robolectric.buildActivity(RemoveAd.class).setup().get();
			assertEquals("$0.99 for 1 Year", ((Button) act.findViewById(R.id.btn2_f)).getText().toString());
			assertEquals(act.getString(R.string.remove_ads_unlimited), ((Button) act.findViewById(R.id.btn1_f)).getText().toString());
		} finally {
			// Resets the static inventory even if an assertion fails, so other tests start without
			// it.
			StaticData.setInventory(null);
		}
	}
}
