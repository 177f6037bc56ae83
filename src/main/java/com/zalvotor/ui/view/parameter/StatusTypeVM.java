/*
 * Edits StatusType DTOs in a tree. Name, description, parent id and points are copied into
 * bindable properties when a tree item is selected, and updateAndGetSelectedItem writes them back
 * into that same object. Points are kept as text and converted with Integer.valueOf only when the
 * field is non-empty, so a status type may have no points. create sends a new status type whose
 * parent is the selected one through the network module, then resets the form. initializeData must
 * be called first so that selection changes fill the form.
 */
package com.zalvotor.ui.view.parameter;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.parameter.StatusType;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.ui.ZalvoTorApp;
import com.zalvotor.ui.util.Callback;
import com.zalvotor.ui.util.TreeItemRegistry;
import com.zalvotor.ui.view.DTOTreeVM;

import de.saxsys.mvvmfx.ViewModel;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.TreeItem;

public class StatusTypeVM implements ViewModel, DTOTreeVM<StatusType> {

    private final StringProperty typeName = new SimpleStringProperty();
    private final StringProperty description = new SimpleStringProperty();
    private final StringProperty parentId = new SimpleStringProperty();
    /**
     * Text form of the optional points value; an empty string means no points.
     */
    private final StringProperty points = new SimpleStringProperty();
    /**
     * Bound to the view; clearFormData resets it to false.
     */
    private final BooleanProperty skipCalc = new SimpleBooleanProperty();

    private final ObjectProperty<TreeItem<StatusType>> selectedTreeItem = new SimpleObjectProperty<>();

    public StringProperty typeNameProperty() {
        return typeName;
    }

    public StringProperty descriptionProperty() {
        return description;
    }

    public StringProperty parentIdProperty() {
        return parentId;
    }

    public StringProperty pointsProperty() {
        return points;
    }

    public BooleanProperty skipCalcProperty() {
        return skipCalc;
    }

    public ObjectProperty<TreeItem<StatusType>> selectedTreeItemProperty() {
        return selectedTreeItem;
    }

    @Override
    public void initializeData() {
        // Only a non-null selection loads the form; clearing the selection keeps the old values.
        selectedTreeItem.addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                typeName.setValue(newValue.getValue().getName());
                description.setValue(newValue.getValue().getDescription());

                if (newValue.getValue().getParentId() != null) {
                    parentId.setValue(newValue.getValue().getParentId());
                } else {
                    parentId.setValue("");
                }

                // Null points show as an empty field, which update and create then skip, so the
                // null survives a round trip.
                if (newValue.getValue().getPoints() != null) {
                    points.setValue(newValue.getValue().getPoints().toString());
                } else {
                    points.setValue("");
                }
            }
        });
    }

    @Override
    public TreeItemRegistry<StatusType> getDataRegistry() {
        return ZalvoTorApp.context().getParameterModule().getStatusTypeRegistry();
    }

    @Override
    public DTOType getModelType() {
        return DTOType.STATUS_TYPE;
    }

    @Override
    public SignalingType.Tag getTag() {
        return SignalingType.Tag.PARAMETER;
    }

    @Override
    public StatusType getSelectedItem() {
        return selectedTreeItem.getValue().getValue();
    }

    @Override
    public StatusType updateAndGetSelectedItem() {
        if (selectedTreeItem.isNotNull().get()) {
            selectedTreeItem.getValue().getValue().setName(typeName.getValue());
            selectedTreeItem.getValue().getValue().setDescription(description.getValue());

            // isNotEmpty counts null as empty, so an empty parent field leaves the parent
            // unchanged.
            if (parentId.isNotEmpty().get()) {
                selectedTreeItem.getValue().getValue().setParentId(parentId.getValue());
            }

            // Points are replaced only when the field has text: "12" becomes 12, while a
            // non-numeric entry makes Integer.valueOf throw NumberFormatException after name and
            // description have already been written.
            if (points.isNotEmpty().get()) {
                selectedTreeItem.getValue().getValue().setPoints(Integer.valueOf(points.getValue()));
            }
            return selectedTreeItem.getValue().getValue();
        }

        return null;
    }

    @Override
    public void create(final Callback<StatusType> callback) {
        final StatusType type = new StatusType();
        type.setName(typeName.getValue());
        type.setDescription(description.getValue());
        // The new type is placed under the selected one by taking its id, not the parentId field.
        if (selectedTreeItem.isNotNull().get()) {
            type.setParentId(selectedTreeItem.getValue().getValue().getId());
        }
        if (points.isNotEmpty().get()) {
            type.setPoints(Integer.valueOf(points.getValue()));
        }

        ZalvoTorApp.context().getNetworkModule().create(type, getTag(), callback);
        // after creation
        clearFormData();
    }

    @Override
    public void clearFormData() {
        typeName.setValue("");
        description.setValue("");
        parentId.setValue("");
        points.setValue("");
        // Everything returns to empty text and false, the state in which create sends a type
        // without points.
        skipCalc.setValue(false);
    }
}
