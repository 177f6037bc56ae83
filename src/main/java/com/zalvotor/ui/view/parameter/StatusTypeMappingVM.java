/*
 * Edits mappings from one status type to another, shown in a flat list. The view picks StatusType
 * objects from the registry returned by getStatusTypeRegistry into fromStatusObject and
 * toStatusObject. Listeners mirror each pick's name into a string property for display, and only
 * the picked ids are stored in the mapping. initializeData must run before picks are made, or the
 * name properties do not follow them. Selecting a mapping does not change the pickers; update
 * writes the current picks into the selected mapping.
 */
package com.zalvotor.ui.view.parameter;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.parameter.StatusType;
import com.zalvotor.model.dto.parameter.StatusTypeMapping;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.ui.ZalvoTorApp;
import com.zalvotor.ui.util.Callback;
import com.zalvotor.ui.util.TreeItemRegistry;
import com.zalvotor.ui.view.DTOListVM;

import de.saxsys.mvvmfx.ViewModel;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;

public class StatusTypeMappingVM implements ViewModel, DTOListVM<StatusTypeMapping> {

    /**
     * Display text for the chosen statuses, kept in step by the listeners in initializeData.
     */
    private final StringProperty fromStatusName = new SimpleStringProperty();
    private final StringProperty toStatusName = new SimpleStringProperty();

    private final ObjectProperty<StatusType> fromStatusObject = new SimpleObjectProperty<>();
    private final ObjectProperty<StatusType> toStatusObject = new SimpleObjectProperty<>();

    private final ObjectProperty<StatusTypeMapping> selectedListItem = new SimpleObjectProperty<>();

    public ObjectProperty<StatusType> fromStatusObjectProperty() {
        return fromStatusObject;
    }

    public ObjectProperty<StatusType> toStatusObjectProperty() {
        return toStatusObject;
    }

    public StringProperty fromStatusNameProperty() {
        return fromStatusName;
    }

    public StringProperty toStatusNameProperty() {
        return toStatusName;
    }

    public ObjectProperty<StatusTypeMapping> selectedListItemProperty() {
        return selectedListItem;
    }

    @Override
    public void initializeData() {
        // A null pick, as set by clearFormData, turns into an empty name so the display blanks
        // out.
        fromStatusObject.addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                fromStatusName.setValue(newValue.getName());
            } else {
                fromStatusName.setValue("");
            }
        });
        toStatusObject.addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                toStatusName.setValue(newValue.getName());
            } else {
                toStatusName.setValue("");
            }
        });
    }

    @Override
    public ObservableList<StatusTypeMapping> getDataList() {
        return ZalvoTorApp.context().getParameterModule().getStatusTypeMappingList();
    }

    @Override
    public DTOType getModelType() {
        return DTOType.STATUS_TYPE_MAPPING;
    }

    @Override
    public SignalingType.Tag getTag() {
        return SignalingType.Tag.PARAMETER;
    }

    @Override
    public StatusTypeMapping getSelectedItem() {
        return selectedListItem.getValue();
    }

    @Override
    public StatusTypeMapping updateAndGetSelectedItem() {
        // Each side is written only when a status is picked, so an empty picker keeps the
        // mapping's existing id on that side; a mapping must be selected whenever either picker
        // holds a value.
        if (fromStatusObjectProperty().isNotNull().get()) {
            selectedListItem.getValue().setFromStatusId(fromStatusObject.getValue().getId());
        }
        if (toStatusObjectProperty().isNotNull().get()) {
            selectedListItem.getValue().setToStatusId(toStatusObject.getValue().getId());
        }

        return selectedListItem.getValue();
    }

    @Override
    public void create(Callback<StatusTypeMapping> callback) {
        final StatusTypeMapping type = new StatusTypeMapping();
        // Both pickers must hold a value, since their ids are read without a null check.
        type.setFromStatusId(fromStatusObject.getValue().getId());
        type.setToStatusId(toStatusObject.getValue().getId());

        ZalvoTorApp.context().getNetworkModule().create(type, getTag(), callback);
        // after creation
        clearFormData();
    }

    @Override
    public void clearFormData() {
        // Nulling the pickers also blanks both names through the listeners.
        fromStatusObject.setValue(null);
        toStatusObject.setValue(null);
    }

    /**
     * Source of the status types the pickers offer.
     */
    public TreeItemRegistry<StatusType> getStatusTypeRegistry() {
        return ZalvoTorApp.context().getParameterModule().getStatusTypeRegistry();
    }
}
