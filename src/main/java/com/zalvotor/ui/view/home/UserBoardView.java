package com.zalvotor.ui.view.home;

import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.GetRequest;
import com.zalvotor.model.dto.org.Organization;
import com.zalvotor.model.dto.org.Team;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.PeerMessage;
import com.zalvotor.ui.ZalvoTorApp;
import com.zalvotor.ui.util.AlertUtil;
import com.zalvotor.ui.util.Callback;
import com.zalvotor.ui.util.RecursiveTreeItem;
import com.zalvotor.ui.view.Refreshable;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;
import com.zalvotor.ui.util.MvvmFX;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TreeItemPropertyValueFactory;

/**
 * The user's board: the organizations the user belongs to, where picking one opens it in the main
 * window, and the teams.
 */
public class UserBoardView implements FxmlView<UserBoardVM>, Refreshable {

    @FXML
    private TableView<Organization> organizationTable;
    @FXML
    private TreeTableView<Team> teamTable;

    @InjectViewModel
    private UserBoardVM viewModel;

    @FXML
    public void initialize() {

        initOrganizationTable();
        initTeamTable();

        // A listener rather than a binding, so the main window can still clear the selected
        // organization to come back home. Choosing a row selects the organization for the whole
        // application, which shows the main window.
        organizationTable.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            // A cleared row never clears the organization; only going home from the main window
            // does.
            if (newValue != null && newValue != viewModel.selectedOrganizationProperty().get()) {
                viewModel.selectedOrganizationProperty().set(newValue);
            }
        });

        // Back home the row is unselected, so choosing the same organization again opens it again.
        viewModel.selectedOrganizationProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue == null) {
                organizationTable.getSelectionModel().clearSelection();
            }
        });

        // Last, so what it loads meets tables and listeners already in place.
        viewModel.initializeData();
    }

    private void initOrganizationTable() {

        TableColumn<Organization, String> nameColumn = new TableColumn<>(MvvmFX.i18n("UserBoardView.organizationName"));
        nameColumn.setMinWidth(270);
        // PropertyValueFactory finds these by name through reflection, so Organization needs a
        // getter or property for each; otherwise the column stays empty.
        nameColumn.setCellValueFactory(new PropertyValueFactory<>("name"));

        TableColumn<Organization, Long> idColumn = new TableColumn<>(MvvmFX.i18n("UserBoardView.organizationId"));
        idColumn.setMinWidth(120);
        idColumn.setCellValueFactory(new PropertyValueFactory<>("organizationId"));

        TableColumn<Organization, String> tinColumn = new TableColumn<>(MvvmFX.i18n("UserBoardView.tin"));
        tinColumn.setMinWidth(150);
        tinColumn.setCellValueFactory(new PropertyValueFactory<>("tin"));

        organizationTable.getColumns().add(nameColumn);
        organizationTable.getColumns().add(idColumn);
        organizationTable.getColumns().add(tinColumn);

        organizationTable.setItems(viewModel.getOrganizationList());
    }

    private void initTeamTable() {

        TreeTableColumn<Team, String> teamNameColumn = new TreeTableColumn<>(MvvmFX.i18n("UserBoardView.teamName"));
        teamNameColumn.setMinWidth(210);
        teamNameColumn.setCellValueFactory(new TreeItemPropertyValueFactory<>("name"));

        TreeTableColumn<Team, String> descriptionColumn = new TreeTableColumn<>(MvvmFX.i18n("UserBoardView.teamDescription"));
        descriptionColumn.setMinWidth(270);
        descriptionColumn.setCellValueFactory(new TreeItemPropertyValueFactory<>("description"));

        teamTable.getColumns().add(teamNameColumn);
        teamTable.getColumns().add(descriptionColumn);

        // The tree is built lazily from the registry; the root only groups the top-level teams and
        // is hidden.
        TreeItem<Team> rootItem = new RecursiveTreeItem<>(
                viewModel.getTeamRegistry().getRootItem(),
                param -> viewModel.getTeamRegistry().getChildren(param));
        teamTable.setRoot(rootItem);
        teamTable.setShowRoot(false);
    }

    /**
     * Unselects the row left from an earlier visit and loads the teams newer than those held from
     * every org service; the organizations are loaded by the organization view.
     */
    @Override
    public void refresh() {
        // Skipped while an organization is open, so its row stays selected.
        if (viewModel.selectedOrganizationProperty().get() == null) {
            organizationTable.getSelectionModel().clearSelection();
        }
        // Redraws the rows, so values changed on organizations already listed show up.
        organizationTable.refresh();
        // One request per org service, each with its own callback, since the callback holds the
        // service it asks.
        ZalvoTorApp.context().getParameterModule().getOrgServiceMap().values().forEach(service -> {
            Callback<Team> callback = new Callback<>() {
                @Override
                public void onSuccess(PeerMessage message) {
                    // A reply without a team is ignored.
                    Team team = (Team) message.dtoMap().get(DTOType.TEAM);
                    if (team != null) {
                        // The registry backs the tree, so it is changed on the FX thread.
                        Platform.runLater(() -> viewModel.getTeamRegistry().add(team));
                    }
                }

                @Override
                public void onError(String message) {
                    // Each service alerts on its own, so several failing services give several
                    // alerts.
                    Platform.runLater(() -> AlertUtil.alertErrorOnLoadingData(message, ZalvoTorApp.context().getScene().getWindow()));
                }
            };
            callback.setOrgService(service);
            // Only teams newer than the registry's query timestamp are asked for.
            ZalvoTorApp.context().getNetworkModule().get(DTOType.TEAM, SignalingType.Tag.ORG,
                    new GetRequest(viewModel.getTeamRegistry().getQueryTimestamp(), 180, null), callback);
        });
    }
}
