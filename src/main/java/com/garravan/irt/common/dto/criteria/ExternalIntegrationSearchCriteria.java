package com.garravan.irt.common.dto.criteria;

import com.garravan.irt.common.model.enumeration.ExternalIntegrationType;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Search criteria of external integrations by integration type.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class ExternalIntegrationSearchCriteria extends AbstractEntitySearchCriteria {

    private ExternalIntegrationType integrationType;

    public ExternalIntegrationSearchCriteria(String organizationId) {
        super(organizationId);
    }

    @Builder(builderMethodName = "hiddenBuilder", toBuilder = true)
    public ExternalIntegrationSearchCriteria(String organizationId, ExternalIntegrationType integrationType) {
        super(organizationId);
        this.integrationType = integrationType;
    }

    /**
     * The builder, always seeded with the organization id.
     */
    public static ExternalIntegrationSearchCriteriaBuilder builder(String organizationId) {
        return hiddenBuilder().organizationId(organizationId);
    }
}
