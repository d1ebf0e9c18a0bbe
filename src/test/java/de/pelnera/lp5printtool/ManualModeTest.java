/*
 * Runs the manual mode against a LabelServer. With pref_mode on, the layout and printer are
 * free-text fields, and typing a layout name delivers just one variable, named by pref_extvar. The
 * test types a layout and a printer, waits for the variable and the status, and fills the value.
 * It then prints and compares the server's job line.
 */
package de.pelnera.lp5printtool;

import static org.junit.Assert.assertEquals;
import static de.pelnera.lp5printtool.Screen.click;
import static de.pelnera.lp5printtool.Screen.dialogFragment;
import static de.pelnera.lp5printtool.Screen.idle;
import static de.pelnera.lp5printtool.Screen.jobs;
import static de.pelnera.lp5printtool.Screen.waitFor;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import labelserver.LabelServer;

@RunWith(RobolectricTestRunner.class)
public class ManualModeTest
{
	@Test
	public void typedLayoutAndPrinterGetTheExternalVariableTheStatusAndPrint() throws Exception
	{
		LabelServer server = Screen.startServer(0);
		Screen.preferences().edit().putBoolean("pref_mode", true).putString("pref_extvar", "ExtVar")
				.putString("pref_ip_addr", "127.0.0.1").putString("pref_port", Integer.toString(server.getPort())).commit();
		jobs.reset();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		waitFor(() -> activity.printer.isConnected());
		
		((EditText) activity.findViewById(R.id.layoutView)).setText("Address");
		// The single variable is posted through the handler, so the test waits for the data button
		// and for pendingLayout to clear.
		waitFor(() -> activity.dataButton.getVisibility() == View.VISIBLE && activity.pendingLayout == null);
		// The data button's caption shows the external variable's name.
		assertEquals("ExtVar", activity.dataButton.getText().toString());
		assertEquals(1, activity.state.selectedLayout.variables.size());
		
		((EditText) activity.findViewById(R.id.printerView)).setText("Warehouse");
		// Typing a printer name subscribes to its status, and the server's reply updates the
		// status button.
		waitFor(() -> activity.statusButton.getText().toString().equals("paper low"));
		
		activity.dataButton.performClick();
		idle();
		((MainActivity.MultiInputDialog) dialogFragment(activity)).inputFields.get(0).setText("42");
		click(activity, DialogInterface.BUTTON_POSITIVE);
		activity.findViewById(R.id.buttonPrint).performClick();
		idle();
		click(activity, DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> jobs.toString().contains("job "));
		// The job carries only the external variable with the entered value, and it uses the
		// default of one copy.
		assertEquals("job printer=Warehouse layout=Address copies=1 ExtVar=42\n", jobs.toString());
		controller.pause().stop().destroy();
		server.stop();
	}
}
