package com.zalvotor.stubs;

/**
 * Stand-in organization server's answers for the sales screens, computed from its store.
 */
final class SalesQueries {

    private SalesQueries() {
    }

    static void register(OrganizationService service) {
    }
}
