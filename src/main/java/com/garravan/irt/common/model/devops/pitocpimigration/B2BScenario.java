package com.garravan.irt.common.model.devops.pitocpimigration;

import com.garravan.integration.tpm.entity.B2BScenarioInAgreementTemplate;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A B2B scenario of a Cloud TPM agreement template, with the type systems of its sender and
 * receiver interchanges.
 */
@Data
@NoArgsConstructor
public class B2BScenario implements Serializable {

    private String agreementTemplateId;

    private String objectId;

    private String name;

    private B2BScenarioInAgreementTemplate.Direction direction;

    private String senderTypeSystem;

    private String senderTypeSystemVersion;

    private String receiverTypeSystem;

    private String receiverTypeSystemVersion;

    public B2BScenario(String agreementTemplateId, String objectId, String name, B2BScenarioInAgreementTemplate.Direction direction) {
        this.agreementTemplateId = agreementTemplateId;
        this.objectId = objectId;
        this.name = name;
        this.direction = direction;
    }
}
