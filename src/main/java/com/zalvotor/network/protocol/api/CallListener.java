package com.zalvotor.network.protocol.api;

import com.zalvotor.network.protocol.Call;

/**
 * What happens within a call. Called on the manager's executor.
 */
public interface CallListener {

    /**
     * Also called when the remote hangs up or rejects; the call has already ended.
     */
    void callHangup(Call call);

    void textReceived(Call call, String text);

    /**
     * Each message arrives whole and at most once while its id is still remembered.
     */
    void rawDataReceived(Call call, byte[] data);

    /** The service acknowledged the whole message. */
    void onMessageSent(Call call, long requestId);

    /** The message went unacknowledged after its resends. */
    void onMessageSendingError(Call call, long requestId);
}
