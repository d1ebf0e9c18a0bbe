/*
 * Manages one framed TCP connection at a time across three threads. The first is the looper thread
 * behind handler, the one that built the client. The second is a single-thread executor that
 * connects and writes. The third is a ReceiverThread that reads. connect runs ConnectTask on the
 * executor, and its outcome is posted back to the handler. handleConnect then stores the socket
 * and starts the receiver, which turns the byte stream into ServerMessages for the subclass's
 * listener. disconnect moves the state to 0 and runs cleanup on the handler thread, posting it
 * there when called from another thread. cleanup stops the receiver and executor, closes the
 * socket and reports through onError.
 */
package de.pelnera.lp5printtool;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.printtool.events.AsyncResultTask;
import app.printtool.events.ServerResponseException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class TcpClientBase {
    public final String host;
    public final int port;
    /**
     * createFraming runs inside this constructor, before subclass fields are assigned, so
     * overrides must not depend on them.
     */
    public final Framing framing;

    // 0 = disconnected, 1 = connecting, 2 = connected
    public final AtomicInteger state = new AtomicInteger(0);

    /**
     * Set by handleConnect and cleared by cleanup, both on the handler thread. Writes use the
     * stream captured at send time.
     */
    public Socket socket = null;
    public OutputStream output;
    public ExecutorService executor = null;
    public ReceiverThread receiver = null;
    /**
     * Bound to the constructing thread's looper, so the client has to be created on a thread that
     * has one. disconnect treats that thread as the one where cleanup may run directly.
     */
    public final Handler handler = new Handler(Looper.myLooper());

    public static final class Framing {
        public final byte startMarker;
        public final byte endMarker;

        public Framing(final byte startMarker, final byte endMarker, final byte argSeparator) {
            this.startMarker = startMarker;
            this.endMarker = endMarker;
        }
    }

    public static final class ServerMessage {
        public final int type;
        /**
         * For messages from readMessage, this is a heap buffer flipped for reading: position 0,
         * with remaining equal to the payload length.
         */
        public final ByteBuffer body;

        public ServerMessage(final int type, final ByteBuffer body) {
            this.type = type;
            this.body = body;
        }
    }

    /**
     * Each read yields either a message or the exception that ended it, and the listener receives
     * both kinds.
     */
    public static abstract class ReadResult {
        public static final class MessageResult extends ReadResult {
            public final ServerMessage message;

            public MessageResult(final ServerMessage message) {
                this.message = message;
            }
        }

        public static final class ErrorResult extends ReadResult {
            public final Exception error;

            public ErrorResult(final Exception error) {
                this.error = error;
            }
        }
    }

    public interface MessageListener {
        /**
         * Runs on the receiver thread. Returning false ends the read loop after this message.
         */
        boolean onMessage(final ReadResult result);
    }

    public final static class ConnectTask implements Runnable {
        /**
         * A weak reference lets the client be collected while a connect is still pending. In that
         * case the result is dropped and the socket closed.
         */
        public final WeakReference<TcpClientBase> clientRef;
        public final String host;
        public final int port;

        public ConnectTask(final TcpClientBase client, final String host, final int port) {
            this.clientRef = new WeakReference<>(client);
            this.host = host;
            this.port = port;
        }

        @Override
        public void run() {
            Log.d("TCPClientBase", "Run ConnectTask");

            // Attempt connect
            final InetSocketAddress connectAddress = new InetSocketAddress(host, port);
            final Socket s = new Socket();
            ConnectResult result;
            try {
                // The connect waits up to 5000 ms. Failure is captured as ConnectFailure instead
                // of being thrown, so a failed attempt is also reported back.
                s.connect(connectAddress, 5000);

                final InputStream in = s.getInputStream();
                final OutputStream out = s.getOutputStream();
                result = new ConnectResult.ConnectSuccess(s, in, out);
            } catch (IOException ex) {
                Log.e("TCPClientBase", "connect error:" + connectAddress.getAddress() + "-" + connectAddress.getPort());
                result = new ConnectResult.ConnectFailure(ex);
            }

            final TcpClientBase client = clientRef.get();
            if (client == null) {
                try {
                    s.close();
                } catch (IOException e) {
                    Log.e("TCPClientBase", "close socket error", e);
                }
                return;
            }

            // The result is posted to the client's handler thread instead of being applied here on
            // the executor.
            client.handler.post(new AsyncResultTask(this, result));
        }
    }

    public abstract static class ConnectResult {
        public static final class ConnectSuccess extends ConnectResult {
            public final Socket socket;
            public final InputStream input;
            public final OutputStream output;

            public ConnectSuccess(final Socket socket, final InputStream in, final OutputStream out) {
                this.socket = socket;
                this.input = in;
                this.output = out;
            }
        }

        public static final class ConnectFailure extends ConnectResult {
            public final IOException error;

            public ConnectFailure(final IOException error) {
                this.error = error;
            }
        }
    }

    public final static class WriteTask implements Runnable {
        public final WeakReference<TcpClientBase> clientRef;
        /**
         * The stream is captured when send runs, so a write queued before cleanup still targets
         * that connection's stream.
         */
        public final OutputStream stream;
        public final byte[] data;

        public WriteTask(final TcpClientBase client, final OutputStream stream, final byte[] data) {
            this.clientRef = new WeakReference<>(client);
            this.stream = stream;
            this.data = data;
        }

        @Override
        public void run() {
            IOException error = null;

            try {
                stream.write(data);
                stream.flush();
            } catch (IOException ex) {
                error = ex;
            }

            final TcpClientBase client = clientRef.get();
            // Unlike ConnectTask, nothing is closed here when the client is gone; the outcome is
            // simply dropped.
            if (client == null)
                return;

            // A null error means the write and flush completed. Either outcome is posted to the
            // handler thread.
            client.handler.post(new AsyncResultTask(this, error));
        }
    }

    public boolean isConnected() {
        return state.get() == 2;
    }

    public boolean disconnect(final Exception ex) {
        Log.d("TCPClientBase", "disconnect exception=" + ex);
        // getAndSet lets only one caller per non-zero state run the teardown, which covers both
        // connecting and connected states. Later calls return false.
        if (state.getAndSet(0) == 0) {
            Log.d("TCPClientBase", "called disconnect on already disconnected TCP client");
            return false;
        }

        final Thread mainThread = handler.getLooper().getThread();
        // Calls from other threads, such as the receiver after a read error, are posted to the
        // handler thread. cleanup joins the receiver, so it could not run on that thread.
        if (Thread.currentThread().getId() != mainThread.getId()) {
            handler.post(new AsyncResultTask(this, ex));
        } else {
            cleanup(ex);
        }
        return true;
    }

    public TcpClientBase(String host, int port) {
        this.host = host;
        this.port = port;
        this.framing = createFraming();
    }

    public final void cleanup(Exception ex) {
        if (this.receiver != null) {
            // A receiver blocked in read is released when the socket is closed below, which makes
            // the read throw. The listener's disconnect call then finds the state already 0 and
            // returns.
            this.receiver.running = false;
            this.receiver.interrupt();
        }
        if (this.executor != null) {
            // shutdown lets queued writes finish but accepts no new ones.
            this.executor.shutdown();
        }
        this.output = null;
        if (this.socket != null)
            try {
                this.socket.close();
            } catch (IOException e) {
                Log.e("TCPClientBase", "close socket error", e);
            }
        if (this.receiver != null) {
            try {
                // Waits until the receiver has left its loop, so no listener call runs after
                // teardown. If one interrupt arrives here, the join is retried once.
                receiver.join();
            } catch (InterruptedException e) {
                try {
                    receiver.join();
                } catch (InterruptedException e2) {
                    throw new RuntimeException(e2);
                }
            }
            receiver = null;
        }
        if (this.executor != null) {
            try {
                // Waits for queued writes almost without limit. shutdownNow is used only if that
                // wait ends early or is interrupted.
                if (!executor.awaitTermination(Integer.MAX_VALUE, TimeUnit.MILLISECONDS)) {
                    executor.shutdownNow();
                }
            } catch (InterruptedException e) {
                executor.shutdownNow();
            }
            executor = null;
        }
        this.socket = null;
        // Reached on deliberate disconnects too, with ex null in that case.
        onError(ex);
    }

    public abstract MessageListener createListener();
    public abstract Framing createFraming();
    public abstract void onError(final Exception ex);

    public void connect() {
        Log.v("TCPClientBase", "connectAsync");

        // Only a client in state 0 may start a connect. State 1 lasts until handleConnect sets 2
        // or falls back to 0.
        if (!state.compareAndSet(0, 1)) {
            Log.e("TCPClientBase", "connect called on already connecting/connected client");
            return;
        }
        // A new executor is created for each connection, because cleanup or a failed connect
        // shuts the old one down.
        executor = Executors.newSingleThreadExecutor();
        executor.submit(new ConnectTask(this, host, port));
    }

    public void handleConnect(final ConnectResult result) {
        if (result instanceof ConnectResult.ConnectFailure) {
            // A failed attempt shuts its executor down and returns to state 0, so the next connect
            // creates a fresh executor.
            executor.shutdown();
            state.set(0);
            return;
        }

        final ConnectResult.ConnectSuccess csuccess = (ConnectResult.ConnectSuccess) result;
        socket = csuccess.socket;
        output = csuccess.output;
        final InputStream input = csuccess.input;
        // A new listener from the subclass is created for each connection.
        receiver = new ReceiverThread(createListener(), framing, new BufferedInputStream(input));
        receiver.start();

        // The state becomes 2 only after output and the receiver are set, so isConnected turns
        // true only once send can write.
        state.set(2);
    }

    public void send(final byte opcode, final byte[] paramBytes) {
        // Packet layout: start marker, opcode, optional ':' and payload, end marker
        final byte[] packet;
        if (paramBytes == null) {
            // With no payload the frame is 3 bytes. With a payload it is the payload length plus
            // 4: start, opcode, ':' and end. Example: opcode 'S' with 5 payload bytes gives a
            // 9-byte frame.
            packet = new byte[3];
        } else {
            packet = new byte[paramBytes.length + 4];
        }
        packet[0] = framing.startMarker;
        packet[1] = opcode;
        if (paramBytes != null) {
            packet[2] = ':';
            System.arraycopy(paramBytes, 0, packet, 3, paramBytes.length);
        }
        packet[packet.length - 1] = framing.endMarker;
        // The single-thread executor writes frames in call order and keeps the caller from
        // blocking on the socket. send relies on executor and output, which only connect and a
        // successful handleConnect set.
        executor.submit(new WriteTask(this, output, packet));
    }

    public static class ReceiverThread extends Thread {
        public final MessageListener listener;
        public final byte startMarker;
        public final InputStream input;
        public final byte endMarker;
        public final byte separator;
        public volatile boolean running = true;

        public ReceiverThread(final MessageListener listener, final Framing framing, final InputStream stream) {
            this.listener = listener;
            this.startMarker = framing.startMarker;
            this.endMarker = framing.endMarker;
            this.separator = ':';
            this.input = new BufferedInputStream(stream, 1024);
        }

        // Zero bytes in the stream are skipped.
        public final ServerMessage readMessage(final InputStream stream) throws IOException, ServerResponseException {
            int c, op;

            // Zero bytes are skipped before the start marker, before the opcode, before the byte
            // that follows it, and inside the body.
            do {
                c = stream.read();
            } while (c == 0);

            // -1 means the stream ended. This becomes an ErrorResult, which leads the listener to
            // disconnect.
            if (c < 0)
                throw new ServerResponseException("Unexpected end of message");
            if (c != startMarker) {
                throw new ServerResponseException("Message did not begin with the expected start marker");
            }
            do {
                op = stream.read();
            } while (op == 0);
            if (op < 0) {
                throw new ServerResponseException("Unexpected end of message after start");
            }

            do {
                c = stream.read();
            } while (c == 0);
            if (c < 0) {
                throw new ServerResponseException("Unexpected end of message after message id");
            }
            // A frame made of only start, opcode and end gives an empty body.
            if (c == endMarker) {
                return new ServerMessage(op, ByteBuffer.allocate(0));
            }
            if (c != separator) {
                throw new ServerResponseException("Unexpected character after reading message id; expected body separator");
            }

            ByteBuffer dst = ByteBuffer.allocate(1024);
            // The body runs to the first end-marker byte, so that byte cannot occur inside a
            // payload.
            while ((c = stream.read()) != endMarker) {
                if (c == 0)
                    continue;
                if (c == -1) {
                    throw new ServerResponseException("Unexpected end of stream in message body");
                }
                if (!dst.hasRemaining()) {
                    ByteBuffer old = dst;
                    // When full, capacity grows by half plus one: 1024 becomes 1537, then 2306.
                    // The long arithmetic keeps the multiplication from overflowing int.
                    int newcap = (int) ((long) old.capacity() * 3 / 2 + 1);
                    dst = ByteBuffer.allocate(newcap);
                    ((Buffer) old).rewind();
                    dst.put(old);
                }
                dst.put((byte) (c & 0xff));
            }
            ((Buffer) dst).flip();
            return new ServerMessage(op, dst);
        }

        @Override
        public void run() {
            // The loop ends when the listener returns false, or when cleanup clears running or
            // interrupts the thread.
            while (running && !isInterrupted()) {
                ReadResult result;
                try {
                    final ServerMessage msg = readMessage(input);
                    result = new ReadResult.MessageResult(msg);
                } catch (IOException | ServerResponseException ex) {
                    Log.e("ReceiverThread", "readServerMessageResult", ex);
                    result = new ReadResult.ErrorResult(ex);
                }

                if (!listener.onMessage(result))
                    running = false;
            }
        }
    }
}
