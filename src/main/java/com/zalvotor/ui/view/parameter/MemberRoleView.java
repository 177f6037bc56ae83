package com.zalvotor.ui.view.parameter;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.parameter.Role;
import com.zalvotor.ui.util.RecursiveTreeItem;
import com.zalvotor.ui.util.converter.EnumStringConverter;
import com.zalvotor.ui.view.DTOTreeVM;
import com.zalvotor.ui.view.DTOTreeView;
import com.zalvotor.ui.view.ToolBarView;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;
import com.zalvotor.ui.util.MvvmFX;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.cell.CheckBoxListCell;
import javafx.scene.control.cell.TreeItemPropertyValueFactory;

/**
 * Tree editor for member roles; five check lists pick the DTO types a role may create, update,
 * delete and get, and the menus it sees.
 */
public class MemberRoleView extends ToolBarView implements FxmlView<MemberRoleVM>, DTOTreeView<Role> {

    /**
     * The types a role can be given: every DTO type after AUTH_DATA. The protocol types before it
     * (signaling, request id, container, callback, reserved, ...) are never permissions.
     */
    private static final ObservableList<DTOType> PERMISSION_TYPES = FXCollections.unmodifiableObservableList(
            FXCollections.observableArrayList(Arrays.stream(DTOType.values())
                    .filter(t -> t.getType() > DTOType.AUTH_DATA.getType())
                    .toList()));

    @FXML
    private ToolBar toolBar;
    @FXML
    private TextField parentId;
    @FXML
    private TextField roleName;
    @FXML
    private TextField description;
    @FXML
    private ListView<DTOType> allowCreate;
    @FXML
    private ListView<DTOType> allowUpdate;
    @FXML
    private ListView<DTOType> allowDelete;
    @FXML
    private ListView<DTOType> allowGet;
    @FXML
    private ListView<DTOType> allowMenu;
    @FXML
    private TreeTableView<Role> treeTable;

    @InjectViewModel
    private MemberRoleVM viewModel;

    @FXML
    public void initialize() {

        initToolBar(toolBar);

        parentId.textProperty().bindBidirectional(viewModel.parentIdProperty());
        roleName.textProperty().bindBidirectional(viewModel.roleNameProperty());
        description.textProperty().bindBidirectional(viewModel.descriptionProperty());

        bindAllowList(allowCreate, viewModel.getAllowCreateList());
        bindAllowList(allowUpdate, viewModel.getAllowUpdateList());
        bindAllowList(allowDelete, viewModel.getAllowDeleteList());
        bindAllowList(allowGet, viewModel.getAllowGetList());
        bindAllowList(allowMenu, viewModel.getAllowMenuList());

        // The view model's listener reads this binding, so selecting a row fills the form; a new
        // role is created under the selected row, or at the top with none selected.
        viewModel.selectedTreeItemProperty().bind(treeTable.getSelectionModel().selectedItemProperty());

        createButton().disableProperty().bind(viewModel.roleNameProperty().isEmpty());
        // getSelectedItem has no null check, so update and delete stay off without a selection.
        updateButton().disableProperty().bind(viewModel.selectedTreeItemProperty().isNull());
        deleteButton().disableProperty().bind(viewModel.selectedTreeItemProperty().isNull());

        viewModel.initializeData();

        initTreeTable();
    }

    /**
     * Shows every permission type with a check box that mirrors whether the type is in the view
     * model's list; ticking adds it, unticking removes it, and changes to the list (a new
     * selection, a cleared form) tick the boxes again. Types in the list that are not shown are
     * kept as they are.
     */
    private void bindAllowList(ListView<DTOType> listView, ObservableList<DTOType> allowList) {
        // One check state per shown type; cells only ever ask for types in PERMISSION_TYPES, so no
        // lookup returns null.
        Map<DTOType, BooleanProperty> checked = new EnumMap<>(DTOType.class);
        // Set while the boxes are being ticked from the list, so those ticks do not write back.
        boolean[] syncing = {false};

        for (DTOType type : PERMISSION_TYPES) {
            // Boxes start from the list as it is when bound.
            BooleanProperty property = new SimpleBooleanProperty(allowList.contains(type));
            property.addListener((observable, oldValue, newValue) -> {
                if (syncing[0]) {
                    return;
                }
                // The contains check keeps a type from being added twice when a box is ticked
                // again.
                if (newValue && !allowList.contains(type)) {
                    allowList.add(type);
                } else if (!newValue) {
                    // removeIf drops every copy, so a type listed twice is fully removed by one
                    // untick.
                    allowList.removeIf(t -> t == type);
                }
            });
            checked.put(type, property);
        }

        // Also fires after the boxes' own edits; those boxes already match the list, so no change
        // is written back.
        allowList.addListener((ListChangeListener<DTOType>) change -> {
            syncing[0] = true;
            try {
                checked.forEach((type, property) -> property.set(allowList.contains(type)));
            } finally {
                syncing[0] = false;
            }
        });

        // All five lists share this one unmodifiable list, so none can add or remove entries.
        listView.setItems(PERMISSION_TYPES);
        // checked::get hands each cell the property its check box is bound to.
        listView.setCellFactory(CheckBoxListCell.forListView(checked::get, new EnumStringConverter<>(DTOType.class)));
    }

    private void initTreeTable() {

        TreeTableColumn<Role, String> roleNameColumn = new TreeTableColumn<>(MvvmFX.i18n("MemberRoleView.roleName"));
        roleNameColumn.setMinWidth(210);
        // TreeItemPropertyValueFactory finds the getter by this name; a mismatched name leaves the
        // column blank.
        roleNameColumn.setCellValueFactory(new TreeItemPropertyValueFactory<>("name"));

        TreeTableColumn<Role, String> descriptionColumn = new TreeTableColumn<>(MvvmFX.i18n("MemberRoleView.description"));
        descriptionColumn.setMinWidth(270);
        descriptionColumn.setCellValueFactory(new TreeItemPropertyValueFactory<>("description"));

        TreeTableColumn<Role, String> idColumn = new TreeTableColumn<>(MvvmFX.i18n("MemberRoleView.id"));
        idColumn.setMinWidth(90);
        idColumn.setCellValueFactory(new TreeItemPropertyValueFactory<>("id"));

        treeTable.getColumns().add(roleNameColumn);
        treeTable.getColumns().add(descriptionColumn);
        treeTable.getColumns().add(idColumn);

        // The registry root is hidden, so its children show as top-level rows.
        TreeItem<Role> root = new RecursiveTreeItem<>(
                viewModel.getDataRegistry().getRootItem(),
                param -> viewModel.getDataRegistry().getChildren(param));
        treeTable.setRoot(root);
        treeTable.setShowRoot(false);
    }

    @Override
    public DTOTreeVM<Role> getViewModel() {
        return viewModel;
    }

    @Override
    public void resetForm() {
        // Clearing the selection first turns update and delete off before the form is emptied.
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
        // Redraws rows so cells show values changed on items already in the tree.
        treeTable.refresh();
    }

    @Override
    public void onActionDelete() {
        delete();
    }
}
