package com.zalvotor.core.module.ui;

import com.zalvotor.core.ApplicationContext;
import com.zalvotor.model.dto.org.Workspace;
import com.zalvotor.ui.util.WorkspaceItem;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;

/**
 * UI-wide state: the busy flag and the workspaces, with one WorkspaceItem per workspace id kept
 * in step with the workspace list.
 */
public class UIModule {

    private final ApplicationContext ctx;

    private final BooleanProperty processing = new SimpleBooleanProperty(false);
    private final ObservableList<Workspace> workspaceList = FXCollections.observableArrayList();
    private final ObservableMap<String, WorkspaceItem> workspaceItemMap = FXCollections.observableHashMap();
    /**
     * A fixed, read-only list of all WorkspaceType values, in declaration order.
     */
    private final ObservableList<Workspace.WorkspaceType> workspaceTypeList =
            FXCollections.unmodifiableObservableList(FXCollections.observableArrayList(Workspace.WorkspaceType.values()));

    public UIModule(final ApplicationContext theCtx) {
        this.ctx = theCtx;
    }

    /**
     * Removals are applied before additions, and an id is dropped only when no workspace in the
     * list has it any more, so a workspace replaced in place keeps its entry.
     */
    public void initialize() {
        // The map follows the list only from this call on. Workspaces added earlier get no entry.
        workspaceList.addListener((ListChangeListener<Workspace>) change -> {
            while (change.next()) {
                if (change.wasRemoved()) {
                    change.getRemoved().forEach(workspace -> {
                        // The list has already changed here. If another workspace with the same id
                        // is still present, the entry stays.
                        if (workspace != null && workspace.getId() != null && workspaceList.stream()
                                .noneMatch(other -> workspace.getId().equals(other.getId()))) {
                            workspaceItemMap.remove(workspace.getId());
                        }
                    });
                }
                if (change.wasAdded()) {
                    change.getAddedSubList().forEach(workspace -> {
                        if (workspace != null && workspace.getId() != null) {
                            // Putting replaces any entry for the id with a new item. Workspaces
                            // with a null id get no entry.
                            workspaceItemMap.put(workspace.getId(), WorkspaceItem.fromWorkspace(workspace));
                        }
                    });
                }
            }
        });
    }

    /**
     * True while the UI waits for data; starts false.
     */
    public BooleanProperty processingProperty() {
        return processing;
    }

    public ObservableList<Workspace> getWorkspaceList() {
        return workspaceList;
    }

    /**
     * WorkspaceItems by workspace id.
     */
    public ObservableMap<String, WorkspaceItem> getWorkspaceItemMap() {
        return workspaceItemMap;
    }

    public ObservableList<Workspace.WorkspaceType> getWorkspaceTypeList() {
        return workspaceTypeList;
    }
}
