/*
 * Runs a list delivery from a reply handler as a Runnable, calling its client's callback with the
 * list given at construction; kind chooses between printers and layout names.
 */
package app.printtool.events;

import de.pelnera.lp5printtool.Lp5TcpClient.ReplyHandler;

import java.util.ArrayList;

public final class ListDeliveryTask implements Runnable {
    public final int kind;
    public final ReplyHandler owner;
    public final ArrayList list;

    public ListDeliveryTask(ReplyHandler replyHandler, ArrayList list, int which) {
        this.kind = which;
        this.owner = replyHandler;
        this.list = list;
    }

    @Override
    public final void run() {
        // Every non-zero kind, not just 1, goes to onLayoutNames.
        if (kind == 0) {
            owner.client.callback.onPrinters(list);
        } else {
            owner.client.callback.onLayoutNames(list);
        }
    }
}
