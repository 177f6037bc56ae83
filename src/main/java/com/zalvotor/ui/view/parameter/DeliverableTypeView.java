/*
 * Edits the tree of deliverable types: five form controls are bound both ways to the view model,
 * the tree table's selection flows one way into it, and toolbar actions forward to the inherited
 * create, update, delete and refresh. The buttons are gated by the name, by a numeric check on the
 * sort order text and by whether a tree row is selected. initializeData runs before the tree is
 * built from the view model's registry, and refresh also redraws the tree table's cells.
 */
package com.zalvotor.ui.view.parameter;

import com.zalvotor.model.dto.parameter.DeliverableType;
import com.zalvotor.ui.util.RecursiveTreeItem;
import com.zalvotor.ui.view.DTOTreeVM;
import com.zalvotor.ui.view.DTOTreeView;
import com.zalvotor.ui.view.ToolBarView;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;
import com.zalvotor.ui.util.MvvmFX;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.cell.TreeItemPropertyValueFactory;

/**
 * Tree editor for deliverable types, the groups of the catalogue under which workspaces appear in
 * the menu; a new type is created under the selected row.
 */
public class DeliverableTypeView extends ToolBarView implements FxmlView<DeliverableTypeVM>, DTOTreeView<DeliverableType> {

    @FXML
    private ToolBar toolBar;
    @FXML
    private TextField parentId;
    @FXML
    private TextField typeName;
    @FXML
    private TextField description;
    @FXML
    private TextField sortOrder;
    @FXML
    private CheckBox autoAdd;
    @FXML
    private TreeTableView<DeliverableType> treeTable;

    @InjectViewModel
    private DeliverableTypeVM viewModel;

    @FXML
    public void initialize() {

        initToolBar(toolBar);

        parentId.textProperty().bindBidirectional(viewModel.parentIdProperty());
        typeName.textProperty().bindBidirectional(viewModel.typeNameProperty());
        description.textProperty().bindBidirectional(viewModel.descriptionProperty());
        // The sort order is bound as plain text; whether it is a number is checked by badSortOrder
        // below.
        sortOrder.textProperty().bindBidirectional(viewModel.sortOrderProperty());
        autoAdd.selectedProperty().bindBidirectional(viewModel.autoAddProperty());

        // What the view model receives is the selected TreeItem, not the DeliverableType; the
        // binding is one way, so the view model cannot set it while bound.
        viewModel.selectedTreeItemProperty().bind(treeTable.getSelectionModel().selectedItemProperty());

        // The sort order is parsed as a number on create and update, so other text keeps them off.
        BooleanBinding badSortOrder = Bindings.createBooleanBinding(
                () -> !viewModel.sortOrderProperty().getValueSafe().matches("-?\\d*"), viewModel.sortOrderProperty());
        // For example, "12", "-3" and empty text pass the check, while "1.5" or "abc" disable
        // create and update. getValueSafe turns a null sort order into empty text, so a cleared
        // field does not disable them.
        createButton().disableProperty().bind(viewModel.typeNameProperty().isEmpty().or(badSortOrder));
        // getSelectedItem has no null check, so update and delete stay off without a selection.
        updateButton().disableProperty().bind(viewModel.selectedTreeItemProperty().isNull().or(badSortOrder));
        // Delete ignores the sort order check, so it works while the field holds bad text.
        deleteButton().disableProperty().bind(viewModel.selectedTreeItemProperty().isNull());

        // initializeData runs before initTreeTable, which reads the registry's root item when it
        // builds the tree.
        viewModel.initializeData();

        initTreeTable();
    }

    /**
     * TreeItemPropertyValueFactory reads each column by reflection from the DeliverableType inside
     * each tree item, a nameProperty() method first, else a getter; a renamed accessor leaves the
     * column blank.
     */
    private void initTreeTable() {

        TreeTableColumn<DeliverableType, String> nameColumn = new TreeTableColumn<>(MvvmFX.i18n("DeliverableTypeView.typeName"));
        nameColumn.setMinWidth(210);
        nameColumn.setCellValueFactory(new TreeItemPropertyValueFactory<>("name"));

        TreeTableColumn<DeliverableType, String> descriptionColumn = new TreeTableColumn<>(MvvmFX.i18n("DeliverableTypeView.description"));
        descriptionColumn.setMinWidth(270);
        descriptionColumn.setCellValueFactory(new TreeItemPropertyValueFactory<>("description"));

        TreeTableColumn<DeliverableType, Integer> sortOrderColumn = new TreeTableColumn<>(MvvmFX.i18n("DeliverableTypeView.sortOrder"));
        sortOrderColumn.setMinWidth(90);
        sortOrderColumn.setCellValueFactory(new TreeItemPropertyValueFactory<>("sortOrder"));

        TreeTableColumn<DeliverableType, Boolean> autoAddColumn = new TreeTableColumn<>(MvvmFX.i18n("DeliverableTypeView.autoAdd"));
        autoAddColumn.setMinWidth(90);
        autoAddColumn.setCellValueFactory(new TreeItemPropertyValueFactory<>("autoAdd"));

        TreeTableColumn<DeliverableType, String> idColumn = new TreeTableColumn<>(MvvmFX.i18n("DeliverableTypeView.id"));
        idColumn.setMinWidth(90);
        idColumn.setCellValueFactory(new TreeItemPropertyValueFactory<>("id"));

        treeTable.getColumns().add(nameColumn);
        treeTable.getColumns().add(descriptionColumn);
        treeTable.getColumns().add(sortOrderColumn);
        treeTable.getColumns().add(autoAddColumn);
        treeTable.getColumns().add(idColumn);

        // Children are fetched from the registry through getChildren as the tree is built; the
        // registry's root is hidden so its children form the top level.
        TreeItem<DeliverableType> root = new RecursiveTreeItem<>(
                viewModel.getDataRegistry().getRootItem(),
                param -> viewModel.getDataRegistry().getChildren(param));
        treeTable.setRoot(root);
        treeTable.setShowRoot(false);
    }

    @Override
    public DTOTreeVM<DeliverableType> getViewModel() {
        return viewModel;
    }

    @Override
    public void resetForm() {
        // The selection is cleared first, so the bound selected item is null before clearFormData
        // runs.
        treeTable.getSelectionModel().clearSelection();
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
        // TreeTableView.refresh rebuilds the visible cells so they read their values again;
        // without it, cells of DeliverableType objects whose fields changed can keep showing the
        // old text.
        treeTable.refresh();
    }

    @Override
    public void onActionDelete() {
        delete();
    }
}
