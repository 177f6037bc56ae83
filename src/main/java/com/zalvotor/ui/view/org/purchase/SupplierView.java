/*
 * Lists suppliers with three amount columns computed from payment statuses cached in the view
 * model, plus a name form for create, update and delete. initialize wires the bindings, preloads
 * the detail view and builds the columns. refresh reloads the suppliers through the DTOListView
 * default and then requests payment statuses. The callback stores those statuses in the map on the
 * FX thread, redraws the table and notifies the optional listener. A double click swaps the main
 * view to the preloaded detail view, so setMainView and setOwnRootView must be called before any
 * navigation.
 */
package com.zalvotor.ui.view.org.purchase;

import com.zalvotor.model.dto.Container;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.GetRequest;
import com.zalvotor.model.dto.ResponseInfo;
import com.zalvotor.model.dto.ResponseMessage;
import com.zalvotor.model.dto.org.cashflow.PaymentStatus;
import com.zalvotor.model.dto.org.purchase.Supplier;
import com.zalvotor.network.PeerMessage;
import com.zalvotor.ui.util.AlertUtil;
import com.zalvotor.ui.util.Callback;
import com.zalvotor.ui.util.CurrencyTableCell;
import com.zalvotor.ui.util.MvvmFX;
import com.zalvotor.ui.view.DTOListView;
import com.zalvotor.ui.view.MainView;
import com.zalvotor.ui.view.MasterDetailView;
import com.zalvotor.ui.view.ToolBarView;
import com.zalvotor.ui.view.ViewListener;

import de.saxsys.mvvmfx.FluentViewLoader;
import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;
import de.saxsys.mvvmfx.ViewTuple;

import java.math.BigDecimal;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseButton;

/**
 * Supplier list with what each was paid and is owed. A double click opens the supplier's
 * deliveries; the back button there returns to this view.
 */
public class SupplierView extends ToolBarView implements FxmlView<SupplierVM>, DTOListView<Supplier>, MasterDetailView {

    /**
     * Set through setMainView and used both for opening details and for coming back, so it must be
     * set before any double click or back press.
     */
    private MainView mainView;
    /**
     * The node shown again when the detail view's back button is pressed.
     */
    private Parent ownRootView;
    /**
     * Loaded once in initialize and reused for every supplier that is opened.
     */
    private ViewTuple<SupplierDetailView, SupplierDetailVM> detailView;
    /**
     * Optional; it is notified after each batch of statuses is stored.
     */
    private ViewListener viewListener;

    @FXML
    private ToolBar toolBar;

    @FXML
    private TextField name;

    @FXML
    private TableView<Supplier> itemTable;

    @InjectViewModel
    private SupplierVM viewModel;

