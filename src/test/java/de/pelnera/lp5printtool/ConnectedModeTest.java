/*
 * Drives MainActivity under Robolectric against a LabelServer on the loopback address to check the
 * connected mode end to end. Before each test, connect starts the server, writes its address and
 * port into the shared preferences, clears the recorded jobs and builds the activity. It then
 * blocks until loading is over. The server writes each print or reset as a text line into
 * Screen.jobs, and the tests compare that text with what they expect. stop tears down the activity
 * first and then the server.
 */
package de.pelnera.lp5printtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static de.pelnera.lp5printtool.Screen.click;
import static de.pelnera.lp5printtool.Screen.dialogFragment;
import static de.pelnera.lp5printtool.Screen.idle;
import static de.pelnera.lp5printtool.Screen.jobs;
import static de.pelnera.lp5printtool.Screen.message;
import static de.pelnera.lp5printtool.Screen.waitFor;

import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.ArrayList;

import labelserver.LabelServer;
import support.LabelLayout;

@RunWith(RobolectricTestRunner.class)
public class ConnectedModeTest
{
	LabelServer server;
	ActivityController<MainActivity> controller;
	MainActivity activity;
	
	@Before
	public void connect() throws IOException
	{
		server = Screen.startServer(0);
		// The preferences are written before the activity is built, because MainActivity reads
		// them when it resumes during setup.
		Screen.preferences().edit().putString("pref_ip_addr", "127.0.0.1")
				.putString("pref_port", Integer.toString(server.getPort())).commit();
		// jobs is shared statically through Screen, so it is cleared to keep one test's lines out
		// of the next.
		jobs.reset();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// Connecting and loading finish asynchronously, so the tests start only once the activity
		// is idle and the first layout's variables have arrived.
		waitFor(() -> !activity.isBusy() && !activity.state.selectedLayout.variables.isEmpty());
	}
	
	@After
	public void stop() throws IOException
	{
		controller.pause().stop().destroy();
		server.stop();
	}
	
	@Test
	public void connectsAndListsTheServersLayoutsAndPrinters()
	{
		Spinner layouts = activity.findViewById(R.id.layoutView);
		Spinner printers = activity.findViewById(R.id.printerView);
		// The server supplies two layouts and two printers, and the second entry of each is
		// checked by position.
		assertEquals(2, layouts.getCount());
		assertEquals("Price tag", layouts.getItemAtPosition(1));
		assertEquals(2, printers.getCount());
		assertEquals("Warehouse", printers.getItemAtPosition(1));
		// The encoding reads UTF-8 only after the server has accepted it, as ProtocolRulesTest
		// shows for the 'O' reply.
		assertEquals("UTF-8", ((Lp5TcpClient) activity.printer).encoding);
		assertEquals(View.VISIBLE, activity.dataButton.getVisibility());
		assertEquals("ready", activity.statusButton.getText().toString());
	}
	
	@Test
	public void pickingAPrinterShowsItsStatusAndPickingALayoutLoadsItsVariables()
	{
		((Spinner) activity.findViewById(R.id.printerView)).setSelection(1);
		// The status text arrives asynchronously after the selection, so the test waits for the
		// text of the newly selected printer.
		waitFor(() -> activity.statusButton.getText().toString().equals("paper low"));
		// another printer's status is kept, not shown
		activity.printer.print("Office", "Address", 1, new ArrayList<>());
		// Printing on the other printer updates only that printer's stored label in
		// state.printers, while the status button keeps showing the selected printer's text.
		waitFor(() -> "printed 1 x Address".equals(activity.state.printers.get(0).label));
		assertEquals("paper low", activity.statusButton.getText().toString());
		
		((Spinner) activity.findViewById(R.id.layoutView)).setSelection(1);
		// pendingLayout clears once the requested variables have been delivered, so waiting on
		// both the name and the null confirms the load has finished.
		waitFor(() -> activity.state.selectedLayout.name.equals("Price tag") && activity.pendingLayout == null);
		assertEquals("Price", activity.state.selectedLayout.variables.get(0).name);
		assertEquals(View.VISIBLE, activity.dataButton.getVisibility());
	}
	
