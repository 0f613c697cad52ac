package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for an IBM MQ queue manager, for the tests and for trying the server by hand (stubs/
 * stands in for IBM MQ). It holds the named queues in memory and answers each call, one text line
 * on a TCP connection, with one line:
 * CONN <queuemanager>, OPEN <queue>, PUT <queue> <format> <expiry> <correlationId> <data>,
 * GET <queue> (waits for the next message), QUIESCE.
 */
public class StandInQueueManager {

    private final String name;
    private final Map<String, Deque<Message>> queues = new HashMap<>();
    private final ServerSocket serverSocket;
    private final List<Socket> sockets = new ArrayList<>();
    private Thread accepting;
    private int quiesces;
    private long lastMessageId;

    public static void main(String[] args) throws IOException {
        StandInQueueManager queueManager = new StandInQueueManager(args[0],
                Integer.parseInt(args[1]), Arrays.copyOfRange(args, 2, args.length));
        System.out.println("Queue manager " + args[0] + " listening on port " + queueManager.start());
    }

    /** Port 0 takes a free port. */
    public StandInQueueManager(String name, int port, String... queueNames) throws IOException {
        this.name = name;
        for (String queueName : queueNames) {
            queues.put(queueName, new ArrayDeque<>());
        }
        serverSocket = new ServerSocket(port);
    }

    /** Accepts connections, each on a thread of its own, and returns the port. */
    public int start() {
        accepting = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = serverSocket.accept();
                    int opened;
                    synchronized (this) {
                        opened = quiesces;
                        sockets.add(socket);
                    }
                    new Thread(() -> serve(socket, opened)).start();
                }
            } catch (IOException e) {
                // stopped
            }
        });
        accepting.start();
        return serverSocket.getLocalPort();
    }

    /** Ends the queue manager: closes its port and breaks every connection. */
    public void stop() throws IOException, InterruptedException {
        serverSocket.close();
        // the port is free once the accepting thread has left accept()
        accepting.join();
        synchronized (this) {
            for (Socket socket : sockets) {
                socket.close();
            }
        }
    }

    private void serve(Socket socket, int opened) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8)) {
            for (String line; (line = in.readLine()) != null;) {
                out.write(answer(line.split(" ", 6), opened) + "\n");
                out.flush();
            }
        } catch (IOException | InterruptedException e) {
            // the connection is gone
        }
    }

    /** A connection opened before a QUIESCE gets rc 2161 MQRC_Q_MGR_QUIESCING for each call. */
    private synchronized String answer(String[] call, int opened) throws InterruptedException {
        if (opened < quiesces) {
            return "ERR 2 2161";
        }
        if (call[0].equals("QUIESCE")) {
            quiesces++;
            notifyAll();
            return "OK";
        }
        if (call[0].equals("CONN")) {
            // rc 2058 MQRC_Q_MGR_NAME_ERROR
            return call[1].equals(name) ? "OK" : "ERR 2 2058";
        }
        Deque<Message> queue = queues.get(call[1]);
        if (queue == null) {
            // rc 2085 MQRC_UNKNOWN_OBJECT_NAME
            return "ERR 2 2085";
        }
        if (call[0].equals("PUT")) {
            // expiry is in tenths of a second, -1 for none
            int expiry = Integer.parseInt(call[3]);
            String messageId = String.format("%048x", ++lastMessageId);
            queue.add(new Message("MSG " + call[2] + " " + expiry + " " + messageId + " " + call[4]
                    + " " + (call.length > 5 ? call[5] : ""),
                    expiry < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + 100L * expiry));
            notifyAll();
            return "OK " + messageId;
        }
        if (call[0].equals("GET")) {
            while (true) {
                for (Message message; (message = queue.poll()) != null;) {
                    if (message.expires > System.currentTimeMillis()) {
                        return message.line;
                    }
                }
                wait();
                if (opened < quiesces) {
                    return "ERR 2 2161";
                }
            }
        }
        // OPEN
        return "OK";
    }

    private static class Message {

        final String line;
        final long expires;

        Message(String line, long expires) {
            this.line = line;
            this.expires = expires;
        }
    }
}
