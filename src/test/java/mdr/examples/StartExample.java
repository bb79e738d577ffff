package mdr.examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.QuoteServer;

/**
 * Not a test: starts one screen of the app against the stand-in server, prints its texts and
 * writes target/start-<Activity>.png. The name keeps it out of the test run; start it with
 * -Dtest=StartExample -Dexample.activity=<activity class> [-Dexample.funds=AAPL:10,MSFT:2.5, the
 * fund portfolio's holdings written first] [-Dexample.tabs=0,2, action bar tabs shown in turn,
 * each printed and written to target/start-<Activity>-<tab>.png].
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class StartExample {

	@Test
	public void start() throws Exception {
		String name = System.getProperty("example.activity", "mdr.stocks.tab.StockListTab");
		String funds = System.getProperty("example.funds");
		if (funds != null)
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
					.putString("pref_key_mf_holdings", funds).commit();
		QuoteServer server = QuoteServer.start(0);
		System.setProperty("mdr.http.host", server.baseUrl());
		try {
			Activity act = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class)).setup().get();
			String tabs = System.getProperty("example.tabs");
			if (tabs == null) {
				show(act, "");
				return;
			}
			for (String tab : tabs.split(",")) {
				act.getActionBar().setSelectedNavigationItem(Integer.parseInt(tab.trim()));
				System.out.println("== Tab " + act.getActionBar().getSelectedTab().getText());
				show(act, "-" + tab.trim());
			}
		} finally {
			server.stop();
		}
	}

	private static void show(Activity act, String suffix) throws Exception {
		View root = act.getWindow().getDecorView();
		// Loading is over once no progress bar has shown for a while (at most 30 s).
		for (int quiet = 0, i = 0; quiet < 10 && i < 600; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			quiet = busy(root) ? 0 : quiet + 1;
			Thread.sleep(50);
		}
		print(root);
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		File png = new File("target/start-" + act.getClass().getSimpleName() + suffix + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}

	private static boolean busy(View v) {
		if (v instanceof ProgressBar && v.isShown())
			return true;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (busy(((ViewGroup) v).getChildAt(i)))
					return true;
		return false;
	}

	private static void print(View v) {
		if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0)
			System.out.println(((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
