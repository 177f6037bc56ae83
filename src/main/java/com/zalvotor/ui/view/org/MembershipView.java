/*
 * Lets the user link a member, a team and a role into a membership and shows existing memberships
 * in a table. initialize binds the selections of four tables (memberships, members, roles, teams)
 * into MembershipVM and enables the toolbar buttons from those selections. It then builds the
 * tables; selecting a membership also selects its member. The membership table turns stored ids
 * into names through the member lookup and the role and team registries. Refresh sends a
 * timestamped GetRequest per service; replies are merged into the data list on the FX thread, and
 * record-id containers trigger fetches of ids not yet present.
 */
package com.zalvotor.ui.view.org;

import com.zalvotor.logging.Log;
import com.zalvotor.model.dto.Container;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.DTOWithId;
import com.zalvotor.model.dto.GetRequest;
import com.zalvotor.model.dto.RID;
import com.zalvotor.model.dto.ResponseInfo;
import com.zalvotor.model.dto.ResponseMessage;
import com.zalvotor.model.dto.org.Member;
import com.zalvotor.model.dto.org.Membership;
import com.zalvotor.model.dto.org.Team;
import com.zalvotor.model.dto.parameter.Role;
import com.zalvotor.network.PeerMessage;
import com.zalvotor.ui.util.AlertUtil;
import com.zalvotor.ui.util.Callback;
import com.zalvotor.ui.util.RecursiveTreeItem;
import com.zalvotor.ui.view.DTOListVM;
import com.zalvotor.ui.view.DTOListView;
import com.zalvotor.ui.view.ToolBarView;

import de.saxsys.mvvmfx.FxmlView;
import de.saxsys.mvvmfx.InjectViewModel;

import java.util.Comparator;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToolBar;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TreeItemPropertyValueFactory;

public class MembershipView extends ToolBarView implements FxmlView<MembershipVM>, DTOListView<Membership> {

    @FXML
    private ToolBar toolBar;
    @FXML
    private TreeTableView<Role> roleTable;
    @FXML
    private TreeTableView<Team> teamTable;
    @FXML
    private TableView<Member> memberTable;
    @FXML
    private TableView<Membership> itemTable;

    @InjectViewModel
    private MembershipVM viewModel;

    @FXML
    public void initialize() {

        initToolBar(toolBar);

        // These one-way bindings make each table's selection the source of the view model's state,
        // which create and updateAndGetSelectedItem read.
        viewModel.selectedListItemProperty().bind(itemTable.getSelectionModel().selectedItemProperty());
        viewModel.selectedMemberProperty().bind(memberTable.getSelectionModel().selectedItemProperty());
        viewModel.selectedRoleProperty().bind(roleTable.getSelectionModel().selectedItemProperty());
        viewModel.selectedTeamProperty().bind(teamTable.getSelectionModel().selectedItemProperty());

        // Create is off while a membership row is selected, so choosing an existing row switches
        // to update; it also needs a member, a role and a team.
        createButton().disableProperty().bind(
                viewModel.selectedListItemProperty().isNotNull()
                        .or(viewModel.selectedMemberProperty().isNull())
                        .or(viewModel.selectedRoleProperty().isNull())
                        .or(viewModel.selectedTeamProperty().isNull()));
        // Update needs all four selections because updateAndGetSelectedItem reads the role, team
        // and member without null checks.
        updateButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull()
                .or(viewModel.selectedMemberProperty().isNull())
                .or(viewModel.selectedRoleProperty().isNull())
                .or(viewModel.selectedTeamProperty().isNull()));
        // Delete only needs the membership row.
        deleteButton().disableProperty().bind(viewModel.selectedListItemProperty().isNull());

        // select the member of the chosen membership in the member table
        viewModel.selectedListItemProperty().addListener((observable, oldValue, membership) -> {
            // Only the member is synced from the chosen membership; the role and team selections
            // stay as they were. Selecting in memberTable also changes selectedMember through its
            // binding.
            if (membership != null) {
                Member member = viewModel.getMember(membership.getMemberId());
                // If the member is not found, the member table is left unchanged.
                if (member != null) {
                    memberTable.getSelectionModel().select(member);
                    memberTable.scrollTo(member);
                }
            }
        });

