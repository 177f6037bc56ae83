/*
 * A mutable holder for an address, a contact and settings. The constructor sets all three, and
 * each can be replaced through its setter. Nothing here checks the values, so any may be null.
 */
package com.zalvotor.core.util;

import com.zalvotor.model.dto.Address;
import com.zalvotor.model.dto.Contact;
import com.zalvotor.model.dto.org.setting.Settings;

/**
 * An organization's address, contact and settings, held together by organization id. Any of them
 * may be null.
 */
public class OrganizationDetail {

    /**
     * The setters store the reference they are given. Code sharing this object sees each
     * replacement at once.
     */
    private Address address;
    private Contact contact;
    private Settings settings;

    public OrganizationDetail(final Address theAddress, final Contact theContact, final Settings theSettings) {
        this.address = theAddress;
        this.contact = theContact;
        this.settings = theSettings;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(final Address theAddress) {
        this.address = theAddress;
    }

    public Contact getContact() {
        return contact;
    }

    public void setContact(final Contact theContact) {
        this.contact = theContact;
    }

    public Settings getSettings() {
        return settings;
    }

    public void setSettings(final Settings theSettings) {
        this.settings = theSettings;
    }
}
