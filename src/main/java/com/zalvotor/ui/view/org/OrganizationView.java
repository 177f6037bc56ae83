package com.zalvotor.ui.view.org;

import com.zalvotor.core.util.OrganizationDetail;
import com.zalvotor.logging.Log;
import com.zalvotor.model.dto.Address;
import com.zalvotor.model.dto.Contact;
import com.zalvotor.model.dto.Container;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.DTOWithId;
import com.zalvotor.model.dto.GetRequest;
import com.zalvotor.model.dto.RID;
import com.zalvotor.model.dto.ResponseInfo;
import com.zalvotor.model.dto.ResponseMessage;
import com.zalvotor.model.dto.org.OrgIdentity;
import com.zalvotor.model.dto.org.Organization;
import com.zalvotor.model.dto.org.setting.Settings;
import com.zalvotor.network.PeerMessage;
import com.zalvotor.ui.util.AlertUtil;
import com.zalvotor.ui.util.Callback;
import com.zalvotor.ui.view.AddressVM;
import com.zalvotor.ui.view.AddressView;
import com.zalvotor.ui.view.ContactVM;
import com.zalvotor.ui.view.ContactView;
import com.zalvotor.ui.view.DTOListVM;
import com.zalvotor.ui.view.DTOListView;
import com.zalvotor.ui.view.ToolBarView;

import de.saxsys.mvvmfx.FluentViewLoader;
import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;
import com.zalvotor.ui.util.MvvmFX;
import de.saxsys.mvvmfx.ViewTuple;

import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.HBox;

/**
 * The user's organizations, and the form that creates a new one with its address and contact. A
 * new organization first gets its id from the identity service, then is created on the
 * organization service with the user as its first member.
 */
public class OrganizationView extends ToolBarView implements FxmlView<OrganizationVM>, DTOListView<Organization> {

    @FXML
    private ToolBar toolBar;
    @FXML
    private TextField organizationId;
    @FXML
    private TextField organizationName;
    @FXML
    private HBox detailBox;
    @FXML
    private TableView<Organization> organizationTable;

    private AddressView address;
    private ContactView contact;

    @InjectViewModel
    private OrganizationVM viewModel;

