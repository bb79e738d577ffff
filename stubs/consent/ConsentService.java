// Stand-in for the EEA consent service: answers "not in the EEA" unless a test sets it, and its
// consent form is a plain dialog.
package consent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class ConsentService {

	public interface Listener {
		void onAnswer(boolean personalized);
	}

	private static boolean inEea = false;

	public static boolean isRequestInEea() {
		return inEea;
	}

	/** For tests only. */
	public static void setRequestInEea(boolean eea) {
		inEea = eea;
	}

	public static void showForm(Activity act, final Listener listener) {
		new AlertDialog.Builder(act).setTitle("Your data")
				.setMessage("May we show ads that fit your interests?")
				.setPositiveButton("Personalized", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						listener.onAnswer(true);
					}
				})
				.setNegativeButton("Non-personalized", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						listener.onAnswer(false);
					}
				}).show();
	}
}
