/*
 * Binds the profile form's text fields to UserProfileVM and runs its two network actions, update
 * and get. Each action raises the UI module's processing flag and hands a Callback to the view
 * model. Every UI change made from a callback is posted with Platform.runLater, so it runs on the
 * JavaFX thread. On success the returned User replaces the selection, which refills the form
 * through the view model's listener, and the User is then saved as the local auth user. The
 * toolbar keeps only update and refresh, and create and delete do nothing.
 */
package com.zalvotor.ui.view.home;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.GetRequest;
import com.zalvotor.model.dto.ResponseInfo;
import com.zalvotor.model.dto.ResponseMessage;
import com.zalvotor.model.dto.User;
import com.zalvotor.network.PeerMessage;
import com.zalvotor.ui.util.AlertUtil;
import com.zalvotor.ui.util.Callback;
import com.zalvotor.ui.view.DTOView;
import com.zalvotor.ui.view.ToolBarView;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;

import java.util.Objects;

/**
 * @description A user profile view.
 */
public class UserProfileView
        extends ToolBarView
        implements FxmlView<UserProfileVM>, DTOView<User> {

    @FXML
    private ToolBar toolBar;
    @FXML
    private TextField userId;
    @FXML
    private TextField contactInfo;
    @FXML
    private TextField firstName;
    @FXML
    private TextField lastName;

    @InjectViewModel
    private UserProfileVM viewModel;

    @FXML
    public void initialize() {

        initToolBar(toolBar);

        // Binding managed to visible means a hidden button takes no layout space as well as not
        // being drawn; the same is done for delete and reset.
        createButton().managedProperty().bind(createButton().visibleProperty());
        createButton().setVisible(false);

        deleteButton().managedProperty().bind(deleteButton().visibleProperty());
        deleteButton().setVisible(false);

        resetButton().managedProperty().bind(resetButton().visibleProperty());
        resetButton().setVisible(false);

        // Update stays disabled until a user is selected, which normally happens when
        // initializeData runs at the end of this method.
        updateButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());

        // userId is bound one way and disabled, so it only displays the selection. The other three
        // fields are bound both ways, so typing updates the properties that
        // updateAndGetSelectedItem reads.
        userId.textProperty().bind(viewModel.userIdProperty());
        userId.setDisable(true);

        contactInfo.textProperty().bindBidirectional(viewModel.contactInfoProperty());
        firstName.textProperty().bindBidirectional(viewModel.firstNameProperty());
        lastName.textProperty().bindBidirectional(viewModel.lastNameProperty());

        // Runs last, so the listener's fill for the initial user reaches fields that are already
        // bound.
        viewModel.initializeData();
    }

    @Override
    public UserProfileVM getViewModel() { return viewModel; }

    public void update() {
        try {
            // The processing flag is cleared on the success path, and on error by the alert.
            uiModule().processingProperty().set(true);

            Callback<User> callback = new Callback<>() {
                @Override
                public void onSuccess(PeerMessage res) {
                    // The updated User sits in the response's DTO map under the signal's target
                    // key.
                    User user = (User) res.dtoMap().get(res.signal().getTarget());
                    Platform.runLater(() -> {
                        // Setting null first guarantees a change event. A JavaFX change listener
                        // is skipped when the old and new values are equal, so without this a
                        // returned user equal to the current one would not refill the form.
                        getViewModel().selectedListItemProperty().set(null);  // clear selection first!
                        getViewModel().selectedListItemProperty().set(user);
                        getViewModel().updateLocalUserData(user); // update local data

                        uiModule().processingProperty().set(false);
                    });
                }

                @Override
                public void onError(String msg) {
                    // The alert also clears the processing flag.
                    Platform.runLater(() -> AlertUtil.alertErrorOnUpdateItem(msg, getOwner()));
                }
            };
            getViewModel().update(callback);

        } catch (Exception e) {
            // Exceptions thrown while building or sending the request are printed, not propagated.
            e.printStackTrace();
        }
    }

    /**
     * Handles a reply that may arrive in several messages, each tagged by the message id of its
     * ResponseInfo. A missing ResponseInfo or END_OF_STREAM ends loading, RID_CONTAINER is
     * ignored, and any other message carries a User.
     */
    public void get(GetRequest req) {
        try {
            uiModule().processingProperty().set(true);

            Callback<User> callback = new Callback<>() {
                @Override
                public void onSuccess(PeerMessage res) {
                    ResponseInfo responseInfo = (ResponseInfo) res.dtoMap().get(DTOType.RESPONSE_INFO);

                    if (Objects.isNull(responseInfo)||responseInfo.getMessage() == ResponseMessage.END_OF_STREAM.getId()) {

                        Platform.runLater(() -> {
                            getViewModel()
                                    .onDataLoaded((getViewModel().selectedListItemProperty().isNull().get()) ? 0 : 1);
                            uiModule().processingProperty().set(false);
                        });
                    } else if (responseInfo.getMessage() == ResponseMessage.RID_CONTAINER.getId()) {
                        //rid received.
                    } else {
                        User user = (User) res.dtoMap().get(res.signal().getTarget());
                        Platform.runLater(() -> {
                            // accept data only for the currently shown user
                            final User localUser = getViewModel().selectedListItemProperty().get();
                            // A null user is dropped, and so is one whose userId differs from the
                            // shown user's. When no user is shown, any non-null user is accepted.
                            if (Objects.isNull(user) || ((Objects.nonNull(localUser) && !localUser.getUserId().equals(user.getUserId()))))
                                return;

                            getViewModel().selectedListItemProperty().set(null);  // clear selection first!
                            getViewModel().selectedListItemProperty().set(user);
                            getViewModel().updateLocalUserData(user); // update local data

                            // Only a DONE message lowers the flag here; other data messages leave
                            // it raised until END_OF_STREAM or a missing ResponseInfo clears it.
                            if (responseInfo.getMessage() == ResponseMessage.DONE.getId()) {
                                uiModule().processingProperty().set(false);
                            }
                        });
                    }
                }

                @Override
                public void onError(String msg) {
                    // As in update, the alert also clears the processing flag.
                    Platform.runLater(() -> AlertUtil.alertErrorOnLoadingData(msg, getOwner()));
                }
            };
            getViewModel().get(callback, req);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void resetForm() {
        viewModel.clearFormData();
    }

    @Override
    public void onActionCreate() { }

    @Override
    public void onActionUpdate() {
        update();
    }

    @Override
    public void onActionReset() {
        resetForm();
    }

    @Override
    public void onActionRefresh() {
        refresh();
    }

    @Override
    public void onActionDelete() { }

    @Override
    public void refresh() {
        // Builds a GetRequest from 0, the view's query limit and the selected user's id, which is
        // null when nothing is selected, then loads it through get.
        final User user = viewModel.selectedListItemProperty().get();
        get(new GetRequest(0L, getQueryLimit(), (user == null) ? null : user.getId()));
    }
}
