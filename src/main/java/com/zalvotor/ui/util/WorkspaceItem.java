/*
 * Editable wrapper around a Workspace that holds its name, sort order, parent menu id and
 * component lists as resolved component objects. fromWorkspace fills these fields from the
 * workspace, turning each stored id into a component through reverse. getWorkspace writes the
 * edited values back into the same wrapped instance and replaces its id lists. Used only through
 * its constructor, the wrapper copies just the name, leaving the sort order at 0 and the parent id
 * at null.
 */
package com.zalvotor.ui.util;

import com.zalvotor.model.dto.org.Workspace;
import com.zalvotor.ui.ZalvoTorApp;
import com.zalvotor.ui.view.org.AppendableComponent;
import com.zalvotor.ui.view.org.FilterComponent;

import java.util.ArrayList;
import java.util.List;

public class WorkspaceItem {
    private final List<AppendableComponent> appendableComponentList = new ArrayList<>();
    private final List<FilterComponent> filterComponentList = new ArrayList<>();
    private final Workspace workspace;
    private String name;
    /**
     * 0 unless fromWorkspace or setSortOrder sets it.
     */
    private Integer sortOrder = 0;
    private String deliverableTypeId;

    public WorkspaceItem(Workspace workspace) {
        this.workspace = workspace;
        name = workspace.getName();
    }

    public static WorkspaceItem fromWorkspace(Workspace workspace) {
        var item = new WorkspaceItem(workspace);
        item.setSortOrder(workspace.getSortOrder());
        // The workspace's parent menu id is stored as deliverableTypeId, and getWorkspace writes
        // it back to the same field.
        item.setDeliverableTypeId(workspace.getParentMenuId());

        // An id that reverse rejects is printed and skipped, so the item can hold fewer components
        // than the workspace; a later getWorkspace call then drops that id.
        workspace.getAppendableComponentList().forEach(componentId -> {
            try {
                item.getAppendableComponentList().add(AppendableComponent.reverse(componentId));
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        workspace.getFilterComponentList().forEach(componentId -> {
            try {
                item.getFilterComponentList().add(FilterComponent.reverse(componentId));
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        return item;
    }

    /**
     * Changes and returns the wrapped instance itself, so callers that hold that Workspace see the
     * edits too.
     */
    public Workspace getWorkspace() {
        workspace.setName(name);
        workspace.setSortOrder(sortOrder);
        workspace.setParentMenuId(deliverableTypeId);
        // The lists are cleared before being refilled, so repeated calls do not duplicate ids.
        workspace.getAppendableComponentList().clear();
        workspace.getFilterComponentList().clear();
        appendableComponentList.forEach(component -> workspace.getAppendableComponentList().add(component.getId()));
        filterComponentList.forEach(component -> workspace.getFilterComponentList().add(component.getId()));
        return workspace;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(Integer sortOrder) {
        this.sortOrder = sortOrder;
    }

    /**
     * Returns the live list, so adding or removing components here changes what getWorkspace
     * writes.
     */
    public List<AppendableComponent> getAppendableComponentList() {
        return appendableComponentList;
    }

    public List<FilterComponent> getFilterComponentList() {
        return filterComponentList;
    }

    public String getDeliverableTypeId() {
        return deliverableTypeId;
    }

    public void setDeliverableTypeId(String deliverableTypeId) {
        this.deliverableTypeId = deliverableTypeId;
    }

    /**
     * The text comes from the list's toString, a bracketed, comma-separated list of each
     * component's own toString.
     */
    public String getAppendableComponentNames() {
        return appendableComponentList.toString();
    }

    public String getFilterComponentNames() {
        return filterComponentList.toString();
    }

    public String getParentGroupName() {
        var type = ZalvoTorApp.context().getParameterModule().getDeliverableTypeRegistry().get(deliverableTypeId);
        // The text nf stands in when the registry returns no type for the id.
        return type != null ? type.getName() : "nf";
    }
}
