/*
 * Edits allowed status transitions: two status-type trees pick the from and to statuses, two
 * labels echo their names from the view model, and a table lists the saved mappings.
 * bindStatusChoice keeps each tree's selection in step with the matching view model status, and
 * the table's selection feeds the view model's selected mapping. Mapping rows store status ids,
 * which statusName turns into names through the view model's status type registry. Toolbar actions
 * forward to the supertypes' create, update, refresh and delete, and reset clears the table
 * selection and the form.
 */
package com.zalvotor.ui.view.parameter;

import com.zalvotor.model.dto.parameter.StatusType;
import com.zalvotor.model.dto.parameter.StatusTypeMapping;
import com.zalvotor.ui.util.RecursiveTreeItem;
import com.zalvotor.ui.view.DTOListVM;
import com.zalvotor.ui.view.DTOListView;
import com.zalvotor.ui.view.ToolBarView;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;
import com.zalvotor.ui.util.MvvmFX;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToolBar;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.cell.TreeItemPropertyValueFactory;

/**
 * Table of the allowed status transitions; the from and to status types are picked in two trees.
 */
public class StatusTypeMappingView extends ToolBarView implements FxmlView<StatusTypeMappingVM>, DTOListView<StatusTypeMapping> {

    @FXML
    private ToolBar toolBar;
    @FXML
    private Label fromStatusName;
    @FXML
    private Label toStatusName;
    @FXML
    private TreeTableView<StatusType> fromStatusTable;
    @FXML
    private TreeTableView<StatusType> toStatusTable;
    @FXML
    private TableView<StatusTypeMapping> parameterTable;

    @InjectViewModel
    private StatusTypeMappingVM viewModel;

    @FXML
    public void initialize() {

        initToolBar(toolBar);

        // These are one-way binds, so the labels change only when the view model's name properties
        // do.
        fromStatusName.textProperty().bind(viewModel.fromStatusNameProperty());
        toStatusName.textProperty().bind(viewModel.toStatusNameProperty());
        // Each tree gets its own column, root and listeners, so the from and to statuses never
        // share a selection.
        bindStatusChoice(fromStatusTable, viewModel.fromStatusObjectProperty());
        bindStatusChoice(toStatusTable, viewModel.toStatusObjectProperty());

        viewModel.selectedListItemProperty().bind(parameterTable.getSelectionModel().selectedItemProperty());

        // create reads both statuses without a check.
        createButton().disableProperty().bind(
                viewModel.fromStatusObjectProperty().isNull()
                        .or(viewModel.toStatusObjectProperty().isNull()));
        // Update and delete work on the selected mapping row, so they stay off without one.
        updateButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());
        deleteButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());

        initTable();
        viewModel.initializeData();
    }

    /**
     * The tree's selection sets the status; a status cleared by the view model clears the
     * selection, so the tree never shows a choice the form does not hold.
     */
    private void bindStatusChoice(TreeTableView<StatusType> tree, ObjectProperty<StatusType> status) {
        TreeTableColumn<StatusType, String> column = new TreeTableColumn<>(MvvmFX.i18n("StatusTypeMappingView.statusType"));
        column.setMinWidth(210);
        column.setCellValueFactory(new TreeItemPropertyValueFactory<>("name"));
        tree.getColumns().add(column);
        // Each call builds a fresh recursive root from the status type registry, so the two trees
        // hold separate items; the hidden root leaves its children as the top rows.
        tree.setRoot(new RecursiveTreeItem<>(
                viewModel.getStatusTypeRegistry().getRootItem(),
                param -> viewModel.getStatusTypeRegistry().getChildren(param)));
        tree.setShowRoot(false);

        // A selected row sets the status to the StatusType it wraps, and an emptied selection sets
        // it to null.
        tree.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) ->
                status.set(newValue != null ? newValue.getValue() : null));
        status.addListener((observable, oldValue, newValue) -> {
            // Only null is mirrored back: a non-null status set by the view model does not select
            // a row. Clearing here fires the selection listener above, which sets null again. The
            // status is already null, so no further change event follows and the two listeners do
            // not loop.
            if (newValue == null) {
                tree.getSelectionModel().clearSelection();
            }
        });
    }

    private void initTable() {

        TableColumn<StatusTypeMapping, String> fromStatusColumn = new TableColumn<>(MvvmFX.i18n("StatusTypeMappingView.fromStatus"));
        fromStatusColumn.setMinWidth(210);
        // The cell value is a fixed string computed when the cell asks for it, so a name that
        // reaches the registry later shows only when the cell is filled again.
        fromStatusColumn.setCellValueFactory(param -> new SimpleStringProperty(statusName(param.getValue().getFromStatusId())));

        TableColumn<StatusTypeMapping, String> toStatusColumn = new TableColumn<>(MvvmFX.i18n("StatusTypeMappingView.toStatus"));
        toStatusColumn.setMinWidth(210);
        toStatusColumn.setCellValueFactory(param -> new SimpleStringProperty(statusName(param.getValue().getToStatusId())));

        parameterTable.getColumns().add(fromStatusColumn);
        parameterTable.getColumns().add(toStatusColumn);

        parameterTable.setItems(viewModel.getDataList());
    }

    /**
     * The status type's name, or its id while the type is not loaded.
     */
    private String statusName(String id) {
        StatusType type = viewModel.getStatusTypeRegistry().get(id);
        return type != null ? type.getName() : id;
    }

    @Override
    public DTOListVM<StatusTypeMapping> getViewModel() {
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
