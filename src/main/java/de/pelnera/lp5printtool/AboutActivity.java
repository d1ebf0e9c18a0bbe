/*
 * Builds a single text view when created, filling the about text with the app name and the
 * package's version name; the version is left empty if the package lookup fails.
 */
package de.pelnera.lp5printtool;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/** Shows the app's name and version. */
public class AboutActivity extends AppCompatActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		String version;
		try
		{
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			version = "";
		}
		TextView text = new TextView(this);
		// The about string takes the app name as its first argument and the version as its second.
		text.setText(getString(R.string.s_about, getString(R.string.app_name), version));
		setContentView(text);
	}
}
