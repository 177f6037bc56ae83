/*
 * Shows customers in a table with name, agent and three money columns, plus a form and toolbar for
 * create, update, reset, refresh and delete, and a detail screen opened by double-click.
 * initialize wires the form to CustomerVM through bindings, builds the detail view and the table,
 * then lets the view model register its selection listener. Refresh reloads the list and streams
 * PaymentStatus records into the view model's map, keyed by customer id. The money columns and the
 * detail screen read that map, so the table is refreshed after each batch. mainView and
 * ownRootView must be set before the detail screen is opened or closed.
 */
package com.zalvotor.ui.view.org.sales;

import com.zalvotor.model.dto.Container;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.GetRequest;
import com.zalvotor.model.dto.ResponseInfo;
import com.zalvotor.model.dto.ResponseMessage;
import com.zalvotor.model.dto.org.Member;
import com.zalvotor.model.dto.org.cashflow.PaymentStatus;
import com.zalvotor.model.dto.org.sales.Customer;
import com.zalvotor.network.PeerMessage;
import com.zalvotor.ui.util.AlertUtil;
import com.zalvotor.ui.util.Callback;
import com.zalvotor.ui.util.CurrencyTableCell;
import com.zalvotor.ui.util.converter.MemberStringConverter;
import com.zalvotor.ui.view.DTOListView;
import com.zalvotor.ui.view.MainView;
import com.zalvotor.ui.view.MasterDetailView;
import com.zalvotor.ui.view.ToolBarView;
import com.zalvotor.ui.view.ViewListener;

import de.saxsys.mvvmfx.FluentViewLoader;
import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;
import com.zalvotor.ui.util.MvvmFX;
import de.saxsys.mvvmfx.ViewTuple;

import java.math.BigDecimal;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseButton;

