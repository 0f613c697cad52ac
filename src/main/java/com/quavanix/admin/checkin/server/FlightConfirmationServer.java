package com.quavanix.admin.checkin.server;

import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.constants.MQConstants;

import java.util.Hashtable;
import java.util.concurrent.TimeUnit;

/**
 * A single-threaded MQ request/reply server. It blocks on the request queue, rewrites each
 * check-in payload and puts a reply on the response queue. It reconnects whenever the queue
 * manager quiesces or a queue fails to open or to give a message.
 */
public class FlightConfirmationServer {

    // Milliseconds
    private static final long TEN_SECONDS = TimeUnit.SECONDS.toMillis(10);
    private static final long FIVE_SECONDS = TimeUnit.SECONDS.toMillis(5);

    private boolean behaveBadly;
    private String qmgrName;
    private String requestQueueName;
    private String responseQueueName;
    private String hostname;
    private int port;
    private String channelName;

    public static void main(String[] args) throws Exception {
        boolean bad = false;

        // A seventh argument only counts if it is "bad". Any other seventh argument fails the
        // six-argument check below and exits.
        if (args.length == 7) {
            if ("bad".equalsIgnoreCase(args[6])) {
                bad = true;
            }
        }
        if (!bad && args.length != 6) {
            System.err
                    .println("Incorrect args. Expected <queuemanager> <hostname> <portnumber> <channel> <sendqueue> <replyqueue>");
            System.exit(-1);
        }

        // A non-numeric port argument throws NumberFormatException here, before any connection is
        // attempted.
        FlightConfirmationServer app = new FlightConfirmationServer(args[0],
                args[1], Integer.parseInt(args[2]), args[3], args[4], args[5],
                bad);
        app.start();
    }

    public FlightConfirmationServer(String qmgrName, String hostname, int port,
            String channelName, String requestQueueName,
            String responseQueueName, boolean badFlag) {
        this.qmgrName = qmgrName;
        this.hostname = hostname;
        this.port = port;
        this.channelName = channelName;
        this.requestQueueName = requestQueueName;
        this.responseQueueName = responseQueueName;
        this.behaveBadly = badFlag;
    }

