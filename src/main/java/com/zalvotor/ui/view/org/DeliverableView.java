/*
 * Screen for a workspace's deliverables: a filterable tree table, an edit form bound both ways to
 * DeliverableVM, toolbar buttons, and embedded or switchable sub-views for bundles, price list and
 * purchase orders. initialize wires everything in a fixed order, but the tree is only filled once
 * the view model's workspace id is set to a key found in the workspace item map. From that moment
 * the table's root is a RecursiveTreeItem over the deliverable registry, filtered by a predicate
 * the filter toggle switches on or off. The owner must supply the main view and this view's own
 * root through the setters, since the back and toolbar actions switch screens through them.
 */
package com.zalvotor.ui.view.org;

import com.zalvotor.model.dto.org.Deliverable;
import com.zalvotor.model.dto.parameter.DeliverableType;
import com.zalvotor.ui.util.RecursiveTreeItem;
import com.zalvotor.ui.util.WorkspaceItem;
import com.zalvotor.ui.view.DTOTreeVM;
import com.zalvotor.ui.view.DTOTreeView;
import com.zalvotor.ui.view.MainView;
import com.zalvotor.ui.view.Refreshable;
import com.zalvotor.ui.view.ToolBarView;
import com.zalvotor.ui.view.org.filter.TreeFilterView;
import com.zalvotor.ui.view.org.purchase.PurchaseOrderVM;
import com.zalvotor.ui.view.org.purchase.PurchaseOrderView;
import com.zalvotor.ui.view.org.report.PriceListVM;
import com.zalvotor.ui.view.org.report.PriceListView;

import de.saxsys.mvvmfx.FluentViewLoader;
import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;
import com.zalvotor.ui.util.MvvmFX;
import de.saxsys.mvvmfx.ViewTuple;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.cell.TreeItemPropertyValueFactory;
import javafx.scene.layout.VBox;
import javafx.util.Duration;
import javafx.util.StringConverter;
import javafx.util.converter.IntegerStringConverter;

import org.kordamp.ikonli.javafx.FontIcon;

public class DeliverableView extends ToolBarView implements FxmlView<DeliverableVM>, DTOTreeView<Deliverable> {

    /**
     * Current tree filter; it is bound inside initTreeTableData to either the workspace filter or
     * an accept-all predicate, depending on the filter toggle.
     */
    private final ObjectProperty<Predicate<Deliverable>> mainPredicate = new SimpleObjectProperty<>();
    @FXML
    private ToolBar toolBar;
    @FXML
    private ToggleButton filterButton;
    @FXML
    private TextField shortCode;
    @FXML
    private TextField title;
    @FXML
    private TextField sortOrder;
    @FXML
    private ComboBox<DeliverableType> deliverableType;
    @FXML
    private TreeTableView<Deliverable> treeTable;
    @FXML
    private VBox filterMenu;
    @FXML
    private VBox bundleBox;
    private MainView mainView;
    /**
     * Node to return to when a sub-view's back button is pressed.
     */
    private Parent ownRootView;
    private ViewTuple<BundleView, BundleVM> bundleView;
    private ViewTuple<PriceListView, PriceListVM> priceListView;
    private ViewTuple<PurchaseOrderView, PurchaseOrderVM> purchaseOrderView;
    /**
     * Optional extra hook run first when the toolbar refresh action fires; when null, it is
     * skipped.
     */
    private Refreshable refreshHandler;

    @InjectViewModel
    private DeliverableVM viewModel;

    public DeliverableView() {
        super();
    }

