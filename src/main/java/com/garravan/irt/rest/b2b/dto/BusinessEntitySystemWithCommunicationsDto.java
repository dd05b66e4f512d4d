/*
 * Shapes the read result for one business entity system: the system's identifying and type fields,
 * plus a list of the channels configured on it. The nested CommunicationDto is static and public,
 * so its instances exist without an outer object. Each CommunicationDto is one channel of the
 * enclosing system. Both classes are plain Lombok beans.
 */
package com.garravan.irt.rest.b2b.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * DTO of a single B2B business entity system together with the communications (channels) configured
 * on it.
 */
@Getter
@Setter
@ToString
@Schema(description = "A system of a B2B business entity and the communications (channels) configured on it.")
public class BusinessEntitySystemWithCommunicationsDto {

    @Schema(description = "Id of the system.")
    private String systemId;
    @Schema(description = "Name of the system.")
    private String systemName;
    @Schema(description = "Alias of the system.")
    private String systemAlias;
    @Schema(description = "Id of the system type.")
    private String systemTypeId;
    @Schema(description = "Name of the system type.")
    private String systemTypeName;
    @Schema(description = "Purpose of the system (e.g. Dev, Test, Prod).")
    private String systemPurpose;

    /**
     * Nothing initialises this to an empty list, so it stays null until set, and consumers must
     * handle null as well as empty.
     */
    @Schema(description = "The communications (channels) configured on this system.")
    private List<CommunicationDto> communications;

    /**
     * A single communication (channel) configured on a system.
     */
    @Getter
    @Setter
    @ToString
    @Schema(description = "A single communication (channel) configured on a system.")
    public static class CommunicationDto {

        @Schema(description = "Name of the communication.")
        private String communicationName;
        @Schema(description = "Alias of the communication.")
        private String communicationAlias;
        /**
         * Held as free text: the schema documents Sender and Receiver, but nothing here rejects
         * other values.
         */
        @Schema(description = "Direction of the communication: Sender or Receiver.")
        private String communicationDirection;
        @Schema(description = "Adapter type of the communication (e.g. AS2, Process_Direct).")
        private String communicationAdapterType;
        /**
         * Which adapters fill this depends on both the adapter type and the direction. An AS2
         * sender, for example, falls under "all other" and carries null, while an AS2 receiver
         * carries its Recipient URL.
         */
        @Schema(
            description = "Endpoint of the communication, exactly as configured: the Recipient URL of an AS2 receiver, "
                + "the Address of a Process_Direct, IDOC, SOAP_1.x or SAP RM receiver, or the Address and the Directory "
                + "of an SFTP sender or receiver (separated by one space). null for all other adapter types and "
                + "directions, and when the endpoint is not configured.",
            nullable = true
        )
        private String communicationEndpoint;
    }
}
