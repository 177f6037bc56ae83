package com.zalvotor.stubs;

/**
 * Stand-in for an organization server: each organization's data in its store.
 */
public class OrganizationService extends StoreService {
}
