/*
 * Runs one call from this side over a peer's registration. startCall sends a NEW control frame and
 * moves the call to CALLING, and ACCEPT makes it ACTIVE. Outgoing messages are split into
 * container fragments and kept by request id until an ACK with that id removes them. Each tick
 * resends the start or any message left unacknowledged for RESEND_MILLIS, and reports an error
 * after MAX_RESENDS. Incoming fragments are collected per message id, acknowledged once whole, and
 * delivered at most once.
 */
package com.zalvotor.network.protocol;

import com.zalvotor.network.protocol.frame.FullFrame;
import com.zalvotor.network.protocol.frame.full.CallControlFrame;
import com.zalvotor.network.protocol.frame.full.ContainerFrame;
import com.zalvotor.util.ByteBuffer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A call from this peer to a remote id over the peer's registration. Messages go out as container
 * fragments and are resent until the remote acknowledges the whole message; messages coming in
 * are put together, acknowledged and delivered once each.
 */
public class Call {

    /**
     * Number of delivered message ids remembered, so that a repeat of a message already delivered
     * is acknowledged again but not handed up twice.
     */
    private static final int DELIVERED_MEMORY = 512;

    private enum State { IDLE, CALLING, ACTIVE, ENDED }

    private final Peer peer;
    private final int sourceCallNumber;
    private final long remoteId;
    /**
     * Messages waiting for an ACK, keyed by request id. That id is also the container message id,
     * so the ACK payload finds its entry directly.
     */
    private final Map<Long, Outgoing> outgoing = new LinkedHashMap<>();
    /**
     * Fragments received so far, per message id; an entry leaves this map once its message is
     * whole.
     */
    private final Map<Long, byte[][]> incoming = new HashMap<>();
    /**
     * Insertion order lets the oldest id be evicted first once the set passes DELIVERED_MEMORY.
     */
    private final Set<Long> delivered = new LinkedHashSet<>();

    private State state = State.IDLE;
    private int remoteCallNumber;
    private CallControlFrame start;
    private long startSentAt;
    private int startResends;

    Call(Peer peer, int sourceCallNumber, long remoteId) {
        this.peer = peer;
        this.sourceCallNumber = sourceCallNumber;
        this.remoteId = remoteId;
    }

    /**
     * Asks the remote to accept the call, at once if the peer is registered, otherwise as soon as
     * it is.
     */
    public void startCall() {
        // A call is started only from IDLE, so repeated calls cannot build a second start frame.
        if (state != State.IDLE) {
            return;
        }
        // The NEW payload is the 8-byte id of the called peer.
        ByteBuffer buffer = new ByteBuffer(8);
        buffer.put64bits(remoteId);
        start = new CallControlFrame(CallControlFrame.NEW, buffer.getBuffer());
        state = State.CALLING;
        // Before registration the start frame waits; the peer calls sendStart for each call once
        // its REGACK arrives.
        if (peer.isRegistered()) {
            sendStart();
        }
    }

    void sendStart() {
        // Only a call still in CALLING sends its start, so a call that is already active or ended
        // ignores a later registration.
        if (state == State.CALLING) {
            startSentAt = System.currentTimeMillis();
            peer.trySend(start, sourceCallNumber, 0);
        }
    }

    public boolean canSendMessage() {
        return state == State.ACTIVE;
    }

    public void sendRawData(byte[] data, long requestId) {
        // The request id doubles as the message id inside every fragment.
        Outgoing message = new Outgoing(ContainerFrame.split(requestId, data));
        outgoing.put(requestId, message);
        message.send(false);
    }

    public Peer getPeer() {
        return peer;
    }

    int getSourceCallNumber() {
        return sourceCallNumber;
    }

    void hangup() {
        // HANGUP is sent only when ACTIVE, because only then is the remote call number known.
        if (state == State.ACTIVE) {
            peer.trySend(new CallControlFrame(CallControlFrame.HANGUP, new byte[0]), sourceCallNumber, remoteCallNumber);
        }
        end();
    }