        initTable();
        initMemberTable();
        initRoleTable();
        initTeamTable();

    }

    /**
     * A membership only stores ids, so each column looks up the referenced object when the cell is
     * rendered: the member through getMember, the team and role through their registries. A null
     * id or a failed lookup returns null, which leaves the cell empty; a teamId missing from the
     * team registry shows a blank Team cell.
     */
    private void initTable() {

        TableColumn<Membership, String> memberColumn = new TableColumn<>("Member");
        memberColumn.setMinWidth(270);
        memberColumn.setCellValueFactory(param -> {
            if (param.getValue() != null && param.getValue().getMemberId() != null) {
                Member member = viewModel.getMember(param.getValue().getMemberId());
                if (member != null) {
                    // The Member column shows member.toString(), so its text follows however
                    // Member formats itself.
                    return new ReadOnlyObjectWrapper<>(member.toString());
                }
            }
            return null;
        });

        TableColumn<Membership, String> teamColumn = new TableColumn<>("Team");
        teamColumn.setMinWidth(180);
        teamColumn.setCellValueFactory(param -> {
            if (param.getValue() != null && param.getValue().getTeamId() != null) {
                Team team = viewModel.getTeamRegistry().get(param.getValue().getTeamId());
                if (team != null) {
                    return new ReadOnlyObjectWrapper<>(team.getName());
                }
            }
            return null;
        });

        TableColumn<Membership, String> roleColumn = new TableColumn<>("Role");
        roleColumn.setMinWidth(180);
        roleColumn.setCellValueFactory(param -> {
            if (param.getValue() != null && param.getValue().getRoleId() != null) {
                Role role = viewModel.getRoleRegistry().get(param.getValue().getRoleId());
                if (role != null) {
                    return new ReadOnlyObjectWrapper<>(role.getName());
                }
            }
            return null;
        });

        itemTable.getColumns().add(memberColumn);
        itemTable.getColumns().add(teamColumn);
        itemTable.getColumns().add(roleColumn);

        itemTable.setItems(viewModel.org().getFilterableMembershipList());
    }

    /**
     * The member picker uses the same filterable member list as MemberView but shows only first
     * and last name.
     */
    private void initMemberTable() {
        TableColumn<Member, String> firstNameColumn = new TableColumn<>("First name");
        firstNameColumn.setMinWidth(120);
        firstNameColumn.setCellValueFactory(new PropertyValueFactory<>("firstName"));

        TableColumn<Member, String> lastNameColumn = new TableColumn<>("Last name");
        lastNameColumn.setMinWidth(120);
        lastNameColumn.setCellValueFactory(new PropertyValueFactory<>("lastName"));

        memberTable.getColumns().add(firstNameColumn);
        memberTable.getColumns().add(lastNameColumn);

        memberTable.setItems(viewModel.org().getFilterableMemberList());
    }

    /**
     * The tree is built with RecursiveTreeItem from the registry's root item and its getChildren
     * function; the root is hidden, so its children appear as top-level rows and the root itself
     * cannot be picked.
     */
    private void initRoleTable() {

        TreeTableColumn<Role, String> roleNameCol = new TreeTableColumn<>("Role name");
        roleNameCol.setMinWidth(120);
        roleNameCol.setCellValueFactory(new TreeItemPropertyValueFactory<>("name"));

        TreeTableColumn<Role, String> descriptionCol = new TreeTableColumn<>("Description");
        descriptionCol.setMinWidth(120);
        descriptionCol.setCellValueFactory(new TreeItemPropertyValueFactory<>("description"));

        roleTable.getColumns().add(roleNameCol);
        roleTable.getColumns().add(descriptionCol);

        TreeItem<Role> rootItem = new RecursiveTreeItem<>(
                viewModel.getRoleRegistry().getRootItem(),
                param -> viewModel.getRoleRegistry().getChildren(param)
        );
        roleTable.setRoot(rootItem);
        roleTable.setShowRoot(false);
    }

    /**
     * Same tree construction as the role table, over the team registry.
     */
    private void initTeamTable() {

        TreeTableColumn<Team, String> teamNameCol = new TreeTableColumn<>("Name");
        teamNameCol.setMinWidth(120);
        teamNameCol.setCellValueFactory(new TreeItemPropertyValueFactory<>("name"));

        TreeTableColumn<Team, String> descriptionCol = new TreeTableColumn<>("Description");
        descriptionCol.setMinWidth(120);
        descriptionCol.setCellValueFactory(new TreeItemPropertyValueFactory<>("description"));

        teamTable.getColumns().add(teamNameCol);
        teamTable.getColumns().add(descriptionCol);

        TreeItem<Team> rootItem = new RecursiveTreeItem<>(
                viewModel.getTeamRegistry().getRootItem(),
                param -> viewModel.getTeamRegistry().getChildren(param)
        );
        teamTable.setRoot(rootItem);
        teamTable.setShowRoot(false);
    }

    @Override
    public DTOListVM<Membership> getViewModel() {
        return viewModel;
    }

    /**
     * Clearing all four selections nulls every selection property, which disables create, update
     * and delete until new choices are made.
     */
    @Override
    public void resetForm() {
        itemTable.getSelectionModel().clearSelection();
        memberTable.getSelectionModel().clearSelection();
        roleTable.getSelectionModel().clearSelection();
        teamTable.getSelectionModel().clearSelection();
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

    /**
     * Sends the largest updatedAt in the membership list, or 0 for an empty list, with the query
     * limit. The request goes to the selected organization's host, or to each service in the org
     * service map when none is selected.
     */
    @Override
    public void refresh() {

        Membership dto = getViewModel().getDataList()
                .stream()
                .max(Comparator.comparingLong(DTOWithId::getUpdatedAt)).orElse(null);
        long ts = (dto != null) ? dto.getUpdatedAt() : 0L;

        if (viewModel.org().selectedOrganizationProperty().isNotNull().get()) {
            Callback<Membership> callback = createCallbackGet();
            // A null callback means createCallbackGet caught an exception, so no request is sent.
            if (callback != null) {
                callback.setOrgService(viewModel.org().selectedOrganizationProperty().get().getHostAddress());
                viewModel.get(callback, new GetRequest(ts, getQueryLimit(), null));
            }
        } else {
            viewModel.parameter().getOrgServiceMap().values().forEach(service -> {
                Callback<Membership> callback = createCallbackGet();
                if (callback != null) {
                    callback.setOrgService(service);
                    viewModel.get(callback, new GetRequest(ts, getQueryLimit(), null));
                }
            });
        }
    }

    @Override
    public String id(Membership dtoWithId) {
        return dtoWithId.id();
    }

    /**
     * Called on the FX thread with a container of record ids from one service. Each RID whose
     * string form is not already an id in the membership list is requested on its own from that
     * service, with this view's model type. With id m1 present and RIDs m1, m2 received, only m2
     * is fetched. Each fetch builds its own callback, so the processing flag goes on again.
     */
    private void handleLostData(Container container, String service) {
        Set<String> idSet = getViewModel().getDataList()
                .stream()
                .map(DTOWithId::getId).collect(Collectors.toSet());

        container.getDtoList().stream()
                .filter(dto -> (dto instanceof RID) && !idSet.contains(dto.toString()))
                .forEach(rid -> {
                    GetRequest request = new GetRequest(0, 3, rid.toString(), getViewModel().getModelType());
                    Callback<Membership> callback = createCallbackGet();
                    if (callback != null) {
                        callback.setOrgService(service);
                        viewModel.get(callback, request);
                    }
                    Log.d("MembershipView", String.format("Get lost data: rid = %s, type = %s", request.getRid(), request.getRidType()));
                });
    }

    /**
     * Each new callback sets the processing flag; it goes off when a reply has no ResponseInfo,
     * signals END_OF_STREAM, or delivers an item marked DONE. A null return means creation threw
     * and the stack trace was printed.
     */
    private Callback<Membership> createCallbackGet() {

        try {
            uiModule().processingProperty().set(true);

            return new Callback<>() {
                @Override
                public void onSuccess(PeerMessage message) {

                    ResponseInfo responseInfo = (ResponseInfo) message.dtoMap().get(DTOType.RESPONSE_INFO);
                    // All list and UI changes in this callback are posted with Platform.runLater
                    // so they run on the FX application thread.
                    if (responseInfo == null || responseInfo.getMessage() == ResponseMessage.END_OF_STREAM.getId()) {
                        Platform.runLater(() -> uiModule().processingProperty().set(false));
                        return;
                    }
                    if (responseInfo.getMessage() == ResponseMessage.RID_CONTAINER.getId()) {
                        Container container = (Container) message.dtoMap().get(DTOType.CONTAINER);
                        // getOrgService() is evaluated when the runnable runs and hands this
                        // callback's service to handleLostData.
                        Platform.runLater(() -> handleLostData(container, getOrgService()));

                        Log.d("MembershipView",
                                String.format(
                                        "Received RID size=%d, target=%s",
                                        container.getDtoList().size(),
                                        message.signal().getTarget().name())
                        );
                        return;
                    }

                    // Any other reply is read as one Membership stored under the signal's target
                    // type.
                    Membership value = (Membership) message.dtoMap().get(message.signal().getTarget());
                    Platform.runLater(() -> {
                        // Replaces any membership with the same id and then appends the received
                        // copy, so a refreshed row moves to the end of the list.
                        getViewModel().getDataList().removeIf(dto -> id(dto).equals(id(value)));
                        getViewModel().getDataList().add(value);
                        // Only DONE lowers the processing flag; earlier items in the stream keep
                        // it on.
                        if (responseInfo.getMessage() == ResponseMessage.DONE.getId()) {
                            uiModule().processingProperty().set(false);
                        }
                    });
                }

                @Override
                public void onError(String message) {
                    // Loading errors are shown in an alert owned by getOwner(), on the FX thread.
                    Platform.runLater(
                            () -> AlertUtil.alertErrorOnLoadingData(message, getOwner()));
                }
            };

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
