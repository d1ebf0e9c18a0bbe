/*
 * Speaks a text protocol to a print server over the framed socket of TcpClientBase. Each request
 * is one opcode letter plus an optional payload made by encode. ReplyHandler parses replies on the
 * receiver thread and posts the results as tasks to the base class's handler. After a successful
 * connect the client asks the server for UTF-8 (option 2). The answer sets the encoding field,
 * which both encode and the reply decoding read. Any handler that rejects a reply returns false,
 * which ends the receiver loop.
 */
package de.pelnera.lp5printtool;

import android.util.Log;

import app.printtool.events.DeliveryTask;
import app.printtool.events.LayoutEntry;
import app.printtool.events.ListDeliveryTask;
import app.printtool.events.StatusCodeTask;
import app.printtool.events.StatusTask;
import support.LayoutVariable;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public final class Lp5TcpClient extends TcpClientBase implements PrinterClient {
    public final ClientCallback callback;
    /**
     * Charset name shared by outgoing encode and incoming decode. It starts as ISO-8859-1 and
     * becomes UTF-8 only when the server answers option 2 with "OK".
     */
    public String encoding = "ISO-8859-1";

    public class ReplyHandler implements MessageListener {
        public final Lp5TcpClient client = Lp5TcpClient.this;

        @Override
        public boolean onMessage(final ReadResult msgResult) {
            // disconnect is called here on the receiver thread, so it posts the teardown to the
            // handler thread. Returning false then ends the read loop.
            if (msgResult instanceof ReadResult.ErrorResult) {
                Exception ex = ((ReadResult.ErrorResult) msgResult).error;
                disconnect(ex);
                return false;
            }

            final ServerMessage message = ((ReadResult.MessageResult) msgResult).message;
            final int msgType = message.type;
            final ByteBuffer payloadBuffer = message.body;
            // Only the bytes between position and limit are decoded. Buffers from readMessage have
            // been flipped, so this is offset 0 and the payload length.
            final byte[] buf = payloadBuffer.array();
            final int offs = payloadBuffer.position();
            final int len = payloadBuffer.remaining();

            String payload;
            try {
                payload = new String(buf, offs, len, encoding);
            } catch (UnsupportedEncodingException ex) {
                throw new RuntimeException(ex);
            }

            // A handler returning false stops the receiver thread.
            switch (msgType) {
                case 'E':
                    return handleEnumPrintersReply(payload);

                case 'L':
                    return handleListLabelsReply(payload);

                case 'P':
                    return handlePrintReply(payload);

                case 'O':
                    return handleQueryOptionReply(payload);

                case 'S':
                    return handlePrinterStatus(payload);

                case 'V':
                    return handleLabelValues(payload);

                default:
                    // Unknown message types are logged and ignored, and the receiver keeps
                    // running.
                    Log.d("LP5SocketTCPClient", "unhandled server message: " + (char) msgType + ":" + payload);
            }
            return true;
        }

        private boolean handlePrintReply(final String payload) {
            // Fields are tab separated. Field 1 is "OK" on success; otherwise field 2 may hold a
            // numeric error code. Field 0 is not read. Example: "L\tERR\t17" posts StatusCodeTask
            // with 17, while "L\tERR" posts it with -1.
            final String[] parts = payload.split(Character.toString('\t'));
            if (parts.length < 2) {
                Log.e("LP5SocketTCPClient", "handlePrintReply: invalid message");
                return false;
            }

            int statusCode = -1;
            boolean success = parts[1].equals("OK");
            if (!success && parts.length >= 3) {
                try {
                    statusCode = Integer.parseInt(parts[2]);
                } catch (NumberFormatException e) {
                    Log.e("LP5SocketTCPClient", "handlePrintReply: invalid message (could not parse error code)");
                    return false;
                }
            }
            // Success is posted as StatusTask 0. The option reply below posts StatusTask 1.
            if (success) handler.post(new StatusTask(this, 0));
            else handler.post(new StatusCodeTask(this, statusCode));
            return true;
        }

        private boolean handlePrinterStatus(final String payload) {
            // Limit -1 keeps trailing empty fields. For example, "P1\ta\tb\t" still gives four
            // parts and posts status "" for printer "P1". Only fields 0 and 3 are used.
            final String[] parts = payload.split(Character.toString('\t'), -1);
            if (parts.length < 4) {
                Log.e("LP5SocketTCPClient", "Invalid printer status message");
                return false;
            }

            final String printer = parts[0];
            final String status = parts[3];
            handler.post(new DeliveryTask(this, printer, status));
            return true;
        }

        private boolean handleListLabelsReply(final String payload) {
            // The payload has one label per '\r'-terminated line. Empty lines are skipped, and a
            // last line with no '\r' is still taken. Example: "A\r\rB" gives [A, B].
            final ArrayList<String> labels = new ArrayList<>();
            final int length = payload.length();
            for (int lineStart = 0; lineStart < length; ) {
                int lineEnd = payload.indexOf('\r', lineStart);
                String labelSpec;
                if (lineEnd < 0) {
                    labelSpec = payload.substring(lineStart);
                    lineEnd = length;
                } else {
                    labelSpec = payload.substring(lineStart, lineEnd);
                    lineEnd += 1;
                }
                if (!labelSpec.isEmpty()) {
                    labels.add(labelSpec);
                }
                lineStart = lineEnd;
            }
            // The printer list is posted with the same task type but with 0 instead of 1.
            handler.post(new ListDeliveryTask(this, labels, 1));
            return true;
        }

        private boolean handleEnumPrintersReply(final String payload) {
            final ArrayList<LayoutEntry> printers = new ArrayList<>();
            final int length = payload.length();
            for (int lineStart = 0; lineStart < length; ) {
                // Each non-empty line must be a name, a tab, a number, a tab and a second number.
                // Any further tab-separated fields are ignored. Example: "P1\t3\t12\tx" gives
                // LayoutEntry("P1", 3, 12).
                int lineEnd = payload.indexOf('\r', lineStart);
                String spec;
                if (lineEnd < 0) {
                    spec = payload.substring(lineStart);
                    lineEnd = length;
                } else {
                    spec = payload.substring(lineStart, lineEnd);
                    lineEnd += 1;
                }
                if (!spec.isEmpty()) {
                    int itemStart = 0;
                    int startDelim = spec.indexOf('\t', itemStart);
                    // Skip printer name and verify next delimiter is present
                    int firstEndDelim = (startDelim >= 0) ? spec.indexOf('\t', startDelim + 1) : -1;
                    // A line that is missing either of the first two tabs, or that has a
                    // non-numeric count, rejects the whole reply and stops the receiver.
                    if (firstEndDelim >= 0) {
                        NumberFormatException parseEx = null;
                        String namePart = spec.substring(itemStart, startDelim);
                        int firstCount, layoutCount;
                        try {
                            firstCount = Integer.parseInt(spec.substring(startDelim + 1, firstEndDelim), 10);

                            itemStart = firstEndDelim;
                            startDelim = spec.indexOf('\t', itemStart + 1);

                            int lastPos = startDelim >= 0 ? startDelim : spec.length();
                            layoutCount = Integer.parseInt(spec.substring(itemStart + 1, lastPos), 10);

                            final LayoutEntry printer = new LayoutEntry(namePart, firstCount, layoutCount);
                            printers.add(printer);
                            lineStart = lineEnd;
                            // Moves straight to the next line. The logging below is reached only
                            // after a parse failure.
                            continue;
                        } catch (NumberFormatException ex) {
                            parseEx = ex;
                        }

                        Log.e("LP5SocketTCPClient", "handleEnumPrintersReply: failed to parse printer information", parseEx);
                        return false;
                    }

                    Log.e("LP5SocketTCPClient", "handleEnumPrintersReply: failed to parse printer information");
                    return false;
                }
                lineStart = lineEnd;
            }
            handler.post(new ListDeliveryTask(this, printers, 0));
            return true;
        }

        private boolean handleLabelValues(final String payload) {
            // Limit 0 drops trailing empty strings, so a final '\r' adds no entry. The first field
            // is the layout name, and each later field is a type letter followed by the variable
            // text.
            final String[] valueStrings = payload.split(Character.toString('\r'), 0);
            // Only a payload made entirely of '\r' yields no fields. An empty payload yields an
            // empty layout name with no variables.
            if (valueStrings.length == 0)
                return false;

            final String labelName = valueStrings[0];
            ArrayList<LayoutVariable> entries = new ArrayList<>(valueStrings.length - 1);
            for (int i = 1; i < valueStrings.length; i++) {
                final String entry = valueStrings[i];
                // Two consecutive '\r' inside the payload produce an empty entry, which rejects
                // the whole reply.
                if (entry.isEmpty())
                    return false;

                final char t = entry.charAt(0);
                int type;
                // 'X' maps to type 2 and 'I' to type 1. Any other letter gives type 0, and such
                // entries are skipped without error.
                switch (t) {
                    case 'X':
                        type = 2;
                        break;

                    case 'I':
                        type = 1;
                        break;

                    default:
                        type = 0;
                }

                String value = null;
                if (type != 0) {
                    String label = entry.substring(1);
                    if (label.isEmpty())
                        return false;

                    // 'I' entries carry an additional tab-separated value
                    if (type == 1) {
                        // Limit -1 keeps an empty value, so "Iname\t" gives value "" rather than
                        // null. With no tab the value stays null. Fields after the second are
                        // ignored.
                        String[] parts = label.split(Character.toString('\t'), -1);
                        value = parts.length > 1 ? parts[1] : null;
                        label = parts[0];
                    }

                    String description = null;
                    // Text after the last '§' becomes the description. For example, "Name§x"
                    // gives label "Name" and description "x". A '§' at index 0 is kept as part of the
                    // label.
                    int split = label.lastIndexOf('§');
                    if (split > 0) {
                        description = label.substring(split + 1);
                        label = label.substring(0, split);
                        // A trailing '§' still cuts the label, but the empty description becomes
                        // null. Example: "Name§" gives label "Name" and no description.
                        if (description.isEmpty())
                            description = null;
                    }

                    entries.add(new LayoutVariable(type, label, value, description));
                }
            }
            // The same task type carries printer and status in handlePrinterStatus. Here it
            // carries the layout name and its variables.
            handler.post(new DeliveryTask(this, labelName, entries));
            return true;
        }

        private boolean handleQueryOptionReply(final String payload) {
            // The reply is an option id, a tab and a value. Only id 2, the UTF-8 request sent at
            // connect, is acted on.
            final int delim = payload.indexOf('\t');
            if (delim < 0)
                return false;

            final String id = payload.substring(0, delim);
            final String value = payload.substring(delim + 1);
            int optionId;

            try {
                optionId = Integer.parseInt(id, 10);
            } catch (NumberFormatException e) {
                Log.e("LP5SocketTCPClient", "Failed to parse Option identifier");
                return false;
            }

            switch (optionId) {
                case 2:
                    if (value.equals("OK")) {
                        // The new encoding applies to the next message decoded here and to every
                        // later encode.
                        encoding = "UTF-8";
                    } else {
                        Log.e("LP5SocketTCPClient", "setting UTF-8 message encoding did not succeed");
                        encoding = "ISO-8859-1";
                    }
                    // StatusTask 1 is posted whether or not the server accepted UTF-8.
                    handler.post(new StatusTask(this, 1));
                    break;

                default:
                    Log.i("LP5SocketTCPClient", "Received unknown Option response " + optionId);
            }
            return true;
        }
    }

    public Lp5TcpClient(final ClientCallback callback, final String host, final int port) {
        super(host, port);
        this.callback = callback;
    }

    @Override
    public void print(final String printerName, final String layoutName, final int copies, final List<LayoutVariable> entries) {
        // The body is encoded with whichever charset the last option reply set.
        send((byte) 'P', encode(printRequest(printerName, layoutName, copies, entries)));
    }

    /** The body of a print request; PrinterConnection sends the same. */
    public static String printRequest(final String printerName, final String layoutName, final int copies, final List<LayoutVariable> entries) {
        StringBuilder paramBuf = new StringBuilder();
        // The body is printer, tab, layout, tab, copies, '\r', the fixed field "999999998", then
        // one tab-prefixed name=value pair per variable. Example: "P", "L", 2 copies and Data1="x"
        // give "P\tL\t2\r999999998\tData1=x".
        paramBuf.append(printerName).append('\t').append(layoutName).append('\t').append(copies).append('\r').append("999999998");
        for (LayoutVariable value : entries) {
            // Variables with an empty name or a null value are left out. An empty value string is
            // still sent as "name=".
            if (!value.name.isEmpty() && value.value != null) {
                paramBuf.append('\t').append(value.name).append('=').append(value.value);
            }
        }
        return paramBuf.toString();
    }

    @Override
    public void resetPrinter(final String printerName) {
        send((byte) 'R', encode(printerName));
    }

    @Override
    public void subscribeStatus(final String printerName) {
        // Status updates later arrive as 'S' messages, which handlePrinterStatus parses.
        send((byte) 'S', encode(printerName + "\t1"));
    }

    @Override
    public void enumPrinters() {
        // A null payload makes send build an opcode-only frame with no ':' separator.
        send((byte) 'E', null);
    }

    @Override
    public void listLabels() {
        send((byte) 'L', null);
    }

    @Override
    public void queryValues(final String layoutName) {
        // The reply comes back as a 'V' message, which handleLabelValues parses.
        send((byte) 'V', encode(layoutName + "\t1"));
    }

    @Override
    public MessageListener createListener() {
        // handleConnect calls this for every successful connection, so each receiver thread gets
        // its own handler.
        return new ReplyHandler();
    }

    @Override
    public Framing createFraming() {
        // Frames start with byte 2 and end with byte 3. send and ReceiverThread put ':' between
        // the opcode and the payload.
        return new Framing((byte) 2, (byte) 3, (byte) ':');
    }

    @Override
    public void onError(Exception ex) {
        // cleanup calls this on every teardown. A disconnect(null) therefore reaches the callback
        // as onDisconnected(null).
        callback.onDisconnected(ex);
    }

    @Override
    public void handleConnect(final ConnectResult result) {
        // The base class must run first. On success it sets the socket, output and receiver and
        // moves the state to connected, and send below depends on these. On failure it shuts the
        // executor down.
        super.handleConnect(result);

        if (result instanceof ConnectResult.ConnectFailure) {
            Log.v("LP5SocketTCPClient", "onConnectDone FAIL");
            final IOException ex = ((ConnectResult.ConnectFailure) result).error;
            callback.onConnectAttempt(ex);
            return;
        }

        Log.v("LP5SocketTCPClient", "onConnectDone OK");
        // Ask the server to switch to UTF-8 message encoding.
        Log.d("LP5SocketTCPClient", "sendEnableUtf8Async");
        // This is sent before onConnectAttempt, so it stays ahead of any request the callback sends.
        // Its payload is still encoded as ISO-8859-1.
        send((byte) 'O', encode("2\t1"));
        callback.onConnectAttempt(null);
    }

    public final byte[] encode(final String str) {
        try {
            // Uses the encoding in effect at call time. String.getBytes replaces characters that
            // the charset cannot represent with that charset's replacement bytes.
            return str.getBytes(this.encoding);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
