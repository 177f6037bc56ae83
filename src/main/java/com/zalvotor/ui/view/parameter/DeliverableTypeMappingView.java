/*
 * Edits the mappings between deliverable types and appendable pane types. Two selections flow one
 * way into the view model, a row of the mapping table and a node of the deliverable type tree,
 * while the combo box of pane types is bound both ways and takes its items from the view model.
 * Create needs a tree node and a pane type, and update and delete need a mapping row. The mapping
 * table shows stored ids as readable values through the type registry and Appendable.Type.reverse.
 */
package com.zalvotor.ui.view.parameter;

import com.zalvotor.model.dto.org.Appendable;
import com.zalvotor.model.dto.parameter.DeliverableType;
import com.zalvotor.model.dto.parameter.DeliverableTypeMapping;
import com.zalvotor.ui.util.RecursiveTreeItem;
import com.zalvotor.ui.view.DTOListVM;
import com.zalvotor.ui.view.DTOListView;
import com.zalvotor.ui.view.ToolBarView;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;
import com.zalvotor.ui.util.MvvmFX;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToolBar;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.cell.TreeItemPropertyValueFactory;

/**
 * Table of which appendable panes belong to which deliverable type: the type is picked in its tree,
 * the pane in a list.
 */
public class DeliverableTypeMappingView extends ToolBarView implements FxmlView<DeliverableTypeMappingVM>, DTOListView<DeliverableTypeMapping> {

    @FXML
    private ToolBar toolBar;
    @FXML
    private Label typeName;
    @FXML
    private ComboBox<Appendable.Type> appendableType;
    @FXML
    private TreeTableView<DeliverableType> deliverableTypeTable;
    @FXML
    private TableView<DeliverableTypeMapping> parameterTable;

    @InjectViewModel
    private DeliverableTypeMappingVM viewModel;

    @FXML
    public void initialize() {

        initToolBar(toolBar);

        // Bound one way, so the label only shows the view model's type name and cannot change it.
        typeName.textProperty().bind(viewModel.typeNameProperty());
        // The combo box shows the view model's list itself, so changes to that list change the
        // choices.
        appendableType.setItems(viewModel.getAppendableTypeList());
        appendableType.valueProperty().bindBidirectional(viewModel.selectedAppendableTypeProperty());

        viewModel.selectedListItemProperty().bind(parameterTable.getSelectionModel().selectedItemProperty());
        // What the view model receives is the selected TreeItem, not the DeliverableType inside
        // it; like the table selection, it cannot be set from the view model while bound.
        viewModel.selectedDeliverableTypeItemProperty().bind(deliverableTypeTable.getSelectionModel().selectedItemProperty());

        // create reads both choices without a check.
        createButton().disableProperty().bind(
                viewModel.selectedDeliverableTypeItemProperty().isNull()
                        .or(viewModel.selectedAppendableTypeProperty().isNull()));
        updateButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());
        deleteButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());

        // Both tables are set up before initializeData runs.
        initTables();
        viewModel.initializeData();
    }

    private void initTables() {

        TreeTableColumn<DeliverableType, String> typeColumn = new TreeTableColumn<>(MvvmFX.i18n("DeliverableTypeMappingView.deliverableType"));
        typeColumn.setMinWidth(210);
        typeColumn.setCellValueFactory(new TreeItemPropertyValueFactory<>("name"));
        deliverableTypeTable.getColumns().add(typeColumn);
        // RecursiveTreeItem builds the tree from the registry's root item and asks getChildren for
        // each node's children; the root is hidden so top-level types form the first level.
        deliverableTypeTable.setRoot(new RecursiveTreeItem<>(
                viewModel.getDeliverableTypeRegistry().getRootItem(),
                param -> viewModel.getDeliverableTypeRegistry().getChildren(param)));
        deliverableTypeTable.setShowRoot(false);

        TableColumn<DeliverableTypeMapping, String> deliverableTypeColumn = new TableColumn<>(MvvmFX.i18n("DeliverableTypeMappingView.deliverableType"));
        deliverableTypeColumn.setMinWidth(210);
        deliverableTypeColumn.setCellValueFactory(param -> {
            // The mapping holds only a type id; when the registry has no type for it, the raw id
            // is shown so the row can still be told apart.
            DeliverableType type = viewModel.getDeliverableTypeRegistry().get(param.getValue().getDeliverableTypeId());
            return new SimpleStringProperty(type != null ? type.getName() : param.getValue().getDeliverableTypeId());
        });

        TableColumn<DeliverableTypeMapping, Appendable.Type> appendableTypeColumn = new TableColumn<>(MvvmFX.i18n("DeliverableTypeMappingView.appendableType"));
        appendableTypeColumn.setMinWidth(210);
        // The stored pane type id is turned back into the enum; with no cell factory set, the cell
        // shows the enum's toString.
        appendableTypeColumn.setCellValueFactory(param -> new SimpleObjectProperty<>(Appendable.Type.reverse(param.getValue().getAppendableTypeId())));

        parameterTable.getColumns().add(deliverableTypeColumn);
        parameterTable.getColumns().add(appendableTypeColumn);

        parameterTable.setItems(viewModel.getDataList());
    }

    @Override
    public DTOListVM<DeliverableTypeMapping> getViewModel() {
        return viewModel;
    }

    @Override
    public void resetForm() {
        // Both selections are cleared, so create stays disabled until a tree node is picked again.
        parameterTable.getSelectionModel().clearSelection();
        deliverableTypeTable.getSelectionModel().clearSelection();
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
