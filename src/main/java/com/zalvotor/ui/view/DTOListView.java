/*
 * Gives list screens of DTOs default create, update, delete and get flows. Each flow sets the UI
 * module's processing flag, sends the request through the DTOView methods with a Callback and, on
 * success, posts the data list changes and the item hooks to the JavaFX application thread before
 * clearing the flag. Get also handles streamed responses. Refresh and handleLostData reuse it to
 * fetch items newer than those in the list or missing from it. The view model's data list is the
 * state all of these methods share and edit.
 */
package com.zalvotor.ui.view;

import com.zalvotor.logging.Log;
import com.zalvotor.model.dto.AbstractDTO;
import com.zalvotor.model.dto.Container;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.DTOWithId;
import com.zalvotor.model.dto.GetRequest;
import com.zalvotor.model.dto.RID;
import com.zalvotor.model.dto.ResponseInfo;
import com.zalvotor.model.dto.ResponseMessage;
import com.zalvotor.model.dto.org.OrganizationObject;
import com.zalvotor.network.PeerMessage;
import com.zalvotor.ui.util.AlertUtil;
import com.zalvotor.ui.util.Callback;

import java.util.Comparator;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.stage.Modality;

public interface DTOListView<T extends DTOWithId> extends DTOView<T> {

  @Override DTOListVM<T> getViewModel();

  /**
   * Success appends the created item to the data list, then calls the view model hook before the
   * view's own hook.
   */
  default void create() {
    try {
      uiModule().processingProperty().set(true);
      var callback = new Callback<T>() {
        @Override public void onSuccess(PeerMessage message) {
          // The created DTO is taken from the message's DTO map under the signal's target type.
          T value = (T) message.dtoMap().get(message.signal().getTarget());
          Platform.runLater(() -> {
            getViewModel().getDataList().add(value);
            getViewModel().onItemCreated(value, message);
            onItemCreated(value);
            uiModule().processingProperty().set(false);
          });
        }

        @Override public void onError(String message) {
          // On error the alert clears the processing flag.
          Platform.runLater(() -> AlertUtil.alertErrorOnCreateItem(message, getOwner()));
        }
      };
      create(callback);
    } catch (Exception e) {e.printStackTrace();}
  }

  /**
   * Same shape as create, but the form is reset and every list entry with the same id is removed
   * before the value is added, so an updated item moves to the end of the list.
   */
  default void update() {
    try {
      uiModule().processingProperty().set(true);
      var callback = new Callback<T>() {
        @Override public void onSuccess(PeerMessage message) {
          T value = (T) message.dtoMap().get(message.signal().getTarget());
          Platform.runLater(() -> {
            resetForm();
            getViewModel().getDataList().removeIf(dtoWithId -> id(dtoWithId).equals(id(value)));
            getViewModel().getDataList().add(value);
            getViewModel().onItemUpdated(value, message);
            onItemUpdated(value);
            uiModule().processingProperty().set(false);
          });
        }

        @Override public void onError(String message) {
          Platform.runLater(() -> AlertUtil.alertErrorOnUpdateItem(message, getOwner()));
        }
      };
      update(callback);
    } catch (Exception e) {e.printStackTrace();}
  }

  /**
   * Shows an application-modal confirmation first; the processing flag is set and the request sent
   * only when OK is chosen, so cancelling does nothing.
   */
  default void delete() {
    try {
      var alert = new Alert(Alert.AlertType.CONFIRMATION);
      alert.setTitle("Confirmation");
      alert.setHeaderText("Delete selected table item");
      alert.setContentText("Do you really want to delete this item?");
      alert.initModality(Modality.APPLICATION_MODAL);
      alert.initOwner(getOwner());

      alert.showAndWait().filter(buttonType -> buttonType == ButtonType.OK).ifPresent(
          buttonType -> {
            uiModule().processingProperty().set(true);
            var callback = new Callback<T>() {
              @Override public void onSuccess(PeerMessage message) {
                T value = (T) message.dtoMap().get(message.signal().getTarget());
                Platform.runLater(() -> {
                  resetForm();
                  // Removal matches by id, so it works when the returned value is a different
                  // instance from the listed one.
                  getViewModel().getDataList().removeIf(dtoWithId -> id(dtoWithId).equals(id(value)));
                  getViewModel().onItemDeleted(value, message);
                  onItemDeleted(value);
                  uiModule().processingProperty().set(false);
                });
              }

              @Override public void onError(String message) {
                Platform.runLater(() -> AlertUtil.alertErrorOnDeleteItem(message, getOwner()));
              }
            };
            delete(callback);
          });
    } catch (Exception e) {e.printStackTrace();}
  }

