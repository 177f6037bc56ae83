/*
 * Binds the size form to SizeVM: the label field as plain text, the value field through
 * SafeDoubleStringConverter, and the unit combo box both ways. The table selection drives the view
 * model's selected item, and bindings over these properties set the button states. initialize
 * builds the table before it calls initializeData. resetForm clears the selection and then the
 * form, and since SizeVM ignores a null selection, the fields stay empty afterwards.
 */
package com.zalvotor.ui.view.org.appendable;

import com.zalvotor.model.dto.org.appendable.Size;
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
 * Sizes of a bundle: a label such as "XL", optionally with a value in a measurement unit.
 */
public class SizeView extends AppendableView<Size> implements FxmlView<SizeVM> {
    @FXML private ToolBar toolBar;
    @FXML private TextField size;
    @FXML private TextField measurementUnitValue;
    @FXML private ComboBox<MeasurementUnit> measurementUnit;
    @FXML private TableView<Size> appendableTable;

    @InjectViewModel
    private SizeVM viewModel;

    @FXML
    public void initialize() {
        initToolBar(toolBar);

        // No converter is needed, because the label is a StringProperty and typed text reaches the
        // view model unchanged.
        size.textProperty().bindBidirectional(viewModel.sizeProperty());
        measurementUnitValue.textProperty().bindBidirectional(viewModel.measurementUnitValueProperty(), new SafeDoubleStringConverter());
        // The view-model property first takes the combo box's value, and then both follow each
        // other; clearFormData does not reset it, so the unit stays chosen after create.
        viewModel.selectedMeasurementUnitProperty().bindBidirectional(measurementUnit.valueProperty());
        measurementUnit.setItems(viewModel.getUnitList());
        measurementUnit.setConverter(new MeasurementUnitStringConverter());

        // selectedListItem follows the table one way, so SizeVM's listener fires on each row
        // change.
        viewModel.selectedListItemProperty().bind(appendableTable.getSelectionModel().selectedItemProperty());

        // Creating needs a bundle and a size label; a value needs its unit.
        createButton().disableProperty().bind(viewModel.selectedBundleProperty().isNull()
                .or(viewModel.sizeProperty().isEmpty())
                .or(viewModel.measurementUnitValueProperty().isNotNull()
                        .and(viewModel.selectedMeasurementUnitProperty().isNull())));
        // Under the create rule above, the label "XL" with value 42 and no unit stays disabled,
        // while "XL" alone is enabled; update and delete need only a selected row.
        updateButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());
        deleteButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());

        initTable();
        // Runs last, after the table is set up; SizeVM's initializeData adds the listener that
        // copies a selected row into the form.
        viewModel.initializeData();
    }

    @SuppressWarnings("Duplicates")
    private void initTable() {
        String size = MvvmFX.i18n("SizeView.size");
        TableColumn<Size, String> sizeColumn = new TableColumn<>(size);
        sizeColumn.setMinWidth(90);
        // Read by reflection from a getter or property method on Size named after size; a renamed
        // member leaves the column blank without a compile error.
        sizeColumn.setCellValueFactory(new PropertyValueFactory<>("size"));

        String measurementUnitValue = MvvmFX.i18n("SizeView.measurementUnitValue");
        TableColumn<Size, Double> measurementUnitValueColumn = new TableColumn<>(measurementUnitValue);
        measurementUnitValueColumn.setMinWidth(90);
        measurementUnitValueColumn.setCellValueFactory(new PropertyValueFactory<>("measurementUnitValue"));

        String measurementUnit = MvvmFX.i18n("SizeView.measurementUnit");
        TableColumn<Size, String> measurementUnitColumn = new TableColumn<>(measurementUnit);
        measurementUnitColumn.setMinWidth(90);
        // Shows the unit name; a missing id or unknown unit leaves the cell empty.
        measurementUnitColumn.setCellValueFactory(param -> {
            if (param.getValue() != null) {
                // Resolves the stored unit id through the view model to show the unit's name.
                MeasurementUnit unit = viewModel.getMeasurementUnit(param.getValue().getMeasurementUnitId());
                if (unit != null) {
                    return new ReadOnlyObjectWrapper<>(unit.getName());
                }
            }
            return null;
        });

        // Columns appear in the order they are added: label, value, unit.
        appendableTable.getColumns().add(sizeColumn);
        appendableTable.getColumns().add(measurementUnitValueColumn);
        appendableTable.getColumns().add(measurementUnitColumn);

        // The table shows the view model's list itself, so its changes appear at once.
        appendableTable.setItems(viewModel.getDataList());
    }

    @Override
    public DTOListVM<Size> getViewModel() {
        return viewModel;
    }

    @Override
    public void resetForm() {
        appendableTable.getSelectionModel().clearSelection();
        viewModel.clearFormData();
    }

    @Override
    public void bindTableViewMinWidth(ReadOnlyDoubleProperty widthProperty) {
        // From here the table's min width tracks the given property.
        appendableTable.minWidthProperty().bind(widthProperty);
    }
}
