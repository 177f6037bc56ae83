/*
 * Abstract base for response handlers: subclasses supply onSuccess for a received PeerMessage and
 * onError for an error text, and the class reports itself as a CALLBACK DTO. serialize and parse
 * do nothing, so none of its state is written or read through a buffer. The action counter,
 * timestamp and org service are held in atomic holders, so each can be read and written from
 * different threads without locking.
 */
package com.zalvotor.ui.util;

import com.zalvotor.model.dto.AbstractDTO;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.network.PeerMessage;
import com.zalvotor.util.ByteBuffer;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public abstract class Callback<T> extends AbstractDTO {
    private final AtomicInteger actionPerformed = new AtomicInteger();
    private final AtomicLong timestamp = new AtomicLong();
    /**
     * Stays null until setOrgService is called.
     */
    private final AtomicReference<String> orgService = new AtomicReference<>(null);

    @Override
    public DTOType getType() {
        return DTOType.CALLBACK;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
    }

    public abstract void onSuccess(PeerMessage message);

    public abstract void onError(String message);

    public int getActionPerformed() {
        return actionPerformed.get();
    }

    /**
     * Adds one per call, starting from zero.
     */
    public void actionPerformed() {
        actionPerformed.getAndIncrement();
    }

    public long getTimestamp() {
        return timestamp.get();
    }

    public void setTimestamp(long timestamp) {
        this.timestamp.set(timestamp);
    }

    public String getOrgService() {
        return orgService.get();
    }

    public void setOrgService(String orgService) {
        this.orgService.set(orgService);
    }
}
