/*
 * Hosts the portfolio screen: inflates a layout holding an MFPortfolioFragment, adds a banner ad
 * for non-pro builds that are not ad-free, and routes menu actions to that fragment. Refresh,
 * remove and search go to the fragment only while it is found and attached; exit and the upgrade
 * item are handled here. Lifecycle callbacks forward start, stop, pause, resume and destroy to the
 * ad controller when one exists.
 */
package mdr.stocks.portfolio;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.LinearLayout;

import com.google.analytics.tracking.android.EasyTracker;

import mdr.commons.ad.AdController;
import mdr.commons.ad.StaticData;
import mdr.stock.commons.Constants;
import mdr.stock.commons.R;
import mdr.stock.commons.Util;
import mdr.stocks.portfolio.fragments.MFPortfolioFragment;

public class PortfolioActivity extends Activity implements Constants {
	protected boolean isPro = false;
	MenuItem goProMenu;
	private AdController ad;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.portfolio_main);
		if (getPackageName().endsWith("pro")) {
			isPro = true;
		}
		// Ad setup errors are swallowed so the portfolio still opens; ad then stays null and every
		// lifecycle method checks it.
		try {
			if (!isPro) {
				LinearLayout adLayout = (LinearLayout) findViewById(R.id.ad);
				if (adLayout != null && !StaticData.isAdFree(this)) {
					ad = new AdController(this, getString(R.string.adid_portfolio), null, adLayout);
					ad.loadAd();
				}
			}
		} catch (Exception e) {
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.portfolio_menu, menu);
		goProMenu = menu.findItem(R.id.menu_stockspro);
		// The pro build hides the upgrade item.
		if (goProMenu != null && isPro)
			goProMenu.setVisible(false);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Looked up on every selection; when the fragment is missing or detached, its three items
		// fall through to the checks below and then to super.
		MFPortfolioFragment fView = (MFPortfolioFragment) getFragmentManager().findFragmentById(R.id.portfolio_f);
		int i = item.getItemId();
		if (fView != null && !fView.isDetached()) {
			if (i == R.id.menu_refresh) {
				fView.refresh();
				return true;
			} else if (i == R.id.menu_remove) {
				fView.remove();
				return true;
			} else if (i == R.id.menu_search) {
				fView.add();
				return true;
			}
		}
		if (i == R.id.menu_exit) {
			finish();
			return true;
		} else if (!isPro && i == R.id.menu_stockspro) {
			goPro();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void goPro() {
		Util.displayUpgradeDialog(this, 0);
	}

	@Override
	public void onDestroy() {
		Log.d("**TAG***", "PortfolioActivity:onDestroy");
		if (ad != null) {
			ad.destroy();
		}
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
		if (ad != null) {
			// Ad start here pairs with the ad stop at the top of onStop.
			ad.start();
		}
		if (!StaticData.isEEA()) {
			EasyTracker easyTracker = EasyTracker.getInstance(this);
			if (easyTracker != null) {
				easyTracker.activityStart(this);
			}
		}
	}

	@Override
	public void onStop() {
		if (ad != null) {
			ad.stop();
		}
		super.onStop();
		if (!StaticData.isEEA()) {
			EasyTracker easyTracker = EasyTracker.getInstance(this);
			if (easyTracker != null) {
				easyTracker.activityStop(this);
			}
		}
	}
}
