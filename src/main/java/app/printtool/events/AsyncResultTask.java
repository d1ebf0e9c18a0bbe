/*
 * Carries one asynchronous outcome of a TCP client's background work so it can be run later as a
 * Runnable: a client cleanup with its exception, a connect result, or a write error. Each
 * constructor fixes kind, which tells run how to cast owner and payload, and run then hands the
 * outcome to the client or, when the client is gone, discards it.
 */
package app.printtool.events;

import de.pelnera.lp5printtool.TcpClientBase;
import de.pelnera.lp5printtool.TcpClientBase.ConnectResult;
import de.pelnera.lp5printtool.TcpClientBase.ConnectTask;
import de.pelnera.lp5printtool.TcpClientBase.WriteTask;

import java.io.IOException;

public final class AsyncResultTask implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object payload;

    public AsyncResultTask(WriteTask task, IOException error) {
        this.kind = 2;
        this.owner = task;
        this.payload = error;
    }

    public AsyncResultTask(ConnectTask task, ConnectResult result) {
        this.kind = 1;
        this.owner = task;
        this.payload = result;
    }

    public AsyncResultTask(TcpClientBase client, Exception error) {
        this.kind = 0;
        this.owner = client;
        this.payload = error;
    }

    @Override
    public final void run() {
        // Kind 0 passes the error straight to cleanup, kind 1 delivers a connect result only while
        // the client's state is 1, and any other kind is a finished write.
        switch (kind) {
            case 0:
                ((TcpClientBase) owner).cleanup((Exception) payload);
                return;
            case 1:
                ConnectTask task = (ConnectTask) owner;
                ConnectResult data = (ConnectResult) payload;
                // The client is reached through a weak reference; if it has been collected, or
                // disconnected while connecting, the result is dropped and a connected socket closed.
                TcpClientBase client = task.clientRef.get();
                if (client != null && client.state.get() == 1) {
                    client.handleConnect(data);
                } else if (data instanceof ConnectResult.ConnectSuccess) {
                    try {
                        ((ConnectResult.ConnectSuccess) data).socket.close();
                    } catch (IOException e) {
                        // the result is dropped anyway
                    }
                }
                return;
            default:
                WriteTask writeTask = (WriteTask) owner;
                IOException ex = (IOException) payload;
                TcpClientBase writingClient = writeTask.clientRef.get();
                // A null exception means the write succeeded, so nothing happens; an error
                // disconnects the live client with that same exception.
                if (writingClient != null && ex != null) {
                    writingClient.disconnect(ex);
                    return;
                }
        }
    }
}
