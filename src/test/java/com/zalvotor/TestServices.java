package com.zalvotor;

import com.zalvotor.configuration.PropertiesLoader;
import com.zalvotor.stubs.ServiceStubs;

/**
 * The stand-in services, started once per test run on their configured loopback ports.
 */
public final class TestServices {

    private static ServiceStubs stubs;

    private TestServices() {
    }

    /**
     * Synchronized, so test classes running in parallel share one instance. Later calls ignore the
     * configuration and return that same instance.
     */
    public static synchronized ServiceStubs start() throws Exception {
        if (stubs == null) {
            stubs = new ServiceStubs(PropertiesLoader.load());
        }
        return stubs;
    }
}
