/*
 * Tabbed currency screen built on StockListTab. Action bar tabs come from a string array, and the
 * first three tabs each show a fragment (home, list, converter) that is cached by tag and attached
 * or detached as tabs change. The tab at AD_TAB_INDX is left out once the user is ad-free. The
 * selected tab index survives recreation and decides which menu items are visible. Menu actions go
 * to the current fragment when it is a BaseFragment; the rest are handled here. A chosen quote
 * opens its details in the adjacent pane in dual-pane layouts, or by starting CurrencyDetails
 * otherwise.
 */
package mdr.currency.tab;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import mdr.commons.ad.RemoveAd;
import mdr.commons.ad.StaticData;
import mdr.commons.eea.EEAUtil;
import mdr.currency.tab.fragment.BaseFragment;
import mdr.currency.tab.fragment.CCFragment;
import mdr.currency.tab.fragment.CurrencyDetailsFragment;
import mdr.currency.tab.fragment.CurrencyFragment;
import mdr.currency.tab.fragment.HomeCurrencyFragment;
import mdr.currencycommons.CurrencyQuote;
import mdr.stocks.commons.tab.R;
import mdr.stocks.tab.StockListTab;
import mdr.util.Util;

public class CurrencyTabActivity extends StockListTab{
	/**
	 * Starts at 1, the "list" entry of F_TAGS.
	 */
	int tab = DEFAULT_TAB_INDX;
	private static final int AD_TAB_INDX = 4;
	private static final int DEFAULT_TAB_INDX = 1;
	/**
	 * F_TAGS and F_CLASSES are parallel arrays indexed by tab position; each tag finds an existing
	 * fragment instance for that position.
	 */
	private static final String[] F_TAGS = {"home","list","converter"};
	private static final Class[] F_CLASSES = {HomeCurrencyFragment.class, CurrencyFragment.class,CCFragment.class};
	AlertDialog alertDlg;
	MenuItem menuAdd;
	MenuItem menuInvrse;
	MenuItem menuRefresh;
	MenuItem menuRemove;
	MenuItem menuRemAds;
	MenuItem menuRearrange;
	private EasyTracker tracker;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Both fields are set before super.onCreate; actionBar later selects whichever tab index
		// equals tab.
		isAdjustOnResume = false;
		if(savedInstanceState!=null) {
			tab = savedInstanceState.getInt("tab",DEFAULT_TAB_INDX);
		}
		super.onCreate(savedInstanceState);
		if(!StaticData.isEEA()) {
			tracker = EasyTracker.getInstance(this);
		}
	}
	
	@Override
	protected void actionBar() {
		ActionBar ab = getActionBar();
		ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		if(!isTitle)
			ab.setDisplayShowTitleEnabled(false);

		String[] tabs = this.getResources().getStringArray(R.array.currency_tab_heads);
		ActionBar.Tab tab;
		for (int i = 0; i < tabs.length; i++) {
			// The remove-ads tab is skipped for ad-free users.
			if (i!= AD_TAB_INDX || !StaticData.isAdFree(this)) {
				tab = ab.newTab().setText(tabs[i]).setTabListener(this);
				// Adding a tab with selection true makes the action bar select it, which runs
				// onTabSelected.
				if (i == this.tab)
					ab.addTab(tab, true);
				else
					ab.addTab(tab, false);
			}
		}
	}
	
	/**
	 * A null quote is ignored.
	 */
	public void showDetails(CurrencyQuote q) {
		if(q==null)
			return;
		Bundle bundle = new Bundle();
		bundle.putString("stk_symbol", q.getSymbol());
		if(isDualPane) {
			CurrencyDetailsFragment detailsFragment = 
					(CurrencyDetailsFragment)getFragmentManager().findFragmentById(R.id.details);
			// If the pane already shows this symbol, it is reloaded in full; otherwise a new
			// fragment replaces it with a fade.
			if(detailsFragment!=null && ! detailsFragment.isDetached() && 
					detailsFragment.getReqSymbl().equals(q.getSymbol())){
				detailsFragment.loadDetails(CurrencyDetailsFragment.TYPE_FULL);
			}else {
				detailsFragment = new CurrencyDetailsFragment();
				detailsFragment.setArguments(bundle);
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				transaction.replace(R.id.details, detailsFragment);
				transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				transaction.commit();
			}
		} else {
			Intent intent = new Intent(this, CurrencyDetails.class);
			intent.putExtras(bundle);
			// CLEAR_TOP returns to an existing CurrencyDetails on the back stack instead of
			// stacking another one.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}
	/**
	 * Fragment of the current tab: onTabUnselected detaches it, and onOptionsItemSelected sends
	 * menu actions to it.
	 */
	Fragment f;
	
	
	@Override
	public void onTabSelected(final ActionBar.Tab tabSelected, FragmentTransaction transaction) {
		int curr = tabSelected.getPosition();
		// An interstitial shows only when the tab actually changes; for example, re-adding tab 1
		// while tab is already 1 shows none.
		if(curr!=tab)
			showInterstitialInside();
		
		FragmentManager fragmentManager = getFragmentManager();
		// The loop matches the selected position to an F_TAGS index; a position with no match
		// leaves tab and f unchanged.
		for (int indx = 0; indx < F_TAGS.length; indx++){
			if (curr != indx)
				continue;
			tab = curr;
			if(tab==AD_TAB_INDX && !StaticData.isAdFree(this)){
				if(tracker!=null)
					tracker.send(MapBuilder.createEvent("ui","tab_click", "tab_remove_ads", null).build());
				Util.gotoActivity(this,RemoveAd.class);
				break;
			}
			
			// Reusing the fragment by tag and attaching it keeps its state; otherwise a new one is
			// created from the intent extras and placed in main_f under its tag.
			f = fragmentManager.findFragmentByTag(F_TAGS[indx]);
			if (f == null) {
				f = Fragment.instantiate(this, F_CLASSES[indx].getName(),
						this.getIntent().getExtras());
				transaction.replace(R.id.main_f, f, F_TAGS[indx]);
			} else {
				transaction.attach(f);
			}
			break;
		}
		// Menu items are null until the menu is created, so adjustMenu skips them on early calls.
		adjustMenu();
	}
	
	/**
	 * The list tab shows add, remove, inverse, refresh and rearrange. Other tabs hide add, remove
	 * and rearrange; tabs up to index 2 keep inverse and refresh. The remove-ads item is hidden
	 * once the user is ad-free.
	 */
	private void adjustMenu(){
		if(StaticData.isAdFree(this) && menuRemAds!=null && menuRemAds.isVisible())
			menuRemAds.setVisible(false);
		
		if(F_TAGS[tab].equals("list")){
			if(menuAdd!=null && !menuAdd.isVisible())
				menuAdd.setVisible(true);
			if(menuRemove!=null && !menuRemove.isVisible())
				menuRemove.setVisible(true);
			if(menuInvrse!=null && !menuInvrse.isVisible())
				menuInvrse.setVisible(true);
			if(menuRefresh!=null && !menuRefresh.isVisible())
				menuRefresh.setVisible(true);
			if(menuRearrange!=null && !menuRearrange.isVisible())
				menuRearrange.setVisible(true);
		}else {
			if(tab>2) {
				if(menuAdd!=null && menuAdd.isVisible())
					menuAdd.setVisible(false);
				if(menuRemove!=null && menuRemove.isVisible())
					menuRemove.setVisible(false);
				if(menuInvrse!=null && menuInvrse.isVisible())
					menuInvrse.setVisible(false);
				if(menuRefresh!=null && menuRefresh.isVisible())
					menuRefresh.setVisible(false);
				if(menuRearrange!=null && menuRearrange.isVisible())
					menuRearrange.setVisible(false);
			} else {
				if(menuAdd!=null && menuAdd.isVisible()) 
					menuAdd.setVisible(false);
				if(menuRemove!=null && menuRemove.isVisible())
					menuRemove.setVisible(false);
				if(menuRearrange!=null && menuRearrange.isVisible())
					menuRearrange.setVisible(false);
				if(menuInvrse!=null && !menuInvrse.isVisible())
					menuInvrse.setVisible(true);
				if(menuRefresh!=null && !menuRefresh.isVisible())
					menuRefresh.setVisible(true);
			}
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction transaction) {
		// Detaching rather than removing keeps the fragment in the manager, so findFragmentByTag
		// finds it again later.
		if(f!=null && !f.isDetached())
			transaction.detach(f);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean menuRtn = super.onCreateOptionsMenu(menu);
		if(menu!=null){
			menuAdd = menu.findItem(R.id.menu_search);
			menuRemove = menu.findItem(R.id.menu_remove);
			menuRefresh = menu.findItem(R.id.menu_refresh);
			menuInvrse = menu.findItem(R.id.menu_inverse);
			menuRemAds = menu.findItem(R.id.menu_removeAds);
			menuRearrange = menu.findItem(R.id.menu_rearrange);
			
			// The consent item is shown only to EEA users.
			MenuItem item = menu.findItem(R.id.menu_consent);
			if(item!=null && !StaticData.isEEA())
				item.setVisible(false);
			// Run again here because tabs may have been selected before this menu existed.
			adjustMenu();
		}
		return menuRtn;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Fragment actions apply only while the current fragment is attached and is a
		// BaseFragment; refresh also shows an interstitial.
		if(f!=null && !f.isDetached() && f instanceof BaseFragment) {
			if (id == R.id.menu_refresh) {
				showInterstitialInside();
				((BaseFragment)f).refresh();
				return true;
			}else if(id == R.id.menu_remove) {
				((BaseFragment)f).remove();
				return true;
			}else if(id == R.id.menu_search) {
				((BaseFragment)f).add();
				return true;
			}else if(id == R.id.menu_inverse) {
				((BaseFragment)f).inverse();
				return true;
			} else if(id == R.id.menu_rearrange) {
				((BaseFragment)f).rearrange();
				return true;
			}
		}
		
		if (id == R.id.menu_exit) {
			if(tracker!=null)
				tracker.send(MapBuilder.createEvent("ui","menu_click", "menu_exit", null).build());
			exit();
        	return true;
        } else if (id == R.id.menu_rate) {
        	if(tracker!=null)
				tracker.send(MapBuilder.createEvent("ui","menu_click", "menu_rate", null).build());
            Util.goToApp(getPackageName(),this);
        	return true;
        } else if (id == R.id.menu_share) {
        	if(tracker!=null)
				tracker.send(MapBuilder.createEvent("ui","menu_click", "menu_share", null).build());
        	share();
        	return true;
        } else if (id == R.id.menu_removeAds) {
        	if(tracker!=null)
				tracker.send(MapBuilder.createEvent("ui","menu_click", "menu_remove_ads", null).build());
        	Util.gotoActivity(this,RemoveAd.class);
        	return true;
        } else if (id == R.id.menu_consent) {
        	EEAUtil.triggerEEAConsent(this, true, null);
        } else if (id == R.id.menu_policy) {
        	Util.triggerPrivacyPolicy(this);
        }

		return super.onOptionsItemSelected(item);
	}

	
	
	@Override
	protected void onPostResume() {
		super.onPostResume();
		try{
			// For users who are not ad-free, a selection left on the remove-ads tab (for example
			// on returning from RemoveAd) is moved to tab 0. Any exception, such as from a missing
			// action bar, is ignored.
			if(!StaticData.isAdFree(this)) {
				if (getActionBar().getSelectedNavigationIndex() == AD_TAB_INDX) {
					getActionBar().setSelectedNavigationItem(0);
				}
			}
		} catch(Exception e){}
	} 
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate before the tabs are built.
		outState.putInt("tab", tab);
	}
}
