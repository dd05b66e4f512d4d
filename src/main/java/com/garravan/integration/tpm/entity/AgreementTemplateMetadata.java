package com.garravan.integration.tpm.entity;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.SuperBuilder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Agreement template metadata.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor
public class AgreementTemplateMetadata extends TpmObjectMetadata implements TpmObjectVersion {

    private String versionGroupId;
    private String b2bScenarioDetailsId;
    private AdministrativeData b2bScenarioDetailsAdministrativeData;
    private int versionNumber;

    /**
     * The administrative data changed last: the template's own or that of its B2B scenario
     * details, whichever was modified later.
     */
    public AdministrativeData resolveLatestAdministrativeData() {
        AdministrativeData own = getAdministrativeData();
        AdministrativeData details = b2bScenarioDetailsAdministrativeData;
        if (own == null || own.getModifiedAt() == null) {
            return details != null ? details : own;
        }
        if (details == null || details.getModifiedAt() == null) {
            return own;
        }
        return details.getModifiedAt().after(own.getModifiedAt()) ? details : own;
    }
}
