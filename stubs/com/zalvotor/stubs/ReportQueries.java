package com.zalvotor.stubs;

/**
 * Stand-in organization server's answers for the report and work-time screens, computed from its store.
 */
final class ReportQueries {

    private ReportQueries() {
    }

    static void register(OrganizationService service) {
    }
}
