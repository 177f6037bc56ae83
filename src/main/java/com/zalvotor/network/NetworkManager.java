/*
 * Connects the app to an identity service, a parameter service and per-address org services
 * through a protocol Manager, and exchanges serialized DTO messages with them over chat calls. The
 * constructor loads an RSA key, generates an AES key and encrypts the decoded token, then init
 * builds the Manager and peers on a single-threaded scheduled executor, so that peer work queued
 * here runs in submission order. Outgoing messages are serialized into a ByteBuffer, routed by the
 * signal's tag to a peer and sent on an active or newly started call. Sends that cannot go out are
 * kept in a retransmission map, which a periodic task replays and which onMessageSent clears.
 * Incoming raw data is decoded into DTOs and handed to the NetworkListener when it carries a
 * SignalingType; stop and restart tear down and rebuild the peers, manager and executor.
 */
package com.zalvotor.network;

import com.zalvotor.logging.Log;
import com.zalvotor.model.dto.AbstractDTO;
import com.zalvotor.model.dto.Container;
import com.zalvotor.model.dto.DTOFactory;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.DataChunk;
import com.zalvotor.model.dto.RequestID;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.protocol.Call;
import com.zalvotor.network.protocol.Manager;
import com.zalvotor.network.protocol.Peer;
import com.zalvotor.network.protocol.api.CallListener;
import com.zalvotor.network.protocol.api.PeerListener;
import com.zalvotor.network.protocol.frame.Frame;
import com.zalvotor.security.AESEncryptor;
import com.zalvotor.security.RSAEncryptor;
import com.zalvotor.util.ByteBuffer;

import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Implements both listener interfaces so that the Manager can be given this object twice, once for
 * peer events and once for call events.
 */
public final class NetworkManager implements PeerListener, CallListener {

    private static final String TAG = NetworkManager.class.getSimpleName();

    /**
     * The peer references are set inside the executor's setup task, so they stay null until that
     * task has run.
     */
    private final AtomicReference<Peer> idmService = new AtomicReference<>();
    private final AtomicReference<Peer> parameterService = new AtomicReference<>();
    private final AtomicReference<Manager> manager = new AtomicReference<>();
    private final Map<String, Peer> orgServiceMap = new ConcurrentHashMap<>();
    /**
     * Keyed by request id; because retransmit uses putIfAbsent, a repeated id keeps its first
     * entry and timestamp.
     */
    private final Map<Long, Retransmission> retransmissions = new ConcurrentHashMap<>();
    /**
     * Starts true and is set false only after init returns, so sendRawMessage drops sends until
     * construction or restart completes.
     */
    private final AtomicBoolean closed = new AtomicBoolean(true);

    private final AppContext context;
    private final NetworkListener networkListener;
    private final RSAEncryptor rsaEncryptor;
    private final AESEncryptor aesEncryptor;

    /**
     * Not final because each init call replaces it with a new executor.
     */
    private ScheduledExecutorService executor;

    public NetworkManager(AppContext context, NetworkListener networkListener) throws Exception {
        this.context = context;
        this.networkListener = networkListener;
        this.rsaEncryptor = new RSAEncryptor();
        rsaEncryptor.initPublicKey(context.getConfiguration().getProperty("sec.enc.rsa.pub.key"));
        // Integer.parseInt throws NumberFormatException for a missing or non-numeric key id, which
        // fails the constructor.
        rsaEncryptor.setKeyID(Integer.parseInt(context.getConfiguration().getProperty("sec.enc.rsa.pub.key.id")));
        this.aesEncryptor = new AESEncryptor();
        aesEncryptor.generateKey();
        // The token is decoded as URL-safe Base64 and encrypted with the freshly generated AES
        // key; restart reuses this same key.
        init(context.getUserId(), aesEncryptor.encrypt(Base64.getUrlDecoder().decode(context.getToken())));
        closed.set(false);
    }