    @FXML
    public void initialize() {

        // The bundle sub-view follows this view's workspace id, so it switches workspaces together
        // with it.
        this.bundleView = FluentViewLoader.fxmlView(BundleView.class).load();
        this.bundleBox.getChildren().add(this.bundleView.getView());
        this.bundleView.getViewModel().workspaceIdProperty().bind(viewModel.workspaceIdProperty());

        // Loaded at once (unlike the price list), because onActionRefresh and the deferred refresh
        // below both call into it.
        this.purchaseOrderView = FluentViewLoader.fxmlView(PurchaseOrderView.class).load();
        this.purchaseOrderView.getCodeBehind().backButton().setOnAction(actionEvent -> {
            this.mainView.showView(this.ownRootView);
        });

        // From here on, filterButton refers to the toggle that initToolBar creates and adds to the
        // toolbar; the filter predicate reads that toggle.
        initToolBar(this.toolBar);
        this.shortCode.textProperty().bindBidirectional(this.viewModel.shortCodeProperty());
        this.title.textProperty().bindBidirectional(this.viewModel.titleProperty());
        // The converter turns the text field into an Integer property; text that does not parse as
        // an integer makes the converter throw while setting the value.
        this.sortOrder.textProperty().bindBidirectional(this.viewModel.sortOrderProperty(), new IntegerStringConverter());

        // The view model sees the combo box choice only through this binding, so it must not be
        // set elsewhere.
        this.viewModel.selectedDeliverableTypeProperty().bind(deliverableType.getSelectionModel().selectedItemProperty());
        this.deliverableType.setItems(this.viewModel.getDeliverableTypeList());
        this.deliverableType.setConverter(new StringConverter<DeliverableType>() {
            @Override
            public String toString(DeliverableType type) {
                return type != null ? type.getName() : null;
            }

            @Override
            public DeliverableType fromString(String s) {
                return deliverableType.getItems().stream().filter(type -> type.getName().equals(s.trim())).findFirst().orElse(null);
            }
        });

        // Binding the selection before initializeData does not lose an event: the initial
        // selection is null and the listener only matters for later changes.
        this.viewModel.selectedTreeItemProperty().bind(this.treeTable.getSelectionModel().selectedItemProperty());
        // Create needs a short code, a title and a chosen deliverable type; update and delete need
        // a selected row.
        this.createButton().disableProperty().bind(
                this.viewModel.shortCodeProperty().isEmpty()
                        .or(this.viewModel.titleProperty().isEmpty())
                        .or(this.viewModel.selectedDeliverableTypeProperty().isNull())
        );
        this.updateButton().disableProperty().bind(this.viewModel.selectedTreeItemProperty().isNull());
        this.deleteButton().disableProperty().bind(this.viewModel.selectedTreeItemProperty().isNull());

        // The filter starts on, so a newly loaded workspace shows only its own deliverable types.
        this.filterButton.setSelected(true);

        this.viewModel.initializeData();

        initTreeTable();
        bindBundleData();
        loadData();

        // Deferred to a later pulse of the FX thread, so the sub-views refresh after this
        // initialize has returned.
        Platform.runLater(this.bundleView.getCodeBehind()::refresh);
        Platform.runLater(this.purchaseOrderView.getCodeBehind()::refresh);

    }

    @Override
    protected void initToolBar(ToolBar toolBar) {
        super.initToolBar(toolBar);
        Duration duration = new Duration(500);

        // Tooltips appear after half a second. The two buttons after the filter toggle switch the
        // main view to the price list or the purchase order screen.
        this.filterButton = new ToggleButton();
        Tooltip tooltip = new Tooltip("Filter on/off");
        tooltip.setShowDelay(duration);
        this.filterButton.setTooltip(tooltip);
        FontIcon icon = new FontIcon();
        icon.setIconLiteral("gmi-gps-fixed");
        this.filterButton.setGraphic(icon);
        toolBar.getItems().add(this.filterButton);

        Button button = new Button();
        tooltip = new Tooltip("Price list");
        tooltip.setShowDelay(duration);
        button.setTooltip(tooltip);
        icon = new FontIcon();
        icon.setIconLiteral("gmi-list");
        button.setGraphic(icon);
        button.setOnAction(actionEvent -> {
            showPriceListView();
        });
        toolBar.getItems().add(button);

        button = new Button();
        tooltip = new Tooltip("Purchase order");
        tooltip.setShowDelay(duration);
        button.setTooltip(tooltip);
        icon = new FontIcon();
        icon.setIconLiteral("gmi-wallet-giftcard");
        button.setGraphic(icon);
        button.setOnAction(actionEvent -> {
            showPurchaseOrderView();
        });
        toolBar.getItems().add(button);
    }

    /**
     * The price list view is loaded on first use only, then reused; it is refreshed on each
     * showing, so it reflects current data.
     */
    private void showPriceListView() {

        if (this.priceListView == null) {
            this.priceListView = FluentViewLoader.fxmlView(PriceListView.class).load();
            this.priceListView.getCodeBehind().backButton().setOnAction(actionEvent -> {
                this.mainView.showView(this.ownRootView);
            });
        }
        this.mainView.showView(this.priceListView.getView());
        this.priceListView.getCodeBehind().refresh();

    }

    private void showPurchaseOrderView() {
        this.mainView.showView(this.purchaseOrderView.getView());
    }

    private void bindBundleData() {
        // Lets the bundle sub-view follow the deliverable row selected here.
        this.bundleView.getViewModel().selectedDeliverableTreeItemProperty().bind(this.viewModel.selectedTreeItemProperty());
    }