public class CustomerView extends ToolBarView implements FxmlView<CustomerVM>, DTOListView<Customer>,
        MasterDetailView {


    private MainView mainView;
    private Parent ownRootView;
    private ViewTuple<CustomerDetailView, CustomerDetailVM> detailView;
    private ViewListener viewListener;


    @FXML
    private ToolBar toolBar;

    @FXML
    private TextField name;

    @FXML
    private ComboBox<Member> ccAgent;

    @FXML
    private TableView<Customer> itemTable;

    @InjectViewModel
    private CustomerVM viewModel;


    @FXML
    public void initialize() {
        initToolBar(toolBar);
        name.textProperty().bindBidirectional(viewModel.nameProperty());
        // One-way binding: the view model's selection always mirrors the table. Setting it
        // directly throws while it is bound, so selection changes must go through the table.
        viewModel.selectedListItemProperty().bind(itemTable.getSelectionModel().selectedItemProperty());
        // isEmpty treats a null name as empty, so after clearFormData sets null the create button
        // is disabled again.
        createButton().disableProperty().bind(viewModel.nameProperty().isEmpty());
        updateButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());
        deleteButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());
        // Bidirectional binding in which the view model property first takes the combo's current
        // value. The combo then lists the organization's filterable members.
        viewModel.ccAgentProperty().bindBidirectional(ccAgent.valueProperty());
        ccAgent.setItems(viewModel.org().getFilterableMemberList());
        ccAgent.setConverter(new MemberStringConverter());
        initDetailView();
        initTable();
        viewModel.initializeData();
    }


    private void initDetailView() {
        // The detail view is loaded once and reused for every customer that is opened.
        detailView = FluentViewLoader.fxmlView(CustomerDetailView.class).load();
        detailView.getCodeBehind().backButton().setOnAction(actionEvent -> {
            // Clearing the detail selection before switching back means no earlier customer is
            // still shown the next time the screen opens.
            detailView.getViewModel().selectedCustomerProperty().set(null);
            mainView.showView(ownRootView);
        });
        itemTable.setOnMouseClicked(event -> {
            // Only a primary-button double click opens details; single clicks just change the
            // selection.
            if (event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 2) {
                Customer customer = itemTable.getSelectionModel().selectedItemProperty().get();
                if (customer != null) {
                    showDetailView(customer);
                }
            }
        });
    }

    private void showDetailView(Customer customer) {
        // Shows the detail screen, then fills it. Missing payment data shows zero amounts there,
        // while the table leaves those cells empty.
        mainView.showView(detailView.getView());
        detailView.getViewModel().selectedCustomerProperty().set(customer);

        PaymentStatus status = viewModel.getPaymentStatusMap().get(customer.getId());
        if (status != null) {
            detailView.getViewModel().totalAmountProperty().set(status.getPayableAmount());
            detailView.getViewModel().paidAmountProperty().set(status.getPaidAmount());
        } else {
            detailView.getViewModel().totalAmountProperty().set(BigDecimal.ZERO);
            detailView.getViewModel().paidAmountProperty().set(BigDecimal.ZERO);
        }
    }


    private void initTable() {
        String name = MvvmFX.i18n("CustomerView.name");
        TableColumn<Customer, String> nameColumn = new TableColumn<>(name);
        nameColumn.setMinWidth(210);
        nameColumn.setCellValueFactory(new PropertyValueFactory<>("name"));

        String ccAgent = MvvmFX.i18n("CustomerView.ccAgent");
        TableColumn<Customer, String> ccAgentColumn = new TableColumn<>(ccAgent);
        ccAgentColumn.setMinWidth(180);
        // The agent name is looked up live from the member id. A null cell value renders an empty
        // cell, which covers customers with no agent or with an id the lookup does not find.
        ccAgentColumn.setCellValueFactory(param -> {
            if (param.getValue() != null && param.getValue().getCcAgentId() != null) {
                Member member = viewModel.org().getFilteredMember(param.getValue().getCcAgentId());
                if (member != null) {
                    return new ReadOnlyObjectWrapper<>(member.toString());
                }
            }
            return null;
        });


        String totalAmount = MvvmFX.i18n("CustomerView.totalAmount");
        TableColumn<Customer, BigDecimal> totalAmountColumn = new TableColumn<>(totalAmount);
        totalAmountColumn.setMinWidth(180);
        // All three money columns read the same map entry. Without an entry for the customer id
        // they stay blank until a refresh loads one.
        totalAmountColumn.setCellValueFactory(param -> {
            if (param.getValue() != null) {
                PaymentStatus status = viewModel.getPaymentStatusMap().get(param.getValue().getId());
                if (status != null) {
                    return new ReadOnlyObjectWrapper<>(status.getPayableAmount());
                }
            }
            return null;
        });
        totalAmountColumn.setCellFactory(column -> new CurrencyTableCell<>());

        String paidAmount = MvvmFX.i18n("CustomerView.paidAmount");
        TableColumn<Customer, BigDecimal> paidAmountColumn = new TableColumn<>(paidAmount);
        paidAmountColumn.setMinWidth(180);
        paidAmountColumn.setCellValueFactory(param -> {
            if (param.getValue() != null) {
                PaymentStatus status = viewModel.getPaymentStatusMap().get(param.getValue().getId());
                if (status != null) {
                    return new ReadOnlyObjectWrapper<>(status.getPaidAmount());
                }
            }
            return null;
        });
        paidAmountColumn.setCellFactory(column -> new CurrencyTableCell<>());

        String difference = MvvmFX.i18n("CustomerView.difference");
        TableColumn<Customer, BigDecimal> differenceColumn = new TableColumn<>(difference);
        differenceColumn.setMinWidth(180);
        differenceColumn.setCellValueFactory(param -> {
            if (param.getValue() != null) {
                PaymentStatus status = viewModel.getPaymentStatusMap().get(param.getValue().getId());
                if (status != null) {
                    // Positive when overpaid and negative when owed: paid 40 and payable 100 gives
                    // -60.
                    return new ReadOnlyObjectWrapper<>(status.getPaidAmount().subtract(status.getPayableAmount()));
                }
            }
            return null;
        });
        differenceColumn.setCellFactory(column -> new CurrencyTableCell<>());


        itemTable.getColumns().add(nameColumn);
        itemTable.getColumns().add(ccAgentColumn);
        itemTable.getColumns().add(totalAmountColumn);
        itemTable.getColumns().add(paidAmountColumn);
        itemTable.getColumns().add(differenceColumn);
        // The table shows the organization's customer list directly, so list changes appear
        // without further wiring.
        itemTable.setItems(viewModel.getDataList());

    }


    /**
     * Requests payment statuses and handles the replies as they stream in. The processing flag is
     * raised at once and lowered by a reply carrying DONE, a reply carrying END_OF_STREAM, or a
     * reply with no ResponseInfo.
     */
    private void getPaymentStatus(GetRequest request) {
        try {
            uiModule().processingProperty().set(true);
            Callback<PaymentStatus> callback = new Callback<>() {
                @Override
                public void onSuccess(PeerMessage message) {
                    ResponseInfo responseInfo = (ResponseInfo) message.dtoMap().get(DTOType.RESPONSE_INFO);
                    if (responseInfo == null || responseInfo.getMessage() == ResponseMessage.END_OF_STREAM.getId()) {
                        Platform.runLater(() -> uiModule().processingProperty().set(false));
                    } else {
                        Container container = (Container) message.dtoMap().get(DTOType.CONTAINER);

                        // Map and table updates run on the FX thread through runLater.
                        // responseInfo is non-null in this branch, so the DONE check cannot fail
                        // on null.
                        Platform.runLater(() -> {
                            if (container != null) {
                                container.getDtoList().forEach(dto -> {
                                    if (dto instanceof PaymentStatus status) {
                                        // A later status for the same owner id replaces the
                                        // earlier one.
                                        getViewModel().getPaymentStatusMap().put(
                                                status.getOwnerId(), status);
                                    }
                                });
                                // Because the map is not observable, refresh forces the money
                                // columns to recompute. The listener then hears about the new
                                // batch.
                                itemTable.refresh();
                                if (viewListener != null) viewListener.onEvent();
                            }
                            if (responseInfo.getMessage() == ResponseMessage.DONE.getId()) {
                                uiModule().processingProperty().set(false);
                            }
                        });
                    }
                }

                @Override
                public void onError(String message) {
                    // Errors show an alert, which also clears the processing flag.
                    Platform.runLater(
                            () -> AlertUtil.alertErrorOnLoadingData(message, getOwner()));
                }
            };
            setOrgService(callback);
            viewModel.getPaymentStatus(callback, request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public CustomerVM getViewModel() {
        return viewModel;
    }

    @Override
    public void resetForm() {
        // The view model's listener ignores a null selection, so clearing the table selection
        // alone would keep the old values; clearFormData is what empties the fields.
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
        // After the customers are reloaded, payment statuses are fetched separately with a
        // CUSTOMER-typed request so the money columns fill in.
        getPaymentStatus(new GetRequest(0L, getQueryLimit(), null, DTOType.CUSTOMER));
    }

    @Override
    public void onActionDelete() {
        delete();
    }


    @Override
    public void setMainView(MainView mainView) {
        this.mainView = mainView;
    }

    @Override
    public void setOwnRootView(Parent ownRootView) {
        this.ownRootView = ownRootView;
    }

    /**
     * Optional. When set, it is notified after each received payment batch has been applied.
     */
    public void setViewListener(ViewListener viewListener) {
        this.viewListener = viewListener;
    }
}
