/*
 * Stand-in for the label server (a host that commands printers, so it is not rebuilt here).
 * It serves the app's framed TCP protocol from a small data file and prints each accepted
 * print job to its output instead of to a printer.
 *
 * Run: java stubs/labelserver/LabelServer.java PORT stubs/labelserver/labels.txt
 */
package labelserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads a tab-separated data file into printer statuses and layout variables, binds the given
 * loopback port, and starts a daemon thread that accepts connections and serves each one on its
 * own daemon thread. Each connection collects bytes between a 2 and a 3 into a frame, takes the
 * first byte as the request code, and skips the next byte before the body. Replies use the same
 * framing with the code and a colon in front. Text starts as ISO-8859-1 and changes to UTF-8 after
 * an 'O' request whose body is exactly "2\t1". The current status map is shared by all
 * connections: a print job or a reset changes a printer's status, and each connection that
 * subscribed to that printer with 'S' gets the new status. Accepted jobs go to the given
 * PrintStream as one line each, and stop closes the listening socket and every open connection.
 */
public final class LabelServer {
    /** Printer name to its status as the data file gives it. */
    private final Map<String, String> initialStatus = new LinkedHashMap<>();
    /** Printer name to its current status. */
    private final Map<String, String> status = new ConcurrentHashMap<>();
    /** Layout name to its variables in wire form ("X…" or "I…\tdefault"). */
    private final Map<String, List<String>> layouts = new LinkedHashMap<>();
    private final Set<Connection> connections = ConcurrentHashMap.newKeySet();
    private final PrintStream out;
    private final ServerSocket serverSocket;

    /**
     * Data file lines, tab separated: "printer NAME STATUS", "layout NAME", then the layout's
     * variables as "X NAME [DESCRIPTION]" or "I NAME DESCRIPTION DEFAULT". '#' starts a comment.
     */
    public LabelServer(int port, Path dataFile, PrintStream out) throws IOException {
        this.out = out;
        List<String> current = null;
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            String[] f = line.split("\t", -1);
            String description = f.length > 2 && !f[2].isEmpty() ? "§" + f[2] : "";
            switch (f[0]) {
                case "printer":
                    initialStatus.put(f[1], f.length > 2 ? f[2] : "");
                    break;
                case "layout":
                    current = new ArrayList<>();
                    layouts.put(f[1], current);
                    break;
                case "X":
                    current.add("X" + f[1] + description);
                    break;
                case "I":
                    current.add("I" + f[1] + description + "\t" + (f.length > 3 ? f[3] : ""));
                    break;
                default:
                    throw new IOException("unknown data line: " + line);
            }
        }
        status.putAll(initialStatus);
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread acceptor = new Thread(this::accept, "LabelServer");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Closes the listening socket and every connection. */
    public void stop() throws IOException {
        serverSocket.close();
        for (Connection connection : connections)
            connection.socket.close();
    }

    private void accept() {
        try {
            while (true) {
                Connection connection = new Connection(serverSocket.accept());
                connections.add(connection);
                Thread thread = new Thread(connection, "LabelServer connection");
                thread.setDaemon(true);
                thread.start();
            }
        } catch (IOException e) {
            // the server was stopped
        }
    }

    private final class Connection implements Runnable {
        final Socket socket;
        final Set<String> subscriptions = ConcurrentHashMap.newKeySet();
        Charset charset = StandardCharsets.ISO_8859_1;

        Connection(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            try (Socket s = socket) {
                InputStream in = new BufferedInputStream(s.getInputStream());
                ByteArrayOutputStream frame = new ByteArrayOutputStream();
                int c;
                while ((c = in.read()) >= 0) {
                    if (c == 2)
                        frame.reset();
                    else if (c == 3)
                        handle(frame.toByteArray());
                    else
                        frame.write(c);
                }
            } catch (IOException e) {
                // connection closed
            } finally {
                connections.remove(this);
            }
        }

        private void handle(byte[] frame) throws IOException {
            if (frame.length == 0)
                return;
            char op = (char) frame[0];
            String body = frame.length > 1 ? new String(frame, 2, frame.length - 2, charset) : "";
            String[] f = body.split("\t", -1);
            switch (op) {
                case 'O':
                    boolean utf8 = body.equals("2\t1");
                    send('O', f[0] + "\t" + (utf8 ? "OK" : "ERR"));
                    if (utf8)
                        charset = StandardCharsets.UTF_8;
                    break;
                case 'L':
                    send('L', String.join("\r", layouts.keySet()));
                    break;
                case 'E':
                    List<String> printers = new ArrayList<>();
                    for (String printer : initialStatus.keySet())
                        printers.add(printer + "\t" + printers.size() + "\t" + layouts.size());
                    send('E', String.join("\r", printers));
                    break;
                case 'S':
                    subscriptions.add(f[0]);
                    sendStatus(f[0]);
                    break;
                case 'V':
                    List<String> values = new ArrayList<>();
                    values.add(f[0]);
                    values.addAll(layouts.getOrDefault(f[0], new ArrayList<>()));
                    send('V', String.join("\r", values));
                    break;
                case 'P':
                    print(body);
                    break;
                case 'R':
                    if (initialStatus.containsKey(body)) {
                        status.put(body, initialStatus.get(body));
                        out.println("reset printer=" + body);
                        notifyStatus(body);
                    }
                    break;
                default:
                    out.println("unknown request " + op);
            }
        }

        /** Body: "printer\tlayout\tcopies\r999999998[\tname=value…]". */
        private void print(String body) throws IOException {
            String[] lines = body.split("\r", -1);
            String[] head = lines[0].split("\t", -1);
            String job = head[0];
            if (!initialStatus.containsKey(head[0])) {
                send('P', job + "\tERR\t1");
                return;
            }
            if (!layouts.containsKey(head[1])) {
                send('P', job + "\tERR\t2");
                return;
            }
            StringBuilder line = new StringBuilder("job printer=").append(head[0]).append(" layout=")
                    .append(head[1]).append(" copies=").append(head[2]);
            if (lines.length > 1)
                for (String pair : lines[1].split("\t"))
                    if (pair.contains("="))
                        line.append(' ').append(pair);
            out.println(line);
            status.put(head[0], "printed " + head[2] + " x " + head[1]);
            send('P', job + "\tOK");
            notifyStatus(head[0]);
        }

        private void notifyStatus(String printer) throws IOException {
            for (Connection connection : connections)
                if (connection.subscriptions.contains(printer))
                    connection.sendStatus(printer);
        }

        private void sendStatus(String printer) throws IOException {
            String current = status.get(printer);
            send('S', printer + "\t" + (current != null ? 1 : 0) + "\t0\t" + (current != null ? current : "unknown printer"));
        }

        private synchronized void send(char op, String body) throws IOException {
            OutputStream o = socket.getOutputStream();
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            frame.write(2);
            frame.write(op);
            frame.write(':');
            frame.write(body.getBytes(charset));
            frame.write(3);
            o.write(frame.toByteArray());
            o.flush();
        }
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        LabelServer server = new LabelServer(Integer.parseInt(args[0]), Paths.get(args[1]), System.out);
        System.out.println("label server stand-in on 127.0.0.1:" + server.getPort());
        Thread.currentThread().join();
    }
}