    private void loadData() {
        // Only a non-null id present in the workspace item map builds the tree. Each such change
        // appends that workspace's filter views to the filter menu and connects each one to the
        // bundle view for the component's DTO type.
        this.viewModel.workspaceIdProperty().addListener((observableValue, oldValue, newValue) -> {
            if (newValue != null) {
                WorkspaceItem wsi = this.viewModel.getWorkspaceItemMap().get(newValue);
                if (wsi != null) {
                    initTreeTableData(wsi);
                    for (FilterComponent component : wsi.getFilterComponentList()) {
                        ViewTuple<?, ?> viewTuple = FluentViewLoader.javaView(component.getViewClass()).load();
                        this.filterMenu.getChildren().add(viewTuple.getView());
                        this.bundleView.getViewModel().bindFilterViewItem((TreeFilterView) viewTuple.getCodeBehind(), component.getDtoType());
                    }
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void initTreeTable() {

        String shortCodeLabel = MvvmFX.i18n("DeliverableView.table.column.shortCode");
        TreeTableColumn<Deliverable, String> shortCodeColumn = new TreeTableColumn<>(shortCodeLabel);
        shortCodeColumn.setMinWidth(210);
        // TreeItemPropertyValueFactory finds the value through the Deliverable's shortCode
        // property method, or its getter, by reflection; the same applies to title and sortOrder
        // below.
        shortCodeColumn.setCellValueFactory(new TreeItemPropertyValueFactory<>("shortCode"));

        String titleLabel = MvvmFX.i18n("DeliverableView.table.column.title");
        TreeTableColumn<Deliverable, String> titleColumn = new TreeTableColumn<>(titleLabel);
        titleColumn.setMinWidth(270);
        titleColumn.setCellValueFactory(new TreeItemPropertyValueFactory<>("title"));

        String deliverableTypeLabel = MvvmFX.i18n("DeliverableView.table.column.deliverableType");
        TreeTableColumn<Deliverable, String> deliverableTypeColumn = new TreeTableColumn<>(deliverableTypeLabel);
        deliverableTypeColumn.setMinWidth(210);
        // Shows the type's name, looked up in the deliverable type registry by id; a missing id or
        // unknown type yields null and leaves the cell empty.
        deliverableTypeColumn.setCellValueFactory(param -> {
            if (param.getValue().getValue() != null && param.getValue().getValue().getDeliverableTypeId() != null) {
                DeliverableType deliverableType = this.viewModel.getDeliverableTypeRegistry().get(param.getValue().getValue().getDeliverableTypeId());
                if (deliverableType != null) {
                    return new ReadOnlyObjectWrapper<>(deliverableType.getName());
                }
            }
            return null;
        });

        String sortOrderLabel = MvvmFX.i18n("DeliverableView.table.column.sortOrder");
        TreeTableColumn<Deliverable, Integer> sortOrderColumn = new TreeTableColumn<>(sortOrderLabel);
        sortOrderColumn.setMinWidth(120);
        sortOrderColumn.setCellValueFactory(new TreeItemPropertyValueFactory<>("sortOrder"));


        this.treeTable.getColumns().add(shortCodeColumn);
        this.treeTable.getColumns().add(titleColumn);
        this.treeTable.getColumns().add(deliverableTypeColumn);
        this.treeTable.getColumns().add(sortOrderColumn);

    }

    private void initTreeTableData(WorkspaceItem wsi) {

        // Keeps an item when its own type id or a parent's type id equals the workspace's type id.
        // For example, with workspace type T, an item of type C whose parent has type T is kept,
        // while an item of type C with only C-typed parents is hidden.
        Predicate<Deliverable> filterPredicate = dto -> {

            if (dto == null) {
                return false;
            }

            Set<String> deliverableTypeIdSet = new HashSet<>();
            deliverableTypeIdSet.add(dto.getDeliverableTypeId());
            this.viewModel.getDataRegistry().getParents(dto).forEach(parent -> {
                deliverableTypeIdSet.add(parent.getDeliverableTypeId());
            });
            return deliverableTypeIdSet.contains(wsi.getDeliverableTypeId());

        };
        Predicate<Deliverable> disableFilterPredicate = dto -> true;

        // Re-evaluated whenever the toggle changes, which swaps the predicate bound into the tree
        // root.
        this.mainPredicate.bind(Bindings.createObjectBinding(() -> {
            if (this.filterButton.isSelected() == false) {
                return disableFilterPredicate;
            } else {
                return filterPredicate;
            }
        }, this.filterButton.selectedProperty()));

        // Children come from the registry on each lookup; the registry's own root is hidden, so
        // its children appear as top-level rows.
        RecursiveTreeItem<Deliverable> root = new RecursiveTreeItem<>(this.viewModel.getDataRegistry().getRootItem(), param -> this.viewModel.getDataRegistry().getChildren(param));
        root.predicateProperty().bind(this.mainPredicate);

        this.treeTable.setRoot(root);
        this.treeTable.setShowRoot(false);
    }

    @Override
    public DTOTreeVM<Deliverable> getViewModel() {
        return this.viewModel;
    }

    @Override
    public void resetForm() {
        // Clearing the table selection first sets the view model's selected item to null through
        // the binding, and only then empties the form.
        this.treeTable.getSelectionModel().clearSelection();
        this.viewModel.clearFormData();
    }

    @Override
    public void refresh() {
        // Runs the shared refresh first, then rebuilds the deliverable type list from the
        // workspace.
        DTOTreeView.super.refresh();
        this.viewModel.refresh();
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
        // Order: outside handler, this view and its type list, the purchase order view, and
        // finally a redraw of the table cells so the type name column is looked up again.
        if (this.refreshHandler != null) {
            this.refreshHandler.refresh();
        }
        refresh();
        if (this.purchaseOrderView != null) {
            this.purchaseOrderView.getCodeBehind().refresh();
        }
        this.treeTable.refresh();
    }

    @Override
    public void onActionDelete() {
        delete();
    }

    public void setMainView(MainView mainView) {
        this.mainView = mainView;
    }

    public void setOwnRootView(Parent ownRootView) {
        this.ownRootView = ownRootView;
    }

    public void setRefreshHandler(Refreshable refreshHandler) {
        this.refreshHandler = refreshHandler;
    }
}
