/*
 * Runs this side's registration with one service and the calls made over it. register builds an
 * RSA-wrapped AES key and token request and resends it until REGACK or REGREJ arrives. Frames from
 * the connection thread are moved to the manager's executor, where signaling frames are handled
 * here and the rest are routed to calls by destination call number. Each tick from the manager
 * resends the registration, pings a quiet line, drops a silent one and then ticks the calls. Every
 * frame leaves through trySend, which stamps its header with this peer's clock and sequence
 * counters.
 */
package com.zalvotor.network.protocol;

import com.zalvotor.logging.Log;
import com.zalvotor.network.protocol.frame.FullFrame;
import com.zalvotor.network.protocol.frame.full.CallControlFrame;
import com.zalvotor.network.protocol.frame.full.ContainerFrame;
import com.zalvotor.network.protocol.frame.full.TextFrame;
import com.zalvotor.network.protocol.frame.full.signaling.SignalingFrame;
import com.zalvotor.util.ByteBuffer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This side's registration with one service, and the calls over it. A registration is resent
 * every second until the service accepts or rejects it; once registered, a quiet line is pinged,
 * and a line quiet for LIVENESS_MILLIS counts as lost.
 */
public class Peer {

    private static final String TAG = Peer.class.getSimpleName();
    /**
     * Resend interval shared by the registration and by Call's start and message resends.
     */
    static final long RESEND_MILLIS = 1000;
    static final int MAX_RESENDS = 3;
    /**
     * A ping goes out once nothing has been received for this long, and at most once per this
     * interval.
     */
    static final long PING_MILLIS = 5000;
    /**
     * Silence this long ends the registration: at a 5000 ms ping interval, about three pings go
     * unanswered first.
     */
    static final long LIVENESS_MILLIS = 16000;

    private final Manager manager;
    private final InetSocketAddress remoteAddress;
    private final int sourceCallNumber;
    private final long createdAt = System.currentTimeMillis();
    /**
     * Keyed by each call's own source call number, which incoming frames carry as their
     * destination; insertion order makes the first call the oldest.
     */
    private final Map<Integer, Call> calls = new LinkedHashMap<>();

    private boolean registering;
    private boolean registered;
    private boolean rejected;
    private boolean disconnected;
    private SignalingFrame registration;
    private long registrationSentAt;
    private int registrationResends;
    /**
     * Time of the last frame received; it is set by handle before any REGACK is processed, so the
     * liveness clock starts no later than the acknowledgement.
     */
    private long lastReceived;
    private long lastPing;
    /**
     * Incremented on every send, resends included; setHeader keeps only the low 8 bits.
     */
    private int outSeqNo;
    /**
     * The last out-sequence number received, echoed back as iseq in every frame sent.
     */
    private int inSeqNo;

    Peer(Manager manager, InetSocketAddress remoteAddress, int sourceCallNumber) {
        this.manager = manager;
        this.remoteAddress = remoteAddress;
        this.sourceCallNumber = sourceCallNumber;
    }

    /**
     * Sends the user id, the RSA key id, the AES key wrapped with the service's RSA key and the
     * AES-encrypted token.
     */
    public void register() throws Exception {
        // The AES key is wrapped with the service's RSA key, so only the service can unwrap it.
        byte[] wrappedKey = manager.getRsaEncryptor().encrypt(manager.getAesEncryptor().getKey());
        byte[] token = manager.getToken();
        // Upper bound: 8 for the user id, 4 for the key id, and up to 10 bytes for each varint
        // length.
        ByteBuffer buffer = new ByteBuffer(8 + 4 + 10 + wrappedKey.length + 10 + token.length);
        buffer.put64bits(manager.getUserId());
        buffer.put32bits(manager.getRsaEncryptor().getKeyID());
        buffer.putVarInt(wrappedKey.length);
        buffer.putBytes(wrappedKey);
        buffer.putVarInt(token.length);
        buffer.putBytes(token);

        // The buffer is trimmed to the bytes actually written, since the varints usually take
        // fewer than 10 bytes.
        registration = new SignalingFrame(SignalingFrame.REGREQ, Arrays.copyOf(buffer.getBuffer(), buffer.getPosition()));
        registering = true;
        registrationResends = 0;
        sendRegistration(false);
    }

    public boolean disconnected() {
        return disconnected;
    }

    boolean isRegistered() {
        return registered;
    }

    /**
     * Ends the calls and releases the registration; the peer counts as disconnected from now on.
     */
    public void exit() {
        if (disconnected) {
            return;
        }
        // Iterates a copy, because hangup ends each call and end removes it from this map.
        new ArrayList<>(calls.values()).forEach(Call::hangup);
        calls.clear();
        // REGREL goes out only when a registration exists to release.
        if (registered) {
            trySend(new SignalingFrame(SignalingFrame.REGREL, new byte[0]), 0);
        }
        registered = false;
        registering = false;
        disconnected = true;
    }

    public int getNumberOfActiveCalls() {
        return calls.size();
    }

    public Call getActiveChatCall() {
        // Returns the oldest call still open, or null when there is none.
        return calls.values().stream().findFirst().orElse(null);
    }

    /**
     * A call to the peer with the given id. Only this side asks for calls (byRequest), the
     * services answer them.
     */
    public Call createCall(long remoteId, boolean byRequest) {
        if (disconnected) {
            return null;
        }
        // The number comes from the manager's shared counter, so it differs from the peer's number
        // and from other calls' numbers until the counter wraps.
        Call call = new Call(this, manager.nextCallNumber(), remoteId);
        calls.put(call.getSourceCallNumber(), call);
        return call;
    }

