/*
 * Persisted link that places a member in a team with a role, each referenced by a required string
 * id, within an organization inherited from OrganizationObjectEntity. It converts from a
 * Membership DTO and back with toMembership.
 */
package com.zalvotor.core.model;

import com.zalvotor.model.dto.org.Membership;

import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;

@Entity
public class MembershipEntity extends OrganizationObjectEntity {

    @Column(nullable = false)
    private String teamId;

    @Column(nullable = false)
    private String memberId;

    @Column(nullable = false)
    private String roleId;

    public MembershipEntity() {
    }

    public MembershipEntity(final Membership membership) {
        super(membership);
        this.teamId = membership.getTeamId();
        this.memberId = membership.getMemberId();
        this.roleId = membership.getRoleId();
    }

    /**
     * Returns a new DTO; setOrgData supplies the inherited data and organization id before the
     * team, member and role ids are set.
     */
    public Membership toMembership() {
        Membership membership = new Membership();
        setOrgData(membership);
        membership.setTeamId(teamId);
        membership.setMemberId(memberId);
        membership.setRoleId(roleId);
        return membership;
    }

    public String getTeamId() {
        return teamId;
    }

    public void setTeamId(final String theTeamId) {
        this.teamId = theTeamId;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(final String theMemberId) {
        this.memberId = theMemberId;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(final String theRoleId) {
        this.roleId = theRoleId;
    }


    /**
     * Two memberships are equal when rid and the team, member and role ids all match. The id and
     * organization id are not compared, and hashCode uses the same four values.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final MembershipEntity that = (MembershipEntity) o;
        return Objects.equals(getRid(), that.getRid()) &&
                Objects.equals(teamId, that.teamId) &&
                Objects.equals(memberId, that.memberId) &&
                Objects.equals(roleId, that.roleId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getRid(), teamId, memberId, roleId);
    }
}
