/*
 * Binds the weight text field and unit combo box to WeightVM, mirrors the table selection into the
 * view model, and builds a two-column table over the view model's data list. Update and delete
 * follow the selection. initializeData runs last, after the selection binding and table are in
 * place.
 */
package com.zalvotor.ui.view.org.appendable;

import com.zalvotor.model.dto.org.appendable.Weight;
import com.zalvotor.model.dto.parameter.MeasurementUnit;
import com.zalvotor.ui.util.converter.MeasurementUnitStringConverter;
import com.zalvotor.ui.util.converter.SafeDoubleStringConverter;
import com.zalvotor.ui.view.DTOListVM;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;
import com.zalvotor.ui.util.MvvmFX;

import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.control.cell.PropertyValueFactory;

/**
 * Weights of a bundle, each in one measurement unit.
 */
public class WeightView extends AppendableView<Weight> implements FxmlView<WeightVM> {
    @FXML private ToolBar toolBar;
    @FXML private TextField weight;
    @FXML private ComboBox<MeasurementUnit> measurementUnit;
    @FXML private TableView<Weight> appendableTable;

    @InjectViewModel
    private WeightVM viewModel;

    @FXML
    public void initialize() {
        initToolBar(toolBar);

        // Text and weight stay in sync both ways, so a row copied in by the selection listener
        // shows up in the field.
        weight.textProperty().bindBidirectional(viewModel.weightProperty(), new SafeDoubleStringConverter());
        viewModel.selectedMeasurementUnitProperty().bindBidirectional(measurementUnit.valueProperty());
        measurementUnit.setItems(viewModel.getUnitList());
        measurementUnit.setConverter(new MeasurementUnitStringConverter());

        // The binding is one-way: the table's selection drives the view model, whose listener then
        // fills the form.
        viewModel.selectedListItemProperty().bind(appendableTable.getSelectionModel().selectedItemProperty());

        // Creating needs a bundle, a weight and its unit, all of which create reads.
        createButton().disableProperty().bind(viewModel.selectedBundleProperty().isNull()
                .or(viewModel.weightProperty().isNull())
                .or(viewModel.selectedMeasurementUnitProperty().isNull()));
        updateButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());
        deleteButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());

        initTable();
        viewModel.initializeData();
    }

    @SuppressWarnings("Duplicates")
    private void initTable() {
        // These locals hold the column headers and shadow the weight and measurementUnit fields
        // within this method.
        String weight = MvvmFX.i18n("WeightView.weight");
        TableColumn<Weight, Double> weightColumn = new TableColumn<>(weight);
        weightColumn.setMinWidth(90);
        // PropertyValueFactory looks up a weight property or getter on each Weight by reflection,
        // so renaming that accessor empties the column.
        weightColumn.setCellValueFactory(new PropertyValueFactory<>("weight"));

        String measurementUnit = MvvmFX.i18n("WeightView.measurementUnit");
        TableColumn<Weight, String> measurementUnitColumn = new TableColumn<>(measurementUnit);
        measurementUnitColumn.setMinWidth(90);
        // Shows the unit name; a missing id or unknown unit leaves the cell empty.
        measurementUnitColumn.setCellValueFactory(param -> {
            if (param.getValue() != null) {
                MeasurementUnit unit = viewModel.getMeasurementUnit(param.getValue().getMeasurementUnitId());
                if (unit != null) {
                    return new ReadOnlyObjectWrapper<>(unit.getName());
                }
            }
            return null;
        });

        appendableTable.getColumns().add(weightColumn);
        appendableTable.getColumns().add(measurementUnitColumn);

        // The table shows the view model's data list directly, so rows added to or removed from
        // that list appear without further calls.
        appendableTable.setItems(viewModel.getDataList());
    }

    @Override
    public DTOListVM<Weight> getViewModel() {
        return viewModel;
    }

    @Override
    public void resetForm() {
        // Clearing the selection first leaves the form untouched, since the listener ignores null.
        // clearFormData then empties the weight while the unit stays chosen.
        appendableTable.getSelectionModel().clearSelection();
        viewModel.clearFormData();
    }

    @Override
    public void bindTableViewMinWidth(ReadOnlyDoubleProperty widthProperty) {
        // The table's minimum width follows the given width for as long as the binding lasts.
        appendableTable.minWidthProperty().bind(widthProperty);
    }
}
