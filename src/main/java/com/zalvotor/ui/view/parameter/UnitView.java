/*
 * Binds the measurement-unit form and table to the view model. The two text fields are bound both
 * ways to the name and description properties. The table's selection drives the view model's
 * selected item, and the create, update and delete buttons are enabled from those same properties.
 * initialize does the bindings first, then initTable hands the table the view model's list, and
 * only then is the list filled. The tool bar actions forward to inherited create, update, refresh
 * and delete calls; reset clears the selection and then the form.
 */
package com.zalvotor.ui.view.parameter;

import com.zalvotor.model.dto.parameter.MeasurementUnit;
import com.zalvotor.ui.view.DTOListVM;
import com.zalvotor.ui.view.DTOListView;
import com.zalvotor.ui.view.ToolBarView;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;
import com.zalvotor.ui.util.MvvmFX;

import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.control.cell.PropertyValueFactory;

/**
 * Table of measurement units with a form; the view model mirrors the selected row into the form
 * fields.
 */
public class UnitView extends ToolBarView implements FxmlView<UnitVM>, DTOListView<MeasurementUnit> {

    @FXML
    private ToolBar toolBar;
    @FXML
    private TextField unitName;
    @FXML
    private TextField unitDescription;
    @FXML
    private TableView<MeasurementUnit> parameterTable;

    @InjectViewModel
    private UnitVM viewModel;

    @FXML
    public void initialize() {

        initToolBar(toolBar);

        // Bound both ways, so typing updates the view model, and any value the view model sets,
        // such as one copied from the selected row, shows in the field.
        unitName.textProperty().bindBidirectional(viewModel.unitNameProperty());
        unitDescription.textProperty().bindBidirectional(viewModel.unitDescriptionProperty());

        // One-way from the table: the view model's selected item follows the table's selection
        // and, being bound, can no longer be set from elsewhere; null means no row is selected.
        viewModel.selectedListItemProperty().bind(parameterTable.getSelectionModel().selectedItemProperty());

        // Units are shown and matched by name, so create waits for one.
        createButton().disableProperty().bind(viewModel.unitNameProperty().isEmpty());
        // Update and delete act on the selected row, so both stay disabled while the selection is
        // null.
        updateButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());
        deleteButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());

        initTable();
        // Runs after initTable, so the table already shows the view model's list by the time it is
        // filled.
        viewModel.initializeData();
    }

    private void initTable() {

        TableColumn<MeasurementUnit, String> unitNameColumn = new TableColumn<>(MvvmFX.i18n("UnitView.unitName"));
        unitNameColumn.setMinWidth(150);
        // PropertyValueFactory finds the row's name property or getName() by reflection, so this
        // string must match the MeasurementUnit accessor; a wrong name leaves the cells empty.
        unitNameColumn.setCellValueFactory(new PropertyValueFactory<>("name"));

        TableColumn<MeasurementUnit, String> unitDescriptionColumn = new TableColumn<>(MvvmFX.i18n("UnitView.unitDescription"));
        unitDescriptionColumn.setMinWidth(270);
        unitDescriptionColumn.setCellValueFactory(new PropertyValueFactory<>("description"));

        parameterTable.getColumns().add(unitNameColumn);
        parameterTable.getColumns().add(unitDescriptionColumn);

        parameterTable.setItems(viewModel.getDataList());
    }

    @Override
    public DTOListVM<MeasurementUnit> getViewModel() {
        return viewModel;
    }

    @Override
    public void resetForm() {
        // Clearing the selection first nulls the bound selected item, which disables update and
        // delete, before the form fields are emptied.
        parameterTable.getSelectionModel().clearSelection();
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
    }

    @Override
    public void onActionDelete() {
        delete();
    }
}
