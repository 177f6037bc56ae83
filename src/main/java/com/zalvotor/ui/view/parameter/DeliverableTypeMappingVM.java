/*
 * Edits mappings that link a deliverable type, chosen from a tree, to an appendable type, chosen
 * from the org module's list. The view gets both choice sources through
 * `getDeliverableTypeRegistry` and `getAppendableTypeList`. The picked tree item and appendable
 * type sit in two selection properties, and only the tree choice feeds the `typeName` display
 * property. Existing mappings change through `updateAndGetSelectedItem` and new ones through
 * `create`. When `onItemUpdated` or `onItemDeleted` is called, every mapping in the current list
 * is saved to local storage.
 */
package com.zalvotor.ui.view.parameter;

import com.zalvotor.core.model.DeliverableTypeMappingEntity;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.Appendable;
import com.zalvotor.model.dto.parameter.DeliverableType;
import com.zalvotor.model.dto.parameter.DeliverableTypeMapping;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.PeerMessage;
import com.zalvotor.ui.ZalvoTorApp;
import com.zalvotor.ui.util.Callback;
import com.zalvotor.ui.util.TreeItemRegistry;
import com.zalvotor.ui.view.DTOListVM;

import de.saxsys.mvvmfx.ViewModel;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;
import javafx.scene.control.TreeItem;

public class DeliverableTypeMappingVM implements ViewModel, DTOListVM<DeliverableTypeMapping> {

    private final StringProperty typeName = new SimpleStringProperty();
    private final ObjectProperty<DeliverableTypeMapping> selectedListItem = new SimpleObjectProperty<>();
    private final ObjectProperty<TreeItem<DeliverableType>> selectedDeliverableTypeItem = new SimpleObjectProperty<>();
    private final ObjectProperty<Appendable.Type> selectedAppendableType = new SimpleObjectProperty<>();

    public StringProperty typeNameProperty() {
        return typeName;
    }

    public ObjectProperty<DeliverableTypeMapping> selectedListItemProperty() {
        return selectedListItem;
    }

    public ObjectProperty<TreeItem<DeliverableType>> selectedDeliverableTypeItemProperty() {
        return selectedDeliverableTypeItem;
    }

    public ObjectProperty<Appendable.Type> selectedAppendableTypeProperty() {
        return selectedAppendableType;
    }

    @Override
    public void initializeData() {
        // Unlike the plain list editors, this listener reacts to null: clearing the tree selection
        // blanks the displayed name.
        selectedDeliverableTypeItem.addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                typeName.setValue(newValue.getValue().getName());
            } else {
                typeName.setValue("");
            }
        });
    }

    @Override
    public ObservableList<DeliverableTypeMapping> getDataList() {
        return ZalvoTorApp.context().getParameterModule().getDeliverableTypeMappingList();
    }

    @Override
    public DTOType getModelType() {
        return DTOType.DELIVERABLE_TYPE_MAPPING;
    }

    @Override
    public SignalingType.Tag getTag() {
        return SignalingType.Tag.PARAMETER;
    }

    @Override
    public DeliverableTypeMapping getSelectedItem() {
        return selectedListItem.getValue();
    }

    @Override
    public DeliverableTypeMapping updateAndGetSelectedItem() {
        // Each id is copied only if its picker has a value, so an empty picker keeps the mapping's
        // current id. For example, changing only the appendable type leaves the deliverable type
        // id as it was.
        if (selectedListItem.isNotNull().get()) {
            if (selectedDeliverableTypeItem.isNotNull().get()) {
                selectedListItem.getValue().setDeliverableTypeId(selectedDeliverableTypeItem.getValue().getValue().getId());
            }
            if (selectedAppendableType.isNotNull().get()) {
                selectedListItem.getValue().setAppendableTypeId(selectedAppendableType.getValue().getId());
            }
        }
        return selectedListItem.getValue();
    }

    @Override
    public void create(Callback<DeliverableTypeMapping> callback) {
        DeliverableTypeMapping mapping = new DeliverableTypeMapping();
        // Both pickers must hold a value here; if either is empty, the chained `getValue()` calls
        // throw `NullPointerException` before anything is sent.
        mapping.setDeliverableTypeId(selectedDeliverableTypeItem.getValue().getValue().getId());
        mapping.setAppendableTypeId(selectedAppendableType.getValue().getId());
        ZalvoTorApp.context().getNetworkModule().create(mapping, getTag(), callback);
    }

    /**
     * Only the display name is reset; the two selection properties keep their values.
     */
    @Override
    public void clearFormData() {
        typeName.setValue("");
    }

    @Override
    public void onItemUpdated(DeliverableTypeMapping dto, PeerMessage message) {
        // Queued on the JavaFX application thread. It saves an entity built from every mapping
        // currently in the list, not only `dto`.
        Platform.runLater(() -> storage().getDeliverableTypeMappingDAO().saveAll(getDataList().stream().map(DeliverableTypeMappingEntity::new).toList()));
    }

    @Override
    public void onItemDeleted(DeliverableTypeMapping dto, PeerMessage message) {
        // Same full-list save as on update; `dto` itself is not used.
        Platform.runLater(() -> storage().getDeliverableTypeMappingDAO().saveAll(getDataList().stream().map(DeliverableTypeMappingEntity::new).toList()));
    }

    public ObservableList<Appendable.Type> getAppendableTypeList() {
        return ZalvoTorApp.context().getOrgModule().getAppendableTypeList();
    }

    public TreeItemRegistry<DeliverableType> getDeliverableTypeRegistry() {
        return ZalvoTorApp.context().getParameterModule().getDeliverableTypeRegistry();
    }
}
