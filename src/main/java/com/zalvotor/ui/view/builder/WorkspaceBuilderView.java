/*
 * Wires an FXML form to WorkspaceBuilderVM. Text fields and the type box are bound both ways, and
 * two check-box lists mirror view-model lists. The selections of the deliverable-type tree and the
 * workspace table drive view-model properties. Picking a workspace moves the tree selection to
 * that workspace's parent. The enabled state of the tool-bar buttons follows those selections and
 * the form fields. Tool-bar actions delegate to the DTOListView operations.
 */
package com.zalvotor.ui.view.builder;

import com.zalvotor.model.dto.org.Workspace;
import com.zalvotor.model.dto.parameter.DeliverableType;
import com.zalvotor.ui.util.RecursiveTreeItem;
import com.zalvotor.ui.util.WorkspaceItem;
import com.zalvotor.ui.util.converter.EnumStringConverter;
import com.zalvotor.ui.view.DTOListVM;
import com.zalvotor.ui.view.DTOListView;
import com.zalvotor.ui.view.ToolBarView;
import com.zalvotor.ui.view.org.AppendableComponent;
import com.zalvotor.ui.view.org.FilterComponent;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;
import com.zalvotor.ui.util.MvvmFX;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.MapChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.cell.CheckBoxListCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TreeItemPropertyValueFactory;
import javafx.util.StringConverter;
import javafx.util.converter.IntegerStringConverter;

/**
 * Builds the workspaces, the user-defined menu entries: name, type, the deliverable type they
 * appear under, their order, and the panes and filters they offer. The table lists the
 * workspaces; selecting one loads it into the form.
 */
public class WorkspaceBuilderView extends ToolBarView implements FxmlView<WorkspaceBuilderVM>, DTOListView<Workspace> {

    /**
     * FXML fields are injected by the loader before initialize runs and are null before that.
     */
    @FXML
    private ToolBar toolBar;
    @FXML
    private TextField workspaceName;
    @FXML
    private ComboBox<Workspace.WorkspaceType> workspaceType;
    @FXML
    private TextField sortOrder;
    @FXML
    private TreeTableView<DeliverableType> deliverableTypeTable;
    @FXML
    private ListView<AppendableComponent> appendableList;
    @FXML
    private ListView<FilterComponent> filterList;
    @FXML
    private TableView<WorkspaceItem> workspaceTable;

    /**
     * Injected by mvvmFX before initialize, which reads it straight away.
     */
    @InjectViewModel
    private WorkspaceBuilderVM viewModel;

    /**
     * The table's rows: the workspace items, rebuilt whenever the item map changes.
     */
    private final ObservableList<WorkspaceItem> workspaceItems = FXCollections.observableArrayList();

    /**
     * Order matters here. initTables sets the tree root before the selection listener can call
     * find on it. The map listener is also installed before initializeData, so the data it loads
     * reaches the table.
     */
    @FXML
    public void initialize() {

        initToolBar(toolBar);

        // bindBidirectional first copies the view model's value into the field.
        workspaceName.textProperty().bindBidirectional(viewModel.workspaceNameProperty());
        workspaceType.setItems(viewModel.getWorkspaceTypeList());
        workspaceType.setConverter(new EnumStringConverter<>(Workspace.WorkspaceType.class));
        workspaceType.valueProperty().bindBidirectional(viewModel.selectedWorkspaceTypeProperty());
        // IntegerStringConverter turns an empty field into null rather than a number.
        sortOrder.textProperty().bindBidirectional(viewModel.sortOrderProperty(), new IntegerStringConverter());

        // Appendable names come from i18n keys built from the constant name, so a constant X is
        // shown under the key "AppendableComponent.X".
        bindChoiceList(appendableList, FXCollections.observableArrayList(AppendableComponent.values()),
                viewModel.getSelectedAppendableList(), component -> MvvmFX.i18n("AppendableComponent." + component.name()));
        // Filter names go through EnumStringConverter instead of hand-built keys.
        EnumStringConverter<FilterComponent> filterNames = new EnumStringConverter<>(FilterComponent.class);
        bindChoiceList(filterList, FXCollections.observableArrayList(FilterComponent.values()),
                viewModel.getSelectedFilterList(), filterNames::toString);

        initTables();

        // These are one-way bindings, so the view-model properties cannot be set elsewhere while
        // bound; JavaFX throws if they are.
        viewModel.selectedDeliverableTypeProperty().bind(deliverableTypeTable.getSelectionModel().selectedItemProperty());
        viewModel.selectedWorkspaceItemProperty().bind(workspaceTable.getSelectionModel().selectedItemProperty());
        // A selected workspace shows its parent in the tree, which is where a new parent is picked.
        viewModel.selectedWorkspaceItemProperty().addListener((observable, oldValue, newValue) -> {
            // Clearing the workspace selection leaves the tree selection as it was.
            if (newValue != null) {
                // A workspace whose deliverable type is not found in the tree clears the tree
                // selection, so a stale parent is not shown.
                TreeItem<DeliverableType> parent = find(deliverableTypeTable.getRoot(), newValue.getDeliverableTypeId());
                if (parent != null) {
                    deliverableTypeTable.getSelectionModel().select(parent);
                } else {
                    deliverableTypeTable.getSelectionModel().clearSelection();
                }
            }
        });

        // create reads the parent without a check, and a workspace without name or type has no
        // menu entry.
        createButton().disableProperty().bind(
                viewModel.workspaceNameProperty().isEmpty()
                        .or(viewModel.selectedWorkspaceTypeProperty().isNull())
                        .or(viewModel.selectedDeliverableTypeProperty().isNull()));
        // Update and delete act on the selected workspace, so they stay off without one.
        updateButton().disableProperty().bind(viewModel.selectedWorkspaceItemProperty().isNull());
        deleteButton().disableProperty().bind(viewModel.selectedWorkspaceItemProperty().isNull());

        viewModel.initializeData();
    }

