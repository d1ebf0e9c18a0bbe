/*
 * Answers PrinterClient requests locally and synchronously through the callback, with no network
 * I/O. Print requests always report result 0, printers and labels come from the constructor
 * arrays, and every layout gets the same ten variables. The connected flag only changes through
 * connect and disconnect, and these two report the change through the callback. Reset and status
 * subscription have no effect.
 */
package de.pelnera.lp5printtool;

import app.printtool.events.LayoutEntry;
import support.LayoutVariable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class DemoPrinterClient implements PrinterClient {
    public final ClientCallback callback;
    public final List<String> labels;
    public final String[] printerNames;
    public boolean connected;

    @Override
    public void print(final String printerName, final String layoutName, final int copies, final List<LayoutVariable> variables) {
        // The arguments are ignored, so every print call reports result 0 at once.
        this.callback.onPrintResult(0);
    }

    public DemoPrinterClient(final ClientCallback callback, final String[] labels, final String[] printers) {
        // The label array's elements are copied into a new list, but the printer array is kept as
        // given.
        this.labels = new ArrayList<>(labels.length);
        Collections.addAll(this.labels, labels);
        this.printerNames = printers;
        this.callback = callback;
    }

    @Override
    public boolean isConnected() {
        return this.connected;
    }

    @Override
    public void resetPrinter(final String printerName) {
    }

    @Override
    public void subscribeStatus(final String printerName) {
    }

    @Override
    public boolean disconnect(final Exception error) {
        // Returns false without calling back when already disconnected. The error argument is not
        // passed on; onDisconnected always receives null.
        if (this.connected) {
            this.connected = false;
            this.callback.onDisconnected(null);
            return true;
        }
        return false;
    }

    @Override
    public void connect() {
        // If already connected, the callback first sees onDisconnected and then the new
        // onConnectAttempt.
        disconnect(null);
        this.connected = true;
        this.callback.onConnectAttempt(null);
    }

    @Override
    public void enumPrinters() {
        final ArrayList<LayoutEntry> entries = new ArrayList<>(this.printerNames.length);
        for (int i = 0; i < printerNames.length; ++i) {
            // Both counts are fixed at 0 because only names are available here.
            entries.add(new LayoutEntry(printerNames[i], 0, 0));
        }
        this.callback.onPrinters(entries);
    }

    @Override
    public void listLabels() {
        this.callback.onLayoutNames(this.labels);
    }

    @Override
    public void queryValues(final String layoutName) {
        final ArrayList<LayoutVariable> variables = new ArrayList<>(10);
        for (int i = 0; i < 10; ++i) {
            // Each variable has type 2, the same code Lp5TcpClient gives 'X' entries, with names
            // "Data 1" to "Data 10" and no value or description.
            variables.add(new LayoutVariable(2, "Data " + (i + 1), null, null));
        }
        this.callback.onLayoutVariables(layoutName, variables);
    }
}
