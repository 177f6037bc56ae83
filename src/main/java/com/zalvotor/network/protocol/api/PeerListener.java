package com.zalvotor.network.protocol.api;

import com.zalvotor.network.protocol.Peer;
import com.zalvotor.network.protocol.frame.Frame;

import java.net.InetSocketAddress;

/**
 * What happens to a peer's registration with its service. Called on the manager's executor.
 */
public interface PeerListener {

    void onPeerConnected(Peer peer);

    /**
     * Called after the peer has exited, so disconnected() is already true.
     */
    void onPeerDisconnected(Peer peer);

    void onPeerRejected(Peer peer);

    /** A frame went unacknowledged after its last resend. */
    void onPeerRetransmitError(Peer peer, Frame frame);

    /** A request, such as a registration, got no reply after its resends. */
    void onPeerReplyError(Peer peer, Frame frame);

    /** The service told its id and the address it sees this peer at. */
    void onRemoteStatusReceived(Peer peer, long remoteId, InetSocketAddress address);
}
