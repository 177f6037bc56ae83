/*
 * Builds the organization menu from the fixed MENU table plus one link per workspace of the
 * selected organization, kept to what the user's role allows, and rebuilds it whenever workspaces,
 * the organization name or top-level deliverable types change. Choosing an item loads its screen
 * once through mvvmFX and caches it, by DTO type or by workspace id. The screen is then wired to
 * this view, put into the scroll pane and refreshed. Shared lists are loaded by refreshing the
 * screens marked shared.
 */
package com.zalvotor.ui.view;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.Workspace;
import com.zalvotor.model.dto.parameter.DeliverableType;
import com.zalvotor.model.dto.parameter.Role;
import com.zalvotor.ui.util.LinkItem;
import com.zalvotor.ui.util.MvvmFX;
import com.zalvotor.ui.util.WorkspaceItem;
import com.zalvotor.ui.view.builder.WorkspaceBuilderView;
import com.zalvotor.ui.view.org.DeliverableVM;
import com.zalvotor.ui.view.org.DeliverableView;
import com.zalvotor.ui.view.org.MemberView;
import com.zalvotor.ui.view.org.MembershipView;
import com.zalvotor.ui.view.org.OrganizationDetailView;
import com.zalvotor.ui.view.org.cashflow.TransactionView;
import com.zalvotor.ui.view.org.hr.WorkTimeView;
import com.zalvotor.ui.view.org.purchase.SupplierView;
import com.zalvotor.ui.view.org.report.SalesReportView;
import com.zalvotor.ui.view.org.report.WorkTimeReportView;
import com.zalvotor.ui.view.org.sales.CustomerView;
import com.zalvotor.ui.view.org.sales.SalesPointVM;
import com.zalvotor.ui.view.org.sales.SalesPointView;
import com.zalvotor.ui.view.org.setting.ExchangeRateView;
import com.zalvotor.ui.view.org.setting.TransactionCategoryView;
import com.zalvotor.ui.view.org.warehouse.WarehouseView;
import com.zalvotor.ui.view.parameter.ContractTypeView;
import com.zalvotor.ui.view.parameter.CountryView;
import com.zalvotor.ui.view.parameter.CurrencyView;
import com.zalvotor.ui.view.parameter.DeliverableTypeMappingView;
import com.zalvotor.ui.view.parameter.DeliverableTypeView;
import com.zalvotor.ui.view.parameter.GenderView;
import com.zalvotor.ui.view.parameter.MemberRoleView;
import com.zalvotor.ui.view.parameter.PropertyView;
import com.zalvotor.ui.view.parameter.RatingView;
import com.zalvotor.ui.view.parameter.StatusTypeMappingView;
import com.zalvotor.ui.view.parameter.StatusTypeView;
import com.zalvotor.ui.view.parameter.UnitView;

import de.saxsys.mvvmfx.FluentViewLoader;
import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;
import de.saxsys.mvvmfx.ViewModel;
import de.saxsys.mvvmfx.ViewTuple;

import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Comparator;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.collections.ListChangeListener;
import javafx.collections.MapChangeListener;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.VBox;

/**
 * The window of the selected organization: a menu of the screens the user's role allows, grouped,
 * under the organization's name, with the workspaces under their parent deliverable type, and the
 * content pane that shows the chosen screen. Screens open sub-screens through showView.
 */