    @FXML
    public void initialize() {
        initToolBar(toolBar);
        // Because the binding is two-way, typing updates the view model, and selecting a row fills
        // the field through the view model's listener.
        name.textProperty().bindBidirectional(viewModel.nameProperty());
        // While bound, the view model's selection follows the table and cannot be set directly.
        viewModel.selectedListItemProperty().bind(itemTable.getSelectionModel().selectedItemProperty());
        // A null name and an empty name both count as empty, so create needs at least one
        // character; update and delete need a selected row.
        createButton().disableProperty().bind(viewModel.nameProperty().isEmpty());
        updateButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());
        deleteButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());
        initDetailView();
        initTable();
        viewModel.initializeData();
    }

    private void initDetailView() {
        detailView = FluentViewLoader.fxmlView(SupplierDetailView.class).load();
        detailView.getCodeBehind().backButton().setOnAction(actionEvent -> {
            // The detail's supplier is cleared before going back, so the next set, even to the
            // same supplier, still fires its change listeners.
            detailView.getViewModel().selectedSupplierProperty().set(null);
            mainView.showView(ownRootView);
        });
        itemTable.setOnMouseClicked(event -> {
            // Only a primary-button double click opens details, and nothing opens when no row is
            // selected.
            if (event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 2) {
                Supplier supplier = itemTable.getSelectionModel().getSelectedItem();
                if (supplier != null) {
                    showDetailView(supplier);
                }
            }
        });
    }

    private void showDetailView(Supplier supplier) {
        mainView.showView(detailView.getView());
        // A supplier without a loaded status gets zero for both amounts here, while the table
        // leaves its cells empty.
        PaymentStatus status = viewModel.getPaymentStatusMap().get(supplier.getId());
        detailView.getViewModel().totalAmountProperty().set(status != null ? status.getPayableAmount() : BigDecimal.ZERO);
        detailView.getViewModel().paidAmountProperty().set(status != null ? status.getPaidAmount() : BigDecimal.ZERO);
        // The supplier is set last, so listeners on it already see the new amounts.
        detailView.getViewModel().selectedSupplierProperty().set(supplier);
    }

    private void initTable() {
        TableColumn<Supplier, String> nameColumn = new TableColumn<>(MvvmFX.i18n("SupplierView.name"));
        nameColumn.setMinWidth(210);
        nameColumn.setCellValueFactory(new PropertyValueFactory<>("name"));
        itemTable.getColumns().add(nameColumn);
        itemTable.getColumns().add(amountColumn("SupplierView.totalAmount", PaymentStatus::getPayableAmount));
        // The difference column below works like this: paid 300 against payable 500 gives -200,
        // meaning 200 still owed.
        itemTable.getColumns().add(amountColumn("SupplierView.paidAmount", PaymentStatus::getPaidAmount));
        // Paid minus payable: a negative value is still owed to the supplier.
        itemTable.getColumns().add(amountColumn("SupplierView.difference",
                status -> status.getPaidAmount().subtract(status.getPayableAmount())));
        // The table shows the organisation's observable supplier list itself, so changes to that
        // list appear without resetting the items.
        itemTable.setItems(viewModel.getDataList());
    }

    /** Amount cells stay empty until the supplier's payment status has been loaded. */
    private TableColumn<Supplier, BigDecimal> amountColumn(String key, Function<PaymentStatus, BigDecimal> amount) {
        TableColumn<Supplier, BigDecimal> column = new TableColumn<>(MvvmFX.i18n(key));
        column.setMinWidth(180);
        column.setCellValueFactory(param -> {
            // The row's supplier id is looked up, matching the owner id under which the callback
            // stores each status.
            PaymentStatus status = param.getValue() != null ? viewModel.getPaymentStatusMap().get(param.getValue().getId()) : null;
            return status != null ? new ReadOnlyObjectWrapper<>(amount.apply(status)) : null;
        });
        column.setCellFactory(c -> new CurrencyTableCell<>());
        return column;
    }

    private void getPaymentStatus(GetRequest request) {
        try {
            // The flag goes on before the request and goes off only on a final response.
            uiModule().processingProperty().set(true);
            Callback<PaymentStatus> callback = new Callback<>() {
                @Override
                public void onSuccess(PeerMessage message) {
                    ResponseInfo responseInfo = (ResponseInfo) message.dtoMap().get(DTOType.RESPONSE_INFO);
                    Container container = (Container) message.dtoMap().get(DTOType.CONTAINER);
                    // The map and table changes happen inside runLater, on the FX application
                    // thread.
                    Platform.runLater(() -> {
                        if (container != null) {
                            container.getDtoList().forEach(dto -> {
                                if (dto instanceof PaymentStatus status) {
                                    // A later status for the same owner replaces the earlier one.
                                    viewModel.getPaymentStatusMap().put(status.getOwnerId(), status);
                                }
                            });
                            // Cell values come from the map, not from the rows, so the table must
                            // be redrawn to show new amounts.
                            itemTable.refresh();
                            if (viewListener != null) viewListener.onEvent();
                        }
                        // A message without response info counts as final, like DONE or
                        // END_OF_STREAM; any other message keeps the flag on.
                        if (responseInfo == null || responseInfo.getMessage() == ResponseMessage.DONE.getId()
                                || responseInfo.getMessage() == ResponseMessage.END_OF_STREAM.getId()) {
                            uiModule().processingProperty().set(false);
                        }
                    });
                }

                @Override
                public void onError(String message) {
                    Platform.runLater(() -> AlertUtil.alertErrorOnLoadingData(message, getOwner()));
                }
            };
            setOrgService(callback);
            viewModel.getPaymentStatus(callback, request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public SupplierVM getViewModel() {
        return viewModel;
    }

    @Override
    public void resetForm() {
        // With the selection cleared, the bound selected item becomes null, which disables update
        // and delete; the name is cleared separately because the listener ignores null.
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

    /** Refreshes the suppliers, then their payment statuses. */
    @Override
    public void refresh() {
        DTOListView.super.refresh();
        // The status request is typed SUPPLIER and uses getQueryLimit(); it is sent after the
        // supplier refresh has been started.
        getPaymentStatus(new GetRequest(0L, getQueryLimit(), null, DTOType.SUPPLIER));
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
    public void setMainView(MainView mainView) {
        this.mainView = mainView;
    }

    @Override
    public void setOwnRootView(Parent ownRootView) {
        this.ownRootView = ownRootView;
    }

    public void setViewListener(ViewListener viewListener) {
        this.viewListener = viewListener;
    }
}
