/*
 * View model for the deliverable tree form: it mirrors the selected tree item into editable
 * properties, writes them back on update or builds a new Deliverable on create, and keeps the list
 * of deliverable types the form may offer. Selecting a tree item fills the form and rebuilds the
 * type list; the selection listener only exists once initializeData has run. Data comes from
 * shared registries reached through ZalvoTorApp.context(), and create requests go to the network
 * module with the ORG tag. When a deliverable is deleted, the bundles pointing at it are dropped
 * from the org bundle list.
 */
package com.zalvotor.ui.view.org;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.Deliverable;
import com.zalvotor.model.dto.parameter.DeliverableType;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.PeerMessage;
import com.zalvotor.ui.ZalvoTorApp;
import com.zalvotor.ui.util.Callback;
import com.zalvotor.ui.util.TreeItemRegistry;
import com.zalvotor.ui.util.WorkspaceItem;
import com.zalvotor.ui.view.DTOTreeVM;

import de.saxsys.mvvmfx.ViewModel;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.scene.control.TreeItem;

public class DeliverableVM implements ViewModel, DTOTreeVM<Deliverable> {

    /**
     * Key into the workspace item map; when no tree item is selected, it decides which root
     * deliverable type the type list starts from.
     */
    private final StringProperty workspaceId = new SimpleStringProperty();
    private final StringProperty shortCode = new SimpleStringProperty();
    private final StringProperty title = new SimpleStringProperty();
    /**
     * Kept as an empty string rather than null when the item has no parent, so the isNotEmpty
     * check in updateAndGetSelectedItem can tell "no parent" apart.
     */
    private final StringProperty parentId = new SimpleStringProperty();
    private final ObjectProperty<Integer> sortOrder = new SimpleObjectProperty<>();
    private final StringProperty externalNumber = new SimpleStringProperty();
    /**
     * Choices for the deliverable type combo box; refreshDeliverableTypeList clears and refills it
     * in place, so views holding this list see each change.
     */
    private final ObservableList<DeliverableType> deliverableTypeList = FXCollections.observableArrayList();
    private final ObjectProperty<DeliverableType> selectedDeliverableType = new SimpleObjectProperty<>();
    private final ObjectProperty<TreeItem<Deliverable>> selectedTreeItem = new SimpleObjectProperty<>();

    public DeliverableVM() {
    }

    public StringProperty workspaceIdProperty() {
        return workspaceId;
    }

    public StringProperty shortCodeProperty() {
        return shortCode;
    }

    public StringProperty titleProperty() {
        return title;
    }

    public StringProperty parentIdProperty() {
        return parentId;
    }

    public ObjectProperty<Integer> sortOrderProperty() {
        return sortOrder;
    }

    public StringProperty externalNumberProperty() {
        return externalNumber;
    }

    public ObjectProperty<TreeItem<Deliverable>> selectedTreeItemProperty() {
        return selectedTreeItem;
    }

    public ObjectProperty<DeliverableType> selectedDeliverableTypeProperty() {
        return selectedDeliverableType;
    }

