package com.garravan.integration.directory.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Sender agreement.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SenderAgreement {

    private MessageHeaderID senderAgreementID;
    private String description;
    private AdministrativeData administrativeData;
}