    @FXML
    public void initialize() {

        initToolBar(toolBar);

        // The id is given by the identity service, so it is shown read-only.
        organizationId.textProperty().bind(viewModel.organizationIdProperty());
        organizationId.setDisable(true);
        organizationName.textProperty().bindBidirectional(viewModel.organizationNameProperty());
        // Starts with empty strings rather than null, since create and update call isBlank on the
        // name.
        viewModel.clearFormData();

        // The address and contact forms share their objects with this view model both ways, so a
        // selected organization shows its cached detail there.
        ViewTuple<AddressView, AddressVM> addressTuple = FluentViewLoader.fxmlView(AddressView.class).load();
        // Kept so resetForm and create can reach the forms and their view models.
        address = addressTuple.getCodeBehind();
        detailBox.getChildren().add(addressTuple.getView());
        // Two-way: setting this view model's address also sets the form's, and the reverse.
        viewModel.addressProperty().bindBidirectional(addressTuple.getViewModel().addressProperty());

        ViewTuple<ContactView, ContactVM> contactTuple = FluentViewLoader.fxmlView(ContactView.class).load();
        contact = contactTuple.getCodeBehind();
        detailBox.getChildren().add(contactTuple.getView());
        viewModel.contactProperty().bindBidirectional(contactTuple.getViewModel().contactProperty());

        // Bound one way, so the view model cannot pick a row itself.
        viewModel.selectedListItemProperty().bind(organizationTable.getSelectionModel().selectedItemProperty());

        // The view model keeps the last address and contact when a row without cached detail is
        // chosen, or when the row is unselected; the forms are emptied instead, so they never show
        // another organization's detail and a new organization never reuses its objects.
        viewModel.selectedListItemProperty().addListener((observable, oldValue, newValue) -> {
            // The detail map is keyed by the numeric organization id, not by the row's id string.
            if (newValue == null || !viewModel.org().getOrganizationDetailMap().containsKey(newValue.getOrganizationId())) {
                address.resetForm();
                contact.resetForm();
            }
        });

        // Create makes a new organization, so it is off while an existing one is selected.
        createButton().disableProperty().bind(
                viewModel.organizationNameProperty().isEmpty()
                        .or(viewModel.selectedListItemProperty().isNotNull()));
        updateButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());
        deleteButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());

        // Before initializeData, so loaded organizations reach the table.
        initTable();
        viewModel.initializeData();
    }

    private void initTable() {

        TableColumn<Organization, String> nameColumn = new TableColumn<>(MvvmFX.i18n("OrganizationView.organizationName"));
        nameColumn.setMinWidth(270);
        nameColumn.setCellValueFactory(new PropertyValueFactory<>("name"));

        TableColumn<Organization, Long> idColumn = new TableColumn<>(MvvmFX.i18n("OrganizationView.organizationId"));
        idColumn.setMinWidth(120);
        idColumn.setCellValueFactory(new PropertyValueFactory<>("organizationId"));

        TableColumn<Organization, String> hostAddressColumn = new TableColumn<>(MvvmFX.i18n("OrganizationView.hostAddress"));
        hostAddressColumn.setMinWidth(150);
        hostAddressColumn.setCellValueFactory(new PropertyValueFactory<>("hostAddress"));

        organizationTable.getColumns().add(nameColumn);
        organizationTable.getColumns().add(idColumn);
        organizationTable.getColumns().add(hostAddressColumn);

        organizationTable.setItems(viewModel.getDataList());
    }

    @Override
    public DTOListVM<Organization> getViewModel() {
        return viewModel;
    }

    @Override
    public void resetForm() {
        // Clearing the selection already empties the forms through the listener; they are emptied
        // again here for when nothing was selected and the listener does not fire.
        organizationTable.getSelectionModel().clearSelection();
        viewModel.clearFormData();
        address.resetForm();
        contact.resetForm();
    }

    /**
     * Asks the identity service for the organization's id first; only when it answers is the
     * organization itself created. The address and contact go along only when filled: an address
     * needs a country and a street, a contact a phone number or an e-mail address.
     */
    @Override
    public void onActionCreate() {
        AddressVM addressVM = address.getViewModel();
        // Read from the form's own view model, not from this one's address property.
        boolean addressFilled = addressVM.selectedCountryProperty().isNotNull().get()
                && addressVM.streetProperty().isNotEmpty().get();
        // Through the two-way binding, this also sets the address form's property, to null when
        // the address is not filled.
        viewModel.addressProperty().set(addressFilled ? addressVM.getAddress() : null);

        ContactVM contactVM = contact.getViewModel();
        boolean contactFilled = contactVM.phoneNumberProperty().isNotEmpty().get()
                || contactVM.emailAddressProperty().isNotEmpty().get();
        // Same for the contact form: an unfilled contact sets its property to null too.
        viewModel.contactProperty().set(contactFilled ? contactVM.getContact() : null);

        try {
            uiModule().processingProperty().set(true);
            Callback<OrgIdentity> callback = new Callback<>() {
                @Override
                public void onSuccess(PeerMessage message) {
                    // The identity is read under the signal's target key rather than a fixed type.
                    OrgIdentity identity = (OrgIdentity) message.dtoMap().get(message.signal().getTarget());
                    // On the FX thread, since the id property is bound to a text field.
                    Platform.runLater(() -> {
                        // Without an identity, create still runs with the id the form already
                        // holds.
                        if (identity != null) {
                            viewModel.organizationIdProperty().set(Long.toString(identity.getOrganizationId()));
                        }
                        create();
                    });
                }

                @Override
                public void onError(String message) {
                    // The alert also clears the processing flag.
                    Platform.runLater(() -> AlertUtil.alertErrorOnCreateItem(message, getOwner()));
                }
            };
            viewModel.createOrgIdentity(callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The new organization is selected, so the form shows it with the detail from the reply; the
     * host column is redrawn, as the host is set after the row was added.
     */
    @Override
    public void onItemCreated(Organization item) {
        organizationTable.refresh();
        organizationTable.getSelectionModel().select(item);
    }

    /**
     * An update answers with a new copy of the organization, which the list now holds; it gets
     * back the settings kept in the detail map.
     */
    @Override
    public void onItemUpdated(Organization item) {
        OrganizationDetail detail = viewModel.org().getOrganizationDetailMap().get(item.getOrganizationId());
        // Only settings found in the map are put back; otherwise the new copy keeps its own.
        if (detail != null && detail.getSettings() != null) {
            item.setSettings(detail.getSettings());
        }
        organizationTable.refresh();
    }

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
    public void onActionDelete() {
        delete();
    }

    @Override
    public void refresh() {

        // For example, held organizations updated at 100 and 250 give 250 as the starting point.
        Organization dto = getViewModel().getDataList()
                .stream()
                .max(Comparator.comparingLong(DTOWithId::getUpdatedAt)).orElse(null);
        // Only organizations newer than the newest one held are asked for; an empty list gives 0
        // and fetches them all.
        long ts = (dto != null) ? dto.getUpdatedAt() : 0L;

        // With an organization selected only its host is asked; otherwise every known org service,
        // one callback each, since the user's organizations may live on different services.
        if (viewModel.org().selectedOrganizationProperty().isNotNull().get()) {
            // Null only when building the callback failed; then nothing is sent to that service.
            Callback<Organization> callback = createCallbackGet();
            if (callback != null) {
                // The selected organization's host address is used as the org service to ask.
                callback.setOrgService(viewModel.org().selectedOrganizationProperty().get().getHostAddress());
                viewModel.get(callback, new GetRequest(ts, getQueryLimit(), null));
            }
        } else {
            viewModel.parameter().getOrgServiceMap().values().forEach(service -> {
                Callback<Organization> callback = createCallbackGet();
                if (callback != null) {
                    callback.setOrgService(service);
                    viewModel.get(callback, new GetRequest(ts, getQueryLimit(), null));
                }
            });
        }
    }

    @Override
    public String id(Organization dtoWithId) {
        return dtoWithId.id();
    }

    private void handleLostData(Container container, String service) {
        Set<String> idSet = getViewModel().getDataList()
                .stream()
                .map(DTOWithId::getId).collect(Collectors.toSet());

        // Each id the service holds but the list lacks is fetched on its own from that service.
        container.getDtoList().stream()
                .filter(dto -> (dto instanceof RID) && !idSet.contains(dto.toString()))
                .forEach(rid -> {
                    // From timestamp 0, so the record comes whatever its age, asked for by its rid
                    // alone.
                    GetRequest request = new GetRequest(0, 3, rid.toString(), getViewModel().getModelType());
                    // Each lost id raises the shared processing flag again through its own
                    // callback.
                    Callback<Organization> callback = createCallbackGet();
                    if (callback != null) {
                        callback.setOrgService(service);
                        viewModel.get(callback, request);
                    }
                    Log.d("OrganizationView", String.format("Get lost data: rid = %s, type = %s", request.getRid(), request.getRidType()));
                });
    }

    /**
     * Like a create, a loaded organization learns its host from the peer that answered, and the
     * settings, address and contact that come with it go into the detail map.
     */
    private Callback<Organization> createCallbackGet() {

        try {
            // Every callback raises the shared processing flag; it drops on end of stream, a
            // missing ResponseInfo, or a DONE item.
            uiModule().processingProperty().set(true);

            return new Callback<>() {
                @Override
                public void onSuccess(PeerMessage message) {

                    ResponseInfo responseInfo = (ResponseInfo) message.dtoMap().get(DTOType.RESPONSE_INFO);
                    // The flag is shared, so the first service to end its stream clears it for the
                    // others too.
                    if (responseInfo == null || responseInfo.getMessage() == ResponseMessage.END_OF_STREAM.getId()) {
                        Platform.runLater(() -> uiModule().processingProperty().set(false));
                        return;
                    }
                    // A RID container lists ids the service holds; those the list lacks are
                    // fetched one by one.
                    if (responseInfo.getMessage() == ResponseMessage.RID_CONTAINER.getId()) {
                        Container container = (Container) message.dtoMap().get(DTOType.CONTAINER);
                        // On the FX thread, since it reads the data list the table shows.
                        Platform.runLater(() -> handleLostData(container, getOrgService()));

                        Log.d("OrganizationView",
                                String.format(
                                        "Received RID size=%d, target=%s",
                                        container.getDtoList().size(),
                                        message.signal().getTarget().name())
                        );
                        return;
                    }

                    // Read under the signal's target key, as with the identity on create.
                    Organization value = (Organization) message.dtoMap().get(message.signal().getTarget());
                    // The host of the answering peer; the service asked is the fallback when the
                    // message carries no call.
                    String host = message.call() != null
                            ? message.call().getPeer().getRemotePeersAddress().getHostString()
                            : getOrgService();
                    Address address = (Address) message.dtoMap().get(DTOType.ADDRESS);
                    Contact contact = (Contact) message.dtoMap().get(DTOType.CONTACT);
                    Settings settings = (Settings) message.dtoMap().get(DTOType.SETTINGS);
                    // All list changes happen on the FX thread, as the table shows this list.
                    Platform.runLater(() -> {
                        if (value != null) {
                            value.setHostAddress(host);
                            putOrganizationDetail(value, address, contact, settings);
                            // Replace by id rather than append, so a record received again never
                            // appears twice.
                            getViewModel().getDataList().removeIf(dto -> id(dto).equals(id(value)));
                            getViewModel().getDataList().add(value);
                        }
                        // DONE clears the flag even when the reply carried no organization.
                        if (responseInfo.getMessage() == ResponseMessage.DONE.getId()) {
                            uiModule().processingProperty().set(false);
                        }
                    });
                }

                @Override
                public void onError(String message) {
                    Platform.runLater(
                            () -> AlertUtil.alertErrorOnLoadingData(message, getOwner()));
                }
            };

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when building the callback threw; callers then skip the request.
        return null;
    }

    /**
     * When the reply carries any of the settings, address or contact, the organization gets an
     * entry in the detail map, as on create; a part the reply lacks is kept from the entry already
     * there. The organization then takes the settings of its entry, so a reloaded copy keeps the
     * settings an earlier create or detail save left.
     */
    private void putOrganizationDetail(Organization org, Address address, Contact contact, Settings settings) {
        Map<Long, OrganizationDetail> detailMap = viewModel.org().getOrganizationDetailMap();
        OrganizationDetail known = detailMap.get(org.getOrganizationId());

        // A reply with none of the three leaves any existing entry untouched.
        if (address != null || contact != null || settings != null) {
            // A new entry replaces the old one; for example, a known entry with address A and
            // settings S plus a reply with only contact C gives A, C and S.
            detailMap.put(org.getOrganizationId(), new OrganizationDetail(
                    address != null ? address : (known != null ? known.getAddress() : null),
                    contact != null ? contact : (known != null ? known.getContact() : null),
                    settings != null ? settings : (known != null ? known.getSettings() : null)));
        }

        OrganizationDetail detail = detailMap.get(org.getOrganizationId());
        if (detail != null) {
            // When the entry has no settings this sets null, replacing whatever settings the
            // organization arrived with.
            org.setSettings(detail.getSettings());
        }
    }
}
