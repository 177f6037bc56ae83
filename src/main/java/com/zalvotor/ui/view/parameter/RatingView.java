/*
 * Wires the rating tree editor to RatingVM. Four form fields are bound both ways to view model
 * properties, the tree's selected item feeds the view model, and the toolbar buttons are enabled
 * only when the form can be acted on. initialize asks the view model to load its data before
 * initTreeTable builds the columns and a recursive root from the view model's data registry.
 * Toolbar actions forward to the supertypes' create, update, refresh and delete, and refresh also
 * redraws the tree's cells.
 */
package com.zalvotor.ui.view.parameter;

import com.zalvotor.model.dto.parameter.Rating;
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
 * Tree editor for ratings; the code is the rating's name, the name its description, and a new
 * rating is created under the selected row.
 */
public class RatingView extends ToolBarView implements FxmlView<RatingVM>, DTOTreeView<Rating> {

    @FXML
    private ToolBar toolBar;
    @FXML
    private TextField parentId;
    @FXML
    private TextField ratingCode;
    @FXML
    private TextField ratingName;
    @FXML
    private TextField ratingPoints;
    @FXML
    private TreeTableView<Rating> treeTable;

    @InjectViewModel
    private RatingVM viewModel;

    @FXML
    public void initialize() {

        initToolBar(toolBar);

        parentId.textProperty().bindBidirectional(viewModel.parentIdProperty());
        ratingCode.textProperty().bindBidirectional(viewModel.ratingCodeProperty());
        ratingName.textProperty().bindBidirectional(viewModel.ratingNameProperty());
        ratingPoints.textProperty().bindBidirectional(viewModel.ratingPointsProperty());

        // Bound one way: the view model's selected tree item is whatever row the tree has
        // selected, or null after the selection is cleared.
        viewModel.selectedTreeItemProperty().bind(treeTable.getSelectionModel().selectedItemProperty());

        // Create and update parse the points as a number, so they wait for one.
        BooleanBinding badPoints = Bindings.createBooleanBinding(
                () -> !viewModel.ratingPointsProperty().getValueSafe().matches("-?\\d+"), viewModel.ratingPointsProperty());
        // badPoints is true unless the points text is an optional minus followed by at least one
        // digit. For example, "12" and "-3" pass, while "", "1.5" and "+4" disable create.
        // getValueSafe turns a null text into "", so a null also counts as bad.
        createButton().disableProperty().bind(viewModel.ratingCodeProperty().isEmpty().or(badPoints));
        // getSelectedItem has no null check, so update and delete stay off without a selection.
        updateButton().disableProperty().bind(viewModel.selectedTreeItemProperty().isNull().or(badPoints));
        // Delete does not read the points, so only a selected row is needed.
        deleteButton().disableProperty().bind(viewModel.selectedTreeItemProperty().isNull());

        viewModel.initializeData();

        initTreeTable();
    }

    private void initTreeTable() {

        TreeTableColumn<Rating, String> codeColumn = new TreeTableColumn<>(MvvmFX.i18n("RatingView.ratingCode"));
        codeColumn.setMinWidth(150);
        codeColumn.setCellValueFactory(new TreeItemPropertyValueFactory<>("name"));

        TreeTableColumn<Rating, String> nameColumn = new TreeTableColumn<>(MvvmFX.i18n("RatingView.ratingName"));
        nameColumn.setMinWidth(270);
        nameColumn.setCellValueFactory(new TreeItemPropertyValueFactory<>("description"));

        TreeTableColumn<Rating, Integer> pointsColumn = new TreeTableColumn<>(MvvmFX.i18n("RatingView.ratingPoints"));
        pointsColumn.setMinWidth(90);
        pointsColumn.setCellValueFactory(new TreeItemPropertyValueFactory<>("points"));

        TreeTableColumn<Rating, String> idColumn = new TreeTableColumn<>(MvvmFX.i18n("RatingView.id"));
        idColumn.setMinWidth(90);
        idColumn.setCellValueFactory(new TreeItemPropertyValueFactory<>("id"));

        treeTable.getColumns().add(codeColumn);
        treeTable.getColumns().add(nameColumn);
        treeTable.getColumns().add(pointsColumn);
        treeTable.getColumns().add(idColumn);

        // Each tree item's children come from the registry's getChildren for that item.
        TreeItem<Rating> root = new RecursiveTreeItem<>(
                viewModel.getDataRegistry().getRootItem(),
                param -> viewModel.getDataRegistry().getChildren(param));
        treeTable.setRoot(root);
        // The root row itself is hidden, so its children appear as the top-level rows.
        treeTable.setShowRoot(false);
    }

    @Override
    public DTOTreeVM<Rating> getViewModel() {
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
        // shown again even when no property change was fired.
        treeTable.refresh();
    }

    @Override
    public void onActionDelete() {
        delete();
    }
}
