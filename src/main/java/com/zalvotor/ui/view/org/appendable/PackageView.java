/*
 * Connects the packaging form and table to PackageVM. The two numeric text fields and the unit
 * combo box are bound both ways to view-model properties, and the table selection feeds the view
 * model's selected item. Bindings over those properties enable or disable the toolbar buttons.
 * initialize builds the table before it calls viewModel.initializeData, and resetForm clears the
 * table selection before it clears the form.
 */
package com.zalvotor.ui.view.org.appendable;

import com.zalvotor.model.dto.org.appendable.Packaging;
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
 * Packagings of a bundle: the package unit value in a measurement unit and how many bundle units
 * one package unit holds.
 */
public class PackageView extends AppendableView<Packaging> implements FxmlView<PackageVM> {
    @FXML private ToolBar toolBar;
    @FXML private TextField packageUnitValue;
    @FXML private TextField bundleUnitsInPackageUnit;
    @FXML private ComboBox<MeasurementUnit> measurementUnit;
    @FXML private TableView<Packaging> appendableTable;

    @InjectViewModel
    private PackageVM viewModel;

    @FXML
    public void initialize() {
        initToolBar(toolBar);

        // The text is shown through SafeDoubleStringConverter and written back as a Double, so the
        // create rule below checks the converted property rather than the raw text.
        packageUnitValue.textProperty().bindBidirectional(viewModel.packageUnitValueProperty(), new SafeDoubleStringConverter());
        bundleUnitsInPackageUnit.textProperty().bindBidirectional(viewModel.bundleUnitsInPackageUnitProperty(), new SafeDoubleStringConverter());
        // With bindBidirectional the view-model property first takes the combo box's current
        // value, and after that each side follows the other.
        viewModel.selectedMeasurementUnitProperty().bindBidirectional(measurementUnit.valueProperty());
        // The combo box shows the view model's unit list itself, so changes to that list appear
        // without another setItems call.
        measurementUnit.setItems(viewModel.getUnitList());
        measurementUnit.setConverter(new MeasurementUnitStringConverter());

        // This is a one-way bind: selectedListItem follows the table, and setting it anywhere else
        // fails while the binding holds.
        viewModel.selectedListItemProperty().bind(appendableTable.getSelectionModel().selectedItemProperty());

        // Creating needs a bundle, a unit and both values, which the package arithmetic uses.
        createButton().disableProperty().bind(viewModel.selectedBundleProperty().isNull()
                .or(viewModel.selectedMeasurementUnitProperty().isNull())
                .or(viewModel.packageUnitValueProperty().isNull())
                .or(viewModel.bundleUnitsInPackageUnitProperty().isNull()));
        // Update and delete act on the selected row, so both stay disabled while no row is
        // selected.
        updateButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());
        deleteButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());

        // The columns and items are set up before the view model's data setup runs.
        initTable();
        viewModel.initializeData();
    }

    @SuppressWarnings("Duplicates")
    private void initTable() {
        String packageUnitValue = MvvmFX.i18n("PackageView.packageUnitValue");
        TableColumn<Packaging, Double> packageUnitValueColumn = new TableColumn<>(packageUnitValue);
        packageUnitValueColumn.setMinWidth(120);
        // PropertyValueFactory finds the value by reflection, through a property method or getter
        // on Packaging named after packageUnitValue; renaming that member leaves the column blank
        // without a compile error.
        packageUnitValueColumn.setCellValueFactory(new PropertyValueFactory<>("packageUnitValue"));

        String measurementUnit = MvvmFX.i18n("PackageView.measurementUnit");
        TableColumn<Packaging, String> measurementUnitColumn = new TableColumn<>(measurementUnit);
        measurementUnitColumn.setMinWidth(90);
        // Shows the unit name; a missing id or unknown unit leaves the cell empty.
        measurementUnitColumn.setCellValueFactory(param -> {
            if (param.getValue() != null) {
                // The row stores only the unit id, so the name is looked up through the view model
                // for each cell.
                MeasurementUnit unit = viewModel.getMeasurementUnit(param.getValue().getMeasurementUnitId());
                if (unit != null) {
                    return new ReadOnlyObjectWrapper<>(unit.getName());
                }
            }
            return null;
        });

        String bundleUnitsInPackageUnit = MvvmFX.i18n("PackageView.bundleUnitsInPackageUnit");
        TableColumn<Packaging, Double> bundleUnitsInPackageUnitColumn = new TableColumn<>(bundleUnitsInPackageUnit);
        bundleUnitsInPackageUnitColumn.setMinWidth(150);
        bundleUnitsInPackageUnitColumn.setCellValueFactory(new PropertyValueFactory<>("bundleUnitsInPackageUnit"));

        String bundleUnitsPerPackage = MvvmFX.i18n("PackageView.bundleUnitsPerPackage");
        TableColumn<Packaging, Double> bundleUnitsPerPackageColumn = new TableColumn<>(bundleUnitsPerPackage);
        bundleUnitsPerPackageColumn.setMinWidth(120);
        // This column reads bundleUnitsPerPackage from Packaging, a value that no field of this
        // form sets.
        bundleUnitsPerPackageColumn.setCellValueFactory(new PropertyValueFactory<>("bundleUnitsPerPackage"));

        // Columns appear in the order they are added: package value, unit, bundle units in package
        // unit, bundle units per package.
        appendableTable.getColumns().add(packageUnitValueColumn);
        appendableTable.getColumns().add(measurementUnitColumn);
        appendableTable.getColumns().add(bundleUnitsInPackageUnitColumn);
        appendableTable.getColumns().add(bundleUnitsPerPackageColumn);

        // The table shows the view model's data list directly, so added, changed or removed
        // packagings appear without a table refresh.
        appendableTable.setItems(viewModel.getDataList());
    }

    @Override
    public DTOListVM<Packaging> getViewModel() {
        return viewModel;
    }

    @Override
    public void resetForm() {
        // Clearing the selection first sets selectedListItem to null through the binding, and then
        // clearFormData empties the form.
        appendableTable.getSelectionModel().clearSelection();
        viewModel.clearFormData();
    }

    @Override
    public void bindTableViewMinWidth(ReadOnlyDoubleProperty widthProperty) {
        // From here the table's min width follows widthProperty, and setting it directly fails
        // while the binding holds.
        appendableTable.minWidthProperty().bind(widthProperty);
    }
}
