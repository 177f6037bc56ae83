package com.zalvotor.network;

import com.zalvotor.network.protocol.Peer;

/**
 * Receives what NetworkManager hands up. Called on the manager's executor thread, so an
 * implementation must not stop or restart the manager from inside these methods.
 */
public interface NetworkListener {

    /**
     * Carries the signal, the DTOs by type and the call it came in on.
     */
    void onMessageReceived(PeerMessage message);

    void onPeerDisconnected(Peer peer);

    void onPeerRejected(Peer peer);
}