	@Test
	public void printAsksForMissingDataFirstThenSendsPrinterLayoutCopiesAndValues()
	{
		activity.findViewById(R.id.buttonPrint).performClick();
		idle();
		MainActivity.MultiInputDialog dialog = (MainActivity.MultiInputDialog) dialogFragment(activity);
		LinearLayout area = dialog.getDialog().findViewById(R.id.layoutInputArea);
		assertEquals("Recipient", ((TextView) area.getChildAt(0)).getText().toString());
		// The third field is prefilled with the layout's default value, so only the first two are
		// typed.
		assertEquals("Germany", dialog.inputFields.get(2).getText().toString());
		dialog.inputFields.get(0).setText("Jo Übel");
		dialog.inputFields.get(1).setText("Main 1");
		// The copies are set on the state directly, without going through the count dialog.
		activity.state.copies = 3;
		click(activity, DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> jobs.toString().contains("job "));
		// A job line lists the printer, the layout, the copies and then each variable as
		// name=value in layout order, and the non-ASCII letter arrives intact.
		assertEquals("job printer=Office layout=Address copies=3 Name=Jo Übel Street=Main 1 Country=Germany\n", jobs.toString());
		waitFor(() -> activity.statusButton.getText().toString().equals("printed 3 x Address"));
		
		// all filled: the confirmation decides
		activity.findViewById(R.id.buttonPrint).performClick();
		idle();
		assertEquals("Print the label?", message(activity));
		// Cancelling the confirmation sends nothing, so after one cancel and one accept exactly
		// two job lines exist in total.
		click(activity, DialogInterface.BUTTON_NEGATIVE);
		activity.findViewById(R.id.buttonPrint).performClick();
		idle();
		click(activity, DialogInterface.BUTTON_POSITIVE);
		// printing turns false once the job's result is back, so the line count below is final.
		waitFor(() -> !activity.printing);
		assertEquals(2, jobs.toString().split("\n").length);
	}
	
	@Test
	public void printToAnUnknownPrinterOrLayoutShowsTheErrorWithItsHint()
	{
		// An unknown printer combined with an unnamed layout makes the server reject the job, and
		// the error hint names the printer first.
		activity.state.selectedPrinter = "Gone";
		activity.state.selectedLayout = new LabelLayout("Nothing");
		activity.findViewById(R.id.buttonPrint).performClick();
		idle();
		click(activity, DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> dialogFragment(activity) != null);
		assertEquals("Printing failed.\nCheck the printer.", message(activity));
		click(activity, DialogInterface.BUTTON_POSITIVE);
		
		// With a known printer but an unknown layout, the hint switches to the layout.
		activity.state.selectedPrinter = "Office";
		activity.findViewById(R.id.buttonPrint).performClick();
		idle();
		click(activity, DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> dialogFragment(activity) != null);
		assertEquals("Printing failed.\nCheck the layout.", message(activity));
	}
	
	@Test
	public void printIsRefusedWhileLoading()
	{
		// The flag is set by hand to imitate a load in progress, so the print button refuses with
		// a wait message instead of asking for confirmation.
		activity.loadingPrinters = true;
		activity.findViewById(R.id.buttonPrint).performClick();
		idle();
		assertEquals("Please wait until the data is loaded.", message(activity));
	}
	
	@Test
	public void statusButtonResetsTheSelectedPrinterAfterConfirmation()
	{
		// After confirmation, the status button sends a reset for the selected printer, and the
		// server records it as a job line.
		activity.statusButton.performClick();
		idle();
		assertEquals("Reset the printer?", message(activity));
		click(activity, DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> jobs.toString().contains("reset printer=Office"));
	}
	
	@Test
	public void pausingWhileConnectingDropsTheAttemptAndResumingConnects()
	{
		// A second activity is resumed and paused at once, so its connection attempt is still
		// pending when the pause drops it.
		ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).create().start().postCreate(null).resume();
		second.pause();
		idle();
		assertFalse(second.get().printer.isConnected());
		second.resume();
		waitFor(() -> second.get().printer.isConnected());
		second.pause().stop().destroy();
	}
	
	@Test
	public void reconnectsOnceTheServerIsBack() throws IOException
	{
		// The old port is kept so that the new server listens where the activity still points.
		int port = server.getPort();
		server.stop();
		waitFor(() -> activity.statusButton.getText().toString().equals("Could not connect to the label server."));
		assertFalse(activity.printer.isConnected());
		// After the connection fails, the client's executor is shut down rather than kept running.
		assertTrue(((TcpClientBase) activity.printer).executor.isShutdown());
		server = Screen.startServer(port);
		// The activity connects and reloads again without any user action once the port accepts
		// connections.
		waitFor(() -> activity.printer.isConnected() && !activity.isBusy());
		assertTrue(activity.statusButton.getText().toString().equals("ready"));
	}
}
