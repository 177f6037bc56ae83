/*
 * Exposes a root menu label that follows the selected organization's name, plus pass-through
 * accessors to the org, UI and parameter modules in the application context. initializeData needs
 * an organization to be selected, because it reads the current name directly. It then attaches a
 * listener that relabels the root on each non-null selection.
 */
package com.zalvotor.ui.view;

import com.zalvotor.core.module.org.OrgModule;
import com.zalvotor.core.module.ui.UIModule;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.Organization;
import com.zalvotor.model.dto.parameter.DeliverableType;
import com.zalvotor.model.dto.parameter.Role;
import com.zalvotor.ui.ZalvoTorApp;
import com.zalvotor.ui.util.LinkItem;
import com.zalvotor.ui.util.TreeItemRegistry;
import com.zalvotor.ui.util.WorkspaceItem;

import de.saxsys.mvvmfx.ViewModel;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ObservableMap;

/**
 * ViewModel for the main view.
 */
public class MainVM
        implements ViewModel {

    /**
     * Every value set here uses the RESERVED type, so only the organization name in the label
     * changes.
     */
    private final ObjectProperty<LinkItem> rootMenuItem = new SimpleObjectProperty<>();

    public ObjectProperty<LinkItem> rootMenuItemProperty() {
        return rootMenuItem;
    }

    public void initializeData() {
        rootMenuItem.set(new LinkItem(getOrgName(), DTOType.RESERVED));
        selectedOrganizationProperty().addListener((observable, oldValue, newValue) -> {
            // Clearing the selection keeps the previous organization's label.
            if (newValue != null) {
                rootMenuItem.set(new LinkItem(newValue.getName(), DTOType.RESERVED));
            }
        });
    }


    public ObjectProperty<Organization> selectedOrganizationProperty() {
        return orgModule().selectedOrganizationProperty();
    }

    /**
     * Returns the UI module's live map, so changes made through it are seen by every other user of
     * that module.
     */
    public ObservableMap<String, WorkspaceItem> getWorkspaceItemMap() {
        return ZalvoTorApp.context().getUiModule().getWorkspaceItemMap();
    }

    public TreeItemRegistry<DeliverableType> getDeliverableTypeRegistry() {
        return ZalvoTorApp.context().getParameterModule().getDeliverableTypeRegistry();
    }

    public Role getMemberRoleForUser() {
        return orgModule().getMemberRoleForUser();
    }

    /**
     * Requires a selected organization; with none, calling getName on null throws
     * NullPointerException.
     */
    public String getOrgName() {
        return orgModule().selectedOrganizationProperty().get().getName();
    }

    public OrgModule orgModule() {
        return ZalvoTorApp.context().getOrgModule();
    }

    public UIModule uiModule() {
        return ZalvoTorApp.context().getUiModule();
    }




}
