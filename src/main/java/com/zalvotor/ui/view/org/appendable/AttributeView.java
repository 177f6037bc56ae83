/*
 * JavaFX view for attributes, initialized by the FXML loader once the controls and the view model
 * are injected. It binds the form controls both ways to the view model and drives the view model's
 * selected item from the table selection. It enables the toolbar buttons from that state and fills
 * the table from the view model's list.
 */
package com.zalvotor.ui.view.org.appendable;

import com.zalvotor.model.dto.org.appendable.Attribute;
import com.zalvotor.ui.view.DTOListVM;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;
import com.zalvotor.ui.util.MvvmFX;

import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.VBox;

public class AttributeView extends AppendableView<Attribute> implements FxmlView<AttributeVM> {

    @FXML
    private ToolBar toolBar;

    @FXML
    private TextField name;

    @FXML
    private TextField value;

    @FXML
    private CheckBox published;

    @FXML
    private CheckBox printable;

    @FXML
    private VBox detailBox;

    // Table

    @FXML
    private TableView<Attribute> appendableTable;

    @InjectViewModel
    private AttributeVM viewModel;

    @FXML
    public void initialize() {
        initToolBar(toolBar);

        name.textProperty().bindBidirectional(viewModel.nameProperty());
        value.textProperty().bindBidirectional(viewModel.valueProperty());
        published.selectedProperty().bindBidirectional(viewModel.publishedProperty());
        printable.selectedProperty().bindBidirectional(viewModel.printableProperty());

        // One-way binding: the table selection is the only source of the selected item, because a
        // bound property cannot be set any other way.
        viewModel.selectedListItemProperty().bind(
                appendableTable.getSelectionModel().selectedItemProperty());

        // Create stays disabled until a bundle is chosen and both name and value are non-empty.
        // isEmpty treats null as empty, so fields that were never touched also block it.
        createButton().disableProperty().bind(
                viewModel.selectedBundleProperty().isNull()
                        .or(viewModel.nameProperty().isEmpty())
                        .or(viewModel.valueProperty().isEmpty())
        );

        updateButton().disableProperty().bind(viewModel
                .selectedListItemProperty().isNull());

        deleteButton().disableProperty().bind(viewModel
                .selectedListItemProperty().isNull());

        // Tying managed to visible makes a hidden detail box also give up its layout space.
        detailBox.managedProperty().bind(detailBox.visibleProperty());
        detailBox.visibleProperty().bind(viewModel.readOnlyProperty().not());

        initTable();
        viewModel.initializeData();
    }

    private void initTable() {
        var name = MvvmFX.i18n("AttributeView.name");
        var nameColumn = new TableColumn<Attribute, String>(name);
        nameColumn.setMinWidth(120);
        // PropertyValueFactory reads the cell value by reflection from nameProperty() or getName()
        // on Attribute, so this string must match that property's name.
        nameColumn.setCellValueFactory(new PropertyValueFactory<>(
                "name"));

        var value = MvvmFX.i18n("AttributeView.value");
        var valueColumn = new TableColumn<Attribute, String>(value);
        valueColumn.setMinWidth(90);
        valueColumn.setCellValueFactory(new PropertyValueFactory<>(
                "value"));

        appendableTable.getColumns().add(nameColumn);
        appendableTable.getColumns().add(valueColumn);

        appendableTable.setItems(viewModel.getDataList());
    }

    @Override
    public DTOListVM<Attribute> getViewModel() {
        return viewModel;
    }

    @Override
    public void resetForm() {
        // Clearing the selection first sets the selected item to null through the binding. The
        // view model's listener ignores null, so the form fields are cleared explicitly
        // afterwards.
        appendableTable.getSelectionModel().clearSelection();
        viewModel.clearFormData();
    }

    @Override
    public void bindTableViewMinWidth(ReadOnlyDoubleProperty widthProperty) {
        appendableTable.minWidthProperty().bind(widthProperty);
    }
}
