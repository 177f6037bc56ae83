/*
 * Manages a bundle's costs: each has a cost type, an amount, a currency and a description, and may
 * belong to a goods receipt chosen from the warehouse-in pane. initialize binds the form to
 * CostVM, switches the cost type to warehouse-in whenever a receipt is picked, and builds the
 * table over a filtered view of the data list whose predicate is rebuilt when the cost type or the
 * view model's filter changes. The receipt choices belong to another pane, so bindBundleVMMap
 * looks them up in the bundle view model's map and also listens for that pane joining later.
 * resetForm drops the table selection and the chosen receipt before clearing the form.
 */
package com.zalvotor.ui.view.org.appendable;

import com.zalvotor.core.util.TimeUtil;
import com.zalvotor.model.dto.org.Appendable;
import com.zalvotor.model.dto.org.appendable.Cost;
import com.zalvotor.model.dto.org.appendable.WarehouseIn;
import com.zalvotor.model.dto.org.warehouse.Warehouse;
import com.zalvotor.model.dto.parameter.Currency;
import com.zalvotor.ui.util.converter.BigDecimalFormattedStringConverter;
import com.zalvotor.ui.util.converter.CurrencyCodeStringConverter;
import com.zalvotor.ui.util.converter.EnumStringConverter;
import com.zalvotor.ui.util.converter.SafeDoubleStringConverter;
import com.zalvotor.ui.view.DTOListVM;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;
import com.zalvotor.ui.util.MvvmFX;

import java.math.BigDecimal;
import java.util.function.Predicate;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.FXCollections;
import javafx.collections.MapChangeListener;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.util.StringConverter;

/**
 * Costs of a bundle: fixed costs by type, or the costs of one goods receipt (warehouse in) once
 * one is chosen.
 */
public class CostView extends AppendableView<Cost> implements FxmlView<CostVM> {
    @FXML private ToolBar toolBar;
    @FXML private ComboBox<Cost.CostType> costType;
    @FXML private TextField cost;
    @FXML private ComboBox<Currency> currency;
    @FXML private ComboBox<WarehouseIn> warehouseIn;
    @FXML private TextField description;
    @FXML private TableView<Cost> appendableTable;

    @InjectViewModel
    private CostVM viewModel;

