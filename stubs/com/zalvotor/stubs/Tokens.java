package com.zalvotor.stubs;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the identity server's token registry, which every stand-in service asks when a
 * peer registers: URL-safe Base64 tokens, each issued to one user id.
 */
public class Tokens {

    private final Map<String, Long> tokens = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    public String issue(long userId) {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        tokens.put(token, userId);
        return token;
    }

    /** Accepts a token handed out elsewhere, such as the configured guest's. */
    public void accept(String token, long userId) {
        tokens.put(token, userId);
    }

    public boolean isValid(long userId, String token) {
        return token != null && tokens.containsKey(token) && tokens.get(token) == userId;
    }
}
