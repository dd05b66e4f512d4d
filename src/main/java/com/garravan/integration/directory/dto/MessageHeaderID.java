package com.garravan.integration.directory.dto;

import com.garravan.commons.HashBuilder;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Message header i d.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MessageHeaderID implements Serializable {

    private String senderPartyID;
    private String senderComponentID;
    private String interfaceName;
    private String interfaceNamespace;
    private String receiverPartyID;
    private String receiverComponentID;

    /**
     * SHA-256 of the six header fields in order, so equal headers give equal hashes.
     */
    public String hash() {
        return HashBuilder.init()
            .append(senderPartyID)
            .append(senderComponentID)
            .append(interfaceName)
            .append(interfaceNamespace)
            .append(receiverPartyID)
            .append(receiverComponentID)
            .build();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Fluent builder of a header; fields not set stay null.
     */
    public static class Builder {

        private final MessageHeaderID header = new MessageHeaderID();

        public Builder senderPartyID(String senderPartyID) {
            header.senderPartyID = senderPartyID;
            return this;
        }

        public Builder senderComponentID(String senderComponentID) {
            header.senderComponentID = senderComponentID;
            return this;
        }

        public Builder interfaceName(String interfaceName) {
            header.interfaceName = interfaceName;
            return this;
        }

        public Builder interfaceNamespace(String interfaceNamespace) {
            header.interfaceNamespace = interfaceNamespace;
            return this;
        }

        public Builder receiverPartyID(String receiverPartyID) {
            header.receiverPartyID = receiverPartyID;
            return this;
        }

        public Builder receiverComponentID(String receiverComponentID) {
            header.receiverComponentID = receiverComponentID;
            return this;
        }

        public MessageHeaderID build() {
            return new MessageHeaderID(header.senderPartyID, header.senderComponentID, header.interfaceName,
                header.interfaceNamespace, header.receiverPartyID, header.receiverComponentID);
        }
    }
}
