package com.ibm.mq;

/**
 * Stand-in for the IBM MQ client's MQMessage, used by the tests only (stubs/ stands in for IBM
 * MQ): a message descriptor and its text.
 */
public class MQMessage {

    public String format = "        ";
    public int expiry = -1;
    public byte[] messageId = new byte[24];
    public byte[] correlationId = new byte[24];

    String data = "";
    private int readPosition;

    public void writeString(String text) {
        data += text;
    }

    public int getMessageLength() {
        return data.length();
    }

    public String readStringOfCharLength(int length) {
        readPosition += length;
        return data.substring(readPosition - length, readPosition);
    }
}
