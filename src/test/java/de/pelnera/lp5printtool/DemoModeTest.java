package de.pelnera.lp5printtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
		assertEquals(3, layouts.getCount());
		assertEquals("Address label", layouts.getSelectedItem());
		assertEquals(2, printers.getCount());
		assertEquals("Printer 2", printers.getItemAtPosition(1));
		assertEquals(10, activity.state.selectedLayout.b.size());
		LayoutVariable last = activity.state.selectedLayout.b.get(9);
		assertEquals("Data 10", last.name);
		assertEquals(View.VISIBLE, activity.dataButton.getVisibility());
		assertEquals("Simulation", activity.statusButton.getText().toString());
		assertTrue(activity.findViewById(R.id.buttonPrint).isEnabled());
	}
}
