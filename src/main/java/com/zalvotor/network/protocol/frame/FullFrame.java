/*
 * Holds one full frame and turns it to and from its 12-byte wire header plus payload. Outgoing
 * frames get their type, subclass and payload at construction and the rest of the header from
 * setHeader just before sending; incoming frames are parsed from the received bytes by the second
 * constructor. The top bit of the source field always marks a full frame, and the top bit of the
 * destination field carries the resend flag.
 */
package com.zalvotor.network.protocol.frame;

import com.zalvotor.util.ByteBuffer;

/**
 * A frame with the 12-byte full header:
 * <pre>
 * |1|src call no(15)|R|dst call no(15)| timestamp(32) | oseq(8) | iseq(8) | type(8) |C|subclass(7)| data...
 * </pre>
 * Call number 0 stands for the peer itself (registration and liveness).
 */
public class FullFrame extends Frame {

    /**
     * Two 16-bit call fields, a 32-bit timestamp and four single bytes: 2 + 2 + 4 + 4 = 12.
     */
    public static final int HEADER_LENGTH = 12;

    public static final int CALL_CONTROL = 4;
    public static final int CONTAINER = 5;
    public static final int SIGNALING = 6;
    public static final int TEXT = 7;

    private int sourceCallNumber;
    private boolean retransmitted;
    private int destinationCallNumber;
    private long timestamp;
    private int outSeqNo;
    private int inSeqNo;
    private final int frameType;
    private final int subclass;
    private final byte[] payload;

    protected FullFrame(int frameType, int subclass, byte[] payload) {
        this.frameType = frameType;
        this.subclass = subclass;
        this.payload = payload;
    }

    public FullFrame(byte[] data, int dataLength) {
        ByteBuffer buffer = new ByteBuffer(data);
        // Drops the full-frame marker bit, leaving the 15-bit call number.
        sourceCallNumber = buffer.get16bits() & 0x7FFF;
        int destination = buffer.get16bits();
        // The top bit of the destination field is the R flag; the lower 15 bits are the call
        // number.
        retransmitted = (destination & 0x8000) != 0;
        destinationCallNumber = destination & 0x7FFF;
        timestamp = buffer.get32bits();
        outSeqNo = buffer.get8bits();
        inSeqNo = buffer.get8bits();
        frameType = buffer.get8bits();
        // Drops the C bit and keeps the 7-bit subclass.
        subclass = buffer.get8bits() & 0x7F;
        // Everything after the 12-byte header is payload, so a 40-byte datagram gives 28 payload
        // bytes.
        payload = buffer.getBytes(dataLength - HEADER_LENGTH);
    }

    @Override
    public byte[] serialize() {
        ByteBuffer buffer = new ByteBuffer(HEADER_LENGTH + payload.length);
        // The full-frame bit is always set, so call 5 is written as 0x8005.
        buffer.put16bits((short) (0x8000 | sourceCallNumber));
        buffer.put16bits((short) ((retransmitted ? 0x8000 : 0) | destinationCallNumber));
        // The cast keeps only the low 32 bits of the timestamp.
        buffer.put32bits((int) timestamp);
        buffer.put8bits((short) outSeqNo);
        buffer.put8bits((short) inSeqNo);
        buffer.put8bits((short) frameType);
        buffer.put8bits((short) subclass);
        buffer.putBytes(payload);
        return buffer.getBuffer();
    }

    /**
     * Fills the header fields that the sending side knows only when the frame goes out.
     */
    public void setHeader(int sourceCallNumber, int destinationCallNumber, long timestamp, int outSeqNo, int inSeqNo) {
        this.sourceCallNumber = sourceCallNumber;
        this.destinationCallNumber = destinationCallNumber;
        this.timestamp = timestamp;
        // Sequence numbers wrap at 256, so 300 is sent as 44.
        this.outSeqNo = outSeqNo & 0xFF;
        this.inSeqNo = inSeqNo & 0xFF;
    }

    public void setRetransmitted(boolean retransmitted) {
        this.retransmitted = retransmitted;
    }

    public int getSourceCallNumber() {
        return sourceCallNumber;
    }

    public int getDestinationCallNumber() {
        return destinationCallNumber;
    }

    public int getOutSeqNo() {
        return outSeqNo;
    }

    public int getFrameType() {
        return frameType;
    }

    public int getSubclass() {
        return subclass;
    }

    public byte[] getPayload() {
        return payload;
    }
}
