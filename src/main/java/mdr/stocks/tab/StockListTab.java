package mdr.stocks.tab;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.Locale;

import mdr.commons.ad.AdController;
import mdr.commons.ad.RemoveAd;
import mdr.commons.ad.StaticData;
import mdr.commons.eea.EEAUtil;
import mdr.stock.commons.Constants;
import mdr.stock.commons.StockCountryNotification;
import mdr.stock.commons.Util;
import mdr.stocks.commons.tab.R;

/**
 * The stock screen: Stocks and Markets tabs over one StockListFragment, the tab position being
 * the fragment's mode. Subclasses with other tabs override actionBar and the tab callbacks; the
 * layout, ads, menu and the country suggestion stay here.
 */
public class StockListTab extends Activity implements ActionBar.TabListener, Constants {

	/** Whether onResume puts the list in the mode of the selected tab (the currency tabs turn it off). */
	protected boolean isAdjustOnResume = true;
	protected boolean isTitle = true;
	protected boolean isDualPane = false;
	protected boolean isPro = false;

	/** Every this many calls of showInterstitialInside shows the interstitial once. */
	private static final int INTERSTITIAL_EVERY = 5;
	private static final String PREF_KEY_COUNTRY_NOTI = "pref_key_noti_country";

	private AdController ad;
	private int interstitialCalls = 0;
	/** Set once this class's own tabs show the stock list; subclasses with other tabs leave it unset. */
	private boolean isStockList = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stocklist_tab);
		isTitle = getResources().getBoolean(R.bool.display_title);
		View details = findViewById(R.id.details);
		isDualPane = details != null && details.getVisibility() == View.VISIBLE;
		if (getPackageName().endsWith("pro"))
			isPro = true;
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.ad);
		if (!isPro && adLayout != null && !StaticData.isAdFree(this)) {
			ad = new AdController(this, getString(R.string.adid_stktablist), null, adLayout);
			ad.loadAd();
		}
		actionBar();
		new StockCountryNotification(this, PREF_KEY_COUNTRY_NOTI, Locale.getDefault().getCountry())
				.checkForNotification(true);
	}

	protected void actionBar() {
		ActionBar ab = getActionBar();
		ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		if (!isTitle)
			ab.setDisplayShowTitleEnabled(false);
		// Positions are the modes: MODE_STK 0, MODE_MKT 1. The first tab added is selected.
		ab.addTab(ab.newTab().setText(R.string.tab_stocks).setTabListener(this), MODE_STK);
		ab.addTab(ab.newTab().setText(R.string.tab_markets).setTabListener(this), MODE_MKT);
	}

	private StockListFragment listFragment() {
		Fragment f = getFragmentManager().findFragmentById(R.id.main_f);
		return f instanceof StockListFragment ? (StockListFragment) f : null;
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		isStockList = true;
		StockListFragment f = listFragment();
		if (f == null)
			ft.replace(R.id.main_f, new StockListFragment());
		else
			f.changeMode(tab.getPosition(), true);
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.stocklist_tab_menu, menu);
		menu.findItem(R.id.menu_inverse).setVisible(false);
		menu.findItem(R.id.menu_settings).setVisible(isStockList);
		menu.findItem(R.id.menu_stockspro).setVisible(isStockList && !isPro);
		menu.findItem(R.id.menu_removeAds).setVisible(!isPro && !StaticData.isAdFree(this));
		menu.findItem(R.id.menu_consent).setVisible(StaticData.isEEA());
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Only the stock list is served here: a subclass showing other fragments handles its
		// items itself before calling this.
		StockListFragment f = listFragment();
		if (f != null && !f.isDetached()) {
			if (id == R.id.menu_search) {
				f.searchStock();
			} else if (id == R.id.menu_remove) {
				f.remove();
			} else if (id == R.id.menu_refresh) {
				showInterstitialInside();
				f.refresh();
			} else if (id == R.id.menu_rearrange) {
				f.reArrange();
			} else if (id == R.id.menu_settings) {
				f.settings();
			} else if (id == R.id.menu_stockspro) {
				f.goPro();
			} else if (id == R.id.menu_exit) {
				exit();
			} else if (id == R.id.menu_share) {
				share();
			} else if (id == R.id.menu_rate) {
				Util.goToApp(getPackageName(), this);
			} else if (id == R.id.menu_removeAds) {
				Util.gotoActivity(this, RemoveAd.class);
			} else if (id == R.id.menu_policy) {
				Util.triggerPrivacyPolicy(this);
			} else if (id == R.id.menu_consent) {
				EEAUtil.triggerEEAConsent(this, true, null);
			} else {
				return super.onOptionsItemSelected(item);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void share() {
		Util.share(getString(R.string.stk_share_txt), getString(R.string.stk_share_email_subj), this);
	}

	public void exit() {
		Util.handleBack(this);
	}

	public void showInterstitialInside() {
		if (isPro || ad == null || StaticData.isAdFree(this))
			return;
		if (++interstitialCalls % INTERSTITIAL_EVERY == 0)
			ad.showInterstitial();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (ad != null)
			ad.resume();
		// changeMode loads only when the list's mode differs from the selected tab.
		StockListFragment f = listFragment();
		if (isAdjustOnResume && f != null && getActionBar() != null)
			f.changeMode(getActionBar().getSelectedNavigationIndex(), true);
	}

	@Override
	protected void onPause() {
		if (ad != null)
			ad.pause();
		super.onPause();
	}

	@Override
	public void onStart() {
		super.onStart();
		if (ad != null)
			ad.start();
		if (!StaticData.isEEA())
			EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		if (ad != null)
			ad.stop();
		super.onStop();
		if (!StaticData.isEEA())
			EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onDestroy() {
		if (ad != null)
			ad.destroy();
		super.onDestroy();
	}
}