  default void get(GetRequest request, AbstractDTO... dtoList) {
    try {
      uiModule().processingProperty().set(true);
      // The size is captured before the request so the loaded count is the list's net growth; e.g.
      // 10 items, then 3 new and 2 replacing existing ones, gives 13 and a count of 3.
      var dataListSize = getViewModel().getDataList().size();
      var callback = new Callback<T>() {
        @Override public void onSuccess(PeerMessage message) {
          var responseInfo = (ResponseInfo) message.dtoMap().get(DTOType.RESPONSE_INFO);

          // A message without response info is treated like end of stream, so loading finishes and
          // the flag is cleared.
          if (responseInfo == null || responseInfo.getMessage() == ResponseMessage.END_OF_STREAM.getId()) {
            Platform.runLater(() -> {
              var count = getViewModel().getDataList().size() - dataListSize;
              getViewModel().onDataLoaded(count);
              onDataLoaded(count);
              uiModule().processingProperty().set(false);
            });
          }
          else if (responseInfo.getMessage() == ResponseMessage.RID_CONTAINER.getId()) {
            var container = (Container) message.dtoMap().get(DTOType.CONTAINER);
            Platform.runLater(() -> handleLostData(container));
            Log.d("DTOListView",
                String.format("Received RID size=%d, target=%s", container.getDtoList().size(),
                    message.signal().getTarget().name()));
          }
          else {
            // Any other message carries at most one item, which replaces an entry with the same
            // id; a DONE message finishes loading after its item is added.
            T value = (T) message.dtoMap().get(message.signal().getTarget());
            Platform.runLater(() -> {
              if (value != null) {
                getViewModel().getDataList().removeIf(dtoWithId -> id(dtoWithId).equals(id(value)));
                getViewModel().getDataList().add(value);
              }
              if (responseInfo.getMessage() == ResponseMessage.DONE.getId()) {
                var count = getViewModel().getDataList().size() - dataListSize;
                getViewModel().onDataLoaded(count);
                onDataLoaded(count);
                uiModule().processingProperty().set(false);
              }
            });
          }
        }

        @Override public void onError(String message) {
          Platform.runLater(() -> AlertUtil.alertErrorOnLoadingData(message, getOwner()));
        }
      };
      get(callback, request, dtoList);
    } catch (Exception e) {e.printStackTrace();}
  }

  @Override
  default void refresh() {
    // Takes the newest updatedAt in the list, or 0 when the list is empty, as the request
    // timestamp; e.g. items updated at 100 and 250 give 250.
    var dto = getViewModel().getDataList().stream()
        .max(Comparator.comparingLong(DTOWithId::getUpdatedAt))
        .orElse(null);
    var ts = dto != null ? dto.getUpdatedAt() : 0L;
    get(new GetRequest(ts, getQueryLimit(), null));
  }

  // Requests every RID in the container that is not yet in the data list
  default void handleLostData(Container container) {
    // Only in-scope items count as present, so an item of another organization with the same id is
    // still requested.
    var idSet = getViewModel().getDataList().stream()
        .filter(this::inScope)
        .map(DTOWithId::getId)
        .collect(Collectors.toSet());

    container.getDtoList().stream()
        .filter(dto -> dto instanceof RID rid && !idSet.contains(rid.toString()))
        .forEach(rid -> {
          // Each missing RID gets its own request with timestamp 0 and the view model's model
          // type; each call to get sets processing and captures its own start size.
          var request = new GetRequest(0L, 3, rid.toString(), getViewModel().getModelType());
          get(request);
          Log.d("DTOListView",
              String.format("Get lost data: rid = %s, type = %s", request.getRid(), request.getRidType()));
        });
  }

  /**
   * Objects that are not organization objects are always in scope, and so is every object while no
   * organization is selected.
   */
  default boolean inScope(T dtoWithId) {
    if (dtoWithId instanceof OrganizationObject organizationObject) {
      var org = getViewModel().org().selectedOrganizationProperty().get();
      if (org != null) {
        return organizationObject.belongsTo(org);
      }
    }
    return true;
  }

  /**
   * This is the equality key that update, delete and get use to replace or remove entries, so
   * overriding it changes which entries count as the same item.
   */
  default String id(T dtoWithId) {
    return dtoWithId.getId();
  }
}
