/*
 * Hosts a preference fragment on the activity's content area that inflates the preferences
 * resource and sets input filters on the port and address fields.
 */
package de.pelnera.lp5printtool;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;

import app.printtool.events.TextFilterMode;

/** Shows the preferences that MainActivity reads when it resumes. */
public class SettingsActivity extends AppCompatActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Runs only on first creation, because after a recreation the fragment manager restores
		// the existing fragment and the screen is not rebuilt.
		if (savedInstanceState == null)
			getSupportFragmentManager().beginTransaction()
					.replace(android.R.id.content, new SettingsFragment()).commit();
	}
	
	public static class SettingsFragment extends PreferenceFragmentCompat
	{
		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
		{
			setPreferencesFromResource(R.xml.preferences, rootKey);
			// Both keys must exist in the preferences resource, since findPreference gives null
			// otherwise and the next line would then throw.
			EditTextPreference port = findPreference("pref_port");
			// The settings test checks that this filter makes the port field use a numeric input
			// type.
			port.setOnBindEditTextListener(TextFilterMode.DIGITS);
			EditTextPreference ipAddress = findPreference("pref_ip_addr");
			ipAddress.setOnBindEditTextListener(TextFilterMode.NONE);
		}
	}
}
