/*
 * Wires the status type tree editor to StatusTypeVM. Four text fields are bound both ways to view
 * model properties, the tree's selection feeds the view model, and toolbar buttons are enabled
 * from the form and the selection. initialize loads the view model's data and then builds the
 * name, description, points and id columns over a recursive root taken from the data registry.
 * Toolbar actions forward to the supertypes' create, update, refresh and delete, and refresh also
 * asks the tree to rebuild its cells.
 */
package com.zalvotor.ui.view.parameter;

import com.zalvotor.model.dto.parameter.StatusType;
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
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.cell.TreeItemPropertyValueFactory;

/**
 * Tree editor for status types; a new type is created under the selected row.
 */
public class StatusTypeView extends ToolBarView implements FxmlView<StatusTypeVM>, DTOTreeView<StatusType> {

    @FXML
    private ToolBar toolBar;
    @FXML
    private TextField parentId;
    @FXML
    private TextField typeName;
    @FXML
    private TextField description;
    @FXML
    private TextField points;
    @FXML
    private TreeTableView<StatusType> treeTable;

    @InjectViewModel
    private StatusTypeVM viewModel;

    @FXML
    public void initialize() {

        initToolBar(toolBar);

        parentId.textProperty().bindBidirectional(viewModel.parentIdProperty());
        typeName.textProperty().bindBidirectional(viewModel.typeNameProperty());
        description.textProperty().bindBidirectional(viewModel.descriptionProperty());
        points.textProperty().bindBidirectional(viewModel.pointsProperty());

        // Bound one way: the view model's selected tree item tracks the tree and turns null
        // whenever the selection is cleared, as resetForm does.
        viewModel.selectedTreeItemProperty().bind(treeTable.getSelectionModel().selectedItemProperty());

        // Points are parsed as a number on create and update, so other text keeps them off.
        BooleanBinding badPoints = Bindings.createBooleanBinding(
                () -> !viewModel.pointsProperty().getValueSafe().matches("-?\\d*"), viewModel.pointsProperty());
        // The pattern allows an empty field, so points may be left blank. For example, "", "7" and
        // "-7" pass, while "7a" or "1.5" turn create and update off. A type name is still required
        // for create.
        createButton().disableProperty().bind(viewModel.typeNameProperty().isEmpty().or(badPoints));
        // getSelectedItem has no null check, so update and delete stay off without a selection.
        updateButton().disableProperty().bind(viewModel.selectedTreeItemProperty().isNull().or(badPoints));
        // Delete depends only on a selected row; bad points do not block it.
        deleteButton().disableProperty().bind(viewModel.selectedTreeItemProperty().isNull());

        viewModel.initializeData();

        initTreeTable();
    }

    private void initTreeTable() {

        TreeTableColumn<StatusType, String> nameColumn = new TreeTableColumn<>(MvvmFX.i18n("StatusTypeView.typeName"));
        nameColumn.setMinWidth(210);
        nameColumn.setCellValueFactory(new TreeItemPropertyValueFactory<>("name"));

        TreeTableColumn<StatusType, String> descriptionColumn = new TreeTableColumn<>(MvvmFX.i18n("StatusTypeView.description"));
        descriptionColumn.setMinWidth(270);
        descriptionColumn.setCellValueFactory(new TreeItemPropertyValueFactory<>("description"));

        TreeTableColumn<StatusType, Integer> pointsColumn = new TreeTableColumn<>(MvvmFX.i18n("StatusTypeView.points"));
        pointsColumn.setMinWidth(90);
        pointsColumn.setCellValueFactory(new TreeItemPropertyValueFactory<>("points"));

        TreeTableColumn<StatusType, String> idColumn = new TreeTableColumn<>(MvvmFX.i18n("StatusTypeView.id"));
        idColumn.setMinWidth(90);
        idColumn.setCellValueFactory(new TreeItemPropertyValueFactory<>("id"));

        treeTable.getColumns().add(nameColumn);
        treeTable.getColumns().add(descriptionColumn);
        treeTable.getColumns().add(pointsColumn);
        treeTable.getColumns().add(idColumn);

        // The children of each item are whatever the registry's getChildren returns for it, looked
        // up through the lambda.
        TreeItem<StatusType> root = new RecursiveTreeItem<>(
                viewModel.getDataRegistry().getRootItem(),
                param -> viewModel.getDataRegistry().getChildren(param));
        treeTable.setRoot(root);
        // The root row is hidden, so the root's children are the top-level rows.
        treeTable.setShowRoot(false);
    }

    @Override
    public DTOTreeVM<StatusType> getViewModel() {
        return viewModel;
    }

    @Override
    public void resetForm() {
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
        // TreeTableView.refresh rebuilds the visible cells, so values read from the items are
        // shown afresh after the reload.
        treeTable.refresh();
    }

    @Override
    public void onActionDelete() {
        delete();
    }
}
