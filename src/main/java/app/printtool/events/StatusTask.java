/*
 * Runs one status callback: a reply handler's client gets a print result of 0 or a connect attempt
 * with a null argument, and a printer connection gets a print result of 0.
 */
package app.printtool.events;

import de.pelnera.lp5printtool.PrinterConnection;
import de.pelnera.lp5printtool.Lp5TcpClient.ReplyHandler;

public final class StatusTask implements Runnable {
    public final int kind;
    public final Object target;

    public StatusTask(PrinterConnection connection) {
        this.kind = 2;
        this.target = connection;
    }

    /**
     * The which value becomes kind and must be 0 or 1, since any other value sends run to the
     * printer connection cast.
     */
    public StatusTask(ReplyHandler replyHandler, int which) {
        this.kind = which;
        this.target = replyHandler;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ((ReplyHandler) target).client.callback.onPrintResult(0);
                return;
            case 1:
                // The end of the UTF-8 negotiation is reported as a successful connect attempt.
                ((ReplyHandler) target).client.callback.onConnectAttempt(null);
                return;
            default:
                ((PrinterConnection) target).callback.onPrintResult(0);
        }
    }
}
