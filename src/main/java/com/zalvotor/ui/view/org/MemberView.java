/*
 * Shows organization members in a table beside an edit form and keeps the list in step with one or
 * more org services. initialize binds the form fields and the table selection to MemberVM, ties
 * the toolbar buttons to that state, builds the columns and then calls initializeData. refresh
 * sends a GetRequest carrying the largest updatedAt in the data list. Each reply goes through a
 * callback from createCallbackGet. That callback merges single members into the data list on the
 * FX thread and passes a container of record ids to handleLostData, which fetches ids not yet
 * present. The processing flag goes on when a callback is built and off on END_OF_STREAM, a
 * missing ResponseInfo or a DONE item.
 */
package com.zalvotor.ui.view.org;

import com.zalvotor.logging.Log;
import com.zalvotor.model.dto.Container;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.DTOWithId;
import com.zalvotor.model.dto.GetRequest;
import com.zalvotor.model.dto.RID;
import com.zalvotor.model.dto.ResponseInfo;
import com.zalvotor.model.dto.ResponseMessage;
import com.zalvotor.model.dto.org.Member;
import com.zalvotor.network.PeerMessage;
import com.zalvotor.ui.util.AlertUtil;
import com.zalvotor.ui.util.Callback;
import com.zalvotor.ui.util.converter.SafeDoubleStringConverter;
import com.zalvotor.ui.view.DTOListVM;
import com.zalvotor.ui.view.DTOListView;
import com.zalvotor.ui.view.ToolBarView;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;

import java.util.Comparator;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.util.converter.LongStringConverter;

public class MemberView extends ToolBarView implements FxmlView<MemberVM>, DTOListView<Member> {

    @FXML
    private ToolBar toolBar;
    @FXML
    private TextField firstName;
    @FXML
    private TextField lastName;
    @FXML
    private TextField email;
    @FXML
    private TextField telNumber;
    @FXML
    private TextField userId;
    @FXML
    private TextField workingHoursPerDay;
    @FXML
    private CheckBox disabled;
    @FXML
    private TableView<Member> itemTable;

    @InjectViewModel
    private MemberVM viewModel;

