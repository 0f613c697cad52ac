package com.ibm.mq;

/**
 * Stand-in for the IBM MQ client's MQQueue, used by the tests only (stubs/ stands in for IBM MQ):
 * puts and gets on a queue of the stand-in queue manager. Ids travel as 48 hex digits.
 */
public class MQQueue {

    private final MQQueueManager queueManager;
    private final String name;

    MQQueue(MQQueueManager queueManager, String name) {
        this.queueManager = queueManager;
        this.name = name;
    }

    public void get(MQMessage message, MQGetMessageOptions getMessageOptions) throws MQException {
        // MSG <format> <expiry> <messageId> <correlationId> <data>
        String[] fields = queueManager.call("GET " + name).split(" ", 6);
        message.format = fields[1];
        message.expiry = Integer.parseInt(fields[2]);
        message.messageId = bytes(fields[3]);
        message.correlationId = bytes(fields[4]);
        message.data = fields[5];
    }

    public void put(MQMessage message) throws MQException {
        String answer = queueManager.call("PUT " + name + " " + message.format.trim() + " "
                + message.expiry + " " + hex(message.correlationId) + " " + message.data);
        message.messageId = bytes(answer.substring(3));
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static byte[] bytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
