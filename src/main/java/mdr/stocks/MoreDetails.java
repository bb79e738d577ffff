/*
 * Shows a full-detail quote screen for one stock symbol taken from the launching intent. onCreate
 * reads the symbol and optional display name, picks an ad unit id, inflates the layout, sets up a
 * banner, then starts a load. Each load runs StockTask off the main thread, which fetches a
 * StockJSONResponse from one of two sources and fills the labelled TextViews from the first quote.
 * A progress dialog is shown before each fetch and dismissed in a finally block afterwards, and
 * again on destroy. The refresh menu item repeats the load, and lifecycle callbacks forward pause,
 * resume and destroy to the ad controller.
 */
package mdr.stocks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import mdr.commons.ad.AdController;
import mdr.commons.ad.StaticData;
import mdr.marketspro.GUtil;
import mdr.stock.commons.R;
import mdr.stock.commons.StockJSONResponse;
import mdr.stock.commons.StockQuote;
import mdr.util.HTTPUtil;
import mdr.util.Util;

public class MoreDetails extends Activity {
	private AdController ad;
	LinearLayout adLayout;
	private String ad_id;

	private boolean isPro = false;
	private ProgressDialog det_proDialog = null;
	private String stk_name = null;
	private String symbl = null;
	/**
	 * Value actually loaded; onCreate copies the symbol into it, and both loadDetails and
	 * doInBackground read it. It stays null when the activity is started without an intent.
	 */
	private String stkString = null;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent i = getIntent();
		if (i != null) {
			symbl = i.getStringExtra("stk_symbol");
			stk_name = i.getStringExtra("stk_name");
			ad_id = getString(R.string.adid_stkfulldetails);
			// fall back to the ad id passed by the caller, then to the generic details ad id
			if (Util.isNullOrEmpty(ad_id)) {
				ad_id = i.getStringExtra("ad_id");
				ad_id = ad_id == null ? getString(R.string.adid_stkdetails) : ad_id;
			}
			stkString = symbl;
		}
		setContentView(R.layout.more_details);

