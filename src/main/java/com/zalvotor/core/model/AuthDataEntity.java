/*
 * Persisted record of the user's authentication data, built from an AuthData DTO whose numeric
 * state is turned into the State enum. tmpCode and copiedCount are transient, so they live only in
 * memory. copy makes a field-by-field duplicate whose copiedCount is one above its source. Because
 * equals and hashCode include that count, a copy never equals the object it was made from. The
 * linked UserEntity is fetched eagerly along with this record.
 */
package com.zalvotor.core.model;

import com.zalvotor.model.dto.AuthData;

import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Transient;

@Entity
public class AuthDataEntity extends AbstractEntity {

    private long userId;
    private long accessHash;

    @Column(nullable = false)
    private String contactInfo;

    @Column(nullable = false)
    private String lastName;

    @Column(nullable = false)
    private String firstName;

    /**
     * Not stored, so it is null after the entity is read back from the database.
     */
    @Transient
    private String tmpCode;

    /**
     * Not stored; it counts how many copy steps separate this object from one made by a
     * constructor, and it takes part in equals and hashCode.
     */
    @Transient
    private int copiedCount;

    @Column(nullable = false, length = 432)
    private String token;

    @Enumerated(EnumType.STRING)
    private State authState;

    /**
     * Fetched eagerly, so the user is loaded whenever this entity is read.
     */
    @OneToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "user_entity_id")
    private UserEntity user;

    public AuthDataEntity() {
        copiedCount = 0;
    }

    /**
     * Leaves id, rid and user unset. The DTO's short state goes through State.reverse, so an
     * unknown value becomes NO_AUTH.
     */
    public AuthDataEntity(final AuthData authData) {
        this.userId = authData.getUserId();
        this.accessHash = authData.getAccessHash();
        this.contactInfo = authData.getContactInfo();
        this.lastName = authData.getLastName();
        this.firstName = authData.getFirstName();
        this.tmpCode = authData.getTmpCode();
        this.token = authData.getToken();
        this.authState = State.reverse(authData.getState());
        this.copiedCount = 0;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(final long theUserId) {
        this.userId = theUserId;
    }

    public long getAccessHash() {
        return accessHash;
    }

    public void setAccessHash(final long theAccessHash) {
        this.accessHash = theAccessHash;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(final String theLastName) {
        this.lastName = theLastName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(final String theFirstName) {
        this.firstName = theFirstName;
    }

    public String getContactInfo() {
        return contactInfo;
    }

    public void setContactInfo(final String theContactInfo) {
        this.contactInfo = theContactInfo;
    }

    public String getTmpCode() {
        return tmpCode;
    }

    public void setTmpCode(final String theTmpCode) {
        this.tmpCode = theTmpCode;
    }

    public String getToken() {
        return token;
    }

    public void setToken(final String theToken) {
        this.token = theToken;
    }

    public State getAuthState() {
        return authState;
    }

    public void setAuthState(final State theAuthState) {
        this.authState = theAuthState;
    }

    public UserEntity getUser() {
        return user;
    }

    public void setUser(final UserEntity theUser) {
        this.user = theUser;
    }

    /**
     * The user reference is shared rather than duplicated, so changes to that UserEntity show
     * through both objects. Example: copying an entity made by a constructor gives copiedCount 1,
     * and copying that copy gives 2.
     */
    public static AuthDataEntity copy(final AuthDataEntity other) {
        AuthDataEntity copy = new AuthDataEntity();
        copy.setId(other.getId());
        copy.setRid(other.getRid());
        copy.setUserId(other.getUserId());
        copy.setAccessHash(other.getAccessHash());
        copy.setContactInfo(other.getContactInfo());
        copy.setLastName(other.getLastName());
        copy.setFirstName(other.getFirstName());
        copy.setTmpCode(other.getTmpCode());
        copy.setToken(other.getToken());
        copy.setAuthState(other.getAuthState());
        copy.setUser(other.getUser());
        copy.copiedCount = other.copiedCount + 1;
        return copy;
    }

    /**
     * Compares userId, accessHash, both names, contact info, state and copiedCount. id, rid,
     * token, tmpCode and user are ignored, so two entities that differ only in token are equal.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final AuthDataEntity that = (AuthDataEntity) o;
        return userId == that.userId &&
                accessHash == that.accessHash &&
                Objects.equals(firstName, that.firstName) &&
                Objects.equals(lastName, that.lastName) &&
                Objects.equals(contactInfo, that.contactInfo) &&
                authState == that.authState &&
                copiedCount == that.copiedCount;
    }

    @Override
    public int hashCode() {
        return Objects.hash(userId, accessHash, firstName, lastName, contactInfo, authState, copiedCount);
    }

    /**
     * Each constant carries a short id that matches the DTO's state value; reverse turns that id
     * back into a constant.
     */
    public enum State {
        NO_AUTH(1),
        CODE_VALIDATION(2),
        REGISTERED(3),
        LOGGED_IN(4),
        LOGGED_OUT(5);

        private final short id;

        State(final int id) {
            this.id = (short) id;
        }

        public short getId() {
            return id;
        }

        /**
         * Ids 2 to 5 map to their constants; 1 and every other value fall to NO_AUTH. The switch
         * unboxes the Short, so a null argument throws NullPointerException.
         */
        public static State reverse(final Short state) {
            switch (state) {
                case 2 -> {
                    return CODE_VALIDATION;
                }
                case 3 -> {
                    return REGISTERED;
                }
                case 4 -> {
                    return LOGGED_IN;
                }
                case 5 -> {
                    return LOGGED_OUT;
                }
                default -> {
                    return NO_AUTH;
                }
            }
        }
    }
}