public class MainView
        implements FxmlView<MainVM>,
        Initializable {

    /**
     * One menu row: the suffix of the i18n group key, the DTO type whose name keys the label and
     * whose value the role must allow, the screen class, and whether refreshSharedData refreshes
     * that screen.
     */
    private record MenuEntry(String group, DTOType type, Class<? extends FxmlView<? extends ViewModel>> viewClass,
                             boolean shared) {
    }

    /**
     * The order here sets the order of rows within a group and of the groups themselves, since a
     * group is created at its first allowed entry. With every entry allowed the groups appear as
     * org, sales, finance, parameter, catalogue, hr.
     */
    private static final List<MenuEntry> MENU = List.of(
            new MenuEntry("org", DTOType.MEMBER, MemberView.class, true),
            new MenuEntry("org", DTOType.MEMBERSHIP, MembershipView.class, true),
            new MenuEntry("sales", DTOType.CUSTOMER, CustomerView.class, true),
            new MenuEntry("org", DTOType.ORGANIZATION, OrganizationDetailView.class, false),
            new MenuEntry("finance", DTOType.EXCHANGE_RATE, ExchangeRateView.class, true),
            new MenuEntry("parameter", DTOType.ROLE, MemberRoleView.class, false),
            new MenuEntry("parameter", DTOType.PROPERTY, PropertyView.class, false),
            new MenuEntry("parameter", DTOType.COUNTRY, CountryView.class, false),
            new MenuEntry("parameter", DTOType.CURRENCY, CurrencyView.class, false),
            new MenuEntry("parameter", DTOType.UNIT, UnitView.class, false),
            new MenuEntry("parameter", DTOType.STATUS_TYPE, StatusTypeView.class, true),
            new MenuEntry("parameter", DTOType.STATUS_TYPE_MAPPING, StatusTypeMappingView.class, false),
            new MenuEntry("parameter", DTOType.RATING, RatingView.class, false),
            new MenuEntry("parameter", DTOType.GENDER, GenderView.class, false),
            new MenuEntry("parameter", DTOType.CONTRACT_TYPE, ContractTypeView.class, false),
            new MenuEntry("catalogue", DTOType.DELIVERABLE_TYPE, DeliverableTypeView.class, true),
            new MenuEntry("catalogue", DTOType.DELIVERABLE_TYPE_MAPPING, DeliverableTypeMappingView.class, true),
            new MenuEntry("org", DTOType.WORKSPACE, WorkspaceBuilderView.class, true),
            new MenuEntry("org", DTOType.WAREHOUSE, WarehouseView.class, true),
            new MenuEntry("finance", DTOType.TRANSACTION_CATEGORY, TransactionCategoryView.class, true),
            new MenuEntry("finance", DTOType.SUPPLIER, SupplierView.class, true),
            new MenuEntry("finance", DTOType.TRANSACTION, TransactionView.class, false),
            new MenuEntry("finance", DTOType.SALES_REPORT, SalesReportView.class, false),
            new MenuEntry("hr", DTOType.WORK_TIME, WorkTimeView.class, false),
            new MenuEntry("hr", DTOType.WORK_TIME_REPORT, WorkTimeReportView.class, false));

    @FXML
    private ProgressIndicator progressIndicator;
    @FXML
    private VBox mainMenuPane;
    @FXML
    private ScrollPane mainScrollPane;
    @FXML
    private TreeView<LinkItem> treeMenu;
    /**
     * Screens from MENU keyed by DTO type; content fills this on first use and the screens are
     * kept for the life of this view.
     */
    private final Map<DTOType, ViewTuple<?, ?>> contentMap = new HashMap<>();
    /**
     * Links in the current menu mapped to their workspace ids. LinkItem does not override equals,
     * so lookups match only the link objects created by the last createMenu.
     */
    private final Map<LinkItem, String> workspaceLinks = new HashMap<>();
    /**
     * Workspace screens keyed by workspace id. Unlike workspaceLinks this map is not cleared on a
     * rebuild, so a workspace keeps its screen across menu rebuilds.
     */
    private final Map<String, ViewTuple<?, ?>> workspaceViews = new HashMap<>();

    @InjectViewModel
    private MainVM viewModel;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Since managed follows visible, a hidden menu pane or spinner gives up its layout space.
        mainMenuPane.managedProperty().bind(mainMenuPane.visibleProperty());
        progressIndicator.managedProperty().bind(progressIndicator.visibleProperty());
        // The spinner shows exactly while the UI module reports processing; the selection listener
        // reads the same flag to block navigation.
        progressIndicator.visibleProperty().bind(viewModel.uiModule().processingProperty());

        viewModel.initializeData();
        // The hidden root holds only the organization item, which createMenu adds as its single
        // child.
        treeMenu.setShowRoot(false);
        bindTreeItem();
        // Any change to the workspace map rebuilds the whole menu rather than patching it.
        viewModel.getWorkspaceItemMap().addListener((MapChangeListener<String, WorkspaceItem>) change -> createMenu());
        // The organization's name reaches the menu after reloadData has built it for a newly chosen organization.
        viewModel.rootMenuItemProperty().addListener((observable, oldValue, newValue) -> createMenu());
        // Workspace groups are named after deliverable types, which may arrive after the workspaces.
        viewModel.getDeliverableTypeRegistry().getChildren(null).addListener((ListChangeListener<DeliverableType>) change -> createMenu());
    }

    /**
     * Rebuilds the menu for the selected organization and the user's role there, and loads the
     * data the screens share.
     */
    public void reloadData() {
        // The previous screen is taken off first so it does not stay on show under the new menu.
        mainScrollPane.setContent(null);
        createMenu();
        refreshSharedData();
    }

    /**
     * Loads the lists that several screens read (members, workspaces and the others the menu
     * holds) through the screens that keep them.
     */
    private void refreshSharedData() {
        // content loads any shared screen not loaded yet, so this loop creates those screens even
        // when the role keeps them out of the menu. Only code-behinds that implement Refreshable
        // are refreshed.
        for (MenuEntry entry : MENU) {
            if (entry.shared() && content(entry.type()).getCodeBehind() instanceof Refreshable refreshable) {
                refreshable.refresh();
            }
        }
    }

    public void showView(Parent view) {
        mainScrollPane.setContent(view);
    }

    private void createMenu() {
        // With a null role, allowed rejects every type, so the menu holds only the organization
        // item.
        Role role = viewModel.getMemberRoleForUser();
        TreeItem<LinkItem> orgItem = new TreeItem<>(viewModel.rootMenuItemProperty().get());
        Map<String, TreeItem<LinkItem>> groups = new LinkedHashMap<>();
        for (MenuEntry entry : MENU) {
            if (allowed(role, entry.type())) {
                group(orgItem, groups, MvvmFX.i18n("MainView.menu.group." + entry.group()))
                        .getChildren().add(new TreeItem<>(new LinkItem(MvvmFX.i18n("MainView.menu." + entry.type().name()), entry.type())));
            }
        }
        // Links from the previous menu are dropped because the whole tree is replaced below.
        workspaceLinks.clear();
        // Only workspaces of the selected organization are listed, ordered by sortOrder with nulls
        // last. For example, sort orders 2, null, 1 come out as 1, 2, null.
        viewModel.getWorkspaceItemMap().entrySet().stream()
                .filter(e -> e.getValue().getWorkspace().belongsTo(viewModel.selectedOrganizationProperty().get()))
                .sorted(Comparator.comparing(e -> e.getValue().getSortOrder(), Comparator.nullsLast(Comparator.naturalOrder())))
                .forEach(e -> {
                    Workspace.WorkspaceType type = e.getValue().getWorkspace().getWorkspaceType();
                    // Catalogue workspaces open deliverables and point-of-sale workspaces open
                    // sales orders; any other workspace type gets no link.
                    DTOType opens = type == Workspace.WorkspaceType.CATALOGUE ? DTOType.DELIVERABLE
                            : type == Workspace.WorkspaceType.POINT_OF_SALE ? DTOType.SALES_ORDER : null;
                    // The role is checked against the type the link opens, not against the
                    // workspace.
                    if (opens != null && allowed(role, opens)) {
                        LinkItem link = new LinkItem(e.getValue().getName(), opens);
                        workspaceLinks.put(link, e.getKey());
                        // A workspace link joins a MENU group when the parent group name equals
                        // that group's translated name. Otherwise it starts a new group after the
                        // MENU groups.
                        group(orgItem, groups, e.getValue().getParentGroupName()).getChildren().add(new TreeItem<>(link));
                    }
                });
        orgItem.setExpanded(true);
        // The tree is replaced as a whole on every rebuild, with a new root each time.
        TreeItem<LinkItem> rootItem = new TreeItem<>(new LinkItem("ROOT", DTOType.RESERVED));
        rootItem.getChildren().add(orgItem);
        treeMenu.setRoot(rootItem);
    }

    private static boolean allowed(Role role, DTOType type) {
        // The role's allowMenu list is matched against the type's getType value; a type whose
        // value is absent gets no row.
        return role != null && role.allowMenu().contains(type.getType());
    }

    private static TreeItem<LinkItem> group(TreeItem<LinkItem> orgItem, Map<String, TreeItem<LinkItem>> groups, String name) {
        // Group items are created on first use and appended to the organization item. Headers
        // carry RESERVED, which has no MENU entry, so selecting one shows nothing.
        return groups.computeIfAbsent(name, group -> {
            TreeItem<LinkItem> item = new TreeItem<>(new LinkItem(group, DTOType.RESERVED));
            item.setExpanded(true);
            orgItem.getChildren().add(item);
            return item;
        });
    }

    private void bindTreeItem() {
        treeMenu.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            // While a request is running, selection is pushed back to the first row.
            if (newValue == null) {
                // A cleared selection, for example after the tree has been replaced, needs no
                // action.
                return;
            }
            if (progressIndicator.isVisible()) {
                // Row 0 is the organization item. Selecting it again while it is already selected
                // raises no further change, so this does not loop.
                treeMenu.getSelectionModel().select(0);
                return;
            }
            // Workspace links are resolved by identity through workspaceLinks. Other items open
            // the screen of their DTO type, and group headers resolve to null.
            String workspaceId = workspaceLinks.get(newValue.getValue());
            ViewTuple<?, ?> tuple = workspaceId != null ? workspace(workspaceId) : content(newValue.getValue().getType());
            if (tuple != null) {
                showView(tuple.getView());
                // The screen's data is refreshed every time it is opened, not only on the first
                // load.
                if (tuple.getCodeBehind() instanceof Refreshable refreshable) {
                    refreshable.refresh();
                }
                // A point-of-sale screen also reloads its bundle each time it is shown.
                if (tuple.getCodeBehind() instanceof SalesPointView pos) {
                    pos.refreshBundle();
                }
            }
        });
    }

    /**
     * Each screen is loaded on first use and kept.
     */
    private ViewTuple<?, ?> content(DTOType type) {
        // containsKey is used, so a type with no MENU entry is searched again on every call and
        // yields null.
        if (!contentMap.containsKey(type)) {
            // Loading runs outside computeIfAbsent because wire can call content for other types,
            // which would change the map inside its own mapping function.
            MENU.stream().filter(entry -> entry.type() == type).findFirst()
                    .ifPresent(entry -> contentMap.put(type, wire(FluentViewLoader.fxmlView(entry.viewClass()).load())));
        }
        return contentMap.get(type);
    }

    /**
     * The screen of a workspace, loaded on first use with the workspace's id, and again once the
     * workspace's type no longer matches the loaded screen.
     */
    private ViewTuple<?, ?> workspace(String workspaceId) {
        // The workspace id must be in the workspace item map, or this line throws on the null
        // entry.
        boolean pointOfSale = viewModel.getWorkspaceItemMap().get(workspaceId).getWorkspace().getWorkspaceType() == Workspace.WorkspaceType.POINT_OF_SALE;
        // A cached screen of the wrong kind is dropped. A workspace switched from catalogue to
        // point of sale still holds a DeliverableView, so the test is false and the mapping
        // becomes null. computeIfAbsent below then loads a SalesPointView.
        workspaceViews.computeIfPresent(workspaceId, (id, tuple) -> tuple.getCodeBehind() instanceof SalesPointView == pointOfSale ? tuple : null);
        return workspaceViews.computeIfAbsent(workspaceId, id -> {
            if (pointOfSale) {
                ViewTuple<SalesPointView, SalesPointVM> pos = FluentViewLoader.fxmlView(SalesPointView.class).load();
                pos.getCodeBehind().setMainView(this);
                pos.getCodeBehind().setOwnRootView(pos.getView());
                pos.getViewModel().workspaceIdProperty().set(id);
                return pos;
            }
            ViewTuple<DeliverableView, DeliverableVM> tuple = FluentViewLoader.fxmlView(DeliverableView.class).load();
            tuple.getCodeBehind().setMainView(this);
            tuple.getCodeBehind().setOwnRootView(tuple.getView());
            // Unlike a point-of-sale screen, a deliverable screen can ask for the shared lists to
            // be reloaded.
            tuple.getCodeBehind().setRefreshHandler(this::refreshSharedData);
            tuple.getViewModel().workspaceIdProperty().set(id);
            return tuple;
        });
    }

    /**
     * Hands the main view to screens that open sub-screens in it.
     */
    private ViewTuple<?, ?> wire(ViewTuple<?, ?> tuple) {
        // Master-detail screens receive this view and their own root node, so they can show
        // sub-screens through showView.
        if (tuple.getCodeBehind() instanceof MasterDetailView masterDetail) {
            masterDetail.setMainView(this);
            masterDetail.setOwnRootView(tuple.getView());
        }
        // The sales report reads from the supplier, customer and transaction screens, which
        // content loads if needed. The casts hold because MENU maps those types to those view
        // classes.
        if (tuple.getCodeBehind() instanceof SalesReportView report) {
            report.setSupplierView((SupplierView) content(DTOType.SUPPLIER).getCodeBehind());
            report.setCustomerView((CustomerView) content(DTOType.CUSTOMER).getCodeBehind());
            report.setTransactionView((TransactionView) content(DTOType.TRANSACTION).getCodeBehind());
        }
        if (tuple.getCodeBehind() instanceof WorkTimeView workTime) {
            workTime.setRefreshHandler(this::refreshSharedData);
        }
        return tuple;
    }

    @FXML
    private void onMenuClicked() {
        // Because managed is bound to visible, hiding the pane also frees its space.
        mainMenuPane.setVisible(!mainMenuPane.isVisible());
    }

    /**
     * Leaves the organization: with no organization selected the home window shows again.
     */
    @FXML
    private void onHome() {
        viewModel.selectedOrganizationProperty().set(null);
    }
}
