/*
 * Drives the flight confirmation server end to end over a StandInQueueManager. Each test starts a
 * queue manager with the REQ and REPLY queues, runs the server's main on a daemon thread and
 * connects its own MQQueueManager client. The client puts a fixed-width payload on REQ and reads
 * the matching reply from REPLY. The payload helper builds both requests and expected replies, so
 * each assertion compares whole strings. Later tests quiesce, restart or delay the queue manager
 * to check that the server reconnects, and the last runs the class in a new JVM to check its
 * argument handling.
 */
package com.quavanix.admin.checkin.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.constants.MQConstants;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import standin.StandInQueueManager;

/**
 * Runs the server, as built against the real MQ client, on the stand-in queue manager in stubs/.
 */
public class FlightConfirmationServerTest {

    /**
     * Bounds each test, since reply blocks on a GET that waits until a message arrives and would
     * otherwise hang when no reply comes.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(30);

    private int port;

    @Before
    public void startQueueManager() throws Exception {
        // Port 0 takes a free port, and start returns it for both the server and the client.
        port = new StandInQueueManager("QM1", 0, "REQ", "REPLY").start();
    }

    /** A 14-character header and the count, a record for each text, then the trailer. */
    private static String payload(String count, String... texts) {
        StringBuilder payload = new StringBuilder("FLIGHT QX0101 " + count);
        for (String text : texts) {
            // Each record is a 24-character prefix plus the text padded to 50, so payload("01",
            // "Meal") is 14 + 2 + 74 + 6 = 96 characters; %-50s pads but never cuts.
            payload.append("PASSENGER001SEAT12A     ").append(String.format("%-50s", text));
        }
        return payload.append("TRAILR").toString();
    }

