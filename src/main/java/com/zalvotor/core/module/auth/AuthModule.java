package com.zalvotor.core.module.auth;

import com.zalvotor.core.ApplicationContext;
import com.zalvotor.core.model.AuthDataEntity;
import com.zalvotor.core.model.UserEntity;
import com.zalvotor.logging.Log;
import com.zalvotor.model.dto.AuthData;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.PeerMessage;
import com.zalvotor.ui.util.Callback;

import java.util.Objects;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

/**
 * Holds the sign-in state and drives it: startAuth asks the identity service for a code,
 * validateCode sends it back, and the replies move the state NO_AUTH → CODE_VALIDATION →
 * REGISTERED (stored, then the network restarts with the user's identity). The property is never
 * null after initialize() and, after that, is set only on the FX thread.
 */
public class AuthModule {

    private static final String TAG = AuthModule.class.getSimpleName();

    private final ApplicationContext ctx;
    private final ObjectProperty<AuthDataEntity> authInfo = new SimpleObjectProperty<>();

    public AuthModule(final ApplicationContext theCtx) {
        this.ctx = theCtx;
    }

    /**
     * Publishes the stored sign-in data, or a fresh NO_AUTH entity when none is stored.
     */
    public void initialize() {
        // Must run before startAuth, validateCode or the reply callbacks, which use the published
        // entity without a null check.
        AuthDataEntity stored = ctx.getStorageModule().loadAuthData();
        if (stored == null) {
            stored = new AuthDataEntity();
            stored.setAuthState(AuthDataEntity.State.NO_AUTH);
        } else if (stored.getAuthState() == null) {
            stored.setAuthState(AuthDataEntity.State.NO_AUTH);
        }
        authInfo.set(stored);
    }

    public ObjectProperty<AuthDataEntity> authInfoProperty() {
        return authInfo;
    }

    /**
     * Sends the contact and names that the auth form committed into the current entity.
     */
    public void startAuth() {
        AuthDataEntity current = authInfo.get();
        AuthData data = new AuthData();
        data.setContactInfo(current.getContactInfo());
        data.setFirstName(current.getFirstName());
        data.setLastName(current.getLastName());
        // The reply arrives on the network's thread; the callback moves every change of the
        // property onto the FX thread.
        ctx.getNetworkModule().create(data, SignalingType.Tag.IDM, replyCallback());
    }

    /**
     * Sends the one-time code with the access hash of the code request.
     */
    public void validateCode() {
        AuthDataEntity current = authInfo.get();
        AuthData data = new AuthData();
        data.setContactInfo(current.getContactInfo());
        data.setFirstName(current.getFirstName());
        data.setLastName(current.getLastName());
        data.setTmpCode(current.getTmpCode());
        // The hash that the CODE_VALIDATION reply stored travels with the code.
        data.setAccessHash(current.getAccessHash());
        ctx.getNetworkModule().send(SignalingType.Event.VALIDATE, data, SignalingType.Tag.IDM, replyCallback());
    }

    /**
     * Called when a service rejects the registration: a registered user's stored data is cleared
     * and NO_AUTH published, and the network restarts as guest. A rejected guest changes nothing.
     */
    public void onRejected() {
        // The property is set only on the FX thread, so the check and the change both run there.
        Platform.runLater(() -> {
            AuthDataEntity current = authInfo.get();
            if (current == null || current.getAuthState() != AuthDataEntity.State.REGISTERED) {
                return;
            }
            // Stored data goes first, so a restart cannot come back with the rejected identity.
            ctx.getStorageModule().deleteAuthData();
            AuthDataEntity rejected = AuthDataEntity.copy(current);
            // The copy carries no local key of the row that was just deleted.
            rejected.setId(null);
            rejected.setAuthState(AuthDataEntity.State.NO_AUTH);
            authInfo.set(rejected);
            // Restarts only after NO_AUTH is published, because the network reads its identity
            // from this property.
            ctx.getNetworkModule().restart();
        });
    }

    private Callback<AuthData> replyCallback() {
        return new Callback<>() {
            @Override
            public void onSuccess(final PeerMessage message) {
                // A reply without auth data ends the sign-in as NO_AUTH.
                AuthData reply = (AuthData) message.dtoMap().get(DTOType.AUTH_DATA);
                if (reply == null) {
                    publishNoAuth();
                    return;
                }
                AuthDataEntity.State state = AuthDataEntity.State.reverse(reply.getState());
                if (state == AuthDataEntity.State.CODE_VALIDATION) {
                    Platform.runLater(() -> {
                        // Setting the same instance again would not notify listeners, so a copy is
                        // changed and set.
                        AuthDataEntity next = AuthDataEntity.copy(authInfo.get());
                        next.setAuthState(AuthDataEntity.State.CODE_VALIDATION);
                        next.setAccessHash(reply.getAccessHash());
                        authInfo.set(next);
                    });
                } else if (state == AuthDataEntity.State.REGISTERED) {
                    Platform.runLater(() -> register(reply));
                } else {
                    // Any other state, including one that reverse cannot map, ends as NO_AUTH.
                    publishNoAuth();
                }
            }

            @Override
            public void onError(final String message) {
                Log.w(TAG, "Sign-in failed: " + message);
                publishNoAuth();
            }
        };
    }

    /**
     * On the FX thread: stores the registered user (user row first), publishes it, then restarts
     * the network with the new identity.
     */
    private void register(final AuthData reply) {
        AuthDataEntity registered = new AuthDataEntity(reply);
        UserEntity user = new UserEntity();
        UserEntity previous = authInfo.get() != null ? authInfo.get().getUser() : null;
        // For the same user id, the previous row's local id and rid are kept, so saving updates
        // that row and keeps the fetched profile id. A different user gets a new row whose rid is
        // null.
        if (previous != null && Objects.equals(previous.getUserId(), reply.getUserId())) {
            user.setId(previous.getId());
            user.setRid(previous.getRid());
        }
        user.setUserId(reply.getUserId());
        user.setContactInfo(reply.getContactInfo());
        user.setFirstName(reply.getFirstName());
        user.setLastName(reply.getLastName());
        registered.setUser(user);

        // Stores the data before publishing it, and publishes it before the restart so the new
        // manager reads the REGISTERED id and token.
        ctx.getStorageModule().saveAuthData(registered);
        authInfo.set(registered);
        ctx.getNetworkModule().restart();
    }

    private void publishNoAuth() {
        Platform.runLater(() -> {
            AuthDataEntity next = AuthDataEntity.copy(authInfo.get());
            next.setAuthState(AuthDataEntity.State.NO_AUTH);
            authInfo.set(next);
        });
    }
}
