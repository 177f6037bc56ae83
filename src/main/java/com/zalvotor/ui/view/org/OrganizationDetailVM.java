/*
 * Holds the editable address, contact and settings of the organization chosen in the org module,
 * and sends each of them to the network module to be created or updated. initializeData fills the
 * properties from the cached organization detail and refills them whenever the module's selection
 * changes. Each create or update method first rejects a null property through the callback, then
 * passes the request to the network module with the ORG tag. updateOrganizationDetail writes the
 * current values back into the cache once a save has come back.
 */
package com.zalvotor.ui.view.org;

import com.zalvotor.core.ApplicationContext;
import com.zalvotor.core.util.OrganizationDetail;
import com.zalvotor.model.dto.Address;
import com.zalvotor.model.dto.Contact;
import com.zalvotor.model.dto.org.Organization;
import com.zalvotor.model.dto.org.setting.Settings;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.ui.ZalvoTorApp;
import com.zalvotor.ui.util.Callback;

import de.saxsys.mvvmfx.ViewModel;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class OrganizationDetailVM implements ViewModel {

    private final StringProperty organizationName = new SimpleStringProperty();
    private final ObjectProperty<Address> address = new SimpleObjectProperty<>();
    private final ObjectProperty<Contact> contact = new SimpleObjectProperty<>();
    private final ObjectProperty<Settings> settings= new SimpleObjectProperty<>();
    /**
     * Local copy of the module's selection, set only by initData. The create and update methods
     * read its host address and updateOrganizationDetail reads its id, so initializeData must run
     * before any of them.
     */
    private final ObjectProperty<Organization> selectedOrganization = new SimpleObjectProperty<>();

    public OrganizationDetailVM() {
    }

    /**
     * The properties are filled from the current selection before the listener is added, so a view
     * that calls this after binding sees the present organization at once and then follows every
     * later choice.
     */
    public void initializeData() {
        initData(selectedOrganization().get());

        selectedOrganization().addListener((observable, oldValue, newValue) -> initData(newValue));
    }

    /**
     * A null organization changes nothing, so clearing the selection leaves the last values shown.
     * The detail map is keyed by organization id; when it has no entry, only the name is updated
     * and address, contact and settings keep their previous values.
     */
    private void initData(Organization organization) {
        if(organization != null) {
            selectedOrganization.set(organization);
            organizationName.set(organization.getName());

            OrganizationDetail organizationDetail = context().getOrgModule().getOrganizationDetailMap().get(organization.getOrganizationId());
            if(organizationDetail != null) {
                address.set(organizationDetail.getAddress());
                contact.set(organizationDetail.getContact());
                settings.set(organizationDetail.getSettings());
                // Settings may be absent. Only when they are present is the module-wide base
                // currency looked up in the parameter module by the settings' base currency id.
                if(organizationDetail.getSettings() !=null) {
                    context().getOrgModule().baseCurrencyProperty().set(context().getParameterModule().getCurrency(organizationDetail.getSettings().getBaseCurrencyId()));
                }
            }
        }
    }

    /**
     * A null address is refused through the callback and no network call is made. Otherwise the
     * callback is given the host address stored on the selected organization before the request is
     * sent with the ORG tag.
     */
    void createAddress(Callback<Address> callback) {
        if(address.isNull().get()) {
            callback.onError("Address can not be blank");
            return;
        }

        callback.setOrgService(selectedOrganization.get().getHostAddress());

        context().getNetworkModule().create(address.get(), SignalingType.Tag.ORG, callback);
    }

    /**
     * Same steps as createAddress but calls update; the view picks this method when the address
     * already has an id.
     */
    void updateAddress(Callback<Address> callback) {
        if(address.isNull().get()) {
            callback.onError("Address can not be blank");
            return;
        }

        callback.setOrgService(selectedOrganization.get().getHostAddress());

        context().getNetworkModule().update(address.get(), SignalingType.Tag.ORG, callback);
    }

    /**
     * Same pattern as the address methods, applied to the contact property.
     */
    void createContact(Callback<Contact> callback) {
        if(contact.isNull().get()) {
            callback.onError("Contact can not be blank");
            return;
        }

        callback.setOrgService(selectedOrganization.get().getHostAddress());

        context().getNetworkModule().create(contact.get(), SignalingType.Tag.ORG, callback);
    }

    void updateContact(Callback<Contact> callback) {
        if(contact.isNull().get()) {
            callback.onError("Contact can not be blank");
            return;
        }

        callback.setOrgService(selectedOrganization.get().getHostAddress());

        context().getNetworkModule().update(contact.get(), SignalingType.Tag.ORG, callback);
    }

    /**
     * Copies all three current properties into the cached detail of the selected organization, not
     * only the part just saved, so a later selection shows the saved values. Nothing is written
     * when the cache has no entry for the id.
     */
    void updateOrganizationDetail() {
        Organization organization = selectedOrganization.get();
        OrganizationDetail organizationDetail = context().getOrgModule().getOrganizationDetailMap().get(organization.getOrganizationId());
        if(organizationDetail != null) {
            organizationDetail.setAddress(address.get());
            organizationDetail.setContact(contact.get());
            organizationDetail.setSettings(settings.get());
            if(organizationDetail.getSettings() !=null) {
                context().getOrgModule().baseCurrencyProperty().set(context().getParameterModule().getCurrency(organizationDetail.getSettings().getBaseCurrencyId()));
                // The organization object also carries its settings, and they are kept equal to
                // the cached ones here.
                organization.setSettings(organizationDetail.getSettings());
            }
        }
    }

    /**
     * Same pattern as the address methods, applied to the settings property.
     */
    void createSettings(Callback<Settings> callback) {
        if(settings.isNull().get()) {
            callback.onError("Settings can not be blank");
            return;
        }

        callback.setOrgService(selectedOrganization.get().getHostAddress());

        context().getNetworkModule().create(settings.get(), SignalingType.Tag.ORG, callback);
    }

    void updateSettings(Callback<Settings> callback) {
        if(settings.isNull().get()) {
            callback.onError("Settings can not be blank");
            return;
        }

        callback.setOrgService(selectedOrganization.get().getHostAddress());

        context().getNetworkModule().update(settings.get(), SignalingType.Tag.ORG, callback);
    }

    public StringProperty organizationNameProperty() {
        return organizationName;
    }

    public ObjectProperty<Address> addressProperty() {
        return address;
    }

    public ObjectProperty<Contact> contactProperty() {
        return contact;
    }

    public ObjectProperty<Settings> settingsProperty() {
        return settings;
    }

    /**
     * Returns the org module's shared selection, not the field of the same name; the view binds
     * its update button to this property.
     */
    ObjectProperty<Organization> selectedOrganization() {
        return context().getOrgModule().selectedOrganizationProperty();
    }

    ApplicationContext context() {
        return ZalvoTorApp.context();
    }
}
