package mdr.commons.eea;

import android.app.Activity;
import android.preference.PreferenceManager;

import consent.ConsentService;

/**
 * Asks the consent service whether the user is in the EEA and, there, shows its consent form and
 * keeps the answer.
 */
public class EEAUtil {

	public static final String PREF_CONSENT = "pref_eea_consent";

	public static boolean isEEA() {
		return ConsentService.isRequestInEea();
	}

	/**
	 * Shows the form when in the EEA and either asked to or no answer is stored yet; onDone runs
	 * after the answer is stored, or at once when no form is shown.
	 */
	public static void triggerEEAConsent(final Activity act, boolean isForced, final Runnable onDone) {
		boolean answered = PreferenceManager.getDefaultSharedPreferences(act).contains(PREF_CONSENT);
		if (!isEEA() || (answered && !isForced)) {
			if (onDone != null)
				onDone.run();
			return;
		}
		ConsentService.showForm(act, new ConsentService.Listener() {
			@Override
			public void onAnswer(boolean personalized) {
				PreferenceManager.getDefaultSharedPreferences(act).edit().putBoolean(PREF_CONSENT, personalized).commit();
				if (onDone != null)
					onDone.run();
			}
		});
	}
}
