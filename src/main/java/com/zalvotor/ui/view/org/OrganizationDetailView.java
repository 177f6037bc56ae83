/*
 * Shows the detail page of the selected organization and saves changes to it. The address, contact
 * and settings sub-views are loaded into one row and tied to OrganizationDetailVM by two-way
 * bindings. The toolbar offers only the update action. Saving copies the sub-view values into the
 * view model and then sends one create-or-update request for each of the three parts. Each reply
 * is applied on the JavaFX thread and written back into the cached organization detail, while a
 * shared processing flag in the UI module marks the save as running.
 */
package com.zalvotor.ui.view.org;

import com.zalvotor.core.module.ui.UIModule;
import com.zalvotor.model.dto.Address;
import com.zalvotor.model.dto.Contact;
import com.zalvotor.model.dto.org.setting.Settings;
import com.zalvotor.network.PeerMessage;
import com.zalvotor.ui.util.AlertUtil;
import com.zalvotor.ui.util.Callback;
import com.zalvotor.ui.view.AddressVM;
import com.zalvotor.ui.view.AddressView;
import com.zalvotor.ui.view.ContactVM;
import com.zalvotor.ui.view.ContactView;
import com.zalvotor.ui.view.ToolBarView;
import com.zalvotor.ui.view.org.setting.SettingsVM;
import com.zalvotor.ui.view.org.setting.SettingsView;

import de.saxsys.mvvmfx.FluentViewLoader;
import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;
import de.saxsys.mvvmfx.ViewTuple;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.HBox;
import javafx.stage.Window;

public class OrganizationDetailView extends ToolBarView implements FxmlView<OrganizationDetailVM> {

    @FXML
    private ToolBar toolBar;
    @FXML
    private HBox detailBox;
    @FXML
    private Label organizationName;

    /**
     * Code-behind of the loaded sub-views, kept so their view models can feed the button binding
     * and the save.
     */
    private AddressView address;
    private ContactView contact;
    private SettingsView settings;

    @InjectViewModel
    private OrganizationDetailVM viewModel;

    /**
     * Each sub-view is loaded, added to detailBox in the order address, contact, settings, and
     * bound both ways to the matching view-model property. A two-way bind first copies the
     * sub-view's value into the view model, so the bindings must exist before
     * viewModel.initializeData runs at the end; otherwise the first organization's data would be
     * overwritten instead of reaching the forms.
     */
    @FXML
    public void initialize() {
        ViewTuple<AddressView, AddressVM> addressTuple = FluentViewLoader.fxmlView(AddressView.class).load();
        address = addressTuple.getCodeBehind();
        detailBox.getChildren().add(addressTuple.getView());
        viewModel.addressProperty().bindBidirectional(addressTuple.getViewModel().addressProperty());

        ViewTuple<ContactView, ContactVM> contactTuple = FluentViewLoader.fxmlView(ContactView.class).load();
        contact = contactTuple.getCodeBehind();
        detailBox.getChildren().add(contactTuple.getView());
        viewModel.contactProperty().bindBidirectional(contactTuple.getViewModel().contactProperty());

        ViewTuple<SettingsView, SettingsVM> settingsTuple = FluentViewLoader.fxmlView(SettingsView.class).load();
        settings = settingsTuple.getCodeBehind();
        detailBox.getChildren().add(settingsTuple.getView());
        viewModel.settingsProperty().bindBidirectional(settingsTuple.getViewModel().settingsProperty());

        initToolBar(toolBar);

        // Update stays disabled until an organization is selected and street, street number, city,
        // country, phone number and currency are all filled. For example, an empty city alone
        // keeps the button disabled.
        updateButton().disableProperty().bind(
                viewModel.selectedOrganization().isNull()
                        .or(address.getViewModel().streetProperty().isEmpty())
                        .or(address.getViewModel().streetNumberProperty().isEmpty())
                        .or(address.getViewModel().cityProperty().isEmpty())
                        .or(address.getViewModel().selectedCountryProperty().isNull())
                        .or(contact.getViewModel().phoneNumberProperty().isEmpty())
                        .or(settings.getViewModel().selectedCurrencyProperty().isNull())
        );
        // Binding managed to visible means the hidden create, delete, refresh and reset buttons
        // leave no gap in the toolbar.
        createButton().managedProperty().bind(createButton().visibleProperty());
        createButton().setVisible(false);
        deleteButton().managedProperty().bind(deleteButton().visibleProperty());
        deleteButton().setVisible(false);
        refreshButton().managedProperty().bind(refreshButton().visibleProperty());
        refreshButton().setVisible(false);
        resetButton().managedProperty().bind(resetButton().visibleProperty());
        resetButton().setVisible(false);

        organizationName.textProperty().bind(viewModel.organizationNameProperty());

        viewModel.initializeData();
    }

