/*
 * Hosts DetailsFragment in a single-pane screen, with an optional ad strip and an action-bar title
 * taken from stk_name, or stk_symbol when there is no name. Refresh is forwarded to the fragment's
 * loadDetails with TYPE_FULL, and back finishes the activity. The ad controller, when one was
 * created, follows the activity's pause, resume and destroy.
 */
package mdr.stocks;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.LinearLayout;

import mdr.commons.ad.AdController;
import mdr.commons.ad.StaticData;
import mdr.stocks.commons.tab.R;
import mdr.stocks.tab.DetailsFragment;

/**
 * Single-pane details of a stock or an index. It hosts DetailsFragment in R.id.details and passes
 * the intent extras (stk_symbol, stk_name, stk_isdow, isSource_G) on as fragment arguments.
 */
public class Details extends Activity {
	private AdController ad;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.details_main);

		// After recreation the fragment manager restores the fragment.
		if (savedInstanceState == null) {
			DetailsFragment df = new DetailsFragment();
			df.setArguments(getIntent().getExtras());
			getFragmentManager().beginTransaction().add(R.id.details, df).commit();
		}

		try {
			// Ads load only when the package name does not end in "pro" and StaticData.isAdFree is
			// false. Any exception during setup is swallowed, which leaves ad null so the
			// lifecycle methods skip it.
			if (!getPackageName().endsWith("pro") && !StaticData.isAdFree(this)) {
				LinearLayout adLayout = (LinearLayout) findViewById(R.id.ad);
				if (adLayout != null) {
					ad = new AdController(this, getString(R.string.adid_stkdetails), null, adLayout);
					ad.loadAd();
				}
			}
		} catch (Exception e) {
		}

		ActionBar ab = getActionBar();
		String name = getIntent().getStringExtra("stk_name");
		// The title is the stock name when given, otherwise the symbol.
		ab.setTitle(name != null ? name : getIntent().getStringExtra("stk_symbol"));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.details_menu, menu);
		// Inverse is for currency pairs only.
		menu.findItem(R.id.menu_inverse).setVisible(false);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The fragment is looked up on each selection, since a recreated activity holds a restored
		// instance. With no fragment attached, refresh falls through to super.
		DetailsFragment df = (DetailsFragment) getFragmentManager().findFragmentById(R.id.details);
		int id = item.getItemId();
		if (id == R.id.menu_refresh && df != null) {
			df.loadDetails(DetailsFragment.TYPE_FULL);
			return true;
		} else if (id == R.id.menu_back) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroy() {
		if (ad != null)
			ad.destroy();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// The ad is paused before the activity's own pause here, and resumed only after
		// super.onResume below.
		if (ad != null)
			ad.pause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (ad != null)
			ad.resume();
	}
}
