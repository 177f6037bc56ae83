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

        packageUnitValue.textProperty().bindBidirectional(viewModel.packageUnitValueProperty(), new SafeDoubleStringConverter());
        bundleUnitsInPackageUnit.textProperty().bindBidirectional(viewModel.bundleUnitsInPackageUnitProperty(), new SafeDoubleStringConverter());
        viewModel.selectedMeasurementUnitProperty().bindBidirectional(measurementUnit.valueProperty());
        measurementUnit.setItems(viewModel.getUnitList());
        measurementUnit.setConverter(new MeasurementUnitStringConverter());

        viewModel.selectedListItemProperty().bind(appendableTable.getSelectionModel().selectedItemProperty());

        // Creating needs a bundle, a unit and both values, which the package arithmetic uses.
        createButton().disableProperty().bind(viewModel.selectedBundleProperty().isNull()
                .or(viewModel.selectedMeasurementUnitProperty().isNull())
                .or(viewModel.packageUnitValueProperty().isNull())
                .or(viewModel.bundleUnitsInPackageUnitProperty().isNull()));
        updateButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());
        deleteButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());

        initTable();
        viewModel.initializeData();
    }

    @SuppressWarnings("Duplicates")
    private void initTable() {
        String packageUnitValue = MvvmFX.i18n("PackageView.packageUnitValue");
        TableColumn<Packaging, Double> col1 = new TableColumn<>(packageUnitValue);
        col1.setMinWidth(120);
        col1.setCellValueFactory(new PropertyValueFactory<>("packageUnitValue"));

        String measurementUnit = MvvmFX.i18n("PackageView.measurementUnit");
        TableColumn<Packaging, String> col2 = new TableColumn<>(measurementUnit);
        col2.setMinWidth(90);
        // Shows the unit name; a missing id or unknown unit leaves the cell empty.
        col2.setCellValueFactory(param -> {
            if (param.getValue() != null) {
                MeasurementUnit unit = viewModel.getMeasurementUnit(param.getValue().getMeasurementUnitId());
                if (unit != null) {
                    return new ReadOnlyObjectWrapper<>(unit.getName());
                }
            }
            return null;
        });

        String bundleUnitsInPackageUnit = MvvmFX.i18n("PackageView.bundleUnitsInPackageUnit");
        TableColumn<Packaging, Double> col3 = new TableColumn<>(bundleUnitsInPackageUnit);
        col3.setMinWidth(150);
        col3.setCellValueFactory(new PropertyValueFactory<>("bundleUnitsInPackageUnit"));

        String bundleUnitsPerPackage = MvvmFX.i18n("PackageView.bundleUnitsPerPackage");
        TableColumn<Packaging, Double> col4 = new TableColumn<>(bundleUnitsPerPackage);
        col4.setMinWidth(120);
        col4.setCellValueFactory(new PropertyValueFactory<>("bundleUnitsPerPackage"));

        appendableTable.getColumns().add(col1);
        appendableTable.getColumns().add(col2);
        appendableTable.getColumns().add(col3);
        appendableTable.getColumns().add(col4);

        appendableTable.setItems(viewModel.getDataList());
    }

    @Override
    public DTOListVM<Packaging> getViewModel() {
        return viewModel;
    }

    @Override
    public void resetForm() {
        appendableTable.getSelectionModel().clearSelection();
        viewModel.clearFormData();
    }

    @Override
    public void bindTableViewMinWidth(ReadOnlyDoubleProperty widthProperty) {
        appendableTable.minWidthProperty().bind(widthProperty);
    }
}
