package com.zalvotor.network.protocol.frame.full;

import com.zalvotor.network.protocol.frame.FullFrame;

/**
 * Sets up and ends a call and acknowledges the messages it carries. NEW holds the 64-bit id of the
 * called peer, ACK the 64-bit id of the message received whole.
 */
public class CallControlFrame extends FullFrame {

    /**
     * Values carried in the 7-bit subclass field.
     */
    public static final int NEW = 1;
    public static final int ACCEPT = 2;
    public static final int HANGUP = 3;
    public static final int REJECT = 4;
    public static final int ACK = 5;

    public CallControlFrame(int subclass, byte[] payload) {
        super(CALL_CONTROL, subclass, payload);
    }

    /**
     * Reads a received frame; the subclass comes from its header.
     */
    public CallControlFrame(byte[] data, int dataLength) {
        super(data, dataLength);
    }
}
