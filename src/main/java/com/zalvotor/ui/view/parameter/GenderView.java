/*
 * Connects the gender table-and-form screen to GenderVM. initialize binds both text fields both
 * ways to the view model, pushes the table's selected row into the view model, and ties the
 * toolbar buttons' disabled state to the form and the selection. The table's items are the view
 * model's own data list, shown through the DTO's name and description properties. The toolbar
 * handlers hand off to the create, update, refresh and delete methods of the supertypes, and reset
 * clears the selection before the form.
 */
package com.zalvotor.ui.view.parameter;

import com.zalvotor.model.dto.parameter.Gender;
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
 * Table of genders with a form; the code is the gender's name and the name its description.
 */
public class GenderView extends ToolBarView implements FxmlView<GenderVM>, DTOListView<Gender> {

    @FXML
    private ToolBar toolBar;
    @FXML
    private TextField genderCode;
    @FXML
    private TextField genderName;
    @FXML
    private TableView<Gender> parameterTable;

    @InjectViewModel
    private GenderVM viewModel;

    @FXML
    public void initialize() {

        initToolBar(toolBar);

        genderCode.textProperty().bindBidirectional(viewModel.genderCodeProperty());
        genderName.textProperty().bindBidirectional(viewModel.genderNameProperty());

        // This is a one-way bind: the view model's selected item follows the table, and clearing
        // the table's selection is how it goes back to null, as resetForm does.
        viewModel.selectedListItemProperty().bind(parameterTable.getSelectionModel().selectedItemProperty());

        // A gender is shown by its code, so create waits for one.
        createButton().disableProperty().bind(viewModel.genderCodeProperty().isEmpty());
        // Update and delete act on the selected row, so both stay off while nothing is selected.
        updateButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());
        deleteButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());

        initTable();
        viewModel.initializeData();
    }

    private void initTable() {

        TableColumn<Gender, String> genderCodeColumn = new TableColumn<>(MvvmFX.i18n("GenderView.genderCode"));
        genderCodeColumn.setMinWidth(150);
        // PropertyValueFactory reads the "name" property of each Gender by reflection; a name with
        // no matching getter or property leaves the column's cells empty.
        genderCodeColumn.setCellValueFactory(new PropertyValueFactory<>("name"));

        TableColumn<Gender, String> genderNameColumn = new TableColumn<>(MvvmFX.i18n("GenderView.genderName"));
        genderNameColumn.setMinWidth(270);
        genderNameColumn.setCellValueFactory(new PropertyValueFactory<>("description"));

        parameterTable.getColumns().add(genderCodeColumn);
        parameterTable.getColumns().add(genderNameColumn);

        // The table shows the view model's list itself, so items added to or removed from that
        // list appear without a refresh.
        parameterTable.setItems(viewModel.getDataList());
    }

    @Override
    public DTOListVM<Gender> getViewModel() {
        return viewModel;
    }

    @Override
    public void resetForm() {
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
