/*
 * Represents an application user who implements AuthorizedUser, with account fields, role names
 * and extra data kept as a JSON string. The email serves as the technical id. Role names in
 * userRoles drive the capability checks. The parsed form of additionalData is cached lazily, and
 * setAdditionalData drops that cache. To change extra data, edit the object returned by
 * getDeserializedAdditionalData, then call serializeAdditionalData() to write it back into the
 * string. The static helpers replace passwords in place with a fixed stub.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.enumeration.UserRole;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.collections4.CollectionUtils;

import tools.jackson.core.JacksonException;

@Getter
@Setter
@ToString(callSuper = true)
public class User extends AbstractEntity implements AuthorizedUser {

    /**
     * Placeholder that replacePasswordByStub writes over the password; the real value is lost on
     * any object it is applied to.
     */
    public static final String PWD_STUB = "SECURED";

    private String organizationId;
    private String email;
    private String name;
    @ToString.Exclude
    private String password;
    private boolean active;
    private boolean passwordChangeRequired;
    @ToString.Exclude
    private String additionalData;
    private String emailForNotification;

    /**
     * Parsed cache of additionalData, null until first read or after setAdditionalData; JsonIgnore
     * keeps it out of JSON so only the string form travels.
     */
    @JsonIgnore
    @ToString.Exclude
    private AdditionalData deserializedAdditionalData;

    @ToString.Exclude
    private List<String> userRoles;
    @ToString.Exclude
    private List<String> messageMonitorFilterRoles;
    @ToString.Exclude
    private boolean passwordChanged;
    @ToString.Exclude
    private String oldPassword;

    @JsonIgnore
    public User getSelf() {
        return this;
    }

    /**
     * Overwrites the password in place; a null user is ignored.
     */
    public static void replacePasswordByStub(User user) {
        if (user == null) {
            return;
        }
        user.setPassword(PWD_STUB);
    }

    /**
     * A null or empty list returns at once, and null elements are skipped by the single-user
     * overload. For example, a list of two users ends with both passwords equal to PWD_STUB.
     */
    public static void replacePasswordByStub(List<User> users) {
        if (CollectionUtils.isEmpty(users)) {
            return;
        }
        for (User user : users) {
            replacePasswordByStub(user);
        }
    }

    /**
     * The email doubles as the technical id, so UserShortInfo.create copies the email into
     * technicalId.
     */
    @Override
    public String getTechnicalId() {
        return email;
    }

    @Override
    public boolean hasUserRole(String userRole) {
        return userRoles.contains(userRole);
    }

    @Override
    public boolean isTechnical() {
        return false;
    }

    @ToString
    @EqualsAndHashCode
    public static class AdditionalData implements Serializable {

        @Setter
        private List<String> mappedSapUserNames;

        @Getter
        @Setter
        private String additionalInfo;

        /**
         * Creates and stores an empty list on first access, so names added to the returned list
         * are kept in this object.
         */
        public List<String> getMappedSapUserNames() {
            if (mappedSapUserNames == null) {
                mappedSapUserNames = new ArrayList<>();
            }
            return mappedSapUserNames;
        }
    }

    /**
     * True if the user holds the admin, DevOps operator or DevOps manager role name.
     */
    public boolean canBeTransportReviewerOrExecutor() {
        return hasUserRole(UserRole.IRT_ADMIN.getName())
            || hasUserRole(UserRole.IRT_DEV_OPS_OPERATOR.getName())
            || hasUserRole(UserRole.IRT_DEV_OPS_MANAGER.getName());
    }

    /**
     * Extends the reviewer check with the configurator role, so every user who passes
     * canBeTransportReviewerOrExecutor also passes here.
     */
    public boolean canBeLandscapeDeveloper() {
        return canBeTransportReviewerOrExecutor() || hasUserRole(UserRole.IRT_DEV_OPS_CONFIGURATOR.getName());
    }

    /**
     * Parses additionalData on the first call and returns the same cached object afterwards, so
     * edits to it persist until serializeAdditionalData() writes them back.
     */
    public AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            deserializeAdditionalData(this);
        }
        return deserializedAdditionalData;
    }

    public static String serializeAdditionalData(AdditionalData additionalData) {
        try {
            return jsonMapper.writeValueAsString(additionalData);
        } catch (JacksonException ex) {
            throw new DataSerializationException(
                String.format("Error occurred while serializing additional data %s for User model.", additionalData), ex
            );
        }
    }

    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        try {
            AdditionalData result;
            // Null text and a JSON null literal both yield a new empty AdditionalData, so callers
            // never get null; malformed JSON throws DataDeserializationException instead.
            if (serializedAdditionalData != null) {
                AdditionalData serializedObject = jsonMapper.readValue(serializedAdditionalData, AdditionalData.class);
                if (serializedObject == null) {
                    serializedObject = new AdditionalData();
                }
                result = serializedObject;
            } else {
                result = new AdditionalData();
            }
            return result;
        } catch (JacksonException ex) {
            throw new DataDeserializationException(
                String.format("Error occurred while deserializing additional data %s for User model.", serializedAdditionalData), ex
            );
        }
    }

    public static void deserializeAdditionalData(User user) {
        user.setDeserializedAdditionalData(
            deserializeAdditionalData(user.additionalData)
        );
    }

    public void setAdditionalData(String additionalData) {
        // Dropping the cache makes the next getDeserializedAdditionalData parse the new text;
        // without it, a stale object would be returned and serializeAdditionalData() would
        // overwrite the new string.
        deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    /**
     * Writes the cached object back into additionalData; with no cache it first parses the current
     * string, so an untouched call just re-serializes the stored JSON.
     */
    public void serializeAdditionalData() {
        this.additionalData = serializeAdditionalData(getDeserializedAdditionalData());
    }

}