    /**
     * Shows every choice with a check box that mirrors whether it is in the chosen list; ticking
     * adds it, unticking removes it, and changes to the list (a new selection, a cleared form)
     * tick the boxes again.
     */
    private <E> void bindChoiceList(ListView<E> listView, ObservableList<E> choices, ObservableList<E> chosen,
                                    Function<E, String> name) {
        // Holds one property per choice, which the cell factory looks up by item.
        Map<E, BooleanProperty> checked = new HashMap<>();
        // Set while the boxes are being ticked from the list, so those ticks do not write back.
        boolean[] syncing = {false};

        // Each box starts ticked if its choice is already in the chosen list at bind time.
        for (E choice : choices) {
            BooleanProperty property = new SimpleBooleanProperty(chosen.contains(choice));
            property.addListener((observable, oldValue, newValue) -> {
                // Ticks made while re-syncing from the list must not write back into the list
                // being notified.
                if (syncing[0]) {
                    return;
                }
                // The contains check keeps a choice from being added twice.
                if (newValue && !chosen.contains(choice)) {
                    chosen.add(choice);
                } else if (!newValue) {
                    // remove drops only the first occurrence of the choice.
                    chosen.remove(choice);
                }
            });
            checked.put(choice, property);
        }

        // Any change re-ticks every box. For example, when chosen goes from [A] to [B], A is
        // unticked and B ticked. Without the flag, unticking A would call remove on the list
        // during its own change notification.
        chosen.addListener((ListChangeListener<E>) change -> {
            syncing[0] = true;
            // finally clears the flag even if a property listener throws, so later ticks still
            // write through.
            try {
                checked.forEach((choice, property) -> property.set(chosen.contains(choice)));
            } finally {
                syncing[0] = false;
            }
        });

        // The view always lists every choice; only the ticks reflect the chosen list.
        listView.setItems(choices);
        // CheckBoxListCell takes each item's tick state from the map. The converter only renders
        // names, and its fromString returns null.
        listView.setCellFactory(CheckBoxListCell.forListView(checked::get, new StringConverter<>() {
            @Override
            public String toString(E choice) {
                // Empty cells have null items and show an empty string.
                return choice != null ? name.apply(choice) : "";
            }

            @Override
            public E fromString(String text) {
                return null;
            }
        }));
    }

