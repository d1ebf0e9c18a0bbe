/*
 * Wraps one tagged callback delivery as a Runnable: a layout variable or a status string goes to
 * the callback of a printer connection, a connection listener or a reply handler's client. The
 * constructor used sets kind, which picks the casts in run, so target and payload must keep the
 * types that constructor takes.
 */
package app.printtool.events;

import de.pelnera.lp5printtool.PrinterConnection;
import de.pelnera.lp5printtool.PrinterConnection.ConnectionListener;
import de.pelnera.lp5printtool.Lp5TcpClient.ReplyHandler;
import support.LayoutVariable;

import java.util.ArrayList;
import java.util.Collections;

public final class DeliveryTask implements Runnable {
    public final int kind;
    public final Object target;
    public final String tag;
    public final Object payload;

    public DeliveryTask(ConnectionListener listener, String tag, String status) {
        this.kind = 1;
        this.target = listener;
        this.tag = tag;
        this.payload = status;
    }

    public DeliveryTask(PrinterConnection connection, String tag, LayoutVariable variable) {
        this.kind = 0;
        this.target = connection;
        this.tag = tag;
        this.payload = variable;
    }

    public DeliveryTask(ReplyHandler replyHandler, String tag, String code) {
        this.kind = 3;
        this.target = replyHandler;
        this.tag = tag;
        this.payload = code;
    }

    public DeliveryTask(ReplyHandler replyHandler, String tag, ArrayList list) {
        this.kind = 2;
        this.target = replyHandler;
        this.tag = tag;
        this.payload = list;
    }

    @Override
    public final void run() {
        switch (kind) {
            // Kinds 1 and 3 both report a status string and differ only in where the callback is
            // reached.
            case 1:
                ((ConnectionListener) target).callback.onPrinterStatus(tag, (String) payload);
                return;
            case 2:
                ((ReplyHandler) target).client.callback.onLayoutVariables(tag, (ArrayList) payload);
                return;
            case 3:
                ((ReplyHandler) target).client.callback.onPrinterStatus(tag, (String) payload);
                return;
            // Kind 0 wraps its single variable in a one-element list, so it reaches the same
            // onLayoutVariables callback that kind 2 feeds with a whole list.
            default:
                ((PrinterConnection) target).callback.onLayoutVariables(tag, Collections.singletonList((LayoutVariable) payload));
        }
    }
}
