/*
 * Edits a hierarchy of deliverable types held in a tree registry from the parameter module.
 * Choosing a tree node copies its name, description, parent id, sort order and auto-add flag into
 * form properties. `updateAndGetSelectedItem` writes those back into the node's DTO, and `create`
 * builds a new type under the currently selected node and sends it through the network module.
 * Sort order and parent id are carried as strings, with empty text standing for no value. Update
 * and delete notifications resave every type in the registry to local storage on the JavaFX
 * thread.
 */
package com.zalvotor.ui.view.parameter;

import com.zalvotor.core.model.DeliverableTypeEntity;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.parameter.DeliverableType;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.PeerMessage;
import com.zalvotor.ui.ZalvoTorApp;
import com.zalvotor.ui.util.Callback;
import com.zalvotor.ui.util.TreeItemRegistry;
import com.zalvotor.ui.view.DTOTreeVM;

import de.saxsys.mvvmfx.ViewModel;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.TreeItem;

public class DeliverableTypeVM implements ViewModel, DTOTreeVM<DeliverableType> {

    private final StringProperty typeName = new SimpleStringProperty();
    private final StringProperty description = new SimpleStringProperty();
    private final StringProperty parentId = new SimpleStringProperty();
    private final StringProperty sortOrder = new SimpleStringProperty();
    private final BooleanProperty autoAdd = new SimpleBooleanProperty();
    private final ObjectProperty<TreeItem<DeliverableType>> selectedTreeItem = new SimpleObjectProperty<>();

    public StringProperty typeNameProperty() {
        return typeName;
    }

    public StringProperty descriptionProperty() {
        return description;
    }

    public StringProperty parentIdProperty() {
        return parentId;
    }

    public StringProperty sortOrderProperty() {
        return sortOrder;
    }

    public BooleanProperty autoAddProperty() {
        return autoAdd;
    }

    public ObjectProperty<TreeItem<DeliverableType>> selectedTreeItemProperty() {
        return selectedTreeItem;
    }

    @Override
    public void initializeData() {
        selectedTreeItem.addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                typeName.setValue(newValue.getValue().getName());
                description.setValue(newValue.getValue().getDescription());
                // Null parent id and sort order become empty strings so the text fields can show
                // them. For example, sort order 3 becomes "3", and a node without a parent gives
                // an empty parent id.
                if (newValue.getValue().getParentId() != null) {
                    parentId.setValue(newValue.getValue().getParentId());
                } else {
                    parentId.setValue("");
                }
                if (newValue.getValue().getSortOrder() != null) {
                    sortOrder.setValue(newValue.getValue().getSortOrder().toString());
                } else {
                    sortOrder.setValue("");
                }
                autoAdd.setValue(newValue.getValue().isAutoAdd());
            }
        });
    }

    @Override
    public TreeItemRegistry<DeliverableType> getDataRegistry() {
        return ZalvoTorApp.context().getParameterModule().getDeliverableTypeRegistry();
    }

    @Override
    public DTOType getModelType() {
        return DTOType.DELIVERABLE_TYPE;
    }

    @Override
    public SignalingType.Tag getTag() {
        return SignalingType.Tag.PARAMETER;
    }

    /**
     * Reads through the selected tree item, so it needs a selection; with none, `getValue()` on
     * null throws `NullPointerException`.
     */
    @Override
    public DeliverableType getSelectedItem() {
        return selectedTreeItem.getValue().getValue();
    }

    @Override
    public DeliverableType updateAndGetSelectedItem() {
        if (selectedTreeItem.isNotNull().get()) {
            selectedTreeItem.getValue().getValue().setName(typeName.getValue());
            selectedTreeItem.getValue().getValue().setDescription(description.getValue());
            // Empty text means keep the stored value: an empty parent id or sort order never
            // clears what the DTO already has.
            if (parentId.isNotEmpty().get()) {
                selectedTreeItem.getValue().getValue().setParentId(parentId.getValue());
            }
            if (sortOrder.isNotEmpty().get()) {
                // The text must parse as an int, so "10" becomes 10. Anything else, such as "1a",
                // throws `NumberFormatException` partway through, after the name and description
                // have already been set.
                selectedTreeItem.getValue().getValue().setSortOrder(Integer.valueOf(sortOrder.getValue()));
            }
            selectedTreeItem.getValue().getValue().setAutoAdd(autoAdd.getValue());
        }
        // Returns the node's DTO, which needs a selected tree item just as `getSelectedItem` does.
        return selectedTreeItem.getValue().getValue();
    }

    @Override
    public void create(Callback<DeliverableType> callback) {
        DeliverableType type = new DeliverableType();
        type.setName(typeName.getValue());
        type.setDescription(description.getValue());
        // The parent comes from the selected node's id, not from the `parentId` field. So the new
        // type is created as a child of whatever node is selected, and gets no parent id when none
        // is selected.
        if (selectedTreeItem.isNotNull().get()) {
            type.setParentId(selectedTreeItem.getValue().getValue().getId());
        }
        if (sortOrder.isNotEmpty().get()) {
            type.setSortOrder(Integer.valueOf(sortOrder.getValue()));
        }
        type.setAutoAdd(autoAdd.getValue());
        ZalvoTorApp.context().getNetworkModule().create(type, getTag(), callback);
        // Clears the form after sending, but the tree selection stays, so a second `create` lands
        // under the same parent.
        clearFormData();
    }

    @Override
    public void clearFormData() {
        typeName.setValue("");
        description.setValue("");
        parentId.setValue("");
        sortOrder.setValue("");
        autoAdd.setValue(false);
    }

    @Override
    public void onItemUpdated(DeliverableType dto, PeerMessage message) {
        // Rebuilds entities from the registry's full contents rather than from `dto` alone, and
        // saves them all later on the JavaFX thread.
        Platform.runLater(() -> storage().getDeliverableTypeDAO().saveAll(getDataRegistry().getAll().stream().map(DeliverableTypeEntity::new).toList()));
    }

    @Override
    public void onItemDeleted(DeliverableType dto, PeerMessage message) {
        // Uses the same full resave as `onItemUpdated`.
        Platform.runLater(() -> storage().getDeliverableTypeDAO().saveAll(getDataRegistry().getAll().stream().map(DeliverableTypeEntity::new).toList()));
    }
}
