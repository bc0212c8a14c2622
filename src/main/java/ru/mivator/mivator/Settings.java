/*
 * Shows the preference screen built from the settings XML and keeps the server entry's summary
 * matching its value.
 */
package ru.mivator.mivator;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

public class Settings extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
		
		// The first summary comes from the launching intent's extra, not from the stored
		// preference.
		findPreference("conf_tv_server").setSummary(getIntent().getStringExtra("conf_tv_server"));
		// keep the summary showing the current server address
		findPreference("conf_tv_server").setOnPreferenceChangeListener(
		new Preference.OnPreferenceChangeListener() {
    		public boolean onPreferenceChange(Preference preference, Object newValue) {
    			findPreference("conf_tv_server").setSummary(newValue.toString());
    			// Returning true lets the edited value be saved; false would reject it.
    			return true;
		}
		});
    }

}
