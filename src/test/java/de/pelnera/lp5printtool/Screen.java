package de.pelnera.lp5printtool;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import labelserver.LabelServer;

/** Test helpers: the main looper, the open dialog, the preferences and the label-server stand-in. */
final class Screen
{
	/** What the label-server stand-in wrote. */
	static final ByteArrayOutputStream jobs = new ByteArrayOutputStream();
	
	/**
	 * The data file path is relative to the working directory the tests run in, and the print
	 * stream flushes on each line, so a job shows in jobs as soon as it is written.
	 */
	static LabelServer startServer(int port) throws IOException
	{
		return new LabelServer(port, Paths.get("stubs/labelserver/labels.txt"), new PrintStream(jobs, true));
	}
	
	/** A loopback port that nothing listens on. */
	static int freePort() throws IOException
	{
		// Port 0 makes the system choose an unused port; the socket closes on return, so the port
		// is free again but not reserved.
		try (ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
	}
	
	static SharedPreferences preferences()
	{
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}
	
	/** Runs the main looper, with its clock, until the condition holds. */
	static void waitFor(BooleanSupplier condition)
	{
		// 500 rounds of 50 ms give up to 25 s of looper time, and the 10 ms sleeps at least 5 s of
		// real time for replies from other threads.
		for (int i = 0; i < 500; ++i)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean())
				return;
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				throw new RuntimeException(e);
			}
		}
		fail("condition not reached");
	}
	
	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	static MainActivity.ResultDialog dialogFragment(MainActivity activity)
	{
		return (MainActivity.ResultDialog) activity.getSupportFragmentManager().findFragmentByTag("dialog");
	}
	
	static String message(MainActivity activity)
	{
		// A dialog tagged "dialog" must be showing, since findFragmentByTag gives null otherwise.
		TextView text = dialogFragment(activity).getDialog().findViewById(android.R.id.message);
		return text.getText().toString();
	}
	
	/** Clicks a button of the open dialog, e.g. {@link AlertDialog#BUTTON_POSITIVE}. */
	static void click(MainActivity activity, int button)
	{
		((AlertDialog) dialogFragment(activity).getDialog()).getButton(button).performClick();
		// Runs the work the click posted to the main looper.
		idle();
	}
}
