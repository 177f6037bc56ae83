package com.zalvotor.core.module.user;

import com.zalvotor.core.ApplicationContext;

/**
 * Placeholder for user features; nothing calls it beyond start-up.
 */
public class UserModule {

    private final ApplicationContext ctx;

    public UserModule(final ApplicationContext theCtx) {
        this.ctx = theCtx;
    }

    /**
     * Called at start-up with the other modules; it does nothing.
     */
    public void initialize() {
        // nothing to start yet
    }
}
