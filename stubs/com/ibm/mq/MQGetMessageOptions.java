package com.ibm.mq;

/**
 * Stand-in for the IBM MQ client's MQGetMessageOptions, used by the tests only (stubs/ stands in
 * for IBM MQ). The stand-in queue manager always waits for a message, whatever they say.
 */
public class MQGetMessageOptions {

    public int options;
    public int waitInterval;
}
