package com.zalvotor.stubs;

import com.zalvotor.model.dto.AbstractDTO;
import com.zalvotor.model.dto.Address;
import com.zalvotor.model.dto.Contact;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.DTOWithId;
import com.zalvotor.model.dto.GetRequest;
import com.zalvotor.model.dto.org.Member;
import com.zalvotor.model.dto.org.Membership;
import com.zalvotor.model.dto.org.Organization;
import com.zalvotor.model.dto.org.OrganizationObject;
import com.zalvotor.model.dto.org.Team;
import com.zalvotor.model.dto.org.setting.Settings;
import com.zalvotor.model.dto.signaling.SignalingType;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Stand-in for an organization server: the data of the organizations it hosts. Creating an
 * organization makes its creator a member of its first team with the parameter service's owner
 * role, with default settings and the address and contact sent along. A user sees only the data
 * of the organizations they are a member of.
 */
public class OrganizationService extends StoreService {

    private final ParameterService parameters;
    private final Map<Long, DTOWithId[]> details = new HashMap<>();
    private final Map<DTOType, StubServer.Service> handlers = new EnumMap<>(DTOType.class);
    private long lastOrganizationId;

    public OrganizationService(ParameterService parameters) {
        this.parameters = parameters;
        CatalogueQueries.register(this);
        SalesQueries.register(this);
        ReportQueries.register(this);
    }

    /**
     * Lets a target type's requests be answered by the handler, which computes its replies from
     * this store (and may hand ordinary requests back to {@link #store}).
     */
    void handle(DTOType target, StubServer.Service handler) {
        handlers.put(target, handler);
    }

    /** The store's own answer, without the handlers. */
    List<Map<DTOType, AbstractDTO>> store(long userId, SignalingType signal, Map<DTOType, AbstractDTO> request) throws Exception {
        return super.handle(userId, signal, request);
    }

    @Override
    public synchronized List<Map<DTOType, AbstractDTO>> handle(long userId, SignalingType signal, Map<DTOType, AbstractDTO> request) throws Exception {
        if (handlers.containsKey(signal.getTarget())) {
            return handlers.get(signal.getTarget()).handle(userId, signal, request);
        }
        if (signal.getTarget() == DTOType.ORGANIZATION && signal.getEvent() == SignalingType.Event.CREATE) {
            return List.of(createOrganization(userId, signal, request));
        }
        if (signal.getTarget() == DTOType.ORGANIZATION && signal.getEvent() == SignalingType.Event.GET) {
            List<Map<DTOType, AbstractDTO>> replies = super.handle(userId, signal, request);
            for (Map<DTOType, AbstractDTO> reply : replies) {
                if (reply.get(DTOType.ORGANIZATION) instanceof Organization organization) {
                    for (DTOWithId detail : details.get(organization.getOrganizationId())) {
                        if (detail != null && table(detail.getType()).containsKey(detail.getId())) {
                            reply.put(detail.getType(), table(detail.getType()).get(detail.getId()));
                        }
                    }
                }
            }
            return replies;
        }
        return super.handle(userId, signal, request);
    }

    private Map<DTOType, AbstractDTO> createOrganization(long userId, SignalingType signal, Map<DTOType, AbstractDTO> request) {
        Organization organization = (Organization) request.get(DTOType.ORGANIZATION);
        organization.setOrganizationId(++lastOrganizationId);
        create(organization, userId);

        Member member = (Member) request.get(DTOType.MEMBER);
        Team team = new Team();
        team.setName(organization.getName());
        Settings settings = new Settings();
        for (OrganizationObject object : List.of(member, team, settings)) {
            object.setOrganizationId(organization.getOrganizationId());
            create(object, userId);
        }
        Membership membership = new Membership();
        membership.setOrganizationId(organization.getOrganizationId());
        membership.setMemberId(member.getId());
        membership.setTeamId(team.getId());
        membership.setRoleId(parameters.owner().getId());
        create(membership, userId);

        Address address = (Address) request.get(DTOType.ADDRESS);
        Contact contact = (Contact) request.get(DTOType.CONTACT);
        for (DTOWithId dto : new DTOWithId[]{address, contact}) {
            if (dto != null) {
                create(dto, userId);
            }
        }
        details.put(organization.getOrganizationId(), new DTOWithId[]{address, contact, settings});
        return Replies.ok(signal, organization, member, membership, team, parameters.owner(), address, contact, settings);
    }

    /**
     * The organizations where the user is a member.
     */
    Set<Long> organizationsOf(long userId) {
        return table(DTOType.MEMBER).values().stream()
                .map(member -> (Member) member)
                .filter(member -> member.getUserId() == userId)
                .map(Member::getOrganizationId)
                .collect(Collectors.toSet());
    }

    @Override
    protected List<? extends AbstractDTO> get(long userId, DTOType target, GetRequest request, Map<DTOType, AbstractDTO> message) {
        Set<Long> organizations = organizationsOf(userId);
        return super.get(userId, target, request, message).stream()
                .filter(row -> !(row instanceof Organization org) || organizations.contains(org.getOrganizationId()))
                .filter(row -> !(row instanceof OrganizationObject object) || organizations.contains(object.getOrganizationId()))
                .toList();
    }

    /**
     * Data sent without its organization belongs to the user's first organization here.
     */
    @Override
    protected DTOWithId create(DTOWithId dto, long userId) {
        if (dto instanceof OrganizationObject object && object.getOrganizationId() == 0) {
            organizationsOf(userId).stream().sorted().findFirst().ifPresent(object::setOrganizationId);
        }
        return super.create(dto, userId);
    }
}
