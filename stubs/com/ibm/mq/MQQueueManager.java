package com.ibm.mq;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

/**
 * Stand-in for the IBM MQ client's MQQueueManager, used by the tests only (stubs/ stands in for
 * IBM MQ): one connection to a standin.StandInQueueManager at the "hostname" and "port" given.
 */
public class MQQueueManager {

    private final Socket socket;
    private final BufferedReader in;
    private final Writer out;

    public MQQueueManager(String queueManagerName, Hashtable<String, Object> properties) throws MQException {
        try {
            socket = new Socket((String) properties.get("hostname"), (Integer) properties.get("port"));
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // rc 2538 MQRC_HOST_NOT_AVAILABLE
            throw new MQException(2, 2538, e);
        }
        call("CONN " + queueManagerName);
    }

    public MQQueue accessQueue(String queueName, int openOptions) throws MQException {
        call("OPEN " + queueName);
        return new MQQueue(this, queueName);
    }

    public void disconnect() throws MQException {
        try {
            socket.close();
        } catch (IOException e) {
            throw new MQException(2, 2009, e);
        }
    }

    /**
     * Sends one call line and returns the answer line. "ERR cc rc" is thrown as an MQException,
     * and so is a broken connection (rc 2009 MQRC_CONNECTION_BROKEN).
     */
    String call(String line) throws MQException {
        String answer;
        try {
            out.write(line + "\n");
            out.flush();
            answer = in.readLine();
        } catch (IOException e) {
            throw new MQException(2, 2009, e);
        }
        if (answer == null) {
            throw new MQException(2, 2009, null);
        }
        if (answer.startsWith("ERR ")) {
            String[] codes = answer.split(" ");
            throw new MQException(Integer.parseInt(codes[1]), Integer.parseInt(codes[2]), null);
        }
        return answer;
    }
}
