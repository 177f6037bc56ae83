package com.zalvotor.stubs;

import com.zalvotor.model.dto.parameter.Property;

/**
 * Stand-in for the parameter server: the shared lists (properties, roles, countries, currencies,
 * units and the other parameter types) in its store, with the Property "org.service.current"
 * naming the organization service's host.
 */
public class ParameterService extends StoreService {

    public ParameterService(String organizationHost) {
        Property current = new Property();
        current.setKey("org.service.current");
        current.setValue(organizationHost);
        create(current, 0);
    }
}
