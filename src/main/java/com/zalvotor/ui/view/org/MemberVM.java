/*
 * View model for the member list form: it copies the selected member into editable properties,
 * writes them back on update, builds new members on create, and stores the whole member list
 * through the member DAO after an update or delete event. The list itself is the org member list
 * returned by org(). Selecting a member fills the form only after initializeData has registered
 * its listener; creating sends the dto to the network module with the ORG tag and clears the form
 * at once.
 */
package com.zalvotor.ui.view.org;

import com.zalvotor.core.model.MemberEntity;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.Member;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.PeerMessage;
import com.zalvotor.ui.ZalvoTorApp;
import com.zalvotor.ui.util.Callback;
import com.zalvotor.ui.view.DTOListVM;

import de.saxsys.mvvmfx.ViewModel;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;

public class MemberVM implements ViewModel, DTOListVM<Member> {


    private final StringProperty firstName = new SimpleStringProperty();
    private final StringProperty lastName = new SimpleStringProperty();
    private final StringProperty email = new SimpleStringProperty();
    private final StringProperty telNumber = new SimpleStringProperty();
    /**
     * Boxed so "no user" can be null; create copies it as is, while updateAndGetSelectedItem
     * replaces the stored value only under the condition below.
     */
    private final ObjectProperty<Long> userId = new SimpleObjectProperty<>();
    private final ObjectProperty<Double> workingHoursPerDay = new SimpleObjectProperty<>();
    private final BooleanProperty disabled = new SimpleBooleanProperty(false);
    private final ObjectProperty<Member> selectedListItem = new SimpleObjectProperty<>();

    public MemberVM() {
    }

    public StringProperty firstNameProperty() {
        return firstName;
    }

    public StringProperty lastNameProperty() {
        return lastName;
    }

    public StringProperty emailProperty() {
        return email;
    }

    public StringProperty telNumberProperty() {
        return telNumber;
    }

    public ObjectProperty<Long> userIdProperty() {
        return userId;
    }

    public ObjectProperty<Double> workingHoursPerDayProperty() {
        return workingHoursPerDay;
    }

    public BooleanProperty disabledProperty() {
        return disabled;
    }

    public ObjectProperty<Member> selectedListItemProperty() {
        return selectedListItem;
    }

    @Override
    public void initializeData() {
        // Reacts only to a non-null member; deselecting leaves the form filled.
        this.selectedListItem.addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                this.firstName.set(newValue.getFirstName());
                this.lastName.set(newValue.getLastName());
                this.email.set(newValue.getEmail());
                this.telNumber.set(newValue.getTelNumber());
                this.userId.set(newValue.getUserId());
                this.workingHoursPerDay.set(newValue.getWorkingHoursPerDay());
                this.disabled.set(newValue.isDisabled());
            }
        });
    }

    @Override
    public ObservableList<Member> getDataList() {
        return org().getMemberList();
    }

    @Override
    public DTOType getModelType() {
        return DTOType.MEMBER;
    }

    @Override
    public SignalingType.Tag getTag() {
        return SignalingType.Tag.ORG;
    }

    @Override
    public Member getSelectedItem() {
        return this.selectedListItem.get();
    }

    @Override
    public Member updateAndGetSelectedItem() {
        // Writes every field back, including a null working hours value. Returns the selected
        // member, or null when none is selected.
        if (this.selectedListItem.isNotNull().get()) {
            this.selectedListItem.get().setFirstName(this.firstName.get());
            this.selectedListItem.get().setLastName(this.lastName.get());
            this.selectedListItem.get().setEmail(this.email.get());
            this.selectedListItem.get().setTelNumber(this.telNumber.get());
            this.selectedListItem.get().setWorkingHoursPerDay(this.workingHoursPerDay.get());
            this.selectedListItem.get().setDisabled(this.disabled.get());
            // The user id changes only when the stored id is below 9999 and the form holds an id
            // above 9999. Example: stored 42 and form 10500 replaces it; stored 10500 is kept
            // whatever the form holds.
            if (this.selectedListItem.get().getUserId() < 9999L && this.userId.isNotNull().get() && this.userId.get() > 9999L) {
                this.selectedListItem.get().setUserId(this.userId.get());
            }
        }
        return selectedListItem.get();
    }

    @Override
    public void create(Callback<Member> callback) {
        Member dto = new Member();
        dto.setFirstName(this.firstName.get());
        dto.setLastName(this.lastName.get());
        dto.setEmail(this.email.get());
        dto.setTelNumber(this.telNumber.get());
        dto.setUserId(this.userId.get());
        dto.setDisabled(this.disabled.get());
        // Working hours are copied only when set, so a blank field leaves the new member's default
        // in place.
        if (this.workingHoursPerDay.isNotNull().get()) {
            dto.setWorkingHoursPerDay(this.workingHoursPerDay.get());
        }
        ZalvoTorApp.context().getNetworkModule().create(dto, getTag(), callback);
        // Runs right after the request is handed off, not from the callback.
        clearFormData();
    }

    @Override
    public void clearFormData() {
        // Text fields are cleared to null, not to empty strings; the disabled flag goes back to
        // false.
        this.firstName.set(null);
        this.lastName.set(null);
        this.email.set(null);
        this.telNumber.set(null);
        this.workingHoursPerDay.set(null);
        this.userId.set(null);
        this.disabled.set(false);
    }

    @Override
    public void onItemUpdated(Member dto, PeerMessage message){
        // Converts every member in the list to a MemberEntity and saves them all on the FX thread,
        // not just the updated one.
        Platform.runLater(() -> storage().getMemberDAO().saveAll(getDataList().stream().map(MemberEntity::new).toList()));
    }

    @Override
    public void onItemDeleted(Member dto, PeerMessage message){
        // Saves the full current list in the same way after a deletion.
        Platform.runLater(() -> storage().getMemberDAO().saveAll(getDataList().stream().map(MemberEntity::new).toList()));
    }

}
