/*
 * Passes the org module's team registry, organization list and selected-organization property
 * through to a user board view. It fetches the module from the application's static context on
 * every call, keeps no state of its own, and its initializeData does nothing.
 */
package com.zalvotor.ui.view.home;

import com.zalvotor.model.dto.org.Organization;
import com.zalvotor.model.dto.org.Team;
import com.zalvotor.ui.ZalvoTorApp;
import com.zalvotor.ui.util.TreeItemRegistry;

import de.saxsys.mvvmfx.ViewModel;

import javafx.beans.property.ObjectProperty;
import javafx.collections.ObservableList;

public class UserBoardVM implements ViewModel {

    public void initializeData() { }

    public TreeItemRegistry<Team> getTeamRegistry(){
        return ZalvoTorApp.context()
                .getOrgModule()
                .getTeamRegistry();
    }

    public ObservableList<Organization> getOrganizationList(){
        return ZalvoTorApp.context()
                .getOrgModule()
                .getOrganizationList();
    }

    /**
     * Holds no selection itself, so a value set on the returned property is set on the org
     * module's property.
     */
    public ObjectProperty<Organization> selectedOrganizationProperty() {
        return ZalvoTorApp.context()
                .getOrgModule()
                .selectedOrganizationProperty();
    }

}
