/*
 * Ties a connection result callback to the printer connection it was created for, kept in a final
 * field.
 */
package app.printtool.events;

import de.pelnera.lp5printtool.PrinterConnection;

public final class PrinterResultBridge implements PrinterConnection.ConnectionListener.ConnectionResultCallback {
    public final PrinterConnection printer;
    public PrinterResultBridge(PrinterConnection printer) {
        super();
        this.printer = printer;
    }
}
