/*
 * Covers the options menu, the settings password, the connection reset, the effect of saved
 * preferences on MainActivity when it resumes, and the settings and about screens. started reads
 * the next intent from Robolectric's shadow of the activity. The server-based test starts its own
 * LabelServer and stops it at the end. The settings test opens the port preference's dialog to
 * check the input type that the filter sets.
 */
package de.pelnera.lp5printtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static de.pelnera.lp5printtool.Screen.click;
import static de.pelnera.lp5printtool.Screen.dialogFragment;
import static de.pelnera.lp5printtool.Screen.idle;
import static de.pelnera.lp5printtool.Screen.waitFor;

import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import labelserver.LabelServer;

@RunWith(RobolectricTestRunner.class)
public class MenuAndSettingsTest
{
	/**
	 * Returns the class name of the next started activity, or null so that a refused start can be
	 * asserted.
	 */
	static String started(MainActivity activity)
	{
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent == null ? null : intent.getComponent().getClassName();
	}
	
	@Test
	public void settingsOpenWithoutPasswordAndAboutOpensAbout()
	{
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(activity).clickMenuItem(R.id.action_settings);
		assertEquals(SettingsActivity.class.getName(), started(activity));
		shadowOf(activity).clickMenuItem(R.id.action_about);
		assertEquals(AboutActivity.class.getName(), started(activity));
	}
	
	@Test
	public void settingsPasswordOpensTheSettingsOnlyWhenRight()
	{
		// With a password stored, the settings item first opens a text dialog.
		Screen.preferences().edit().putString("pref_settingspassword", "secret").commit();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(activity).clickMenuItem(R.id.action_settings);
		idle();
		((MainActivity.TextInputDialog) dialogFragment(activity)).inputField.setText("wrong");
		click(activity, DialogInterface.BUTTON_POSITIVE);
		// getNextStartedActivity takes the intent off Robolectric's queue, so null here means the
		// wrong entry started nothing.
		assertNull(started(activity));
		shadowOf(activity).clickMenuItem(R.id.action_settings);
		idle();
		((MainActivity.TextInputDialog) dialogFragment(activity)).inputField.setText("secret");
		click(activity, DialogInterface.BUTTON_POSITIVE);
		assertEquals(SettingsActivity.class.getName(), started(activity));
	}
	
	@Test
	public void resetConnectionDisconnectsAndConnectsAgain() throws Exception
	{
		LabelServer server = Screen.startServer(0);
		Screen.preferences().edit().putString("pref_ip_addr", "127.0.0.1")
				.putString("pref_port", Integer.toString(server.getPort())).commit();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		waitFor(() -> activity.printer.isConnected() && !activity.isBusy());
		shadowOf(activity).clickMenuItem(R.id.action_reset);
		// The reset shows the connecting text at once, before the new connection is made.
		assertEquals("Connecting…", activity.statusButton.getText().toString());
		waitFor(() -> activity.printer.isConnected() && !activity.isBusy());
		// The layouts are loaded again after reconnecting.
		assertEquals(2, activity.state.layoutNames.size());
		controller.pause().stop().destroy();
		server.stop();
	}
	
	@Test
	public void settingsTakeEffectWhenTheActivityResumes()
	{
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		// With default preferences the activity uses the simulated client.
		assertTrue(activity.printer instanceof DemoPrinterClient);
		Screen.preferences().edit().putString("pref_ip_addr", "127.0.0.1").putBoolean("pref_mode", true)
				.putBoolean("pref_countselect", false).putBoolean("pref_layoutselect", false)
				.putString("pref_layout_display", "Label").commit();
		// Settings apply on pause and resume without a recreation. Manual mode swaps the client
		// and turns the layout spinner into an EditText, and the cleared select flags disable the
		// count button and the layout field.
		controller.pause().resume();
		assertTrue(activity.printer instanceof PrinterConnection);
		assertTrue(activity.findViewById(R.id.layoutView) instanceof EditText);
		assertFalse(activity.countButton.isEnabled());
		assertFalse(activity.findViewById(R.id.layoutView).isEnabled());
		// pref_layout_display replaces the caption of the layout field.
		assertEquals("Label", ((TextView) activity.findViewById(R.id.textLayout)).getText().toString());
		Screen.preferences().edit().putBoolean("pref_mode", false).commit();
		// With an address set and manual mode off, resuming gives the full Lp5TcpClient.
		controller.pause().resume();
		assertTrue(activity.printer instanceof Lp5TcpClient);
		controller.pause().stop().destroy();
	}
	
	@Test
	public void settingsScreenHoldsThePreferencesAndThePortTakesDigits()
	{
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
				settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
		// Each key must be present in the preferences resource.
		for (String key : new String[]{ "pref_mode", "pref_extvar", "pref_ip_addr", "pref_layout_display",
				"pref_layoutselect", "pref_printerselect", "pref_printerreset", "pref_countselect",
				"pref_dataselect", "pref_settingspassword" })
			assertNotNull(key, fragment.findPreference(key));
		EditTextPreference port = fragment.findPreference("pref_port");
		// 25001 is the port's default value.
		assertEquals("25001", port.getText());
		port.performClick();
		idle();
		// The dialog is found by the tag that androidx gives preference dialogs.
		DialogFragment dialog = (DialogFragment) settings.getSupportFragmentManager()
				.findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
		EditText edit = dialog.getDialog().findViewById(android.R.id.edit);
		assertEquals(InputType.TYPE_CLASS_NUMBER, edit.getInputType());
	}
	
	@Test
	public void aboutShowsNameAndVersion()
	{
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		TextView text = (TextView) ((android.view.ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
		// The about string puts the name and the version on separate lines.
		assertEquals("LP5 Print Tool\nVersion 1.0", text.getText().toString());
	}
}