    private static void startServer(int port, String... bad) {
        List<String> args = new ArrayList<>(Arrays.asList("QM1", "localhost", String.valueOf(port),
                "SVRCONN", "REQ", "REPLY"));
        // Extra arguments follow the six connection arguments; badModeZeroesDigits passes "bad" as
        // a seventh.
        args.addAll(Arrays.asList(bad));
        Thread server = new Thread(() -> {
            try {
                FlightConfirmationServer.main(args.toArray(new String[0]));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Daemon, so a server still running does not keep the JVM alive; an exception from main
        // ends only this thread and does not fail the test.
        server.setDaemon(true);
        server.start();
    }

    private static MQQueueManager connect(int port) throws Exception {
        Hashtable<String, Object> properties = new Hashtable<>();
        properties.put("hostname", "localhost");
        properties.put("port", port);
        // MQQueueManager reads only the hostname and port properties here, then sends CONN QM1.
        return new MQQueueManager("QM1", properties);
    }

    private static MQMessage put(MQQueueManager qm, String format, String data) throws Exception {
        MQMessage request = new MQMessage();
        request.format = format;
        request.writeString(data);
        // put sets request.messageId from the queue manager's answer, which reply later compares
        // with the reply's correlationId.
        qm.accessQueue("REQ", MQConstants.MQOO_OUTPUT).put(request);
        return request;
    }

    /** Waits for the reply to the request and returns its text. */
    private static String reply(MQQueueManager qm, MQMessage request) throws Exception {
        MQMessage reply = new MQMessage();
        qm.accessQueue("REPLY", MQConstants.MQOO_INPUT_AS_Q_DEF).get(reply, new MQGetMessageOptions());
        assertArrayEquals(request.messageId, reply.correlationId);
        assertEquals("MQSTR", reply.format);
        // Expiry is in tenths of a second, so 100 means the reply expires ten seconds after it is
        // put.
        assertEquals(100, reply.expiry);
        return reply.readStringOfCharLength(reply.getMessageLength());
    }

    @Test
    public void confirmsEachReservation() throws Exception {
        startServer(port);
        MQQueueManager qm = connect(port);
        MQMessage request = put(qm, "MQSTR", payload("02", "  Window seat 12A", "Meal"));
        // The leading spaces of the first text are gone, and each text gains "OK : " inside its
        // 50-character field.
        assertEquals(payload("02", "OK : Window seat 12A", "OK : Meal"), reply(qm, request));
        // records past the count come back as they were
        request = put(qm, "MQSTR", payload("01", "Meal", "Seat"));
        assertEquals(payload("01", "OK : Meal", "Seat"), reply(qm, request));
    }

    @Test
    public void badModeZeroesDigits() throws Exception {
        startServer(port, "bad");
        MQQueueManager qm = connect(port);
        MQMessage request = put(qm, "MQSTR", payload("01", "Seat 12A gate 9"));
        assertEquals(payload("01", "OK : Seat 00A gate 0"), reply(qm, request));
    }

    @Test
    public void cutsLongTextToItsField() throws Exception {
        startServer(port);
        MQQueueManager qm = connect(port);
        String text = "Aisle seat near the front, with a vegetarian meal.";
        MQMessage request = put(qm, "MQSTR", payload("01", text));
        // The text is exactly 50 characters; with "OK : " it is 55, and the expected reply keeps
        // only the first 50.
        assertEquals(payload("01", ("OK : " + text).substring(0, 50)), reply(qm, request));
    }

    @Test
    public void returnsRefusedPayloadsUnchanged() throws Exception {
        startServer(port);
        MQQueueManager qm = connect(port);
        // wrong length, a count that is not a number, a count above the records present, a
        // negative count
        for (String data : new String[] {payload("01", "Meal") + "X", payload("x1", "Meal"), payload("02", "Meal"),
                payload("-1", "Meal")}) {
            // Each refused payload must come back on REPLY exactly as it was sent.
            assertEquals(data, reply(qm, put(qm, "MQSTR", data)));
        }
    }

    @Test
    public void ignoresMessagesThatAreNotStrings() throws Exception {
        startServer(port);
        MQQueueManager qm = connect(port);
        // No reply is read for this MQHRF2 message, so if the server answered it, that answer
        // would come first on REPLY and fail the assertion below.
        put(qm, "MQHRF2", payload("01", "Meal"));
        MQMessage request = put(qm, "MQSTR", payload("01", "Seat"));
        assertEquals(payload("01", "OK : Seat"), reply(qm, request));
    }

    @Test
    public void reconnectsWhenQueueManagerQuiesces() throws Exception {
        startServer(port);
        MQQueueManager qm = connect(port);
        reply(qm, put(qm, "MQSTR", payload("01", "Meal")));
        try (Socket socket = new Socket("localhost", port)) {
            // QUIESCE makes the queue manager answer ERR 2 2161 to every call on connections
            // opened before it, the server's and qm's included, and wakes any waiting GET; hence
            // the new client below.
            socket.getOutputStream().write("QUIESCE\n".getBytes());
            assertEquals("OK", new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
        }
        qm = connect(port);
        MQMessage request = put(qm, "MQSTR", payload("01", "Seat"));
        assertEquals(payload("01", "OK : Seat"), reply(qm, request));
    }

    @Test
    public void reconnectsWhenConnectionBreaks() throws Exception {
        // The first queue manager lacks the request queue, so the server waits to open it.
        StandInQueueManager queueManager = new StandInQueueManager("QM1", 0, "REPLY");
        // The port is kept so that each replacement queue manager listens where the server
        // reconnects.
        int restarted = queueManager.start();
        startServer(restarted);
        Thread.sleep(1000);
        for (int i = 0; i < 2; i++) {
            // The first restart breaks the connection while opening, the second while getting.
            queueManager.stop();
            queueManager = new StandInQueueManager("QM1", restarted, "REQ", "REPLY");
            queueManager.start();
            MQQueueManager qm = connect(restarted);
            MQMessage request = put(qm, "MQSTR", payload("01", "Seat"));
            assertEquals(payload("01", "OK : Seat"), reply(qm, request));
        }
    }

    @Test
    public void connectsOnceQueueManagerIsUp() throws Exception {
        int later;
        try (ServerSocket free = new ServerSocket(0)) {
            // Closing the socket at once frees the port, so nothing is listening there when the
            // server first tries to connect.
            later = free.getLocalPort();
        }
        startServer(later);
        Thread.sleep(1000);
        new StandInQueueManager("QM1", later, "REQ", "REPLY").start();
        MQQueueManager qm = connect(later);
        MQMessage request = put(qm, "MQSTR", payload("01", "Seat"));
        assertEquals(payload("01", "OK : Seat"), reply(qm, request));
    }

    @Test
    public void wrongArgumentCountExitsWithUsage() throws Exception {
        Process java = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), FlightConfirmationServer.class.getName(), "QM1")
                .redirectErrorStream(true).start();
        String output = new BufferedReader(new InputStreamReader(java.getInputStream())).readLine();
        // One argument is given instead of six; the exit code and the first line of the combined
        // output are checked.
        assertEquals(255, java.waitFor());
        assertTrue(output.startsWith("Incorrect args."));
    }
}
