package com.zalvotor.stubs;

/**
 * Stand-in organization server's answers for the catalogue screens (price list, stocktakes, goods in and out by warehouse), computed from its store.
 */
final class CatalogueQueries {

    private CatalogueQueries() {
    }

    static void register(OrganizationService service) {
    }
}
