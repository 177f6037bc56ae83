package com.zalvotor.ui.view;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.parameter.Role;
import com.zalvotor.ui.util.LinkItem;
import com.zalvotor.ui.util.MvvmFX;
import com.zalvotor.ui.view.org.MemberView;
import com.zalvotor.ui.view.org.MembershipView;
import com.zalvotor.ui.view.parameter.CountryView;
import com.zalvotor.ui.view.parameter.CurrencyView;
import com.zalvotor.ui.view.parameter.MemberRoleView;
import com.zalvotor.ui.view.parameter.PropertyView;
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
import java.util.Map;
import java.util.ResourceBundle;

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
 * under the organization's name, and the content pane that shows the chosen screen.
 */
public class MainView
        implements FxmlView<MainVM>,
        Initializable {

    private record MenuEntry(String group, DTOType type, Class<? extends FxmlView<? extends ViewModel>> viewClass) {
    }

    private static final List<MenuEntry> MENU = List.of(
            new MenuEntry("org", DTOType.MEMBER, MemberView.class),
            new MenuEntry("org", DTOType.MEMBERSHIP, MembershipView.class),
            new MenuEntry("parameter", DTOType.ROLE, MemberRoleView.class),
            new MenuEntry("parameter", DTOType.PROPERTY, PropertyView.class),
            new MenuEntry("parameter", DTOType.COUNTRY, CountryView.class),
            new MenuEntry("parameter", DTOType.CURRENCY, CurrencyView.class),
            new MenuEntry("parameter", DTOType.UNIT, UnitView.class));

    @FXML
    private ProgressIndicator progressIndicator;
    @FXML
    private VBox mainMenuPane;
    @FXML
    private ScrollPane mainScrollPane;
    @FXML
    private TreeView<LinkItem> treeMenu;
    private final Map<DTOType, ViewTuple<?, ?>> contentMap = new HashMap<>();

    @InjectViewModel
    private MainVM viewModel;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        mainMenuPane.managedProperty().bind(mainMenuPane.visibleProperty());
        progressIndicator.managedProperty().bind(progressIndicator.visibleProperty());
        progressIndicator.visibleProperty().bind(viewModel.uiModule().processingProperty());

        viewModel.initializeData();
        treeMenu.setShowRoot(false);
        bindTreeItem();
    }

    /**
     * Rebuilds the menu for the selected organization and the user's role there.
     */
    public void reloadData() {
        mainScrollPane.setContent(null);
        createMenu();
    }

    public void showView(Parent view) {
        mainScrollPane.setContent(view);
    }

    private void createMenu() {
        Role role = viewModel.getMemberRoleForUser();
        TreeItem<LinkItem> orgItem = new TreeItem<>(viewModel.rootMenuItemProperty().get());
        Map<String, TreeItem<LinkItem>> groups = new LinkedHashMap<>();
        for (MenuEntry entry : MENU) {
            if (role == null || !role.allowMenu().contains(entry.type().getType())) {
                continue;
            }
            groups.computeIfAbsent(entry.group(), group -> {
                TreeItem<LinkItem> item = new TreeItem<>(new LinkItem(MvvmFX.i18n("MainView.menu.group." + group), DTOType.RESERVED));
                item.setExpanded(true);
                orgItem.getChildren().add(item);
                return item;
            }).getChildren().add(new TreeItem<>(new LinkItem(MvvmFX.i18n("MainView.menu." + entry.type().name()), entry.type())));
        }
        orgItem.setExpanded(true);
        TreeItem<LinkItem> rootItem = new TreeItem<>(new LinkItem("ROOT", DTOType.RESERVED));
        rootItem.getChildren().add(orgItem);
        treeMenu.setRoot(rootItem);
    }

    private void bindTreeItem() {
        treeMenu.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            // While a request is running, selection is pushed back to the first row.
            if (newValue == null) {
                return;
            }
            if (progressIndicator.isVisible()) {
                treeMenu.getSelectionModel().select(0);
                return;
            }
            ViewTuple<?, ?> tuple = content(newValue.getValue().getType());
            if (tuple != null) {
                showView(tuple.getView());
                if (tuple.getCodeBehind() instanceof Refreshable refreshable) {
                    refreshable.refresh();
                }
            }
        });
    }

    /**
     * Each screen is loaded on first use and kept.
     */
    private ViewTuple<?, ?> content(DTOType type) {
        if (!contentMap.containsKey(type)) {
            MENU.stream().filter(entry -> entry.type() == type).findFirst()
                    .ifPresent(entry -> contentMap.put(type, FluentViewLoader.fxmlView(entry.viewClass()).load()));
        }
        return contentMap.get(type);
    }

    @FXML
    private void onMenuClicked() {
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
