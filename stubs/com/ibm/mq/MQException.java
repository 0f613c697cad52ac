package com.ibm.mq;

/**
 * Stand-in for the IBM MQ client's MQException, used by the tests only (stubs/ stands in for IBM
 * MQ): a failed call, with the completion and reason codes the stand-in queue manager answered.
 */
public class MQException extends Exception {

    public int completionCode;
    public int reasonCode;

    public MQException(int completionCode, int reasonCode, Throwable cause) {
        super("cc = " + completionCode + " rc = " + reasonCode, cause);
        this.completionCode = completionCode;
        this.reasonCode = reasonCode;
    }
}
