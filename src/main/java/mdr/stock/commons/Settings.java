package mdr.stock.commons;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * List settings: how rows are labelled (pref_key_stklist_settings: C code, N name, CN code-name),
 * kept in the default preferences. Leaving returns RESULT_OK so the list reloads with them.
 */
public class Settings extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.stocklist_settings);
		setResult(RESULT_OK);
	}
}
