/*
 * Static helpers for opening activities, store pages and the privacy policy URL from Constants,
 * and for a dialog that offers a store page. displayPlayStoreDialog's positive button goes through
 * goToApp, so it gets the same fallback from the store app to the web page.
 */
package mdr.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Helpers shared by every app of the family.
 */
public class Util {

	public static void gotoActivity(Activity act, Class<?> cls) {
		act.startActivity(new Intent(act, cls));
	}

	/**
	 * Opens the store page of a package, on the web when no store app is installed.
	 */
	public static void goToApp(String pkg, Activity act) {
		try {
			act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.PLAY_STORE_APP_URL + pkg)));
		} catch (ActivityNotFoundException e) {
			act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.PLAY_STORE_WEB_URL + pkg)));
		}
	}

	public static void triggerPrivacyPolicy(Activity act) {
		act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.PRIVACY_POLICY_URL)));
	}

	public static boolean isNullOrEmpty(String str) {
		// Whitespace counts as empty: "  " gives true.
		return str == null || str.trim().length() == 0;
	}

	public static void displayPlayStoreDialog(final Activity act, String title, String text, String negative,
			String positive, final String pkg) {
		AlertDialog dialog = new AlertDialog.Builder(act).create();
		dialog.setTitle(title);
		dialog.setMessage(text);
		// The null is cast because setButton also has a Message overload, and a bare null would be
		// ambiguous; a null listener just closes the dialog.
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, negative, (DialogInterface.OnClickListener) null);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, positive, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				goToApp(pkg, act);
			}
		});
		dialog.show();
	}
}
