/*
 * Holds the selection state and data access for the membership screen, where a membership links
 * one member to one team and one role. MembershipView binds the four selection properties to its
 * tables. create and updateAndGetSelectedItem read the chosen role, team and member ids from those
 * properties. The update and delete hooks save the whole membership list through the storage DAO.
 */
package com.zalvotor.ui.view.org;

import com.zalvotor.core.model.MembershipEntity;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.Member;
import com.zalvotor.model.dto.org.Membership;
import com.zalvotor.model.dto.org.Team;
import com.zalvotor.model.dto.parameter.Role;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.PeerMessage;
import com.zalvotor.ui.ZalvoTorApp;
import com.zalvotor.ui.util.Callback;
import com.zalvotor.ui.util.TreeItemRegistry;
import com.zalvotor.ui.view.DTOListVM;

import de.saxsys.mvvmfx.ViewModel;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ObservableList;
import javafx.scene.control.TreeItem;

public class MembershipVM implements ViewModel, DTOListVM<Membership> {

    /**
     * Role and team are held as tree items because they are chosen in tree tables, so their ids
     * are read through getValue().
     */
    private final ObjectProperty<TreeItem<Role>> selectedRole = new SimpleObjectProperty<>();
    private final ObjectProperty<TreeItem<Team>> selectedTeam = new SimpleObjectProperty<>();
    private final ObjectProperty<Member> selectedMember = new SimpleObjectProperty<>();
    private final ObjectProperty<Membership> selectedListItem = new SimpleObjectProperty<>();

    public ObjectProperty<TreeItem<Team>> selectedTeamProperty() {
        return selectedTeam;
    }

    public ObjectProperty<Member> selectedMemberProperty() {
        return selectedMember;
    }

    public ObjectProperty<TreeItem<Role>> selectedRoleProperty() {
        return selectedRole;
    }

    public ObjectProperty<Membership> selectedListItemProperty() {
        return selectedListItem;
    }

    /**
     * Nothing is loaded here; getDataList hands out the org membership list directly.
     */
    @Override
    public void initializeData() {}

    @Override
    public ObservableList<Membership> getDataList() {
        return org().getMembershipList();
    }

    @Override
    public DTOType getModelType() {
        return DTOType.MEMBERSHIP;
    }

    @Override
    public SignalingType.Tag getTag() {
        return SignalingType.Tag.ORG;
    }

    @Override
    public Membership getSelectedItem() {
        return selectedListItem.get();
    }

    /**
     * Copies the selected role, team and member ids into the selected membership in place and
     * returns it, or returns null when no membership is selected. Role, team and member must all
     * be selected; MembershipView enables update only in that state.
     */
    @Override
    public Membership updateAndGetSelectedItem() {
        if (selectedListItem.isNotNull().get()) {
            selectedListItem.get().setRoleId(selectedRole.get().getValue().getId());
            selectedListItem.get().setTeamId(selectedTeam.get().getValue().getId());
            selectedListItem.get().setMemberId(selectedMember.get().getId());
        }
        return selectedListItem.get();
    }

    /**
     * Builds a new membership from the three selected ids, which must all be set, and passes it to
     * the network module under the ORG tag; the callback receives the outcome.
     */
    @Override
    public void create(Callback<Membership> callback) {
        Membership membership = new Membership();
        membership.setRoleId(selectedRole.get().getValue().getId());
        membership.setTeamId(selectedTeam.get().getValue().getId());
        membership.setMemberId(selectedMember.get().getId());
        ZalvoTorApp.context().getNetworkModule().create(membership, getTag(), callback);
    }

    @Override
    public void clearFormData() {
        // do nothing
    }

    /**
     * Ignores the given dto and message and saves a snapshot of the entire membership list as
     * MembershipEntity rows; runLater makes the list be read on the FX thread.
     */
    @Override
    public void onItemUpdated(Membership dto, PeerMessage message) {
        Platform.runLater(() -> {
            storage().getMembershipDAO().saveAll(
                    this.getDataList().stream()
                            .map(MembershipEntity::new)
                            .toList()
            );
        });
    }

    /**
     * Same full-list save as onItemUpdated, so a deletion is persisted by rewriting the current
     * list.
     */
    @Override
    public void onItemDeleted(Membership dto, PeerMessage message) {
        Platform.runLater(() -> {
            storage().getMembershipDAO().saveAll(
                    this.getDataList().stream()
                            .map(MembershipEntity::new)
                            .toList()
            );
        });
    }

    public TreeItemRegistry<Role> getRoleRegistry() {
        return parameter().getRoleRegistry();
    }

    public TreeItemRegistry<Team> getTeamRegistry() {
        return org().getTeamRegistry();
    }

    /**
     * The view treats a null result as no matching member and leaves cells or selections
     * unchanged.
     */
    public Member getMember(String id) {
        return org().getFilteredMember(id);
    }
}
