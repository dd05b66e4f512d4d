package com.garravan.integration.directory.dto;

import com.garravan.integration.tpm.entity.AdministrativeData;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Receiver agreement.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ReceiverAgreement {

    private String receiverAgreementID;
    private CommunicationChannel communicationChannel;
    private AdministrativeData administrativeData;
}
