package com.zalvotor.ui.view.org.appendable;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.Member;
import com.zalvotor.model.dto.org.appendable.StatusReport;
import com.zalvotor.model.dto.parameter.StatusType;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.ui.ZalvoTorApp;
import com.zalvotor.ui.util.Callback;

import de.saxsys.mvvmfx.ViewModel;

import java.util.Comparator;
import java.util.Objects;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Form state for one status report: a status type of the parameter registry, the reporting member
 * and a description.
 */
public class StatusReportVM extends AppendableVM<StatusReport> implements ViewModel {

    /**
     * Form state bound to the StatusReportView controls. create reads selectedStatusType without a
     * null check.
     */
    private final ObjectProperty<StatusType> selectedStatusType = new SimpleObjectProperty<>();
    private final ObjectProperty<Member> selectedMember = new SimpleObjectProperty<>();
    private final StringProperty description = new SimpleStringProperty();

    /**
     * A copy of the registry's status types, sorted by name; refreshed by refreshStatusTypeList.
     */
    private final ObservableList<StatusType> statusTypeList = FXCollections.observableArrayList();

    public ObjectProperty<StatusType> selectedStatusTypeProperty() {
        return selectedStatusType;
    }

    public ObjectProperty<Member> selectedMemberProperty() {
        return selectedMember;
    }

    public StringProperty descriptionProperty() {
        return description;
    }

    @Override
    public void initializeData() {
        super.initializeData();
        // Runs once here; the view also calls it each time the status type combo box opens.
        refreshStatusTypeList();

        // Copies the selected report into the form; a null selection keeps the old values.
        selectedListItem.addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                selectedStatusType.set(getStatusType(newValue.getStatusTypeId()));
                selectedMember.set(getMember(newValue.getMemberId()));
                description.set(newValue.getDescription());
            }
        });
    }

    @Override
    public DTOType getModelType() {
        return DTOType.STATUS_REPORT;
    }

    @Override
    public SignalingType.Tag getTag() {
        return SignalingType.Tag.ORG;
    }

    @Override
    public StatusReport updateAndGetSelectedItem() {
        // Applies form values to the selected DTO in place; returns null when no row is selected.
        if (selectedListItem.isNotNull().get()) {
            // A cleared status type or member keeps the item's existing one.
            if (selectedStatusType.isNotNull().get()) selectedListItem.get().setStatusTypeId(selectedStatusType.get().getId());
            if (selectedMember.isNotNull().get()) selectedListItem.get().setMemberId(selectedMember.get().getId());
            selectedListItem.get().setDescription(description.get());
        }

        return selectedListItem.get();
    }

    @Override
    public void create(Callback<StatusReport> callback) {
        var type = new StatusReport();
        // Requires a selected bundle and status type, otherwise it throws a NullPointerException.
        type.setBundleId(selectedBundle.get().getId());
        type.setStatusTypeId(selectedStatusType.get().getId());
        // Without a chosen member the report is the current user's, or nobody's ("") when the
        // user is no member of the organization.
        Member member = selectedMember.isNotNull().get() ? selectedMember.get() : org().getMemberForUser();
        type.setMemberId(member != null ? member.getId() : "");
        type.setDescription(description.get());

        ZalvoTorApp.context().getNetworkModule().create(type, getTag(), callback);

        // The form is reset at once, whatever the server answers.
        clearFormData();
    }

    @Override
    public void clearFormData() {
        // The status type and member are kept for the next report.
        description.set("");
    }

    /**
     * Reloads the status types from the parameter registry, keeping the chosen one.
     */
    public void refreshStatusTypeList() {
        // The choice is saved first because replacing the items can reset the combo box value. The
        // bidirectional binding would pass that reset back here as null.
        StatusType selected = selectedStatusType.get();
        statusTypeList.setAll(ZalvoTorApp.context().getParameterModule().getStatusTypeRegistry().getAll());
        // Null names sort as "" and come first, and the order is case-sensitive, e.g. null, "B",
        // "a".
        statusTypeList.sort(Comparator.comparing(statusType -> Objects.toString(statusType.getName(), "")));
        // Restores the same object even when it is no longer among the reloaded types.
        selectedStatusType.set(selected);
    }

    public ObservableList<StatusType> getStatusTypeList() {
        return statusTypeList;
    }

    /**
     * Reads the registry on every call rather than the sorted copy, so the table does not depend
     * on refreshStatusTypeList having run.
     */
    public StatusType getStatusType(String id) {
        return ZalvoTorApp.context().getParameterModule().getStatusTypeRegistry().get(id);
    }

    public ObservableList<Member> getMemberList() {
        return org().getFilterableMemberList();
    }
}
