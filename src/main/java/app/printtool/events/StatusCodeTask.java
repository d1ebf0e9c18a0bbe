/*
 * Reports a print result code to the reply handler's client callback when run, passing on the code
 * given at construction unchanged.
 */
package app.printtool.events;

import de.pelnera.lp5printtool.Lp5TcpClient.ReplyHandler;

public final class StatusCodeTask implements Runnable {
    public final ReplyHandler owner;
    public final int code;

    public StatusCodeTask(ReplyHandler replyHandler, int which) {
        this.owner = replyHandler;
        this.code = which;
    }

    @Override
    public final void run() {
        owner.client.callback.onPrintResult(code);
    }
}
