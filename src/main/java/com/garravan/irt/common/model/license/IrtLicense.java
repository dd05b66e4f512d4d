/*
 * Represents a stored license whose license content (licenseData) and extra settings
 * (additionalData) are kept as JSON strings, each with a lazily parsed object cached beside it.
 * Getters parse a string on first use and cache the result, the string setters clear the matching
 * cache, and serializeLicenseData and serializeAdditionalData write the cached objects back into
 * the strings. stubLicenseIdAndSecretKey uses this cycle to shorten the id and rewrite
 * licenseData. Items and actual data are held directly as objects.
 */
package com.garravan.irt.common.model.license;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;
import com.garravan.irt.license.LicenseModelVersion;
import com.garravan.irt.license.ProductLicense;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import tools.jackson.core.JacksonException;

@Getter
@Setter
@ToString(callSuper = true)
public class IrtLicense extends AbstractEntity {

    private String licenseData;

    private String additionalData;

    @JsonIgnore
    private String organizationId;

    @JsonIgnore
    private ProductLicense productLicense;

    @JsonIgnore
    private AdditionalData deserializedAdditionalData;

    private List<IrtLicenseItem> irtLicenseItems;

    private IrtLicenseActualData actualData;

    /**
     * Lombok names the accessors for this boolean isValid() and setValid().
     */
    private boolean isValid;

    public static String serializeProductLicense(ProductLicense productLicense) {
        try {
            return jsonMapper.writeValueAsString(productLicense);
        } catch (JacksonException ex) {
            throw new DataSerializationException(
                String.format("Error occurred while serializing productLicense %s for IrtLicense model.", productLicense),
                ex
            );
        }
    }

    public static ProductLicense deserializeLicenseData(String licenseData) {
        try {
            // No null check is made here, unlike for additional data, so a null licenseData is
            // passed straight to the mapper.
            return jsonMapper.readValue(licenseData, ProductLicense.class);
        } catch (JacksonException ex) {
            throw new DataDeserializationException(
                String.format("Error occurred while deserializing licenseData %s for IrtLicense model.", licenseData),
                ex
            );
        }
    }

    public ProductLicense getProductLicense() {
        if (productLicense == null) {
            productLicense = deserializeLicenseData(licenseData);
        }
        return productLicense;
    }

    public void setLicenseData(String licenseData) {
        // Dropping the cached license makes the next getProductLicense call parse the new text.
        productLicense = null;
        this.licenseData = licenseData;
    }

    public void serializeLicenseData() {
        licenseData = serializeProductLicense(getProductLicense());
    }

    public void stubLicenseIdAndSecretKey() {
        // Keeps the first eight characters of the id and appends "...". For example,
        // "1a2b3c4d5e6f" becomes "1a2b3c4d...". An id shorter than eight characters makes
        // substring throw StringIndexOutOfBoundsException.
        setId(getId().substring(0, 8) + "...");
        // This is read before the cache is replaced, so it comes from the current licenseData. The
        // local name hides the field.
        ProductLicense productLicense = getProductLicense();
        // Builds a replacement from the current license, with the already shortened id and null as
        // the third argument. It is installed through the Lombok setter, which leaves licenseData
        // untouched.
        setProductLicense(new ProductLicense(productLicense, getId(), null));
        // Writes the replacement back into licenseData. Without this step the string would still
        // hold the original content.
        serializeLicenseData();
    }

    public AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            deserializedAdditionalData = deserializeAdditionalData(additionalData);
        }
        return deserializedAdditionalData;
    }

    public void setAdditionalData(String additionalData) {
        deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    public void serializeAdditionalData() {
        additionalData = serializeAdditionalData(getDeserializedAdditionalData());
    }

    private static String serializeAdditionalData(AdditionalData additionalData) {
        try {
            return jsonMapper.writeValueAsString(additionalData);
        } catch (JacksonException ex) {
            throw new DataSerializationException(
                String.format("Error occurred while serializing additional data %s for IrtLicense model.", additionalData),
                ex
            );
        }
    }

    private static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        try {
            // A null string gives a new AdditionalData with false and null defaults.
            return serializedAdditionalData != null
                ? jsonMapper.readValue(serializedAdditionalData, AdditionalData.class)
                : new AdditionalData();
        } catch (JacksonException ex) {
            throw new DataDeserializationException(
                String.format("Error occurred while deserializing additional data %s for IrtLicense model.", serializedAdditionalData),
                ex
            );
        }
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class AdditionalData implements Serializable {

        private boolean iflowHashesMigrationCompletedOrNotNeeded;

        private LicenseModelVersion licenseModelVersion;
    }
}
