package com.garravan.integration.directory.dto;

import java.io.Serializable;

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
public class ReceiverAgreement implements Serializable {

    private MessageHeaderID receiverAgreementID;
    private CommunicationChannelID communicationChannel;
    private AdministrativeData administrativeData;
}
