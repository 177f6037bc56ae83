/*
 * Provides default create, update, delete and load flows for views whose items carry an id and fit
 * in a tree. Each action raises the UI module's processing flag and builds a Callback. It hands
 * that Callback to the DTOView overloads, which stamp it with the organization host and pass it to
 * the view model. Callbacks defer every registry and UI change to Platform.runLater. A successful
 * create, update or delete reads the affected DTO from the reply's dtoMap under the signal's
 * target type. It then changes the registry, notifies the view model, notifies the view and clears
 * the processing flag, in that order.
 */
package com.zalvotor.ui.view;

import com.zalvotor.logging.Log;
import com.zalvotor.model.dto.Container;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.DTOWithId;
import com.zalvotor.model.dto.GetRequest;
import com.zalvotor.model.dto.RID;
import com.zalvotor.model.dto.ResponseInfo;
import com.zalvotor.model.dto.ResponseMessage;
import com.zalvotor.model.dto.Treeable;
import com.zalvotor.model.dto.org.Organization;
import com.zalvotor.model.dto.org.OrganizationObject;
import com.zalvotor.network.PeerMessage;
import com.zalvotor.ui.util.AlertUtil;
import com.zalvotor.ui.util.Callback;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.stage.Modality;

public interface DTOTreeView<T extends DTOWithId & Treeable>
        extends DTOView<T> {


    /**
     * Narrows DTOView's return type to DTOTreeVM, whose data registry, model type and org accessor
     * the flows below use.
     */
    @Override
    DTOTreeVM<T> getViewModel();


    /**
     * Sets processing before sending; a successful reply clears it, and so does the alert that an
     * error shows.
     */
    default void create() {
        try {
            uiModule().processingProperty().set(true);
            Callback<T> callback = new Callback<>() {

                @Override
                public void onSuccess(PeerMessage message) {
                    // The dtoMap is keyed by DTO type, and the signal's target names the created
                    // item's type; the unchecked cast assumes that entry is a T.
                    T value = (T) message.dtoMap().get(message.signal().getTarget());
                    // runLater moves the work onto the JavaFX application thread. The hooks run
                    // after the registry add, so they already see the new item there.
                    Platform.runLater(() -> {
                        getViewModel().getDataRegistry().add(value);
                        getViewModel().onItemCreated(value, message);
                        onItemCreated(value);
                        uiModule().processingProperty().set(false);
                    });
                }

                @Override
                public void onError(String message) {
                    // An error leaves the registry unchanged and shows the message in an alert
                    // owned by the main window.
                    Platform.runLater(() -> AlertUtil.alertErrorOnCreateItem(message, getOwner()));
                }
            };
            this.create(callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Follows the same flow as create, but replaces the registry entry through update. With no
     * item selected, the view model reports an error through this same callback and sends nothing.
     */
    default void update() {
        try {
            uiModule().processingProperty().set(true);
            Callback<T> callback = new Callback<>() {

                @Override
                public void onSuccess(PeerMessage message) {
                    T value = (T) message.dtoMap().get(message.signal().getTarget());
                    Platform.runLater(() -> {
                        resetForm();
                        getViewModel().getDataRegistry().update(value);
                        getViewModel().onItemUpdated(value, message);
                        onItemUpdated(value);
                        uiModule().processingProperty().set(false);
                    });
                }

                @Override
                public void onError(String message) {
                    Platform.runLater(() -> AlertUtil.alertErrorOnUpdateItem(message, getOwner()));
                }
            };
            this.update(callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only an OK press in the application-modal dialog starts the delete. Cancel, or closing the
     * dialog, gives an empty Optional, so nothing is sent and the processing flag is never raised.
     */
    default void delete() {
        try {
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setTitle("Confirmation");
            alert.setHeaderText("Delete selected table item");
            alert.setContentText("Do you really want to delete this item?");
            alert.initModality(Modality.APPLICATION_MODAL);
            alert.initOwner(getOwner());
            alert.showAndWait()
                    .filter(btnType -> btnType == ButtonType.OK)
                    .ifPresent(btnType -> {
                                uiModule().processingProperty().set(true);
                                Callback<T> callback = new Callback<>() {

                                    @Override
                                    public void onSuccess(PeerMessage message) {
                                        T value = (T) message.dtoMap().get(message.signal().getTarget());
                                        Platform.runLater(() -> {
                                            resetForm();
                                            // The entry is removed by the id of the DTO returned
                                            // in the reply, not by the item still selected in the
                                            // form.
                                            getViewModel().getDataRegistry().delete(value.getId());
                                            getViewModel().onItemDeleted(value, message);
                                            onItemDeleted(value);
                                            uiModule().processingProperty().set(false);
                                        });
                                    }

                                    @Override
                                    public void onError(String message) {
                                        Platform.runLater(() -> AlertUtil.alertErrorOnDeleteItem(message, getOwner()));
                                    }
                                };
                                this.delete(callback);
                            }
                    );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads items as a stream of replies. Each reply's ResponseInfo code decides whether it ends
     * the stream, lists RIDs to check, or carries one item.
     */
    default void get(GetRequest request) {
        try {
            uiModule().processingProperty().set(true);
            // Captured before sending so the end of the stream can report the growth. For example,
            // 40 entries before and 55 at the end gives the view model onDataLoaded(15).
            final int registrySize = getViewModel().getDataRegistry().size();
            Callback<T> callback = new Callback<>() {

                @Override
                public void onSuccess(PeerMessage message) {
                    ResponseInfo responseInfo = (ResponseInfo) message.dtoMap().get(DTOType.RESPONSE_INFO);
                    // A reply without ResponseInfo is handled the same as END_OF_STREAM.
                    if (responseInfo == null ||
                            responseInfo.getMessage() == ResponseMessage.END_OF_STREAM.getId()) {
                        Platform.runLater(() -> {
                            getViewModel().onDataLoaded(getViewModel().getDataRegistry().size() - registrySize);
                            uiModule().processingProperty().set(false);
                        });
                    } else if (responseInfo.getMessage() == ResponseMessage.RID_CONTAINER.getId()) {
                        Container container = (Container) message.dtoMap().get(DTOType.CONTAINER);
                        Platform.runLater(() -> handleLostData(container));
                        Log.d("DTOTreeView", String.format("Received RID size=%d, target=%s", container.getDtoList().size(), message.signal().getTarget().name()));
                    } else {
                        // Any other code is an item reply. The flag drops only on DONE, so
                        // intermediate items keep it raised.
                        T value = (T) message.dtoMap().get(message.signal().getTarget());
                        Platform.runLater(() -> {
                            getViewModel().getDataRegistry().add(value);
                            if (responseInfo.getMessage() == ResponseMessage.DONE.getId()) {
                                uiModule().processingProperty().set(false);
                            }
                        });
                    }
                }

                @Override
                public void onError(String message) {
                    Platform.runLater(() -> AlertUtil.alertErrorOnLoadingData(message, getOwner()));
                }
            };
            this.get(callback, request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads through get, passing the registry's query timestamp and the view's query limit (180
     * unless overridden), so a refresh uses the same streamed handling.
     */
    @Override
    default void refresh() {
        get(new GetRequest(getViewModel().getDataRegistry().getQueryTimestamp(), getQueryLimit(), null));
    }

    /**
     * Issues one get per lost RID, with timestamp 0, limit 3, the RID string and this view's model
     * type. Those replies return through get, so a nested RID container can lead to further
     * lookups.
     */
    default void handleLostData(Container container) {
        container.getDtoList().stream().filter(dtoWithId -> dtoWithId instanceof RID rid && isLost(getViewModel().getDataRegistry().get(rid.toString())))
                .forEach(rid -> {
                    GetRequest request = new GetRequest(0L, 3, rid.toString(), getViewModel().getModelType());
                    get(request);
                    Log.d("DTOTreeView", String.format("Get lost data: rid = %s, type = %s", request.getRid(), request.getRidType()));
                });
    }

    /**
     * A null item means the RID has no registry entry, and it fails the instanceof test, so it
     * reaches the null check. A present organization object is lost when it does not belong to the
     * selected organization. With no organization selected, it is kept.
     */
    default boolean isLost(T dtoWithId) {
        if (dtoWithId instanceof OrganizationObject organizationObject) {
            Organization org = getViewModel().org().selectedOrganizationProperty().get();
            if (org != null) {
                return !organizationObject.belongsTo(org);
            }
        }
        return dtoWithId == null;
    }

}
