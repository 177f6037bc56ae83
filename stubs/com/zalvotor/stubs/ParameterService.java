package com.zalvotor.stubs;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.parameter.Property;
import com.zalvotor.model.dto.parameter.Role;

/**
 * Stand-in for the parameter server: the shared lists (properties, roles, countries, currencies,
 * units and the other parameter types) in its store, with the Property "org.service.current"
 * naming the organization service's host, and the role "Owner", allowed everything, that the
 * creator of an organization gets.
 */
public class ParameterService extends StoreService {

    private final Role owner = new Role();

    public ParameterService(String organizationHost) {
        Property current = new Property();
        current.setKey("org.service.current");
        current.setValue(organizationHost);
        create(current, 0);

        owner.setName("Owner");
        owner.setDescription("Creator of the organization");
        for (DTOType type : DTOType.values()) {
            owner.allowCreate().add(type.getType());
            owner.allowUpdate().add(type.getType());
            owner.allowDelete().add(type.getType());
            owner.allowGet().add(type.getType());
            owner.allowMenu().add(type.getType());
        }
        create(owner, 0);
    }

    public Role owner() {
        return owner;
    }
}
