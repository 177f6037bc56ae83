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
        width.textProperty().bindBidirectional(viewModel.widthProperty(), new SafeDoubleStringConverter());
        height.textProperty().bindBidirectional(viewModel.heightProperty(), new SafeDoubleStringConverter());
        viewModel.selectedMeasurementUnitProperty().bindBidirectional(measurementUnit.valueProperty());
        measurementUnit.setItems(viewModel.getUnitList());
        measurementUnit.setConverter(new MeasurementUnitStringConverter());

        viewModel.selectedListItemProperty().bind(appendableTable.getSelectionModel().selectedItemProperty());

        // Creating needs a bundle, a unit and at least one of the three measures.
        createButton().disableProperty().bind(viewModel.selectedBundleProperty().isNull()
                .or(viewModel.selectedMeasurementUnitProperty().isNull())
                .or(viewModel.lengthProperty().isNull()
                        .and(viewModel.widthProperty().isNull())
                        .and(viewModel.heightProperty().isNull())));
        updateButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());
        deleteButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());

        initTable();
        viewModel.initializeData();
    }

    @SuppressWarnings("Duplicates")
    private void initTable() {
        String length = MvvmFX.i18n("DimensionView.length");
        TableColumn<Dimension, Double> col1 = new TableColumn<>(length);
        col1.setMinWidth(90);
        col1.setCellValueFactory(new PropertyValueFactory<>("length"));

        String width = MvvmFX.i18n("DimensionView.width");
        TableColumn<Dimension, Double> col2 = new TableColumn<>(width);
        col2.setMinWidth(90);
        col2.setCellValueFactory(new PropertyValueFactory<>("width"));

        String height = MvvmFX.i18n("DimensionView.height");
        TableColumn<Dimension, Double> col3 = new TableColumn<>(height);
        col3.setMinWidth(90);
        col3.setCellValueFactory(new PropertyValueFactory<>("height"));

        String measurementUnit = MvvmFX.i18n("DimensionView.measurementUnit");
        TableColumn<Dimension, String> col4 = new TableColumn<>(measurementUnit);
        col4.setMinWidth(90);
        // Shows the unit name; a missing id or unknown unit leaves the cell empty.
        col4.setCellValueFactory(param -> {
            if (param.getValue() != null) {
                MeasurementUnit unit = viewModel.getMeasurementUnit(param.getValue().getMeasurementUnitId());
                if (unit != null) {
                    return new ReadOnlyObjectWrapper<>(unit.getName());
                }
            }
            return null;
        });

        appendableTable.getColumns().add(col1);
        appendableTable.getColumns().add(col2);
        appendableTable.getColumns().add(col3);
        appendableTable.getColumns().add(col4);

        appendableTable.setItems(viewModel.getDataList());
    }

    @Override
    public DTOListVM<Dimension> getViewModel() {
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
