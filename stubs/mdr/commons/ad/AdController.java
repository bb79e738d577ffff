// Stand-in for the ad network: a plain placeholder banner in the given layout, and a plain
// placeholder dialog for the interstitial. No ad is fetched.
package mdr.commons.ad;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AdController {
	private final Activity act;
	private final String adId;
	private final LinearLayout layout;
	private TextView banner;

	public AdController(Activity act, String adId, Bundle extras, LinearLayout layout) {
		this.act = act;
		this.adId = adId;
		this.layout = layout;
	}

	public void loadAd() {
		if (layout == null || banner != null)
			return;
		banner = new TextView(act);
		banner.setText("Ad");
		banner.setTag(adId);
		banner.setGravity(Gravity.CENTER);
		banner.setTextColor(Color.BLACK);
		banner.setBackgroundColor(Color.rgb(255, 224, 130));
		banner.setMinHeight(96);
		layout.addView(banner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	public void showInterstitial() {
		new AlertDialog.Builder(act).setTitle("Ad").setMessage("Interstitial ad").setPositiveButton("Close", null).show();
	}

	public void pause() {
	}

	public void resume() {
	}

	public void start() {
	}

	public void stop() {
	}

	public void destroy() {
		if (layout != null && banner != null)
			layout.removeView(banner);
		banner = null;
	}
}
