/*
 * Shows a bundle's colors in a table and edits them through a form whose three text fields are
 * bound both ways to ColorVM. initialize wires the tool bar, the form bindings, the table
 * selection and the button rules, then builds the table columns, and only after that asks the view
 * model to initialize its data. The table's items are the view model's data list itself, so
 * whatever the view model puts into that list appears in the table. resetForm clears the selection
 * before the form data, so the bound selected item is already null when the fields are emptied.
 */
package com.zalvotor.ui.view.org.appendable;

import com.zalvotor.model.dto.org.appendable.Color;
import com.zalvotor.ui.view.DTOListVM;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;
import com.zalvotor.ui.util.MvvmFX;

import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.control.cell.PropertyValueFactory;

/**
 * Color list of a bundle with a form bound two ways to ColorVM: name, color code and description.
 */
public class ColorView extends AppendableView<Color> implements FxmlView<ColorVM> {

    @FXML
    private ToolBar toolBar;

    @FXML
    private TextField name;

    @FXML
    private TextField colorCode;

    @FXML
    private TextField description;

    // Table

    @FXML
    private TableView<Color> appendableTable;

    @InjectViewModel
    private ColorVM viewModel;

    @FXML
    public void initialize() {
        initToolBar(toolBar);

        // Two-way bindings: typing updates the view model, and when the view model fills or clears
        // these properties the fields follow.
        name.textProperty().bindBidirectional(viewModel.nameProperty());
        colorCode.textProperty().bindBidirectional(viewModel.colorCodeProperty());
        description.textProperty().bindBidirectional(viewModel.descriptionProperty());

        // Selection flows one way, from the table into the view model; a bound property cannot be
        // set directly, so clearing it has to go through the table's selection model, as resetForm
        // does.
        viewModel.selectedListItemProperty().bind(
                appendableTable.getSelectionModel().selectedItemProperty());

        // Create needs a bundle and a non-empty name.
        createButton().disableProperty().bind(
                viewModel.selectedBundleProperty().isNull()
                        .or(viewModel.nameProperty().isEmpty())
        );

        // Update and delete need only a selected row, unlike create above, which ignores the
        // selection.
        updateButton().disableProperty().bind(viewModel
                .selectedListItemProperty().isNull());

        deleteButton().disableProperty().bind(viewModel
                .selectedListItemProperty().isNull());

        initTable();
        // Called last, after the table's items point at the data list, so whatever it loads shows
        // in the table straight away.
        viewModel.initializeData();
    }

    @SuppressWarnings("Duplicates")
    private void initTable() {
        // Header texts come from the i18n bundle by key; each PropertyValueFactory reads the Color
        // property named by its string, so "colorCode" reads the colorCode value of each row.
        var name = MvvmFX.i18n("ColorView.name");
        var nameColumn = new TableColumn<Color, String>(name);
        // The three minimum widths, 120, 90 and 180, add up to 390 pixels before the table's own
        // minimum width applies.
        nameColumn.setMinWidth(120);
        nameColumn.setCellValueFactory(new PropertyValueFactory<>("name"));

        var colorCode = MvvmFX.i18n("ColorView.colorCode");
        var colorCodeColumn = new TableColumn<Color, String>(colorCode);
        colorCodeColumn.setMinWidth(90);
        colorCodeColumn.setCellValueFactory(new PropertyValueFactory<>("colorCode"));

        var description = MvvmFX.i18n("ColorView.description");
        var descriptionColumn = new TableColumn<Color, String>(description);
        descriptionColumn.setMinWidth(180);
        descriptionColumn.setCellValueFactory(new PropertyValueFactory<>("description"));

        appendableTable.getColumns().add(nameColumn);
        appendableTable.getColumns().add(colorCodeColumn);
        appendableTable.getColumns().add(descriptionColumn);

        // The table shows the view model's list directly, with no filtering or sorting wrapper in
        // between.
        appendableTable.setItems(viewModel.getDataList());
    }

    @Override
    public DTOListVM<Color> getViewModel() {
        return viewModel;
    }

    @Override
    public void resetForm() {
        // Clearing the selection first makes the bound selected item null before the form fields
        // are emptied.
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
