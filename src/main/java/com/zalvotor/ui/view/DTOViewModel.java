/*
 * Defines the view-model side of one DTO type. It supplies the model type and signaling tag that
 * the network module calls need, the selected item and form clearing. Update and delete send
 * through the network module, or fail through the callback when nothing is selected. Get forwards
 * the request and any extra DTOs unchanged. DTOTreeView calls the empty item hooks after the
 * registry changes, and each module accessor reads the application context on every call.
 */
package com.zalvotor.ui.view;

import com.zalvotor.core.module.network.NetworkModule;
import com.zalvotor.core.module.org.OrgModule;
import com.zalvotor.core.module.parameter.ParameterModule;
import com.zalvotor.core.module.storage.StorageModule;
import com.zalvotor.model.dto.AbstractDTO;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.GetRequest;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.PeerMessage;
import com.zalvotor.ui.ZalvoTorApp;
import com.zalvotor.ui.util.Callback;

public interface DTOViewModel<T extends AbstractDTO> {

    void initializeData();

    DTOType getModelType();
    SignalingType.Tag getTag();

    T getSelectedItem();

    /**
     * Supplies the item that update sends; getSelectedItem only decides whether the send happens.
     */
    T updateAndGetSelectedItem();

    void create(Callback<T> callback);

    default void update(Callback<T> callback) {
        if (getSelectedItem() == null) {
            // The error is reported on the calling thread before any network call, and nothing is
            // sent.
            callback.onError("Please select an item!");
            return;
        }

        ZalvoTorApp.context().getNetworkModule().update(updateAndGetSelectedItem(), getTag(), callback);
    }

    default void delete(Callback<T> callback) {

        if (getSelectedItem() == null) {
            callback.onError("Please select an item!");
            return;
        }

        // Delete sends the selected item as it stands, without the update step.
        ZalvoTorApp.context().getNetworkModule().delete(getSelectedItem(), getTag(), callback);
    }

    default void get(Callback<T> callback, GetRequest request, AbstractDTO... dtoList) {
        ZalvoTorApp.context().getNetworkModule().get(getModelType(), getTag(), request, callback, dtoList);
    }

    default void onItemCreated(T dto, PeerMessage message) {

    }

    default void onItemUpdated(T dto, PeerMessage message) {

    }

    default void onItemDeleted(T dto, PeerMessage message) {

    }

    default void onDataLoaded(int newItems) {

    }

    default NetworkModule network() {
        return ZalvoTorApp.context().getNetworkModule();
    }

    default OrgModule org() {
        return ZalvoTorApp.context().getOrgModule();
    }

    default ParameterModule parameter() {
        return ZalvoTorApp.context().getParameterModule();
    }

    default StorageModule storage() {
        return ZalvoTorApp.context().getStorageModule();
    }

    void clearFormData();
}