    private void init(long userId, byte[] token) throws Exception {
        // Bad auth data is rejected before any executor is created, so no thread is started in
        // that case.
        if (userId < 1 || token == null) {
            throw new RuntimeException("Invalid auth data");
        }

        executor = Executors.newSingleThreadScheduledExecutor();
        executor.execute(() -> {
            try {
                // The Manager receives this object as both listeners, together with the executor
                // that runs its work.
                this.manager.set(new Manager(userId, token, rsaEncryptor, this.aesEncryptor, this, this, executor));
                String idmHost = this.context.getConfiguration().getProperty("idm.service.host");
                String parameterHost = this.context.getConfiguration().getProperty("parameter.service.host");

                this.idmService.set(this.manager.get().createNewPeer(new InetSocketAddress(idmHost, 3618)));
                parameterService.set(this.manager.get().createNewPeer(new InetSocketAddress(parameterHost, 4518)));

                // Registration runs 1200 ms after the peers are created; a failure is only logged
                // and is not rescheduled here.
                executor.schedule(() -> {
                    try {
                        idmService.get().register();
                        parameterService.get().register();
                    } catch (Exception e) {
                        Log.w(TAG, "Server connection error: ", e);
                    }
                }, 1200, TimeUnit.MILLISECONDS);
                // Scheduled from inside the setup task, so if Manager or peer creation throws, no
                // retransmission task is started.
                initRetransmission();
            } catch (Exception e) {
                Log.w(TAG, "Create services: ", e);
            }
        });
    }

