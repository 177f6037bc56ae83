package com.zalvotor.core.model;

import com.zalvotor.model.dto.User;

import javax.persistence.Entity;

/**
 * The signed-in user's profile, linked from AuthDataEntity. The rid stays null until the profile
 * has been fetched from the identity service.
 */
@Entity
public class UserEntity extends AbstractEntity {

    /**
     * Nullable, and distinct from both the inherited local id and the rid.
     */
    private Long userId;
    private String contactInfo;
    private String firstName;
    private String lastName;

    public UserEntity() {
    }

    /**
     * Builds the User DTO: id = rid; a null user id becomes 0.
     */
    public User toUser() {
        User user = new User();
        // The DTO's id is the rid, which is null until the profile has been fetched. The local id
        // is not copied.
        setDTOWithIdData(user);
        user.setUserId(userId);
        user.setContactInfo(contactInfo);
        user.setFirstName(firstName);
        user.setLastName(lastName);
        return user;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(final Long theUserId) {
        this.userId = theUserId;
    }

    public String getContactInfo() {
        return contactInfo;
    }

    public void setContactInfo(final String theContactInfo) {
        this.contactInfo = theContactInfo;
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
}
