package com.zalvotor.network.protocol.frame;

import java.io.IOException;

/**
 * A unit the connection sends in one datagram, behind its CRC32.
 */
public abstract class Frame {

    /**
     * The frame's bytes for one datagram.
     */
    public abstract byte[] serialize() throws IOException;
}
