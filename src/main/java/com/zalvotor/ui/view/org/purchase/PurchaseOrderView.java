/*
 * Lays out the purchase order screen and wires its controls to PurchaseOrderVM. initialize binds
 * the tool bar buttons, form fields and table selection to the view model's properties, then calls
 * initializeData. After that it builds the table columns over a sorted view of the model's
 * filtered order list. The tool bar actions delegate to create, update, delete and refresh methods
 * from its supertypes.
 */
package com.zalvotor.ui.view.org.purchase;

import com.zalvotor.core.util.TimeUtil;
import com.zalvotor.model.dto.org.purchase.PurchaseOrder;
import com.zalvotor.model.dto.org.purchase.Supplier;
import com.zalvotor.ui.util.converter.EnumStringConverter;
import com.zalvotor.ui.util.converter.SupplierStringConverter;
import com.zalvotor.ui.view.DTOListView;
import com.zalvotor.ui.view.ToolBarView;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;
import com.zalvotor.ui.util.MvvmFX;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.transformation.SortedList;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.VBox;

public class PurchaseOrderView extends ToolBarView implements FxmlView<PurchaseOrderVM>, DTOListView<PurchaseOrder> {

    @FXML
    private ToolBar toolBar;
    @FXML
    private ComboBox<PurchaseOrder.OrderStatus> status;
    @FXML
    private ComboBox<Supplier> supplier;
    @FXML
    private TextField invoiceNumber;
    @FXML
    private TableView<PurchaseOrder> orderTable;
    @FXML
    private VBox detailBox;

    @InjectViewModel
    private PurchaseOrderVM viewModel;

    @FXML
    public void initialize() {
        initToolBar(toolBar);
        // Create needs both a status and a supplier, matching what the view model's create reads.
        createButton().disableProperty().bind(
                viewModel.selectedStatusProperty().isNull().or(
                viewModel.selectedSupplierProperty().isNull()));
        // Update and delete act on the selected table row, so they stay disabled until one is
        // selected.
        updateButton().disableProperty().bind(viewModel.selectedPurchaseOrderProperty().isNull());
        deleteButton().disableProperty().bind(viewModel.selectedPurchaseOrderProperty().isNull());
        backButton().setVisible(true);

        invoiceNumber.textProperty().bindBidirectional(viewModel.invoiceNumberProperty());
        // Bidirectional, so a status copied from a selected order shows in the combo box, and a
        // user's pick flows back for update or create.
        viewModel.selectedStatusProperty().bindBidirectional(status.valueProperty());
        status.setItems(viewModel.getOrderStatusList());
        status.setConverter(new EnumStringConverter<>(PurchaseOrder.OrderStatus.class));
        viewModel.selectedSupplierProperty().bindBidirectional(supplier.valueProperty());
        // The supplier choices come directly from the organization's supplier list, so changes to
        // that list show up without rebuilding the box.
        supplier.setItems(viewModel.org().getSupplierList());
        supplier.setConverter(new SupplierStringConverter());
        // One-way binding: the view model can read the selection but cannot set it, and clearing
        // the table selection sets it to null.
        viewModel.selectedPurchaseOrderProperty().bind(orderTable.getSelectionModel().selectedItemProperty());

        // Managed follows visible, so a hidden tool bar also gives up its layout space; read-only
        // mode hides both the tool bar and the detail box.
        toolBar.managedProperty().bind(toolBar.visibleProperty());
        toolBar.visibleProperty().bind(viewModel.readOnlyProperty().not());
        detailBox.managedProperty().bind(detailBox.visibleProperty());
        detailBox.visibleProperty().bind(viewModel.readOnlyProperty().not());

        // Runs after the bindings above, so the selection listener it adds sees table selections
        // from the start.
        viewModel.initializeData();

        initTable();
    }

    private void initTable() {
        TableColumn<PurchaseOrder, String> createdAtColumn = new TableColumn<>(MvvmFX.i18n("DTOWithId.createdAt"));
        createdAtColumn.setMinWidth(150);
        // Formats the creation time as text; a null row value yields null, which leaves the cell
        // blank.
        createdAtColumn.setCellValueFactory(param -> {
            if (param.getValue() != null) {
                return new ReadOnlyObjectWrapper<>(TimeUtil.dateTime(param.getValue().getCreatedAt()));
            } else {
                return null;
            }
        });

        TableColumn<PurchaseOrder, PurchaseOrder.OrderStatus> statusColumn = new TableColumn<>(MvvmFX.i18n("PurchaseOrderView.status"));
        statusColumn.setMinWidth(150);
        // PropertyValueFactory finds the column value by name, through a statusProperty or
        // getStatus method on the order.
        statusColumn.setCellValueFactory(new PropertyValueFactory<>("status"));

        TableColumn<PurchaseOrder, Integer> orderNumberColumn = new TableColumn<>(MvvmFX.i18n("PurchaseOrderView.orderNumber"));
        orderNumberColumn.setMinWidth(150);
        orderNumberColumn.setCellValueFactory(new PropertyValueFactory<>("orderNumber"));

        orderTable.getColumns().add(createdAtColumn);
        orderTable.getColumns().add(statusColumn);
        orderTable.getColumns().add(orderNumberColumn);

        // Items pass from the organization list through the view model's filter and then through
        // this sort, so filtering and column sorting combine.
        SortedList<PurchaseOrder> sortedList = new SortedList<>(viewModel.getFilterablePurchaseOrderList());

        orderTable.setItems(sortedList);
        // Bind the SortedList comparator to the TableView comparator.
        sortedList.comparatorProperty().bind(orderTable.comparatorProperty());
    }

    @Override
    public PurchaseOrderVM getViewModel() {
        return viewModel;
    }

    @Override
    public void resetForm() {
        // Clearing the selection sets the selected order to null, and its listener ignores null,
        // so status and supplier remain and only the invoice number is reset next.
        orderTable.getSelectionModel().clearSelection();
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
        // Forces the cells to re-read their values, so changes made to orders in place, such as a
        // status set on update, are drawn.
        orderTable.refresh();
    }

    @Override
    public void onActionDelete() {
        delete();
    }
}
