/*
 * Checks MainActivity with default preferences, where it uses a simulated client with fixed
 * layouts, printers and variables. The tests cover the count and data dialogs and the keeping of
 * state across pause and recreation, none of which needs a network. Each test builds its own
 * activity. The last test instead points the address at an unused port to reach the not-connected
 * refusal.
 */
package de.pelnera.lp5printtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static de.pelnera.lp5printtool.Screen.click;
import static de.pelnera.lp5printtool.Screen.dialogFragment;
import static de.pelnera.lp5printtool.Screen.idle;

import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.TextView;

import android.view.View;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import support.LayoutVariable;

@RunWith(RobolectricTestRunner.class)
public class DemoModeTest
{
	@Test
	public void startsInDemoModeWithDemoLayoutsPrintersAndVariables()
	{
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Spinner layouts = activity.findViewById(R.id.layoutView);
		Spinner printers = activity.findViewById(R.id.printerView);
		// The simulated data has three layouts and two printers, and the first layout is selected
		// at start.
		assertEquals(3, layouts.getCount());
		assertEquals("Address label", layouts.getSelectedItem());
		assertEquals(2, printers.getCount());
		assertEquals("Printer 2", printers.getItemAtPosition(1));
		// The first layout carries ten variables, the last of them named "Data 10".
		assertEquals(10, activity.state.selectedLayout.variables.size());
		LayoutVariable last = activity.state.selectedLayout.variables.get(9);
		assertEquals("Data 10", last.name);
		assertEquals(View.VISIBLE, activity.dataButton.getVisibility());
		// Without a real printer, the status button shows the simulation label instead of a
		// printer status.
		assertEquals("Simulation", activity.statusButton.getText().toString());
		assertTrue(activity.findViewById(R.id.buttonPrint).isEnabled());
	}
	
	@Test
	public void countDialogSetsTheCopiesAndKeepsThemOnEmptyInput()
	{
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.countButton.performClick();
		idle();
		MainActivity.TextInputDialog dialog = (MainActivity.TextInputDialog) dialogFragment(activity);
		// The hint shows the current copy count, which is 1 at start.
		assertEquals("1", dialog.inputField.getHint().toString());
		dialog.inputField.setText("3");
		click(activity, DialogInterface.BUTTON_POSITIVE);
		assertEquals("3", activity.countButton.getText().toString());
		assertEquals(3, activity.state.copies);
		
		activity.countButton.performClick();
		idle();
		// Confirming with the field left empty keeps the earlier 3 copies, and dialogReason drops
		// back to 0 once the dialog has closed.
		click(activity, DialogInterface.BUTTON_POSITIVE);
		assertEquals(3, activity.state.copies);
		assertEquals(0, activity.dialogReason);
	}
	
	@Test
	public void dataInputStoresTheValuesOnOkAndNothingOnCancel()
	{
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.dataButton.performClick();
		idle();
		MainActivity.MultiInputDialog dialog = (MainActivity.MultiInputDialog) dialogFragment(activity);
		LinearLayout area = dialog.getDialog().findViewById(R.id.layoutInputArea);
		// Child 2 is the label of the second variable, so labels and input fields alternate in the
		// area.
		assertEquals("Data 2", ((TextView) area.getChildAt(2)).getText().toString());
		assertEquals(10, dialog.inputFields.size());
		dialog.inputFields.get(1).setText("abc");
		// Cancel discards the typed text, so the variable keeps its null value.
		click(activity, DialogInterface.BUTTON_NEGATIVE);
		assertNull(activity.state.selectedLayout.variables.get(1).value);
		
		activity.dataButton.performClick();
		idle();
		dialog = (MainActivity.MultiInputDialog) dialogFragment(activity);
		dialog.inputFields.get(1).setText("abc");
		click(activity, DialogInterface.BUTTON_POSITIVE);
		assertEquals("abc", activity.state.selectedLayout.variables.get(1).value);
		// OK writes every field, so untouched fields become empty strings rather than null.
		assertEquals("", activity.state.selectedLayout.variables.get(0).value);
	}
	
	@Test
	public void selectionCountAndDialogReasonSurvivePauseAndVariablesSurviveRecreation()
	{
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		Spinner layouts = activity.findViewById(R.id.layoutView);
		layouts.setSelection(2);
		((Spinner) activity.findViewById(R.id.printerView)).setSelection(1);
		idle();
		activity.state.selectedLayout.variables.get(0).value = "kept";
		activity.state.copies = 4;
		// The count dialog is left open so that its reason is part of the saved state.
		activity.countButton.performClick();
		idle();
		
		// Recreation keeps the selected layout and its typed value through the saved instance
		// state, which LayoutVariable can carry as a Parcelable.
		controller.recreate();
		activity = controller.get();
		assertEquals("Price tag", activity.state.selectedLayout.name);
		assertEquals("kept", activity.state.selectedLayout.variables.get(0).value);
		controller.pause().stop().destroy();
		
		// A fresh activity built after destroy still gets back the printer, the layout, the copies
		// and the open dialog's reason 3, so these values outlive the activity.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("Printer 2", ((Spinner) activity.findViewById(R.id.printerView)).getSelectedItem());
		assertEquals("Price tag", ((Spinner) activity.findViewById(R.id.layoutView)).getSelectedItem());
		assertEquals("4", activity.countButton.getText().toString());
		assertEquals(3, activity.dialogReason);
	}
	
	@Test
	public void printIsRefusedWhenNotConnected() throws Exception
	{
		// Nothing listens on a free port, so the client stays unconnected and print is refused
		// instead of confirmed.
		Screen.preferences().edit().putString("pref_ip_addr", "127.0.0.1")
				.putString("pref_port", Integer.toString(Screen.freePort())).commit();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.findViewById(R.id.buttonPrint).performClick();
		idle();
		assertEquals("The printer is not connected.", Screen.message(activity));
	}
}