    public void start() throws Exception {

        System.out.println("=========================================");
        System.out.println("    CHECK IN SERVER STARTING UP          ");
        System.out.println("=========================================");

        // Outer loop for reconnect
        reconnect: while (true) {
            // Connect
            MQQueueManager qm = null;
            boolean connected = false;
            // This retries every 10 seconds with no limit, so startup blocks until the queue
            // manager is reachable.
            while (!connected) {
                try {
                    // Set up MQ environment
                    Hashtable<String, Object> properties = new Hashtable<String, Object>(
                            3);
                    properties.put("hostname", hostname);
                    properties.put("port", port);
                    properties.put("channel", channelName);
                    // And connect
                    qm = new MQQueueManager(qmgrName, properties);
                    // if ok
                    connected = true;
                } catch (MQException e) {
                    System.err.println("Unable to connect to local Queue Manager '"
                            + qmgrName
                            + "' mqrc = "
                            + e.reasonCode
                            + " cc = "
                            + e.completionCode
                            + " cause = "
                            + e.getCause()
                            + " retrying in 10 seconds...");
                    Thread.sleep(TEN_SECONDS);
                }
            }

            // Input as queue default, fail if quiescing
            int receiveOptions = MQConstants.MQOO_INPUT_AS_Q_DEF | MQConstants.MQOO_FAIL_IF_QUIESCING;
            boolean requestOpen = false;
            MQQueue requestQueue = null;
            while (!requestOpen) {
                try {
                    // Open the queue using appropriate options
                    requestQueue = qm.accessQueue(requestQueueName, receiveOptions);
                    requestOpen = true;
                } catch (MQException e) {
                    // When quiescing, the queue manager is dropped and the whole connect sequence
                    // restarts. This happens even if disconnect itself fails.
                    if (e.reasonCode == MQConstants.MQRC_Q_MGR_QUIESCING) {
                        // rc 2161 MQRC_Q_MGR_QUIESCING
                        // try a controlled reconnect
                        System.err
                                .println("Qmgr is Quiescing, re-connecting");
                        try {
                            qm.disconnect();
                            continue reconnect;
                        } catch (Exception et) {
                            et.printStackTrace();
                            continue reconnect;
                        }
                    } else {
                        System.err
                                .println("Unable to open request queue: "
                                        + requestQueueName
                                        + " retrying in 5 seconds...");
                        Thread.sleep(FIVE_SECONDS);
                        // The connection may be broken, so connect again before the retry.
                        try {
                            qm.disconnect();
                        } catch (Exception et) {
                            et.printStackTrace();
                        }
                        continue reconnect;
                    }
                }
            }

            // Open response queue: output, fail if quiescing
            int sendOptions = MQConstants.MQOO_OUTPUT | MQConstants.MQOO_FAIL_IF_QUIESCING;
            boolean responseOpen = false;
            MQQueue responseQueue = null;
            while (!responseOpen) {
                try {
                    responseQueue = qm.accessQueue(responseQueueName, sendOptions);
                    responseOpen = true;
                } catch (MQException e) {
                    if (e.reasonCode == MQConstants.MQRC_Q_MGR_QUIESCING) {
                        // rc 2161 MQRC_Q_MGR_QUIESCING
                        // try a controlled reconnect
                        System.err
                                .println("Qmgr is Quiescing, re-connecting");
                        try {
                            qm.disconnect();
                            continue reconnect;
                        } catch (Exception et) {
                            et.printStackTrace();
                            continue reconnect;
                        }
                    } else {
                        System.err
                                .println("Unable to open response queue: "
                                        + responseQueueName
                                        + " retrying in 5 seconds...");
                        Thread.sleep(FIVE_SECONDS);
                        // The connection may be broken, so connect again before the retry.
                        try {
                            qm.disconnect();
                        } catch (Exception et) {
                            et.printStackTrace();
                        }
                        continue reconnect;
                    }
                }
            }

            // If we have connected and got the queue handle then do stuff,
            // which basically is a get wait for ever loop,
            // and try reconnect if we lose the connection
            MQGetMessageOptions gmo = new MQGetMessageOptions();
            // Wait, fail if quiescing
            gmo.options = MQConstants.MQGMO_WAIT | MQConstants.MQGMO_FAIL_IF_QUIESCING;
            // Wait without limit
            gmo.waitInterval = MQConstants.MQWI_UNLIMITED;
            //
            // Main get/reply loop
            //
            System.out.println("* QUEUES OPEN - WAITING FOR MESSAGES  ");
            // inner get wait
            while (true) {
                MQMessage msg = new MQMessage();

                try {
                    requestQueue.get(msg, gmo);
                } catch (MQException mqe) {
                    if (mqe.reasonCode == MQConstants.MQRC_Q_MGR_QUIESCING) {
                        // rc 2161 MQRC_Q_MGR_QUIESCING
                        // try a controlled reconnect
                        System.err
                                .println("Qmgr is Quiescing, re-connecting");
                        try {
                            qm.disconnect();
                            // The break leaves the get loop for the outer reconnect loop, which
                            // builds a new connection and reopens both queues.
                            break;
                        } catch (Exception et) {
                            et.printStackTrace();
                            break;
                        }
                    } else {
                        System.err
                                .println("Error getting message mqrc = "
                                        + mqe.reasonCode + " cc = "
                                        + mqe.completionCode
                                        + " retrying in 5 seconds...");
                        Thread.sleep(FIVE_SECONDS);
                        // The connection may be broken, so leave for the reconnect loop.
                        try {
                            qm.disconnect();
                        } catch (Exception et) {
                            et.printStackTrace();
                        }
                        break;
                    }
                }

                // The request's message id becomes the reply's correlation id, so the requester
                // can match the reply to its request.
                byte[] messageId = msg.messageId; // msg id of request
                System.out.println("* MESSAGE RECEIVED - Processing");
                // determine message type
                if (msg.format.startsWith("MQSTR")) {
                    // read data
                    String receivedData = msg
                            .readStringOfCharLength(msg.getMessageLength());
                    System.out.println("** DATA: " + receivedData);

                    byte[] dataBytes = receivedData.getBytes();
                    // process message; invalid data is sent back unchanged
                    processMessageData(dataBytes);
                    String responseData = new String(dataBytes);
                    // create response
                    MQMessage response = new MQMessage();
                    response.format = "MQSTR";
                    // MQ expiry is in tenths of a second, so an unread reply is discarded after
                    // about 10 seconds.
                    response.expiry = 100;
                    response.writeString(responseData);
                    response.correlationId = messageId;
                    // put
                    try {
                        responseQueue.put(response);
                        System.out.println("** SENT: " + responseData);
                    } catch (MQException eput) {
                        System.err
                                .println("Failed to send message rc "
                                        + eput.reasonCode + " cc = "
                                        + eput.completionCode);
                    }
                } else {
                    // simple message format issue. skip message - it's lost
                    System.out.println("** Incorrect message format - ignoring message");
                }
            }
        } // end reconnect loop
    }

