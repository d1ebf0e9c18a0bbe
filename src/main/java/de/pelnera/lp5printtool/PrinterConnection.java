package de.pelnera.lp5printtool;

import android.util.Log;

import app.printtool.events.DeliveryTask;
import app.printtool.events.StatusTask;
import support.LayoutVariable;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Client for the manual mode: the layout and printer are typed by the user, so no lists are
 * loaded. Each layout has the one variable named by the external-variable setting.
 */
public final class PrinterConnection extends TcpClientBase implements PrinterClient {
    /**
     * The name of the single variable that every layout gets in this mode.
     */
    public final ClientCallback callback;
    public final String externalVar;

    /** Runs on the receiver thread; only printer status replies are passed on. */
    public static final class ConnectionListener implements MessageListener {
        /** The type of a holder of a connection's results. */
        public interface ConnectionResultCallback {
        }

        public final ClientCallback callback;
        public final PrinterConnection connection;

        public ConnectionListener(final PrinterConnection connection) {
            this.connection = connection;
            this.callback = connection.callback;
        }

        @Override
        public boolean onMessage(final ReadResult msgResult) {
            // A read error ends the connection and the receiver loop.
            if (msgResult instanceof ReadResult.ErrorResult) {
                connection.disconnect(((ReadResult.ErrorResult) msgResult).error);
                return false;
            }
            final ServerMessage message = ((ReadResult.MessageResult) msgResult).message;
            // Other message types are skipped and return true, so the receiver keeps reading.
            if (message.type != 'S')
                return true;
            final ByteBuffer body = message.body;
            // The limit -1 keeps trailing empty fields, so "Office\t1\t0\t" still gives four
            // parts, the last one empty.
            final String[] parts = new String(body.array(), body.position(), body.remaining(),
                    StandardCharsets.ISO_8859_1).split("\t", -1);
            // Returning false stops reading; unlike a read error, this does not call disconnect.
            if (parts.length < 4) {
                Log.e("PrinterConnection", "Invalid printer status message");
                return false;
            }
            // Part 0 is the printer name and part 3 the status text; parts 1 and 2 are not used.
            // Posting moves the delivery to the handler's thread.
            connection.handler.post(new DeliveryTask(this, parts[0], parts[3]));
            return true;
        }
    }

    public PrinterConnection(final ClientCallback callback, final String host, final int port, final String externalVar) {
        super(host, port);
        this.callback = callback;
        this.externalVar = externalVar;
    }

    @Override
    public void print(final String printerName, final String layoutName, final int copies, final List<LayoutVariable> entries) {
        // The request text is built as in the listing client, but here it is always encoded as
        // ISO-8859-1.
        send((byte) 'P', encode(Lp5TcpClient.printRequest(printerName, layoutName, copies, entries)));
        handler.post(new StatusTask(this));
    }

    @Override
    public void resetPrinter(final String printerName) {
        send((byte) 'R', encode(printerName));
    }

    @Override
    public void subscribeStatus(final String printerName) {
        send((byte) 'S', encode(printerName + "\t1"));
    }

    /** The manual mode has no printer list. */
    @Override
    public void enumPrinters() {
    }

    /** The manual mode has no layout list. */
    @Override
    public void listLabels() {
    }

    @Override
    public void queryValues(final String layoutName) {
        // There is no server round trip: the one variable is posted at once as type 2 (plain
        // input), named by externalVar, with no value or description.
        handler.post(new DeliveryTask(this, layoutName, new LayoutVariable(2, externalVar, null, null)));
    }

    @Override
    public MessageListener createListener() {
        return new ConnectionListener(this);
    }

    @Override
    public Framing createFraming() {
        // Byte 2 starts a frame, byte 3 ends it, and ':' goes between the type letter and the
        // body.
        return new Framing((byte) 2, (byte) 3, (byte) ':');
    }

    @Override
    public void onError(Exception ex) {
        callback.onDisconnected(ex);
    }

    @Override
    public void handleConnect(final ConnectResult result) {
        // The base class handles the result before the callback is told about the attempt.
        super.handleConnect(result);
        callback.onConnectAttempt(result instanceof ConnectResult.ConnectFailure ?
                ((ConnectResult.ConnectFailure) result).error : null);
    }

    /**
     * Each char becomes one byte; String.getBytes replaces chars outside ISO-8859-1 with '?'.
     */
    public static byte[] encode(final String str) {
        return str.getBytes(StandardCharsets.ISO_8859_1);
    }
}