    private void initTables() {

        // TreeItemPropertyValueFactory reads a nameProperty() or getName() on each
        // DeliverableType.
        TreeTableColumn<DeliverableType, String> typeColumn = new TreeTableColumn<>(MvvmFX.i18n("WorkspaceBuilderView.parent"));
        typeColumn.setMinWidth(210);
        typeColumn.setCellValueFactory(new TreeItemPropertyValueFactory<>("name"));
        deliverableTypeTable.getColumns().add(typeColumn);
        // The registry supplies both the root item and each item's children. The root is hidden,
        // so top-level types appear as first-level rows.
        deliverableTypeTable.setRoot(new RecursiveTreeItem<>(
                viewModel.getDeliverableTypeRegistry().getRootItem(),
                param -> viewModel.getDeliverableTypeRegistry().getChildren(param)));
        deliverableTypeTable.setShowRoot(false);

        TableColumn<WorkspaceItem, String> nameColumn = new TableColumn<>(MvvmFX.i18n("WorkspaceBuilderView.workspaceName"));
        nameColumn.setMinWidth(180);
        nameColumn.setCellValueFactory(new PropertyValueFactory<>("name"));

        TableColumn<WorkspaceItem, Workspace.WorkspaceType> workspaceTypeColumn = new TableColumn<>(MvvmFX.i18n("WorkspaceBuilderView.workspaceType"));
        workspaceTypeColumn.setMinWidth(120);
        // The type is read once into a fixed property, so a type changed in place shows only after
        // the table redraws.
        workspaceTypeColumn.setCellValueFactory(param -> new SimpleObjectProperty<>(param.getValue().getWorkspace().getWorkspaceType()));

        TableColumn<WorkspaceItem, String> parentColumn = new TableColumn<>(MvvmFX.i18n("WorkspaceBuilderView.parent"));
        parentColumn.setMinWidth(150);
        // PropertyValueFactory finds the getter by reflection, so "parentGroupName" needs
        // getParentGroupName(). A name that does not match gives an empty cell.
        parentColumn.setCellValueFactory(new PropertyValueFactory<>("parentGroupName"));

        TableColumn<WorkspaceItem, Integer> sortOrderColumn = new TableColumn<>(MvvmFX.i18n("WorkspaceBuilderView.sortOrder"));
        sortOrderColumn.setMinWidth(60);
        sortOrderColumn.setCellValueFactory(new PropertyValueFactory<>("sortOrder"));

        TableColumn<WorkspaceItem, String> appendablesColumn = new TableColumn<>(MvvmFX.i18n("WorkspaceBuilderView.appendables"));
        appendablesColumn.setMinWidth(210);
        appendablesColumn.setCellValueFactory(new PropertyValueFactory<>("appendableComponentNames"));

        TableColumn<WorkspaceItem, String> filtersColumn = new TableColumn<>(MvvmFX.i18n("WorkspaceBuilderView.filters"));
        filtersColumn.setMinWidth(150);
        filtersColumn.setCellValueFactory(new PropertyValueFactory<>("filterComponentNames"));

        workspaceTable.getColumns().add(nameColumn);
        workspaceTable.getColumns().add(workspaceTypeColumn);
        workspaceTable.getColumns().add(parentColumn);
        workspaceTable.getColumns().add(sortOrderColumn);
        workspaceTable.getColumns().add(appendablesColumn);
        workspaceTable.getColumns().add(filtersColumn);

        // A TableView cannot show a map, so the map's values are copied into a list. Every map
        // change rebuilds the whole list in the map's iteration order.
        workspaceItems.setAll(viewModel.getWorkspaceItemMap().values());
        viewModel.getWorkspaceItemMap().addListener((MapChangeListener<String, WorkspaceItem>) change ->
                workspaceItems.setAll(viewModel.getWorkspaceItemMap().values()));
        workspaceTable.setItems(workspaceItems);
    }

    /**
     * The tree item of the deliverable type with this id under the item, or null.
     */
    private static TreeItem<DeliverableType> find(TreeItem<DeliverableType> item, String id) {
        // A null id matches nothing, so a workspace without a deliverable type selects no tree
        // row.
        if (id == null) {
            return null;
        }
        // The search is depth-first and returns the first match; the starting item itself is never
        // compared. With root→A→B and B's id, A is tested, then find recurses into A and returns
        // B.
        for (TreeItem<DeliverableType> child : item.getChildren()) {
            TreeItem<DeliverableType> found = id.equals(child.getValue().getId()) ? child : find(child, id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Gives the DTOListView operations access to this view model.
     */
    @Override
    public DTOListVM<Workspace> getViewModel() {
        return viewModel;
    }

    @Override
    public void resetForm() {
        // The selections are cleared first, which sets both bound selection properties to null
        // before the form data are cleared.
        workspaceTable.getSelectionModel().clearSelection();
        deliverableTypeTable.getSelectionModel().clearSelection();
        viewModel.clearFormData();
    }

    /**
     * Each tool-bar action only delegates to the matching DTOListView operation.
     */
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
