/*
 * Gives DTO views the main window as owner and the UI module, both read from the application
 * context. It forwards create, update, delete and get to the view model after setting the
 * callback's org service to the selected organization's host address. The item hooks do nothing
 * unless a view overrides them.
 */
package com.zalvotor.ui.view;

import com.zalvotor.core.module.ui.UIModule;
import com.zalvotor.model.dto.AbstractDTO;
import com.zalvotor.model.dto.GetRequest;
import com.zalvotor.model.dto.org.Organization;
import com.zalvotor.ui.ZalvoTorApp;
import com.zalvotor.ui.util.Callback;

import javafx.stage.Window;

public interface DTOView<T extends AbstractDTO>
        extends Refreshable {

    default Window getOwner() {
        return ZalvoTorApp.context().getScene().getWindow();
    }

    default UIModule uiModule() {
        return ZalvoTorApp.context().getUiModule();
    }

    /**
     * DTOTreeView.refresh puts this limit in its GetRequest; override it to change the batch size.
     */
    default int getQueryLimit() {
        return 180;
    }

    DTOViewModel<T> getViewModel();

    void resetForm();

    default void create(Callback<T> callback) {
        setOrgService(callback);
        getViewModel().create(callback);
    }

    default void update(Callback<T> callback) {
        setOrgService(callback);
        getViewModel().update(callback);
    }

    default void delete(Callback<T> callback) {
        setOrgService(callback);
        getViewModel().delete(callback);
    }

    default void get(Callback<T> callback, GetRequest request, AbstractDTO... dtoList) {
        setOrgService(callback);
        getViewModel().get(callback, request, dtoList);
    }

    /**
     * With no organization selected, the callback receives null as its org service.
     */
    default void setOrgService(Callback<?> callback) {
        Organization org = ZalvoTorApp.context().getOrgModule().selectedOrganizationProperty().get();
        callback.setOrgService(org != null ? org.getHostAddress() : null);
    }

    default void onItemCreated(T item) {

    }

    default void onItemUpdated(T item) {

    }

    default void onItemDeleted(T item) {

    }

    default void onDataLoaded(int newItems) {

    }
}
