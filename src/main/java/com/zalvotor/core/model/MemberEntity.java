/*
 * Persisted organization member: names, optional contact details, optional working hours and a
 * parent reference, tied to a required user id. It takes the organization data and its own fields
 * from a Member DTO. toMember rebuilds a fresh Member and sets the inherited data through
 * setOrgData first. Equality and hashing cover rid and all member fields, but not the inherited id
 * or organization id.
 */
package com.zalvotor.core.model;

import com.zalvotor.model.dto.org.Member;

import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;

@Entity
public class MemberEntity extends OrganizationObjectEntity {

    /**
     * This column has no constraint, so a member may have no parent id.
     */
    private String parentId;

    @Column(nullable = false)
    private String firstName;

    @Column(nullable = false)
    private String lastName;

    private String telNumber;
    private String email;

    /**
     * Nullable Double, copied as is in both directions, so a null stays null.
     */
    private Double workingHoursPerDay;

    /**
     * Boxed Long that the column requires. getUserId returns the wrapper, so callers may see null
     * on an entity built with the no-arg constructor.
     */
    @Column(nullable = false)
    private Long userId;

    public MemberEntity() {
    }

    public MemberEntity(final Member member) {
        super(member);
        this.parentId = member.getParentId();
        this.firstName = member.getFirstName();
        this.lastName = member.getLastName();
        this.telNumber = member.getTelNumber();
        this.email = member.getEmail();
        this.workingHoursPerDay = member.getWorkingHoursPerDay();
        this.userId = member.getUserId();
    }

    public Member toMember() {
        Member member = new Member();
        setOrgData(member);
        member.setParentId(parentId);
        member.setFirstName(firstName);
        member.setLastName(lastName);
        member.setTelNumber(telNumber);
        member.setEmail(email);
        member.setWorkingHoursPerDay(workingHoursPerDay);
        member.setUserId(userId);
        return member;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(final String theParentId) {
        this.parentId = theParentId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(final String theFirstName) {
        this.firstName = theFirstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(final String theLastName) {
        this.lastName = theLastName;
    }

    public String getTelNumber() {
        return telNumber;
    }

    public void setTelNumber(final String theTelNumber) {
        this.telNumber = theTelNumber;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(final String theEmail) {
        this.email = theEmail;
    }

    public Double getWorkingHoursPerDay() {
        return workingHoursPerDay;
    }

    public void setWorkingHoursPerDay(final Double theWorkingHoursPerDay) {
        this.workingHoursPerDay = theWorkingHoursPerDay;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(final Long theUserId) {
        this.userId = theUserId;
    }

    /**
     * Compares rid and all seven member fields with Objects.equals, so matching nulls count as
     * equal. A subclass instance is never equal, because getClass is compared.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final MemberEntity that = (MemberEntity) o;
        return Objects.equals(getRid(), that.getRid()) &&
                Objects.equals(parentId, that.parentId) &&
                Objects.equals(firstName, that.firstName) &&
                Objects.equals(lastName, that.lastName) &&
                Objects.equals(telNumber, that.telNumber) &&
                Objects.equals(email, that.email) &&
                Objects.equals(workingHoursPerDay, that.workingHoursPerDay) &&
                Objects.equals(userId, that.userId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getRid(), parentId, firstName, lastName, telNumber, email, workingHoursPerDay, userId);
    }
}