		// A package name ending in "pro" marks the paid build, which never creates an ad
		// controller.
		if (getPackageName().endsWith("pro")) {
			isPro = true;
		}
		getActionBar().setDisplayUseLogoEnabled(false);
		getActionBar().setDisplayShowHomeEnabled(false);
		// Any failure while building the ad is swallowed so the details still load; ad then stays
		// null, which is why every lifecycle method checks it before use.
		try {
			if (!isPro && !StaticData.isAdFree(this)) {
				adLayout = (LinearLayout) findViewById(R.id.ad);
				if (adLayout != null) {
					ad = new AdController(this, ad_id, null, adLayout);
					ad.loadAd();
				}
			}
		} catch (Exception e) {
		}
		// Runs after setContentView because onPostExecute looks up views in this layout.
		loadDetails();
	}

	private void loadDetails() {
		// A null or whitespace-only symbol starts no task and shows no dialog, so the screen keeps
		// its inflated defaults.
		if (stkString != null && stkString.trim().length() > 0) {
			new StockTask().execute();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.details_menu, menu);
		// The shared details menu has an inverse item that this screen does not use.
		menu.findItem(R.id.menu_inverse).setVisible(false);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int i = item.getItemId();
		if (i == R.id.menu_refresh) {
			loadDetails();
			return true;
		} else if (i == R.id.menu_back) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void showProcessDialog() {
		// Reuses a dialog that is already showing so repeated refresh taps do not stack dialogs; a
		// new one is made only when none exists or the last was dismissed.
		if (det_proDialog == null || !det_proDialog.isShowing()) {
			det_proDialog = ProgressDialog.show(MoreDetails.this, "", "Loading details...", true);
		}
	}

	private void stopProcessDialog() {
		// Dismissal errors are printed and ignored because both onPostExecute's finally block and
		// onDestroy call this, possibly after the window is gone.
		try {
			if (det_proDialog != null && det_proDialog.isShowing()) {
				det_proDialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		if (ad != null) {
			ad.destroy();
		}
		// Dismissed before super.onDestroy so a load still running when the screen closes leaves
		// no dialog on the finished activity.
		stopProcessDialog();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		if (ad != null) {
			ad.pause();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (ad != null) {
			ad.resume();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		if (!StaticData.isEEA()) {
			EasyTracker easyTracker = EasyTracker.getInstance(this);
			if (easyTracker != null) {
				easyTracker.activityStart(this);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (!StaticData.isEEA()) {
			EasyTracker easyTracker = EasyTracker.getInstance(this);
			if (easyTracker != null) {
				easyTracker.activityStop(this);
			}
		}
	}

	/**
	 * Returns null when no source produced data, and a response built with true when the device is
	 * offline.
	 */
	private class StockTask extends AsyncTask<String, Void, StockJSONResponse> {

		protected void onPreExecute() {
			showProcessDialog();
		}

		protected StockJSONResponse doInBackground(String... params) {

			// Offline short-circuits before any network call.
			if (!mdr.stock.commons.Util.isOnline(MoreDetails.this)) {
				return new StockJSONResponse(true);
			}
			StockJSONResponse stockResponse = null;

			if (stkString != null) {
				// HTTPUtil.isCID() picks the source: GUtil takes the symbol as given, while the
				// other path first converts it with getYStringForGString and leaves the response
				// null if that conversion returns null.
				if (HTTPUtil.isCID()) {
					stockResponse = GUtil.getIndividualDetailsDataFromG(stkString);
				} else {
					String yString = mdr.stock.commons.Util.getYStringForGString(stkString);
					if (yString != null) {
						stockResponse = mdr.stock.commons.Util.getStockDataFromWeb(yString);
					}
				}
			}
			return stockResponse;
		}

		protected void onPostExecute(StockJSONResponse response) {
			try {
				// Three outcomes: an error response shows the error dialog, a null response or
				// empty quote list changes nothing, and otherwise the views are filled from the
				// first quote only.
				if (response != null && response.isError()) {
					mdr.stock.commons.Util.showErrorDialog(null, MoreDetails.this);
				} else {
					if (response != null && response.getQuotes() != null && response.getQuotes().size() > 0) {
						StockQuote quote = response.getQuotes().get(0);
						// A name passed by the caller wins; the quote's name is used only when
						// none was given, and once set it is kept across refreshes.
						if (stk_name == null) {
							stk_name = quote.getName();
						}
						// Joined with one space, so a trade date D and time T display as "D T".
						String date = quote.getLastTradeDate();
						date += " " + quote.getLastTradeTime();
						getActionBar().setTitle(stk_name);
						// stkValue and stkChange are used without a null check, so the layout must
						// contain them; every view after them is optional and skipped when absent.
						TextView tmp = (TextView) findViewById(R.id.stkValue);
						tmp.setText(quote.getLastTradePriceOnly());
						tmp = (TextView) findViewById(R.id.stkChange);
						// Only negative changes set a colour; otherwise the view keeps whatever
						// colour it already has.
						if (quote.isNegative()) {
							tmp.setTextColor(Color.RED);
						}
						tmp.setText(quote.getChange());
						tmp = (TextView) findViewById(R.id.prevCloseVal);
						if (tmp != null)
							tmp.setText(quote.getPreviousClose());
						tmp = (TextView) findViewById(R.id.openVal);
						if (tmp != null)
							tmp.setText(quote.getOpen());
						tmp = (TextView) findViewById(R.id.high52wkVal);
						if (tmp != null)
							tmp.setText(quote.getHi52());
						tmp = (TextView) findViewById(R.id.low52wkVal);
						if (tmp != null)
							tmp.setText(quote.getLo52());
						tmp = (TextView) findViewById(R.id.lastTrdTimeVal);
						if (tmp != null)
							tmp.setText(date);
						tmp = (TextView) findViewById(R.id.exchngVal);
						if (tmp != null)
							tmp.setText(quote.getStockExchange());
						tmp = (TextView) findViewById(R.id.dayHighVal);
						if (tmp != null)
							tmp.setText(quote.getHi());
						tmp = (TextView) findViewById(R.id.dayLowVal);
						if (tmp != null)
							tmp.setText(quote.getLo());
						tmp = (TextView) findViewById(R.id.volVal);
						if (tmp != null)
							tmp.setText(quote.getVo());
						tmp = (TextView) findViewById(R.id.avvoVal);
						if (tmp != null)
							tmp.setText(quote.getAvvo());
						tmp = (TextView) findViewById(R.id.mcVal);
						if (tmp != null)
							tmp.setText(quote.getMc());
						tmp = (TextView) findViewById(R.id.peVal);
						if (tmp != null)
							tmp.setText(quote.getPe());
						tmp = (TextView) findViewById(R.id.epsVal);
						if (tmp != null)
							tmp.setText(quote.getEps());
						tmp = (TextView) findViewById(R.id.betaVal);
						if (tmp != null)
							tmp.setText(quote.getBeta());
						tmp = (TextView) findViewById(R.id.sharesVal);
						if (tmp != null)
							tmp.setText(quote.getShares());
						tmp = (TextView) findViewById(R.id.instOVal);
						if (tmp != null)
							tmp.setText(quote.getInst_own());
						tmp = (TextView) findViewById(R.id.divVal);
						if (tmp != null)
							tmp.setText(quote.getDiv());
						tmp = (TextView) findViewById(R.id.yldVal);
						if (tmp != null)
							tmp.setText(quote.getYld());
					}
				}
			} finally {
				// Runs even if filling a view throws, so the dialog is always dismissed once a
				// task finishes.
				stopProcessDialog();
			}
		}
	}
}
