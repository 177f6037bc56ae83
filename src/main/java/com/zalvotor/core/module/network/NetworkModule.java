/*
 * Sends requests to the network and routes each reply to the callback that asked for it. create,
 * update, delete, get and send build an ordered message led by the signaling type; dispatch gives
 * it a fresh request id, files the callback under that id, and sends it at once or holds it while
 * a restart is pending. onMessageReceived looks the callback up by that id and drops it after the
 * last reply. restart marks itself pending, rebuilds or restarts the manager on the context's
 * executor, re-adds the remembered org services and then releases held messages, with sendLock
 * guarding the counter and the held list.
 */
package com.zalvotor.core.module.network;

import com.zalvotor.core.ApplicationContext;
import com.zalvotor.core.model.AuthDataEntity;
import com.zalvotor.core.module.parameter.ParameterModule;
import com.zalvotor.logging.Log;
import com.zalvotor.model.dto.AbstractDTO;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.GetRequest;
import com.zalvotor.model.dto.RequestID;
import com.zalvotor.model.dto.ResponseInfo;
import com.zalvotor.model.dto.ResponseMessage;
import com.zalvotor.model.dto.org.OrganizationObject;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.AppContext;
import com.zalvotor.network.NetworkListener;
import com.zalvotor.network.NetworkManager;
import com.zalvotor.network.PeerMessage;
import com.zalvotor.network.protocol.Peer;
import com.zalvotor.ui.util.Callback;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Sends the application's requests through one NetworkManager and hands each reply to the
 * callback of its request id. Before sign-in the manager runs with the guest identity from the
 * configuration; once the auth data is REGISTERED, with the user's id and token.
 */
public class NetworkModule implements NetworkListener {

    private static final String TAG = NetworkModule.class.getSimpleName();
    /**
     * Key in the parameter module's org service map that names the host used when a callback
     * carries no org service of its own.
     */
    private static final String CURRENT_ORG_SERVICE = "org.service.current";

    /**
     * A callback that has heard nothing for this long is forgotten.
     */
    private static final long CALLBACK_TTL_MILLIS = 10 * 60 * 1000L;

    private final ApplicationContext ctx;
    /**
     * Ids start just above the construction time and grow by one per dispatch; created at 1000,
     * the first request gets 1001 and the next 1002.
     */
    private final AtomicLong requestIds = new AtomicLong(System.currentTimeMillis());
    /**
     * Entries leave on the last reply, on an error reply, on a failed send, or at a later dispatch
     * once older than the time-to-live.
     */
    private final Map<Long, Callback<?>> callbacks = new ConcurrentHashMap<>();
    /**
     * Written by addOrgService and read by doRestart on the executor thread, hence a concurrent
     * set; a host added twice is kept once.
     */
    private final Set<String> orgServices = ConcurrentHashMap.newKeySet();

    /**
     * Guards pendingRestarts and heldMessages: while a restart is pending, messages are held and
     * sent once the new manager is up, rather than lost in the old one.
     */
    private final Object sendLock = new Object();
    private final List<Runnable> heldMessages = new ArrayList<>();
    /**
     * Counts restarts scheduled but not yet finished; dispatch holds messages while it is above
     * zero.
     */
    private int pendingRestarts;

    /**
     * Volatile because doRestart may replace it on the executor thread while sends and replies
     * read it on others.
     */
    private volatile NetworkManager networkManager;

