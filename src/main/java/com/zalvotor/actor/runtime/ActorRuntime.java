package com.zalvotor.actor.runtime;

import com.zalvotor.actor.ActorSystem;

/**
 * Entry point that builds the application's actor system.
 */
public final class ActorRuntime {

    private ActorRuntime() {
    }

    /**
     * Each call builds a new, unstarted system whose threads are named actor-1, actor-2 and so on.
     */
    public static ActorSystem create() {
        return new ActorSystem("actor");
    }
}