    public void addOrgService(String address) {
        executor.execute(() -> {
            try {
                // Only users with ids above 9999 get org services, and an address already in the
                // map is skipped; the check and the put both run on the executor thread, so two
                // calls for one address cannot both create a peer.
                if (context.getUserId() > 9999 && !this.orgServiceMap.containsKey(address)) {
                    Peer service = manager.get().createNewPeer(new InetSocketAddress(address, 7218));
                    if (service != null) {
                        service.register();
                        // Stored only after register returns, so a failed registration leaves the
                        // address free for a later call to retry.
                        this.orgServiceMap.put(address, service);
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "Org service error: ", e);
            }
        });
    }

    void sendFileChunk(Peer peer, DataChunk chunk) {
        try {
            ByteBuffer buffer = new ByteBuffer(432);
            chunk.serialize(buffer);
            getRawData(buffer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendMessage(SignalingType signal, Map<DTOType, AbstractDTO> message, long requestId, String service) {
        executor.execute(() -> {
            try {
                // If either main peer is down, the listener is told which one, preferring the
                // identity peer when both are, and the message is dropped without being queued for
                // retransmission.
                if (idmService.get().disconnected() || parameterService.get().disconnected()) {
                    networkListener.onPeerDisconnected(idmService.get().disconnected() ? idmService.get() : parameterService.get());
                    return;
                }
                this.serializeAndSend(signal, message, requestId, service);
            } catch (Exception e) {
                Log.e(TAG, "Send message:", e);
            }
        });
    }

    private void serializeAndSend(SignalingType signal, Map<DTOType, AbstractDTO> message, long id, String service) throws Exception {
        int bufferSize = calcBufferSize(signal, message);
        ByteBuffer dataBuffer = new ByteBuffer(bufferSize);

        // DTOs are written in the map's iteration order, then the RequestID is appended last.
        for (DTOType dtoType : message.keySet()) {
            message.get(dtoType).serialize(dataBuffer);
        }

        RequestID requestID = new RequestID(id);
        requestID.serialize(dataBuffer);

        sendToService(dataBuffer, id, signal, service);
    }

    /**
     * Only sales-order signals can get the larger size: with 22 DTOs in the container the result
     * is 2424, with 21 it is 1212, and every other target gets 1212.
     */
    private int calcBufferSize(SignalingType signal, Map<DTOType, AbstractDTO> message) {
        if (signal.getTarget() == DTOType.SALES_ORDER) {
            // sales orders with a large container need a bigger buffer
            Container container = (Container) message.get(DTOType.CONTAINER);
            if (container != null && container.getDtoList().size() > 21) {
                return 2424;
            }
        }

        return 1212;
    }

    /**
     * Routing: ORG signals go to the org peer registered under the service address, PARAMETER
     * signals go to the parameter peer, and all other tags go to the identity peer; the remote id
     * is always 1818.
     */
    private void sendToService(ByteBuffer buffer, long requestId, SignalingType signal, String service) {
        long masterId = 1818;
        Peer peer;
        if (signal.getTag() == SignalingType.Tag.ORG) {
            peer = this.orgServiceMap.get(service);
        } else {
            if (signal.getTag() == SignalingType.Tag.PARAMETER) {
                peer = parameterService.get();
            } else {
                peer = idmService.get();
            }
        }

        if (peer != null) {
            byte[] rawData = getRawData(buffer);
            // Passing true queues the message for retransmission if this first attempt cannot send
            // it.
            sendRawMessage(peer, masterId, rawData, requestId, true);
        } else {
            Log.i(TAG, "Peer not found while sending message.");
        }
    }

    /**
     * The buffer position marks how many bytes were serialized; rewinding to 0 and reading that
     * many returns exactly the written data, for example 300 bytes after writing 300.
     */
    private byte[] getRawData(ByteBuffer buffer) {
        int byteSize = buffer.getPosition();
        buffer.setPosition(0);
        return buffer.getBytes(byteSize);
    }

    private void sendRawMessage(Peer peer, long remoteId, byte[] data, long requestId, boolean shouldRetransmit) {
        try {
            // Returning here skips the retransmit step, so nothing is queued while closed.
            if (this.closed.get()) return;
            Call call = getStartedChatCall(peer, remoteId);
            if (call != null && call.canSendMessage()) {
                call.sendRawData(data, requestId);
                return;
            }
        } catch (Exception e) {
            Log.e(TAG, "Send message:", e);
        }

        // Reached when no call exists, the call cannot send yet, or sending threw.
        if (shouldRetransmit) {
            retransmit(peer, remoteId, data, requestId);
        }
    }

    private Call newCall(Peer peer, long remoteId, boolean byRequest) {
        return peer.createCall(remoteId, byRequest);
    }

    /**
     * Reuses the peer's active chat call if it has one, otherwise creates a call by request and
     * starts it; a failed start is only logged and the call is still returned, and the caller then
     * checks canSendMessage.
     */
    private Call getStartedChatCall(Peer peer, long remoteId) {
        if (peer == null || remoteId < 1) {
            return null;
        }

        Call call = null;
        if (peer.getNumberOfActiveCalls() > 0) {
            call = peer.getActiveChatCall();
        }

        if (call == null) {
            Log.d(TAG, "No chat call found. All active calls in peer: " + peer.getNumberOfActiveCalls());
            call = newCall(peer, remoteId, true);
            try {
                if (call != null) {
                    call.startCall();
                }
            } catch (Exception e) {
                Log.e(TAG, "Get chat call: ", e);
            }
        }
        return call;
    }

    private void retransmit(Peer peer, long remoteId, byte[] data, long requestId) {
        // The timestamp records the first failure, which the periodic task compares against its
        // 3-second cutoff.
        retransmissions.putIfAbsent(requestId, new Retransmission(data, peer, remoteId, requestId, System.currentTimeMillis()));
        Log.d(TAG, "Retransmit id: " + requestId);
    }

    /**
     * The first run is after 9 s and each later run starts 3 s after the previous one ends.
     * Entries older than 3 s are resent oldest first with retransmission off, so a failed resend
     * does not add a new entry. Entries whose retransmit count exceeds 2 are then removed.
     */
    private void initRetransmission() {
        Runnable runnable = () -> {
            long now = System.currentTimeMillis();
            long cutoff = now - 3000;

            this.retransmissions.values().stream()
                    .filter(r -> r.getTimestamp() < cutoff)
                    .sorted(Comparator.comparingLong(Retransmission::getTimestamp))
                    .forEach(r -> {
                        // Once closed, each remaining entry in this pass is skipped.
                        if (closed.get()) return;
                        sendRawMessage(r.getPeer(), r.getRemoteId(), r.getData(), r.getRequestId(), false);
                        r.increment(now);
                    });
            this.retransmissions.values().removeIf(r -> r.getRetransmitCount() > 2);
        };

        executor.scheduleWithFixedDelay(runnable, 9_000, 3_000, TimeUnit.MILLISECONDS);
    }

    public boolean isClosed() {
        return closed.get();
    }

    public void stop() {
        try {
            // Set first so that sendRawMessage and the retransmission task stop sending before the
            // peers exit.
            this.closed.set(true);
            this.retransmissions.clear();

            Future<?> future = executor.submit(() -> {
                try {
                    idmService.get().exit();
                    parameterService.get().exit();
                    orgServiceMap.values().forEach(Peer::exit);

                    manager.get().shutdown();
                } catch (Exception e) {
                    Log.e(TAG, "On shutdown tasks:", e);
                }
            });

            // Waiting for the exit task ensures peers and the manager are shut down before the
            // executor stops accepting work.
            future.get();
            executor.shutdown();
        } catch (Exception e) {
            Log.e(TAG, "On shutdown:", e);
        }
    }

    public void restart() {
        try {
            // Stops only if still open, then clears all references so that init builds the Manager
            // and peers again on a new executor.
            if (!closed.get()) {
                stop();
            }

            idmService.set(null);
            parameterService.set(null);
            orgServiceMap.clear();
            manager.set(null);
            init(context.getUserId(), aesEncryptor.encrypt(Base64.getUrlDecoder().decode(context.getToken())));
            closed.set(false);
        } catch (Exception e) {
            Log.e(TAG, "On restarting:", e);
        }
    }

    // ------------------------------------- Implementation of peer listener ----------------------------------------//

    private void onPeerStatusChanged(Peer peer, long remoteId, SignalingType type) {
    }

    @Override
    public void onPeerConnected(Peer peer) {
        if(peer != null) {
            // Starts or reuses a chat call to remote id 1818, the same id sendToService uses, so
            // later sends can find an active call.
            getStartedChatCall(peer, 1818);
            Log.d(TAG, "onPeerConnected, user id = " + peer.getUserId());
        }
    }

    @Override
    public void onPeerDisconnected(Peer peer) {
        // Ignored after closing; otherwise the peer is removed from the manager, while the
        // references held in this class are left as they are.
        if (this.closed.get()) return;
        if (manager.get() != null) {
            manager.get().deletePeer(peer);
        }
        Log.d(TAG, "onPeerDisconnected, user id = " + peer.getUserId());
    }

    @Override
    public void onPeerRejected(Peer peer) {
        if (networkListener != null) networkListener.onPeerRejected(peer);
        Log.d(TAG, "onPeerRejected, user id = " + peer.getUserId());
    }

    @Override
    public void onPeerRetransmitError(Peer peer, Frame frame) {
        Log.i(TAG, "PeerRetransmitError: " + peer.getSourceCallNumber());
    }

    @Override
    public void onPeerReplyError(Peer peer, Frame frame) {
        Log.i(TAG, "PeerReplyError: " + peer.getSourceCallNumber());
    }

    @Override
    public void onRemoteStatusReceived(Peer peer, long remoteId, InetSocketAddress address) {
        Log.d(TAG, "Remote status " + remoteId + " address: " + address);
    }

    // ------------------------------------- Implementation of call listener ----------------------------------------//
    public void onMetaDataReceived(Call call, byte[] metaData) {
        try {
            ByteBuffer buffer = new ByteBuffer(metaData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void callHangup(Call call) {
        Log.d(TAG, "callHangup " + call.getPeer().getUserId());
    }

    @Override
    public void textReceived(Call call, String text) {
        Log.d(TAG, "Notification received " + text);
    }

    @Override
    public void rawDataReceived(Call call, byte[] data) {
        if (call == null) {
            return;
        }

        try {
            ByteBuffer buffer = new ByteBuffer(data);
            // A message is forwarded only if DTOFactory yields a SIGNALING_TYPE entry; errors from
            // decoding or from the listener are logged by the catch.
            Map<DTOType, AbstractDTO> message = DTOFactory.getDTOs(buffer);
            SignalingType signal = (SignalingType) message.get(DTOType.SIGNALING_TYPE);

            if (signal == null) {
                Log.d(TAG, "Message received without signal");
                return;
            }

            Log.d(TAG, String.format("Message received: tag = %s, event = %s, target %s, byte size = %d",
                    signal.getTag().name(), signal.getEvent().name(), signal.getTarget().name(), data.length));

            networkListener.onMessageReceived(new PeerMessage(signal, message, call));

        } catch (Exception e) {
            Log.e(TAG, "Error while raw data handling: ", e);
        }
    }

    @Override
    public void onMessageSent(Call call, long requestId) {
        // Removed before the null check, so a confirmed send always clears its retransmission
        // entry.
        retransmissions.remove(requestId);
        if (call == null) {
            return;
        }
    }

    @Override
    public void onMessageSendingError(Call call, long requestId) {
    	// Only logs; any retransmission entry for this request id stays queued for the periodic
    	// task.
    	if (call == null) {
	        return;
	    }
        Log.d(TAG, String.format("Message sending error: user id = %d, request id = %d",
                (call.getPeer().getUserId()), requestId));
    }
}