    /**
     * The identity NetworkManager reads at start and at every restart.
     */
    private final AppContext networkContext = new AppContext() {
        @Override
        public long getUserId() {
            // Only a REGISTERED user gives its id; any other state uses the guest id.
            AuthDataEntity auth = registeredAuth();
            if (auth != null) {
                return auth.getUserId();
            }
            try {
                // The guest id is trimmed and parsed, so " 42 " gives 42; a missing property gives
                // 0, as does text that is not a number.
                return Long.parseLong(getConfiguration().getProperty("guest.user.id", "0").trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        @Override
        public String getToken() {
            AuthDataEntity auth = registeredAuth();
            // With no registered user and no guest.token property this returns null.
            return auth != null ? auth.getToken() : getConfiguration().getProperty("guest.token");
        }

        @Override
        public Properties getConfiguration() {
            return ctx.getConfiguration();
        }
    };

    public NetworkModule(final ApplicationContext theCtx) {
        this.ctx = theCtx;
    }

    public void initialize() {
        // A failure here is only logged and leaves the manager null: sends then fail with "Network
        // is not available" until a restart builds a manager.
        try {
            networkManager = new NetworkManager(networkContext, this);
        } catch (Exception e) {
            Log.e(TAG, "Network could not be started", e);
        }
    }

    /**
     * Restarts the manager with the identity the auth data holds now. Returns at once: the work
     * runs on the context's executor, and messages sent meanwhile wait for the new manager. The
     * org services added before are added again.
     */
    public void restart() {
        synchronized (sendLock) {
            // Counted before scheduling, so every dispatch from this point is held until the
            // restart releases it.
            pendingRestarts++;
        }
        try {
            ctx.getExecutor().execute(this::doRestart);
        } catch (RuntimeException e) {
            Log.w(TAG, "Restart not scheduled", e);
            releaseHeldMessages();
        }
    }

    /**
     * Stops the manager; called when the application ends.
     */
    public void shutdown() {
        NetworkManager manager = networkManager;
        // Skips a manager that was never built or is already closed.
        if (manager != null && !manager.isClosed()) {
            manager.stop();
        }
    }

    /**
     * Opens a peer to the org service at host (port 7218); each host is kept and added again
     * after a restart.
     */
    public void addOrgService(final String host) {
        if (host == null || host.isBlank()) {
            return;
        }
        orgServices.add(host);
        // With no manager yet the host is only remembered; doRestart adds it once a manager
        // exists.
        NetworkManager manager = networkManager;
        if (manager != null) {
            manager.addOrgService(host);
        }
    }

    public <T extends AbstractDTO> void create(final T dto, final SignalingType.Tag tag, final Callback<T> callback,
                                               final AbstractDTO... extras) {
        // Unlike update and delete, create can carry extra DTOs beside the main one.
        send(SignalingType.Event.CREATE, dto, tag, callback, extras);
    }

    public <T extends AbstractDTO> void update(final T dto, final SignalingType.Tag tag, final Callback<T> callback) {
        send(SignalingType.Event.UPDATE, dto, tag, callback);
    }

    public <T extends AbstractDTO> void delete(final T dto, final SignalingType.Tag tag, final Callback<T> callback) {
        send(SignalingType.Event.DELETE, dto, tag, callback);
    }

    /**
     * Asks for items of the target type; the callback hears every reply of the stream until one
     * is DONE, END_OF_STREAM or carries no ResponseInfo.
     */
    public <T extends AbstractDTO> void get(final DTOType target, final SignalingType.Tag tag, final GetRequest request,
                                            final Callback<T> callback, final AbstractDTO... dtoList) {
        // The message holds the signal, the request and any extras, but no item of the target type
        // itself.
        Map<DTOType, AbstractDTO> message = new LinkedHashMap<>();
        SignalingType signal = new SignalingType(SignalingType.Event.GET, tag, target);
        message.put(DTOType.SIGNALING_TYPE, signal);
        putAll(message, request);
        putAll(message, dtoList);
        dispatch(signal, message, callback);
    }

    /**
     * Sends the dto with the given event; null extras are skipped. An ORG message goes to the
     * callback's org service, or to the current one when it has none.
     */
    public <T extends AbstractDTO> void send(final SignalingType.Event event, final T dto, final SignalingType.Tag tag,
                                             final Callback<T> callback, final AbstractDTO... extras) {
        // Data of an organization goes with the selected organization's id unless it has one.
        if (tag == SignalingType.Tag.ORG && dto instanceof OrganizationObject object && object.getOrganizationId() == 0
                && ctx.getOrgModule().selectedOrganizationProperty().get() != null) {
            object.setOrganizationId(ctx.getOrgModule().selectedOrganizationProperty().get().getOrganizationId());
        }
        Map<DTOType, AbstractDTO> message = new LinkedHashMap<>();
        SignalingType signal = new SignalingType(event, tag, dto.getType());
        message.put(DTOType.SIGNALING_TYPE, signal);
        message.put(dto.getType(), dto);
        // Extras go in after the dto, so an extra of the same type takes its place under that key.
        putAll(message, extras);
        dispatch(signal, message, callback);
    }

    // ------------------------------------- NetworkListener (manager's executor) --------------------------------//

    @Override
    public void onMessageReceived(final PeerMessage message) {
        RequestID requestID = (RequestID) message.dtoMap().get(DTOType.REQUEST_ID);
        // A reply with no request id, or one whose callback has already gone (final reply seen or
        // purged by age), is logged and dropped.
        if (requestID == null) {
            Log.d(TAG, "Message without request id: " + message.signal().getTarget().name());
            return;
        }
        long requestId = requestID.getRequestId();
        Callback<?> callback = callbacks.get(requestId);
        if (callback == null) {
            Log.d(TAG, "No callback for request id " + requestId);
            return;
        }

        ResponseInfo info = (ResponseInfo) message.dtoMap().get(DTOType.RESPONSE_INFO);
        try {
            // An error reply ends the request whatever its event.
            if (info != null && info.getMessage() == ResponseMessage.ERROR.getId()) {
                callbacks.remove(requestId);
                callback.onError(info.getDescription() != null ? info.getDescription() : "Request failed");
                return;
            }
            // A GET may answer in several messages: a non-final one refreshes the timestamp so a
            // long stream is not purged by age while it still runs.
            if (message.signal().getEvent() == SignalingType.Event.GET) {
                boolean last = info == null
                        || info.getMessage() == ResponseMessage.DONE.getId()
                        || info.getMessage() == ResponseMessage.END_OF_STREAM.getId();
                if (last) {
                    callbacks.remove(requestId);
                } else {
                    callback.setTimestamp(System.currentTimeMillis());
                }
            } else {
                // Other events get one reply, so the callback is dropped at once.
                callbacks.remove(requestId);
            }
            // The entry is already removed when the callback runs; anything it throws is logged
            // and does not reach the manager.
            callback.onSuccess(message);
        } catch (Exception e) {
            Log.e(TAG, "Callback failed for request id " + requestId, e);
        }
    }

    /**
     * Restarts the manager from another thread, once for a burst of disconnects.
     */
    @Override
    public void onPeerDisconnected(final Peer peer) {
        synchronized (sendLock) {
            // A disconnect while a restart is pending schedules nothing more, so a burst of
            // disconnects leads to one restart.
            if (pendingRestarts > 0) {
                return;
            }
        }
        restart();
    }

    @Override
    public void onPeerRejected(final Peer peer) {
        // The auth module may be absent; a rejection then has no effect.
        if (ctx.getAuthModule() != null) {
            ctx.getAuthModule().onRejected();
        }
    }

    // ------------------------------------- internals ------------------------------------------------------------//

    private void doRestart() {
        try {
            NetworkManager manager = networkManager;
            // A null manager means none was ever built, so one is built here; otherwise the
            // existing manager restarts and reads the identity from networkContext again.
            if (manager == null) {
                networkManager = new NetworkManager(networkContext, this);
            } else {
                manager.restart();
            }
            // Read again because the branch above may have just set the field.
            NetworkManager current = networkManager;
            orgServices.forEach(current::addOrgService);
        } catch (Exception e) {
            Log.e(TAG, "Network restart failed", e);
        } finally {
            // In finally so held messages go out even after a failed restart; they then use
            // whatever manager the field holds, or fail if it is null.
            releaseHeldMessages();
        }
    }

    private void releaseHeldMessages() {
        synchronized (sendLock) {
            // Held messages go out only when the last pending restart ends: with two pending, the
            // first to finish leaves 1 and keeps them held, the second brings 0 and flushes them
            // in the order they came.
            pendingRestarts = Math.max(0, pendingRestarts - 1);
            if (pendingRestarts == 0) {
                // The list is copied and emptied before the sends run, and with the count now 0
                // none of them is held again.
                List<Runnable> held = new ArrayList<>(heldMessages);
                heldMessages.clear();
                held.forEach(Runnable::run);
            }
        }
    }

    private void dispatch(final SignalingType signal, final Map<DTOType, AbstractDTO> message, final Callback<?> callback) {
        // An ORG message needs a host: the callback's own, else the current one; with neither the
        // callback hears an error and no request id is used.
        String service = null;
        if (signal.getTag() == SignalingType.Tag.ORG) {
            service = callback != null ? callback.getOrgService() : null;
            if (service == null) {
                service = currentOrgService();
            }
            if (service == null) {
                fail(callback, "No organization service is known yet");
                return;
            }
        }

        long now = System.currentTimeMillis();
        long requestId = requestIds.incrementAndGet();
        // Every dispatch purges callbacks idle for more than 600000 ms, so one last touched at t
        // goes at the first dispatch after t + 600000.
        callbacks.values().removeIf(c -> now - c.getTimestamp() > CALLBACK_TTL_MILLIS);
        // Without a callback nothing is filed, and any reply is dropped in onMessageReceived.
        if (callback != null) {
            callback.setTimestamp(now);
            callbacks.put(requestId, callback);
        }

        final String target = service;
        Runnable send = () -> {
            // The manager is read when the action runs, not when it is built, so a held message
            // goes through the manager left by the restart.
            NetworkManager manager = networkManager;
            if (manager == null) {
                callbacks.remove(requestId);
                fail(callback, "Network is not available");
                return;
            }
            try {
                manager.sendMessage(signal, message, requestId, target);
            } catch (RuntimeException e) {
                Log.e(TAG, "Send failed", e);
                callbacks.remove(requestId);
                fail(callback, "Network is not available");
            }
        };

        // Checking and holding under the lock that releaseHeldMessages uses means no message can
        // be added after the flush and stay behind.
        synchronized (sendLock) {
            if (pendingRestarts > 0) {
                heldMessages.add(send);
                return;
            }
            send.run();
        }
    }

    private String currentOrgService() {
        ParameterModule parameterModule = ctx.getParameterModule();
        // Null when there is no parameter module or the map has no current entry.
        return parameterModule != null ? parameterModule.getOrgServiceMap().get(CURRENT_ORG_SERVICE) : null;
    }

    private AuthDataEntity registeredAuth() {
        if (ctx.getAuthModule() == null) {
            return null;
        }
        AuthDataEntity auth = ctx.getAuthModule().authInfoProperty().get();
        // A user still in CODE_VALIDATION counts as unregistered, so the guest identity stays in
        // use.
        return auth != null && auth.getAuthState() == AuthDataEntity.State.REGISTERED ? auth : null;
    }

    /**
     * A DTO whose type is already in the message replaces the earlier one; null DTOs are skipped.
     */
    private static void putAll(final Map<DTOType, AbstractDTO> message, final AbstractDTO... dtos) {
        if (dtos == null) {
            return;
        }
        for (AbstractDTO dto : dtos) {
            if (dto != null) {
                message.put(dto.getType(), dto);
            }
        }
    }

    private static void fail(final Callback<?> callback, final String reason) {
        // A missing callback is ignored, and anything its onError throws is logged rather than
        // passed to the sender.
        if (callback == null) {
            return;
        }
        try {
            callback.onError(reason);
        } catch (Exception e) {
            Log.e(TAG, "Callback failed", e);
        }
    }
}
