/*
 * Carries the sender and receiver settings for creating communications on a business entity and
 * converts them into the service-layer CommunicationsParametersDto. Lombok supplies the getters,
 * setters and toString, and the single mapper copies all ten fields by name onto a fresh target
 * object. The conditional rules in the schema, such as which side needs a name and alias prefix,
 * are not checked here. BusinessEntityCreateCommunicationsRequestDto calls the mapper only when
 * its parameters object is non-null and otherwise passes null on.
 */
package com.garravan.irt.rest.b2b.dto;

import com.garravan.irt.service.b2b.businessentities.dto.CommunicationsParametersDto;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Sender/receiver communication parameters for communication creation. Mirrors
 * {@link com.garravan.irt.service.b2b.businessentities.dto.CommunicationsParametersDto}; adapter types are plain
 * strings. A side is created when its adapter type is set; the matching name/alias are then required.
 */
@Getter
@Setter
@ToString
@Schema(
    description = "Sender/receiver communication parameters (adapter types, names/aliases and AS2 settings). "
        + "At least one of senderAdapterType / receiverAdapterType must be set; per-side fields are required only for "
        + "the side that is present."
)
public class BusinessEntityCreateCommunicationsParametersRequestDto {

    /**
     * The adapter type is a plain String, so its spelling and case reach the service unchanged,
     * for example AS2 or Process_Direct as listed in the schemas.
     */
    @Schema(description = "Adapter type of the sender communication (e.g. AS2, SFTP). Set to create a sender side.")
    private String senderAdapterType;

    @Schema(description = "Name of the sender communication. Required when senderAdapterType is set.")
    private String senderCommunicationName;

    @Schema(description = "Alias prefix of the sender communication. Required when senderAdapterType is set.")
    private String senderCommunicationAliasPrefix;

    @Schema(description = "AS2 partner id. Required for an AS2 sender on a partner profile.")
    private String senderAs2PartnerId;

    @Schema(description = "Adapter type of the receiver communication (e.g. AS2, Process_Direct). Set to create a receiver side.")
    private String receiverAdapterType;

    @Schema(description = "Name of the receiver communication. Required when receiverAdapterType is set.")
    private String receiverCommunicationName;

    @Schema(description = "Alias prefix of the receiver communication. Required when receiverAdapterType is set.")
    private String receiverCommunicationAliasPrefix;

    @Schema(description = "ProcessDirect URL. Required for a Process_Direct receiver.")
    private String receiverProcessDirectUrl;

    /**
     * Copied by the mapper regardless of adapter type or entity kind; nothing here limits it to
     * company or subsidiary requests.
     */
    @Schema(description = "Name of the AS2 functional-acknowledgements sender. Used for company/subsidiaries.")
    private String as2FunctionalAcknowledgementsSenderName;

    @Schema(description = "Alias of the AS2 functional-acknowledgements sender. Used for company/subsidiaries.")
    private String as2FunctionalAcknowledgementsSenderAlias;

    /**
     * Maps this wire DTO onto the {@link CommunicationsParametersDto} consumed by the create service.
     */
    public CommunicationsParametersDto toCommunicationsParametersDto() {
        // Copies every field without checks. A request with only receiverAdapterType set yields a
        // target whose sender fields are all null and whose receiver name and alias prefix are
        // null unless supplied.
        CommunicationsParametersDto parameters = new CommunicationsParametersDto();
        parameters.setSenderAdapterType(senderAdapterType);
        parameters.setSenderCommunicationName(senderCommunicationName);
        parameters.setSenderCommunicationAliasPrefix(senderCommunicationAliasPrefix);
        parameters.setSenderAs2PartnerId(senderAs2PartnerId);
        parameters.setReceiverAdapterType(receiverAdapterType);
        parameters.setReceiverCommunicationName(receiverCommunicationName);
        parameters.setReceiverCommunicationAliasPrefix(receiverCommunicationAliasPrefix);
        parameters.setReceiverProcessDirectUrl(receiverProcessDirectUrl);
        parameters.setAs2FunctionalAcknowledgementsSenderName(as2FunctionalAcknowledgementsSenderName);
        parameters.setAs2FunctionalAcknowledgementsSenderAlias(as2FunctionalAcknowledgementsSenderAlias);
        return parameters;
    }
}
