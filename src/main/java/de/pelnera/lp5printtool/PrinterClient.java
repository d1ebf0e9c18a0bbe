package de.pelnera.lp5printtool;

import app.printtool.events.LayoutEntry;
import support.LayoutVariable;

import java.util.List;

/**
 * A connection to a label server, real or simulated. Results come back through the
 * {@link ClientCallback} on the thread that created the client.
 */
public interface PrinterClient
{
	void connect();
	/** @return {@code true} if a connection was ended. */
	boolean disconnect(Exception error);
	boolean isConnected();
	/** Requests the layout names ({@link ClientCallback#onLayoutNames}). */
	void listLabels();
	/** Requests the printers ({@link ClientCallback#onPrinters}). */
	void enumPrinters();
	/** Requests the variables of a layout ({@link ClientCallback#onLayoutVariables}). */
	void queryValues(String layoutName);
	/** Subscribes to the status of a printer ({@link ClientCallback#onPrinterStatus}). */
	void subscribeStatus(String printerName);
	/** Resets a printer. */
	void resetPrinter(String printerName);
	/** Prints a layout; the result comes as {@link ClientCallback#onPrintResult}. */
	void print(String printerName, String layoutName, int copies, List<LayoutVariable> variables);
	
	/**
	 * Receives the results of a client; the client calls it on the thread that created the client.
	 */
	interface ClientCallback
	{
		/**
		 * Called with the error that ended the connection.
		 */
		void onDisconnected(Exception e);
		void onLayoutNames(List<String> layoutNames);
		void onPrinters(List<LayoutEntry> printers);
		void onLayoutVariables(String layoutName, List<LayoutVariable> variables);
		/**
		 * Called once per connection attempt; a null error means the attempt succeeded.
		 */
		void onConnectAttempt(Exception e);
		void onPrintResult(int status);
		void onPrinterStatus(String printer, String label);
	}
}