    public long getUserId() {
        return manager.getUserId();
    }

    public int getSourceCallNumber() {
        return sourceCallNumber;
    }

    public InetSocketAddress getRemotePeersAddress() {
        return remoteAddress;
    }

    /**
     * Called on the connection's receiver thread; the frame is handled on the manager's executor.
     */
    public void handleIncomingFullFrame(FullFrame frame) {
        manager.execute(() -> handle(frame));
    }

    private void handle(FullFrame frame) {
        if (disconnected) {
            return;
        }
        // Any frame, including a PONG, counts as a sign of life for the liveness check.
        lastReceived = System.currentTimeMillis();
        // Stored so that the next frame sent acknowledges it through its iseq field.
        inSeqNo = frame.getOutSeqNo();
        // Signaling frames belong to the peer itself and skip the call lookup.
        if (frame instanceof SignalingFrame signaling) {
            handleSignaling(signaling);
            return;
        }
        // The remote addresses a call by this side's number for it, which is also the map key.
        Call call = calls.get(frame.getDestinationCallNumber());
        if (call == null) {
            Log.d(TAG, "No call " + frame.getDestinationCallNumber() + ", frame dropped");
            return;
        }
        if (frame instanceof CallControlFrame control) {
            call.handleControl(control);
        } else if (frame instanceof ContainerFrame container) {
            call.handleContainer(container);
        } else if (frame instanceof TextFrame text) {
            manager.getCallListener().textReceived(call, text.getText());
        }
    }

    private void handleSignaling(SignalingFrame frame) {
        switch (frame.getSubclass()) {
            case SignalingFrame.REGACK -> {
                // A REGACK or REGREJ that arrives when no registration is pending, such as a late
                // duplicate, is ignored.
                if (!registering) {
                    return;
                }
                registering = false;
                registered = true;
                ByteBuffer buffer = new ByteBuffer(frame.getPayload());
                long remoteId = buffer.get64bits();
                String host = buffer.getString();
                int port = buffer.get16bits();
                // Calls started before registration send their start frames now.
                new ArrayList<>(calls.values()).forEach(Call::sendStart);
                manager.getPeerListener().onRemoteStatusReceived(this, remoteId, new InetSocketAddress(host, port));
                manager.getPeerListener().onPeerConnected(this);
            }
            case SignalingFrame.REGREJ -> {
                if (!registering) {
                    return;
                }
                registering = false;
                rejected = true;
                manager.getPeerListener().onPeerRejected(this);
            }
            // PING is answered at once with PONG on call number 0.
            case SignalingFrame.PING -> trySend(new SignalingFrame(SignalingFrame.PONG, new byte[0]), 0);
            default -> {
            }
        }
    }

    void tick(long now) {
        // A rejected or exited peer stops every timer, including those of its calls.
        if (disconnected || rejected) {
            return;
        }
        // The registration is resent every RESEND_MILLIS while pending, with no final limit.
        if (registering && now - registrationSentAt >= RESEND_MILLIS) {
            // After the fourth resend is due, the listener hears of it and the count starts over,
            // so it is told again every fourth resend while resending goes on.
            if (++registrationResends > MAX_RESENDS) {
                manager.getPeerListener().onPeerReplyError(this, registration);
                registrationResends = 0;
            }
            sendRegistration(true);
        }
        if (registered) {
            // exit runs first, so the listener sees a peer already marked disconnected.
            if (now - lastReceived >= LIVENESS_MILLIS) {
                Log.d(TAG, "Service silent, peer lost: " + remoteAddress);
                exit();
                manager.getPeerListener().onPeerDisconnected(this);
                return;
            }
            // Both conditions must hold: the line has been quiet for 5 s and the last ping is at
            // least 5 s old, so a silent line gets one ping per 5 s.
            if (now - lastReceived >= PING_MILLIS && now - lastPing >= PING_MILLIS) {
                lastPing = now;
                trySend(new SignalingFrame(SignalingFrame.PING, new byte[0]), 0);
            }
        }
        // Iterates a copy, because a call's tick can end the call and remove it from the map.
        new ArrayList<>(calls.values()).forEach(call -> call.tick(now));
    }

    private void sendRegistration(boolean retransmitted) {
        // The resend timer counts from this send, so the next resend is due RESEND_MILLIS later.
        registrationSentAt = System.currentTimeMillis();
        registration.setRetransmitted(retransmitted);
        trySend(registration, 0);
    }

    void removeCall(Call call) {
        // Removes only if the number still maps to this call.
        calls.remove(call.getSourceCallNumber(), call);
    }

    /**
     * Sends within a call (or, with call number 0, for the peer itself); a failure is logged, and
     * resending is the caller's business.
     */
    boolean trySend(FullFrame frame, int destinationCallNumber) {
        return trySend(frame, sourceCallNumber, destinationCallNumber);
    }

    boolean trySend(FullFrame frame, int fromCallNumber, int destinationCallNumber) {
        // The timestamp is milliseconds since this peer was created, and serialize keeps the low
        // 32 bits of it.
        frame.setHeader(fromCallNumber, destinationCallNumber,
                System.currentTimeMillis() - createdAt, outSeqNo++, inSeqNo);
        try {
            manager.send(frame, this);
            return true;
        } catch (IOException e) {
            Log.w(TAG, "Send to " + remoteAddress + " failed", e);
            return false;
        }
    }

    Manager getManager() {
        return manager;
    }
}