    @FXML
    public void initialize() {
        initToolBar(toolBar);

        // Every CostType constant is offered, in declaration order; the converter gives each one
        // its display text in the combo box.
        costType.setItems(FXCollections.observableArrayList(Cost.CostType.values()));
        costType.setConverter(new EnumStringConverter<>(Cost.CostType.class));
        // Bound from the combo box so it takes the view model's default type, not its own null.
        costType.valueProperty().bindBidirectional(viewModel.costTypeProperty());

        cost.textProperty().bindBidirectional(viewModel.costProperty(), new BigDecimalFormattedStringConverter());
        // Here the view model's property is the one bound, so at this moment it takes the combo
        // box's value, which is null unless the FXML set one.
        viewModel.selectedCurrencyProperty().bindBidirectional(currency.valueProperty());
        // The items come from the view model's currency list and are shown by currency code.
        currency.setItems(viewModel.getCurrencyList());
        currency.setConverter(new CurrencyCodeStringConverter());
        description.textProperty().bindBidirectional(viewModel.descriptionProperty());

        // Bound from the view model side like the currency, so the view model's receipt takes the
        // combo box's value when this runs.
        viewModel.selectedWarehouseInProperty().bindBidirectional(warehouseIn.valueProperty());
        // Both directions go through warehouseInLabel, so a label shown by toString maps back to
        // the same item in fromString.
        warehouseIn.setConverter(new StringConverter<>() {
            @Override
            public String toString(WarehouseIn whi) {
                return whi != null ? warehouseInLabel(whi) : null;
            }

            @Override
            public WarehouseIn fromString(String s) {
                // fromString compares the trimmed text with each current item's label and returns
                // the first match, or null when none matches, for example for an empty or
                // hand-typed label.
                if (s == null) return null;
                return warehouseIn.getItems().stream()
                        .filter(whi -> warehouseInLabel(whi).equals(s.trim()))
                        .findFirst().orElse(null);
            }
        });
        // A cost of a goods receipt is of the warehouse-in type.
        viewModel.selectedWarehouseInProperty().addListener((observable, oldValue, newValue) -> {
            // Only a non-null receipt sets the type: picking a receipt overwrites any type chosen
            // before, and clearing the receipt leaves the type as it is.
            if (newValue != null) viewModel.costTypeProperty().set(Cost.CostType.WAREHOUSE_IN);
        });

        // Selection flows one way from the table into the view model; clearing goes through the
        // table's selection model.
        viewModel.selectedListItemProperty().bind(appendableTable.getSelectionModel().selectedItemProperty());

        // Creating needs a bundle, a currency and a cost, all of which create reads.
        createButton().disableProperty().bind(viewModel.selectedBundleProperty().isNull()
                .or(viewModel.selectedCurrencyProperty().isNull())
                .or(viewModel.costProperty().isNull())
                .or(viewModel.costTypeProperty().isNull()));
        // Update and delete need only a selected row; the create checks above do not apply to
        // them.
        updateButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());
        deleteButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());

        initTable();
        viewModel.initializeData();
    }

    @SuppressWarnings("Duplicates")
    private void initTable() {
        String costType = MvvmFX.i18n("CostView.costType");
        // With no cell factory set, this column shows the constant's own toString text, not the
        // converter's text used in the combo box.
        TableColumn<Cost, Cost.CostType> costTypeColumn = new TableColumn<>(costType);
        costTypeColumn.setMinWidth(120);
        costTypeColumn.setCellValueFactory(new PropertyValueFactory<>("costType"));

        String cost = MvvmFX.i18n("CostView.cost");
        TableColumn<Cost, BigDecimal> costColumn = new TableColumn<>(cost);
        costColumn.setMinWidth(90);
        costColumn.setCellValueFactory(new PropertyValueFactory<>("cost"));

        String currency = MvvmFX.i18n("CostView.currency");
        TableColumn<Cost, String> currencyColumn = new TableColumn<>(currency);
        currencyColumn.setMinWidth(90);
        // The row holds only a currency id; the view model resolves it, and a missing id or an
        // unknown currency leaves the cell empty.
        currencyColumn.setCellValueFactory(param -> {
            if (param.getValue() != null && param.getValue().getCurrencyId() != null) {
                Currency c = viewModel.getCurrency(param.getValue().getCurrencyId());
                if (c != null) {
                    return new ReadOnlyObjectWrapper<>(c.getCurrencyCode());
                }
            }
            return null;
        });

        String description = MvvmFX.i18n("CostView.description");
        TableColumn<Cost, String> descriptionColumn = new TableColumn<>(description);
        descriptionColumn.setMinWidth(180);
        descriptionColumn.setCellValueFactory(new PropertyValueFactory<>("description"));

        appendableTable.getColumns().add(costTypeColumn);
        appendableTable.getColumns().add(costColumn);
        appendableTable.getColumns().add(currencyColumn);
        appendableTable.getColumns().add(descriptionColumn);

        // The view model's filter reads the cost type only when it runs, and its predicate is not
        // rebuilt when the type changes. Wrapping it in a predicate rebuilt on either change
        // refilters the rows as soon as another cost type is chosen.
        FilteredList<Cost> costList = new FilteredList<>(viewModel.getDataList());
        // The binding recomputes on a change of either dependency and returns a new wrapper
        // predicate, and FilteredList refilters whenever its predicate changes; switching the cost
        // type therefore refilters even when the view model's predicate object stays the same.
        costList.predicateProperty().bind(Bindings.createObjectBinding(() -> {
            Predicate<? super Cost> filter = viewModel.getFilterableCostList().getPredicate();
            // The view model's predicate is read when the binding recomputes, and a null one lets
            // every row through.
            return (Predicate<Cost>) item -> filter == null || filter.test(item);
        }, viewModel.getFilterableCostList().predicateProperty(), viewModel.costTypeProperty()));
        // The table shows the filtered list, so rows hidden by the filter cannot be selected,
        // while the view model's data list still holds them all.
        appendableTable.setItems(costList);
    }

    /**
     * Builds "date [warehouse] value": a missing date or unknown warehouse leaves empty text in
     * its place, and trim drops the outer spaces, so with no date the label starts at the opening
     * bracket.
     */
    private String warehouseInLabel(WarehouseIn whi) {
        Warehouse w = viewModel.org().getWarehouse(whi.getWarehouseId());
        String date = whi.getCreatedAt() != null ? TimeUtil.dateTime(whi.getCreatedAt()) : "";
        return String.format("%s [%s] %s", date, w != null ? w.getName() : "",
                new SafeDoubleStringConverter().toString(whi.getMeasurementUnitValue())).trim();
    }

    @Override
    public DTOListVM<Cost> getViewModel() {
        return viewModel;
    }

    @Override
    public void resetForm() {
        // Clearing the selection first makes the bound selected item null before the form is
        // cleared.
        appendableTable.getSelectionModel().clearSelection();
        // Leaving the chosen goods receipt brings back the costs by type.
        viewModel.selectedWarehouseInProperty().set(null);
        viewModel.clearFormData();
    }

    @Override
    public void bindTableViewMinWidth(ReadOnlyDoubleProperty widthProperty) {
        // Lets the enclosing bundle view keep this table at least as wide as the width it
        // supplies.
        appendableTable.minWidthProperty().bind(widthProperty);
    }

    @Override
    public void bindBundleVMMap() {
        // The goods receipts come from the warehouse-in pane, which may join the bundle view
        // after this one.
        viewModel.getBundleVM().getAppendableVMMap().addListener((MapChangeListener<Object, Object>) change -> {
            // Only an addition under the WAREHOUSE_IN key with a non-null value reloads the items;
            // removals leave the combo box's current items in place.
            if (change.wasAdded() && change.getValueAdded() != null
                    && change.getKey() == Appendable.Type.WAREHOUSE_IN) {
                setWarehouseInItems();
            }
        });
        // Also run once now, for the case where the warehouse-in pane joined before this one.
        setWarehouseInItems();
    }

    private void setWarehouseInItems() {
        // Any other view model type under that key, or no entry at all, leaves the combo box's
        // items unchanged.
        AppendableVM<?> vm = viewModel.getBundleVM().getAppendableVMMap().get(Appendable.Type.WAREHOUSE_IN);
        if (vm instanceof WarehouseInVM warehouseInVM) {
            // The combo box shares the warehouse-in pane's data list, so receipts that pane loads
            // show up here without copying.
            warehouseIn.setItems(warehouseInVM.getDataList());
        }
    }
}
