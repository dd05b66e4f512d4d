package com.garravan.integration.tpm.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * B2 b scenario in agreement template.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class B2BScenarioInAgreementTemplate {

    private String senderInterchangeMigId;
    private String receiverInterchangeMigId;
    private String agreementTemplateId;
    private String objectId;
    private String name;
    private String direction;
    private String senderInterchangeTypeSystem;
    private String senderInterchangeTypeSystemVersion;
    private String senderInterchangeMigVersionId;
    private String receiverInterchangeTypeSystem;
    private String receiverInterchangeTypeSystemVersion;
    private String receiverInterchangeMigVersionId;
}
