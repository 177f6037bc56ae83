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

        name.textProperty().bindBidirectional(viewModel.nameProperty());
        colorCode.textProperty().bindBidirectional(viewModel.colorCodeProperty());
        description.textProperty().bindBidirectional(viewModel.descriptionProperty());

        // The selection is bound one way from the table, so the selection is changed only through
        // the table.
        viewModel.selectedListItemProperty().bind(
                appendableTable.getSelectionModel().selectedItemProperty());

        // Create needs a bundle and a non-empty name.
        createButton().disableProperty().bind(
                viewModel.selectedBundleProperty().isNull()
                        .or(viewModel.nameProperty().isEmpty())
        );

        updateButton().disableProperty().bind(viewModel
                .selectedListItemProperty().isNull());

        deleteButton().disableProperty().bind(viewModel
                .selectedListItemProperty().isNull());

        initTable();
        viewModel.initializeData();
    }

    @SuppressWarnings("Duplicates")
    private void initTable() {
        var name = MvvmFX.i18n("ColorView.name");
        var col1 = new TableColumn<Color, String>(name);
        col1.setMinWidth(120);
        col1.setCellValueFactory(new PropertyValueFactory<>("name"));

        var colorCode = MvvmFX.i18n("ColorView.colorCode");
        var col2 = new TableColumn<Color, String>(colorCode);
        col2.setMinWidth(90);
        col2.setCellValueFactory(new PropertyValueFactory<>("colorCode"));

        var description = MvvmFX.i18n("ColorView.description");
        var col3 = new TableColumn<Color, String>(description);
        col3.setMinWidth(180);
        col3.setCellValueFactory(new PropertyValueFactory<>("description"));

        appendableTable.getColumns().add(col1);
        appendableTable.getColumns().add(col2);
        appendableTable.getColumns().add(col3);

        appendableTable.setItems(viewModel.getDataList());
    }

    @Override
    public DTOListVM<Color> getViewModel() {
        return viewModel;
    }

    @Override
    public void resetForm() {
        // Clearing the selection first keeps the listener from refilling the form just after it is
        // cleared.
        appendableTable.getSelectionModel().clearSelection();
        viewModel.clearFormData();
    }

    @Override
    public void bindTableViewMinWidth(ReadOnlyDoubleProperty widthProperty) {
        appendableTable.minWidthProperty().bind(widthProperty);
    }
}
