package com.zalvotor.network.protocol.frame.full;

import com.zalvotor.network.protocol.frame.FullFrame;
import com.zalvotor.util.ByteBuffer;

import java.util.Arrays;
import java.util.Map;

/**
 * One fragment of a message within a call: [message id (64)][index (8)][count (8)][bytes]. A
 * message is split so that each datagram stays within 1212 bytes.
 */
public class ContainerFrame extends FullFrame {

    public static final int MAX_CHUNK = 1024;
    private static final int FRAGMENT_HEADER = 10;

    public ContainerFrame(long messageId, int index, int count, byte[] chunk) {
        super(CONTAINER, 0, fragment(messageId, index, count, chunk));
    }

    public ContainerFrame(byte[] data, int dataLength) {
        super(data, dataLength);
    }

    /**
     * Splits a message into the fragments that carry it.
     */
    public static ContainerFrame[] split(long messageId, byte[] data) {
        // Ceiling division with a floor of one: 2500 bytes give 3 fragments of 1024, 1024 and 452;
        // empty data gives one empty fragment. Index and count go out in one byte each, so counts
        // above 255 do not arrive intact.
        int count = Math.max(1, (data.length + MAX_CHUNK - 1) / MAX_CHUNK);
        ContainerFrame[] fragments = new ContainerFrame[count];
        for (int i = 0; i < count; i++) {
            int from = i * MAX_CHUNK;
            fragments[i] = new ContainerFrame(messageId, i, count, Arrays.copyOfRange(data, from, Math.min(data.length, from + MAX_CHUNK)));
        }
        return fragments;
    }

    /**
     * Files this fragment among the parts of the messages coming in; once its message is whole,
     * takes the message out and returns its bytes, else returns null.
     */
    public byte[] collect(Map<Long, byte[][]> incoming) {
        // The slot array is sized by the count of whichever fragment of this id arrives first.
        byte[][] parts = incoming.computeIfAbsent(getMessageId(), id -> new byte[getCount()][]);
        // An index outside that count is dropped.
        if (getIndex() >= parts.length) {
            return null;
        }
        // A repeated fragment overwrites its own slot.
        parts[getIndex()] = getChunk();
        if (Arrays.stream(parts).anyMatch(part -> part == null)) {
            return null;
        }
        // Taken out so a full resend is collected afresh; Call's delivered ids drop the repeat.
        incoming.remove(getMessageId());
        ByteBuffer data = new ByteBuffer(Arrays.stream(parts).mapToInt(part -> part.length).sum());
        Arrays.stream(parts).forEach(data::putBytes);
        return data.getBuffer();
    }

    private static byte[] fragment(long messageId, int index, int count, byte[] chunk) {
        ByteBuffer buffer = new ByteBuffer(FRAGMENT_HEADER + chunk.length);
        buffer.put64bits(messageId);
        buffer.put8bits((short) index);
        buffer.put8bits((short) count);
        buffer.putBytes(chunk);
        return buffer.getBuffer();
    }

    public long getMessageId() {
        // The first 8 payload bytes.
        return new ByteBuffer(getPayload()).get64bits();
    }

    public int getIndex() {
        return getPayload()[8] & 0xFF;
    }

    public int getCount() {
        return getPayload()[9] & 0xFF;
    }

    public byte[] getChunk() {
        ByteBuffer buffer = new ByteBuffer(getPayload());
        buffer.setPosition(FRAGMENT_HEADER);
        return buffer.getBytes(getPayload().length - FRAGMENT_HEADER);
    }
}
