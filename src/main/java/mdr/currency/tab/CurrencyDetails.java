/*
 * Single-pane host for currency details. On first creation it adds a CurrencyDetailsFragment built
 * from the launching intent's extras; after recreation it relies on the fragment manager to
 * restore that fragment. A banner ad appears only when the package is not the pro build and the
 * user is not ad-free, and the activity forwards pause, resume and destroy to the ad controller.
 * Refresh and inverse menu actions go to the fragment in the details container, while the back key
 * and the back menu item both finish through exit and handleBack.
 */
package mdr.currency.tab;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.LinearLayout;

import mdr.commons.ad.AdController;
import mdr.commons.ad.StaticData;
import mdr.currency.tab.fragment.CurrencyDetailsFragment;
import mdr.stock.commons.Constants;
import mdr.stocks.commons.tab.R;

public class CurrencyDetails extends Activity implements Constants{
	private AdController ad;
	protected boolean isPro = false;
	protected boolean isTitle = false;
	CurrencyDetailsFragment df = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ctab_details_main);
		isTitle = getResources().getBoolean(R.bool.display_title);
		
		// Only on the first creation; after recreation df stays null, so actionBar sets no title
		// from it.
		if (savedInstanceState == null) {
			df = new CurrencyDetailsFragment();
			df.setArguments(getIntent().getExtras());
			getFragmentManager().beginTransaction().add(R.id.details, df).commit();
		}

		// Pro status is judged only by the package name ending in "pro".
		if(this.getPackageName().endsWith("pro")) {
			isPro = true;
		}

		// Any failure while setting up the ad is swallowed, so the screen works without one; ad
		// then stays null and the lifecycle methods skip it.
		try{
			if(!isPro && !StaticData.isAdFree(this)) {
				LinearLayout adLayout = (LinearLayout)findViewById(R.id.ad);
				if(adLayout!=null) {
					ad = new AdController(this, this.getString(R.string.adid_stktablist), null, adLayout);
					ad.loadAd();
				}
			}
		} catch(Exception e){}
		
		actionBar();
	}

	protected void actionBar() {
		ActionBar ab = getActionBar();
		if(df!=null && df.getTitle()!=null)
			ab.setTitle(df.getTitle());
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.details_menu, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Looked up by container rather than through df, because df is null after recreation.
		CurrencyDetailsFragment detailsFragment = (CurrencyDetailsFragment)getFragmentManager().findFragmentById(R.id.details);
		int id = item.getItemId();
		if(detailsFragment!=null && !detailsFragment.isDetached()) {
			if (id == R.id.menu_refresh) {
				detailsFragment.refresh();
				return true;
			}else if(id == R.id.menu_inverse) {
				detailsFragment.inverse();
				return true;
			}
		}

		if (id == R.id.menu_back) {
			exit();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first key-down acts, so holding the key does not trigger exit repeatedly.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            exit();
            return true;
        }
		return super.onKeyDown(keyCode, event);
	}
	
	public void exit() {
		handleBack();
	}
	
	@Override
	public void onDestroy() {
		Log.d("**TAG***","currtabdetails:onDestroy");
		if(ad!=null)
			ad.destroy();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// The ad is paused before super.onPause and resumed after super.onResume.
		if(ad!=null)
			ad.pause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(ad!=null)
			ad.resume();
	}
	
	public void handleBack() {
		finish();
	}
}
