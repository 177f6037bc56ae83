/*
 * Backs a form for creating and editing workspaces, exposing its fields as observable properties
 * and lists and taking its choice lists from the app's UI and parameter modules. Once
 * initializeData has run, choosing a WorkspaceItem copies its name, type, order and component
 * lists into the form. updateAndGetSelectedItem writes the form back into that item. create builds
 * a new Workspace from the form, sends it through the network module under the ORG tag and clears
 * the form.
 */
package com.zalvotor.ui.view.builder;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.Workspace;
import com.zalvotor.model.dto.parameter.DeliverableType;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.ui.ZalvoTorApp;
import com.zalvotor.ui.util.Callback;
import com.zalvotor.ui.util.TreeItemRegistry;
import com.zalvotor.ui.util.WorkspaceItem;
import com.zalvotor.ui.view.DTOListVM;
import com.zalvotor.ui.view.org.AppendableComponent;
import com.zalvotor.ui.view.org.FilterComponent;

import de.saxsys.mvvmfx.ViewModel;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.scene.control.TreeItem;

public class WorkspaceBuilderVM implements ViewModel, DTOListVM<Workspace> {

    private final StringProperty workspaceName = new SimpleStringProperty();
    private final ObjectProperty<Integer> sortOrder = new SimpleObjectProperty<>();
    /**
     * Tree node of the chosen deliverable type; its value's id becomes the parent menu id on
     * create and the item's deliverable type id on update.
     */
    private final ObjectProperty<TreeItem<DeliverableType>> selectedDeliverableType = new SimpleObjectProperty<>();
    private final ObjectProperty<Workspace.WorkspaceType> selectedWorkspaceType = new SimpleObjectProperty<>();
    /**
     * Workspace item being edited; null means none is selected, and getSelectedItem and
     * updateAndGetSelectedItem then return null.
     */
    private final ObjectProperty<WorkspaceItem> selectedWorkspaceItem = new SimpleObjectProperty<>();
    private final ObservableList<AppendableComponent> selectedAppendableList = FXCollections.observableArrayList();
    private final ObservableList<FilterComponent> selectedFilterList = FXCollections.observableArrayList();

    public StringProperty workspaceNameProperty() { return workspaceName; }
    public ObjectProperty<Integer> sortOrderProperty() { return sortOrder; }
    public ObjectProperty<TreeItem<DeliverableType>> selectedDeliverableTypeProperty() { return selectedDeliverableType; }
    public ObjectProperty<Workspace.WorkspaceType> selectedWorkspaceTypeProperty() { return selectedWorkspaceType; }

    public ObjectProperty<WorkspaceItem> selectedWorkspaceItemProperty() { return selectedWorkspaceItem; }

    public ObservableList<AppendableComponent> getSelectedAppendableList() { return selectedAppendableList; }
    public ObservableList<FilterComponent> getSelectedFilterList() { return selectedFilterList; }

    @Override
    public void initializeData() {
        // Registered here rather than at construction, so a selection only fills the form after
        // initializeData has been called.
        selectedWorkspaceItem.addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                workspaceName.set(newValue.getName());
                selectedWorkspaceType.set(newValue.getWorkspace().getWorkspaceType());
                sortOrder.set(newValue.getSortOrder());
                // Lists are cleared and refilled in place, so views bound to these same list
                // objects see the new contents.
                selectedAppendableList.clear();
                selectedAppendableList.addAll(newValue.getAppendableComponentList());
                selectedFilterList.clear();
                selectedFilterList.addAll(newValue.getFilterComponentList());
            } else {
                // Deselecting resets the name to null and the order to 0 but leaves the workspace
                // type and deliverable type selections as they were.
                workspaceName.set(null);
                sortOrder.set(0);
                selectedAppendableList.clear();
                selectedFilterList.clear();
            }
        });
    }

    @Override
    public ObservableList<Workspace> getDataList() {
        return ZalvoTorApp.context().getUiModule().getWorkspaceList();
    }

    @Override
    public DTOType getModelType() {
        return DTOType.WORKSPACE;
    }

    @Override
    public SignalingType.Tag getTag() {
        return SignalingType.Tag.ORG;
    }

    @Override
    public Workspace getSelectedItem() {
        // Returns the underlying Workspace, not the WorkspaceItem holding it.
        if (selectedWorkspaceItem.isNull().get()) {
            return null;
        } else {
            return selectedWorkspaceItem.get().getWorkspace();
        }
    }

    @Override
    public Workspace updateAndGetSelectedItem() {
        // Writes the form's name, type, parent, order and component lists back into the selected
        // item and returns its workspace; with no parent chosen the old one stays.
        if (selectedWorkspaceItem.isNotNull().get()) {
            WorkspaceItem item = selectedWorkspaceItem.get();
            item.setName(workspaceName.get());
            item.getWorkspace().setWorkspaceType(selectedWorkspaceType.get());
            if (selectedDeliverableType.isNotNull().get()) {
                item.setDeliverableTypeId(selectedDeliverableType.get().getValue().getId());
            }
            item.setSortOrder(sortOrder.get());
            // Both item lists are emptied before refilling, so afterwards they match the form's
            // lists and keep no earlier entries.
            item.getAppendableComponentList().clear();
            item.getFilterComponentList().clear();
            item.getAppendableComponentList().addAll(selectedAppendableList);
            item.getFilterComponentList().addAll(selectedFilterList);
            return item.getWorkspace();
        }
        return null;
    }

    @Override
    public void create(Callback<Workspace> callback) {
        Workspace workspace = new Workspace();
        // A deliverable type must be selected here; the new workspace's parent menu id comes from
        // the chosen tree node's value.
        workspace.setParentMenuId(selectedDeliverableType.get().getValue().getId());
        workspace.setName(workspaceName.get());
        workspace.setWorkspaceType(selectedWorkspaceType.get());
        workspace.setSortOrder(sortOrder.get());
        // The workspace stores only component ids, so each selected component adds its id, in list
        // order.
        selectedAppendableList.forEach(component -> workspace.getAppendableComponentList().add(component.getId()));
        selectedFilterList.forEach(component -> workspace.getFilterComponentList().add(component.getId()));
        // The callback is handed to the network module along with the ORG tag from getTag; the
        // form is cleared as soon as this call returns.
        ZalvoTorApp.context().getNetworkModule().create(workspace, getTag(), callback);
        clearFormData();
    }

    @Override
    public void clearFormData() {
        // Same reset as deselection: name null, order 0, lists empty; the type and deliverable
        // type selections are kept.
        workspaceName.set(null);
        sortOrder.set(0);
        selectedAppendableList.clear();
        selectedFilterList.clear();
    }

    /**
     * Passes through the UI module's shared map, so entries added or removed there show up in
     * views bound to it.
     */
    public ObservableMap<String, WorkspaceItem> getWorkspaceItemMap() {
        return ZalvoTorApp.context().getUiModule().getWorkspaceItemMap();
    }

    public TreeItemRegistry<DeliverableType> getDeliverableTypeRegistry() {
        return ZalvoTorApp.context().getParameterModule().getDeliverableTypeRegistry();
    }

    public ObservableList<Workspace.WorkspaceType> getWorkspaceTypeList() {
        return ZalvoTorApp.context().getUiModule().getWorkspaceTypeList();
    }

}