    private void end() {
        state = State.ENDED;
        outgoing.clear();
        incoming.clear();
        // Removes itself from the peer's map, so the peer no longer routes frames to this call.
        peer.removeCall(this);
    }

    void handleControl(CallControlFrame frame) {
        switch (frame.getSubclass()) {
            case CallControlFrame.ACCEPT -> {
                if (state == State.CALLING) {
                    // The remote's own call number becomes the destination of every later frame of
                    // this call.
                    remoteCallNumber = frame.getSourceCallNumber();
                    state = State.ACTIVE;
                }
            }
            case CallControlFrame.ACK -> {
                long messageId = new ByteBuffer(frame.getPayload()).get64bits();
                // The listener is told only while the message is still outstanding, so a repeated
                // ACK reports once.
                if (outgoing.remove(messageId) != null) {
                    peer.getManager().getCallListener().onMessageSent(this, messageId);
                }
            }
            // The call ends before the listener is told, so the listener sees the call already
            // removed.
            case CallControlFrame.HANGUP, CallControlFrame.REJECT -> {
                end();
                peer.getManager().getCallListener().callHangup(this);
            }
            default -> {
            }
        }
    }

    void handleContainer(ContainerFrame frame) {
        if (state != State.ACTIVE) {
            return;
        }
        long messageId = frame.getMessageId();
        // Returns null until every fragment of the message has arrived.
        byte[] data = frame.collect(incoming);
        if (data == null) {
            return;
        }
        ByteBuffer ack = new ByteBuffer(8);
        ack.put64bits(messageId);
        // The ACK goes out before the duplicate check, so a sender whose earlier ACK was lost
        // still gets one.
        peer.trySend(new CallControlFrame(CallControlFrame.ACK, ack.getBuffer()), sourceCallNumber, remoteCallNumber);
        // add returns false for an id already delivered, and such a repeat stops here.
        if (!delivered.add(messageId)) {
            return;
        }
        // At most one id is dropped per message, which keeps the set at DELIVERED_MEMORY ids.
        if (delivered.size() > DELIVERED_MEMORY) {
            Iterator<Long> oldest = delivered.iterator();
            oldest.next();
            oldest.remove();
        }
        peer.getManager().getCallListener().rawDataReceived(this, data);
    }

    void tick(long now) {
        // Start resends run only while registered, because an unregistered peer cannot send the
        // start yet.
        if (state == State.CALLING && peer.isRegistered() && now - startSentAt >= Peer.RESEND_MILLIS) {
            // The pre-increment allows three resends; the fourth due tick reports the error and
            // ends the call.
            if (++startResends > Peer.MAX_RESENDS) {
                peer.getManager().getPeerListener().onPeerRetransmitError(peer, start);
                end();
                return;
            }
            // Marks the frame so that the header's R bit flags it as a resend.
            start.setRetransmitted(true);
            sendStart();
        }
        Iterator<Map.Entry<Long, Outgoing>> it = outgoing.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, Outgoing> entry = it.next();
            Outgoing message = entry.getValue();
            // Messages sent less than RESEND_MILLIS ago are left for a later tick.
            if (now - message.sentAt < Peer.RESEND_MILLIS) {
                continue;
            }
            // The post-increment resends while resends is 0, 1 or 2; when it reaches 3 the entry
            // is dropped and reported as failed.
            if (message.resends++ >= Peer.MAX_RESENDS) {
                it.remove();
                peer.getManager().getCallListener().onMessageSendingError(this, entry.getKey());
            } else {
                message.send(true);
            }
        }
    }

    private final class Outgoing {
        private final FullFrame[] fragments;
        private long sentAt;
        private int resends;

        private Outgoing(FullFrame[] fragments) {
            this.fragments = fragments;
        }

        private void send(boolean retransmitted) {
            // Resend timing counts from the time the whole message was last sent, not from each
            // fragment.
            sentAt = System.currentTimeMillis();
            for (FullFrame fragment : fragments) {
                fragment.setRetransmitted(retransmitted);
                peer.trySend(fragment, sourceCallNumber, remoteCallNumber);
            }
        }
    }
}
