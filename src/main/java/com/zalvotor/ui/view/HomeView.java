/*
 * Shows the home screen: a tree menu picks one of several preloaded content views for the scroll
 * pane. A progress indicator follows the UI module's processing flag, and a menu button slides the
 * sidebar in and out. Adding a non-null org service entry triggers a reload. Parameter views
 * always refresh, and member, membership and organization views also refresh once a current org
 * service is stored.
 */
package com.zalvotor.ui.view;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.ui.util.LinkItem;
import com.zalvotor.ui.view.home.AboutVM;
import com.zalvotor.ui.view.home.AboutView;
import com.zalvotor.ui.view.home.UserBoardView;
import com.zalvotor.ui.view.home.UserProfileView;
import com.zalvotor.ui.view.org.MemberView;
import com.zalvotor.ui.view.org.MembershipView;
import com.zalvotor.ui.view.org.OrganizationView;
import com.zalvotor.ui.view.parameter.CountryView;
import com.zalvotor.ui.view.parameter.CurrencyView;
import com.zalvotor.ui.view.parameter.MemberRoleView;
import com.zalvotor.ui.view.parameter.PropertyView;
import com.zalvotor.ui.view.parameter.UnitView;

import de.saxsys.mvvmfx.FluentViewLoader;
import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;
import com.zalvotor.ui.util.MvvmFX;
import de.saxsys.mvvmfx.ViewTuple;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.animation.Animation;
import javafx.animation.Transition;
import javafx.application.Platform;
import javafx.collections.MapChangeListener;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.VBox;
import javafx.stage.Screen;
import javafx.util.Duration;

/**
 * Class representing the home view.
 */
