/*
 * Records a bundle's length, width and height together with one measurement unit, through a form
 * bound to DimensionVM and a table of four columns. The three measures pass through
 * SafeDoubleStringConverter in both directions, so text that is no number reaches the view model
 * as null. Create is enabled once a bundle and a unit are set and any one of the measures is
 * present; update and delete need only a selected row. initialize wires the tool bar, the form,
 * the selection and the buttons, builds the table over the view model's data list, and then asks
 * the view model to initialize its data; resetForm clears the table selection before the form
 * data.
 */
package com.zalvotor.ui.view.org.appendable;

import com.zalvotor.model.dto.org.appendable.Dimension;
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
 * Length, width and height of a bundle in one measurement unit.
 */
public class DimensionView extends AppendableView<Dimension> implements FxmlView<DimensionVM> {
    @FXML private ToolBar toolBar;
    @FXML private TextField length;
    @FXML private TextField width;
    @FXML private TextField height;
    @FXML private ComboBox<MeasurementUnit> measurementUnit;
    @FXML private TableView<Dimension> appendableTable;

    @InjectViewModel
    private DimensionVM viewModel;

    @FXML
    public void initialize() {
        initToolBar(toolBar);

        // Text that is no number gives null instead of throwing.
        length.textProperty().bindBidirectional(viewModel.lengthProperty(), new SafeDoubleStringConverter());
        // Each field gets its own converter instance; with the bundle and unit set, typing 2.5
        // into length alone enables create, while "abc" in length with width and height empty
        // leaves it disabled.
        width.textProperty().bindBidirectional(viewModel.widthProperty(), new SafeDoubleStringConverter());
        height.textProperty().bindBidirectional(viewModel.heightProperty(), new SafeDoubleStringConverter());
        // The view model's property is the one bound here, so at this moment it takes the combo
        // box's value, which is null unless the FXML set one.
        viewModel.selectedMeasurementUnitProperty().bindBidirectional(measurementUnit.valueProperty());
        // The items come from the view model's unit list and are shown with
        // MeasurementUnitStringConverter.
        measurementUnit.setItems(viewModel.getUnitList());
        measurementUnit.setConverter(new MeasurementUnitStringConverter());

        // Selection flows one way from the table into the view model; clearing goes through the
        // table's selection model.
        viewModel.selectedListItemProperty().bind(appendableTable.getSelectionModel().selectedItemProperty());

        // Creating needs a bundle, a unit and at least one of the three measures.
        createButton().disableProperty().bind(viewModel.selectedBundleProperty().isNull()
                .or(viewModel.selectedMeasurementUnitProperty().isNull())
                .or(viewModel.lengthProperty().isNull()
                        .and(viewModel.widthProperty().isNull())
                        .and(viewModel.heightProperty().isNull())));
        // Update and delete ignore the measures and the unit; a selected row alone enables them.
        updateButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());
        deleteButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());

        initTable();
        viewModel.initializeData();
    }

    @SuppressWarnings("Duplicates")
    private void initTable() {
        String length = MvvmFX.i18n("DimensionView.length");
        // The measure columns show the Double values as they are stored, without the form's
        // converter.
        TableColumn<Dimension, Double> lengthColumn = new TableColumn<>(length);
        lengthColumn.setMinWidth(90);
        lengthColumn.setCellValueFactory(new PropertyValueFactory<>("length"));

        String width = MvvmFX.i18n("DimensionView.width");
        TableColumn<Dimension, Double> widthColumn = new TableColumn<>(width);
        widthColumn.setMinWidth(90);
        widthColumn.setCellValueFactory(new PropertyValueFactory<>("width"));

        String height = MvvmFX.i18n("DimensionView.height");
        TableColumn<Dimension, Double> heightColumn = new TableColumn<>(height);
        heightColumn.setMinWidth(90);
        heightColumn.setCellValueFactory(new PropertyValueFactory<>("height"));

        String measurementUnit = MvvmFX.i18n("DimensionView.measurementUnit");
        TableColumn<Dimension, String> measurementUnitColumn = new TableColumn<>(measurementUnit);
        measurementUnitColumn.setMinWidth(90);
        // Shows the unit name; a missing id or unknown unit leaves the cell empty.
        measurementUnitColumn.setCellValueFactory(param -> {
            if (param.getValue() != null) {
                // The row's unit id is passed to the view model as it is, and only a found unit
                // fills the cell.
                MeasurementUnit unit = viewModel.getMeasurementUnit(param.getValue().getMeasurementUnitId());
                if (unit != null) {
                    return new ReadOnlyObjectWrapper<>(unit.getName());
                }
            }
            return null;
        });

        // Columns are added in form order: length, width, height, then the unit.
        appendableTable.getColumns().add(lengthColumn);
        appendableTable.getColumns().add(widthColumn);
        appendableTable.getColumns().add(heightColumn);
        appendableTable.getColumns().add(measurementUnitColumn);

        // The table shows the view model's list directly, so whatever it loads appears without
        // copying.
        appendableTable.setItems(viewModel.getDataList());
    }

    @Override
    public DTOListVM<Dimension> getViewModel() {
        return viewModel;
    }

    @Override
    public void resetForm() {
        // Clearing the selection first makes the bound selected item null before the form data is
        // cleared.
        appendableTable.getSelectionModel().clearSelection();
        viewModel.clearFormData();
    }

    @Override
    public void bindTableViewMinWidth(ReadOnlyDoubleProperty widthProperty) {
        // Lets the enclosing bundle view keep this table at least as wide as the width it
        // supplies.
        appendableTable.minWidthProperty().bind(widthProperty);
    }
}
