package com.zalvotor.network;

import com.zalvotor.network.protocol.Peer;

/**
 * A message that no call could send yet, kept for the next retransmission pass.
 */
public class Retransmission {

    private final byte[] data;
    private final Peer peer;
    private final long remoteId;
    private final long requestId;
    /**
     * Not final: increment moves it to the time of the latest pass.
     */
    private long timestamp;
    /**
     * Starts at 0; only increment raises it.
     */
    private int retransmitCount;

    /**
     * The array is kept as given, so changing it afterwards changes what a later pass sends.
     */
    public Retransmission(byte[] data, Peer peer, long remoteId, long requestId, long timestamp) {
        this.data = data;
        this.peer = peer;
        this.remoteId = remoteId;
        this.requestId = requestId;
        this.timestamp = timestamp;
    }

    /**
     * Counts one more pass and stamps the entry with that pass's time.
     */
    public void increment(long now) {
        retransmitCount++;
        timestamp = now;
    }

    public byte[] getData() {
        return data;
    }

    public Peer getPeer() {
        return peer;
    }

    public long getRemoteId() {
        return remoteId;
    }

    public long getRequestId() {
        return requestId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getRetransmitCount() {
        return retransmitCount;
    }
}