    /**
     * This method actually does the work it takes the data that came from the queue, validates
     * it and if its good will update the data.
     * 
     * Returns false if the data was invalid and has been left unchanged.
     */
    private boolean processMessageData(byte[] receivedDataBytes) {
        // Get the flight details from payload
        String receivedData = new String(receivedDataBytes);
        // A valid payload is a 16-character header (14 characters plus a 2-digit reservation
        // count), then whole 74-character reservation records, then a 6-character trailer. Only
        // the 22 fixed characters may be left over after the records. For example, 96 characters
        // holds 1 record and 170 holds 2.
        if (((receivedData.length() - 14 - 2 - 3 - 3) % 74) != 0) {
            System.out.println("Invalid copybook data of length " + receivedData.length() + " received, returning original data.");
            return false;
        }
        StringBuilder response = new StringBuilder(receivedData.length());
        response.append(receivedData.substring(0, 16));
        String reservations = receivedData.substring(14, 16);
        try {
            int count = Integer.parseInt(reservations.trim());
            // The count may be lower than the number of records present, but never higher. A count
            // of "-1" parses, passes this check and processes nothing.
            int available = (receivedData.length() - 14 - 2 - 3 - 3) / 74;
            if (count > available) {
                System.out.println("Invalid number of reservations specified '" + reservations + "', only " + available + " present, returning original data.");
                return false;
            }
            System.out.println("Processing " + count + " reservations");
            for (int i = 0; i < count; i++) {
                // Each record is 12 characters, then 12 more, then a 50-character text field. Only
                // the text field is rewritten.
                String reservationData = receivedData.substring(16 + i * 74, 16 + i * 74 + 74);
                response.append(reservationData.substring(0, 12));
                response.append(reservationData.substring(12, 24));
                // The new text is left-justified, padded to 50 and cut at 50, since "OK : " adds 5
                // characters to the trimmed input.
                response.append(String.format("%1$-50.50s", new String(processReservationData(reservationData.substring(24, 74).getBytes()))));
            }
        } catch (NumberFormatException nfe) {
            System.out.println("Invalid number of reservations specified '" + reservations + "', must be a two digit number, returning original data.");
            return false;
        }
        // The records past the count and the trailer follow unchanged, so the response keeps the
        // input's length.
        response.append(receivedData.substring(response.length()));

        byte[] responseBytes = response.toString().getBytes();
        // The copy is capped at the original array length, so the caller's buffer keeps its size.
        // Extra response bytes are dropped. If the response is shorter, the original bytes after
        // it stay in place.
        System.arraycopy(responseBytes, 0, receivedDataBytes, 0, Math.min(responseBytes.length, receivedDataBytes.length));

        return true;
    }

    private byte[] processReservationData(byte[] dataInBytes) {
        String dataIn = new String(dataInBytes);
        String newApiText = "OK : " + dataIn.trim();
        // In "bad" mode, every digit 1 to 9 in the reply text becomes 0, so replies deliberately
        // carry wrong numbers.
        if (behaveBadly) newApiText = newApiText.replaceAll("[1-9]", "0");
        return newApiText.getBytes();
    }
}
