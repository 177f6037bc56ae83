/*
 * Exposes a user ID, a token and configuration Properties.
 */
package com.zalvotor.network;

import java.util.Properties;

public interface AppContext {

    long getUserId();
    String getToken();
    Properties getConfiguration();

}
