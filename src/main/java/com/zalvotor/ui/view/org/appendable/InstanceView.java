/*
 * Implements the form and table for instances of the selected bundle, backed by an injected
 * InstanceVM. initialize binds the search, serial number, warranty, expiration, note and
 * warehouse-out controls to view-model properties and feeds table selection into the view model.
 * It then enables buttons from that state, builds the columns and asks the view model to load
 * data. The warehouse-out combo box is filled by setWHOItems, which bindBundleVMMap calls once and
 * again each time a WAREHOUSE_OUT entry with a value is added to the bundle view model's map. Its
 * items are a filtered view over the view model's warehouse-out list, narrowed by a second search
 * field.
 */
package com.zalvotor.ui.view.org.appendable;

import com.zalvotor.core.util.TimeUtil;
import com.zalvotor.model.dto.org.appendable.Instance;
import com.zalvotor.model.dto.org.appendable.WarehouseOut;
import com.zalvotor.ui.view.DTOListVM;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;
import com.zalvotor.ui.util.MvvmFX;

import java.util.function.Predicate;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.MapChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.util.StringConverter;
import javafx.util.converter.IntegerStringConverter;

public class InstanceView extends AppendableView<Instance> implements FxmlView<InstanceVM> {
    @FXML private ToolBar toolBar;
    @FXML private TextField search;
    @FXML private TextField whoSearch;
    @FXML private TextField serialNumber;
    @FXML private TextField warrantyPeriod;
    @FXML private DatePicker expiration;
    @FXML private ComboBox<WarehouseOut> who;
    @FXML private TextArea note;
    @FXML private TableView<Instance> appendableTable;

    @InjectViewModel
    private InstanceVM viewModel;