    public OrganizationDetailVM getViewModel() {
        return viewModel;
    }

    /**
     * Create, reset, refresh and delete are hidden and left empty here; saving goes through update
     * alone.
     */
    @Override
    protected void onActionCreate() {

    }

    @Override
    protected void onActionUpdate() {
        save();
    }

    @Override
    protected void onActionReset() {

    }

    @Override
    protected void onActionRefresh() {

    }

    @Override
    protected void onActionDelete() {

    }

    /**
     * The processing flag is raised before any request, so the UI shows work in progress until a
     * reply clears it.
     */
    private void save() {

        uiModule().processingProperty().set(true);

        // Takes the values the sub-view models hand back, so the requests below send what the
        // forms hold at this moment.
        viewModel.addressProperty().set(address.getViewModel().getAddress());
        viewModel.contactProperty().set(contact.getViewModel().getContact());
        viewModel.settingsProperty().set(settings.getViewModel().getSettings());

        Callback<Address> addressCallback = new Callback<>() {
            @Override
            public void onSuccess(PeerMessage message) {
                // The saved address is read from the reply's DTO map under the signal's target.
                // The property changes reach bound controls, so they are made on the JavaFX
                // application thread.
                Address createdAddress = (Address) message.dtoMap().get(message.signal().getTarget());
                Platform.runLater(() -> {
                    getViewModel().addressProperty().set(createdAddress);

                    // Writes all three current properties into the cached detail, not only the
                    // address.
                    getViewModel().updateOrganizationDetail();

                    // Processing is cleared by whichever of the three saves answers first, while
                    // the other requests may still be running; on error the alert clears it.
                    uiModule().processingProperty().set(false);
                });
            }
            @Override
            public void onError(String message) {
                // The alert also clears the processing flag.
                Platform.runLater(() -> AlertUtil.alertErrorOnUpdateItem(message, getOwner()));
            }
        };

        // Same handling as the address callback, applied to the contact part.
        Callback<Contact> contactCallback = new Callback<>() {
            @Override
            public void onSuccess(PeerMessage message) {
                Contact createdContact = (Contact) message.dtoMap().get(message.signal().getTarget());
                Platform.runLater(() -> {
                    getViewModel().contactProperty().set(createdContact);

                    getViewModel().updateOrganizationDetail();

                    uiModule().processingProperty().set(false);
                });
            }
            @Override
            public void onError(String message) {
                Platform.runLater(() -> AlertUtil.alertErrorOnUpdateItem(message, getOwner()));
            }
        };

        // Same handling as the address callback, applied to the settings part.
        Callback<Settings> settingsCallback = new Callback<>() {
            @Override
            public void onSuccess(PeerMessage message) {
                Settings createdSettings = (Settings) message.dtoMap().get(message.signal().getTarget());
                Platform.runLater(() -> {
                    getViewModel().settingsProperty().set(createdSettings);

                    getViewModel().updateOrganizationDetail();

                    uiModule().processingProperty().set(false);
                });
            }
            @Override
            public void onError(String message) {
                Platform.runLater(() -> AlertUtil.alertErrorOnUpdateItem(message, getOwner()));
            }
        };

        // A null id means the part was never stored, so it is created; otherwise it is updated.
        // For example, an address whose getId() returns null goes to createAddress. The three
        // requests are sent one after another without waiting, so their replies can arrive in any
        // order.
        if(viewModel.addressProperty().get().getId() == null) {
            viewModel.createAddress(addressCallback);
        }
        else {
            viewModel.updateAddress(addressCallback);
        }

        if(viewModel.contactProperty().get().getId() == null) {
            viewModel.createContact(contactCallback);
        }
        else {
            viewModel.updateContact(contactCallback);
        }

        if(viewModel.settingsProperty().get().getId() == null) {
            viewModel.createSettings(settingsCallback);
        }
        else {
            viewModel.updateSettings(settingsCallback);
        }
    }

    /**
     * UI module from the shared application context; it holds the processing flag.
     */
    private UIModule uiModule() {
        return viewModel.context().getUiModule();
    }

    /**
     * Window of the application scene, used as the owner of error alerts.
     */
    private Window getOwner() {
        return viewModel.context().getScene().getWindow();
    }
}
