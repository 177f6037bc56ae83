package com.zalvotor.network.protocol.frame.full.signaling;

import com.zalvotor.network.protocol.frame.FullFrame;

/**
 * Registration and liveness between a peer and a service. REGREQ holds the user id (64), the RSA
 * key id (32), the RSA-wrapped AES key and the AES-encrypted token (each with a varint length);
 * REGACK holds the service's id (64) and the peer's address as the service sees it.
 */
public class SignalingFrame extends FullFrame {

    /**
     * Subclass numbers sent with SIGNALING; REGREQ and REGACK payloads use the layout described
     * above.
     */
    public static final int REGREQ = 1;
    public static final int REGACK = 2;
    public static final int REGREJ = 3;
    public static final int REGREL = 4;
    public static final int PING = 5;
    public static final int PONG = 6;

    /**
     * The caller builds the payload in the layout of the given subclass.
     */
    public SignalingFrame(int subclass, byte[] payload) {
        super(SIGNALING, subclass, payload);
    }

    public SignalingFrame(byte[] data, int dataLength) {
        super(data, dataLength);
    }
}