    @FXML
    public void initialize() {
        initToolBar(toolBar);
        // One-way binding: the text field drives the view model's search text, and the view model
        // cannot write back into the field.
        viewModel.searchProperty().bind(search.textProperty());

        serialNumber.textProperty().bindBidirectional(viewModel.serialNumberProperty());
        // IntegerStringConverter turns empty or blank text into null, so clearing the field leaves
        // a null warranty period rather than zero.
        warrantyPeriod.textProperty().bindBidirectional(viewModel.warrantyPeriodProperty(), new IntegerStringConverter());
        expiration.valueProperty().bindBidirectional(viewModel.expirationProperty());
        note.textProperty().bindBidirectional(viewModel.noteProperty());
        // The view-model property is the one being bound, so it first takes the combo box's
        // current value before the two stay in sync.
        viewModel.selectedWHOProperty().bindBidirectional(who.valueProperty());

        who.setConverter(new StringConverter<>() {
            @Override
            public String toString(WarehouseOut w) {
                // A null selection shows as null text, so the editor stays empty.
                return w != null ? w.getId() : null;
            }

            @Override
            public WarehouseOut fromString(String s) {
                // Typed text is trimmed and matched by id against the current items, which are the
                // filtered list, so an entry hidden by the filter or an unknown id resolves to
                // null.
                return who.getItems().stream()
                        .filter(dto -> dto.getId().equals(s.trim()))
                        .findFirst().orElse(null);
            }
        });

        // Table selection is the only source of the selected item, so the view model cannot change
        // it directly, and clearing the selection sets it to null.
        viewModel.selectedListItemProperty().bind(appendableTable.getSelectionModel().selectedItemProperty());

        // Create needs a selected bundle and a serial number, and the string isEmpty binding
        // treats null text as empty, so a null serial number also disables it.
        createButton().disableProperty().bind(viewModel.selectedBundleProperty().isNull()
                .or(viewModel.serialNumberProperty().isEmpty()));
        updateButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());
        deleteButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());

        initTable();
        viewModel.initializeData();
    }

    @SuppressWarnings("Duplicates")
    private void initTable() {
        String serialNumber = MvvmFX.i18n("InstanceView.serialNumber");
        TableColumn<Instance, String> serialNumberColumn = new TableColumn<>(serialNumber);
        serialNumberColumn.setMinWidth(150);
        // PropertyValueFactory finds the value by reflection from the given name, so a renamed
        // accessor on Instance leaves the column blank.
        serialNumberColumn.setCellValueFactory(new PropertyValueFactory<>("serialNumber"));

        String expiration = MvvmFX.i18n("InstanceView.expiration");
        TableColumn<Instance, String> expirationColumn = new TableColumn<>(expiration);
        expirationColumn.setMinWidth(150);
        // The expiration is formatted into a String through TimeUtil.dateTime, and a null row
        // yields null, which leaves the cell empty.
        expirationColumn.setCellValueFactory(param -> {
            if (param.getValue() != null) {
                return new ReadOnlyObjectWrapper<>(
                        TimeUtil.dateTime(param.getValue().getExpiration())
                );
            }
            return null;
        });

        String whoId = MvvmFX.i18n("InstanceView.whoId");
        TableColumn<Instance, String> whoIdColumn = new TableColumn<>(whoId);
        whoIdColumn.setMinWidth(90);
        whoIdColumn.setCellValueFactory(new PropertyValueFactory<>("whoId"));

        String createdAt = MvvmFX.i18n("DTOWithId.createdAt");
        TableColumn<Instance, String> createdAtColumn = new TableColumn<>(createdAt);
        createdAtColumn.setMinWidth(150);
        createdAtColumn.setCellValueFactory(item -> {
            if (item.getValue() != null) {
                return new ReadOnlyObjectWrapper<>(
                        TimeUtil.dateTime(item.getValue().getCreatedAt())
                );
            }
            return null;
        });

        appendableTable.getColumns().add(serialNumberColumn);
        appendableTable.getColumns().add(expirationColumn);
        appendableTable.getColumns().add(whoIdColumn);
        appendableTable.getColumns().add(createdAtColumn);

        // Rows come from the view model's filterable instance list, where the sibling views use
        // getDataList.
        appendableTable.setItems(viewModel.getFilterableInstanceList());
    }

    @Override
    public DTOListVM<Instance> getViewModel() {
        return viewModel;
    }

    @Override
    public void resetForm() {
        // Clearing selection first nulls the bound selected item, which disables update and delete
        // before the form data is cleared.
        appendableTable.getSelectionModel().clearSelection();
        search.setText(null);
        // A null search text is allowed because the warehouse-out predicate checks for null before
        // reading the text.
        whoSearch.setText(null);
        viewModel.clearFormData();
    }

    @Override
    public void bindTableViewMinWidth(ReadOnlyDoubleProperty widthProperty) {
        appendableTable.minWidthProperty().bind(widthProperty);
    }

    @Override
    public void bindBundleVMMap() {
        // Only additions are handled, and only for the WAREHOUSE_OUT key with a non-null value, so
        // removals leave the combo box items as they are; the key is an enum constant, so
        // comparing with == is exact.
        viewModel.getBundleVM().getAppendableVMMap().addListener((MapChangeListener<Object, Object>) change -> {
            if (change.wasAdded()) {
                if (change.getValueAdded() != null
                        && change.getKey() == com.zalvotor.model.dto.org.Appendable.Type.WAREHOUSE_OUT) {
                    setWHOItems();
                }
            }
        });
        // The initial call covers a warehouse-out list that exists before the listener is
        // attached.
        setWHOItems();
    }

    private void setWHOItems() {
        // Shows warehouse outs only for a selected bundle, optionally narrowed to the typed sales order number
        ObjectProperty<Predicate<WarehouseOut>> searchFilter = new SimpleObjectProperty<>();
        // The binding depends on selectedBundle and the search text, so either change creates a
        // new predicate and the FilteredList re-filters. For example, with a bundle selected and
        // search "1042", only warehouse outs whose sales order number prints as exactly "1042"
        // stay, and " 1042" matches none because the text is not trimmed.
        searchFilter.bind(Bindings.createObjectBinding(() -> warehouseOut ->
                        viewModel.selectedBundle.isNotNull().get()
                                && (whoSearch.textProperty().isNull().get()
                                || whoSearch.getText().isBlank()
                                || warehouseOut.getSalesOrderNumber().toString().equals(whoSearch.getText())),
                viewModel.selectedBundle, whoSearch.textProperty()));

        ObservableList<WarehouseOut> list = viewModel.getWarehouseOutList();
        // A null list leaves the combo box items unchanged, while each non-null call wraps a new
        // FilteredList and replaces the previous items.
        if (list != null) {
            FilteredList<WarehouseOut> filteredList = new FilteredList<>(list);
            filteredList.predicateProperty().bind(searchFilter);

            who.setItems(filteredList);
        }
    }
}
