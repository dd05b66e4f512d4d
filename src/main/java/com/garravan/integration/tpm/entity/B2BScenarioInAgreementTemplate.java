package com.garravan.integration.tpm.entity;

import com.fasterxml.jackson.annotation.JsonCreator;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * B2B scenario in agreement template.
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
    private Direction direction;
    private String senderInterchangeTypeSystem;
    private String senderInterchangeTypeSystemVersion;
    private String senderInterchangeMigVersionId;
    private String receiverInterchangeTypeSystem;
    private String receiverInterchangeTypeSystemVersion;
    private String receiverInterchangeMigVersionId;

    /**
     * Direction of a B2B scenario, seen from the company (INBOUND: from the trading partner).
     */
    public enum Direction {
        INBOUND,
        OUTBOUND;

        /**
         * Reads the direction case-insensitively ("Inbound", "INBOUND"); unknown values give null.
         */
        @JsonCreator
        public static Direction fromValue(String value) {
            for (Direction direction : values()) {
                if (direction.name().equalsIgnoreCase(value)) {
                    return direction;
                }
            }
            return null;
        }
    }
}
