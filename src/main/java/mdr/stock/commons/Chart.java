/*
 * Shows a price chart for one symbol, with one action-bar tab per time range. onCreate reads the
 * symbol, name and feature flags from the launching intent, using resource defaults when an extra
 * is missing. It then builds the tabs, starts an ad where allowed, and loads the first range. Each
 * load runs a ChartTask, whose background step fetches either a ready chart image or YChartData.
 * Its UI step draws whichever arrived into chartLayout, and a progress dialog stays up between the
 * two steps.
 */
package mdr.stock.commons;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.analytics.tracking.android.EasyTracker;

import mdr.commons.ad.AdController;
import mdr.stock.commons.chart.YChartService;
import mdr.stock.commons.chart.model.YChartData;
import mdr.util.HTTPUtil;

public class Chart extends Activity implements ActionBar.TabListener {

	/**
	 * Static, so the mutual-funds replacement made in onCreate stays in place for every later
	 * instance in the same process; tab positions index straight into this array.
	 */
	private static String[] times = new String[] { "1d", "5d", "1m", "2m",
			"3m", "6m", "1y", "2y", "3y", "5y", "max" };

	private ProgressDialog det_proDialog = null;
	private String stk_name = null;
	private String symbl = null;
	private LinearLayout chartLayout = null;
	private boolean isPro = false;
	private boolean allCharts = false;
	private boolean isGSource = false;
	private AdController ad;
	LinearLayout adLayout;
	boolean isGoogPlay = true;
	/**
	 * Written by ChartTask's background step only when no image came back, and read in
	 * onPostExecute; it is not reset between loads.
	 */
	private YChartData yChartData = null;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.chart);

		isGoogPlay = getResources().getBoolean(R.bool.is_goog_play);

		chartLayout = (LinearLayout) findViewById(R.id.chart);

		boolean isAdFree = false;

		// Each extra falls back to a resource or StaticData default, so a missing extra changes
		// nothing; with a null intent the symbol and name stay null.
		Intent intent = getIntent();
		if (intent != null) {
			symbl = intent.getStringExtra("stk_symbol");
			stk_name = intent.getStringExtra("stk_name");
			isAdFree = intent.getBooleanExtra("isAdFree", mdr.commons.ad.StaticData.isAdFree(this));
			allCharts = intent.getBooleanExtra("allCharts", getResources().getBoolean(R.bool.allCharts));
			isGSource = intent.getBooleanExtra("isGSource", "G".equalsIgnoreCase(getString(R.string.stk_data_source)));
		}

		if (getPackageName().contains("mdr.mutualfunds")) {
			times = new String[] { "1mo", "2m", "3m", "6m", "1y", "2y", "3y",
					"5y", "max" };
		}

		// Any package name ending in pro turns on the full tab set and suppresses ads.
		if (getPackageName().endsWith("pro"))
			isPro = true;

		actionbar();

		// Ad setup failures are swallowed so the chart below still loads.
		try {
			if (!isPro && !isAdFree) { // No ads for PRO version or when ad free
				adLayout = (LinearLayout) findViewById(R.id.ad);
				if (adLayout != null) {
					if (isGoogPlay) {
						ad = new AdController(this, getString(R.string.adid_chart), null, adLayout);
						ad.loadAd();
					} else {
						loadAmzAd();
					}
				}
			}
		} catch (Exception e) {
		}

		loadChart(times[0]);
	}

	private void loadAmzAd() {
	}

	private void loadChart(String time) {
		new ChartTask().execute(time);
	}

	private void actionbar() {
		getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		ActionBar.Tab tab;
		int i = 0;

		for (String value : times) {
			tab = getActionBar().newTab();
			tab.setText(times[i++]);
			tab.setTabListener(this);
			getActionBar().addTab(tab);
			// With pro or allCharts, outside commodities packages, every range gets a tab.
			// Otherwise the loop stops once the second tab is added (1d and 5d for the default
			// ranges). On Google Play builds outside commodities and .tab packages it first adds a
			// more-charts tab.
			if ((isPro || allCharts) && !this.getPackageName().contains("commodities"))
				continue;
			else if (i > 1) {
				if (isGoogPlay && !getPackageName().contains("commodities") && !getPackageName().contains(".tab")) {
					tab = getActionBar().newTab();
					tab.setText(getResources().getString(R.string.stkdet_chrtLinkMore));
					tab.setTabListener(this);
					getActionBar().addTab(tab);
				}
				break;
			}
		}

		getActionBar().setTitle(stk_name);
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Mirrors the tab limit in actionbar: in the free build position 2 is the more-charts tab,
		// so choosing it or anything beyond opens the upgrade dialog instead of indexing times.
		if (!isPro && !allCharts && tab.getPosition() > 1)
			Util.displayUpgradeDialog(this, Constants.DIALOG_PROEXIT);
		else
			loadChart(times[tab.getPosition()]);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.chart_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_back) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Reuses a dialog that is already showing, so overlapping loads do not stack dialogs.
	 */
	private void showProcessDialog() {
		if (det_proDialog == null || !det_proDialog.isShowing())
			det_proDialog = ProgressDialog.show(this, "", "Loading Chart...", true);
	}

	/**
	 * Dismiss errors are caught and logged, since this runs both from onDestroy and from the
	 * task's completion.
	 */
	private void stopProcessDialog() {
		try {
			if (det_proDialog != null && det_proDialog.isShowing())
				det_proDialog.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    @Override
	public void onDestroy() {
		stopProcessDialog();
		if (ad != null) ad.destroy();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		if (ad != null) ad.pause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (ad != null) ad.resume();
	}

    /**
     * Analytics tracking is skipped when StaticData reports an EEA user; onStop applies the same
     * check so start and stop stay paired.
     */
    @Override
    public void onStart() {
        super.onStart();
        if(!mdr.commons.ad.StaticData.isEEA()) {
            EasyTracker easyTracker = EasyTracker.getInstance(this);
            if (easyTracker != null) {
                easyTracker.activityStart(this); // Google Analytics.
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if(!mdr.commons.ad.StaticData.isEEA()) {
            EasyTracker easyTracker = EasyTracker.getInstance(this);
            if (easyTracker != null) {
                easyTracker.activityStop(this); // Google Analytics.
            }
        }
    }

    @Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	private class ChartTask extends AsyncTask<String, Void, Drawable> {
        @Override
		protected void onPreExecute() {
			showProcessDialog();
		}

		/**
		 * Non-G data fetches an image, using a separate loader in currency packages, and fetches
		 * YChartData when the image is null. G data uses a G chart image when HTTPUtil.isCID()
		 * holds. Otherwise it maps the symbol to a Y symbol and fetches YChartData, leaving the
		 * image null.
		 */
		@Override
		protected Drawable doInBackground(String... times) {
			Drawable res = null;

			if(!isGSource) {
			    if(!getPackageName().contains("mdr.currency")) {
                    res = Util.loadImageFromWeb(times[0], symbl, "high");
                    if (res == null) // Attempt to create Y Charts
                        yChartData = YChartService.getYChartData(symbl, times[0]);
                } else {
                    res = Util.loadCurrencyImageFromWeb(times[0], symbl, "high");
                    if (res == null) // Attempt to create Y Charts
                        yChartData = YChartService.getYChartData(symbl, times[0]);
                }
            } else {
                if(HTTPUtil.isCID())
                    res = Util.getGChartImage(times[0], symbl, "high");
                else {
                    // A null mapping leaves both results empty, so onPostExecute only clears the
                    // layout.
                    String strYString = Util.getYStringForGString(symbl);
                    Log.d("Util","Showing chart for G-" + symbl+ "-Y sym:" + strYString);
                    if(strYString != null)
                        yChartData = YChartService.getYChartData(strYString, times[0]);
                }
            }

			return res;
		}

		@Override
		protected void onPostExecute(Drawable result) {
			// Runs on the UI thread; the finally block dismisses the progress dialog even if
			// building the view throws.
			try {
				if (result != null) {
					chartLayout.removeAllViews();
					ImageView image = new ImageView(Chart.this);

					image.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
					// The drawable becomes the background of a view that fills the layout, so it
					// stretches to the layout's size.
					image.setBackground(result);

					chartLayout.addView(image);
				} else {	// Attempt to generate Y chart
					chartLayout.removeAllViews();
					if(yChartData != null) {
						View yChartView = YChartService.generateYChart(yChartData, Chart.this);
						if(yChartView != null)
							chartLayout.addView(yChartView);
					}
				}
			} finally {
				stopProcessDialog();
			}
		}
	}
}
