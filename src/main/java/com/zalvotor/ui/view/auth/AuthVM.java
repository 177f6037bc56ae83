/*
 * Holds the sign-up and sign-in form as four string properties wrapped around the auth module's
 * AuthDataEntity. The view calls bindModel once to attach the wrapper to the module's auth info
 * and copy its values in. Edits stay in these properties until save commits them back into that
 * same entity object.
 */
package com.zalvotor.ui.view.auth;

import com.zalvotor.core.model.AuthDataEntity;
import com.zalvotor.ui.ZalvoTorApp;

import de.saxsys.mvvmfx.ViewModel;
import de.saxsys.mvvmfx.utils.mapping.ModelWrapper;
import de.saxsys.mvvmfx.utils.mapping.accessorfunctions.StringGetter;
import de.saxsys.mvvmfx.utils.mapping.accessorfunctions.StringSetter;

import javafx.beans.property.StringProperty;

public class AuthVM implements ViewModel {
    private final ModelWrapper<AuthDataEntity> wrapper = new ModelWrapper<>();

    /**
     * Each field starts as an empty string, which is also the value a reset of the wrapper
     * restores.
     */
    private final StringProperty lastName = wrapper.field((StringGetter<AuthDataEntity>) AuthDataEntity::getLastName, (StringSetter<AuthDataEntity>) AuthDataEntity::setLastName, "");
    private final StringProperty firstName = wrapper.field((StringGetter<AuthDataEntity>) AuthDataEntity::getFirstName, (StringSetter<AuthDataEntity>) AuthDataEntity::setFirstName, "");
    private final StringProperty contactInfo = wrapper.field((StringGetter<AuthDataEntity>) AuthDataEntity::getContactInfo, (StringSetter<AuthDataEntity>) AuthDataEntity::setContactInfo, "");
    private final StringProperty tmpCode = wrapper.field((StringGetter<AuthDataEntity>) AuthDataEntity::getTmpCode, (StringSetter<AuthDataEntity>) AuthDataEntity::setTmpCode, "");

    /**
     * The two-way binding makes the module's current entity the one that later reloads and commits
     * use; reload then fills the four properties from it.
     */
    protected void bindModel() {
        wrapper.modelProperty().bindBidirectional(ZalvoTorApp.context().getAuthModule().authInfoProperty());
        wrapper.reload();
    }

    protected void save() {
        // Writes all four property values into the bound entity through the setters given in the
        // field declarations.
        wrapper.commit();
    }

    public StringProperty lastNameProperty() {
        return lastName;
    }

    public StringProperty firstNameProperty() {
        return firstName;
    }

    public StringProperty contactInfoProperty() {
        return contactInfo;
    }

    public StringProperty tmpCodeProperty() {
        return tmpCode;
    }

}