    @Override
    public void initializeData() {
        // Fires for every selection change, including the change to null; on null the form keeps
        // its current values but the type list is still rebuilt from the workspace.
        this.selectedTreeItem.addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                this.shortCode.set(newValue.getValue().getShortCode());
                this.title.set(newValue.getValue().getTitle());
                if (newValue.getValue().getParentId() != null) {
                    this.parentId.set(newValue.getValue().getParentId());
                } else {
                    this.parentId.set("");
                }
                if (newValue.getValue().getSortOrder() != null) {
                    this.sortOrder.set(newValue.getValue().getSortOrder());
                } else {
                    this.sortOrder.set(null);
                }
                this.externalNumber.set(newValue.getValue().getExternalNumber());
            }
            // Runs after the form fields are set, whether or not an item is selected.
            refreshDeliverableTypeList(newValue != null ? newValue.getValue() : null);
        });
    }

    /**
     * With a deliverable, the list holds only the children of that deliverable's own type, not the
     * type itself. With null, it holds the workspace's root type followed by that type's children.
     * For example, a workspace of type T with child types A and B gives [T, A, B] with nothing
     * selected, and [A, B] for a selected item of type T.
     */
    private void refreshDeliverableTypeList(Deliverable dto) {
        // Cleared first so repeated calls never pile up duplicates.
        this.deliverableTypeList.clear();
        DeliverableType deliverableType = null;
        if (dto != null) {
            deliverableType = getDeliverableTypeRegistry().get(dto.getDeliverableTypeId());
            this.deliverableTypeList.addAll(getDeliverableTypeRegistry().getChildren(deliverableType));
        } else {
            WorkspaceItem wsi = getWorkspaceItemMap().get(workspaceId.get());
            if (wsi != null) {
                deliverableType = getDeliverableTypeRegistry().get(wsi.getDeliverableTypeId());
            }
            if (deliverableType != null) {
                this.deliverableTypeList.add(deliverableType);
            }
            this.deliverableTypeList.addAll(getDeliverableTypeRegistry().getChildren(deliverableType));
        }
    }

    /**
     * Package-private: the view hands this exact list to its combo box as its items.
     */
    ObservableList<DeliverableType> getDeliverableTypeList() {
        return deliverableTypeList;
    }

    @Override
    public TreeItemRegistry<Deliverable> getDataRegistry() {
        return ZalvoTorApp.context().getOrgModule().getDeliverableRegistry();
    }

    @Override
    public DTOType getModelType() {
        return DTOType.DELIVERABLE;
    }

    @Override
    public SignalingType.Tag getTag() {
        return SignalingType.Tag.ORG;
    }

    @Override
    public Deliverable getSelectedItem() {
        return this.selectedTreeItem.get().getValue();
    }

    /**
     * Type and parent changes are written only when the form holds a value: an empty parent id or
     * a null sort order leaves the stored value as it was. The deliverable type is never changed
     * here.
     */
    @Override
    public Deliverable updateAndGetSelectedItem() {
        if (this.selectedTreeItem.isNotNull().get()) {
            this.selectedTreeItem.get().getValue().setShortCode(shortCode.get());
            this.selectedTreeItem.get().getValue().setTitle(title.get());
            if (this.parentId.isNotEmpty().get()) {
                this.selectedTreeItem.get().getValue().setParentId(this.parentId.get());
            }
            if (this.sortOrder.isNotNull().get()) {
                this.selectedTreeItem.get().getValue().setSortOrder(this.sortOrder.get());
            }
            this.selectedTreeItem.get().getValue().setExternalNumber(this.externalNumber.get());
        }
        return this.selectedTreeItem.get().getValue();
    }

    @Override
    public void create(Callback<Deliverable> callback) {
        // The new item's parent is the currently selected tree item, not the parentId form field,
        // so creating with an item selected nests the new deliverable under it.
        Deliverable dto = new Deliverable();
        dto.setShortCode(this.shortCode.get());
        dto.setTitle(this.title.get());
        if (this.selectedTreeItem.isNotNull().get()) {
            dto.setParentId(this.selectedTreeItem.get().getValue().getId());
        }
        if (this.sortOrder.isNotNull().get()) {
            dto.setSortOrder(this.sortOrder.get());
        }
        dto.setExternalNumber(this.externalNumber.get());
        // Reads the selected type without a null check; the view keeps the create button disabled
        // until a type is selected.
        dto.setDeliverableTypeId(this.selectedDeliverableType.get().getId());
        ZalvoTorApp.context().getNetworkModule().create(dto, getTag(), callback);
        // Clears the form right after handing the dto to the network module, without waiting for
        // the callback.
        clearFormData();
    }

    @Override
    public void clearFormData() {
        // Resets only the text and sort fields; the selected type and the selected tree item stay
        // as they are.
        this.shortCode.set("");
        this.title.set("");
        this.parentId.set("");
        this.sortOrder.set(null);
        this.externalNumber.set("");
    }

    @Override
    public void onItemDeleted(Deliverable dto, PeerMessage message) {
        // Drops every bundle whose deliverable id equals the deleted item's id.
        org().getBundleList().removeIf(bundle -> bundle.getDeliverableId().equals(dto.getId()));
    }

    public TreeItemRegistry<DeliverableType> getDeliverableTypeRegistry() {
        return parameter().getDeliverableTypeRegistry();
    }

    /**
     * Rebuilds the type list as if no item were selected, even while one is.
     */
    public void refresh() {
        refreshDeliverableTypeList(null);
    }

    public ObservableMap<String, WorkspaceItem> getWorkspaceItemMap() {
        return ZalvoTorApp.context().getUiModule().getWorkspaceItemMap();
    }

}
