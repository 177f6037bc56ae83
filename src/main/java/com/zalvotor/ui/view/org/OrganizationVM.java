/*
 * Backs the organization list. It supplies the org module's organization list to a generic list
 * view through DTOListVM, mirrors the selected entry into name, id, address and contact
 * properties, and builds the requests that create an organization or its identity. When the
 * network reply to a create arrives, onItemCreated spreads the returned member, membership, team,
 * role and detail objects into the org and parameter modules, so other views see the new
 * organization's parts. Requests go through the network module with the ORG tag, except the
 * identity request, which uses IDM.
 */
package com.zalvotor.ui.view.org;

import com.zalvotor.core.ApplicationContext;
import com.zalvotor.core.model.AuthDataEntity;
import com.zalvotor.core.util.OrganizationDetail;
import com.zalvotor.model.dto.Address;
import com.zalvotor.model.dto.Contact;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.org.Member;
import com.zalvotor.model.dto.org.Membership;
import com.zalvotor.model.dto.org.OrgIdentity;
import com.zalvotor.model.dto.org.Organization;
import com.zalvotor.model.dto.org.Team;
import com.zalvotor.model.dto.org.setting.Settings;
import com.zalvotor.model.dto.parameter.Role;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.PeerMessage;
import com.zalvotor.ui.ZalvoTorApp;
import com.zalvotor.ui.util.Callback;
import com.zalvotor.ui.view.DTOListVM;

import de.saxsys.mvvmfx.ViewModel;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;

public class OrganizationVM implements ViewModel, DTOListVM<Organization> {
    private final StringProperty organizationId = new SimpleStringProperty();
    private final StringProperty organizationName = new SimpleStringProperty();
    private final ObjectProperty<Address> address = new SimpleObjectProperty<>();
    private final ObjectProperty<Contact> contact = new SimpleObjectProperty<>();
    private final ObjectProperty<Organization> selectedListItem = new SimpleObjectProperty<>();

    public OrganizationVM() {
    }

    public StringProperty organizationIdProperty() {
        return organizationId;
    }

    public StringProperty organizationNameProperty() {
        return organizationName;
    }

    public ObjectProperty<Address> addressProperty() {
        return address;
    }

    public ObjectProperty<Contact> contactProperty() {
        return contact;
    }

    public ObjectProperty<Organization> selectedListItemProperty() {
        return selectedListItem;
    }

    @Override
    public void initializeData() {

        // Only a listener is added, so the form stays unset until the selection first changes. A
        // null selection leaves the last values in place, and a missing detail entry keeps the
        // previous address and contact.
        selectedListItem.addListener((observableValue, oldValue, newValue) -> {
            if(newValue!=null){
                organizationId.set(newValue.getOrganizationId().toString());
                organizationName.set(newValue.getName());

                OrganizationDetail organizationDetail = context().getOrgModule().getOrganizationDetailMap().get(newValue.getOrganizationId());
                if(organizationDetail != null) {
                    address.set(organizationDetail.getAddress());
                    contact.set(organizationDetail.getContact());
                }
            }
        });
    }

    @Override
    public ObservableList<Organization> getDataList() {
        return context().getOrgModule().getOrganizationList();
    }

    @Override
    public DTOType getModelType() {
        return DTOType.ORGANIZATION;
    }

    @Override
    public SignalingType.Tag getTag() {
        return SignalingType.Tag.ORG;
    }

    @Override
    public Organization getSelectedItem() {
        return selectedListItem.get();
    }

    @Override
    public Organization updateAndGetSelectedItem() {

        // Renames the selected organization in place with the form name unless nothing is selected
        // or the name is blank, then returns the selection, which may be null, for the caller to
        // send.
        if (selectedListItem.isNotNull().get() && !organizationName.get().isBlank()) {
            selectedListItem.get().setName(organizationName.get());
        }
        return selectedListItem.get();
    }

    /**
     * A blank name is refused through the callback. Otherwise a new organization carrying only the
     * name is sent together with a member for the logged-in user, built from the auth data with a
     * fixed 8.0 working hours per day, plus the current address and contact, either of which may
     * be null.
     */
    @Override
    public void create(Callback<Organization> callback) {
        if(organizationName.get().isBlank()) {
            callback.onError("Org name can not be blank");
            return;
        }

        Organization organization = new Organization();
        organization.setName(organizationName.get());

        AuthDataEntity authData = context().getAuthModule().authInfoProperty().get();

        Member member = new Member();
        member.setUserId(authData.getUserId());
        member.setFirstName(authData.getFirstName());
        member.setLastName(authData.getLastName());
        member.setWorkingHoursPerDay(8.0);
        member.setEmail(authData.getContactInfo());

        context().getNetworkModule().create(organization, getTag(), callback, member, address.get(), contact.get());
    }

    @Override
    public void onItemCreated(Organization org, PeerMessage message) {
        // Only replies to a CREATE event are processed. The organization records the host of the
        // peer that answered, and OrganizationDetailVM later passes this host to its callbacks.
        if(message.signal().getEvent() == SignalingType.Event.CREATE) {
            org.setHostAddress(message.call().getPeer().getRemotePeersAddress().getHostString());

            // Each optional part of the reply is added to its registry only when it is present in
            // the DTO map.
            Member member = (Member) message.dtoMap().get(DTOType.MEMBER);
            if(member != null) {
                context().getOrgModule().getMemberList().add(member);
            }

            Membership membership = (Membership) message.dtoMap().get(DTOType.MEMBERSHIP);
            if(membership != null) {
                context().getOrgModule().getMembershipList().add(membership);
            }

            Team team = (Team) message.dtoMap().get(DTOType.TEAM);
            if(team != null) {
                context().getOrgModule().getTeamRegistry().add(team);
            }

            Role role = (Role) message.dtoMap().get(DTOType.ROLE);
            if(role != null) {
                context().getParameterModule().getRoleRegistry().add(role);
            }

            // The detail is stored even when some of address, contact or settings are missing, so
            // OrganizationDetailVM finds an entry for the new id. The settings are also set on the
            // organization itself.
            Address address = (Address) message.dtoMap().get(DTOType.ADDRESS);
            Contact contact = (Contact) message.dtoMap().get(DTOType.CONTACT);
            Settings settings = (Settings) message.dtoMap().get(DTOType.SETTINGS);
            context().getOrgModule().getOrganizationDetailMap().put(org.getOrganizationId(), new OrganizationDetail(address, contact, settings));
            org.setSettings(settings);
        }
    }

    @Override
    public void onItemUpdated(Organization dto, PeerMessage message) {
        // Updates only refresh the host address from the answering peer.
        dto.setHostAddress(message.call().getPeer().getRemotePeersAddress().getHostString());
    }

    @Override
    public void clearFormData() {
        // Only id and name are cleared; address and contact keep their values.
        organizationId.set("");
        organizationName.set("");
    }

    /**
     * Uses the same blank-name check as create, but sends an identity carrying only the name,
     * under the IDM tag rather than ORG.
     */
    void createOrgIdentity(Callback<OrgIdentity> callback) {
        if(organizationName.get().isBlank()) {
            callback.onError("Org name can not be blank");
            return;
        }

        OrgIdentity identity = new OrgIdentity();
        identity.setName(organizationName.get());

        context().getNetworkModule().create(identity, SignalingType.Tag.IDM, callback);
    }

    /**
     * Shared application context from the running app, giving access to the org, auth, parameter
     * and network modules.
     */
    ApplicationContext context() {
        return ZalvoTorApp.context();
    }
}
