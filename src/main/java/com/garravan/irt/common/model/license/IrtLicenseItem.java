/*
 * Models one license item tied to a license, a system and an object. Its object license is held as
 * JSON in licenseItemData, with a lazily parsed ObjectLicense cached beside it. getObjectLicense
 * parses on first use, setLicenseItemData clears the cache, and serializeLicenseItemData writes
 * the cached object back, so edits persist only after that call.
 */
package com.garravan.irt.common.model.license;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;
import com.garravan.irt.license.ObjectLicense;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import tools.jackson.core.JacksonException;

@Getter
@Setter
@ToString(callSuper = true)
public class IrtLicenseItem extends AbstractEntity {

    private String licenseId;

    private String systemId;

    private String objectHash;

    private String licenseItemData;

    @JsonIgnore
    private String organizationId;

    @JsonIgnore
    private ObjectLicense objectLicense;

    private String trackedObjectId;

    private String objectName;

    private String displayedName;

    private String initiator;

    private String reactor;

    private TrackedObjectType objectType;

    /**
     * New items start inactive.
     */
    private boolean active = false;

    @JsonIgnore
    public IrtLicenseItem getSelf() {
        return this;
    }

    public static String serializeObjectLicense(ObjectLicense objectLicense) {
        try {
            return jsonMapper.writeValueAsString(objectLicense);
        } catch (JacksonException ex) {
            throw new DataSerializationException(
                String.format("Error occurred while serializing objectLicense %s for IrtLicense model.", objectLicense),
                ex
            );
        }
    }

    public static ObjectLicense deserializeLicenseItemData(String licenseItemData) {
        try {
            // There is no null check, so a null licenseItemData is handed straight to the mapper.
            return jsonMapper.readValue(licenseItemData, ObjectLicense.class);
        } catch (JacksonException ex) {
            throw new DataDeserializationException(
                String.format("Error occurred while deserializing licenseItemData %s for IrtLicense model.", licenseItemData),
                ex
            );
        }
    }

    public ObjectLicense getObjectLicense() {
        if (objectLicense == null) {
            objectLicense = deserializeLicenseItemData(licenseItemData);
        }
        return objectLicense;
    }

    public void setLicenseItemData(String licenseItemData) {
        // Clears the cache so the next getObjectLicense call parses this text rather than
        // returning the old object.
        objectLicense = null;
        this.licenseItemData = licenseItemData;
    }

    public void serializeLicenseItemData() {
        // This goes through the getter, so an unparsed string is parsed and then rewritten from
        // the resulting object.
        licenseItemData = serializeObjectLicense(getObjectLicense());
    }
}
