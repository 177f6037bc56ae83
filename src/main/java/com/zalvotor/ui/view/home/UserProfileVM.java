/*
 * Holds the signed-in user's profile as four JavaFX string properties and keeps them in step with
 * a selected User. initializeData installs a listener that copies each non-null selection into
 * those properties, then selects the user taken from the auth module's auth info.
 * updateAndGetSelectedItem goes the other way, writing the edited contact info and names back into
 * the selected User. updateLocalUserData copies a User returned by the server into the auth info's
 * user entity and stores it. The model type and tag identify the data as a user record under the
 * IDM tag.
 */
package com.zalvotor.ui.view.home;

import com.zalvotor.core.model.UserEntity;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.User;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.ui.ZalvoTorApp;
import com.zalvotor.ui.util.Callback;
import com.zalvotor.ui.view.DTOViewModel;

import de.saxsys.mvvmfx.ViewModel;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import java.util.Objects;

/**
 * @description A user profile view model.
 */
public class UserProfileVM implements ViewModel, DTOViewModel<User> {

    private final StringProperty userId = new SimpleStringProperty();
    private final StringProperty contactInfo = new SimpleStringProperty();
    private final StringProperty firstName = new SimpleStringProperty();
    private final StringProperty lastName = new SimpleStringProperty();
    /**
     * The single User being edited; each change of it refills the form through the listener
     * installed in initializeData.
     */
    private final ObjectProperty<User> selectedListItem = new SimpleObjectProperty<>();

    public StringProperty userIdProperty() { return userId; }
    public StringProperty contactInfoProperty() { return contactInfo; }
    public StringProperty firstNameProperty() { return firstName; }
    public StringProperty lastNameProperty() { return lastName; }
    public ObjectProperty<User> selectedListItemProperty(){ return selectedListItem; }

    @Override
    public void initializeData() {
        selectedListItem.addListener((observable, oldValue, newValue) -> {
            // A null selection leaves the fields as they are, so the view can set null before a
            // new user without blanking the form.
            if(Objects.nonNull(newValue)) {
                // Expects a non-null user id, because toString is called on it.
                userId.setValue(newValue.getUserId().toString());
                contactInfo.setValue(newValue.getContactInfo());
                firstName.setValue(newValue.getFirstName());
                lastName.setValue(newValue.getLastName());
            }
        });
        // Assumes an auth info is already present; a missing one throws here during view
        // initialization.
        User user = ZalvoTorApp.context()
                .getAuthModule()
                .authInfoProperty()
                .get().getUser().toUser();
        // The listener must be added before this set, or the initial user would be selected
        // without filling the form.
        if(Objects.nonNull(user)) selectedListItem.set(user);
    }
    @Override
    public DTOType getModelType() {
        return DTOType.USER;
    }

    @Override
    public SignalingType.Tag getTag() {
        return SignalingType.Tag.IDM;
    }

    @Override
    public User getSelectedItem() {
        return selectedListItem.getValue();
    }

    @Override
    public User updateAndGetSelectedItem() {
        // Only contact info and the two names are written back; userId is never copied from the
        // form. With no selection nothing changes and null is returned.
        if(selectedListItem.isNotNull().get()){
            selectedListItem.getValue().setContactInfo(contactInfo.getValue());
            selectedListItem.getValue().setFirstName(firstName.getValue());
            selectedListItem.getValue().setLastName(lastName.getValue());
        }
        return selectedListItem.getValue();
    }

    @Override
    public void create(Callback<User> callback) {

    }

    @Override
    public void clearFormData() {
        // userId is left as it is, and the selected User keeps its values until
        // updateAndGetSelectedItem copies these empty strings into it.
        contactInfo.setValue("");
        firstName.setValue("");
        lastName.setValue("");
    }

    /**
     * Package-private so the view in this package can mirror a server response into the locally
     * held auth user; it changes the entity returned by the auth info through setters.
     */
    void updateLocalUserData(User user){
        // update local data:
        UserEntity userEntity = ZalvoTorApp.context().getAuthModule().authInfoProperty().get().getUser();
        // The User's id goes into the entity's rid, while userId is copied as a separate field.
        userEntity.setRid(user.getId());                               // rid
        userEntity.setUserId(user.getUserId());                        // userId
        userEntity.setContactInfo(user.getContactInfo());              // contact info
        userEntity.setFirstName(user.getFirstName());                  // first name
        userEntity.setLastName(user.getLastName());                    // last name

        storage().addOrUpdate(userEntity, false);             // update user record in local storage
    }

}