    @FXML
    public void initialize() {

        initToolBar(toolBar);

        firstName.textProperty().bindBidirectional(viewModel.firstNameProperty());
        lastName.textProperty().bindBidirectional(viewModel.lastNameProperty());
        email.textProperty().bindBidirectional(viewModel.emailProperty());
        telNumber.textProperty().bindBidirectional(viewModel.telNumberProperty());
        // LongStringConverter turns empty text into null, so clearing this field makes userId
        // null, which disables the create button bound below.
        userId.textProperty().bindBidirectional(viewModel.userIdProperty(), new LongStringConverter());
        workingHoursPerDay.textProperty().bindBidirectional(viewModel.workingHoursPerDayProperty(), new SafeDoubleStringConverter());
        disabled.selectedProperty().bindBidirectional(viewModel.disabledProperty());

        // One-way binding: the table selection becomes the source of selectedListItem, which the
        // update and delete buttons and resetForm rely on; while bound, the view model property
        // cannot be set directly.
        viewModel.selectedListItemProperty().bind(itemTable.getSelectionModel().selectedItemProperty());

        // action buttons binding
        createButton().disableProperty().bind(
                viewModel.firstNameProperty().isEmpty()
                        .or(viewModel.lastNameProperty().isEmpty())
                        .or(viewModel.userIdProperty().isNull()));
        // Update and delete only need a selected row, while create above needs both names
        // non-empty and a parsed user id.
        updateButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());
        deleteButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());

        initTable();
        viewModel.initializeData();
    }

    /**
     * Builds five columns read by name through PropertyValueFactory, which looks up a matching
     * property or getter on Member for each row, so renaming a Member accessor leaves that column
     * blank rather than failing.
     */
    private void initTable() {

        TableColumn<Member, String> firstNameColumn = new TableColumn<>("First name");
        firstNameColumn.setMinWidth(210);
        firstNameColumn.setCellValueFactory(new PropertyValueFactory<>("firstName"));

        TableColumn<Member, String> lastNameColumn = new TableColumn<>("Last name");
        lastNameColumn.setMinWidth(210);
        lastNameColumn.setCellValueFactory(new PropertyValueFactory<>("lastName"));

        TableColumn<Member, String> workingHoursColumn = new TableColumn<>("Working h/d");
        workingHoursColumn.setMinWidth(90);
        workingHoursColumn.setCellValueFactory(new PropertyValueFactory<>("workingHoursPerDay"));

        TableColumn<Member, String> idColumn = new TableColumn<>("ID");
        idColumn.setMinWidth(90);
        idColumn.setCellValueFactory(new PropertyValueFactory<>("id"));

        TableColumn<Member, String> disabledColumn = new TableColumn<>("Disabled");
        disabledColumn.setMinWidth(90);
        disabledColumn.setCellValueFactory(new PropertyValueFactory<>("disabled"));
        disabledColumn.setSortable(true);

        itemTable.getColumns().add(firstNameColumn);
        itemTable.getColumns().add(lastNameColumn);
        itemTable.getColumns().add(workingHoursColumn);
        itemTable.getColumns().add(idColumn);
        itemTable.getColumns().add(disabledColumn);

        // The table displays the org's filterable member list, whereas refresh, handleLostData and
        // the reply callbacks read and change getViewModel().getDataList().
        itemTable.setItems(viewModel.org().getFilterableMemberList());
    }

    @Override
    public DTOListVM<Member> getViewModel() {
        return viewModel;
    }

    @Override
    public void resetForm() {
        // Clearing the selection first sets selectedListItem to null through the binding, so
        // update and delete are disabled before the form fields are wiped.
        itemTable.getSelectionModel().clearSelection();
        viewModel.clearFormData();
    }

    @Override
    public void onActionCreate() {
        create();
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

    /**
     * Uses the largest updatedAt in the data list as the request timestamp, or 0 when the list is
     * empty; members updated at 100 and 250 give ts = 250. With an organization selected only its
     * host is queried; otherwise one request goes to each service in the org service map.
     */
    @Override
    public void refresh() {

        Member dto = getViewModel().getDataList()
                .stream()
                .max(Comparator.comparingLong(DTOWithId::getUpdatedAt)).orElse(null);
        long ts = (dto != null) ? dto.getUpdatedAt() : 0L;

        if (viewModel.org().selectedOrganizationProperty().isNotNull().get()) {
            Callback<Member> callback = createCallbackGet();
            // A null callback means createCallbackGet caught an exception, so this request is
            // skipped.
            if (callback != null) {
                callback.setOrgService(viewModel.org().selectedOrganizationProperty().get().getHostAddress());
                viewModel.get(callback, new GetRequest(ts, getQueryLimit(), null));
            }
        } else {
            // Each service gets its own callback because the callback stores the service it
            // targets, and handleLostData reuses that service for follow-up requests.
            viewModel.parameter().getOrgServiceMap().values().forEach(service -> {
                Callback<Member> callback = createCallbackGet();
                if (callback != null) {
                    callback.setOrgService(service);
                    viewModel.get(callback, new GetRequest(ts, getQueryLimit(), null));
                }
            });
        }
    }

    @Override
    public String id(Member dtoWithId) {
        return dtoWithId.id();
    }

    /**
     * Runs on the FX thread, scheduled from onSuccess. Collects the ids already in the data list,
     * then for each RID in the container whose string form is not among them sends a GetRequest
     * for that single id and this view's model type to the service that sent the container.
     * Non-RID entries and known ids are ignored; known ids {a, b} and RIDs a, c lead to one
     * request, for c.
     */
    private void handleLostData(Container container, String service) {
        Set<String> idSet = getViewModel().getDataList()
                .stream()
                .map(DTOWithId::getId).collect(Collectors.toSet());

        container.getDtoList().stream()
                .filter(dto -> (dto instanceof RID) && !idSet.contains(dto.toString()))
                .forEach(rid -> {
                    GetRequest request = new GetRequest(0, 3, rid.toString(), getViewModel().getModelType());
                    Callback<Member> callback = createCallbackGet();
                    if (callback != null) {
                        callback.setOrgService(service);
                        viewModel.get(callback, request);
                    }
                    Log.d("MemberView", String.format("Get lost data: rid = %s, type = %s", request.getRid(), request.getRidType()));
                });
    }

    /**
     * Raises the processing flag as soon as a callback is built, so each request started here
     * keeps it on until a reply lowers it. Replies are dispatched on their ResponseInfo: none or
     * END_OF_STREAM ends processing, RID_CONTAINER triggers handleLostData, and any other value
     * carries one Member. Returns null only if building the callback throws.
     */
    private Callback<Member> createCallbackGet() {

        try {
            uiModule().processingProperty().set(true);

            return new Callback<>() {
                @Override
                public void onSuccess(PeerMessage message) {

                    ResponseInfo responseInfo = (ResponseInfo) message.dtoMap().get(DTOType.RESPONSE_INFO);
                    if (responseInfo == null || responseInfo.getMessage() == ResponseMessage.END_OF_STREAM.getId()) {
                        // Every UI and list change in this callback is posted with
                        // Platform.runLater so it runs on the FX application thread.
                        Platform.runLater(() -> uiModule().processingProperty().set(false));
                        return;
                    }
                    if (responseInfo.getMessage() == ResponseMessage.RID_CONTAINER.getId()) {
                        Container container = (Container) message.dtoMap().get(DTOType.CONTAINER);
                        // getOrgService() is evaluated when the runnable runs and hands this
                        // callback's service to handleLostData, so missing ids are fetched from
                        // the same host.
                        Platform.runLater(() -> handleLostData(container, getOrgService()));

                        // This log runs immediately, before the FX thread has executed
                        // handleLostData.
                        Log.d("MemberView",
                                String.format(
                                        "Received RID size=%d, target=%s",
                                        container.getDtoList().size(),
                                        message.signal().getTarget().name())
                        );
                        return;
                    }

                    // Any other reply is read as a Member stored under the signal's target type.
                    Member value = (Member) message.dtoMap().get(message.signal().getTarget());
                    Platform.runLater(() -> {
                        // Removes any entry with the same id and then appends the received copy: a
                        // list holding member a updated at 100 that receives a updated at 300 ends
                        // with only the 300 copy, now at the end.
                        getViewModel().getDataList().removeIf(dto -> id(dto).equals(id(value)));
                        getViewModel().getDataList().add(value);
                        // Only a DONE item lowers the processing flag; earlier items in the stream
                        // leave it on.
                        if (responseInfo.getMessage() == ResponseMessage.DONE.getId()) {
                            uiModule().processingProperty().set(false);
                        }
                    });
                }

                @Override
                public void onError(String message) {
                    // Shows the loading error in an alert owned by getOwner(), on the FX thread.
                    Platform.runLater(
                            () -> AlertUtil.alertErrorOnLoadingData(message, getOwner()));
                }
            };

        } catch (Exception e) {
            // On failure the stack trace is printed and null is returned; callers check for null
            // and send nothing.
            e.printStackTrace();
        }
        return null;
    }
}