public class HomeView
        implements FxmlView<HomeVM>,
        Initializable {

    @FXML
    private ProgressIndicator progressIndicator;
    @FXML
    private VBox mainMenuPane;
    @FXML
    private ScrollPane mainScrollPane;
    @FXML
    private TreeView<LinkItem> treeMenu;
    private ViewTuple<AboutView, AboutVM> aboutView;
    /**
     * Holds one loaded view per DTOType. Menu selection, loadParameter and reloadData look views
     * up here, and the last two cast each code-behind to Refreshable.
     */
    private final Map<DTOType, ViewTuple<?, ?>> contentMap = new HashMap<>();
    private Animation sidebarAnimation;

    @InjectViewModel
    private HomeVM viewModel;


    @Override
    public void initialize(URL location, ResourceBundle resources) {

        // Binding managed to visible makes a hidden menu pane also give up its layout space.
        mainMenuPane.managedProperty().bind(mainMenuPane.visibleProperty());

        progressIndicator.managedProperty().bind(progressIndicator.visibleProperty());
        // The indicator shows only while processing and takes no space otherwise; bindTreeItem
        // reads its visibility to lock the menu.
        progressIndicator.visibleProperty().bind(viewModel.uiModule().processingProperty());

        // Content views are loaded first so contentMap is filled before any menu selection looks
        // them up.
        loadContentViews();
        createLeftMenu();
        bindTreeItem();

        // Adding a key, or replacing a value with a non-null one, reports wasAdded and triggers
        // reloadData; removals do not.
        viewModel.parameterModule().getOrgServiceMap().addListener((MapChangeListener<Object, Object>) change -> {
            if (change.wasAdded() && change.getValueAdded() != null) {
                reloadData();
            }
        });

        // Loaded once and reused by every onShowAbout.
        aboutView = FluentViewLoader.fxmlView(AboutView.class).load();
    }


    /**
     * Refreshes the five parameter views. Each entry must be in contentMap, which loadContentViews
     * ensures, and must have a Refreshable code-behind, or the cast throws.
     */
    public void loadParameter() {
        ((Refreshable) contentMap.get(DTOType.PROPERTY).getCodeBehind()).refresh();
        ((Refreshable) contentMap.get(DTOType.ROLE).getCodeBehind()).refresh();
        ((Refreshable) contentMap.get(DTOType.COUNTRY).getCodeBehind()).refresh();
        ((Refreshable) contentMap.get(DTOType.CURRENCY).getCodeBehind()).refresh();
        ((Refreshable) contentMap.get(DTOType.UNIT).getCodeBehind()).refresh();
    }

    /**
     * Queues every refresh with runLater so it runs on the JavaFX thread in order: parameters
     * first, then member, membership and organization.
     */
    public void reloadData() {
        Platform.runLater(this::loadParameter);

        if (!viewModel.parameterModule().getOrgServiceMap().containsKey("org.service.current")) {
            return;
        }

        Platform.runLater(() -> ((Refreshable) contentMap.get(DTOType.MEMBER).getCodeBehind()).refresh());

        Platform.runLater(() -> ((Refreshable) contentMap.get(DTOType.MEMBERSHIP).getCodeBehind()).refresh());

        Platform.runLater(() -> ((Refreshable) contentMap.get(DTOType.ORGANIZATION).getCodeBehind()).refresh());
    }

    private void loadContentViews() {
        contentMap.put(DTOType.USER_BOARD, FluentViewLoader.fxmlView(UserBoardView.class).load());
        contentMap.put(DTOType.USER_PROFILE, FluentViewLoader.fxmlView(UserProfileView.class).load());
        contentMap.put(DTOType.ORGANIZATION, FluentViewLoader.fxmlView(OrganizationView.class).load());
        contentMap.put(DTOType.MEMBER, FluentViewLoader.fxmlView(MemberView.class).load());
        contentMap.put(DTOType.MEMBERSHIP, FluentViewLoader.fxmlView(MembershipView.class).load());
        contentMap.put(DTOType.ROLE, FluentViewLoader.fxmlView(MemberRoleView.class).load());
        contentMap.put(DTOType.PROPERTY, FluentViewLoader.fxmlView(PropertyView.class).load());
        contentMap.put(DTOType.COUNTRY, FluentViewLoader.fxmlView(CountryView.class).load());
        contentMap.put(DTOType.CURRENCY, FluentViewLoader.fxmlView(CurrencyView.class).load());
        contentMap.put(DTOType.UNIT, FluentViewLoader.fxmlView(UnitView.class).load());
    }

    private void createLeftMenu() {
        // The root is hidden, so Home is the top visible row. RESERVED has no contentMap entry, so
        // selecting Home or the root changes no content.
        TreeItem<LinkItem> rootItem = new TreeItem<>(new LinkItem("ROOT", DTOType.RESERVED));
        TreeItem<LinkItem> board = new TreeItem<>(new LinkItem(MvvmFX.i18n("HomeView.menu.board"), DTOType.USER_BOARD));
        TreeItem<LinkItem> user = new TreeItem<>(new LinkItem(MvvmFX.i18n("HomeView.menu.user"), DTOType.USER_PROFILE));
        TreeItem<LinkItem> org = new TreeItem<>(new LinkItem(MvvmFX.i18n("HomeView.menu.org"), DTOType.ORGANIZATION));
        TreeItem<LinkItem> home = new TreeItem<>(new LinkItem(MvvmFX.i18n("HomeView.menu.home"), DTOType.RESERVED));
        home.getChildren().add(board);
        home.getChildren().add(user);
        home.getChildren().add(org);
        rootItem.getChildren().add(home);
        // Home is not expanded, so its three entries show only after the user opens it.
        rootItem.setExpanded(true);

        treeMenu.setRoot(rootItem);
        treeMenu.setShowRoot(false);
    }

    private void bindTreeItem() {
        treeMenu.getSelectionModel().selectedItemProperty().addListener(
                (observable, oldValue, newValue) -> {
                    if (newValue != null) {
                        // While processing, selection is forced back to row 0, which is Home with
                        // the root hidden, so content cannot switch mid-request. The nested event
                        // for Home returns here as well.
                        if (progressIndicator.isVisible()) {
                            treeMenu.getSelectionModel().select(0);
                            return;
                        }
                        DTOType type = newValue.getValue().getType();
                        if (contentMap.containsKey(type)) {
                            mainScrollPane.setContent(contentMap.get(type).getView());
                            var codeBehind = contentMap.get(type).getCodeBehind();
                            // Showing a view also refreshes it when its code-behind is
                            // Refreshable, so each menu switch reloads that view's data.
                            if (codeBehind instanceof Refreshable refreshable) {
                                refreshable.refresh();
                            }
                        }
                    }
                }
        );
    }


    @FXML
    private void onMenuClicked() {

        double dpi = Screen.getPrimary().getDpi();
        // Sets the open width to 4.32 inches in pixels; at 96 DPI that is about 415 px.
        double expandedWidth = 4.32 * dpi;

        Animation hideSidebar = new Transition() {
            {
                setCycleDuration(Duration.millis(450));
            }

            @Override
            protected void interpolate(double fraction) {
                // Width shrinks from full to zero over 450 ms while the pane shifts left by the
                // same amount. At fraction 0.5 with 415 px, it is 207.5 px wide and translated by
                // -207.5 px.
                double curWidth = expandedWidth * (1.0 - fraction);
                mainMenuPane.setPrefWidth(curWidth);
                mainMenuPane.setTranslateX(-expandedWidth + curWidth);
            }
        };
        // The pane turns invisible only after the slide ends, and the managed binding then frees
        // its layout space.
        hideSidebar.onFinishedProperty().set(actionEvent -> mainMenuPane.setVisible(false));

        Animation showSidebar = new Transition() {
            {
                setCycleDuration(Duration.millis(300));
            }

            @Override
            protected void interpolate(double fraction) {
                // Width grows from zero to full over 300 ms, and the translation moves from minus
                // the full width to zero.
                double curWidth = expandedWidth * fraction;
                mainMenuPane.setPrefWidth(curWidth);
                mainMenuPane.setTranslateX(-expandedWidth + curWidth);
            }
        };

        // The slide last played is kept, so a click while it still runs is ignored.
        if (sidebarAnimation == null || sidebarAnimation.statusProperty().get() == Animation.Status.STOPPED) {
            if (mainMenuPane.isVisible()) {
                sidebarAnimation = hideSidebar;
                hideSidebar.play();
            } else {
                // Visible is set first so the pane is laid out and drawn while it grows.
                mainMenuPane.setVisible(true);
                sidebarAnimation = showSidebar;
                showSidebar.play();
            }
        }
    }


    @FXML
    private void onShowAbout() {
        // The tree selection is left unchanged, so picking that same menu entry again fires no
        // change and does not bring its view back.
        mainScrollPane.setContent(aboutView.getView());
    }

}
