/*
 * Owns the UDP connection and the peers reached through it, keyed by each service's address. The
 * constructor starts the connection and schedules a fixed-delay tick that drives every peer's
 * resends, pings and call timers on the executor. Peers and calls draw their call numbers from one
 * shared counter. Received frames reach peers through execute, so they run on the same executor as
 * the ticks.
 */
package com.zalvotor.network.protocol;

import com.zalvotor.logging.Log;
import com.zalvotor.network.protocol.api.CallListener;
import com.zalvotor.network.protocol.api.PeerListener;
import com.zalvotor.network.protocol.frame.FullFrame;
import com.zalvotor.security.AESEncryptor;
import com.zalvotor.security.RSAEncryptor;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Owns the one UDP connection and the peers on it, keyed by their service's address. Inbound
 * frames, timers and listener calls all run on the executor it is given.
 */
public class Manager {

    private static final String TAG = Manager.class.getSimpleName();
    /**
     * Tick period; the 1000 ms resends in Peer and Call are therefore checked every half second.
     */
    static final long TICK_MILLIS = 500;

    private final long userId;
    private final byte[] token;
    private final RSAEncryptor rsaEncryptor;
    private final AESEncryptor aesEncryptor;
    private final PeerListener peerListener;
    private final CallListener callListener;
    private final ScheduledExecutorService executor;
    private final Connection connection;
    /**
     * A concurrent map, so it can be read and changed from threads other than the executor that
     * ticks over it.
     */
    private final Map<InetSocketAddress, Peer> peers = new ConcurrentHashMap<>();
    private final ScheduledFuture<?> ticker;
    /**
     * Last number handed out; it starts at 0, so the first one handed out is 1.
     */
    private int lastCallNumber;

    public Manager(long userId, byte[] token, RSAEncryptor rsaEncryptor, AESEncryptor aesEncryptor,
                   PeerListener peerListener, CallListener callListener, ScheduledExecutorService executor) throws IOException {
        this.userId = userId;
        this.token = token;
        this.rsaEncryptor = rsaEncryptor;
        this.aesEncryptor = aesEncryptor;
        this.peerListener = peerListener;
        this.callListener = callListener;
        this.executor = executor;
        // The connection is started before the ticker exists, so the first tick, 500 ms later,
        // already has a working line.
        this.connection = new Connection(this);
        connection.start();
        ticker = executor.scheduleWithFixedDelay(this::tick, TICK_MILLIS, TICK_MILLIS, TimeUnit.MILLISECONDS);
    }

    /**
     * Returns null for an address that could not be resolved.
     */
    public Peer createNewPeer(InetSocketAddress address) {
        if (address.isUnresolved()) {
            return null;
        }
        // The peer's own number comes from the same counter as call numbers.
        Peer peer = new Peer(this, address, nextCallNumber());
        // A second peer for the same address takes the place of the first in the map.
        peers.put(address, peer);
        return peer;
    }

    public void deletePeer(Peer peer) {
        // Removes the entry only if it is still this peer, so a newer peer at the same address is
        // kept.
        peers.remove(peer.getRemotePeersAddress(), peer);
        peer.exit();
    }

    public Peer getPeer(InetSocketAddress remote) {
        return peers.get(remote);
    }

    public void shutdown() {
        // false lets a tick that is already running finish.
        ticker.cancel(false);
        connection.stop();
        peers.clear();
    }

    private void tick() {
        long now = System.currentTimeMillis();
        peers.values().forEach(peer -> peer.tick(now));
    }

    int nextCallNumber() {
        // Cycles through 1 to 0x7FFF and never returns 0, which stands for the peer itself in a
        // frame. From 0x7FFF: 32767 % 32767 is 0, plus 1 gives 1 again. Every value fits the
        // 15-bit call number field.
        lastCallNumber = lastCallNumber % 0x7FFF + 1;
        return lastCallNumber;
    }

    void send(FullFrame frame, Peer peer) throws IOException {
        connection.sendFrame(frame, peer);
    }

    void execute(Runnable task) {
        try {
            executor.execute(task);
        } catch (RejectedExecutionException e) {
            Log.d(TAG, "Executor stopped, frame dropped");
        }
    }

    long getUserId() {
        return userId;
    }

    byte[] getToken() {
        return token;
    }

    RSAEncryptor getRsaEncryptor() {
        return rsaEncryptor;
    }

    AESEncryptor getAesEncryptor() {
        return aesEncryptor;
    }

    PeerListener getPeerListener() {
        return peerListener;
    }

    CallListener getCallListener() {
        return callListener;
    }
}
