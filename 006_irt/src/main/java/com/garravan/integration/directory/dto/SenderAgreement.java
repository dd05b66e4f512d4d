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

    private String senderAgreementID;
    private String description;
    private AdministrativeData administrativeData;
}
